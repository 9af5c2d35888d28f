/*
 * Draws a grid of launchable apps and folders and turns touches into launches, highlights and
 * drags. Touch, release and click handlers write per-item state ("touching") and a "fade_slot_up"
 * animator into the grid's state details. The draw hooks read those values back, together with
 * "item_clicked" and "drag_inactive", to paint a blue pickup highlight, a shrinking icon or a
 * greyed icon. Empty pages of the "Folders" group get an image and a three-line hint. Picking up
 * an item starts a nested drag interaction that greys the source icon until it is dropped.
 */
package com.garvivex.android.chameleon.views.drawer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velretia.R;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.views.UniversalClick;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.LaunchableItemDragDropInteraction;
import com.garvivex.android.utils.CanvasUtils;
import com.garvivex.android.utils.RectUtils;

public class LaunchableAppIconGrid extends IconGrid {

    /**
     * Created lazily in onBeforeDrawDefaultIcon; its alpha is set again before every use.
     */
    private Paint pickup_paint;
    /**
     * Decoded on the first empty Folders page drawn, then kept for the life of the view.
     */
    private Bitmap no_folder_prompt_bmp;



    private static final String NO_FOLDERS_LINE_0 = "Tap the Link icon in any folder to add it here.";
    private static final String NO_FOLDERS_LINE_1 = "You can then create many instances of that folder";
    private static final String   NO_FOLDERS_LINE_2 = "and they all stay in sync.";

    /**
     * Shared by all instances; it is built once, using the typeface and text size obtained with
     * the first drawing instance's context.
     */
    private static Paint NO_FOLDERS_TEXT_PAINT;

    public LaunchableAppIconGrid(Context context) {
        super(context);
        init();
    }

    public LaunchableAppIconGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LaunchableAppIconGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * All three constructors call this: vertical padding is centred and optimised around slots
     * padded by 10.
     */
    private void init() {
        GridLayoutSettings settings = new GridLayoutSettings();
        settings.center_grid_padding_vertical = true;
        settings.optimize_padding_vertical = true;
        settings.slot_padding_vertical = 10;

        this.setGridLayoutSettings(settings);
    }

    @Override
    public boolean droptarget_canAccept(DragDropInteraction interaction) {
        // Accepts only apps, and never from this grid itself, so an icon dragged within the grid
        // cannot be dropped back on it.
        return interaction.getDragSource() != this && interaction.getItem() instanceof LaunchableApp;
    }

    @Override
    protected void onListItemClicked(ListItem item, Point touch_point, Rect icon_rect) {

        ListItemStateDetails item_state = this.statedetails_getStateDetailsFor(item);

        // Apps get click feedback first, then "touching" is set so the next draw shows the
        // full-strength highlight. After that the catalogue launches the app with this view, the
        // touch point and the icon rect.
        if (item instanceof LaunchableApp) {
            LaunchableApp app = (LaunchableApp) item;

            this.handleLaunchApplication(app);

            item_state.updateState("touching", 1);
            redrawItem(item);

            LaunchableCatalogue.get(getContext()).launch(app, this, touch_point, icon_rect);
        } else if (item instanceof LaunchableFolder) {

            // Folders go to handleLaunchFolder, which is empty here, so a folder click does
            // nothing unless a subclass overrides it.
            this.handleLaunchFolder((LaunchableFolder) item, touch_point, icon_rect);

        }
    }

    @Override
    protected void onListItemTouched(ListItem item) {

        ListItemStateDetails item_state = this.statedetails_getStateDetailsFor(item);


        ValueAnimator fade_slot_up;

        // One animator per item is reused; cancelling and then starting it restarts the 0-to-1 run
        // over 500 ms on every touch.
        if (item_state.hasAnimator("fade_slot_up")) {
            fade_slot_up = item_state.getAnimator("fade_slot_up");

        } else {
            fade_slot_up = new ValueAnimator();
            fade_slot_up.setDuration(500);
            fade_slot_up.setFloatValues(0f, 1f);
            item_state.updateAnimator("fade_slot_up", fade_slot_up);
        }

        fade_slot_up.cancel();
        fade_slot_up.start();
    }

