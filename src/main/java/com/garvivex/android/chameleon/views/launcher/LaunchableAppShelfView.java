/*
 * Shows a horizontally scrolling shelf of launchable items, draws each as an icon, and takes part
 * in drag and drop as both a drag source and a drop target of the DragRenderer held by the nearest
 * ChameleonRootView ancestor. The item list comes from the Dashboard and is edited in place;
 * app_anim_positions holds one animated rectangle per list index and is rebuilt after every list
 * change, starting each icon from where it was previously drawn so it slides to its new slot. A
 * touch on an icon starts a pickup fade, and a release on the same icon launches an app or opens a
 * folder. While a drag hovers, the dragged item is moved through the list as an insert slot, or a
 * hovered icon becomes a folder slot after a short delay. On drop the result is committed and the
 * dashboard is notified. Per-item animation and flag state lives in the item_states map keyed by
 * item.
 */
package com.garvivex.android.chameleon.views.launcher;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.launchable.LaunchableIconRenderer;
import com.garvivex.android.chameleon.launchable.LaunchableShortcutInstance;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.UniversalClick;
import com.garvivex.android.chameleon.views.dragging2.DefaultAnimatedDragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragRenderer;
import com.garvivex.android.chameleon.views.dragging2.LaunchableItemDragDropInteraction;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.drawer.ListItemStateDetailsRenderer;
import com.garvivex.android.utils.RectUtils;
import com.garvivex.android.view.GarvivexViewScroller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as a drag source, as a drop target that receives drag-over and drop callbacks, and as the
 * renderer that ListItemStateDetails objects are created with, so their animators can request
 * redraws here.
 */
public class LaunchableAppShelfView extends View implements DragDropInteraction.DropTarget_DragOver, DragDropInteraction.DropTarget_Drop, ListItemStateDetailsRenderer, DragDropInteraction.DragSource
{
    final public static String TAG = "ChameleonDebug.LaunchableAppShelfView";

    /**
     * Fraction of one slot pitch used to derive DRAG_FOLDER_TOLERANCE in init. For example, if
     * ICON_DRAW_SIZE plus ICON_SPACING were 78 pixels, the tolerance would be Math.round(78 *
     * 0.25) = Math.round(19.5) = 20.
     */
    final public static float DRAG_FOLDER_THRESHOLD = 0.25f;
    /**
     * Milliseconds that a drag must hover over an app before droptarget_setFolderSlot's posted
     * runnable commits it as a folder slot. Hovering over an existing folder skips this delay.
     */
    final private static int FOLDER_CREATION_DELAY = 200;
    final public static float DRAG_INSERT_THRESHOLD = 0.3f;

    /**
     * Sizes in dip. Layout and hit testing read only the pixel statics below, so these dip values
     * matter only once converted into them.
     */
    final public static int ICON_DRAW_SIZE_SMALL_DIP = 58;
    final public static int ICON_DRAW_SIZE_LARGE_DIP = 58;
    final public static int ICON_DRAW_SIZE_PHONE_DIP = 48;
    final public static int ICON_SPACING_DIP = 20;
    final public static long ICON_ANIMATE_DURATION = 100;
    final public static long HIGHLIGHT_FADE_DURATION = 400;
    final public static int CANCEL_DRAG_TOLERANCE_DIP = 15;

    /**
     * Pixel sizes shared by every instance because they are static. init, onLayout and
     * draw_calculateListItemPositions read them, so they must hold their values before a view is
     * constructed. Otherwise the scroller snap increment and the folder tolerance are fixed from
     * stale numbers.
     */
    public static int ICON_DRAW_SIZE;
    public static int ICON_SPACING;
    public static int CANCEL_DRAG_TOLERANCE;
    /**
     * Computed in init from the static sizes. Because they are static, each new view overwrites
     * them for all instances.
     */
    private static int DRAG_INSERT_TOLERANCE;
    private static int DRAG_FOLDER_TOLERANCE;

    /**
     * Gates onTouchEvent. setEnabled writes only this flag, so a disabled shelf still draws and
     * still accepts drops.
     */
    private boolean enabled;

    /**
     * The shelf's items in display order. Index i here pairs with index i of app_anim_positions.
     * The list passed to setListItems is kept and edited in place, not copied, and hovering drags
     * temporarily insert and remove the dragged item in it.
     */
    private List<IconGrid.ListItem> listitems;
    /**
     * One AnimPosition per list index: target is the slot's resting rect and current is where the
     * icon is drawn this frame. previous_app_anim_positions is a snapshot taken at the start of
     * each recalculation, and it supplies the start points for the slide animation.
     */
    private ArrayList<AnimPosition> app_anim_positions;
    private ArrayList<AnimPosition> previous_app_anim_positions;
    /**
     * The position animator runs 0 to 1 and moves every AnimPosition. The scale animator drives
     * app_scale, and the highlight animator drives highlight_scale_factor.y.
     */
    private ValueAnimator app_position_animator;
    private ValueAnimator app_scale_animator;
    private ValueAnimator highlight_animator;
    private ValueAnimator.AnimatorUpdateListener app_position_animator_listener;
    private ValueAnimator.AnimatorUpdateListener app_scale_animator_listener;
    private GarvivexViewScroller scroller;

    private Handler handler;

    /**
     * x holds the width-to-height aspect factor set in onLayout, and y holds the animated 0 to 1
     * highlight amount. The centre point is the bottom middle of the view, which the highlight
     * scales around.
     */
    private PointF highlight_scale_factor;
    private PointF highlight_center_point;
    private Paint pickup_paint;
    private Paint highlight_paint;

    private Dashboard dashboard;

    /**
     * Set to 0 and animated to 1 when a dragged item is inserted. It is animated from 1 back to 0
     * when the item leaves its insert slot.
     */
    private float app_scale = 1;
    private float app_visibility = 0;
    /**
     * Horizontal content offset in pixels, kept by the scroller within [scroll_min_x, 0]. Drawing
     * adds it as a canvas translate, and hit testing subtracts it from touch x.
     */
    private float scroll_position = 0;
    /**
     * Width and height from the last onLayout. Slot count, centring, scroll limits and the
     * highlight all derive from them.
     */
    private int last_custom_width;
    private int last_custom_height;

    /**
     * first_touch_point is captured on ACTION_DOWN to measure drift against CANCEL_DRAG_TOLERANCE.
     * last_touch_point is updated on every event and later passed to the pickup interaction.
     */
    private Point first_touch_point;
    private Point last_touch_point;

    /**
     * Token returned by the drag renderer for the current pickup request. It is cancelled by
     * dragsource_stopDrag, and ACTION_CANCEL checks whether it is complete.
     */
    private DragRenderer.PickupToken drag_pickup_token;

    /**
     * Attached to every state-changeable item in the list. It keeps the list consistent when a
     * folder empties, shrinks to one app, or a shortcut instance is cancelled.
     */
    private IconGrid.StateChangeableListItemListener list_item_listener = new IconGrid.StateChangeableListItemListener()
    {
        @Override
        public void onStateChanged(IconGrid.StateChangeableListItem item)
        {
            // Folder branches, in order: when there is no replacement app and the folder still has
            // contents, only redraw. When it is unlinked and non-empty, swap the folder for its
            // replacement app at the same index. Any other case (linked or empty) removes the
            // folder outright.
            if(item instanceof LaunchableFolder)
            {
                LaunchableFolder check_folder = (LaunchableFolder) item;
                LaunchableApp replace_with_app = ((LaunchableFolder) item).shouldReplaceWith();
                if(check_folder.getApps().size() > 0)
                {
                    // We have some apps so there is still a folder
                }
                Log.d(TAG, "Folder State Change: launcher: folder updated:" + check_folder.isLinked() + ":" + check_folder.isEmpty());
                if(replace_with_app == null && !check_folder.isEmpty())
                {
                    // Just invalidate and redraw
                    invalidate();
                }
                else if(!check_folder.isLinked() && !check_folder.isEmpty())
                {
                    Log.d(TAG, "Folder State Change: launcher: folder updated not linked");

                    // State details are dropped for both the folder and its replacement, so
                    // neither carries stale animators or flags into its new slot.
                    statedetails_removeStateDetailsFor(check_folder);
                    if(replace_with_app != null)
                        statedetails_removeStateDetailsFor(replace_with_app);
                    // Replace the folder with the app
                    int folder_index = lookup_getAppIndex(check_folder);
                    if(folder_index > -1)
                    {
                        listitems.remove(check_folder);
                        // The dashboard is notified of the removal before the list edit and of the
                        // addition after it.
                        dashboard.removeFromAppTray(null);
                        if(replace_with_app != null)
                            listitems.add(folder_index, replace_with_app);
                        dashboard.addToAppTray(null);
                        // The listener moves from the removed folder to the app that replaced it,
                        // so further state changes of the app still reach this view.
                        if(item instanceof IconGrid.StateChangeableListItem)
                            item.removeStateChangeListener(list_item_listener);
                        if(replace_with_app != null && replace_with_app instanceof IconGrid.StateChangeableListItem)
                            ((IconGrid.StateChangeableListItem)replace_with_app).addStateChangeListener(list_item_listener);
                        // Positions must be rebuilt after any list edit because app_anim_positions
                        // is matched to listitems by index.
                        draw_calculateListItemPositions();
                    }
                }
                else
                {
                    Log.d(TAG, "Folder State Change: launcher: folder updated linked");
                    // Remove the folder
                    statedetails_removeStateDetailsFor(check_folder);
                    // The folder is removed by index here, not by object, and only if it is still
                    // found in the list.
                    int folder_index = lookup_getAppIndex(check_folder);
                    if(folder_index > -1)
                    {
                        Log.d(TAG, "Removing folder via update!");
                        listitems.remove(folder_index);
                    }
                    if(item instanceof IconGrid.StateChangeableListItem)
                        item.removeStateChangeListener(list_item_listener);
                    draw_calculateListItemPositions();
                    dashboard.removeFromAppTray(null);
                }
            }
            else if(item instanceof LaunchableShortcutInstance)
            {
                // A cancelled shortcut instance is dropped from the shelf and detached from this
                // listener. Any other state change of a shortcut instance only triggers a redraw.
                LaunchableShortcutInstance inst = (LaunchableShortcutInstance) item;
                // Check for cancelled
                if(inst.isCancelled())
                {
                    int folder_index = lookup_getAppIndex(inst);
                    if(folder_index > -1)
                        listitems.remove(folder_index);
                    if(inst instanceof IconGrid.StateChangeableListItem)
                        ((IconGrid.StateChangeableListItem)inst).removeStateChangeListener(list_item_listener);
                    draw_calculateListItemPositions();
                    dashboard.removeFromAppTray(null);
                }
                invalidate();
            }
            else
                invalidate();
        }
    };

