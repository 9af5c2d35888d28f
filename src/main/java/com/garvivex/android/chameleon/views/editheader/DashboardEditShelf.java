/*
 * Builds the edit-mode shelf: a trash button on the left, a flip done button on the right, and
 * widget and wallpaper toggle buttons centred between them, all placed by hand in onLayout.
 * Tapping a toggle opens the shelf in that edit state and flips the done button to its back face.
 * Tapping the same toggle again, the done button while open, or a back press closes it through
 * goBack, while the done button on a closed shelf finishes editing through goDone, each reported
 * to the Listener. The shelf also registers as a drop target with the DragRenderer of the
 * enclosing ChameleonRootView, fading the trash in during drags and deleting a widget or wallpaper
 * dropped over the trash from its catalogue.
 */
package com.garvivex.android.chameleon.views.editheader;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.views.ChameleonFlipGraphicButton;
import com.garvivex.android.chameleon.views.ChameleonGraphicButton;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragRenderer;
import com.garvivex.android.chameleon.wallpaper.CatalogueWallpaperInfo;
import com.garvivex.android.chameleon.wallpaper.WallpaperCatalogue;
import com.garvivex.android.chameleon.widgets.AppWidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.ArrayList;

public class DashboardEditShelf extends FrameLayout implements DragDropInteraction.DropTarget_DragOver, DragDropInteraction.DropTarget_Drop {

    public static final int MAX_BUTTON_WIDTH_DIP=140;
    public static int MAX_BUTTON_WIDTH;

    public static final int MIN_BUTTON_WIDTH_DIP=100;
    public static int MIN_BUTTON_WIDTH;

    /**
     * Written by each onLayout pass with the clamped width of the two centre buttons; it is
     * static, so the shelf laid out last sets the value every reader sees.
     */
    public static int ACTUAL_BUTTON_WIDTH = 0;

    /**
     * Which catalogue the open shelf shows; the shelf's own buttons only ever set WIDGETS or
     * WALLPAPERS.
     */
    public enum EditState {NONE, WIDGETS, WALLPAPERS, CONTEXT, SETTINGS};

    /**
     * Receives the shelf's outcomes; every dispatch method checks for a null listener first, so
     * callbacks are simply skipped when none is set.
     */
    public interface Listener{
        public void onEditModeBack();
        public void onEditModeDone();
        public void onEditStateChanged(EditState new_edit_state);
        public void onWallpaperDelete();
    }

    private Listener listener;
    private Handler handler;
    private ChameleonFlipGraphicButton done_button;
    private ChameleonGraphicButton delete_button, widgets_button, wallpapers_button, app_widgets_button;
    private View left_separator, right_separator, bottom_bar;
    /**
     * Bounds of the trash button in the shelf's own coordinates, refreshed on each layout and
     * tested against the drag touch rectangle to decide whether a drop deletes.
     */
    private Rect delete_button_rect;
    /**
     * One animator reused for every trash fade, so a new fade can cancel the running one and
     * restart from the current alpha.
     */
    private ValueAnimator trash_animator;
    /**
     * Because this starts as WIDGETS, the first widgets tap still opens the shelf: the toggle test
     * also needs shelf_open, which starts false.
     */
    private EditState editState = EditState.WIDGETS;
    /**
     * True while a catalogue is open; decides whether the done button and a back press mean go
     * back or finish.
     */
    private boolean shelf_open = false;
    /**
     * Set by enabled() and reported to the drag system through droptarget_IsEnabled.
     */
    private boolean enabled = true;

    /**
     * Width of the trash and done buttons at the edges, used as pixels by onLayout; it holds the
     * raw number 100 until setButtonWidth replaces it.
     */
    private int button_width = MIN_BUTTON_WIDTH_DIP;