    @Override
    protected void onListItemReleased(ListItem item) {
        ListItemStateDetails item_state = this.statedetails_getStateDetailsFor(item);

        // With the animator removed and "touching" cleared, the next draw skips the highlight.
        item_state.removeAnimator("fade_slot_up", true);
        item_state.updateState("touching", 0);

        redrawItem(item);

    }

    @Override
    protected void onBeforeDrawDefaultIcon(Canvas canvas, ListItem item, Rect grid_position, DefaultIconDrawDetails draw_details) {
        ListItemStateDetails item_state = this.statedetails_getStateDetailsFor(item);

        ValueAnimator fade_slot_up = item_state.getAnimator("fade_slot_up");

        // The highlight is drawn while the fade animator exists or while "touching" is 1.
        if (item_state != null && (fade_slot_up != null || item_state.getState("touching") == 1)) {

            // Full strength is alpha 127. While fading, the alpha scales with the animator, e.g.
            // fraction 0.4 gives (int)50.8 = 50.
            int alpha_value = 127;

            if (fade_slot_up != null) {
                alpha_value = (int) (fade_slot_up.getAnimatedFraction() * 127f);
            }

            if (pickup_paint == null) {
                pickup_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                pickup_paint.setStyle(Paint.Style.FILL);
                pickup_paint.setColor(0xff33b5e5);
            }

            if (item_state.getState("touching") != 1) {
                pickup_paint.setAlpha(alpha_value);
            } else {
                pickup_paint.setAlpha(alpha_value);
            }
            // The rect uses the slot's own coordinates from 0,0 and has a 10 px corner radius.
            canvas.drawRoundRect(new RectF(0, 0, grid_position.width(), grid_position.height()), 10, 10, pickup_paint);

            // A click's "touching" highlight lasts one draw: the flag is cleared and the item is
            // redrawn 500 ms later. That redraw paints no highlight unless the fade animator is
            // still present.
            if (item_state.getState("touching") == 1) {
                item_state.updateState("touching", 0);
                redrawItem(item, 500);
            }
        }
    }

    @Override
    protected void onDrawDefaultIcon(Canvas canvas, ListItem item, Bitmap icon, Rect grid_position, Paint p) {
        ListItemStateDetails item_state = this.statedetails_getStateDetailsFor(item);

        ValueAnimator clicked_anim = item_state.getAnimator("item_clicked");

        if (clicked_anim != null && clicked_anim.isRunning()) {

            // Shrinks the icon by up to 25% as the click animation runs, e.g. fraction 0.5 gives
            // scale 0.875. RectUtils places the result over the icon's own 0,0-based bounds.
            float scale = 1f - (0.25f * item_state.getAnimator("item_clicked").getAnimatedFraction());

            Rect start_rect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            Rect scale_rect = RectUtils.getScaledRect(start_rect, scale);
            Rect dest_rect = RectUtils.getCenteredRectOver(start_rect, scale_rect);

            canvas.drawBitmap(icon, null, dest_rect, p);
        } else {

            if(item_state.getState("drag_inactive") == 1){

                // Copied so that the greyscale filter does not change the caller's paint for other
                // items.
                p = new Paint(p);

                ColorMatrix colorMatrix = new ColorMatrix();
                // Saturation 0 draws the icon in grey while the nested drag interaction has
                // "drag_inactive" set to 1.
                colorMatrix.setSaturation(0);
                ColorMatrixColorFilter desaturate_filter = new ColorMatrixColorFilter(colorMatrix);
                p.setColorFilter(desaturate_filter);
            }

            super.onDrawDefaultIcon(canvas, item, icon, grid_position, p);
        }
    }

    @Override
    protected boolean onDrawEmptyPage(Canvas canvas, Page page) {

        // Only the "Folders" group has a custom empty page; every other group returns false.
        if (page.getGroup().id.contentEquals("Folders")) {
            return this.onDrawEmptyFolderPage(canvas, page);
        } else {
            return false;
        }

    }



