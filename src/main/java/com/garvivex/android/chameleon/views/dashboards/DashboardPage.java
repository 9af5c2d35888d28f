/*
 * Shows one page of the dashboard as a grid of widget views, and acts as a drop target for dragged
 * apps and folders. Each layout pass takes the parent's bounds minus the shelf and page indicator,
 * derives cell sizes from the column and row counts, and places every widget from its grid layout
 * params. A grid-lines overlay fades in while editing, and widgets are removed through one shared
 * collapse animator. Page activation pauses and resumes the widgets, with resume delayed by a
 * second. During a drag, a create or prompt marker shows over empty cells; a drop on a create
 * marker adds a one-cell app-launcher widget through the enclosing DashboardLayout.
 */
package com.garvivex.android.chameleon.views.dashboards;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.model.WidgetInstanceLayout;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.DashboardGridBlockInteractionsView;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.dragging2.DefaultAnimatedDragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragRenderer;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.widgets.chameleonnative.AppLauncherWidgetInfo;
import com.garvivex.android.layouts.GarvivexGridLayout;
import com.garvivex.android.utils.RectUtils;

import java.util.ArrayList;

public class DashboardPage extends GarvivexGridLayout implements
        DragDropInteraction.DropTarget,
        DragDropInteraction.DropTarget_DragOver,
        DragDropInteraction.DropTarget_Drop {

    public static final String TAG = "ChameleonDebug.DashboardLayout";

    /**
     * Page area from the last layout pass, with its bottom already reduced by the shelf and page
     * indicator; relayout adds that amount back.
     */
    private Rect layoutRect;
    private DashboardGridsView gridsView;
    private ObjectAnimator gridsViewAnimator;
    /**
     * Widgets logically on this page. During a collapse animation a widget is already gone from
     * this list but still a child view until the animation ends.
     */
    private ArrayList<WidgetLayout> widgets;
    /**
     * One animator shared by every removal. Starting a new removal cancels the previous one.
     */
    private ObjectAnimator removeWidgetAnimator;
    private DashboardGridBlockInteractionsView gridBlockInteractions;
    private boolean isCurrentDashboard = false;
    private boolean netConnectionAvailable = false;
    private boolean isEditing = false;
    private Listener listener;
    private int columnOffset = 0;
    private int rowOffset = 0;
    /**
     * Handles the end of a collapse animation, including one ended early by cancel, which also
     * reaches onAnimationEnd.
     */
    private Animator.AnimatorListener removeWidgetAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The target is read here rather than captured, because removeWidget retargets the
            // shared animator for each removal.
            Object r = removeWidgetAnimator.getTarget();

            if (r instanceof WidgetLayout) {
                WidgetLayout widgetToRemove = (WidgetLayout) r;
                if (widgetToRemove != null) {
                    // The widget may already be detached, for example by pickupWidget during the
                    // animation, so removeView is only called while it is still a child.
                    if (indexOfChild(widgetToRemove) > -1) {
                        removeView(widgetToRemove);
                    }
                    widgetToRemove.destroy(true);
                }
            }

            // removeWidget has already taken the widget out of the list, so this count reflects
            // the page after removal.
            if (widgets.size() == 0) {
                hideGridsView();
            }
            dashboardChanged();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }


    };
    private Handler handler;
    /**
     * Carries the from_activity flag from resume to the delayed onResumeRunnable.
     */
    boolean resuming_from_activity = false;

    public DashboardPage(Context context) {
        super(context);
        init();
    }


    protected void dispatchOnDashboardChangedEvent () {
        if (listener != null) {
            listener.onDashboardChanged(this);
        }
    }

    protected void dispatchOnDashboardEmptyEvent () {
        if (listener != null) {
            listener.onDashboardEmpty(this);
        }
    }

    protected void dispatchOnWidgetRequestLaunchableLaunch(WidgetLayout widget, IconGrid.ListItem launchable, Point grid_location, Rect icon_screen_pos) {
        if (listener != null) {
            listener.onWidgetRequestLaunchableLaunch(widget, launchable, grid_location, icon_screen_pos);
        }
    }

    protected void dispatchOnAllWidgetsInitialized () {
        if (listener != null) {
            listener.onAllWidgetsInitialized(this);
        }
    }

    protected void dispatchOnBlockTouch (boolean interacting) {
        if (listener != null) {
            listener.onBlockTouch(interacting);
        }
    }

    /**
     * Builds the child views and animators once. gridsView starts transparent, so it stays
     * invisible until showGridsView runs.
     */
    private void init() {
        layoutRect = new Rect();

        handler = new Handler();

        gridsView = new DashboardGridsView(getContext());
        gridsView.setAlpha(0.0f);
        addView(gridsView);
        // Column and row counts must be set before the first layout pass divides the page by them.
        updateNumColumnsRows();
        widgets = new ArrayList<WidgetLayout>();


        gridBlockInteractions = new DashboardGridBlockInteractionsView(
                getContext());
        addView(gridBlockInteractions);

        // The fade has no fixed values. show and hide set only an end alpha, so each fade starts
        // from whatever alpha the overlay currently has.
        gridsViewAnimator = new ObjectAnimator();
        gridsViewAnimator.setTarget(gridsView);
        gridsViewAnimator.setPropertyName("alpha");
        gridsViewAnimator.setDuration(300);
        gridsViewAnimator.setInterpolator(new DecelerateInterpolator());

        // Only end values are given, so a collapse scales and fades from the widget's current
        // state down to zero.
        PropertyValuesHolder animation_scaleX = PropertyValuesHolder.ofFloat(
                "scaleX", 0.0f);
        PropertyValuesHolder animation_scaleY = PropertyValuesHolder.ofFloat(
                "scaleY", 0.0f);
        PropertyValuesHolder animation_alpha = PropertyValuesHolder.ofFloat(
                "alpha", 0.0f);

        removeWidgetAnimator = new ObjectAnimator();
        removeWidgetAnimator.setValues(animation_scaleX, animation_scaleY,
                animation_alpha);
        removeWidgetAnimator.setInterpolator(new DecelerateInterpolator());
        removeWidgetAnimator.setDuration(250);
        removeWidgetAnimator.addListener(removeWidgetAnimationListener);

    }

    @Override
    protected void doLayoutChange(int left, int top, int right, int bottom) {
        {
            ChameleonActivity.log("LAYOUT", getId() + " (" + getChildCount() + "): " + left + ", " + top + ", " + right + ", " + bottom);

            // Registers with the drag renderer on the first layout pass that can find one. Later
            // passes skip registration.
            droptarget_initAsDropTarget(false);

            // This is the bottom edge, not a height. For example, a bottom of 1000 with shelf and
            // indicator constants summing to 150 gives 849, because of the extra 1.
            int height = bottom - ChameleonRootView.SHELF_HEIGHT - ChameleonRootView.PAGE_INDICATOR_HEIGHT - 1;
            layoutRect = new Rect(left, top, right, height);

            gridBlockInteractions.layout(left, top, right, height);

            gridsView.layout(left, top, right, height);

            dimensions = new Rect(left, top, right, height);
            // Cell sizes are rounded, so the remainder can be negative. A width of 1081 over 4
            // columns gives 270 and remainder 1, while 1083 gives 271 (270.75 rounded) and
            // remainder -1.
            columnWidth = Math.round((float) dimensions.width() / columns);
            rowHeight = Math.round((float) dimensions.height() / rows);

            columnWidthRemainder = dimensions.width() - (columnWidth * columns);
            rowHeightRemainder = dimensions.height() - (rowHeight * rows);

            int children = getChildCount();

            // Only WidgetLayout children are positioned here. gridsView and gridBlockInteractions
            // were laid out above, and GONE widgets are skipped.
            for (int i = 0; i < children; i++) {
                View v = getChildAt(i);
                if (v instanceof WidgetLayout) {
                    WidgetLayout widget = (WidgetLayout) v;
                    if (widget.getVisibility() != View.GONE) {
                        layoutWidget((WidgetLayout) v);
                    }
                }
            }

        }
    }

    public void relayout() {
        {
            // Adds back what doLayoutChange subtracted, so the repeated pass reproduces the same
            // rect. Before any layout, layoutRect is empty and nothing happens.
            if (!layoutRect.isEmpty())
                doLayoutChange(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom + ChameleonRootView.SHELF_HEIGHT + ChameleonRootView.PAGE_INDICATOR_HEIGHT + 1);
        }
    }

    public void dashboardChanged() {
        dashboardChanged(true);
    }

    public void dashboardChanged(boolean doDispatchEvent) {
        if (doDispatchEvent) {
            dispatchOnDashboardChangedEvent();
        }
    }


    /**
     * check the grids to ensure they all have widgets located in the slot
     */
    public boolean isFull() {
        // An empty page is never full. Otherwise every cell must be covered by at least one
        // widget, and the first uncovered cell returns false.
        boolean ret = false;
        if (widgets == null || widgets.size() == 0)
            return ret;

        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                boolean foundWidget = false;
                for (WidgetLayout widget : widgets) {
                    LayoutParams layout = widget.getGridLayoutParams();
                    boolean hit_column = false;
                    boolean hit_row = false;
                    // A cell is covered when its index equals the widget's origin or lies inside
                    // its span. A widget at column 1 with width 2 covers columns 1 and 2, and a
                    // widget of width 0 still covers its origin column.
                    if (column == layout.column)
                        hit_column = true;
                    else if (column > layout.column && column < (layout.column + layout.width))
                        hit_column = true;
                    if (row == layout.row)
                        hit_row = true;
                    else if (row > layout.row && row < (layout.row + layout.height))
                        hit_row = true;
                    if (hit_column && hit_row) {
                        foundWidget = true;
                        break;
                    }
                }
                if (!foundWidget)
                    return ret;
            }
        }
        return true;
    }

    public void isCurrentPage(boolean isCurrentPage) {
        // Acts only on a real change, so repeated calls with the same value do not pause or resume
        // the widgets again.
        if (isCurrentDashboard != isCurrentPage) {
            Log.d(TAG, "ChameleonHTMLWidgetWebView.lifecycleLoad: isCurrentPage:" + isCurrentPage);
            isCurrentDashboard = isCurrentPage;
            if (isCurrentDashboard) {
                activate();
            } else {
                deactivate();
            }
        }
    }

    public boolean isCurrentDashboard() {
        return isCurrentDashboard;
    }

    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Called when the device orientation changes
     */
    public void onOrientationChanged(int orientation) {
        updateNumColumnsRows();
    }

    public boolean getConnectionAvailable() {
        return netConnectionAvailable;
    }

    /**
     * whether or not a network connection is currently available.
     */
    public void setConnectionAvailable(boolean isConnected) {
        // Widgets are notified only when the value actually changes.
        if (isConnected != netConnectionAvailable) {
            netConnectionAvailable = isConnected;
            onConnectionAvailableChanged(netConnectionAvailable);
        }
    }

    /**
     * Shows the grids.
     */
    public void showGridsView() {
        showGridsView(true);
    }

    /**
     * Shows the grids.
     *
     * @param animate when true the grids fade in
     */
    public void showGridsView(boolean animate) {
        showGridsView(animate, false);
    }

    /**
     * Shows the grids only if widgets are present on the screen unless force is applied. and
     * the grids are not already visible
     *
     * @param animate  when true the grids fade in
     * @param forceAdd show grids even if no widgets are present
     */
    public void showGridsView(boolean animate, boolean forceAdd) {
        // Does nothing when the overlay is already fully opaque. Without forceAdd, an empty page
        // never shows grids.
        if ((widgets.size() > 0 || forceAdd) && gridsView.getAlpha() < 1.0f) {
            // Cancelling first stops a running fade-out from fighting this fade-in.
            gridsViewAnimator.cancel();
            if (animate) {
                gridsViewAnimator.setFloatValues(1.0f);
                gridsViewAnimator.start();
            } else {
                gridsView.setAlpha(1);
            }
        }
    }

    /**
     * Hides the grid lines showing the dashboard may be edited
     */
    public void hideGridsView() {
        hideGridsView(true);
    }

    /**
     * Hides the grids
     *
     * @param applySmoothAnimation applies a fade animation when true
     */
    public void hideGridsView(boolean applySmoothAnimation) {
        // The animator null check covers calls after onDestroy has cleared it.
        if (gridsViewAnimator != null && gridsView.getAlpha() > 0.0f) {
            gridsViewAnimator.cancel();
            if (applySmoothAnimation) {
                gridsViewAnimator.setFloatValues(0.0f);
                gridsViewAnimator.start();
            } else {
                gridsView.setAlpha(0.0f);
            }
        }
    }

    public void setListener(Listener listeners) {
        listener = listeners;
    }

    /**
     * Call this to switch to edit mode.
     */
    public void editingWidgetsStart(boolean animated, boolean forceShowGrid) {
        // The isEditing guard makes repeated start calls harmless. Widgets switch to layout mode
        // before the grid overlay appears.
        if (!isEditing) {
            ArrayList<WidgetLayout> widgets = getWidgets();
            for (WidgetLayout widget : widgets) {
                widget.layoutModeStart(animated);
            }
            showGridsView(animated, forceShowGrid);

            isEditing = true;
        }
    }

    public void editingWidgetsComplete(boolean animated) {
        if (isEditing) {
            ArrayList<WidgetLayout> widgets = getWidgets();
            for (WidgetLayout widget : widgets) {
                widget.layoutModeComplete(animated);
            }
            // Always fades out here, regardless of the animated flag.
            hideGridsView();

            isEditing = false;
        }
    }

    public void updateForSave() {
        for (WidgetLayout widget : widgets) {
            widget.updateForSave();
        }
    }

    /**
     * Gets the pixel coordinates of the grids location
     *
     * @param widget a widget on the screen
     */
    public Rect getScreenRectForWidget(WidgetLayout widget) {
        // A widget without grid params yields an empty rect at 0,0. With a column width of 270,
        // column 2 and width 1 gives left 540 and right 810.
        Rect r = new Rect();
        LayoutParams params = widget.getGridLayoutParams();
        if (params != null) {
            r.left = params.column * columnWidth;
            r.top = params.row * rowHeight;
            r.right = r.left + (params.width * columnWidth);
            r.bottom = r.top + (params.height * rowHeight);
        }
        return r;
    }

    /**
     * Passes an intent response to the widget with the given id.
     *
     * @return true when a widget with that id was found
     */
    public boolean applyWidgetIntentResponse(String widget_id, String request_id, String json_data) {
        boolean handled = false;
        // Only the first widget whose GUID matches receives the response.
        for (WidgetLayout widget_layout : widgets) {
            if (widget_layout.getWidgetInstance().getGUID().contentEquals(widget_id)) {
                handled = true;
                Log.d(TAG, "widget got response");
                widget_layout.applyWidgetIntentResponse(request_id, json_data);
                break;
            }
        }
        return handled;
    }

    /**
     * adds a widget to the dashboard.
     */
    public void addWidget(WidgetLayout widget) {
        // A widget without grid params is destroyed instead of added, so the caller must not reuse
        // it.
        if (widget != null) {
            if (widget.getGridLayoutParams() != null) {
                widgets.add(widget);
                LayoutParams params = widget.getGridLayoutParams();
                // Stamps this page's view id into the params so the widget records which page it
                // belongs to.
                params.page = getId();
                // When the first widget arrives while already editing, the grid appears at once,
                // since showGridsView refused while the page was empty.
                if (widgets.size() == 1 && isEditing) {
                    showGridsView(false);
                }

                addView(widget);
                // Re-adding gridsView makes it the last child, so it draws above the newly added
                // widget.
                if (indexOfChild(gridsView) != -1) {
                    removeView(gridsView);
                }
                addView(gridsView);

                // Refreshes the widget's saved layout before listeners hear about the change.
                widget.updateForSave();

                dashboardChanged();
            } else {
                widget.destroy();
            }
        }
    }

    /**
     * addWidget wrapper for drop events
     */
    public void dropWidget(WidgetLayout widget) {
        addWidget(widget);
    }

    /**
     * remove the widget by playing a collapse animation
     */
    public void removeWidget(WidgetLayout widgetToRemove) {
        // Resetting pivots first keeps the scale-down centred as the widget collapses.
        widgetToRemove.resetPivotPoints();
        // Cancelling here ends any earlier removal immediately, so its widget is taken down before
        // the animator switches target.
        removeWidgetAnimator.cancel();
        removeWidgetAnimator.setTarget(widgetToRemove);
        removeWidgetAnimator.start();
        // List removal is immediate, but the view stays attached until the animation-end listener
        // detaches and destroys it.
        widgets.remove(widgetToRemove);
    }

    /**
     * remove the widget without animation
     */
    public void pickupWidget(WidgetLayout widgetToMove) {
        // Unlike removeWidget, the widget is detached at once and not destroyed, so it can be
        // placed elsewhere.
        if (indexOfChild(widgetToMove) > -1) {
            removeView(widgetToMove);
        }
        widgets.remove(widgetToMove);
    }

    public ArrayList<WidgetLayout> getWidgets() {
        // Returns the live list, not a copy. Changing it changes this page's state directly.
        return widgets;
    }

    public boolean hasWidgets() {
        return widgets != null && widgets.size() > 0;
    }

    public boolean hasWidget(WidgetLayout widget) {
        return widgets != null && widgets.contains(widget);
    }

    /**
     * find the widget currently at the position
     */
    public WidgetLayout getWidgetAt(float x, float y) {
        // Converts pixel coordinates to a grid cell, then searches by cell.
        return getWidgetAt(getLocationOfGridAt(x, y));
    }

    /**
     * find the widget currently at the position
     */
    public WidgetLayout getWidgetAt(Point p) {
        if (widgets != null) {
            int size = widgets.size();
            // Widgets are checked in list order, and the first one that claims the cell wins.
            for (int i = 0; i < size; i++) {
                WidgetLayout w = widgets.get(i);
                if (w.hasLocation(p)) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * layout the widgets when the parents size changes
     */
    public void layoutWidget(WidgetLayout widget) {

        // Relies on columnWidth and rowHeight from the last doLayoutChange, so before the first
        // layout pass widgets get zero size.
        if (widget != null) {
            Rect layoutRect = getWidgetLayoutRect(widget);
            int widgetWidth = layoutRect.right - layoutRect.left;
            int widgetHeight = layoutRect.bottom - layoutRect.top;
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(widgetWidth,
                    MeasureSpec.EXACTLY);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(widgetHeight,
                    MeasureSpec.EXACTLY);
            // Measuring with EXACTLY forces the widget to the cell-span size, whatever it asks
            // for.
            widget.measure(widthMeasureSpec, heightMeasureSpec);
            widget.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                    widgetWidth, widgetHeight));
            // The view is laid out at the origin and moved with setX and setY, which sets its
            // position through translation rather than layout bounds.
            widget.layout(0, 0, widgetWidth, widgetHeight);
            widget.setX(layoutRect.left);
            widget.setY(layoutRect.top);

            widget.onLayoutAndPosition();
        }
    }

    /**
     * Gets the pixel coordinates of the passed in widget
     *
     * @param widget a widget belonging to the dashboard
     */
    public Rect getWidgetLayoutRect(WidgetLayout widget) {
        Rect rect = new Rect();
        if (widget != null) {
            LayoutParams layout = widget.getGridLayoutParams();
            // A widget with no grid params gives an empty rect.
            rect = getWidgetLayoutRect(layout);
        }
        return rect;
    }

    /**
     * Gets the pixel coordinates of the passed in widgets layout location
     *
     * @param layout the layout of a widget instance
     */
    public Rect getWidgetLayoutRect(LayoutParams layout) {
        Rect rect = new Rect();
        if (layout != null) {
            // Unlike getScreenRectForWidget, the span width and height come from getWidthOfGrid
            // and getHeightOfGrid rather than a plain multiplication.
            rect.left = columnWidth * layout.column;
            rect.right = rect.left + getWidthOfGrid(layout);
            rect.top = rowHeight * layout.row;
            rect.bottom = rect.top + getHeightOfGrid(layout);
        }
        return rect;
    }

    /**
     * initializes all widgets one by one as each widget finishes loading the
     * next will begin to load
     */
    public void initializeWidgets() {
        initializeNextWidget();
    }

    /**
     * allows the next widget that has not yet initialized to load; once all
     * widgets have initialized the listener is notified
     */
    public void initializeNextWidget() {
        // Each call releases at most one widget: the first one not yet allowed to load or not yet
        // initialized. A widget that is allowed to load but still initializing holds the chain
        // here.
        for (int i = 0; i < widgets.size(); i++) {
            WidgetLayout widget = widgets.get(i);
            if (widget != null && (!widget.isOkToLoad() || !widget.hasInitialized())) {

                widget.setIsOkToLoad(true);
                return;
            }
        }
        // Reached only when a full pass finds every widget both allowed to load and initialized.
        // An empty page dispatches at once.
        dispatchOnAllWidgetsInitialized();
    }

    /**
     * transition the widget instances out of view
     *
     * @return the time in milliseconds till the transition is complete
     */
    public long transitionOut() {
        // Widgets transition together, so the page finishes when the slowest one does. An empty
        // page returns 0.
        long maxFinishTime = 0;
        for (WidgetLayout widget : widgets) {
            long transitionTime = widget.transitionOut();
            if (transitionTime > maxFinishTime) {
                maxFinishTime = transitionTime;
            }
        }
        return maxFinishTime;
    }

    /**
     * transition the widget instances on to view
     *
     * @return the time in milliseconds till the transition is complete
     */
    public long transitionIn() {
        long maxFinishTime = 0;
        for (WidgetLayout widget : widgets) {
            long transitionTime = widget.transitionIn();
            if (transitionTime > maxFinishTime) {
                maxFinishTime = transitionTime;
            }
        }

        return maxFinishTime;
    }

    public void pause () {
        if (handler != null) {
            // Cancels any pending delayed resume, so a pause that follows a resume within a second
            // wins.
            handler.removeCallbacks(onResumeRunnable);
        }
        onPause();
    }

    public void resume (boolean from_activity) {
        Log.d(TAG, "Resume:" + from_activity);
        // Repeated resume calls restart the one-second delay. Only the last flag is used, and
        // onResume runs once.
        handler.removeCallbacks(onResumeRunnable);
        resuming_from_activity = from_activity;
        handler.postDelayed(onResumeRunnable, 1000);
    }

    @Override
    public void destroy () {
        // The parent's teardown runs before this page releases its own animators, handler and
        // references.
        super.destroy();
        onDestroy();
    }

    /**
     * Applies the dashboard's current column and row counts to the grid
     */
    private void updateNumColumnsRows() {
        Point columnRows = DashboardLayout.getNumColumnsRows();
        setColumns(columnRows.x);
        setRows(columnRows.y);
    }

    /**
     * Set and cleared with activation, but not read in this class.
     */
    private boolean is_activated = false;

    protected void activate() {
        is_activated = true;
        Log.d(TAG, "onInitialize: Page Activate:");
        // resumeWidgets also requires isCurrentDashboard, which isCurrentPage has already set to
        // true before calling here.
        resumeWidgets(false);
    }

    protected void deactivate() {
        is_activated = false;
        ChameleonActivity.log("DASHBOARD", "Deactivating Dashboard: " + getId());
        pauseWidgets();
    }

    private void onConnectionAvailableChanged(boolean available) {
        if (widgets != null) {
            for (WidgetLayout widget : widgets) {
                widget.setConnectionAvailable(available);
            }
        }
    }

    protected void onDestroy() {
        // Widgets are paused before their list is dropped below.
        deactivate();
        // Animators are cancelled while widgets is still set, so an end callback triggered by the
        // cancel still finds the list.
        if (gridsViewAnimator != null) {
            gridsViewAnimator.cancel();
            gridsViewAnimator.removeAllListeners();
            gridsViewAnimator.removeAllUpdateListeners();
            gridsViewAnimator = null;
        }

        if (removeWidgetAnimator != null) {
            removeWidgetAnimator.cancel();
            removeWidgetAnimator.removeAllListeners();
            removeWidgetAnimator.removeAllUpdateListeners();
            removeWidgetAnimator = null;
        }

        // Removing the pending callback first stops a queued resume from running after teardown.
        if (handler != null) {
            handler.removeCallbacks(onResumeRunnable);
            handler = null;
        }

        current_grid_interaction = null;

        gridBlockInteractions = null;

        drag_renderer = null;

        listener = null;

        if (widgets != null)
            widgets = null;
    }

    protected void onPause () {
        // Clears any leftover create or prompt marker when the page pauses or resumes.
        clearGridInteractions();
        pauseWidgets();
    }

    protected void onResume (boolean from_activity) {
        clearGridInteractions();
        resumeWidgets(from_activity);
    }

    public interface ContextRulesListener {
        public void onDashboardContextRulesChanged(DashboardPage dashboard);
    }

    public interface Listener {
        public void onDashboardChanged (DashboardPage dashboard);

        public void onDashboardEmpty (DashboardPage dashboard);

        public void onWidgetRequestLaunchableLaunch(WidgetLayout widget, IconGrid.ListItem launchable, Point grid_location, Rect icon_screen_pos);

        public void onWidgetAddedOrEdited (WidgetLayout widget);

        public void onAllWidgetsInitialized(DashboardPage dashboard);

        public void onBlockTouch(boolean interacting);
    }

    /**
     * Posted by resume with a one-second delay and removed by pause and onDestroy.
     */
    private Runnable onResumeRunnable = new Runnable() {
        @Override
        public void run() {
            onResume(resuming_from_activity);
        }
    };

    private void resumeWidgets(boolean from_activity) {
        // Resumes widgets only on the current page. pauseWidgets has no such check and pauses all
        // of them.
        if (widgets != null && isCurrentDashboard()) {
            for (WidgetLayout widget : widgets) {
                widget.resume(from_activity);
            }
        }
    }

    private void pauseWidgets() {
        if (widgets != null) {
            for (WidgetLayout widget : widgets) {
                widget.pause();
            }
        }
    }

    /**
     * Last marker shown while dragging over an empty cell. droptarget_onDrop reads it to decide
     * whether to create a widget.
     */
    private DashboardGridBlockInteractionsView.Interaction current_grid_interaction;

    public DashboardGridBlockInteractionsView.Interaction displayCreateWidgetAtBlock(IconGrid.ListItem item, Point grid_point, Point touch) {

        DashboardGridBlockInteractionsView.Interaction r = DashboardGridBlockInteractionsView.Interaction.NONE;

        Rect grid_rect = getGridBlockRect(grid_point);
        // The create zone is a half-scale rect centred over the cell. Touches inside it, with
        // edges counted as inside, give CREATE, and the rest of the cell gives PROMPT.
        Rect create_rect = RectUtils.getCenteredRectOver(grid_rect, RectUtils.getScaledRect(grid_rect, 0.5f));

        if (touch.x >= create_rect.left && touch.x <= create_rect.right &&
                touch.y >= create_rect.top && touch.y <= create_rect.bottom) {
            r = DashboardGridBlockInteractionsView.Interaction.CREATE;
        } else {
            r = DashboardGridBlockInteractionsView.Interaction.PROMPT;
        }

        if (gridBlockInteractions != null) {
            gridBlockInteractions.displayInteraction(r, grid_rect);
        }

        return r;
    }

    public void clearGridInteractions() {
        if (gridBlockInteractions != null) {
            gridBlockInteractions.displayInteraction(DashboardGridBlockInteractionsView.Interaction.NONE);
        }
        // Clearing this also means a drop made after the marker is hidden does not create a
        // widget.
        current_grid_interaction = null;
    }

    @Override
    public boolean droptarget_IsEnabled() {
        // Only the current page accepts drops, so off-screen pages ignore drags.
        return isCurrentDashboard();
    }

    @Override
    public Rect droptarget_getRecieveRect () {
        // The receive area is the whole page in its own coordinates, from 0,0 to its width and
        // height.
        return new Rect(0, 0, getWidth(), getHeight());
    }

    @Override
    public ArrayList<Rect> droptarget_getRecieveRects () {
        return null;
    }

    @Override
    public boolean droptarget_canAccept(DragDropInteraction interaction) {
        // Only apps and folders are accepted. Dragged widgets and other items are refused.
        return interaction.getItem() instanceof LaunchableApp || interaction.getItem() instanceof LaunchableFolder;
    }

    @Override
    public boolean droptarget_willConcedeTo(DragDropInteraction.DropTarget drop_target) {
        // Always yields to any competing drop target.
        return true;
    }

    @Override
    public void droptarget_onDragStart(DragDropInteraction interaction) {

    }

    @Override
    public void droptarget_onDragStop(DragDropInteraction interaction) {

    }

    private boolean iscurrentlydraggingover = false;

    @Override
    public void droptarget_onStartDragOver (DragDropInteraction interaction, Rect rect) {
        iscurrentlydraggingover = true;
        // Clears any marker left from an earlier pass before the drag moves over this page.
        clearGridInteractions();
        Log.d(TAG, "Start Dragging Over:" + this);
        dispatchOnDashboardChangedEvent();
    }

    @Override
    public void droptarget_onDraggingOver(DragDropInteraction interaction, Rect touch) {

        // Uses the centre of the touch rect both for the widget hit test and for the cell lookup.
        WidgetLayout widget = getWidgetAt(touch.centerX(), touch.centerY());

        if (widget == null) {
            current_grid_interaction = displayCreateWidgetAtBlock(interaction.getItem(), getLocationOfGridAt(touch.centerX(), touch.centerY()), new Point(touch.centerX(), touch.centerY()));
        } else {
            // Hovering over an occupied cell shows no marker and resets the stored interaction, so
            // a drop there does nothing.
            clearGridInteractions();
        }
    }

    public boolean droptarget_IsCurrentlyDraggingOver () {
        return iscurrentlydraggingover;
    }

    @Override
    public void droptarget_onStopDragOver (DragDropInteraction interaction, Rect rect) {
        iscurrentlydraggingover = false;
        Log.d(TAG, "Stop Dragging Over:" + this);
        clearGridInteractions();
        dispatchOnDashboardChangedEvent();
    }

    @Override
    public DragDropInteraction.DropTargetResult droptarget_onDrop(DragDropInteraction interaction, Rect touch) {

        iscurrentlydraggingover = false;

        DragDropInteraction.DropTargetResult r = null;

        // Only a drop released inside a create zone makes a widget. Any other drop returns null.
        if (current_grid_interaction != null && current_grid_interaction == DashboardGridBlockInteractionsView.Interaction.CREATE) {

            Point g = getLocationOfGridAt(touch.centerX(), touch.centerY());

            WidgetCatalogue catalogue = WidgetCatalogue.get();
            WidgetInfo appLauncher = catalogue.lookup_getWidgetByGUID(AppLauncherWidgetInfo.GUID);
            WidgetInstance inst = appLauncher.getNewInstance();
            // The new widget takes exactly one cell at the drop point, and its layout records the
            // current screen orientation and this page's id.
            WidgetInstanceLayout layout = new WidgetInstanceLayout(g.x, g.y, 1, 1);
            layout.orientation = getContext().getResources().getConfiguration().orientation;
            layout.page = getId();
            inst.setLayout(layout);

            r = new DragDropInteraction.DropTargetResult(this);
            // STALL is passed as the drop destination of the returned result.
            r.setDropDestination(DefaultAnimatedDragDropInteraction.DropDestination.STALL);

            // The new widget view is built from the instance with the page's context.
            WidgetLayout wl = inst.getNewWidgetLayoutClassInstance(getContext(), true);

            // Without an enclosing DashboardLayout the widget is not added, but initializeWith
            // still runs below.
            if (getDashboardLayout() != null)
                getDashboardLayout().addWidget(wl, true);

            wl.initializeWith(interaction);

        }

        // Clears the marker whether or not a widget was created.
        clearGridInteractions();

        return r;
    }

    /**
     * Finds the DashboardLayout this page is nested in
     */
    protected DashboardLayout getDashboardLayout() {
        DashboardLayout activity = null;
        if (activity == null) {
            ViewParent p = getParent();
            // Walks up the view hierarchy and returns the nearest DashboardLayout ancestor, or
            // null when the page is not inside one.
            while (p != null) {
                if (p instanceof DashboardLayout) {
                    activity = (DashboardLayout) p;
                    break;
                }
                p = p.getParent();
            }
        }
        return activity;
    }

    private boolean droptarget_isinit = false;

    /**
     * Registers at most once unless reinit is true. If no renderer is found, the flag stays false
     * and the next layout pass tries again.
     */
    protected void droptarget_initAsDropTarget(boolean reinit) {

        DragRenderer dr = getDragRenderer();
        if (dr != null && (!droptarget_isinit || reinit)) {
            droptarget_isinit = true;
            dr.registerDropTarget(this);

        }

    }

    private DragRenderer drag_renderer = null;

    /**
     * Gets the drag renderer of the enclosing ChameleonRootView, caching it once found
     */
    protected DragRenderer getDragRenderer() {
        // The renderer is cached only once found, so a page not yet attached keeps searching on
        // later calls.
        DragRenderer activity = drag_renderer;
        if (activity == null) {
            ViewParent p = getParent();
            while (p != null) {
                // The search stops at the first ChameleonRootView ancestor and uses its renderer.
                if (p instanceof ChameleonRootView) {
                    ChameleonRootView chameleon_root = (ChameleonRootView) p;
                    if (chameleon_root != null) {
                        activity = chameleon_root.getDragRenderer();
                        drag_renderer = activity;
                    }
                    break;
                }
                p = p.getParent();
            }
        }

        return activity;
    }

}