    /**
     * Created lazily by statedetails_getStateDetailsFor. HashMap keys rely on equals and hashCode,
     * so equal items share one details object.
     */
    private HashMap<IconGrid.ListItem, IconGrid.ListItemStateDetails> item_states;
    /**
     * The item under the finger since ACTION_DOWN. It is cleared when the touch drifts too far, is
     * cancelled, or is released.
     */
    private IconGrid.ListItem list_item_touched = null;
    /**
     * The item being dragged over this view. It is set on drag-over start and cleared by
     * droptarget_reset, after clearInsertSlot has used it to pull the item back out.
     */
    private IconGrid.ListItem droptarget_dragging_list_item;
    private boolean droptarget_item_added = false;
    private boolean droptarget_app_removed = false;
    private boolean droptarget_creating_folder = false;
    private boolean droptarget_added_duplicate = false;
    private Rect last_drag_over_touch_point;
    private Rect folder_create_touch_point;
    private boolean folder_is_open = false;

    /**
     * Slot indexes into listitems, with -1 meaning none. The previous/current drop pair tells
     * draw_calculateListItemPositions how the list changed, so each icon can start from its old
     * place. The potential folder slot is set at once, and the current folder slot only when the
     * delayed commit runs.
     */
    private int  droptarget_previous_drop_slot = -1;
    private int  droptarget_current_drop_slot = -1;
    private int  droptarget_current_folder_slot = -1;
    private int  droptarget_potential_folder_slot = -1;

    private Listener listener;