    /**
     * Draws the prompt image over the page rect and the hint lines, centre-aligned, in the area
     * starting 10 dip below the image; always returns true.
     */
    protected boolean onDrawEmptyFolderPage(Canvas canvas, Page page) {
        if(no_folder_prompt_bmp == null){
            no_folder_prompt_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.nofolders_prompt);
        }

        if(NO_FOLDERS_TEXT_PAINT == null){
            NO_FOLDERS_TEXT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
            NO_FOLDERS_TEXT_PAINT.setColor(0xffffffff);
            NO_FOLDERS_TEXT_PAINT.setTypeface(Typefaces.get("roboto/roboto-medium.ttf", getContext()));
            NO_FOLDERS_TEXT_PAINT.setTextSize(ChameleonActivity.convertTextSizeFromDipToPixels(14));
        }

        Rect page_rect = new Rect(0,0,page.getWidth(),page.getHeight());
        Rect img_rect = new Rect(0,0,no_folder_prompt_bmp.getWidth(),no_folder_prompt_bmp.getHeight());

        Rect final_rect = RectUtils.getCenteredRectOver(page_rect,img_rect);

        canvas.drawBitmap(no_folder_prompt_bmp,null, final_rect, null);

        String msg = NO_FOLDERS_LINE_0 +"\n"+NO_FOLDERS_LINE_1+"\n"+NO_FOLDERS_LINE_2;

        CanvasUtils.drawText(canvas,msg,new Rect(0,final_rect.bottom + ChameleonActivity.convertTextSizeFromDipToPixels(10),page.getWidth(),page.getHeight()), NO_FOLDERS_TEXT_PAINT, CanvasUtils.TextAlign.CENTER);

        return true;
    }


    /**
     * Hook that runs before each app launch from a click; here it only plays the click feedback
     * from UniversalClick.
     */
    protected void handleLaunchApplication(LaunchableApp app){

        UniversalClick.get().click();

    }

    protected void handleLaunchFolder(LaunchableFolder folder, Point point, Rect icon_rect){


    }

    /**
     * The home rect handed to the interaction is the item's default layout position, not the
     * item_home_position argument.
     */
    @Override
    protected void dragsource_onListItemPickup(DragDropInteraction.DraggableItem item, Rect item_home_position, Point touch_point) {

        this.getDragRenderer().startDrag(new LaunchableAppIconGridDragDropInteraction(item, this, this.lookup_getDefaultLayoutIconPositionForItem(item), touch_point));

    }


    /**
     * Adds source greying to the launchable drag: the item's "drag_inactive" state is 1 from drag
     * start until drop, and onDrawDefaultIcon reads it.
     */
    public static class LaunchableAppIconGridDragDropInteraction extends LaunchableItemDragDropInteraction {


        public LaunchableAppIconGridDragDropInteraction(DragDropInteraction.DraggableItem item, DragDropInteraction.DragSource drag_source, Rect pickup_home_rect, Point touch_start_point) {
            super(item,drag_source, pickup_home_rect, touch_start_point);


        }

        /**
         * Returns null when the drag came from any other kind of source, and then neither drag
         * hook changes any state.
         */
        private LaunchableAppIconGrid getDragSourceGrid(){
            LaunchableAppIconGrid r = null;

            if(this.getDragSource() instanceof LaunchableAppIconGrid){
                r = (LaunchableAppIconGrid)this.getDragSource();
            }

            return r;
        }

        @Override
        public void onDragStart(Point touch_point) {
            super.onDragStart(touch_point);

            LaunchableAppIconGrid grid = this.getDragSourceGrid();

            if(grid != null){
                grid.statedetails_getStateDetailsFor(this.getItem()).updateState("drag_inactive", 1);
                grid.redrawItem(this.getItem());
            }
        }

        @Override
        public void onDrop(Point touch_point, DragDropInteraction.DropTargetResult result) {
            super.onDrop(touch_point, result);

            LaunchableAppIconGrid grid = this.getDragSourceGrid();

            if(grid != null){
                grid.statedetails_getStateDetailsFor(this.getItem()).updateState("drag_inactive", 0);
                grid.redrawItem(this.getItem());
            }
        }

    }



}
