/*
 * Shows a dashboard widget that holds a vertically scrolling grid of app and folder icons, keeps
 * that list as JSON in the widget's local data under "apps", and rebuilds it on load. The list in
 * apps is shared by the outer widget and the inner grid class, and every change is followed by
 * setListItems so the grid redraws from the same list. Loading starts in
 * onReadyToLoadWidgetContents, which waits on the catalogue listener if needed and then calls
 * populateFromWidgetData, while attemptInitializeWith runs on each layout pass and seeds the list
 * once from the widget's initialize-with value. Drag and drop happens in the inner grid: hovering
 * one app over another starts a folder preview animation, and a drop either builds or fills a
 * folder or inserts the item, then saves.
 */
package com.garvivex.android.chameleon.views.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.OvershootInterpolator;

import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.launchable.LaunchableIconRenderer;
import com.garvivex.android.chameleon.launchable.LaunchableShortcutInstance;
import com.garvivex.android.chameleon.views.UniversalClick;
import com.garvivex.android.chameleon.views.dragging2.DefaultAnimatedDragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.drawer.LaunchableAppIconGrid;
import com.garvivex.android.chameleon.views.launcher.LaunchableAppFolderGridView;
import com.garvivex.android.chameleon.widgets.WidgetManifest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppLauncherWidgetLayout extends NativeWidgetLayout {

    /**
     * Log tag used by every debug message in this widget and its inner grid.
     */
    public static final String TAG = "ChameleonDebug.AppLauncherWidget";
    private LaunchableAppIconGrid grid_view;
    private Handler handler = new Handler();
    /**
     * The one list behind the grid; mutated in place by drag and drop and replaced as a whole by
     * populateFromWidgetData, so setListItems must be called again after either.
     */
    private ArrayList<IconGrid.ListItem> apps;
    /**
     * Thin coloured strip, created only when the manifest hides the title bar; null otherwise, so
     * each use checks for null.
     */
    private WidgetHeaderLine header_line;
    /**
     * Initialize-with string that seeds the grid with every catalogue application instead of an
     * empty list.
     */
    public static final String START_WITH_ALL_APPS_FLAG = "start_with_all_apps";

    public AppLauncherWidgetLayout(Context context) {
        super(context);
        // The grid must exist before populateGrid, which hands it the empty list.
        initLayout();
        populateGrid();
    }

    @Override
    public void layoutWidgetContainer(int left, int top, int right, int bottom) {
        super.layoutWidgetContainer(left,top,right,bottom);
        // With a title bar the grid starts below it; without one the grid fills the container and
        // the header line takes a 5-pixel strip at the top, drawn over the grid.
        if (getWidgetManifest().showTitleBar)
        {
            grid_view.layout(left, top + WidgetLayoutChrome.TITLEBAR_HEIGHT, right, bottom);
        }else{
            grid_view.layout(left, top, right, bottom);
            if (header_line != null)
                header_line.layout(left,top,right,top+5);
        }
    }

    @Override
    public void onLayoutAndPosition() {
        // Every layout pass retries the one-time initialize-with step; it does nothing until the
        // widget has a size.
        attemptInitializeWith();
    }

    @Override
    protected void onLayoutModeStart(boolean animated) {
        super.onLayoutModeStart(animated);
        if (header_line != null)
        {
            // The strip is hidden while the dashboard is in layout mode and shown again when that
            // mode ends.
            header_line.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onLayoutModeComplete(boolean animated) {
        super.onLayoutModeComplete(animated);
        if (header_line != null)
        {
            header_line.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onWidgetManifestReady() {
        super.onWidgetManifestReady();
        WidgetManifest manifest = getWidgetManifest();
        // The header line is added to this view directly, not to widgetContainer, and takes the
        // manifest colour.
        if (!manifest.showTitleBar)
        {
            header_line = new WidgetHeaderLine(getContext());
            addView(header_line);
            header_line.setColor(manifest.color);
        }
    }

    protected void initLayout()
    {
        grid_view = new AppLauncherWidgetIconGrid(getContext());
        // The grid goes into widgetContainer, so layoutWidgetContainer positions it.
        widgetContainer.addView(grid_view);
    }

    private void populateGrid()
    {

        // Starts with an empty list; stored items replace it later in populateFromWidgetData.
        apps = new ArrayList<IconGrid.ListItem>();

        grid_view.setListItems(apps);
        invalidate();

    }

    /**
     * Accepts any item; the inner grid's droptarget_canAccept is what limits drops to apps and
     * folders.
     */
    public boolean allowDrop(IconGrid.ListItem item) {
        return true;
    }

    @Override
    public void clearAllTouchStates(){
        grid_view.statedetails_clear();
        grid_view.pages_invalidateAll();
    }

    /**
     * Grid inside the widget that is both a drag-over and a drop target; its folder preview state
     * lives in the fields below and in the per-item state key "creating_folder".
     */
    public class AppLauncherWidgetIconGrid extends LaunchableAppIconGrid implements DragDropInteraction.DropTarget_DragOver, DragDropInteraction.DropTarget_Drop{
        /**
         * folder_create_touch_point is the touch rect captured when a preview starts, used as the
         * start of the icon flying into the folder; last_drag_over_touch_point is refreshed on
         * every drag-over event.
         */
        private Rect folder_create_touch_point, last_drag_over_touch_point;
        /**
         * Item currently previewed as a folder target; null when no preview is running.
         */
        private IconGrid.ListItem creating_folder_out_of;
        /**
         * Set when a drag enters this grid and cleared when it stops or leaves; drawing and icon
         * hiding read it.
         */
        private DragDropInteraction current_drag_drop_interaction;
        private LaunchableAppFolderGridView.CloseFolderListener listener = null;

        public AppLauncherWidgetIconGrid(Context context) {
            super(context);
            init();
        }

        public AppLauncherWidgetIconGrid(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public AppLauncherWidgetIconGrid(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            IconGrid.GridLayoutSettings settings = new IconGrid.GridLayoutSettings();
            // Centres the icons vertically without trimming the vertical padding.
            settings.center_grid_padding_vertical = true;
            settings.optimize_padding_vertical = false;

            setGridLayoutSettings(settings);
        }

        //DropTarget_DragOver
        @Override
        public boolean droptarget_IsEnabled() {
            return true;
        }

        @Override
        public boolean droptarget_canAccept(DragDropInteraction interaction) {
            //only LaunchableApp's or LaunchableFolder's are accepted
            return interaction.getItem() instanceof LaunchableApp || interaction.getItem() instanceof LaunchableFolder;
        }

        @Override
        public void droptarget_onDragStart(DragDropInteraction interaction) {
            Log.d(TAG,"Drag start AppLauncherWidget");
            // Clears any preview left from an earlier drag so a new drag starts with no item in
            // the folder state.
            cancelCreateFolder();
        }

        //DropTarget_DragOver
        @Override
        public void droptarget_onDragStop(DragDropInteraction interaction) {
            current_drag_drop_interaction = null;
        }

        //DropTarget_DragOver
        @Override
        public void droptarget_onStartDragOver(DragDropInteraction interaction, Rect touch_point) {
            Log.d(TAG,"Dragging over AppLauncherWidget");
            current_drag_drop_interaction = interaction;
        }

        //DropTarget_DragOver
        public boolean droptarget_willConcedeTo(DragDropInteraction.DropTarget_DragOver drop_target) {
            // Never yields to another target while the drag is over this grid.
            return false;
        }

        //DropTarget_DragOver
        @Override
        public void droptarget_onDraggingOver(DragDropInteraction interaction, Rect touch_point) {
            // Looks up the item under the centre of the touch rect, passing 0.5f to the lookup.
            IconGrid.ListItem dragging_over = lookup_getListItemAtPoint(new Point(touch_point.centerX(),touch_point.centerY()),0.5f);
            last_drag_over_touch_point = touch_point;
            // When the drag began in this grid and is now over some other item, the dragged item
            // is taken out of the list so the icons close up the gap; after that
            // dragsource_canReturnHome reports false.
            if (interaction.getDragSource() == this)
            {
                if (dragging_over != null && dragging_over != interaction.getItem() && apps.contains(interaction.getItem()))
                {
                    apps.remove(interaction.getItem());
                    grid_view.setListItems(apps);
                }
            }
            // Only an app (not a folder) over a different item can start a folder preview;
            // anything else, including empty space or its own slot, cancels it.
            if (dragging_over != null && dragging_over != interaction.getItem() && !(interaction.getItem() instanceof LaunchableFolder))
            {
                //check to see if we are already creating this folder...
                    promptCreateFolder(dragging_over);
            }
            else
            {
                cancelCreateFolder();
            }
        }

        /**
         * Starts the folder preview on item, or does nothing if that item is already the target; a
         * different earlier target is cancelled first so at most one preview runs.
         */
        private void promptCreateFolder(IconGrid.ListItem item)
        {
            boolean creating = true;
            if (creating_folder_out_of != null && creating_folder_out_of == item)
                creating = false;
            else
                cancelCreateFolder();
            if (creating)
            {
                boolean should_hide_drag_icon = true;
                // Dropping onto a folder that already holds three or more apps keeps the dragged
                // icon visible; every other target hides it while the preview draws it inside the
                // target.
                if (item instanceof LaunchableFolder)
                {
                    LaunchableFolder folder_info = (LaunchableFolder) item;
                    if (folder_info.getApps().size() >= 3)
                    {
                        should_hide_drag_icon = false;
                    }
                }
                if (current_drag_drop_interaction != null && should_hide_drag_icon)
                {
                    current_drag_drop_interaction.showIcon(false);
                }

                creating_folder_out_of = item;
                // Freezes the touch rect from the latest drag-over event as the start point for
                // the flying icon drawn in onDrawDefaultIcon.
                folder_create_touch_point = last_drag_over_touch_point;
                IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(item);
                state_details.updateState("creating_folder", 1);
                // A 500 ms animator from 0 to 1 with overshoot; onDrawDefaultIcon reads its
                // fraction to grow the folder shape, and cancelling plays it in reverse.
                ValueAnimator folder_anim = new ValueAnimator();
                folder_anim.setDuration(500);
                folder_anim.setFloatValues(0f, 1f);
                folder_anim.setInterpolator(new OvershootInterpolator());
                state_details.updateAnimator("creating_folder", folder_anim);
                Log.d(TAG,"Creating Folder!");
                folder_anim.start();
            }
        }

        @Override
        protected IconGrid.ScrollDirection scroll_getDirection() {
            return IconGrid.ScrollDirection.VERTICAL;
        }

        /**
         * Cancels the running preview, if any.
         */
        private void cancelCreateFolder() {
            if (creating_folder_out_of != null)
            {
                cancelCreateFolder(creating_folder_out_of);
            }
        }

        private void cancelCreateFolder(IconGrid.ListItem item) {
            if (item != null)
            {
                IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(item);
                // State goes to 0 at once, but the animator is reversed instead of cleared, so the
                // icon keeps drawing the shrinking folder shape until the fraction returns to 0.
                state_details.updateState("creating_folder", 0);
                ValueAnimator anim = state_details.getAnimator("creating_folder");
                if (anim != null)
                    anim.reverse();

                creating_folder_out_of = null;
                if (current_drag_drop_interaction != null)
                {
                    // The dragged icon is shown again, undoing the hide done when the preview
                    // began.
                    current_drag_drop_interaction.showIcon(true);
                }
            }
        }

        //DropTarget_DragOver
        @Override
        public void droptarget_onStopDragOver(DragDropInteraction interaction, Rect touch_point) {
            // Fires when the drag leaves the grid; uses the item's drop form, the same object that
            // was inserted into the list.
            IconGrid.ListItem item = interaction.getItem().getDropAs();
            if (interaction.getDragSource() == this)
            {
                // A drag that started here and leaves the grid removes the item from this widget
                // and stores the shorter list at once.
                if (apps.contains(item))
                {
                    apps.remove(item);
                    grid_view.setListItems(apps);
                    save();
                }
            }
            cancelCreateFolder();
            current_drag_drop_interaction = null;
            // A grid left with no items asks to remove the whole widget.
            if (apps.size() == 0)
                requestRemove();
        }

        //DropTarget_Drop
        @Override
        public DragDropInteraction.DropTargetResult droptarget_onDrop(DragDropInteraction interaction, Rect touch_point) {
            DragDropInteraction.DropTargetResult r = new DragDropInteraction.DropTargetResult(this);
            // The result records this grid as the target; messages and a drop destination are
            // added only on the insert path.
            IconGrid.ListItem item = interaction.getItem().getDropAs();
            // The folder path is taken only while a preview is active. The target is the item
            // being previewed.
            if (creating_folder_out_of != null && !(item instanceof LaunchableFolder))
            {
                // Drop path when a preview is running and the dropped item is not a folder; the
                // previewed item becomes the folder.
                IconGrid.ListItem dragging_over = creating_folder_out_of;
                if (dragging_over instanceof LaunchableFolder)
                {
                    LaunchableFolder folder = (LaunchableFolder) dragging_over;
                    // Adding into an existing folder leaves the list order unchanged; the folder's
                    // state goes back to 0 and its animator, or a new one if it has none, plays in
                    // reverse.
                    folder.add((LaunchableApp) item);
                    grid_view.setListItems(apps);
                    IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(folder);
                    state_details.updateState("creating_folder", 0);
                    ValueAnimator anim = state_details.getAnimator("creating_folder");
                    if (anim != null)
                        anim.reverse();
                    else
                    {
                        ValueAnimator folder_anim = new ValueAnimator();
                        folder_anim.setDuration(500);
                        folder_anim.setFloatValues(0f, 1f);
                        folder_anim.setInterpolator(new OvershootInterpolator());
                        state_details.updateAnimator("creating_folder", folder_anim);
                        folder_anim.reverse();
                    }
                }
                else
                {
                    // Dropping onto an app makes a new folder holding the target first and the
                    // dropped app second.
                    LaunchableFolder folder = new LaunchableFolder(getContext());
                    folder.add((LaunchableApp) dragging_over);
                    folder.add((LaunchableApp) item);

                    // The new folder takes the target's slot: for [A, B, C] with target B at index
                    // 1, removing gives [A, C] and inserting at 1 gives [A, folder, C]; for target
                    // C at index 2, removing gives [A, B], 2 is not below the size 2, so the
                    // folder is appended and still ends up last.
                    int index = apps.indexOf(dragging_over);
                    if (index > -1)
                        apps.remove(index);
                    if (index > -1 && index < apps.size())
                    {
                        apps.add(index, folder);
                    }
                    else
                    {
                        apps.add(folder);
                    }
                    grid_view.setListItems(apps);
                    IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(folder);
                    // The new folder starts in the creating state with a fresh animator played in
                    // reverse, so its fraction runs from 1 down to 0.
                    state_details.updateState("creating_folder", 1);
                    ValueAnimator folder_anim = new ValueAnimator();
                    folder_anim.setDuration(500);
                    folder_anim.setFloatValues(0f, 1f);
                    folder_anim.setInterpolator(new OvershootInterpolator());
                    state_details.updateAnimator("creating_folder", folder_anim);
                    folder_anim.reverse();
                }

            }
            else if (!apps.contains(item))
            {
                // Inserts at the grid slot nearest the touch centre; an index of -1 or at or past
                // the end appends.
                int insert_index = lookup_getClosesGridPositionIndexAtPoint(new Point(touch_point.centerX(),touch_point.centerY())) ;
                if (insert_index > -1 && insert_index < apps.size())
                {
                    apps.add(insert_index, item);
                }
                else
                {
                    apps.add(item);
                }
                grid_view.setListItems(apps);
                IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(item);
                // Marks the item "just_added" and reports that item and its icon rect in the
                // result so the drop can animate to the exact slot.
                state_details.updateState("just_added", 1);
                r.addMessage("just_added", item);
                r.setDropDestination(lookup_getIconPositionForItem(item));
            }
            if (interaction.getItem().hasDropIntent())
            {

            }
            // Every drop stores the list, even when nothing changed.
            save();
            return r;
        }

        @Override
        public boolean dragsource_canReturnHome(DragDropInteraction.DraggableItem item) {
            // The dragged item can only go back home while it is still in the list; once
            // onDraggingOver has removed it, this returns false.
            return apps.contains(item);
        }

        @Override
        protected void dragsource_onListItemPickup(DragDropInteraction.DraggableItem item, Rect item_home_position, Point touch_point) {
            // Calls droptarget_initAsDropTarget with false before the base pickup handling runs.
            droptarget_initAsDropTarget(false);
            super.dragsource_onListItemPickup(item, item_home_position, touch_point);
        }

        @Override
        protected void onDrawDefaultIcon(Canvas canvas, IconGrid.ListItem item, Bitmap icon, Rect grid_position, Paint p) {
            // Source rect covers the whole icon bitmap and is passed to every renderer call below.
            Rect main_rect_source = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(item);
            // Items still in the "just_added" state are not drawn by this method.
            if (state_details.getState("just_added") == 1)
            {

            }
            else
            {
                // The item's grid rect is used only to turn the drag touch point into coordinates
                // relative to this icon.
                Rect position = lookup_getGridPositionForItem(item);
                if (item instanceof LaunchableApp)
                {
                    LaunchableApp app = (LaunchableApp) item;
                    // During an active preview the app is drawn turning into a folder, with the
                    // dragged icon flying in from the captured touch point.
                    if (state_details.getState("creating_folder") == 1)
                    {
                        float fraction = state_details.getAnimator("creating_folder").getAnimatedFraction();
                        Bitmap bmp_to_add = null;
                        Rect bmp_to_add_start_rect = null;
                        if (current_drag_drop_interaction != null)
                        {
                            bmp_to_add = current_drag_drop_interaction.getCachedBaseIcon();
                            if (bmp_to_add != null && folder_create_touch_point != null)
                            {
                                //get the difference between the item and the current drag location
                                bmp_to_add_start_rect = new Rect(folder_create_touch_point);
                                // Shifts the touch rect into the icon's own space, e.g. a touch
                                // rect at (300, 500) over an icon placed at (250, 420) starts the
                                // flying icon at (50, 80).
                                bmp_to_add_start_rect.offset(-position.left, -position.top);
                            }

                        }
                        LaunchableIconRenderer.renderAppToFolderIcon(getContext(), canvas, app, main_rect_source, fraction, bmp_to_add, bmp_to_add_start_rect);
                    }
                    else
                    {
                        // After a cancel the state is 0 but the reversed animator remains, so the
                        // shrinking folder shape is drawn until its fraction reaches 0; with no
                        // animator the plain icon is drawn.
                        ValueAnimator creating_folder_anim = state_details.getAnimator("creating_folder");
                        if (creating_folder_anim != null)
                        {
                            float fraction = creating_folder_anim.getAnimatedFraction();
                            LaunchableIconRenderer.renderAppToFolderIcon(getContext(), canvas, app, main_rect_source, fraction, null, null);
                        }
                        else
                        {
                            LaunchableIconRenderer.renderBasicAppIcon(getContext(), canvas, app, main_rect_source);
                        }
                    }
                }
                else if (item instanceof LaunchableFolder)
                {
                    LaunchableFolder folder = (LaunchableFolder) item;
                    // Folders use the same three cases as apps: an active insert preview with the
                    // flying icon, an animator still running back after cancel or drop, or the
                    // plain folder icon.
                    if (state_details.getState("creating_folder") == 1)
                    {
                        float fraction = state_details.getAnimator("creating_folder").getAnimatedFraction();
                        Bitmap dragging_icon = null;
                        Rect bmp_to_add_start_rect = null;
                        if (current_drag_drop_interaction != null)
                        {
                            dragging_icon = current_drag_drop_interaction.getCachedBaseIcon();
                            if (dragging_icon != null && folder_create_touch_point != null)
                            {
                                //get the difference between the item and the current drag location
                                bmp_to_add_start_rect = new Rect(folder_create_touch_point);
                                bmp_to_add_start_rect.offset(-position.left,-position.top);
                            }
                        }
                        LaunchableIconRenderer.renderInsertingIntoFolderIcon(getContext(),canvas, folder, main_rect_source, fraction, dragging_icon, bmp_to_add_start_rect);
                    }
                    else
                    {
                        ValueAnimator creating_folder_anim = state_details.getAnimator("creating_folder");
                        if (creating_folder_anim != null)
                        {
                            float fraction = state_details.getAnimator("creating_folder").getAnimatedFraction();
                            LaunchableIconRenderer.renderInsertingIntoFolderIcon(getContext(), canvas, folder, main_rect_source, fraction, null, null);
                        }
                        else
                        {
                            LaunchableIconRenderer.renderBasicFolderIcon(getContext(), canvas, (LaunchableFolder) item, main_rect_source);
                        }
                    }
                }
            }
        }

        @Override
        protected void onListItemClicked(IconGrid.ListItem item, Point point, Rect decorate_rect) {
            // Plays the shared click feedback before the base click handling.
            UniversalClick.get().click();
            super.onListItemClicked(item,point,decorate_rect);
        }

        @Override
        protected void handleLaunchFolder(LaunchableFolder folder, Point point, Rect decorate_rect) {
            // Opening a folder is passed to the widget dispatch with the tap point and the rect to
            // decorate.
            dispatchOnWidgetRequestLaunchableLaunch(folder, point, decorate_rect);
        }

        @Override
        public void destroy() {
            super.destroy();
            // Clears the close-folder listener reference after the base teardown.
            listener = null;
        }

        @Override
        protected void listitems_onStateChange(IconGrid.StateChangeableListItem item) {
            super.listitems_onStateChange(item);
            // Any item state change that leaves the list empty asks to remove the widget; apps can
            // be null, so it is checked first.
            if (apps != null && apps.size() == 0)
            {
                requestRemove();
            }
        }

        @Override
        protected void listitems_onRemoveItemViaStateChange(IconGrid.StateChangeableListItem item) {
            // An item removed through its own state change also leaves the shared list, and the
            // grid is refreshed from it.
            apps.remove(item);
            grid_view.setListItems(apps);
        }
    }

    @Override
    public boolean interceptTouchToEdit(Point point) {
        // In edit mode the widget takes a touch only when it lands on an icon; touches on empty
        // grid space are not intercepted.
        IconGrid.ListItem item = grid_view.getListItemAtPoint(point);
        if (item != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isOkToLoad() {
        return true;
    }

    /**
     * Returns the index of the exact object (identity, not equals) in apps, or -1 when it is
     * absent.
     */
    private int getListItemIndex(IconGrid.ListItem item)
    {
        int r = -1;
        for (int i=0;i<apps.size();i++)
        {
            IconGrid.ListItem app = apps.get(i);
            if (app == item)
            {
                r = i;
                break;
            }
        }
        return r;
    }

    private void handleStartDragging(IconGrid.ListItem item)
    {
        // Remembers the item being dragged out of this widget; handleEndDragging clears it.
        dragging_item_outbound = item;
    }

    private void handleEndDragging()
    {
        dragging_item_outbound = null;
    }

    private IconGrid.ListItem dragging_item_outbound;

    protected void handleDraggedOut(IconGrid.ListItem item) {

    }

    protected void handleDrop(IconGrid.ListItem item, Point point)
    {

    }

    /**
     * json_start_data is the raw stored string, read only once; json_start_data_arr caches its
     * parsed form so later loads resolve the same snapshot again without parsing it twice.
     */
    private String json_start_data;
    private JSONArray json_start_data_arr;
    /**
     * initialize_with_complete makes attemptInitializeWith act at most once;
     * has_attempted_local_populate gates saving; loaded_json_start_data records that the stored
     * string was read, even when it was null.
     */
    private boolean initialize_with_complete = false;
    private boolean has_attempted_local_populate = false;
    private boolean loaded_json_start_data = false;

    private void attemptInitializeWith()
    {
        Object data_initializeWith = getInitializeWith();
        // Nothing runs until the widget has a nonzero size and both the list and grid exist, so
        // the icon position lookup below happens on a sized grid; the flag then stops later layout
        // passes from repeating the work.
        if (!initialize_with_complete && getWidth() > 0 && getHeight() > 0 && apps != null && grid_view != null)
        {
            // A drag-drop interaction as the initialize-with value means the widget was made by a
            // drop: the dropped item becomes the first entry, is marked "just_added", and the drag
            // is told where its icon now sits.
            if (data_initializeWith != null && data_initializeWith instanceof DragDropInteraction)
            {
                if (apps != null)
                {
                    DragDropInteraction interaction = (DragDropInteraction) data_initializeWith;
                    DragDropInteraction.DraggableItem list_item = interaction.getItem();
                    IconGrid.ListItem item_to_add = list_item.getDropAs();
                    apps.add(item_to_add);
                    grid_view.setListItems(apps);
                    Rect item_to_add_rect = grid_view.lookup_getIconPositionForItem(item_to_add);
                    grid_view.statedetails_getStateDetailsFor(item_to_add).updateState("just_added", 1);
                    interaction.getDropTargetResult().addMessage("just_added", item_to_add);
                    if (interaction instanceof DefaultAnimatedDragDropInteraction)
                    {
                        ((DefaultAnimatedDragDropInteraction) interaction).setDropDestination(item_to_add_rect, grid_view);
                    }

                    initialize_with_complete = true;

                    // Writes the list into local data but does not call the instance save that
                    // save() adds.
                    updateForSave();

                }
            }
            else if (data_initializeWith != null && data_initializeWith instanceof String && (((String) data_initializeWith).contentEquals(START_WITH_ALL_APPS_FLAG)))
            {
                // The all-apps flag appends every application the catalogue knows; this path does
                // not write to local data.
                apps.addAll(LaunchableCatalogue.get().getAllApplications());
                grid_view.setListItems(apps);
                initialize_with_complete = true;
            }
            else
            {
                // Any other value, or none, just marks initialization done with the list as it is.
                initialize_with_complete = true;
            }

        }
        invalidate();
    }

    @Override
    protected void onReadyToLoadWidgetContents() {
        Log.d(TAG,"onLoadWidget");
        super.onReadyToLoadWidgetContents();

        // Stored entries are resolved against the catalogue, so loading waits for it to
        // initialize; otherwise the listener below retries on catalogue changes.
        if (LaunchableCatalogue.get().hasInitialized())
        {
            Log.d(TAG,"onLoadWidget:Already initialized Apps");

            populateFromWidgetData();
        }
        else
        {
            Log.d(TAG,"onLoadWidget:Wait for initialized Apps");
            LaunchableCatalogue.get().addListener(apps_ready_listener);
        }
    }

    /**
     * Only application and folder change events trigger a reload; icon updates, additions and
     * removals are ignored.
     */
    private LaunchableCatalogue.Listener apps_ready_listener = new LaunchableCatalogue.Listener() {

        @Override
        public void onApplicationIconsUpdated() {

        }

        @Override
        public void onApplicationsChanged() {
            // The reload is posted to the handler made when this view was built, so
            // populateFromWidgetData and the grid update run on that thread; the check is repeated
            // there because the catalogue may still be initializing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (LaunchableCatalogue.get().hasInitialized())
                        populateFromWidgetData();
                }
            });
        }

        @Override
        public void onApplicationsAdded() {

        }

        @Override
        public void onApplicationsRemoved() {

        }

        @Override
        public void onFoldersChanged() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (LaunchableCatalogue.get().hasInitialized())
                        populateFromWidgetData();
                }
            });
        }
    };

    @Override
    protected void onDestroy(boolean episode_instance) {
        // The catalogue listener is removed first so no posted reload targets a destroyed grid.
        LaunchableCatalogue.get().removeListener(apps_ready_listener);
        grid_view.destroy();
        super.onDestroy(episode_instance);
    }

    @Override
    protected void onPrepareRemoveFromDashboard() {
        if (apps != null)
        {
            for (IconGrid.ListItem item : apps)
            {
                // Shortcut instances held in the list are destroyed before the widget is taken off
                // the dashboard; apps and folders are left as they are.
                if (item instanceof LaunchableShortcutInstance)
                {
                    LaunchableShortcutInstance inst = (LaunchableShortcutInstance) item;
                    inst.destroy();
                }
            }
        }
        super.onPrepareRemoveFromDashboard();
    }

    private void populateFromWidgetData()
    {
        // The stored string is read from local data under "apps" only on the first call; later
        // calls reuse it.
        if (!loaded_json_start_data)
        {
            json_start_data =  getWidgetInstance().getLocalData(getContext(),"apps");
            loaded_json_start_data = true;
        }
        // With no stored value nothing changes: the list stays as it is, saving stays disabled and
        // the listener stays registered.
        if (json_start_data != null)
        {
            has_attempted_local_populate = true;
            ArrayList<IconGrid.ListItem> new_listitems = new ArrayList<IconGrid.ListItem>();

            // A stored "{}" counts as empty and gives an empty list rather than a parse.
            if (json_start_data != null && !json_start_data.contentEquals("{}"))
            {
                try{
                    if (json_start_data_arr == null)
                        json_start_data_arr = new JSONArray(json_start_data);

                    // Each entry needs a "type" of "app", "folder" or "shortcut"; it is built from
                    // its JSON and resolved by the catalogue into new_listitems, and entries of
                    // other types are skipped.
                    for (int i=0;i<json_start_data_arr.length();i++)
                    {
                        JSONObject item_json = (JSONObject) json_start_data_arr.get(i);
                        if (item_json != null)
                        {
                            String item_type = item_json.getString("type");
                            if (item_type.contentEquals("app"))
                            {
                                LaunchableCatalogue.get().resolveApplications(LaunchableApp.fromJSON(item_json), new_listitems);

                            }
                            else if (item_type.contentEquals("folder"))
                            {
                                LaunchableCatalogue.get().resolveApplications(LaunchableFolder.fromJSON(item_json), new_listitems);
                            }
                            else if (item_type.contentEquals("shortcut"))
                            {
                                LaunchableCatalogue.get().resolveApplications(LaunchableShortcutInstance.fromJSON2(item_json), new_listitems);
                            }
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            // The list is replaced, not merged, so anything added earlier is dropped; the listener
            // is then removed because a load has succeeded.
            apps = new_listitems;
            grid_view.setListItems((ArrayList<? extends IconGrid.ListItem>) apps);
            LaunchableCatalogue.get().removeListener(apps_ready_listener);

            invalidate();
        }
    }

    @Override
    protected boolean getDefaultHasInitializedValue() {
        // The widget starts as not initialized.
        return false;
    }

    /**
     * Writes the list into local data, then asks the widget instance to store itself.
     */
    public void save() {
        updateForSave();
        getWidgetInstance().save();
    }

    @Override
    public void updateForSave() {
        super.updateForSave();
        // Local data is written only after a stored value has been loaded, so the list is not
        // written before populateFromWidgetData has found stored data.
        if (has_attempted_local_populate && getWidgetInstance() != null)
            getWidgetInstance().setLocalData(getContext(),"apps", getAppsAsJSON());
    }

    /**
     * Builds the JSON array that populateFromWidgetData reads back, one object per item; items
     * whose toJSON gives null are left out, and any exception yields an empty string instead of an
     * array.
     */
    private String getAppsAsJSON()
    {
        String r = "";
        try {
            JSONArray listitems_json = new JSONArray();
            if (apps != null)
            {
                for (IconGrid.ListItem item : apps)
                {
                    JSONObject item_json = item.toJSON();
                    if (item_json != null)
                    {
                        listitems_json.put(item_json);
                    }
                }
            }
            r = listitems_json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"JSON output:" + r);
        return r;
    }

}