    /**
     * Posted with FOLDER_CREATION_DELAY and removed through
     * droptarget_clearCommitPotentialFolderSlot whenever the hovered slot changes or is cleared.
     */
    private Runnable droptarget_commit_potential_folder_slot_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            droptarget_commitPotentialFolderSlot();
        }
    };

    private DragDropInteraction current_drag_drop_interaction;
    /**
     * Guards registration with the drag renderer so that onLayout and onAttachedToWindow, which
     * both attempt it, register at most once.
     */
    private boolean droptarget_hasinitasdroptarget =false;
    private boolean droptarget_isdragenabled = true;
    /**
     * Set when clearInsertSlot takes the dragged item out of a slot it held. The dashboard removal
     * is deferred until drag stop or the next drop.
     */
    private boolean pending_drop_remove_formodel = false;
    private boolean droptarget_item_existed_before_drag = false;
    private IconGrid.ListItem last_dropped_item;



    public LaunchableAppShelfView(Context context)
    {
        // enabled is set before init so the flag is ready before any touch can arrive.
        super(context);
        enabled = true;
        init();
    }

    /**
     * Builds handler, animators, highlight paint and scroller. Everything onLayout and onDraw
     * dereference is created here, so init must run before the first layout.
     */
    private void init()
    {
        handler = new Handler();

        last_touch_point = new Point();
        first_touch_point = new Point();
        app_anim_positions = new ArrayList<AnimPosition>();

        // Rounded fraction of one slot pitch. With a pitch of 78 px this gives 20 px.
        DRAG_FOLDER_TOLERANCE = Math.round((ICON_SPACING + ICON_DRAW_SIZE) * DRAG_FOLDER_THRESHOLD);
        // A fixed pixel value, not derived from icon size.
        DRAG_INSERT_TOLERANCE = 30;

        highlight_paint = new Paint(Paint.DITHER_FLAG);
        highlight_scale_factor = new PointF();
        highlight_center_point = new PointF();

        // On each frame, every position moves from its current_start toward its target by the
        // animated fraction. On the final frame, value 1, current_start is copied back from start.
        this.app_position_animator_listener = new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                float value = (Float) valueAnimator.getAnimatedValue();
                for(AnimPosition pos : app_anim_positions)
                {
                    pos.updateCurrent(value);
                    // Exact float comparison depends on the animator delivering exactly 1 on its
                    // last frame, which the 0 to 1 range and interpolator end value provide.
                    if(value == 1)
                        pos.resetCurrentStart();
                }
                invalidate();
            }

        };

        // The 0 to 1 range is set once here. Callers restart it with cancel then start after each
        // positions recalculation.
        app_position_animator = new ValueAnimator();
        app_position_animator.setDuration(ICON_ANIMATE_DURATION);
        app_position_animator.setInterpolator(new DecelerateInterpolator());
        app_position_animator.addUpdateListener(app_position_animator_listener);
        app_position_animator.setFloatValues(0f, 1f);

        this.app_scale_animator_listener = new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                app_scale = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }

        };

        // No value range is set here. Each use sets it first: 0 to 1 to grow an inserted item, and
        // 1 to 0 to shrink a removed one.
        app_scale_animator = new ValueAnimator();
        app_scale_animator.setDuration(ICON_ANIMATE_DURATION);
        app_scale_animator.setInterpolator(new DecelerateInterpolator());
        app_scale_animator.addUpdateListener(app_scale_animator_listener);

        // Its value feeds highlight_scale_factor.y, which draw_onDrawHighlight uses for both axes,
        // so the highlight grows and shrinks as one shape.
        this.highlight_animator = new ValueAnimator();
        this.highlight_animator.setInterpolator(new DecelerateInterpolator());
        this.highlight_animator.setDuration(HIGHLIGHT_FADE_DURATION);
        this.highlight_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                float value = (Float) valueAnimator.getAnimatedValue();
                highlight_scale_factor.y = value;
                invalidate();
            }
        });

        // Horizontal only, snapping to one slot pitch, with skipping allowed so a fling can pass
        // several slots.
        this.scroller = new GarvivexViewScroller();
        this.scroller.setContext(getContext());
        this.scroller.setScrollingDirections(true, false);
        this.scroller.setSnapToIncrements((ICON_DRAW_SIZE + ICON_SPACING), 0);
        this.scroller.setAllowIncrementSkipping(true);
        this.scroller.setListener(new GarvivexViewScroller.Listener()
        {
            @Override
            public void onScrollStarted()
            {

            }

            @Override
            public void onScrollCancelled()
            {

            }

            // Only position updates matter: each one stores the new x offset and invalidates.
            @Override
            public void onScrollPositionUpdated(float x, float y)
            {
                scroll_setScrollPosition(x);
            }

            @Override
            public void onScrollPositionFinal()
            {

            }
        });
    }

    /**
     * A touch-down pickup request. It asks the renderer for a pickup token and restarts the item's
     * fade_slot_up animator from 0, reusing it when present. The 500 ms 0 to 1 fraction becomes
     * the blue background alpha in draw_onDrawItemIcon, for example 0.5 gives 63.
     */
    private void dragsource_startDrag(IconGrid.ListItem item)
    {
        if(item != null && item instanceof DragDropInteraction.DraggableItem)
        {
            drag_pickup_token = lookup_getDragRenderer().requestPickupToken((DragDropInteraction.DraggableItem) item, this);
            IconGrid.ListItemStateDetails item_state = statedetails_getStateDetailsFor(item);
            ValueAnimator fade_slot_up = null;
            if(item_state.hasAnimator("fade_slot_up"))
                fade_slot_up = item_state.getAnimator("fade_slot_up");
            else
            {
                fade_slot_up = new ValueAnimator();
                fade_slot_up.setDuration(500);
                fade_slot_up.setFloatValues(0f, 1f);
                item_state.updateAnimator("fade_slot_up", fade_slot_up);
            }
            // cancel before start makes a re-touch restart the fade from 0 rather than continue an
            // old run.
            fade_slot_up.cancel();
            fade_slot_up.start();
        }
    }

    /**
     * Undoes a pending pickup. It removes the fade animator, redraws, cancels the token and tells
     * the renderer to stop. It runs on every ACTION_UP and when a move drifts past the tolerance,
     * and list_item_touched may be null there.
     */
    public void dragsource_stopDrag(IconGrid.ListItem item)
    {
        if(item != null)
        {
            IconGrid.ListItemStateDetails item_state = statedetails_getStateDetailsFor(item);
            item_state.removeAnimator("fade_slot_up", true);
            redrawItem(item);
        }
        if(drag_pickup_token != null)
            drag_pickup_token.cancel();
        lookup_getDragRenderer().chameleonroot_stopDrag();
    }

    /**
     * Called when the renderer completes the pickup. The slot fade is cleared first, then the
     * shelf drag interaction starts from the item's resting rect and the last touch point.
     */
    @Override
    public void dragsource_handlePickup(DragDropInteraction.DraggableItem item)
    {
        if(item != null)
        {
            IconGrid.ListItemStateDetails item_state = statedetails_getStateDetailsFor(item);
            item_state.removeAnimator("fade_slot_up", true);
            redrawItem(item);
        }

        dragsource_onListItemPickup(item, lookup_getItemPosition(item), last_touch_point);
    }

    /**
     * The home rect is scroll-corrected so the renderer sees screen-relative positions. The pickup
     * index is recorded so the interaction can put the item back at the same place in onItemInfo.
     */
    protected void dragsource_onListItemPickup(DragDropInteraction.DraggableItem item, Rect item_home_position, Point touch_point)
    {
        LaunchableShelfViewDragInteraction interaction = new LaunchableShelfViewDragInteraction(item, this, lookup_getItemPositionCorrectedForScroll(item), touch_point);
        interaction.setPickupListIndex(lookup_getAppIndex(item));
        lookup_getDragRenderer().startDrag(interaction);
    }

    /**
     * A pickup abandoned by the renderer only clears the fade highlight. The list is left
     * untouched.
     */
    @Override
    public void dragsource_handlePickupCancelled(DragDropInteraction.DraggableItem item)
    {
        if(item != null)
        {
            IconGrid.ListItemStateDetails item_state = statedetails_getStateDetailsFor(item);
            item_state.removeAnimator("fade_slot_up", true);
            redrawItem(item);
        }
    }

    /**
     * A drag from this shelf never animates back to its home slot.
     */
    @Override
    public boolean dragsource_canReturnHome(DragDropInteraction.DraggableItem item)
    {
        return false;
    }

    /**
     * Registration needs a ChameleonRootView ancestor. If none is found yet, the flag stays false
     * and the next onLayout or attach retries.
     */
    private void droptarget_initAsDropTarget()
    {
        if(!droptarget_hasinitasdroptarget)
        {
            DragRenderer dr = lookup_getDragRenderer();
            if(dr != null)
            {
                dr.registerDropTarget(this);
                droptarget_hasinitasdroptarget = true;
            }
        }
    }

    public void droptarget_setIsEnabled(boolean value)
    {
        droptarget_isdragenabled = value;
    }

    @Override
    public boolean droptarget_IsEnabled()
    {
        return droptarget_isdragenabled;
    }

    @Override
    public ArrayList<Rect> droptarget_getRecieveRects()
    {
        return null;
    }

    /**
     * The whole view, in local coordinates, accepts drops.
     */
    @Override
    public Rect droptarget_getRecieveRect()
    {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    /**
     * Only LaunchableApp or LaunchableFolder instances are accepted. Other draggable items are
     * refused.
     */
    @Override
    public boolean droptarget_canAccept(DragDropInteraction interaction)
    {
        return (interaction.getItem() instanceof LaunchableApp || interaction.getItem() instanceof LaunchableFolder);
    }

    /**
     * This view never yields a drop to another overlapping target.
     */
    @Override
    public boolean droptarget_willConcedeTo(DragDropInteraction.DropTarget drop_target)
    {
        return false;
    }

    /**
     * Called for drags that start anywhere. The highlight fades in to show the shelf as a target.
     */
    @Override
    public void droptarget_onDragStart(DragDropInteraction interaction)
    {
        ui_showHighlight(true);
        invalidate();
    }

    /**
     * A removal deferred by clearInsertSlot is flushed to the dashboard here if no drop consumed
     * it, then the highlight fades out.
     */
    @Override
    public void droptarget_onDragStop(DragDropInteraction interaction)
    {
        if(pending_drop_remove_formodel)
        {
            dashboard.removeFromAppTray(null);
            pending_drop_remove_formodel = false;
        }
        ui_showHighlight(false);
        invalidate();
    }

    @Override
    public void droptarget_onStartDragOver(DragDropInteraction interaction, Rect touch_point)
    {
        last_drag_over_touch_point = touch_point;
        this.current_drag_drop_interaction = interaction;
        // The reset runs before the dragged item is recorded because droptarget_reset ends by
        // nulling droptarget_dragging_list_item.
        droptarget_reset(true);
        droptarget_dragging_list_item = (IconGrid.ListItem) interaction.getItem();
        invalidate();
    }

    @Override
    public void droptarget_onStopDragOver(DragDropInteraction interaction, Rect touch_point)
    {
        Log.d(TAG, "App Tray Dropping: 3");
        // Passing true makes the reset remove the dragged item from the list if hovering had
        // inserted it, so leaving the shelf undoes the preview.
        droptarget_reset(!droptarget_item_existed_before_drag);
        this.current_drag_drop_interaction = null;
    }

    @Override
    public void droptarget_onDraggingOver(DragDropInteraction interaction, Rect touch_point)
    {
        last_drag_over_touch_point = touch_point;
        if (interaction.getItem() instanceof LaunchableApp || interaction.getItem() instanceof LaunchableFolder)
        {
            // Only the horizontal centre of the touch rect picks the slot. self_drag tells the
            // slot logic whether the item was picked up from this shelf.
            droptarget_updateSlotsForDragItem((IconGrid.ListItem) interaction.getItem(), touch_point.centerX(), interaction.getDragSource() == this);
        }
    }

    /**
     * Classifies the hover point and updates the preview. The x is first shifted into content
     * space by subtracting the scroll. With scroll 0 and slots [10,68] and [88,146], x=120 gives
     * closest slot 1; 120 lies in [88,141), so a different app there becomes a folder slot. x=143
     * is within the right 5 px and inserts at 2. Hovering the dragged item's own slot, or a folder
     * over an icon's left part, sets neither.
     */
    private void droptarget_updateSlotsForDragItem(IconGrid.ListItem item, int x_index, boolean self_drag)
    {
        float scroll = scroll_getScrollPosition();
        boolean folder_slot = false;
        boolean insert_slot = false;
        boolean isdraggingfolder = item instanceof LaunchableFolder;
        float x_index_position = x_index - scroll;
        int potential_drop_slot = -1;

        if(app_anim_positions == null)
            draw_calculateListItemPositions();

        // An empty shelf can only take an insert at index 0.
        if(listitems.size() == 0)
        {
            insert_slot = true;
            potential_drop_slot = 0;
        }
        else
        {
            // Get the closest slot
            int closest_slot = lookup_getClosestIndexAtPoint((int) x_index_position);
            Rect closest_rect = lookup_getItemPosition(closest_slot);
            int insert_padding = 5;
            boolean draggingIsSameAsApp = false;

            if(closest_slot >= 0 && listitems.size() > closest_slot && item.equals(listitems.get(closest_slot)))
                draggingIsSameAsApp = true;

            // A point left of the first icon inserts at the front.
            if(closest_slot < 0)
            {
                insert_slot = true;
                potential_drop_slot = 0;
            }
            // Over another app: potential folder slot
            else if(!draggingIsSameAsApp && !isdraggingfolder && x_index_position >= closest_rect.left && x_index_position < (closest_rect.right - insert_padding))
            {
                folder_slot = true;
                potential_drop_slot = closest_slot;
            }
            // Right edge of the slot: insert after it
            else if(x_index_position >= (closest_rect.right - insert_padding))
            {
                insert_slot = true;
                potential_drop_slot = closest_slot + 1;
            }
            else
            {
                // this is actually the removal slot
                insert_slot = false;
                folder_slot = false;
                potential_drop_slot = closest_slot;
            }

            if(potential_drop_slot < 0)
                potential_drop_slot = 0;
        }

        // Inserting cancels any pending folder first, so one hover never holds both a folder slot
        // and an insert slot.
        if(insert_slot)
        {
            // Kill off any folder slots
            if(this.droptarget_potential_folder_slot != -1)
            {
                Log.d(TAG, "AppTray: Clearing Folder Slot 1");
                droptarget_slot_clearFolderSlot();
            }

            // An item new to this shelf is inserted immediately and grown from scale 0.
            // droptarget_item_added marks that hovering, not the model, put it there.
            if(!listitems_alreadyContains(item))
            {
                this.app_scale_animator.cancel();
                if(potential_drop_slot >= listitems.size())
                {
                    potential_drop_slot = listitems.size();
                    listitems.add(item);
                }
                else
                    listitems.add(potential_drop_slot, item);
                droptarget_item_added = true;
                if(item instanceof IconGrid.StateChangeableListItem)
                    ((IconGrid.StateChangeableListItem)item).addStateChangeListener(list_item_listener);
                app_scale = 0;
                app_scale_animator.setFloatValues(0f, 1f);
                this.app_scale_animator.start();
            }
            else
            {
                // If the potential slot is larger than the list size
                if(potential_drop_slot >= listitems.size())
                    potential_drop_slot = listitems.size() - 1;
                // If the user is still dragging the same icon and the slot is the same then don't animate again
                if(self_drag)
                {
                    // On the first hover of an item picked up from this shelf, its insert slot is
                    // forced even if unchanged, so the slot bookkeeping starts from its current
                    // position.
                    if(!droptarget_item_added && droptarget_previous_drop_slot == -1)
                    {
                        app_scale = 1;
                        droptarget_current_drop_slot = potential_drop_slot;
                        droptarget_slot_setInsertSlot(droptarget_current_drop_slot, true);
                        return;
                    }
                }
                // If the app is being dragged and the item was added and the previous slot was from the dragging not hovering then don't re insert
                else if(droptarget_previous_drop_slot == -1 && !droptarget_item_added)
                {
                    droptarget_added_duplicate = true;
                    // just move the item slot
                    droptarget_current_drop_slot = lookup_getAppIndex(item);
                    droptarget_slot_setInsertSlot(potential_drop_slot, true);
                    return;
                }
            }
            // Not forced, so hovering the same slot again does nothing.
            droptarget_slot_setInsertSlot(potential_drop_slot, droptarget_creating_folder);
        }
        else if(folder_slot)
        {
            // The dragged item is removed from the list before the folder slot is set, since it
            // cannot both hold a slot and be folded into another icon.
            if(item instanceof IconGrid.StateChangeableListItem)
                ((IconGrid.StateChangeableListItem)item).addStateChangeListener(list_item_listener);
            // If the item is there then remove it
            if(listitems_alreadyContains(item))
            {
                Log.d(TAG, "AppTray: Clearing Folder Slot 2");
                droptarget_slot_clearInsertSlot();
            }
            droptarget_slot_setFolderSlot(potential_drop_slot);
        }
        else
        {
            // A point that is neither insert nor folder only cancels a pending folder. Any insert
            // slot stays where it was.
            if(droptarget_potential_folder_slot != -1)
            {
                Log.d(TAG, "AppTray: Clearing Folder Slot 3");
                droptarget_slot_clearFolderSlot();
            }
        }
    }

    /**
     * Commits the hover preview. An insert slot wins when no folder is being created. Otherwise, a
     * committed folder slot merges the dragged app into it. The state is reset afterwards without
     * removing anything, so the dropped item stays.
     */
    @Override
    public DragDropInteraction.DropTargetResult droptarget_onDrop(DragDropInteraction interaction, Rect touch_point)
    {
        DragDropInteraction.DropTargetResult r = new DragDropInteraction.DropTargetResult(this);

        // Handling for inserting a new list item e.g. From the drag source
        if(droptarget_current_drop_slot != -1 && !droptarget_creating_folder)
        {
            Log.d(TAG, "App Tray Dropping: 1");

            // Put the new list item in the list to fit in with the new list.
            IconGrid.ListItem item_at_slot = listitems.get(droptarget_current_drop_slot);
            // getDropAs gives the item that should actually live in the list. When it differs from
            // the previewed object, it takes over the slot.
            IconGrid.ListItem replace_item_at_slot = interaction.getItem().getDropAs();
            // Replace the item
            if(replace_item_at_slot != item_at_slot)
            {
                listitems.remove(droptarget_current_drop_slot);
                listitems.add(droptarget_current_drop_slot, replace_item_at_slot);
            }
            if(replace_item_at_slot instanceof IconGrid.StateChangeableListItem)
                ((IconGrid.StateChangeableListItem)replace_item_at_slot).addStateChangeListener(list_item_listener);
            IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(replace_item_at_slot);
            // While just_added is 1, draw_onDrawItemIcon skips the icon. The result carries the
            // same item under that key, and the drop destination is its scroll-corrected slot
            // rect.
            state_details.updateState("just_added", 1);
            r.addMessage("just_added", replace_item_at_slot);
            Rect drop_rect = lookup_getItemPositionCorrectedForScroll(droptarget_current_drop_slot);
            r.setDropDestination(drop_rect);
            // A removal deferred from an earlier slot clear is reported before the addition, so
            // the dashboard sees them in order.
            if(pending_drop_remove_formodel)
            {
                pending_drop_remove_formodel = false;
                dashboard.removeFromAppTray(null);
            }
            dashboard.addToAppTray(null);
            if(interaction.getItem().hasDropIntent())
            {

            }
        }
        // Handling for folder creation/adding to existing folder
        else if(droptarget_current_folder_slot != -1 && droptarget_creating_folder)
        {
            Log.d(TAG, "App Tray Dropping: 2");

            IconGrid.ListItem item_at_slot = listitems.get(droptarget_current_folder_slot);
            if(item_at_slot != null && interaction.getItem() != null)
            {
                // An app dropped onto an app or a folder
                if(interaction.getItem() instanceof LaunchableApp)
                {
                    // By default the drop animates nowhere, because the dragged app disappears
                    // into a folder.
                    r.setDropDestination(DefaultAnimatedDragDropInteraction.DropDestination.NONE);

                    LaunchableApp app_being_dragged = (LaunchableApp) interaction.getItem().getDropAs();
                    LaunchableFolder folder_at_slot;

                    if(item_at_slot instanceof LaunchableApp)
                    {
                        // Create a folder out of the two apps
                        // Create a new folder
                        LaunchableApp app_at_slot = (LaunchableApp) item_at_slot;
                        // Dropping an app onto an app replaces that slot with a new folder holding
                        // both, existing app first. reverse on an unstarted animator plays its
                        // creating_folder animation from 1 down to 0.
                        folder_at_slot = new LaunchableFolder(getContext());
                        if(folder_at_slot instanceof IconGrid.StateChangeableListItem)
                            folder_at_slot.addStateChangeListener(list_item_listener);
                        // Add the dragging app and the currently dropped on app
                        folder_at_slot.add(app_at_slot);
                        folder_at_slot.add(app_being_dragged);
                        listitems.remove(droptarget_current_folder_slot);
                        listitems.add(droptarget_current_folder_slot, folder_at_slot);
                        IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(folder_at_slot);
                        state_details.updateState("creating_folder", 1);
                        ValueAnimator folder_anim = new ValueAnimator();
                        folder_anim.setDuration(500);
                        folder_anim.setFloatValues(0f, 1f);
                        folder_anim.setInterpolator(new OvershootInterpolator());
                        state_details.updateAnimator("creating_folder", folder_anim);
                        folder_anim.reverse();
                        dashboard.addToAppTray(null);
                    }
                    else if(item_at_slot instanceof LaunchableFolder)
                    {
                        //Add the item to the folder and leave the folder there
                        folder_at_slot = (LaunchableFolder) item_at_slot;
                        // The app is added only if the folder lacks it. Once the folder holds more
                        // than 3 apps, for example after a fourth is added, the drop animates to
                        // the folder's resting rect; otherwise the destination stays NONE.
                        if(!folder_at_slot.containsApp(app_being_dragged))
                            folder_at_slot.add((LaunchableApp)app_being_dragged.getDropAs());
                        if(folder_at_slot.getApps().size() > 3)
                            r.setDropDestination(lookup_getItemPosition(folder_at_slot));
                        dashboard.updateFolder(null);
                    }
                }
            }
        }
        else if(droptarget_app_removed)
            droptarget_app_removed = false;
        // false keeps the list as committed and only clears slot bookkeeping and any folder slot.
        droptarget_reset(false);
        invalidate();
        return r;
    }

    /**
     * Scales around the bottom centre. For a 600 by 100 view, x factor is 6 * 0.65 = 3.9, so at y
     * = 1 the height-radius gradient is stretched 3.9 times wide. At y = 0 it collapses to
     * nothing.
     */
    protected void draw_onDrawHighlight(Canvas canvas)
    {
        canvas.save();
        canvas.scale(this.highlight_scale_factor.x * this.highlight_scale_factor.y, this.highlight_scale_factor.y, highlight_center_point.x, highlight_center_point.y);
        canvas.drawRect(0, 0, last_custom_width, last_custom_height, this.highlight_paint);
        canvas.restore();
    }

    /**
     * Draws one icon at local origin, since onDraw has already translated to its slot. A blue
     * rounded background is drawn under it while a pickup fade runs or after a tap.
     */
    protected void draw_onDrawItemIcon(Canvas canvas, IconGrid.ListItem listitem, Rect position, boolean isDropSlot, boolean isFolderSlot)
    {
        IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(listitem);
        ValueAnimator fade_slot_up;
        fade_slot_up = state_details.getAnimator("fade_slot_up");
        if(state_details != null && (fade_slot_up != null || state_details.getState("touching") == 1))
        {
            // A tap shows the full 127 alpha. During a pickup the alpha follows the fade fraction,
            // for example 0.25 gives 31.
            int alpha_value = 127;
            if(fade_slot_up != null)
                alpha_value = (int) (fade_slot_up.getAnimatedFraction() * 127f);

            if(pickup_paint == null)
            {
                pickup_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                pickup_paint.setStyle(Paint.Style.FILL);
                pickup_paint.setColor(0xFF33B5E5);
            }
            if(state_details.getState("touching") != 1)
                pickup_paint.setAlpha(alpha_value);
            else
                pickup_paint.setAlpha(alpha_value);
            // The background starts from the icon's size, then passes through RectUtils scaling by
            // 1.25 and re-centring over the icon bounds.
            Rect bg_rect_orig = new Rect(0, 0, position.width(), position.height());
            Rect bg_rect = RectUtils.getScaledRect(bg_rect_orig, 1.25f);
            bg_rect = RectUtils.getCenteredRectOver(bg_rect_orig, bg_rect);
            canvas.drawRoundRect(new RectF(bg_rect), 10, 10, pickup_paint);
            // The touching flag is consumed on first draw, and a redraw is posted 500 ms later, so
            // the tap background stays about half a second.
            if(state_details.getState("touching") == 1)
            {
                state_details.updateState("touching", 0);
                redrawItem(listitem, 500);
            }
        }
        // The current drop slot is left empty as a gap, and a just-dropped item is hidden while
        // its drop animation plays.
        if(!isDropSlot && state_details.getState("just_added") != 1)
        {
            Rect main_rect_source = new Rect(0, 0, position.width(), position.height());
            if(listitem instanceof LaunchableApp)
            {
                LaunchableApp app = (LaunchableApp) listitem;
                // With creating_folder set, the app morphs toward a folder icon, and the dragged
                // icon's bitmap flies in from where the folder hover began. That point is
                // converted into this icon's local coordinates.
                if(state_details.getState("creating_folder") == 1)
                {
                    float fraction = state_details.getAnimator("creating_folder").getAnimatedFraction();
                    Bitmap bmp_to_add = null;
                    Rect bmp_to_add_start_rect = null;
                    if(current_drag_drop_interaction != null)
                    {
                        bmp_to_add = current_drag_drop_interaction.getCachedBaseIcon();
                        if(bmp_to_add != null && folder_create_touch_point != null)
                        {
                            bmp_to_add_start_rect = new Rect(folder_create_touch_point);
                            bmp_to_add_start_rect.offset(-position.left, -position.top);
                        }
                    }
                    LaunchableIconRenderer.renderAppToFolderIcon(getContext(), canvas, app, main_rect_source, fraction, bmp_to_add, bmp_to_add_start_rect);
                }
                else
                {
                    // With the flag cleared but an animator still present, for example while it
                    // reverses after a cancelled hover, the morph plays without the flying bitmap.
                    ValueAnimator creating_folder_anim = state_details.getAnimator("creating_folder");
                    if(creating_folder_anim != null)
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
            else if(listitem instanceof LaunchableFolder)
            {
                LaunchableFolder folder = (LaunchableFolder) listitem;
                // Folders follow the same three cases, but render an app being inserted into an
                // existing folder.
                if(state_details.getState("creating_folder") == 1)
                {
                    float fraction = state_details.getAnimator("creating_folder").getAnimatedFraction();
                    Bitmap dragging_icon = null;
                    Rect bmp_to_add_start_rect = null;
                    if(current_drag_drop_interaction != null)
                    {
                        dragging_icon = current_drag_drop_interaction.getCachedBaseIcon();
                        if(dragging_icon != null && folder_create_touch_point != null)
                        {
                            bmp_to_add_start_rect = new Rect(folder_create_touch_point);
                            bmp_to_add_start_rect.offset((-position.left), (-position.top));
                        }
                    }
                    LaunchableIconRenderer.renderInsertingIntoFolderIcon(getContext(), canvas, folder, main_rect_source, fraction, dragging_icon, bmp_to_add_start_rect);
                }
                else
                {
                    if(state_details.getAnimator("creating_folder") != null)
                    {
                        float fraction = state_details.getAnimator("creating_folder").getAnimatedFraction();
                        LaunchableIconRenderer.renderInsertingIntoFolderIcon(getContext(), canvas, folder, main_rect_source, fraction, null, null);
                    }
                    else
                    {
                        LaunchableIconRenderer.renderBasicFolderIcon(getContext(), canvas, (LaunchableFolder) listitem, main_rect_source);
                    }
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The highlight is drawn first so icons appear on top of it.
        draw_onDrawHighlight(canvas);
        if(listitems != null)
        {
            int len = app_anim_positions.size();
            for(int i = 0; i < len; i++)
            {
                // The list and position array can briefly differ in length between a list edit and
                // a recalculation, so indexes without an item are skipped.
                if((listitems.size() - 1) >= i)
                {
                    IconGrid.ListItem listitem = listitems.get(i);
                    Rect position = app_anim_positions.get(i).current;
                    canvas.save();
                    // The scroll offset and the animated current rect are applied per item and
                    // undone by restore.
                    canvas.translate(this.scroll_getScrollPosition(), 0);
                    canvas.translate(position.left, position.top);
                    draw_onDrawItemIcon(canvas, listitem, position, droptarget_current_drop_slot == i, droptarget_current_folder_slot == i);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Returns true on ACTION_DOWN only when an icon is under the finger. Otherwise Android sends
     * no further events of that gesture here, so both scrolling and pickup begin only from a touch
     * on an icon.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        boolean r = false;
        if(enabled && e != null)
        {
            // Stored on every event so a completed pickup can start from the latest finger
            // position.
            last_touch_point.x = (int) e.getX();
            last_touch_point.y = (int) e.getY();

            switch(e.getAction() & MotionEvent.ACTION_MASK)
            {
                // Check for a potential list item touch
                case MotionEvent.ACTION_DOWN:
                    first_touch_point = new Point(last_touch_point);
                    list_item_touched = lookup_getAppAtPoint(last_touch_point);
                    if(list_item_touched != null)
                    {
                        dragsource_startDrag(list_item_touched);
                        // Syncs the scroller with the current offset before the gesture it is
                        // about to track.
                        this.scroller.setCurrentPositions(scroll_getScrollPosition(), 0);
                        r = true;
                    }
                    break;
                // If the user is still down then compare against the tolerance, if this falls then cancel the drag
                case MotionEvent.ACTION_MOVE:
                    // For example, with a tolerance of 15 px, moving 16 px on either axis cancels
                    // the pickup, leaving the gesture to the scroller.
                    if(Math.abs(first_touch_point.x - last_touch_point.x) > CANCEL_DRAG_TOLERANCE || Math.abs(first_touch_point.y - last_touch_point.y) > CANCEL_DRAG_TOLERANCE)
                    {
                        // Cancel just the touch
                        dragsource_stopDrag(list_item_touched);
                        list_item_touched = null;
                    }
                    r = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A completed pickup sends this cancel itself when the drag takes the touch
                    // stream, so only a pickup still pending is stopped.
                    if(drag_pickup_token != null && !drag_pickup_token.isComplete())
                        dragsource_stopDrag(list_item_touched);
                    list_item_touched = null;
                    break;
                // A tap launches only when the release hits the same item that was pressed. The
                // pickup is stopped either way.
                case MotionEvent.ACTION_UP:
                    Point touch_point = new Point((int) e.getX(), (int) e.getY());
                    IconGrid.ListItem item_up = lookup_getAppAtPoint(touch_point);
                    if(list_item_touched != null && item_up != null && item_up == list_item_touched)
                        listitems_onListItemTouched(list_item_touched, touch_point);
                    // If the drag wasn't cancelled before stop it here
                    dragsource_stopDrag(list_item_touched);
                    list_item_touched = null;
                    break;
            }

            // The scroller sees every event this view receives, after the pickup logic above.
            scroller.onTouchEvent(e);
        }

        return r;
    }

    /**
     * An app is launched only if it has a launch intent. It first gets the touching flag for the
     * tap background, then the catalogue launch with the touch point and its resting rect. A
     * folder is marked open and reported to the listener.
     */
    private void listitems_onListItemTouched(IconGrid.ListItem item, Point touch_point)
    {
        if(item instanceof LaunchableApp)
        {
            LaunchableApp app = (LaunchableApp) item;
            if(app.hasLaunchIntent())
            {
                UniversalClick.get().click();

                IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(item);
                state_details.updateState("touching", 1);
                redrawItem(item);

                LaunchableCatalogue.get(getContext()).launch(app, this, touch_point, lookup_getItemPosition(app));
            }
        }
        // If it is a folder then open the folder.
        else if(item instanceof LaunchableFolder)
        {
            UniversalClick.get().click();

            LaunchableFolder folder = (LaunchableFolder) item;
            folder.setIsOpen(true);
            dispatchOnFolderOpened(folder);
        }
    }

    /**
     * Each layout re-registers if needed, rescales scroller speeds from ICON_DRAW_SIZE, rebuilds
     * the highlight gradient for the new size, and recomputes item positions.
     */
    @Override
    protected void onLayout(boolean v, int l, int t, int r, int b)
    {
        droptarget_initAsDropTarget();

        // Recalculate scroller properties
        float bounce_back_x = ICON_DRAW_SIZE*1000f / 100f;
        this.scroller.setBounceBackSpeed(bounce_back_x, 0);
        this.scroller.setSnapToSpeeds(ICON_DRAW_SIZE, 0);

        last_custom_width = r - l;
        last_custom_height = b - t;

        float width = last_custom_width;
        float height = last_custom_height;

        // For example, 600 by 100 gives (600 / 100) * 0.65 = 3.9. The gradient centre is the
        // bottom middle with radius equal to the height.
        highlight_scale_factor.x = (width / height)*0.65f;
        highlight_center_point.x = width*0.5f;
        highlight_center_point.y = height;
        int[] colours = new int[]{0x8833B5E5, 0x4433B5E5, 0x33B5E5, 0x33B5E5};
        float[] positions = new float[]{0f, 0.4f, 0.8f, 1f};
        highlight_paint.setShader(new RadialGradient(highlight_center_point.x, highlight_center_point.y, height, colours, positions, Shader.TileMode.CLAMP));
        draw_calculateListItemPositions();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        droptarget_initAsDropTarget();
    }

    /**
     * Walks up the parents to the first ChameleonRootView and asks it for its renderer. It returns
     * null when there is no such ancestor, for example before the view is attached.
     */
    private DragRenderer lookup_getDragRenderer()
    {
        DragRenderer r = null;
        ViewParent root = this.getParent();

        while(root != null)
        {
            if(!(root instanceof ChameleonRootView))
            {
                root = root.getParent();
            }
            else
            {
                ChameleonRootView chameleon_root = (ChameleonRootView) root;
                if(chameleon_root != null)
                {
                    r = chameleon_root.getDragRenderer();
                }
                break;
            }
        }

        return r;
    }

    private void listitems_removeListenersFromAllItems()
    {
        if(listitems != null && listitems.size() > 0)
        {
            for(IconGrid.ListItem app : listitems)
            {
                if(app instanceof IconGrid.StateChangeableListItem)
                    ((IconGrid.StateChangeableListItem)app).removeStateChangeListener(list_item_listener);
            }
        }
    }

    private void listitems_applyListenersToAllItems()
    {
        if(listitems != null && listitems.size() > 0)
        {
            for(IconGrid.ListItem app : listitems)
            {
                if(app instanceof IconGrid.StateChangeableListItem)
                    ((IconGrid.StateChangeableListItem)app).addStateChangeListener(list_item_listener);
            }
        }
    }

    /**
     * Rebuilds the same list object keeping the first of each equal group in order, for example
     * [A, B, A, C] becomes [A, B, C]. It is quadratic in the list size.
     */
    private void listitems_filterListItemsForDuplicates()
    {
        ArrayList<IconGrid.ListItem> source_items = new ArrayList<IconGrid.ListItem>(listitems);
        listitems.clear();

        int source_size = source_items.size();
        for(int i = 0; i < source_size; i++)
        {
            IconGrid.ListItem source_app = source_items.get(i);
            boolean duplicate = false;
            int final_size = listitems.size();

            for(int j = 0; j < final_size; j++)
            {
                IconGrid.ListItem final_app = listitems.get(j);
                if(final_app.equals(source_app))
                {
                    duplicate = true;
                    break;
                }
            }
            if(!duplicate)
                listitems.add(source_app);
        }

        source_items.clear();
    }

    public void setDashboard(Dashboard dashboard)
    {
        this.dashboard = dashboard;
        // The dashboard's app tray list is handed over directly and is then edited in place by
        // this view.
        setListItems(dashboard.getAppTrayApps());
    }

    /**
     * Old state details and listeners are released before the swap, so the outgoing items stop
     * calling back. A null list is allowed: it leaves an empty layout.
     */
    public void setListItems(List<IconGrid.ListItem> new_items)
    {
        statedetails_clear();
        listitems_removeListenersFromAllItems();
        listitems = new_items;
        if(listitems != null)
        {
            // Remove any duplicates
            listitems_filterListItemsForDuplicates();
            listitems_applyListenersToAllItems();
            // Listeners are attached before the catalogue removes invalid applications from the
            // same list.
            LaunchableCatalogue.get().removeInvalidApplications(new_items);
        }
        draw_calculateListItemPositions();
        invalidate();
    }

    /**
     * Inserts at an index that must be within 0 to size. The position animator is then cancelled
     * and ended rather than started.
     */
    public void addListItem(IconGrid.ListItem item, int index)
    {
        if(listitems != null)
        {
            if(item instanceof IconGrid.StateChangeableListItem)
                ((IconGrid.StateChangeableListItem)item).addStateChangeListener(list_item_listener);
            listitems.add(index, item);
            draw_calculateListItemPositions();
            if(this.app_position_animator != null)
            {
                this.app_position_animator.cancel();
                this.app_position_animator.end();
            }
        }
    }

    public void setFolderIsOpen(boolean value)
    {
        folder_is_open = value;
        invalidate();
    }

    @Override
    public void setEnabled(boolean value)
    {
        enabled = value;
    }

    /**
     * Positions are recalculated only when the catalogue reports it removed something.
     */
    public void refreshListItems()
    {
        if(listitems != null && listitems.size() > 0)
        {
            boolean removed = LaunchableCatalogue.get().removeInvalidApplications(listitems);
            if(removed)
            {
                draw_calculateListItemPositions();
                if(this.app_position_animator != null)
                {
                    this.app_position_animator.cancel();
                    this.app_position_animator.end();
                }
            }
        }
    }

    @Override
    public void redrawItem(IconGrid.ListItem item)
    {
        redrawItem(item, 0);
    }

    /**
     * Invalidates the whole view whatever the item. A non-zero delay posts a DelayRedrawRunnable
     * on the handler created in init.
     */
    public void redrawItem(IconGrid.ListItem item, int millseconds_later)
    {
        if(millseconds_later == 0)
            invalidate();
        else
            this.handler.postDelayed(new DelayRedrawRunnable(item), millseconds_later);
    }

    /**
     * Cancels and detaches the animators, unhooks listeners and drops every reference. Pending
     * folder commits are removed before the handler is nulled. Most methods dereference these
     * fields, so the view must not be laid out, drawn or touched afterwards.
     */
    public void destroy()
    {
        if(this.app_position_animator != null)
        {
            this.app_position_animator.cancel();
            this.app_position_animator.removeAllListeners();
            this.app_position_animator.removeAllUpdateListeners();
            this.app_position_animator = null;
        }
        if(this.app_scale_animator != null)
        {
            this.app_scale_animator.cancel();
            this.app_scale_animator.removeAllListeners();
            this.app_scale_animator.removeAllUpdateListeners();
            this.app_scale_animator = null;
        }
        if(this.highlight_animator != null)
        {
            this.highlight_animator.cancel();
            this.highlight_animator.removeAllListeners();
            this.highlight_animator.removeAllUpdateListeners();
            this.highlight_animator = null;
        }
        if(listitems != null)
        {
            listitems_removeListenersFromAllItems();
            listitems.clear();
            listitems = null;
        }
        if(this.handler != null)
        {
            droptarget_clearCommitPotentialFolderSlot();
            this.handler = null;
        }
        if(this.scroller != null)
        {
            this.scroller.destroy();
            this.scroller = null;
        }
        if(this.app_anim_positions != null)
        {
            this.app_anim_positions.clear();
            this.app_anim_positions = null;
        }
        if(this.previous_app_anim_positions != null)
        {
            this.previous_app_anim_positions.clear();
            this.previous_app_anim_positions = null;
        }

        this.list_item_touched = null;
        this.droptarget_dragging_list_item = null;
        this.listener = null;
    }

    /**
     * start is where the icon was drawn before the list change, target is its new resting slot,
     * and current is the frame being drawn. current_start is the origin of the running slide.
     */
    private class AnimPosition
    {
        public Rect start, current, current_start, target;

        public AnimPosition(Rect start)
        {
            this.start = new Rect(start);
            this.current = new Rect(start);
            this.current_start = new Rect(start);
            this.target = new Rect(start);
        }

        /**
         * Moves start, current and current_start together to the old on-screen rect. target keeps
         * the new slot, so the next animator run slides from old to new.
         */
        public void updateStart(Rect start)
        {
            this.start.set(start);
            this.current.set(start);
            this.current_start.set(start);
        }

        public void updateTarget(Rect start)
        {
            this.target.set(start);
        }

        public void updateTarget(int x, int y)
        {
            this.target.offsetTo(x, y);
        }

        public void resetCurrentStart()
        {
            this.current_start.set(start);
        }

        /**
         * Moves by offset only, keeping the size. For example, current_start.left 88 and
         * target.left 10 at fraction 0.5 give 88 + (-78 * 0.5) = 49. An icon already at its target
         * is skipped.
         */
        public void updateCurrent(float fraction)
        {
            if(this.current.left != this.target.left || this.current.top != this.target.top)
            {
                float x_dist = this.target.left - this.current_start.left;
                float y_dist = this.target.top - this.current_start.top;

                this.current.offsetTo(current_start.left + (int) (x_dist * fraction), current_start.top + (int) (y_dist * fraction));
            }
        }
    }

    /**
     * A copy shifted by the scroll offset into view coordinates. A null item yields an empty rect.
     */
    private Rect lookup_getItemPositionCorrectedForScroll(IconGrid.ListItem app_to_find)
    {
        Rect r;

        if(app_to_find != null)
        {
            r = new Rect(lookup_getItemPosition(app_to_find));
            r.offset((int)scroll_getScrollPosition(), 0);
        }
        else
            r = new Rect();

        return r;
    }

    /**
     * Returns the live target rect, not a copy, so callers must not modify it. It is null when the
     * item is absent or positions are gone.
     */
    private Rect lookup_getItemPosition(IconGrid.ListItem app_to_find)
    {
        Rect r = null;
        if(app_anim_positions != null)
        {
            int index = lookup_getAppIndex(app_to_find);
            if(index > -1)
                r = app_anim_positions.get(index).target;
        }
        return r;
    }

    /**
     * Same shift as the item version but by index, which must be a valid position index.
     */
    private Rect lookup_getItemPositionCorrectedForScroll(int index)
    {
        Rect r = new Rect(lookup_getItemPosition(index));
        r.offset((int)scroll_getScrollPosition(), 0);
        return r;
    }

    private Rect lookup_getItemPosition(int index)
    {
        Rect r = null;
        if(app_anim_positions != null && index > -1)
            r = app_anim_positions.get(index).target;
        ;
        return r;
    }

    /**
     * Walks the item positions from the scroll offset until the right edge passes x.
     * Returns -1 if x lies before the first item.
     */
    private int lookup_getClosestIndexAtPoint(int x)
    {
        int r = -1;
        if(app_anim_positions != null)
        {
            int scroll = (int) scroll_getScrollPosition();
            int index = -1;
            int x_cursor = scroll;
            if(x >= app_anim_positions.get(0).target.left)
            {
                // Advances to the first slot whose right edge reaches x. With scroll 0 and slots
                // [10,68] and [88,146], x=100 passes 68 and stops at 146, giving 1. Points past
                // the last slot return the last index.
                while(x_cursor < x && index < (app_anim_positions.size() - 1))
                {
                    index++;
                    Rect app_pos = app_anim_positions.get(index).target;
                    x_cursor = app_pos.right;
                }
            }
            r = index;
        }
        return r;
    }

    /**
     * Hit tests against resting target rects, not animated ones, after removing the scroll offset
     * from x.
     */
    private IconGrid.ListItem lookup_getAppAtPoint(Point point)
    {
        IconGrid.ListItem r = null;
        if(app_anim_positions != null)
        {
            int len = app_anim_positions.size();
            float scroll = scroll_getScrollPosition();

            for(int i = 0; i < len; i++)
            {
                Rect app_pos = app_anim_positions.get(i).target;
                int px = point.x - (int)scroll;
                int py = point.y;
                if(app_pos.contains(px,py))
                {
                    r = listitems.get(i);
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Matches by equals and returns the first hit, or -1 for a null item or null list.
     */
    private int lookup_getAppIndex(IconGrid.ListItem app_to_find)
    {
        if(listitems != null && app_to_find != null)
        {
            for(int i = 0; i < listitems.size(); i++)
            {
                IconGrid.ListItem app = listitems.get(i);
                if(app != null && app.equals(app_to_find))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Animating from the current y value lets a fade reversed midway continue smoothly instead of
     * jumping.
     */
    private void ui_showHighlight(boolean value)
    {
        highlight_animator.cancel();

        if(value)
            highlight_animator.setFloatValues(highlight_scale_factor.y, 1f);
        else
            highlight_animator.setFloatValues(highlight_scale_factor.y, 0f);
        highlight_animator.start();
    }

    /**
     * An existing folder becomes the folder slot immediately. An app only gets a delayed commit.
     * Re-hovering the same slot does nothing, so the 200 ms wait is not restarted; moving to
     * another app cancels the pending commit and posts a new one.
     */
    private void droptarget_slot_setFolderSlot(int slot)
    {
        if(slot > -1 && slot < listitems.size())
        {
            IconGrid.ListItem item_at_slot = listitems.get(slot);
            if(item_at_slot != null && item_at_slot instanceof LaunchableFolder && slot != droptarget_potential_folder_slot)
            {
                // Existing folders are committed straight away
                droptarget_potential_folder_slot = slot;
                droptarget_commit_potential_folder_slot_runnable.run();
            }
            else if(slot != droptarget_potential_folder_slot)
            {
                droptarget_potential_folder_slot = slot;
                // Give it a delay before it is set as as a potential folder slot and we attempt a folder creation
                // Clear if one already exists
                droptarget_clearCommitPotentialFolderSlot();
                Log.d(TAG, "Create a Folder out of this slot!");
                this.handler.postDelayed(droptarget_commit_potential_folder_slot_runnable, FOLDER_CREATION_DELAY);
            }
        }
    }

    /**
     * Makes the hovered slot the folder target, starts its 500 ms overshoot morph, and records
     * where the hover began for the flying icon. The drag icon is hidden unless the target is a
     * folder already holding 3 or more apps; for example, 2 apps hide it and 3 keep it shown.
     */
    private void droptarget_commitPotentialFolderSlot()
    {
        if(droptarget_potential_folder_slot != -1)
        {
            droptarget_current_folder_slot = droptarget_potential_folder_slot;
            app_visibility = 4f;
            droptarget_creating_folder = true;

            boolean should_hide_drag_icon = true;
            // Get the app at the drop slot
            IconGrid.ListItem item = listitems.get(droptarget_current_folder_slot);
            if(item != null)
            {
                IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(item);
                state_details.updateState("creating_folder", 1);
                ValueAnimator folder_anim = new ValueAnimator();
                folder_anim.setDuration(500);
                folder_anim.setFloatValues(0f, 1f);
                folder_anim.setInterpolator(new OvershootInterpolator());
                state_details.updateAnimator("creating_folder", folder_anim);
                Log.d(TAG, "Creating Folder!");
                folder_anim.start();
                if(item instanceof LaunchableFolder)
                {
                    LaunchableFolder folder_info = (LaunchableFolder) item;
                    if(folder_info.getApps().size() >= 3)
                        should_hide_drag_icon = false;
                }
            }

            folder_create_touch_point = last_drag_over_touch_point;
            if(current_drag_drop_interaction != null && should_hide_drag_icon)
                current_drag_drop_interaction.showIcon(false);
            invalidate();
        }
    }

    private void droptarget_clearCommitPotentialFolderSlot()
    {
        this.handler.removeCallbacks(droptarget_commit_potential_folder_slot_runnable);
    }

    /**
     * Undoes any folder preview: the morph is reversed on the item, every folder field is reset,
     * any pending commit is removed and the drag icon is shown again. Each insert-slot change
     * calls this first.
     */
    private void droptarget_slot_clearFolderSlot()
    {
        if(droptarget_current_folder_slot > -1 && listitems != null && droptarget_current_folder_slot <= (listitems.size() - 1))
        {
            IconGrid.ListItem item = listitems.get(droptarget_current_folder_slot);
            if(item != null)
            {
                Log.d(TAG, "AppTray: Clearing Folder Slot:" + item.getLabel());
                IconGrid.ListItemStateDetails state_details = statedetails_getStateDetailsFor(item);
                state_details.updateState("creating_folder", 0);
                ValueAnimator anim = state_details.getAnimator("creating_folder");
                if(anim != null)
                {
                    Log.d(TAG, "AppTray: Clearing Folder Slot: anim out");
                    anim.reverse();
                }
                redrawItem(item);
            }
        }

        droptarget_clearCommitPotentialFolderSlot();
        droptarget_potential_folder_slot = -1;
        droptarget_current_folder_slot = -1;
        app_visibility = 0f;
        droptarget_creating_folder = false;
        if(current_drag_drop_interaction != null)
            current_drag_drop_interaction.showIcon(true);
        invalidate();
    }

    /**
     * Switches the insert slot into the given slot and stops it from being a folder slot
     */
    private void droptarget_slot_setInsertSlot(int slot)
    {
        droptarget_slot_setInsertSlot(slot, false);
    }

    /**
     * Moves the dragged item to the given slot by removing it and re-inserting it, appending when
     * the slot is past the end. Unless forced, a request for the current slot or with no dragged
     * item is ignored. The old slot is kept as previous, so positions can animate from where icons
     * were.
     */
    private void droptarget_slot_setInsertSlot(int slot, boolean force)
    {
        if(!force && (slot == droptarget_current_drop_slot || droptarget_dragging_list_item == null))
            return;

        droptarget_slot_clearFolderSlot();

        // Handle the removal of the potential slot
        droptarget_previous_drop_slot = droptarget_current_drop_slot;
        droptarget_current_drop_slot = slot;
        if(droptarget_previous_drop_slot != droptarget_current_drop_slot || force)
        {
            listitems.remove(droptarget_dragging_list_item);
            droptarget_app_removed = true;
            // Handle the insert of the potential slot if there is one
            if(droptarget_current_drop_slot != -1)
            {
                if(droptarget_current_drop_slot >= listitems.size())
                    listitems.add(droptarget_dragging_list_item);
                else
                    listitems.add(droptarget_current_drop_slot, droptarget_dragging_list_item);
                droptarget_app_removed = false;
            }
            else if(droptarget_previous_drop_slot != -1)
            {
                app_scale = 1;
                app_scale_animator.cancel();
                app_scale_animator.setFloatValues(1f, 0f);
                app_scale_animator.start();
                if(droptarget_dragging_list_item instanceof IconGrid.StateChangeableListItem)
                    ((IconGrid.StateChangeableListItem)droptarget_dragging_list_item).removeStateChangeListener(list_item_listener);
            }

            draw_calculateListItemPositions();
            app_position_animator.cancel();
            app_position_animator.start();
        }
    }

    /**
     * Clears slot bookkeeping without touching the list, which is how a drop keeps the item it
     * just placed.
     */
    private void droptarget_slot_resetInsertSlot()
    {
        droptarget_slot_clearFolderSlot();
        droptarget_current_drop_slot = -1;
        droptarget_previous_drop_slot = -1;
        droptarget_potential_folder_slot = -1;
    }

    /**
     * Takes the dragged item, and its state details, out of the list entirely. When it held a
     * slot, the shrink runs and the model removal is deferred through
     * pending_drop_remove_formodel.
     */
    private void droptarget_slot_clearInsertSlot()
    {
        droptarget_slot_clearFolderSlot();

        // Handle the removal of the potential slot
        droptarget_previous_drop_slot = droptarget_current_drop_slot;
        droptarget_current_drop_slot = -1;
        Log.d(TAG, "App Tray Dropping: 4:" + droptarget_dragging_list_item);
        if(droptarget_dragging_list_item != null && listitems.contains(droptarget_dragging_list_item))
        {
            statedetails_removeStateDetailsFor(droptarget_dragging_list_item);
            listitems.remove(droptarget_dragging_list_item);
            droptarget_app_removed = true;
        }
        // Handle the insert of the potential slot if there is one
        if(droptarget_current_drop_slot != -1)
        {
            if(droptarget_current_drop_slot >= listitems.size())
                listitems.add(droptarget_dragging_list_item);
            else
                listitems.add(droptarget_current_drop_slot, droptarget_dragging_list_item);
            droptarget_app_removed = false;
        }
        else if(droptarget_previous_drop_slot != -1)
        {
            app_scale = 1;
            app_scale_animator.cancel();
            app_scale_animator.setFloatValues(1f, 0f);
            app_scale_animator.start();
            if(droptarget_dragging_list_item instanceof IconGrid.StateChangeableListItem)
                ((IconGrid.StateChangeableListItem)droptarget_dragging_list_item).removeStateChangeListener(list_item_listener);
            pending_drop_remove_formodel = true;
        }

        draw_calculateListItemPositions();
        app_position_animator.cancel();
        app_position_animator.start();
    }

    /**
     * true removes the hover preview from the list and false keeps it. The dragged item reference
     * is cleared last because clearInsertSlot still needs it.
     */
    private void droptarget_reset(boolean clearinsert)
    {
        droptarget_item_added = false;
        droptarget_added_duplicate = false;
        droptarget_app_removed = false;
        if(clearinsert)
            droptarget_slot_clearInsertSlot();
        else
            droptarget_slot_resetInsertSlot();
        droptarget_dragging_list_item = null;
        droptarget_item_existed_before_drag = false;
    }

    /**
     * Uses equals, so a different object equal to a listed item counts as present.
     */
    private boolean listitems_alreadyContains(IconGrid.ListItem item)
    {
        for(IconGrid.ListItem app : listitems)
        {
            if(app.equals(item))
                return true;
        }
        return false;
    }



    /**
     * Rebuilds every resting rect left to right and picks each icon's start from the previous
     * snapshot. The count of slots that fit uses the pitch ICON_DRAW_SIZE + ICON_SPACING, strictly
     * below the width. For example, width 400 and pitch 78 fit 78, 156, 234, 312, 390, so 5 slots.
     */
    private void draw_calculateListItemPositions()
    {
        if(previous_app_anim_positions == null)
            previous_app_anim_positions = new ArrayList<AnimPosition>();
        previous_app_anim_positions.clear();
        previous_app_anim_positions.addAll(app_anim_positions);

        app_anim_positions.clear();
        int width = last_custom_width;
        int size_check_width_inc = 0;
        int visible_slots_x = 0;

        while(size_check_width_inc < width)
        {
            int proposed_new_width = size_check_width_inc + ICON_DRAW_SIZE + ICON_SPACING;
            if(proposed_new_width < width)
            {
                size_check_width_inc = proposed_new_width;
                visible_slots_x++;
            }
            else
                break;
        }

        // At least one slot, even when the view is narrower than a single icon.
        visible_slots_x = Math.max(1, visible_slots_x);

        if(listitems != null)
        {
            //So it looks best if there are too many we need to cap it

            int slots = Math.min(visible_slots_x, listitems.size());

            // Centres the row when it fits. For example, 3 items: 78 * 3 - 20 = 214 wide, padding
            // round(0.5 * 186) = 93. With more items than visible slots, the row starts at half a
            // spacing and scrolls.
            int content_width = ((ICON_DRAW_SIZE + ICON_SPACING) * slots) - (ICON_SPACING);
            int center_padding = Math.round(0.5f*(width - content_width));

            if(center_padding < 0 || listitems.size() > visible_slots_x)
                center_padding = ICON_SPACING / 2;

            int x_cursor = center_padding;
            // Centres icons vertically within ChameleonRootView.SHELF_HEIGHT, not the view's
            // measured height.
            int y_cursor = Math.round(0.5f * (ChameleonRootView.SHELF_HEIGHT - ICON_DRAW_SIZE ));
            int previous_index_to_use = 0;

            for(int i = 0; i < listitems.size(); i++)
            {
                AnimPosition position = new AnimPosition(new Rect(x_cursor, y_cursor,  x_cursor + ICON_DRAW_SIZE, y_cursor + ICON_DRAW_SIZE));

                // Chooses which old position each icon starts from. After an insert (previous -1),
                // items past the new slot take the old index one lower, and the inserted item
                // starts at its own slot. After a removal (current -1), items at or past the old
                // slot take the next old index.
                previous_index_to_use = i;
                if(droptarget_previous_drop_slot == -1 && droptarget_current_drop_slot != -1)
                {
                    if(i > droptarget_current_drop_slot)
                        previous_index_to_use--;

                    if(i != droptarget_current_drop_slot)
                    {
                        previous_index_to_use = Math.max(0, previous_index_to_use);
                        if(this.previous_app_anim_positions.size() > 0)
                        {
                            if(previous_index_to_use < previous_app_anim_positions.size())
                                position.updateStart(previous_app_anim_positions.get(previous_index_to_use).current);
                        }
                    }
                }
                else if(droptarget_previous_drop_slot != -1 && droptarget_current_drop_slot == -1)
                {
                    if(i >= droptarget_previous_drop_slot)
                        previous_index_to_use++;
                    previous_index_to_use = Math.min(previous_app_anim_positions.size() - 1, previous_index_to_use);
                    if(this.previous_app_anim_positions.size() > 0)
                    {
                        if(previous_index_to_use < previous_app_anim_positions.size())
                            position.updateStart(previous_app_anim_positions.get(previous_index_to_use).current);
                    }
                }
                else if(droptarget_previous_drop_slot != droptarget_current_drop_slot)
                {
                    int difference = Math.abs(droptarget_previous_drop_slot - droptarget_current_drop_slot);
                    if(difference == 1)
                    {
                        if(i == droptarget_previous_drop_slot)
                        {
                            previous_index_to_use = droptarget_current_drop_slot;
                        }
                        else if(i == droptarget_current_drop_slot)
                        {
                            previous_index_to_use = droptarget_previous_drop_slot;
                        }
                    }
                    else
                    {
                        // i == current drop
                        if(i == droptarget_current_drop_slot)
                            previous_index_to_use = droptarget_previous_drop_slot;
                        else
                        {
                            if(droptarget_current_drop_slot < droptarget_previous_drop_slot)
                            {
                                if(i > droptarget_current_drop_slot && i <= droptarget_previous_drop_slot)
                                    previous_index_to_use--;
                            }
                            else
                            {
                                if(i >= droptarget_previous_drop_slot && i < droptarget_current_drop_slot)
                                    previous_index_to_use++;
                            }
                        }
                    }
                    if(previous_app_anim_positions.size() > 0)
                        position.updateStart(previous_app_anim_positions.get(Math.min(previous_app_anim_positions.size() - 1, Math.max(0, previous_index_to_use))).current);
                }
                app_anim_positions.add(position);
                x_cursor += ICON_DRAW_SIZE + ICON_SPACING;
            }
        }

        // Limits depend on the item count, so they are refreshed after every rebuild.
        scroll_calculateLimits();
    }

    private float scroll_getScrollPosition()
    {
        return scroll_position;
    }

    private void scroll_setScrollPosition(float value)
    {
        this.scroll_position = value;
        invalidate();
    }

    /**
     * Content wider than the view allows scrolling left by the excess. For example, 7 items * 78 =
     * 546 in a 400 wide view gives a minimum of -146 and a maximum of 0. If the list shrank below
     * the current offset, the scroller is sent to the new minimum.
     */
    private void scroll_calculateLimits()
    {
        int available_width = last_custom_width;
        int used_width = app_anim_positions.size() * (ICON_DRAW_SIZE + ICON_SPACING);
        float scroll_min_x = 0;
        float scroll_max_x = 0;

        if(available_width < used_width)
            scroll_min_x = (available_width - used_width);

        this.scroller.setScrollableLimits(scroll_min_x, scroll_max_x);
        if(scroll_getScrollPosition() < scroll_min_x)
            this.scroller.scrollToX(scroll_min_x, false);
    }

    public void setListener(Listener value)
    {
        listener = value;
    }

    /**
     * Fired when a tap opens a folder. With no listener set, the open flag on the folder is the
     * only effect.
     */
    private void dispatchOnFolderOpened(LaunchableFolder folder)
    {
        if(listener != null)
            listener.onFolderOpened(folder);
    }

    /**
     * Never returns null: details are created on first request and stored, so callers can use the
     * result directly.
     */
    @Override
    public IconGrid.ListItemStateDetails statedetails_getStateDetailsFor(IconGrid.ListItem item)
    {
        if(item_states == null)
            item_states = new HashMap<IconGrid.ListItem, IconGrid.ListItemStateDetails>();
        if(item_states.containsKey(item))
            return item_states.get(item);
        else
        {
            IconGrid.ListItemStateDetails r = new IconGrid.ListItemStateDetails(item, this);
            item_states.put(item, r);
            return r;
        }
    }

    @Override
    public void statedetails_removeStateDetailsFor(IconGrid.ListItem item)
    {
        if(item_states == null)
            item_states = new HashMap<IconGrid.ListItem, IconGrid.ListItemStateDetails>();
        if(item_states.containsKey(item))
            item_states.remove(item);
    }


    /**
     * Each details object is cleared before the map is emptied, so animators held by old items are
     * released too.
     */
    @Override
    public void statedetails_clear()
    {
        if(item_states != null)
        {
            Collection<IconGrid.ListItemStateDetails> details = item_states.values();
            for(IconGrid.ListItemStateDetails feature_details : details)
            {
                feature_details.clear();
            }
            item_states.clear();
        }
    }

    /**
     * The interaction for drags picked up from this shelf. It remembers the list index of the
     * pickup, so onItemInfo puts the item back there before the base handling runs.
     */
    protected class LaunchableShelfViewDragInteraction extends LaunchableItemDragDropInteraction
    {
        private int pickuplistindex = -1;

        public LaunchableShelfViewDragInteraction(DragDropInteraction.DraggableItem item, DragDropInteraction.DragSource drag_source, Rect pickup_home_rect, Point touch_start_point)
        {
            super(item, drag_source, pickup_home_rect, touch_start_point);
        }

        /**
         * The cast holds because dragsource_onListItemPickup constructs this interaction with this
         * view as its drag source.
         */
        protected LaunchableAppShelfView getShelfView()
        {
            return (LaunchableAppShelfView) getDragSource();
        }

        public void setPickupListIndex(int index)
        {
            pickuplistindex = index;
        }

        @Override
        protected void onItemInfo()
        {
            if(pickuplistindex > -1)
                getShelfView().addListItem(getItem(), pickuplistindex);
            super.onItemInfo();
        }

        @Override
        protected void onItemDelete()
        {
            super.onItemDelete();
        }
    }

    /**
     * Posted by redrawItem with a delay. Exceptions from the redraw are printed rather than
     * thrown, and the item reference is dropped after one run.
     */
    private class DelayRedrawRunnable implements Runnable
    {
        private IconGrid.ListItem item;

        public DelayRedrawRunnable(IconGrid.ListItem item)
        {
            this.item = item;
        }

        @Override
        public void run()
        {
            try
            {
                redrawItem(item, 0);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            item = null;
        }
    }

    /**
     * Receives the folder a tap has just marked open.
     */
    public interface Listener
    {
        void onFolderOpened(LaunchableFolder folder);
    }
}
