/*
 * Builds the launcher's bottom bar: a background, a scrolling app shelf between two edge buttons,
 * and an info button and a delete button that take the edge slots while an app or parent folder is
 * dragged. It registers itself with the drag renderer as a drop target, and drag callbacks switch
 * the State. Each State change runs a 300 ms animator that slides the old state's views down and
 * the new state's views up, using the views_to_animate map. onLayout works out the button width
 * and the hit rectangles that the drop methods test against. A separate animator slides the whole
 * bar out and back in.
 */
package com.garvivex.android.chameleon.views.launcher;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.velretia.R;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.views.AppShelfBackground;
import com.garvivex.android.chameleon.views.ChameleonGraphicButton;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragRenderer;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.utils.LayoutParamUtils;
import com.garvivex.android.utils.RectUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LauncherShelf extends FrameLayout implements
        DragDropInteraction.DropTarget_DragOver, DragDropInteraction.DropTarget_Drop {

    public static final String TAG = "ChameleonDebug.LauncherShelf";

    public static final int DASHBOARD_PAGE_INDICATOR_HEIGHT_DIP = 4;
    /**
     * Added in onLayout to the top of the background, so the background starts below the page
     * indicator strip.
     */
    public static int DASHBOARD_PAGE_INDICATOR_HEIGHT;

    public static final int MAX_BUTTON_WIDTH_LANDSCAPE_PHONE_DIP = 120;
    public static final int MIN_BUTTON_WIDTH_LANDSCAPE_PHONE_DIP = 70;

    public static final int MAX_BUTTON_WIDTH_PORTRAIT_PHONE_DIP = 200 / 2;
    public static final int MIN_BUTTON_WIDTH_PORTRAIT_PHONE_DIP = 100 / 2;

    public static final int MAX_BUTTON_WIDTH_LANDSCAPE_DIP = 240;
    public static final int MIN_BUTTON_WIDTH_LANDSCAPE_DIP = 140;

    public static final int MAX_BUTTON_WIDTH_PORTRAIT_DIP = 200;
    public static final int MIN_BUTTON_WIDTH_PORTRAIT_DIP = 100;

    /**
     * Lower bound of the button-width search in onLayout. The landscape or portrait pair is chosen
     * by ChameleonActivity.ORIENTATION.
     */
    public static int MIN_BUTTON_LANDSCAPE_WIDTH;
    public static int MAX_BUTTON_LANDSCAPE_WIDTH;

    public static int MIN_BUTTON_PORTRAIT_WIDTH;
    public static int MAX_BUTTON_PORTRAIT_WIDTH;

    public static final long TRANSITION_OUT_DURATION = 400;
    public static final long TRANSITION_IN_DURATION = 600;

    /**
     * NONE shows the four buttons, APPS shows the app shelf between the edit and swipe buttons,
     * and APPS_DRAGGING shows the shelf between the info and delete buttons.
     */
    public enum State {
        NONE,
        APPS,
        APPS_DRAGGING,
    }

    /**
     * Each callback is sent through a dispatch method that does nothing while no listener is set,
     * so a null listener is allowed.
     */
    public interface Listener {
        void onFolderOpened(LaunchableFolder folder);

        void onAppDeleteOrInfoSelected();

        void onRequestEditMode();
    }

    private Listener listener = null;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void dispatchOnRequestEditMode() {
        if (listener != null) {
            listener.onRequestEditMode();
        }
    }

    private void dispatchOnFolderOpened(LaunchableFolder folder) {
        if (listener != null) {
            listener.onFolderOpened(folder);
        }
    }

    private void dispatchOnAppDeleteOrInfoSelected() {
        if (listener != null) {
            listener.onAppDeleteOrInfoSelected();
        }
    }

    private AppShelfBackground shelf_bg;

    private LaunchableAppShelfView app_shelf;

    private ChameleonGraphicButton edit_dashboards_button, swipe_button, app_info_button, app_delete_button;
    private int button_width, active_button_y, inactive_button_y;
    /**
     * Starts at APPS, which the first changed layout shows at rest. previous_state is NONE, so the
     * four buttons are hidden below the bar at first.
     */
    private State previous_state = State.NONE, current_state = State.APPS;
    private ValueAnimator state_animator;

    /**
     * Maps each State to the views it shows. A view listed under both the old and the new state is
     * left where it is by setY and setVisibility during a transition.
     */
    private HashMap<State, ArrayList<View>> views_to_animate;
    private ObjectAnimator transitionInOutAnimator;

    private Dashboard current_dashboard = null;

    private boolean enabled = true;

    public LauncherShelf(Context context) {
        super(context);
        init();
    }

    public LauncherShelf(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LauncherShelf(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Walks up the parent chain to the first ChameleonRootView and returns its renderer. It
     * returns null when the view is not yet attached under one, and the caller then retries later.
     */
    protected DragRenderer getDragRenderer() {
        DragRenderer r = null;
        ViewParent root = this.getParent();

        while (root != null) {
            if (root instanceof ChameleonRootView) {
                ChameleonRootView chameleon_root = (ChameleonRootView) root;
                if (chameleon_root != null) {
                    r = chameleon_root.getDragRenderer();
                }
                break;
            }
            root = root.getParent();
        }
        return r;
    }

    /**
     * Notifies the listener, then uninstalls an app or removes a folder, but only if the folder is
     * a parent. Other item types are only notified. The item is cleared after the run, so running
     * it again does nothing.
     */
    private class DeleteAppRunnable implements Runnable {

        private IconGrid.ListItem app = null;

        public DeleteAppRunnable(IconGrid.ListItem app) {
            this.app = app;
        }

        @Override
        public void run() {
            if (app != null) {
                dispatchOnAppDeleteOrInfoSelected();
                if (app instanceof LaunchableApp) {
                    LaunchableApp appinfo = (LaunchableApp) app;
                    LaunchableCatalogue.get().uninstallApp(appinfo);
                } else if (app instanceof LaunchableFolder) {
                    LaunchableFolder folderinfo = (LaunchableFolder) app;
                    if (folderinfo.isParent()) {
                        LaunchableCatalogue.get().removeFolder(folderinfo, true);
                    }
                }
            }
            app = null;
        }
    }

    /**
     * Notifies the listener, then opens the app's info through the catalogue. Clearing app makes
     * any later run a no-op.
     */
    private class LaunchAppInfoRunnable implements Runnable {

        private LaunchableApp app = null;

        public LaunchAppInfoRunnable(LaunchableApp app) {
            this.app = app;
        }

        @Override
        public void run() {
            if (app != null) {
                dispatchOnAppDeleteOrInfoSelected();
                LaunchableCatalogue.get().launchAppInfo(app);
            }
            app = null;
        }
    }

    private boolean has_registered_as_droptarget = false;
    private boolean droptarget_isdragenabled = true;

    /**
     * Called from both onAttachedToWindow and onLayout, because registration needs a
     * ChameleonRootView ancestor. The flag is set only when registration succeeds, so it happens
     * exactly once.
     */
    private void droptarget_initAsDropTarget() {
        if (has_registered_as_droptarget == false) {
            DragRenderer dr = getDragRenderer();
            if (dr != null) {
                has_registered_as_droptarget = true;
                dr.registerDropTarget(this);
            }
        }
    }

    public void droptarget_setIsEnabled(boolean value) {
        droptarget_isdragenabled = value;
    }

    @Override
    public boolean droptarget_IsEnabled() {
        return droptarget_isdragenabled;
    }

    /**
     * Filled in by onLayout to match the button bounds. They are the same Rect objects handed to
     * the drag system, so their values are current after every layout.
     */
    private Rect app_info_hit_area, app_delete_hit_area, app_shelf_hit_area;

    private ArrayList<Rect> droptarget_recieverects;

    /**
     * Reuses one list, cleared on each call, that holds the info and delete areas. The app shelf
     * area is not offered for drops.
     */
    @Override
    public ArrayList<Rect> droptarget_getRecieveRects() {
        if (droptarget_recieverects == null) {
            droptarget_recieverects = new ArrayList<>();
        }
        droptarget_recieverects.clear();
        droptarget_recieverects.add(app_info_hit_area);
        droptarget_recieverects.add(app_delete_hit_area);
        return droptarget_recieverects;
    }

    @Override
    public Rect droptarget_getRecieveRect() {
        return null;
    }

    @Override
    public boolean droptarget_canAccept(DragDropInteraction interaction) {
        // Accepts apps and parent folders only, so a non-parent folder never brings up the info or
        // delete buttons.
        return interaction.getItem() instanceof LaunchableApp || (interaction.getItem() instanceof LaunchableFolder && ((LaunchableFolder) interaction.getItem()).isParent());
    }

    @Override
    public void droptarget_onDragStart(DragDropInteraction interaction) {
        // Animates the info and delete buttons up in place of the edit and swipe buttons.
        // app_shelf is in both lists, so it stays put.
        setState(State.APPS_DRAGGING, true);
    }

    @Override
    public void droptarget_onDragStop(DragDropInteraction interaction) {
        // Slides the edit and swipe buttons back in and clears any highlight left from hovering.
        setState(State.APPS, true);
        over_app_info = false;
        over_app_delete = false;
        updateIconStates();
    }

    /**
     * Yields only to a target that would not yield to the shelf, so a full-view target such as a
     * dashboard page never takes a drop over info or delete, whichever registered first.
     */
    @Override
    public boolean droptarget_willConcedeTo(DragDropInteraction.DropTarget drop_target) {
        return !drop_target.droptarget_willConcedeTo(this);
    }

    @Override
    public void droptarget_onStartDragOver(DragDropInteraction interaction, Rect touch_point) {
    }

    private boolean over_app_info = false;
    private boolean over_app_delete = false;

    @Override
    public void droptarget_onDraggingOver(DragDropInteraction interaction, Rect touch_point) {
        // For apps, the info area is tested before the delete area. A touch over either area only
        // sets its own flag, and both flags are cleared only when the touch is outside both areas.
        if (interaction.getItem() instanceof LaunchableApp) {
            if (touch_point != null && Rect.intersects(app_info_hit_area, touch_point)) {
                over_app_info = true;
            } else if (touch_point != null && Rect.intersects(app_delete_hit_area, touch_point)) {
                over_app_delete = true;
            } else {
                over_app_info = false;
                over_app_delete = false;
            }
        } else {
            // For anything else, only the delete area counts, and a folder highlights it only if
            // it is a parent.
            if (touch_point != null && Rect.intersects(app_delete_hit_area, touch_point)) {
                if (interaction.getItem() instanceof LaunchableFolder) {
                    LaunchableFolder folder = (LaunchableFolder) interaction.getItem();
                    if (folder.isParent()) {
                        over_app_delete = true;
                    }
                } else {
                    over_app_delete = true;
                }
            } else {
                over_app_info = false;
                over_app_delete = false;
            }
        }
        updateIconStates();
    }

    @Override
    public void droptarget_onStopDragOver(DragDropInteraction interaction, Rect touch_point) {
        // Leaving the shelf while dragging clears both highlights.
        over_app_info = false;
        over_app_delete = false;
        updateIconStates();
    }

    @Override
    public DragDropInteraction.DropTargetResult droptarget_onDrop(DragDropInteraction interaction, Rect touch_point) {
        // Returns null when the drop lands on neither area, and the interaction then gets no
        // result from this target. Only apps can drop on info, while delete takes any item this
        // target accepted.
        DragDropInteraction.DropTargetResult message = null;
        if (interaction.getItem() instanceof LaunchableApp && Rect.intersects(app_info_hit_area, touch_point)) {
            message = new DragDropInteraction.DropTargetResult(this);
            // Centres the dragged item's pickup rectangle over the button so the drop animates to
            // it. The message key tells the caller which action was chosen.
            message.setDropDestination(RectUtils.getCenteredRectOver(app_info_hit_area, interaction.getLocalPickupRect()));
            message.addMessage("APPINFO", null);
        } else if (Rect.intersects(app_delete_hit_area, touch_point)) {
            message = new DragDropInteraction.DropTargetResult(this);
            message.setDropDestination(RectUtils.getCenteredRectOver(app_delete_hit_area, interaction.getLocalPickupRect()));
            message.addMessage("UNINSTALL", null);
        }
        return message;
    }

    private void init() {

        app_info_hit_area = new Rect();
        app_delete_hit_area = new Rect();
        app_shelf_hit_area = new Rect();

        // Used only to be cleared in onDestroy.
        handler = new Handler();

        // Runs from 0 to 1 and drives the state slide. Its listeners place views before and after
        // each run.
        state_animator = new ValueAnimator();
        state_animator.setFloatValues(0f, 1f);
        state_animator.setDuration(300L);
        state_animator.addUpdateListener(state_anim_update_listener);
        state_animator.addListener(state_anim_listener);

        transitionInOutAnimator = new ObjectAnimator();
        transitionInOutAnimator.setTarget(this);

        // Children are added background first, so the shelf and buttons draw on top of it.
        shelf_bg = new AppShelfBackground(getContext());
        shelf_bg.setLayoutParams(LayoutParamUtils.matchParent());
        addView(shelf_bg);

        app_shelf = new LaunchableAppShelfView(getContext());
        app_shelf.setLayoutParams(LayoutParamUtils.matchParent());
        app_shelf.setListener(new LaunchableAppShelfView.Listener() {
            @Override
            public void onFolderOpened(LaunchableFolder folder) {
                LauncherShelf.this.dispatchOnFolderOpened(folder);
            }
        });
        addView(app_shelf);

        swipe_button = new ChameleonGraphicButton(getContext());
        swipe_button.setImageResources(R.drawable.direction_normal, R.drawable.direction_highlighted, R.drawable.direction_disabled);
        swipe_button.setLayoutParams(LayoutParamUtils.wrapContent());
        addView(swipe_button);

        edit_dashboards_button = new ChameleonGraphicButton(getContext());
        edit_dashboards_button.setImageResources(R.drawable.dashboard_normal, R.drawable.dashboard_highlighted, R.drawable.dashboard_disabled);
        edit_dashboards_button.setLayoutParams(LayoutParamUtils.wrapContent());
        edit_dashboards_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchOnRequestEditMode();
            }
        });
        addView(edit_dashboards_button);

        app_info_button = new ChameleonGraphicButton(getContext());
        app_info_button.setImageResources(R.drawable.information_normal, R.drawable.information_highlighted, R.drawable.information_disabled);
        app_info_button.setLayoutParams(LayoutParamUtils.wrapContent());
        // Info and delete start at the root view's height, below the visible bar, until a drag
        // brings them up.
        app_info_button.setY(ChameleonRootView.getViewHeight());
        addView(app_info_button);

        app_delete_button = new ChameleonGraphicButton(getContext());
        app_delete_button.setImageResources(R.drawable.trash_normal, R.drawable.trash_highlighted, R.drawable.trash_disabled);
        app_delete_button.setLayoutParams(LayoutParamUtils.wrapContent());
        app_delete_button.setY(ChameleonRootView.getViewHeight());
        addView(app_delete_button);

        // NONE lists all four buttons, so leaving or entering NONE moves every button.
        views_to_animate = new HashMap<>();
        ArrayList<View> views_none = new ArrayList<>();
        views_none.add(edit_dashboards_button);
        views_none.add(swipe_button);
        views_none.add(app_info_button);
        views_none.add(app_delete_button);
        views_to_animate.put(State.NONE, views_none);

        ArrayList<View> views_apps = new ArrayList<>();
        views_apps.add(edit_dashboards_button);
        views_apps.add(swipe_button);
        views_apps.add(app_shelf);
        views_to_animate.put(State.APPS, views_apps);

        ArrayList<View> views_dragging = new ArrayList<>();
        views_dragging.add(app_shelf);
        views_dragging.add(app_info_button);
        views_dragging.add(app_delete_button);
        views_to_animate.put(State.APPS_DRAGGING, views_dragging);

    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        droptarget_initAsDropTarget();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        droptarget_initAsDropTarget();

        // width and height are relative to this view, while the children are laid out with l, r
        // and b as given.
        int width = r - l;
        int height = b - t;
        int bar_height = ChameleonRootView.SHELF_HEIGHT;

        // Searches upward from the minimum width, one pixel at a time, for a button width that
        // leaves the gap between the buttons an almost whole number of icon slots (within 2 px).
        // For example, with width 1080, slots of 96 and a minimum of 100: the gap is 880, which
        // fits 9 slots (864) with 16 px spare, so the search grows. At 108 the gap is 864, exactly
        // 9 slots, and the search stops.
        button_width = ChameleonActivity.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE ? MIN_BUTTON_LANDSCAPE_WIDTH : MIN_BUTTON_PORTRAIT_WIDTH;

        //find ideal button width - i.e. button width should line up exactly with the icons
        boolean foundIdealButtonWidth = false;
        int max_button_width = ChameleonActivity.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE ? MAX_BUTTON_LANDSCAPE_WIDTH : MAX_BUTTON_PORTRAIT_WIDTH;
        float appIconWidth = LaunchableAppShelfView.ICON_DRAW_SIZE + LaunchableAppShelfView.ICON_SPACING;

        while(!foundIdealButtonWidth && button_width <= max_button_width){
            float availableWidthForIcons = width - button_width * 2;
            float iconsThatCanFit = availableWidthForIcons / appIconWidth;
            int widthOfIcons = (int) (Math.floor(iconsThatCanFit) * appIconWidth);
            int amountThatIconsDontFill = (int) Math.abs(widthOfIcons - availableWidthForIcons);
            if(Math.abs(widthOfIcons - availableWidthForIcons) < 2){
                foundIdealButtonWidth = true;
            }else{
                button_width += 1;
            }

        }

        // The two resting Y positions differ by exactly SHELF_HEIGHT. The state animation relies
        // on this, moving each view that distance from one to the other.
        active_button_y = ChameleonRootView.getViewHeight() - ChameleonRootView.SHELF_HEIGHT;
        inactive_button_y = ChameleonRootView.getViewHeight();

        shelf_bg.setButtonWidth(button_width, false);
        // The background top is pushed down by the page indicator height plus one pixel, so the
        // background is shorter than the bar.
        shelf_bg.layout(l, (height - bar_height) + DASHBOARD_PAGE_INDICATOR_HEIGHT + 1, r, b);

        app_shelf.layout(button_width + l, b - bar_height, r - button_width, b);

        edit_dashboards_button.layout(l, b - bar_height, button_width + l, b);
        swipe_button.layout(r - button_width, b - bar_height, r, b);

        // Info and delete share the edit and swipe buttons' slots. Only their Y position and
        // visibility tell them apart.
        app_info_button.layout(l, b - bar_height, button_width + l, b);
        app_delete_button.layout(r - button_width, b - bar_height, r, b);

        app_info_hit_area.left = l;
        app_info_hit_area.top = b - bar_height;
        app_info_hit_area.right = button_width + l;
        app_info_hit_area.bottom = b;

        app_delete_hit_area.left = r - button_width;
        app_delete_hit_area.top = b - bar_height;
        app_delete_hit_area.right = r;
        app_delete_hit_area.bottom = b;

        app_shelf_hit_area.left = button_width + l;
        app_shelf_hit_area.top = b - bar_height;
        app_shelf_hit_area.right = r - button_width;
        app_shelf_hit_area.bottom = b;

        // After a real size or position change, views are snapped to their resting places for the
        // current state, since the resting Y values may have moved.
        if (changed) {
            setGraphicsAfterAnimation();
        }

    }

    public void refreshApplicationList() {
        if (app_shelf != null) {
            // A stored dashboard is reapplied before the rebuild, so the list reflects the last
            // dashboard set.
            if (current_dashboard != null) {
                app_shelf.setDashboard(current_dashboard);
            }
            app_shelf.refreshListItems();
        }
    }

    public void refreshAllApplicationIcons() {
        if (app_shelf != null) {
            app_shelf.invalidate();
        }
    }

    public void setFolderIsOpen(boolean value) {
        app_shelf.setFolderIsOpen(value);
    }

    /**
     * percent is clamped to 0..1. 0 leaves the shelf at its resting top (height - SHELF_HEIGHT),
     * and 1 moves it down by a full shelf height. For example, height 1000, SHELF_HEIGHT 120 and
     * percent 0.5 gives 880 + 60 = 940.
     */
    public void hideShelf(float percent) {
        percent = Math.min(1f, Math.max(0f, percent));
        float position = (getHeight() - ChameleonRootView.SHELF_HEIGHT) + (ChameleonRootView.SHELF_HEIGHT * percent);
        app_shelf.setY(position);
    }

    /**
     * This is the reverse of hideShelf. 0 puts the shelf top at the bottom edge, and 1 puts it at
     * height - SHELF_HEIGHT. For example, with the values above, 0.25 gives 1000 - 30 = 970.
     */
    public void showShelf(float percent) {
        percent = Math.min(1f, Math.max(0f, percent));
        float position = getHeight() - (ChameleonRootView.SHELF_HEIGHT * percent);
        app_shelf.setY(position);
    }

    public void setCurrentDashboard(Dashboard dashboard) {
        // A null dashboard is ignored and the previous one is kept.
        if (dashboard != null) {
            current_dashboard = dashboard;
            app_shelf.setDashboard(current_dashboard);
        }
    }

    public int getButtonWidth() {
        return button_width;
    }

    public ChameleonGraphicButton getGestureButton() {
        return swipe_button;
    }

    /**
     * The flag is applied to the edit button, the swipe button and the app shelf, but not to the
     * info or delete buttons.
     */
    public void enabled(boolean value) {
        enabled = value;
        enableDashboardSliderButton(enabled);
        enableDashboardsManagerButton(enabled);
        enableAppLauncher(enabled);
    }

    public boolean enabled() {
        return enabled;
    }

    public void enableDashboardsManagerButton(boolean value) {
        edit_dashboards_button.setEnabled(value);
    }

    public void enableDashboardSliderButton(boolean value) {
        swipe_button.setEnabled(value);
    }

    public void enableAppLauncher(boolean value) {
        app_shelf.setEnabled(value);
    }

    /**
     * startY is saved by transitionOut and used as the return point by transitionIn. If
     * transitionIn runs first, the bar animates to Y 0.
     */
    protected float startY = 0, targetY = 0;

    public long transitionOut() {
        startY = getY();
        // Moves the bar down by its own height plus the page indicator and one pixel, so the whole
        // bar ends up below its resting place.
        targetY = startY + ChameleonRootView.SHELF_HEIGHT + ChameleonRootView.PAGE_INDICATOR_HEIGHT + 1f;
        long duration = TRANSITION_OUT_DURATION;

        // Any running in or out slide is cancelled before the shared animator is reconfigured, so
        // the two never run at once.
        transitionInOutAnimator.cancel();
        transitionInOutAnimator.setStartDelay(0);
        transitionInOutAnimator.setValues(PropertyValuesHolder.ofFloat("y", targetY));
        transitionInOutAnimator.setDuration(duration);
        transitionInOutAnimator.setInterpolator(new AccelerateInterpolator(2f));
        transitionInOutAnimator.start();

        // The duration is returned so callers can schedule work after the slide.
        return duration;
    }

    public long transitionIn() {
        return transitionIn(0);
    }

    /**
     * The delay lets callers start the return after some other animation has finished.
     */
    public long transitionIn(long startDelay) {
        long duration = TRANSITION_IN_DURATION;

        transitionInOutAnimator.cancel();
        transitionInOutAnimator.setStartDelay(startDelay);
        transitionInOutAnimator.setValues(PropertyValuesHolder.ofFloat("y", startY));
        transitionInOutAnimator.setDuration(duration);
        transitionInOutAnimator.setInterpolator(new DecelerateInterpolator());
        transitionInOutAnimator.start();

        return duration;
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    private void setState(State state, boolean animate) {
        // A request for the state that is already current does nothing, so previous_state always
        // holds a different state from current_state after a change.
        if (current_state != state) {
            previous_state = current_state;
            current_state = state;
            ChameleonActivity.log("SHELF", "From: " + previous_state + ", to: " + current_state);
            updateUIForState(animate);
        }
    }

    public void destroy() {
        onDestroy();
    }

    /**
     * Cancels the state animator and removes its listeners before dropping it, so no callback runs
     * against the cleared map. After this, the view must not be laid out or have its state
     * changed.
     */
    protected void onDestroy() {
        handler = null;
        removeAllViews();

        views_to_animate.clear();
        views_to_animate = null;

        state_animator.cancel();
        state_animator.removeAllListeners();
        state_animator.removeAllUpdateListeners();
        state_animator = null;

        app_delete_button.destroy();
        app_delete_button = null;

        app_info_button.destroy();
        app_info_button = null;

        edit_dashboards_button.destroy();
        edit_dashboards_button = null;

        swipe_button.destroy();
        swipe_button = null;

        app_shelf.destroy();
        app_shelf = null;

        current_dashboard = null;

        listener = null;
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    private Handler handler;

    /**
     * At the start of an animated change, the outgoing views are placed in the visible row and the
     * incoming ones below it. Both sets stay visible during the slide.
     */
    private void setGraphicsBeforeAnimation() {
        for (View view : views_to_animate.get(previous_state)) {
            setVisibility(view, View.VISIBLE);
            setY(view, active_button_y);
        }

        for (View view : views_to_animate.get(current_state)) {
            setVisibility(view, View.VISIBLE);
            setY(view, inactive_button_y);
        }
    }

    /**
     * Final placement: outgoing views are hidden below the bar, and incoming views are shown in
     * the visible row.
     */
    private void setGraphicsAfterAnimation() {
        for (View view : views_to_animate.get(previous_state)) {
            setVisibility(view, View.INVISIBLE);
            setY(view, inactive_button_y);
        }

        for (View view : views_to_animate.get(current_state)) {
            setVisibility(view, View.VISIBLE);
            setY(view, active_button_y);
        }
    }

    /**
     * Views listed under both the previous and the current state are skipped. For example,
     * app_shelf keeps its position between APPS and APPS_DRAGGING.
     */
    private void setY(View view, float y) {
        if (!(views_to_animate.get(previous_state).contains(view) && views_to_animate.get(current_state).contains(view))) {
            view.setY(y);
        }
    }

    private void setVisibility(View view, int visibility) {
        if (!(views_to_animate.get(previous_state).contains(view) && views_to_animate.get(current_state).contains(view))) {
            view.setVisibility(visibility);
        }
    }

    private void updateUIForState(boolean animate) {
        // Restarting after cancel resets the run to 0. Android also calls onAnimationEnd on
        // cancel, so a run that is cut short first snaps to the final layout for the new states.
        if (!animate) {
            setGraphicsAfterAnimation();
        } else {
            state_animator.cancel();
            state_animator.start();
        }
    }

    private void updateIconStates() {
        // Info takes precedence. While over info, the delete button is left in whatever state it
        // already had.
        if (over_app_info) {
            app_info_button.setState(ChameleonGraphicButton.State.TOUCHING);
        } else if (over_app_delete) {
            app_delete_button.setState(ChameleonGraphicButton.State.TOUCHING);
        } else {
            app_info_button.setState(ChameleonGraphicButton.State.NORMAL);
            app_delete_button.setState(ChameleonGraphicButton.State.NORMAL);
        }
    }

    private ValueAnimator.AnimatorUpdateListener state_anim_update_listener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float animated_value = (Float) animation.getAnimatedValue();
            // Both sets move SHELF_HEIGHT over the run. For example, with SHELF_HEIGHT 120 at
            // value 0.5, outgoing views are 60 px below the visible row and incoming views are 60
            // px above their hidden place, which is the same Y position.
            float previous_position = active_button_y + (ChameleonRootView.SHELF_HEIGHT * animated_value);
            float current_position = inactive_button_y - (ChameleonRootView.SHELF_HEIGHT * animated_value);
            for (View view : views_to_animate.get(previous_state)) {
                setY(view, previous_position);
            }
            for (View view : views_to_animate.get(current_state)) {
                setY(view, current_position);
            }
        }
    };

    private Animator.AnimatorListener state_anim_listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            setGraphicsBeforeAnimation();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setGraphicsAfterAnimation();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
}