    /**
     * Drives only the trash button's alpha; the divider beside it gets its own ObjectAnimator in
     * showTrash and hideTrash.
     */
    private ValueAnimator.AnimatorUpdateListener trash_animator_listener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float)animation.getAnimatedValue();
            delete_button.setAlpha(value);
        }
    };

    public DashboardEditShelf(Context context) {
        super(context);
        initLayout();
    }

    public DashboardEditShelf(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public DashboardEditShelf(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Registration needs the parent chain up to a ChameleonRootView; after one successful
        // registration the call does nothing, and if no renderer was found it is retried on the
        // next layout.
        droptarget_initAsDropTarget();

        //Calculate margins and size of buttons
        int clear_area = r - l - button_width - button_width;
        int button_height = ChameleonRootView.SHELF_HEIGHT;
        int number_of_button = 2;
        // The space between the edge buttons is shared by the two centre buttons and clamped by
        // MIN_BUTTON_WIDTH and MAX_BUTTON_WIDTH; with a width of 720 and button_width 100,
        // clear_area is 520 and each share is 260, kept as is when it lies inside the range.
        ACTUAL_BUTTON_WIDTH = Math.min(MAX_BUTTON_WIDTH, Math.max(MIN_BUTTON_WIDTH, Math.round((float)clear_area/(float)number_of_button)));
        int buttons_end_width = ACTUAL_BUTTON_WIDTH * number_of_button;
        // Centres the pair: in the example (720 - 520) * 0.5 = 100, so widgets spans 100 to 360
        // and wallpapers spans 360 to 620.
        int buttons_xmargins = Math.round((r - l - buttons_end_width)*0.5f);

        //Layout trash and done
        delete_button.layout(0, 0, button_width, button_height);
        // Kept equal to the trash button's frame so drop hit testing matches where the trash is
        // drawn.
        delete_button_rect.left = 0;
        delete_button_rect.top = 0;
        delete_button_rect.right = button_width;
        delete_button_rect.bottom = button_height;

        // Children are placed in the shelf's own coordinates, so the right edge is r - l rather
        // than r.
        done_button.layout(r - l - button_width, 0, r - l, button_height);

        //Now layout 2 main buttons in center
        int left_main_button_left = buttons_xmargins;
        widgets_button.layout(left_main_button_left, 0, left_main_button_left + ACTUAL_BUTTON_WIDTH, button_height);

        int right_main_button_left = left_main_button_left + ACTUAL_BUTTON_WIDTH;
        wallpapers_button.layout(right_main_button_left, 0, right_main_button_left + ACTUAL_BUTTON_WIDTH, button_height);

        //Separators
        left_separator.layout(button_width, 0, button_width + 1, ChameleonRootView.SHELF_HEIGHT - 1);
        // One-pixel dividers sit on the inner edges of the trash and done buttons and stop one
        // pixel short of the bottom bar, which fills the last row.
        right_separator.layout(r - l - button_width, 0, (r - l - button_width) + 1, ChameleonRootView.SHELF_HEIGHT - 1);
        bottom_bar.layout(0, ChameleonRootView.SHELF_HEIGHT - 1, r - l, ChameleonRootView.SHELF_HEIGHT);
    }

    public void showTrash(){
        // Does nothing when the trash is already fully shown; cancelling first lets a fade-in
        // interrupt a running fade-out from the alpha it had reached.
        if(delete_button.getAlpha() < 1.0f){
            trash_animator.cancel();
            trash_animator.setFloatValues(delete_button.getAlpha(), 1.0f);
            trash_animator.start();

            // The left divider fades with the trash over the same 300 ms, starting from its own
            // current alpha.
            ObjectAnimator a = ObjectAnimator.ofFloat(left_separator, "alpha", left_separator.getAlpha(), 1.0f);
            a.setDuration(300);
            a.setInterpolator(new DecelerateInterpolator());
            a.start();
        }
    }

    public void hideTrash(){
        // Counterpart of showTrash: does nothing when the trash is already invisible, otherwise
        // fades the trash and the left divider to 0.
        if(delete_button.getAlpha() > 0.0f){
            trash_animator.cancel();
            trash_animator.setFloatValues(delete_button.getAlpha(), 0.0f);
            trash_animator.start();

            ObjectAnimator a = ObjectAnimator.ofFloat(left_separator, "alpha", left_separator.getAlpha(), 0.0f);
            a.setDuration(300);
            a.setInterpolator(new DecelerateInterpolator());
            a.start();
        }
    }

    /**
     * Only stores the width; pass invalidate true so a fresh layout pass applies the new edge
     * width.
     */
    public void setButtonWidth(int value, boolean invalidate){
        button_width = value;
        if(invalidate)requestLayout();
    }

    public void enableTrash(){
        delete_button.setEnabled(true);
    }

    public void disableTrash(){
        delete_button.setEnabled(false);
    }

    public void setListener(Listener l){
        listener = l;
    }

    /**
     * Stores the state without notifying the listener; only the toggle buttons call
     * dispatchOnEditStateChanged.
     */
    public void setEditState(EditState new_edit_state){
        editState = new_edit_state;
    }

    public EditState getEditState(){
        return editState;
    }

    /**
     * Switches touch on the widgets, wallpapers and done buttons and, through
     * droptarget_IsEnabled, whether drops are taken; the trash button is left as it is.
     */
    public void enabled(boolean e){
        enabled = e;
        widgets_button.setTouchEnabled(e);
        wallpapers_button.setTouchEnabled(e);
        done_button.setTouchEnabled(e);
    }

    /**
     * Resets the shelf to its closed look without calling the listener, unlike goBack, and flips
     * the done button to its front face.
     */
    public void closeShelf(){
        shelf_open = false;
        hideTrash();

        widgets_button.setSelectedState(false);
        wallpapers_button.setSelectedState(false);

        done_button.setFlipTouched(false);
        done_button.setSide(ChameleonFlipGraphicButton.Side.Front, true);
    }

    public boolean isShelfOpen(){
        return shelf_open;
    }

    /**
     * Returns true when the press was used to close an open shelf, which reports onEditModeBack;
     * on a closed shelf the press is left to the caller.
     */
    public boolean handleBackPressed(){
        boolean r = false;

        if(shelf_open){
            done_button.setFlipTouched(false);
            goBack();
            r = true;
        }

        return r;
    }

    /**
     * Tears down the children and the trash animator; trash_animator and handler are null
     * afterwards, so the shelf cannot be used again.
     */
    public void destroy(){
        handler = null;

        removeAllViews();

        done_button.destroy();
        delete_button.destroy();
        widgets_button.destroy();
        wallpapers_button.destroy();

        trash_animator.cancel();
        trash_animator.removeAllListeners();
        trash_animator.removeAllUpdateListeners();
        trash_animator = null;
    }

    /* Private */

    private void initLayout(){
        // Tied to the looper of the thread that builds the view; used to post deletions after a
        // drop.
        handler = new Handler();

        delete_button_rect = new Rect();

        trash_animator = new ValueAnimator();
        trash_animator.setInterpolator(new DecelerateInterpolator());
        trash_animator.setDuration(300);
        trash_animator.addUpdateListener(trash_animator_listener);
        // Create Icons

        left_separator = new View(getContext());
        // 0x20ffffff is white at alpha 0x20, a faint line; only the left divider starts hidden,
        // together with the trash it borders.
        left_separator.setBackgroundColor(0x20ffffff);
        left_separator.setAlpha(0.0f);
        addView(left_separator);

        right_separator = new View(getContext());
        right_separator.setBackgroundColor(0x20ffffff);
        addView(right_separator);

        bottom_bar = new View(getContext());
        bottom_bar.setBackgroundColor(0x20ffffff);
        addView(bottom_bar);

        delete_button = new ChameleonGraphicButton(getContext());
        delete_button.setLayoutParams(LayoutParamUtils.wrapContent());
        delete_button.setImageResources(R.drawable.trash_normal, R.drawable.trash_highlighted, R.drawable.trash_disabled);
        // The trash starts invisible, disabled and not touchable; only the drag callbacks change
        // its look.
        delete_button.setTouchEnabled(false);
        delete_button.setEnabled(false);
        delete_button.setAlpha(0f);
        addView(delete_button);

        // Created and wired, but not added to the shelf
        app_widgets_button = new ChameleonGraphicButton(getContext());
        app_widgets_button.setLayoutParams(LayoutParamUtils.wrapContent());
        app_widgets_button.setImageResources(R.drawable.android_normal, R.drawable.android_highlighted, R.drawable.android_disabled);
        app_widgets_button.setLabel(Resources.getString(getContext(), R.string.app_widgets));
        // Closes an open shelf through goBack, clears both toggles, sets WIDGETS without
        // dispatching a state change, then calls selectWidget on AppWidgetCatalogue.
        app_widgets_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                done_button.setFlipTouched(false);

                if (shelf_open) {//Already open
                    goBack();
                }

                widgets_button.setSelectedState(false);
                wallpapers_button.setSelectedState(false);
                setEditState(EditState.WIDGETS);

                AppWidgetCatalogue.get().selectWidget();
            }
        });

        widgets_button = new ChameleonGraphicButton(getContext());
        widgets_button.setLayoutParams(LayoutParamUtils.wrapContent());
        widgets_button.setImageResources(R.drawable.widget_normal, R.drawable.widget_highlighted, R.drawable.widget_disabled);
        widgets_button.setLabel(Resources.getString(getContext(), R.string.widgets));
        widgets_button.setIsToggle(true);
        widgets_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                done_button.setFlipTouched(false);

                // A tap on the toggle of the catalogue already open closes the shelf; any other
                // tap opens the shelf or switches catalogue, so with WALLPAPERS open a widgets tap
                // moves straight to WIDGETS without a goBack.
                if(shelf_open && editState == EditState.WIDGETS){//Already open
                    goBack();
                }else{
                    shelf_open = true;
                    setEditState(EditState.WIDGETS);

                    widgets_button.setSelectedState(true);
                    wallpapers_button.setSelectedState(false);

                    // The back face shows while a catalogue is open, and a done click then means
                    // go back.
                    done_button.setSide(ChameleonFlipGraphicButton.Side.Back, true);

                    // The listener learns the new state only after the buttons already show it.
                    dispatchOnEditStateChanged();
                }
            }
        });
        addView(widgets_button);

        wallpapers_button = new ChameleonGraphicButton(getContext());
        wallpapers_button.setLayoutParams(LayoutParamUtils.wrapContent());
        wallpapers_button.setImageResources(R.drawable.wallpaper_normal, R.drawable.wallpaper_highlighted, R.drawable.wallpaper_disabled);
        wallpapers_button.setLabel(Resources.getString(getContext(), R.string.wallpapers));
        wallpapers_button.setIsToggle(true);
        wallpapers_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                done_button.setFlipTouched(false);

                // Same toggle rule as the widgets button, with the roles of the two buttons
                // swapped.
                if(shelf_open && editState == EditState.WALLPAPERS){//Already open
                    goBack();
                }else{
                    shelf_open = true;
                    setEditState(EditState.WALLPAPERS);

                    widgets_button.setSelectedState(false);
                    wallpapers_button.setSelectedState(true);

                    done_button.setSide(ChameleonFlipGraphicButton.Side.Back, true);

                    dispatchOnEditStateChanged();
                }
            }
        });
        addView(wallpapers_button);


        // Done Button Setup (Flip Button)

        ChameleonGraphicButton front = new ChameleonGraphicButton(getContext());
        front.setLayoutParams(LayoutParamUtils.wrapContent());
        front.setImageResources(R.drawable.checkmark_normal, R.drawable.checkmark_highlighted, R.drawable.checkmark_disabled);

        ChameleonGraphicButton back = new ChameleonGraphicButton(getContext());
        back.setLayoutParams(LayoutParamUtils.wrapContent());
        back.setImageResources(R.drawable.edit_arrow_up_normal, R.drawable.edit_arrow_up_highlighted, R.drawable.edit_arrow_up_disabled);

        done_button = new ChameleonFlipGraphicButton(getContext());
        done_button.setLayoutParams(LayoutParamUtils.wrapContent());
        // Per the setSide calls, front is the face shown while the shelf is closed and back the
        // face shown while it is open.
        done_button.setButtons(front, back);
        done_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action follows shelf_open rather than the face on display: open means go
                // back, closed means finish editing.
                if(shelf_open){
                    done_button.setFlipTouched(true);
                    goBack();
                }else{
                    done_button.onTouched();
                    goDone();
                }
            }
        });
        addView(done_button);
    }

    /**
     * Closes the shelf and reports onEditModeBack; editState keeps its last value.
     */
    private void goBack(){
        shelf_open = false;
        hideTrash();

        done_button.setSide(ChameleonFlipGraphicButton.Side.Front, true);

        widgets_button.setSelectedState(false);
        wallpapers_button.setSelectedState(false);

        dispatchOnEditModeBack();
    }

    /**
     * Leaves the done button's face alone, since this path is only reached while the shelf is
     * closed and the front face already shows.
     */
    private void goDone(){
        shelf_open = false;
        hideTrash();

        widgets_button.setSelectedState(false);
        wallpapers_button.setSelectedState(false);

        dispatchOnEditModeDone();
    }

    private void dispatchOnEditModeBack(){
        if(listener != null)listener.onEditModeBack();
    }

    private void dispatchOnEditModeDone(){
        if(listener != null)listener.onEditModeDone();
    }

    private void dispatchOnEditStateChanged(){
        if(listener != null)listener.onEditStateChanged(editState);
    }

    private void dispatchOnWallpaperDelete(){
        if(listener != null)listener.onWallpaperDelete();
    }

    /* Private */

    private boolean over_delete = false;

    /**
     * Shows the trash as touched while a drag hovers over it, and normal otherwise.
     */
    private void updateIconStates() { // ONLY DELETE BUTTON
        if (over_delete) {
            delete_button.setState(ChameleonGraphicButton.State.TOUCHING);
        } else {
            delete_button.setState(ChameleonGraphicButton.State.NORMAL);
        }
    }

    /**
     * Walks up the parent chain to the first ChameleonRootView and returns its renderer; returns
     * null when the shelf has no such ancestor.
     */
    private DragRenderer lookup_getDragRenderer(){
        DragRenderer r = null;
        ViewParent root = getParent();
        while(root != null){
            if(root instanceof ChameleonRootView){
                ChameleonRootView chameleon_root = (ChameleonRootView)root;
                if(chameleon_root != null){
                    r = chameleon_root.getDragRenderer();
                }
                break;
            }else root = root.getParent();
        }
        return r;
    }

    private boolean droptarget_hasinitasdroptarget = false;
    /**
     * The flag keeps the shelf from registering twice, since onLayout calls this on every pass.
     */
    private void droptarget_initAsDropTarget(){
        if(droptarget_hasinitasdroptarget == false){
            DragRenderer dr = lookup_getDragRenderer();
            if(dr != null){
                dr.registerDropTarget(this);
                droptarget_hasinitasdroptarget = true;
            }
        }
    }

    /* Drop Target Interactions */

    @Override
    public boolean droptarget_IsEnabled() {
        return enabled;
    }

    @Override
    public Rect droptarget_getRecieveRect() {
        // The whole shelf in its own coordinates, so drag-over events arrive anywhere on it; the
        // trash test narrows that to delete_button_rect.
        return new Rect(0, 0, getWidth(), getHeight());
    }

    @Override
    public ArrayList<Rect> droptarget_getRecieveRects() {
        return null;
    }

    @Override
    public boolean droptarget_canAccept(DragDropInteraction interaction) {
        boolean r = false;

        DragDropInteraction.DraggableItem item = interaction.getItem();

        if(item instanceof WidgetInfo){
            WidgetInfo widgetinfo = (WidgetInfo)item;
            r = WidgetCatalogue.get(getContext()).edit_canRemoveWidget(widgetinfo);
        }else if(item instanceof CatalogueWallpaperInfo){
            CatalogueWallpaperInfo wallpaperinfo = (CatalogueWallpaperInfo)item;
            r = WallpaperCatalogue.get(getContext()).canRemoveWallpaper(wallpaperinfo);
        }

        return r;
    }

    @Override
    public boolean droptarget_willConcedeTo(DragDropInteraction.DropTarget drop_target) {
        // This target never gives way to an overlapping drop target.
        return false;
    }

    @Override
    public void droptarget_onDragStart(DragDropInteraction interaction) {
        showTrash();
    }

    @Override
    public void droptarget_onDragStop(DragDropInteraction interaction) {
        hideTrash();
    }

    @Override
    public void droptarget_onStartDragOver(DragDropInteraction interaction, Rect touch_point) {
    }

    @Override
    public void droptarget_onDraggingOver(DragDropInteraction interaction, Rect touch_point) {
        // Recomputed on every move, so the drop decision uses the last position seen over the
        // shelf.
        over_delete = Rect.intersects(delete_button_rect, touch_point);
        updateIconStates();
    }

    @Override
    public void droptarget_onStopDragOver(DragDropInteraction interaction, Rect touch_point) {
        // Leaving the shelf clears the hover, so a later drop cannot delete from a stale position.
        over_delete = false;
        updateIconStates();
    }

    @Override
    public DragDropInteraction.DropTargetResult droptarget_onDrop(DragDropInteraction interaction, Rect touch_point) {
        // Stays null, meaning the item is not taken, unless the drag is over the trash.
        DragDropInteraction.DropTargetResult r = null;

        if(over_delete){
            //Create Result
            r = new DragDropInteraction.DropTargetResult(this);
            // The dropped item is sent to the trash button's rectangle.
            r.setDropDestination(delete_button_rect);

            //Special action needed
            if(interaction.getItem() instanceof WidgetInfo){
                WidgetInfo widget_info = (WidgetInfo)interaction.getItem();
                // The deletion is posted rather than run here, so it happens after the drop
                // handling has returned.
                handler.post(new DeleteWidgetRunnable(widget_info));
            }else if(interaction.getItem() instanceof CatalogueWallpaperInfo){
                CatalogueWallpaperInfo wallpaper_info = (CatalogueWallpaperInfo)interaction.getItem();
                handler.post(new DeleteWallpaperRunnable(wallpaper_info));
            }
        }

        // The hover is reset after every drop, whether the item was taken or not.
        over_delete = false;
        updateIconStates();

        return r;
    }

    /* Private Async Runnables */

    private class DeleteWidgetRunnable implements Runnable{

        private WidgetInfo widget = null;

        public DeleteWidgetRunnable(WidgetInfo app){
            widget = app;
        }

        @Override
        public void run() {
            // The reference is cleared after running, so a second run removes nothing.
            if(widget != null){
                WidgetCatalogue.get(getContext()).edit_removeWidget(widget);
            }

            widget = null;
        }

    }

    private class DeleteWallpaperRunnable implements Runnable{

        private CatalogueWallpaperInfo wallpaper = null;

        public DeleteWallpaperRunnable(CatalogueWallpaperInfo app){
            wallpaper = app;
        }

        @Override
        public void run() {
            // Same one-shot pattern as DeleteWidgetRunnable, removing from the wallpaper catalogue
            // instead.
            if(wallpaper != null){
                WallpaperCatalogue.get(getContext()).removeWallpaper(wallpaper);
            }

            wallpaper = null;
        }

    }

}
