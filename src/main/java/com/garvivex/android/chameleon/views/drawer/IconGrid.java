/*
 * Shows list items as icons in a grid of equal slot rects and spreads them over child Page views,
 * one page per screenful of slots, with each group of items starting on its own page. Setting
 * items or groups, or a layout change, runs grid_generate: it computes the slot rects from
 * layout_settings and the view size (cached per size), adds or removes pages, gives each page a
 * copy of its slice of items, and places each page at its page offset. Every page shares the one
 * grid_positions list and calls back into the grid to draw each slot and icon; by default that is
 * a title under a centred bitmap. Touches are mapped to a slot on the current page to raise the
 * touched, clicked and released hooks, and to request a drag pickup from the DragRenderer found up
 * the parent chain, while a scroller moves the pages and snaps them to whole-page offsets.
 * Per-item states and animators live in ListItemStateDetails, whose animators redraw just their
 * own item on each frame.
 */
package com.garvivex.android.chameleon.views.drawer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.launchable.LaunchableShortcutInstance;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.dragging2.DefaultAnimatedDragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragRenderer;
import com.garvivex.android.utils.RectUtils;
import com.garvivex.android.view.GarvivexViewScroller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class IconGrid extends ViewGroup implements DragDropInteraction.DropTarget, DragDropInteraction.DragSource, ListItemStateDetailsRenderer
{
    /**
     * Read by the field initializers of GridLayoutSettings, so its value at the moment a settings
     * object is constructed is copied in; assigning it later does not change settings that already
     * exist.
     */
    public static int ICON_DRAW_SIZE;
    public static final int ICON_DRAW_SIZE_SMALL_DIP = 58;
    public static final int ICON_DRAW_SIZE_LARGE_DIP = 58;
    public static final int ICON_DRAW_SIZE_PHONE_DIP = 48;
    /**
     * Shared by every grid and used for each icon bitmap, with antialiasing and bitmap filtering.
     */
    private static Paint DEFAULT_ICON_PAINT = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
    /**
     * Created by the first init() and shared by all grids afterwards. The label drawing sets or
     * clears its shader before every drawText, so a fade left from one label never carries over to
     * the next.
     */
    private static Paint DEFAULT_ICON_TITLE_PAINT;


    /**
     * Anything the grid can show: getLabel is drawn as the title, and getSizedIcon is asked for a
     * bitmap at the configured icon width and height with use_cache true.
     */
    public static interface ListItem
    {

        public String getLabel();

        public Bitmap getSizedIcon( Context context, int width, int height, boolean use_cache );

        public JSONObject toJSON();

    }

    public static interface StateChangeableListItemListener
    {
        public void onStateChanged(StateChangeableListItem item);
    }

    /**
     * The grid adds its single list_item_listener to every item of this kind while the item is in
     * one of its groups, so state changes reach listitems_onStateChange.
     */
    public static interface StateChangeableListItem extends ListItem
    {
        public void addStateChangeListener( StateChangeableListItemListener listener );
        public void removeStateChangeListener( StateChangeableListItemListener listener );
    }

    /**
     * Code tests for HORIZONTAL first and handles any other value as vertical when it sets up the
     * scroller and places pages. The touch hit test checks HORIZONTAL and VERTICAL by name, so
     * with BOTH that test never passes.
     */
    public static enum ScrollDirection
    {

        HORIZONTAL,
        VERTICAL,
        BOTH;
    }

    /**
     * Returned by scroll_getDirection; a subclass chooses its direction by overriding that method.
     */
    private static ScrollDirection DEFAULT_SCROLL_DIRECTION = ScrollDirection.HORIZONTAL;

    /**
     * Plain mutable settings that the grid_measure_* and drawicon_* methods read. A change to slot
     * layout only shows after the next grid_generate, while title and icon-size settings are read
     * on every draw.
     */
    public static class GridLayoutSettings
    {

        /**
         * Zero means no cap; a positive value caps the column or row count computed from the
         * available space.
         */
        public int max_columns = 0;
        public int max_rows = 0;

        /**
         * Added on each side of a slot to make the padded cell, whose width and height are the
         * step from one slot to the next. With slot 87 and padding 2, the cell is 91.
         */
        public int slot_padding_horizontal = ChameleonActivity.convertFromDipToPixels( 2 );
        public int slot_padding_vertical = ChameleonActivity.convertFromDipToPixels( 2 );
        /**
         * When true, the space left over after whole cells are counted is spread evenly by
         * widening or heightening every cell.
         */
        public boolean optimize_padding_horizontal = true;
        public boolean optimize_padding_vertical = true;

        /**
         * When true, the label sits at the bottom of the slot and the icon is centred in the
         * height that remains.
         */
        public boolean display_titles = true;
        public boolean allow_multiline_titles = false;

        /**
         * Size of the bitmap requested from each item and drawn inside its slot.
         */
        public int icon_draw_width = ICON_DRAW_SIZE;
        public int icon_draw_height = ICON_DRAW_SIZE;

        /**
         * Inset from the view edges before columns and rows are counted; the centring flags can
         * replace it with a computed inset.
         */
        public int grid_padding_horizontal = ChameleonActivity.convertFromDipToPixels( 10 );
        public int grid_padding_vertical = ChameleonActivity.convertFromDipToPixels( 10 );
        public boolean center_grid_padding_horizontal = false;
        public boolean center_grid_padding_vertical = false;
        
        /**
         * Size of each grid position rect. It is set once, in the constructor, from
         * icon_draw_width, so changing icon_draw_width afterwards leaves these values as they
         * were.
         */
        public int slot_width;
        public int slot_height;

        public GridLayoutSettings()
        {

            // The result is truncated: an icon width of 58 gives 87, and 48 gives 72. The slot is
            // square.
            slot_width = (int)( icon_draw_width * 1.50f );
            slot_height = slot_width;
        }

    }

    /**
     * Replaced as a whole by setGridLayoutSettings; init() installs a fresh default object.
     */
    private GridLayoutSettings layout_settings;


    public interface GroupListener
    {
        public void onGroupChanged(Group group);
    }

    /**
     * A named run of items. Pages are assigned to groups in list order and each group starts on a
     * new page; the id is compared with contentEquals when looking a group up.
     */
    public static class Group
    {
        public String id = "default";
        /**
         * Kept by reference. grid_generate copies slices of it into pages, so edits to this list
         * only appear after the grid is generated again, for example through updateGroup.
         */
        public List<? extends ListItem> list_items;

        public Group(String id,List<? extends ListItem> list_items)
        {
            this.id = id;
            setListItems( list_items );
        }

        public void setListItems(List<? extends ListItem> list_items)
        {
            this.list_items = list_items;
        }

        /**
         * Returns ceil(items / slots per page) and never less than 1, so a null or empty group
         * still gets one page. Example: 25 items with 12 positions gives ceil(2.08) = 3.
         * grid_generate only calls this once grid_positions holds at least one slot.
         */
        public int getPagesNeeded(List<Rect> grid_positions)
        {
            int r = 0;

            if(list_items != null)
            {
                r = (int)FloatMath.ceil( list_items.size() / (float)grid_positions.size() );
            }

            if(r <=0 )
            {
                r = 1;
            }

            return r;
        }

    }

    /**
     * Passed to onAfterDrawDefaultIcon with the icon rect in slot-local coordinates. The drawing
     * code here fills only icon_rect.
     */
    protected class DefaultIconDrawDetails
    {
        public Rect icon_rect;
        public Rect label_rect;

        public DefaultIconDrawDetails(Rect icon_rect)
        {
            this.icon_rect = icon_rect;
        }

        public DefaultIconDrawDetails(Rect icon_rect, Rect label_rect)
        {
            this.icon_rect = icon_rect;
            this.label_rect = label_rect;
        }
    }



    /**
     * Told when the group of the current page changes, whether through scrolling or pages_goTo.
     */
    private GroupListener grouplistener;
    private ArrayList<Group> groups;
    /**
     * Group of the page at current_page, compared by identity to decide when to notify
     * grouplistener.
     */
    private Group current_group;

    public IconGrid(Context context)
    {

        super( context );
        init();
    }

    public IconGrid(Context context, AttributeSet attrs)
    {

        super( context, attrs );
        init();
    }

    public IconGrid(Context context, AttributeSet attrs, int defStyle)
    {

        super( context, attrs, defStyle );
        init();
    }


    public void setGridLayoutSettings(GridLayoutSettings layout_settings)
    {
        this.layout_settings = layout_settings;
    }

    public GridLayoutSettings getGridLayoutSettings()
    {

        return layout_settings;
    }

    /**
     * Replaces everything with a single group "default". Any exception raised while clearing or
     * rebuilding is printed and swallowed, and the scroller limits are still recomputed from the
     * new page count.
     */
    public void setListItems(ArrayList<? extends ListItem> items)
    {

        try
        {
            statedetails_clear();
            setGroups(new Group("default",items));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        scroll_updateValues();
    }

    //STATE DETAILS STUFF

    private HashMap<ListItem, ListItemStateDetails> item_states;

    /**
     * Never returns null. It creates the map and the entry on first request and keeps one details
     * object per item key, found through the item's equals and hashCode, until the details are
     * cleared or removed.
     */
    @Override
    public ListItemStateDetails statedetails_getStateDetailsFor(ListItem item)
    {

        if ( item_states == null )
        {
            item_states = new HashMap<ListItem, ListItemStateDetails>();
        }

        ListItemStateDetails r;
        if ( item_states.containsKey( item ) )
        {
            r = item_states.get( item );
        }
        else
        {
            r = new ListItemStateDetails( item, this );
            item_states.put( item, r );
        }

        return r;
    }

    /**
     * Clears the states and animators of each details object before dropping the entries, so no
     * animator keeps asking to redraw an item the grid has forgotten.
     */
    @Override
    public void statedetails_clear()
    {

        if ( item_states != null )
        {
            Collection<ListItemStateDetails> details = item_states.values();
            for (ListItemStateDetails detail : details)
            {
                detail.clear();
            }
            item_states.clear();
        }
    }

    /**
     * Drops only the map entry; a later statedetails_getStateDetailsFor call creates new, empty
     * details for the item.
     */
    @Override
    public void statedetails_removeStateDetailsFor(ListItem item)
    {

        if ( item_states == null )
        {
            item_states = new HashMap<ListItem, ListItemStateDetails>();
        }

        if ( item_states.containsKey( item ) )
        {
            item_states.remove( item );
        }
    }

    @Override
    public void redrawItem(ListItem item)
    {

        redrawItem( item, 0 );
    }

    /**
     * Posted on handler for a delayed redraw. It drops its item reference after running and prints
     * any exception instead of letting it reach the looper.
     */
    private class DelayRedrawRunnable implements Runnable
    {

        private ListItem item;

        public DelayRedrawRunnable(ListItem item)
        {

            this.item = item;
        }

        @Override
        public void run()
        {

            try
            {
                redrawItem( item, 0 );
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            item = null;
        }

    }

    /**
     * A delay of 0 invalidates only the item's area on the page that holds it, and does nothing
     * when no page holds the item. Exceptions on this path are swallowed. Any other delay posts a
     * runnable that later makes the same call with 0.
     */
    public void redrawItem(ListItem item, int millseconds_later)
    {

        if ( millseconds_later == 0 )
        {
            try
            {
                IconGrid.Page page = lookup_getPageForItem( item );

                if(page != null)
                {
                    page.invalidateForItem( item );
                }
            }
            catch (Exception e)
            {

            }

        }
        else
        {
            handler.postDelayed( new DelayRedrawRunnable( item ), millseconds_later );

        }

    }

    /**
     * Only stored, and used to choose which pages to invalidate; subclasses that draw a highlight
     * read it through getSelectedItem.
     */
    private ListItem selected_item;

    /**
     * Redraws the page of the new selection, and the old one's page too if different. When the new
     * item is on no page, only the old one's page is redrawn.
     */
    public void setSelectedItem(ListItem item)
    {

        ListItem prev_selected_item = selected_item;
        selected_item = item;

        // Both lookups return null for a null item or an item that is on no page, which is what
        // selects the branch below.
        IconGrid.Page prev_selected_item_page = lookup_getPageForItem( prev_selected_item );
        IconGrid.Page selected_item_page = lookup_getPageForItem( selected_item );

        if ( selected_item_page != null && prev_selected_item_page == null )
        {
            selected_item_page.invalidate();
        }
        else if ( selected_item_page != null && prev_selected_item_page != null )
        {
            selected_item_page.invalidate();
            if ( selected_item_page != prev_selected_item_page )
            {
                prev_selected_item_page.invalidate();
            }
        }
        else if ( prev_selected_item_page != null )
        {
            prev_selected_item_page.invalidate();
        }
    }

    public ListItem getSelectedItem()
    {

        return selected_item;
    }


    /**
     * Wraps a single group in a one-element list for the overload below.
     */
    public void setGroups(Group group)
    {
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add( group );

        setGroups(groups);
    }

    /**
     * Order matters: state details are cleared and listeners come off the old items while those
     * items can still be reached through the old groups. Then the new items get the listener and
     * pages are rebuilt. Unlike setListItems and updateGroup, this does not refresh the scroller
     * limits.
     */
    public void setGroups(ArrayList<Group> groups)
    {

        statedetails_clear();
        listitems_removeListeners();
        this.groups = groups;
        listitems_ensureListeners();
        grid_generate();
    }


    /**
     * Replaces the items of the group with a matching id, or appends a new group at the end.
     * Listeners are removed from every item first and added again afterwards, so replaced items
     * stop reporting and new ones start; then the grid and the scroll limits are rebuilt.
     */
    public void updateGroup(String id,List<? extends ListItem> items)
    {

        Group group = group_getGroupById( id );

        listitems_removeListeners();

        if ( group != null )
        {
            group.setListItems( items );
        }
        else
        {

            group = new Group( id, items );

            if ( groups == null )
            {
                groups = new ArrayList<Group>();
            }

            groups.add( group );
        }

        listitems_ensureListeners();
        grid_generate();
        scroll_updateValues();
    }

    public void goToGroup(String id, boolean animate)
    {

        // -1 when no page belongs to the group, and an unknown id then does nothing.
        int index = pages_getIndexOfFirstPageOfGroup( id );

        if ( index > -1 )
        {
            pages_goTo( index, animate );
        }
    }


    public void goToStart( boolean animate )
    {

        pages_goTo( 0,animate );
    }

    /**
     * Snaps back to the current page, for instance after a scroll that stopped between pages.
     */
    public void goToCurrentPage( boolean animate )
    {

        pages_goTo( current_page,animate );
    }

    /**
     * Unregisters from the drag renderer and from every item listener, and forgets the cached
     * renderer so a later getDragRenderer walks the parents again. Pages stay in place.
     */
    public void destroy()
    {
        droptarget_uninitAsDropTarget();
        listitems_removeListeners();
        drag_renderer = null;
    }

    /**
     * x of page 0, which equals the scroll offset because pages are placed at offset + index *
     * width.
     */
    public float getPositionOfFirstPage()
    {

        if ( pages != null && pages.size() > 0 )
        {
            return pages.get( 0 ).getX();
        }

        return 0;
    }

    /**
     * x of the current page, which is 0 when the scroller has snapped to it.
     */
    public float getPositionOfCurrentPage()
    {

        if ( pages != null && pages.size() > 0 )
        {
            return pages.get( current_page ).getX();
        }

        return 0;
    }

    public int getNumPages()
    {

        return pages_getNum();
    }

    public ListItem getListItemAtPoint(Point point)
    {

        return lookup_getListItemAtPoint( point );
    }

    /**
     * Searches pages in order and returns the slot rect at the item's index on the first page that
     * holds it. All pages share grid_positions, so the rect is in page-local coordinates whatever
     * the page is. The returned Rect is the shared one and is not copied.
     */
    public Rect lookup_getGridPositionForItem(IconGrid.ListItem item)
    {

        Rect r = null;

        int index;
        if(this.pages != null)
        {

            for(Page obj: this.pages)
            {
                index = obj.indexOf( item );
                if ( index > -1 )
                {
                    r = this.grid_positions.get( index );
                    break;
                }
            }

        }

        return r;
    }

    /**
     * Copies the slot rect, then centres a rect of the icon draw size inside it. Example: slot
     * (10,10,97,97) with a 58 icon gives offsets (87-58)/2 = 14, so (24,24,82,82). The label
     * height is not taken into account here.
     */
    public Rect lookup_getIconPositionForItem(IconGrid.ListItem item)
    {

        Rect r = lookup_getGridPositionForItem( item );


        if ( r != null )
        {
            r = new Rect( r );
            int x_offset = (r.width() - drawicon_getIconWidth()) / 2;
            int y_offset = (r.height() - drawicon_getIconHeight()) / 2;
            r.offset( x_offset, y_offset );
            r.right = r.left + drawicon_getIconWidth();
            r.bottom = r.top + drawicon_getIconHeight();
        }

        return r;
    }

    protected Page lookup_getPageForItem( IconGrid.ListItem item )
    {

        Page r = null;

        if ( pages != null )
        {
            // Iterates over a copy of pages, so pages added or removed while the loop runs do not
            // disturb it.
            ArrayList<Page> u_pages = new ArrayList<Page>( pages );
            Iterator<Page> iterator = u_pages.iterator();

            while( iterator.hasNext() )
            {
                Page page = iterator.next();
                if( page.indexOf(item) > -1 )
                {
                    r = page;
                    break;
                }
            }
        }

        return r;

    }

    /**
     * Index in pages of the first page holding the item, or -1.
     */
    protected int lookup_getPageIndexForItem( IconGrid.ListItem item )
    {

        int r = -1;

        if ( pages != null )
        {

            for( int i=0;i<pages.size();i++ )
            {
                Page page = pages.get(i);
                if( page.indexOf(item) > -1 )
                {
                    r = i;
                    break;
                }

            }

        }



        return r;
    }

    /**
     * index is a slot index within a page, not an item index; get throws when it is not below the
     * slot count.
     */
    public Rect lookup_getGridPositionAtIndex(int index)
    {

        Rect r = null;

        if(grid_positions != null)
        {
            r = grid_positions.get( index );
        }

        return r;
    }

    /**
     * First slot whose rect contains the point, in page-local coordinates; null when none does or
     * before positions exist.
     */
    protected Rect lookup_getGridPositionAtPoint(Point point)
    {

        Rect r = null;

        if ( grid_positions != null )
        {
            for (Rect position: grid_positions)
            {
                if ( position.contains( point.x, point.y ) )
                {
                    r = position;
                    break;
                }
            }
        }

        return r;
    }

    /**
     * Picks the slot whose centre is nearest by Manhattan distance, and keeps the earlier slot on
     * a tie. Example: point (0,0) with centres (40,40) and (120,40) gives 80 and 160, so the first
     * wins.
     */
    protected Rect lookup_getGridClosestPositionAtPoint(Point point)
    {

        Rect r = null;

        if ( grid_positions != null )
        {
            Rect closest = null;
            int dist_closest = 0;


            for (Rect position: grid_positions)
            {
                if ( closest == null )
                {
                    closest = position;
                    dist_closest = Math.abs( point.x - closest.centerX() ) + Math.abs( point.y - closest.centerY() );
                }
                else
                {
                    int dist_position = Math.abs( point.x - position.centerX() ) + Math.abs( point.y - position.centerY() );

                    if ( dist_position < dist_closest )
                    {
                        closest = position;
                        dist_closest = dist_position;
                    }
                }


            }

            r = closest;
        }

        return r;
    }

    protected int lookup_getGridPositionIndexAtPoint(Point point)
    {
        return lookup_getGridPositionIndexAtPoint(point,1.0f);
    }

    /**
     * When hitboxscale is not 1, each slot rect is replaced by a copy that RectUtils scales and
     * centres over it before the containment test. The first slot that matches wins, and the
     * result is -1 when no slot matches.
     */
    protected int lookup_getGridPositionIndexAtPoint(Point point,float hitboxscale)
    {

        int r = -1;

        if ( grid_positions != null )
        {

            for (int i=0;i<grid_positions.size();i++)
            {
                Rect orig_position = grid_positions.get( i );
                Rect position = orig_position;

                if(hitboxscale != 1.0f)
                {
                    position = RectUtils.getCenteredRectOver( orig_position, RectUtils.getScaledRect( orig_position, hitboxscale) );
                }

                if ( position.contains( point.x, point.y ) )
                {
                    r = i;
                    break;
                }
            }

        }

        return r;
    }

    /**
     * Measures to the slot's left edge horizontally and to its centre vertically. It then turns
     * the slot index into an overall item index by adding current_page * slots per page: with 12
     * slots on page 2, nearest slot 5 gives 29.
     */
    protected int lookup_getClosesGridPositionIndexAtPoint(Point point)
    {

        int r = -1;

        if ( grid_positions != null )
        {
            int closest = -1;
            int dist_closest = 0;


            for (int i=0;i<grid_positions.size();i++)
            {
                Rect position = grid_positions.get( i );


                if ( closest == -1 )
                {
                    closest = i;
                    dist_closest = Math.abs( point.x - position.left ) + Math.abs( point.y - position.centerY() );
                }
                else
                {
                    int dist_position = Math.abs( point.x - position.left ) + Math.abs( point.y - position.centerY() );

                    if ( dist_position < dist_closest )
                    {
                        closest = i;
                        dist_closest = dist_position;
                    }
                }


            }

            r = closest + (current_page * grid_positions.size());
        }

        return r;
    }

    /**
     * Makes the touch point relative to the top-left of the item's slot; null when the item is on
     * no page. Example: touch (130,50) with slot left and top (100,20) gives (30,30).
     */
    protected Point lookup_getIconCoordinatesForTouchPoint(IconGrid.ListItem item, Point p)
    {

        Point r = null;

        Rect icon_pos = lookup_getGridPositionForItem( item );

        if ( icon_pos != null )
        {
            r = new Point( p.x - icon_pos.left, p.y - icon_pos.top );

        }

        return r;
    }

    protected IconGrid.ListItem lookup_getListItemAtPoint(Point point)
    {
        return lookup_getListItemAtPoint(point,1.0f);
    }

    /**
     * Hit-tests slots and reads the item from the current page only. A slot past the end of a
     * part-filled page gives null.
     */
    protected ListItem lookup_getListItemAtPoint(Point point,float hitboxscale )
    {
        ListItem touchedIconListItem = null;
        int position_index = lookup_getGridPositionIndexAtPoint( point,hitboxscale );


        if ( position_index > -1 )
        {
            IconGrid.Page current_page = pages_getCurrent();

            if ( current_page != null )
            {

                touchedIconListItem = current_page.getListItemAt( position_index );
            }
        }

        return touchedIconListItem;
    }

    @Override
    public boolean droptarget_canAccept(DragDropInteraction interaction)
    {
        // Accepts every interaction.
        return true;
    }

    @Override
    public void droptarget_onDragStart(DragDropInteraction interaction)
    {

    }

    @Override
    public void droptarget_onDragStop(DragDropInteraction interaction)
    {

    }

    /**
     * Goes ahead only if the item under the last touch point is the same object being picked up,
     * meaning the finger is still on it. The item is then released as a touch, with no click, and
     * a drag starts from its icon position in the default layout.
     */
    @Override
    public void dragsource_handlePickup(DragDropInteraction.DraggableItem item)
    {

        DragDropInteraction.DraggableItem item_over = (DragDropInteraction.DraggableItem) lookup_getListItemAtPoint( last_touch_point );

        if ( item_over == item )
        {
            ListItem prev_touched_item = list_item_touched;
            list_item_touched = null;

            onListItemReleased( prev_touched_item );

            dragsource_onListItemPickup( item_over, lookup_getDefaultLayoutIconPositionForItem( item_over ), last_touch_point );
        }
    }

    @Override
    public void dragsource_handlePickupCancelled(DragDropInteraction.DraggableItem item)
    {

    }

    @Override
    public boolean dragsource_canReturnHome(DragDropInteraction.DraggableItem item)
    {

        // Returning home is allowed exactly when this grid is enabled as a drop target.
        return droptarget_IsEnabled();
    }

    protected void dragsource_onListItemPickup(final DragDropInteraction.DraggableItem item, final Rect item_home_position, final Point touch_point)
    {

        // The interaction starts from the icon rect of the default layout, not from the whole
        // slot.
        DragDropInteraction interaction_reference = new DefaultAnimatedDragDropInteraction( item, this, lookup_getDefaultLayoutIconPositionForItem( item ), touch_point);
        DragRenderer dr = getDragRenderer();

        dr.startDrag( interaction_reference );
    }

    /**
     * Receives the scroller's raw positions and its final-position notice through the dispatch
     * methods.
     */
    private IconGrid.ScrollListener scrollListener;

    public void setScrollListener(IconGrid.ScrollListener value)
    {

        scrollListener = value;
    }



    public static interface ScrollListener
    {

        public void onScrollPositionUpdated(float x, float y);
        public void onScrollPositionFinal();
    }

    /**
     * Index into pages. Scrolling sets it from the scroller's snapped increment, and pages_goTo
     * sets it directly.
     */
    private int current_page = 0;


    /**
     * One page of items drawn at the shared grid positions. The page calls back into its IconGrid
     * for every slot and icon. Its items are a copy held in a CopyOnWriteArrayList, and access to
     * it is also synchronized on that list.
     */
    protected class Page extends View
    {
        /**
         * Bounding rect of slots. updateGridDimensions fills it from occupied slots, and onDraw
         * fills it again from every slot.
         */
        private Rect grid_dimensions;
        private CopyOnWriteArrayList<ListItem> page_list_items;

        /**
         * The same list instance as the grid's grid_positions, so a recalculation that refills
         * that list also changes this page's slots.
         */
        private ArrayList<Rect> grid_positions;
        private Group group;

        public Page(Context context)
        {

            super( context );
            init();
        }

        public Page(Context context, AttributeSet attrs)
        {

            super( context, attrs );
            init();
        }

        public Page(Context context, AttributeSet attrs, int defStyle)
        {

            super( context, attrs, defStyle );
            init();
        }

        private void init()
        {

            grid_dimensions = new Rect();
            page_list_items = new CopyOnWriteArrayList<ListItem>();
            setDrawingCacheEnabled( true );
        }

        public void setGroup(Group group)
        {
            this.group = group;
        }

        public Group getGroup()
        {
            return group;
        }

        public void setGridPositions(ArrayList<Rect> grid_positions)
        {

            this.grid_positions = grid_positions;
            invalidate();
        }

        public Rect getGridDimensions()
        {

            return grid_dimensions;
        }

        private IconGrid icon_grid;

        public void setIconGrid(IconGrid icon_grid)
        {

            this.icon_grid = icon_grid;
        }

        /**
         * Copies the items in, so later changes to the source list do not show here, then
         * recomputes the bounds and redraws.
         */
        public void setListItems(List<? extends ListItem> items)
        {

            synchronized ( page_list_items )
            {
                page_list_items.clear();
                page_list_items.addAll( items );
            }


            updateGridDimensions();

            invalidate();
        }

        /**
         * Returns null when the index is past the last item, as on a part-filled page.
         */
        public ListItem getListItemAt(int index)
        {
            ListItem r = null;
            synchronized ( page_list_items )
            {
                if ( page_list_items != null && index < page_list_items.size() )
                {
                    r = page_list_items.get( index );
                }
            }
            return r;
        }

        public int indexOf(ListItem item)
        {

            int r = -1;
            synchronized ( page_list_items )
            {
                if ( page_list_items != null )
                {

                    r = page_list_items.indexOf( item );
                }
            }

            return r;
        }

        public void remove(ListItem item)
        {

            synchronized ( page_list_items )
            {
                if ( page_list_items != null )
                {
                    if ( page_list_items.contains( item ) )
                    {
                        page_list_items.remove( item );
                    }
                }
            }
        }

        /**
         * Shifts later items along by one slot. onDraw walks only the slots, so items pushed past
         * the slot count are kept but not drawn.
         */
        public void add(int index, ListItem item)
        {

            synchronized ( page_list_items )
            {
                if ( page_list_items != null )
                {
                    page_list_items.add( index, item );
                }
            }
        }


        /**
         * The slot at the item's index, or null when the item is not on this page.
         */
        public Rect getPositionForItem(ListItem item)
        {

            Rect r = null;
            int index = indexOf( item );

            if ( index >= 0 )
            {
                r = grid_positions.get( index );
            }

            return r;
        }

        public void destroy()
        {

            grid_positions = null;
            synchronized ( page_list_items )
            {
                page_list_items = null;
            }

        }

        /**
         * Invalidates only the area RectUtils derives from the item's slot at scale 1.50, not the
         * whole page; an item with no slot here does nothing.
         */
        public void invalidateForItem(ListItem item)
        {

            Rect position = getPositionForItem( item );

            if ( position != null )
            {

                Rect redraw_area = RectUtils.getCenteredRectOver( position, RectUtils.getScaledRect( new Rect( position ), 1.50f) );
                invalidate( redraw_area );

            }
        }

        /**
         * Bounding box of the slots that hold items. Because setEmpty leaves all sides 0, i == 0
         * seeds each side from the first slot. Example: slots (10,10,97,97) and (107,10,194,97)
         * give (10,10,194,97). An empty page leaves the rect empty.
         */
        private void updateGridDimensions()
        {

            synchronized ( page_list_items )
            {
                if ( page_list_items != null && grid_positions != null )
                {
                    try
                    {


                        grid_dimensions.setEmpty();

                        for (int i = 0; i < page_list_items.size(); i++)
                        {
                            ListItem item = page_list_items.get( i );

                            Rect grid_position;
                            grid_position = grid_positions.get( i );

                            if ( grid_position.left < grid_dimensions.left || i == 0 )
                            {
                                grid_dimensions.left = grid_position.left;
                            }

                            if ( grid_position.top < grid_dimensions.top || i == 0 )
                            {
                                grid_dimensions.top = grid_position.top;
                            }

                            if ( grid_position.right > grid_dimensions.right || i == 0 )
                            {
                                grid_dimensions.right = grid_position.right;
                            }

                            if ( grid_position.bottom > grid_dimensions.bottom || i == 0 )
                            {
                                grid_dimensions.bottom = grid_position.bottom;
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * true means the grid drew the empty state itself, and the slots are then skipped.
         */
        protected boolean onDrawEmptyPage(Canvas canvas)
        {
            return icon_grid.onDrawEmptyPage( canvas, this );
        }

        /**
         * For each slot, the canvas is moved so the slot's top-left is the origin. onDrawSlot is
         * called for every slot and onDrawIcon only where an item exists. Any exception is
         * printed, and it ends drawing for the rest of this page.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {

            try
            {
                synchronized ( page_list_items )
                {
                    boolean is_empty = page_list_items == null || page_list_items.size() == 0;

                    if ( page_list_items != null && grid_positions != null )
                    {

                        try
                        {


                            grid_dimensions.setEmpty();
                            boolean draw_empty = false;

                            if ( is_empty )
                            {
                                draw_empty = onDrawEmptyPage( canvas );
                            }

                            if ( !draw_empty )
                            {


                                for (int i = 0; i < grid_positions.size(); i++)
                                {
                                    Rect grid_position;
                                    grid_position = grid_positions.get( i );

                                    if ( grid_position.left < grid_dimensions.left || i == 0 )
                                    {
                                        grid_dimensions.left = grid_position.left;
                                    }

                                    if ( grid_position.top < grid_dimensions.top || i == 0 )
                                    {
                                        grid_dimensions.top = grid_position.top;
                                    }

                                    if ( grid_position.right > grid_dimensions.right || i == 0 )
                                    {
                                        grid_dimensions.right = grid_position.right;
                                    }

                                    if ( grid_position.bottom > grid_dimensions.bottom || i == 0 )
                                    {
                                        grid_dimensions.bottom = grid_position.bottom;
                                    }

                                    // save and restore around each slot keep one slot's
                                    // translation from adding onto the next.
                                    canvas.save();
                                    canvas.translate( grid_position.left, grid_position.top );

                                    if ( icon_grid != null )
                                    {
                                        icon_grid.onDrawSlot( canvas, grid_position );

                                        ListItem item = null;
                                        if ( i < page_list_items.size() )
                                        {
                                            item = page_list_items.get( i );
                                        }


                                        if ( item != null )
                                        {
                                            icon_grid.onDrawIcon( canvas, item, grid_position );
                                        }
                                    }

                                    canvas.restore();
                                }

                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Default false, so empty pages still draw their empty slots through onDrawSlot.
     */
    protected boolean onDrawEmptyPage(Canvas canvas, Page page)
    {
        return false;
    }

    /**
     * Does nothing by default; the canvas origin is the slot's top-left, and grid_position gives
     * its size.
     */
    protected void onDrawSlot(Canvas canvas, Rect grid_position)
    {

    }

    protected void onDrawIcon(Canvas canvas, ListItem item, Rect grid_position)
    {

        drawicon_drawDefaultLayout( canvas, item, grid_position );
    }

    /**
     * The default layout passes null draw details here, because the icon rect is not known yet.
     */
    protected void onBeforeDrawDefaultIcon(Canvas canvas, ListItem item,Rect grid_position,DefaultIconDrawDetails draw_details)
    {

    }

    protected void onAfterDrawDefaultIcon(Canvas canvas, ListItem item,Rect grid_position,DefaultIconDrawDetails draw_details)
    {

    }

    /**
     * Default false, so a click goes straight to onListItemClickedPostAnimation.
     */
    protected boolean useListitemClickAnimation()
    {
        return false;
    }

    /**
     * Carries the click arguments until the click animation ends, then passes them to
     * onListItemClickedPostAnimation, unless the animation was cancelled.
     */
    private class ListItemClickedValueAnimatorListener implements Animator.AnimatorListener
    {

        public ListItem item;
        public Point touch_point;
        public Rect icon_rect;
        private boolean cancelled = false;

        public ListItemClickedValueAnimatorListener(ListItem item, Point touch_point, Rect icon_rect)
        {

            this.item = item;
            this.touch_point = touch_point;
            this.icon_rect = icon_rect;
        }
        @Override
        public void onAnimationStart(Animator animator)
        {

        }

        @Override
        public void onAnimationEnd(Animator animator)
        {

            // cancel() also ends the animator; a click whose animation was cancelled does nothing.
            if ( !cancelled )
            {
                // Runs on the normal end and also when stopAllAnimators calls end() before
                // cancel(), because the flag is still false at that point.
                onListItemClickedPostAnimation( item, touch_point, icon_rect );
            }
        }

        @Override
        public void onAnimationCancel(Animator animator)
        {

            cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animator)
        {

        }

    }

    /**
     * onTouchEvent only calls this with a non-null item; touch_point is relative to the slot, and
     * icon_rect is the slot rect.
     */
    protected void onListItemClicked(ListItem item, Point touch_point,Rect icon_rect)
    {

        Log.d("test", "Item Clicked:" + item.getLabel());

        if ( useListitemClickAnimation() )
        {
            animateForClick( item, touch_point, icon_rect );
        }
        else
        {
            onListItemClickedPostAnimation(item,touch_point,icon_rect);
        }


    }

    /**
     * Runs 0 to 1 in 150 ms, then back to 1 to 0, for 300 ms in all. Stored under "item_clicked"
     * so a second click replaces the first animator, and its update listener redraws the item each
     * frame. The click action runs from the listener when the animator ends without being cancelled.
     */
    protected void animateForClick(ListItem item, Point touch_point,Rect icon_rect)
    {

        IconGrid.ListItemStateDetails details = statedetails_getStateDetailsFor( item );

        ValueAnimator anim = new ValueAnimator();
        anim.setFloatValues( 0, 1 );
        anim.setDuration( 150 );
        anim.setRepeatCount( 1 );
        anim.setRepeatMode( ValueAnimator.REVERSE );
        anim.setInterpolator( new DecelerateInterpolator() );
        anim.addListener( new ListItemClickedValueAnimatorListener( item, touch_point, icon_rect ) );
        // updateAnimator first cancels any earlier "item_clicked" animator for this item, which
        // fires its cancel callback, so only the newest click runs its action.
        details.updateAnimator( "item_clicked", anim );


        anim.start();
    }

    /**
     * The default action only logs the label.
     */
    protected void onListItemClickedPostAnimation(ListItem item, Point touch_point,Rect icon_rect)
    {

        Log.d("test","Item Clicked:" + item.getLabel());
    }

    /**
     * Called on an up that did not land on the item touched at the down; the point is in view
     * coordinates.
     */
    protected void onListItemNotClicked(Point touchPosition)
    {

    }

    /**
     * Receives null when the down lands on an empty slot or between slots.
     */
    protected void onListItemTouched(ListItem item)
    {


    }

    /**
     * May receive null, since every release path passes the touched item as it stood, including
     * none.
     */
    protected void onListItemReleased(ListItem item)
    {

    }

    private DragRenderer drag_renderer = null;

    /**
     * Walks the parent chain to the first ChameleonRootView and caches its renderer. It returns
     * null when there is no such ancestor, and caches nothing then, so a later call tries again.
     */
    protected DragRenderer getDragRenderer()
    {

        DragRenderer r = drag_renderer;

        if ( r == null )
        {
            ViewParent root = getParent();

            while( root != null )
            {

                if ( root instanceof ChameleonRootView )
                {
                    ChameleonRootView chameleon_root = (ChameleonRootView) root;

                    if ( chameleon_root != null )
                    {
                        r = chameleon_root.getDragRenderer();
                        drag_renderer = r;
                    }
                    break;
                }

                root = root.getParent();
            }

        }

        return r;
    }

    /**
     * Records that registration happened, so non-forced init calls do not register twice.
     */
    private boolean droptarget_isinit = false;
    /**
     * Reported through droptarget_IsEnabled and dragsource_canReturnHome.
     */
    private boolean droptarget_isdragenabled = false;

    /**
     * Registers once, unless force asks to register again. Without a renderer nothing happens and
     * the flag stays false, so a later onLayout retries.
     */
    protected void droptarget_initAsDropTarget(boolean force)
    {

        DragRenderer dr = getDragRenderer();

        if ( dr != null && (!droptarget_isinit || force) )
        {
            droptarget_isinit = true;
            dr.registerDropTarget( this );
        }
    }

    @Override
    public boolean droptarget_willConcedeTo(DragDropInteraction.DropTarget drop_target)
    {
        return false;
    }

    protected void droptarget_uninitAsDropTarget()
    {

        DragRenderer dr = getDragRenderer();

        if ( dr != null )
        {
            // The flag is cleared only when a renderer is found to unregister from.
            droptarget_isinit = false;
            dr.unregisterDropTarget( this );
        }
    }

    @Override
    public ArrayList<Rect> droptarget_getRecieveRects()
    {
        return null;
    }

    @Override
    public Rect droptarget_getRecieveRect()
    {
        // The whole view, in its own coordinates.
        return new Rect(0,0,getWidth(),getHeight());
    }

    /**
     * Registers again, with force, only when the value actually changes.
     */
    public void droptarget_setIsEnabled(boolean value)
    {

        if ( droptarget_isdragenabled != value )
        {
            droptarget_isdragenabled = value;
            droptarget_initAsDropTarget( true );
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Forced here because the parent chain, and with it the renderer, can first be reached
        // once the view is attached.
        droptarget_initAsDropTarget( true );
    }

    @Override
    public boolean droptarget_IsEnabled()
    {

        return droptarget_isdragenabled;
    }


    /**
     * new Handler() binds to the looper of the thread that builds the view; it is used for delayed
     * redraws.
     */
    protected Handler handler;

    /**
     * Shared by all constructors. It runs from the constructor, so an override of
     * scroll_getDirection is called before the subclass's own fields are initialised and must not
     * depend on them.
     */
    private void init()
    {

        handler = new Handler();
        layout_settings = new GridLayoutSettings();


        if ( DEFAULT_ICON_TITLE_PAINT == null )
        {
            DEFAULT_ICON_TITLE_PAINT = new Paint( Paint.ANTI_ALIAS_FLAG );
            DEFAULT_ICON_TITLE_PAINT.setTypeface( Typefaces.get( "roboto/roboto-regular.ttf", getContext() ) );

            DEFAULT_ICON_TITLE_PAINT.setColor( Color.WHITE);
            DEFAULT_ICON_TITLE_PAINT.setTextSize( ChameleonActivity.convertTextSizeFromDipToPixels( 12 ) );

        }

        scroller = new GarvivexViewScroller();
        scroller.setContext( getContext() );
        // The scroller moves along one axis only, chosen once here.
        if ( scroll_getDirection() == ScrollDirection.HORIZONTAL )
        {
            scroller.setScrollingDirections( true, false );
        }
        else
        {
            scroller.setScrollingDirections( false, true );
        }
        scroller.setListener( scroller_listener );

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {

        // Positions depend on getWidth and getHeight, so the grid and scroll limits are rebuilt
        // only when the layout bounds change. Pages are laid out by grid_generate, not here.
        if ( changed )
        {
            droptarget_initAsDropTarget( false );
            grid_generate();


            scroll_updateValues();

        }
    }

    /**
     * One Point reused for every event. dragsource_handlePickup reads it later to check that the
     * finger is still over the item.
     */
    private Point last_touch_point;

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event)
    {

        // A null event is declined without touching any state.
        if ( event == null )
        {
            return false;
        }

        boolean r = false;
        int motionEventType;

        if ( last_touch_point == null )
        {
            last_touch_point = new Point();
        }

        last_touch_point.x = Math.round( event.getX() );
        last_touch_point.y = Math.round( event.getY() );
        boolean is_scrolling;

        // ACTION_MASK strips the pointer index bits, so ACTION_POINTER_DOWN matches for any
        // finger.
        motionEventType = event.getAction() & MotionEvent.ACTION_MASK;

        switch (motionEventType)
        {
            case MotionEvent.ACTION_DOWN:
                // Hit testing happens only while snapped to a page. Only then is the current page
                // at offset 0, so view coordinates match the slot rects.
                if ( scroll_getDirection() == ScrollDirection.HORIZONTAL && scroller.isSnappedToX()
                   || scroll_getDirection() == ScrollDirection.VERTICAL && scroller.isSnappedToY() )
                {
                    list_item_touched = lookup_getListItemAtPoint( last_touch_point );

                    onListItemTouched( list_item_touched );
                    dragsource_startTouchToDrag( list_item_touched );
                }

                r = true;
                // Tells the scroller where page 0 now sits, so a new gesture continues from the
                // pages' actual position.
                if ( pages != null && pages.size() > 0 )
                {
                    scroller.setCurrentPositions( pages.get( 0 ).getX(), pages.get( 0 ).getY() );
                }

                break;
            case MotionEvent.ACTION_UP:
                ListItem item_released;
                if ( scroll_getDirection() == ScrollDirection.HORIZONTAL && scroller.isSnappedToX()
                   || scroll_getDirection() == ScrollDirection.VERTICAL && scroller.isSnappedToY() )
                {
                    item_released = lookup_getListItemAtPoint( last_touch_point );
                    // A click needs the same object both under the finger at the down and under it
                    // at the up.
                    if ( list_item_touched != null && item_released != null && list_item_touched == item_released )
                    {


                        ListItem prev_touched_item = list_item_touched;
                        list_item_touched = null;
                        Point icon_touch_coordinates = lookup_getIconCoordinatesForTouchPoint( prev_touched_item, last_touch_point );
                        Rect icon_rect = lookup_getGridPositionForItem( prev_touched_item );
                        onListItemReleased( prev_touched_item );
                        onListItemClicked( prev_touched_item, icon_touch_coordinates, icon_rect );

                    }
                    else
                    {
                        ListItem prev_touched_item = list_item_touched;
                        list_item_touched = null;

                        onListItemReleased( prev_touched_item );
                        onListItemNotClicked( last_touch_point );
                    }
                }
                else
                {
                    // An up while not snapped releases the item with no click and no not-clicked
                    // hook.
                    ListItem prev_touched_item = list_item_touched;
                    list_item_touched = null;
                    onListItemReleased( prev_touched_item );
                }

                // Any up ends a pickup that is still pending.
                dragsource_stopTouchToDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                ListItem cancelled_item = list_item_touched;
                list_item_touched = null;
                onListItemReleased( cancelled_item );
                // A completed pickup sends this cancel itself when the drag takes the touch
                // stream, so only a pickup still pending is stopped.
                if ( drag_pickup_token != null && !drag_pickup_token.isComplete() )
                {
                    dragsource_stopTouchToDrag();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends any pending pickup.
                dragsource_stopTouchToDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                r = true;
                break;
        }

        if ( list_item_touched != null )
        {
            r = true; //return true (theoretically) if we had the initial down and are sill dragging, this would
            //keep the parent components from interfering
        }

        // The scroller only gets events when there is more than one page, and a gesture it treats
        // as scrolling ends any pending pickup.
        if ( pages != null && pages.size() > 1 )
        {
            is_scrolling = scroller.onTouchEvent( event );
            if ( is_scrolling )
            {
                dragsource_stopTouchToDrag();
            }


        }


        return r;
    }

    /**
     * Per-item integer states and named animators that subclasses read while drawing. Each
     * registered animator redraws just this item on every update through grid.redrawItem.
     */
    public static class ListItemStateDetails
    {

        private HashMap<String, Integer> states;
        private HashMap<String, ValueAnimator> animations;
        private ListItem item;
        private ListItemStateDetailsRenderer grid;

        public ListItemStateDetails(ListItem item, ListItemStateDetailsRenderer grid)
        {

            this.item = item;
            this.grid = grid;
        }

        public void clear()
        {

            clearStates();
            removeAllAnimators();
        }

        public void updateState(String state_id, int value)
        {

            if ( states == null )
            {
                states = new HashMap<String, Integer>();
            }

            states.put( state_id, value );

        }

        public void clearStates()
        {

            if ( states != null )
            {
                states.clear();
            }
        }

        /**
         * Returns -1 when the state was never set, so a stored -1 looks the same as an unset
         * state.
         */
        public int getState(String state_id)
        {

            int r = -1;
            if ( states != null && states.containsKey( state_id ) )
            {
                r = states.get( state_id );
            }

            return r;
        }

        public boolean hasAnimator(String id)
        {

            return animations != null && animations.containsKey( id );
        }

        public ValueAnimator getAnimator(String id)
        {

            ValueAnimator r = null;

            if ( animations != null && animations.containsKey( id ) )
            {
                r = animations.get( id );
            }

            return r;
        }

        /**
         * end() jumps each animator to its final value and fires its end callbacks, then cancel()
         * follows. Animators stay in the map with the redraw listener attached.
         */
        public void stopAllAnimators()
        {

            if ( animations != null )
            {

                Collection<ValueAnimator> animators = animations.values();

                for (ValueAnimator animator: animators)
                {
                    animator.end();
                    animator.cancel();
                }
            }
        }

        /**
         * Cancels only; the animator stays in the map with its listener.
         */
        public void stopAnimator(String id)
        {

            if ( animations != null && animations.containsKey( id ) )
            {
                ValueAnimator animator = animations.get( id );
                animator.cancel();
            }
        }

        /**
         * Replaces an animator with the same id after cancelling it, and attaches the redraw
         * listener to the new one. It does not start it.
         */
        public void updateAnimator(String id, ValueAnimator animator)
        {

            if ( animations == null )
            {
                animations = new HashMap<String, ValueAnimator>();
            }


            if ( animations.containsKey( id ) )
            {
                removeAnimator( id, true );
            }

            addAnimator( id, animator );

        }

        /**
         * Takes the redraw listener off before cancelling. removefrommap false lets
         * removeAllAnimators walk the key set without changing it, and it clears the map
         * afterwards.
         */
        public void removeAnimator(String id, boolean removefrommap)
        {

            if ( animations != null && animations.containsKey( id ) )
            {
                ValueAnimator animator = animations.get( id );
                animator.removeUpdateListener( animator_update_listener );
                animator.cancel();
                if ( removefrommap )
                {
                    animations.remove( id );
                }
            }
        }

        public void removeAllAnimators()
        {

            if ( animations != null )
            {
                synchronized ( animations )
                {

                    Set<String> keys = animations.keySet();

                    for (String key: keys)
                    {
                        removeAnimator( key, false );
                    }
                    animations.clear();
                }
            }
        }


        private void addAnimator(String id, ValueAnimator animator)
        {

            animator.addUpdateListener( animator_update_listener );
            animations.put( id, animator );
        }

        /**
         * One instance per details object, so removeUpdateListener finds the same listener by
         * identity.
         */
        private ValueAnimator.AnimatorUpdateListener animator_update_listener = new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {

                grid.redrawItem( item );
            }

        };
    }


    /**
     * The item under the finger since the down, or null once it has been released, clicked, picked
     * up or scrolled away from.
     */
    protected ListItem lookup_getTouchedItem()
    {

        return list_item_touched;
    }

    private ListItem list_item_touched = null;

    private GarvivexViewScroller scroller;

    /**
     * Merges each page's bounds through RectUtils.getLargest, starting from an empty Rect; with no
     * pages the rect stays empty.
     */
    public Rect getGridDimensions()
    {
        Rect r = new Rect();

        if(pages != null)
        {
            for(Page page:pages)
            {


                if(r == null)
                {
                    r = page.getGridDimensions();
                }
                else
                {
                    r = RectUtils.getLargest( page.getGridDimensions(), r );
                }

            }
        }

        return r;
    }

    /**
     * Keyed by size alone. The grid rect always starts at 0,0, so width and height identify it.
     */
    private class CachedGridPositions
    {
        public Rect grid_rect;
        public ArrayList<Rect> grid_positions;

        public CachedGridPositions(Rect grid_rect, ArrayList<Rect> grid_positions)
        {

            this.grid_rect = grid_rect;
            this.grid_positions = grid_positions;
        }

        public boolean doesMatch(Rect rect)
        {

            boolean r = false;

            if ( grid_rect.width() == rect.width() && grid_rect.height() == rect.height() )
            {
                r = true;
            }

            return r;

        }
    }

    /**
     * One entry per distinct view size that has been calculated.
     */
    private ArrayList<CachedGridPositions> cached_grid_positions;

    /**
     * Returns the stored list itself; the caller copies it into grid_positions rather than sharing
     * it.
     */
    private ArrayList<Rect> grid_getCachedGridPositions(Rect grid_rect)
    {

        ArrayList<Rect> r = null;

        if ( cached_grid_positions != null )
        {
            for (CachedGridPositions positionset: cached_grid_positions)
            {
                if ( positionset.doesMatch( grid_rect ) )
                {
                    r = positionset.grid_positions;
                    break;
                }
            }
        }

        return r;
    }

    /**
     * A single list instance, cleared and refilled in place, so pages holding this reference see
     * new slots. It is null until the first calculation with a non-zero size.
     */
    private ArrayList<Rect> grid_positions;

    private void grid_calculateGridPositions()
    {


        // Size comes from getWidth and getHeight, so before layout the rect is empty and nothing
        // is calculated.
        Rect grid_rect_orig = grid_measure_getGridRect();
        Rect grid_rect = new Rect( grid_rect_orig );

        if ( grid_rect.width() <= 0 || grid_rect.height() <= 0 )
        {
            return;
        }


        ArrayList<Rect> cached_grid_position_set = grid_getCachedGridPositions( grid_rect );

        if ( cached_grid_position_set == null )
        {

            // Insets both sides, so a padding of 10 on a width of 500 leaves 480.
            grid_rect.inset( grid_measure_getPaddingHorizontal(), grid_measure_getPaddingVertical() );

            Rect icon_draw_rect = grid_measure_getIconDrawAreaRect();
            Rect icon_draw_rect_padded = new Rect( icon_draw_rect );

            // A negative inset grows the rect by the slot padding on each side: 87 + 2 * 2 = 91.
            icon_draw_rect_padded.inset( -grid_measure_getIconPaddingHorizontal(), -grid_measure_getIconPaddingVertical() );

            int grid_columns = 0;

            //Determine number of columns needed

            int grid_width = grid_rect.width();
            // Counts the whole cells that fit strictly inside the width. Example: width 480 and
            // cell 91 give 5 columns with x_cursor 455, since 455 + 91 > 480.
            int padded_icon_width = icon_draw_rect_padded.width();
            int x_cursor = 0;

            while ( x_cursor + padded_icon_width < grid_width )
            {

                grid_columns++;
                if ( x_cursor + padded_icon_width >= grid_width )
                {
                    break;
                }

                x_cursor += padded_icon_width;
            }

            // With a cap, x_cursor is reset to the capped width, so the leftover space is measured
            // against the columns actually used.
            int vs_max_columns = grid_measure_getMaxColumns();

            if ( vs_max_columns > 0 )
            {
                grid_columns = Math.min( vs_max_columns, grid_columns );
                x_cursor = grid_columns * padded_icon_width;
            }

            // Always at least one column, even when one cell is wider than the grid.
            if ( grid_columns <= 0 )
            {
                grid_columns = 1;
            }

            //Calculate optimal horizontal padding

            if ( grid_measure_optimalFitHorizontal() )
            {
                // Half of each column's share of the leftover space goes to each side of the cell.
                // Example: (480 - 455) / (5 * 2) = 2 in integer division, so the cell grows from
                // 91 to 95.
                int padded_grid_width = x_cursor;
                int extra_grid_space = grid_width - padded_grid_width;
                int correct_available_width_inset = -((extra_grid_space) / (grid_columns * 2));
                icon_draw_rect_padded.inset( correct_available_width_inset, 0 );
            }


            int grid_rows = 0;

            //Determine number of rows needed

            int grid_height = grid_rect.height();
            // Rows, unlike columns, may fill the height exactly (<=). Example: height 780 and cell
            // 91 give 8 rows with y_cursor 728.
            int padded_icon_height = icon_draw_rect_padded.height();
            int y_cursor = 0;

            while ( y_cursor + padded_icon_height <= grid_height )
            {

                grid_rows++;
                if ( y_cursor + padded_icon_height > grid_height )
                {
                    break;
                }

                y_cursor += padded_icon_height;
            }

            int cm_max_rows = grid_measure_getMaxRows();

            if ( cm_max_rows > 0 )
            {
                grid_rows = Math.min( cm_max_rows, grid_rows );
                y_cursor = grid_rows * padded_icon_height;
            }

            if ( grid_rows <= 0 )
            {
                grid_rows = 1;
            }

            //Calculate optimal vertical padding

            if ( grid_measure_optimalFitVertical() )
            {
                // Starts again from the unwidened cell, applies the vertical spread worked out
                // from the first row count, then counts columns and rows again with the new cell.
                // Example: (780 - 728) / 16 = 3, so the cell height becomes 97, and 780 still
                // holds 8 rows (776).
                int padded_grid_height = y_cursor;
                int extra_grid_space = grid_height - padded_grid_height;
                int correct_available_height_inset = -((extra_grid_space) / (grid_rows * 2));


                icon_draw_rect = grid_measure_getIconDrawAreaRect();
                icon_draw_rect_padded = new Rect( icon_draw_rect );
                icon_draw_rect_padded.inset( -grid_measure_getIconPaddingHorizontal(), -grid_measure_getIconPaddingVertical() );

                icon_draw_rect_padded.inset( 0, correct_available_height_inset );

                grid_columns = 0;

                //Determine number of columns needed

                grid_width = grid_rect.width();
                padded_icon_width = icon_draw_rect_padded.width();
                x_cursor = 0;

                while ( x_cursor + padded_icon_width < grid_width )
                {

                    grid_columns++;
                    if ( x_cursor + padded_icon_width >= grid_width )
                    {
                        break;
                    }

                    x_cursor += padded_icon_width;
                }

                vs_max_columns = grid_measure_getMaxColumns();

                if ( vs_max_columns > 0 )
                {
                    grid_columns = Math.min( vs_max_columns, grid_columns );
                    x_cursor = grid_columns * padded_icon_width;
                }

                if ( grid_columns <= 0 )
                {
                    grid_columns = 1;
                }

                //Calculate optimal horizontal padding

                if ( grid_measure_optimalFitHorizontal() )
                {
                    // The same horizontal spread as above, now using the columns counted again.
                    int padded_grid_width = x_cursor;
                    int extra_grid_space_width = grid_width - padded_grid_width;
                    int correct_available_width_inset = -((extra_grid_space_width) / (grid_columns * 2));
                    icon_draw_rect_padded.inset( correct_available_width_inset, 0 );
                }


                grid_rows = 0;

                //Determine number of rows needed

                grid_height = grid_rect.height();
                padded_icon_height = icon_draw_rect_padded.height();
                y_cursor = 0;

                while ( y_cursor + padded_icon_height <= grid_height )
                {

                    grid_rows++;
                    if ( y_cursor + padded_icon_height > grid_height )
                    {
                        break;
                    }

                    y_cursor += padded_icon_height;
                }

                cm_max_rows = grid_measure_getMaxRows();

                if ( cm_max_rows > 0 )
                {
                    grid_rows = Math.min( cm_max_rows, grid_rows );
                    y_cursor = grid_rows * padded_icon_height;
                }

                if ( grid_rows <= 0 )
                {
                    grid_rows = 1;
                }

                // y_cursor is 0 only when not even one cell fits and no cap applies; then one cell
                // height is used for centring.
                if ( y_cursor == 0 )
                {
                    y_cursor = padded_icon_height;
                }
            }

            /** Adjust grid padding, centering if requested */

            Rect correct_rect = new Rect(grid_rect_orig);

            // The origin inset starts from the original rect. Vertical centring applies only to a
            // single row: height 300, padding 10 and y_cursor 97 give (300 - 10 - 97) / 2 = 96.
            int correct_vertical = grid_measure_getPaddingVertical();
            int correct_horizontal = grid_measure_getPaddingHorizontal();

            if ( grid_measure_getCenterVertically() && grid_rows <= 1 )
            {
                Log.d( "TEST", "Correct Vertical Height:" + correct_vertical + ":" + grid_rect_orig.height() + ":" + y_cursor);
                correct_vertical = (grid_rect_orig.height() - correct_vertical - y_cursor) / 2;
            }

            // Centres on x_cursor, the unwidened total. Width 500 and x_cursor 455 give 22; with
            // widened 95-pixel cells the five slots then end at 22 + 475 = 497.
            if ( grid_measure_getCenterHorizontally() )
            {
                correct_horizontal = (grid_rect_orig.width() - x_cursor) / 2;
            }

            // Only the left and top of this rect matter, because slots are laid out from there.
            correct_rect.inset( correct_horizontal, correct_vertical );

            grid_rect = correct_rect;

            if ( grid_positions == null )
            {
                grid_positions = new ArrayList<Rect>();
            }

            grid_positions.clear();

            x_cursor = grid_rect.left;
            y_cursor = grid_rect.top;


            // Each slot sits inside its cell, moved right and down by the slot padding. The step
            // uses the widened cell, so the spread space falls to the right and below: a 95 cell
            // with an 87 slot at +2 leaves 6 on the right.
            int icon_draw_area_offset_x = grid_measure_getIconPaddingHorizontal();
            int icon_draw_area_offset_y = grid_measure_getIconPaddingVertical();


            // Row-major order, so row i and column ii give the slot index i * grid_columns + ii,
            // which is the item's index on its page.
            for ( int i = 0; i < grid_rows; i++ )
            {
                for ( int ii = 0; ii < grid_columns; ii++ )
                {
                    Rect position;

                    int position_left = x_cursor + icon_draw_area_offset_x;
                    int position_right = position_left + icon_draw_rect.width();
                    int position_top = y_cursor + icon_draw_area_offset_y;
                    int position_bottom = position_top + icon_draw_rect.height();

                    position = new Rect( position_left, position_top, position_right, position_bottom );

                    grid_positions.add( position );

                    x_cursor += icon_draw_rect_padded.width();
                }

                y_cursor += icon_draw_rect_padded.height();
                x_cursor = grid_rect.left;
            }

            if ( cached_grid_positions == null )
            {
                cached_grid_positions = new ArrayList<CachedGridPositions>();

            }

            // Stores a copy, so later in-place refills of grid_positions leave the cache
            // unchanged.
            cached_grid_positions.add( new CachedGridPositions( grid_rect_orig, new ArrayList<Rect>( grid_positions ) ) );
        }
        else
        {
            // Refills the shared list in place instead of replacing it, keeping the pages'
            // reference valid.
            grid_positions.clear();
            grid_positions.addAll( cached_grid_position_set );
        }
    }

    private boolean grid_measure_getCenterVertically()
    {
        return layout_settings.center_grid_padding_vertical;
    }

    private boolean grid_measure_getCenterHorizontally()
    {
        return layout_settings.center_grid_padding_horizontal;
    }

    private boolean grid_measure_optimalFitHorizontal()
    {

        return layout_settings.optimize_padding_horizontal;
    }

    private boolean grid_measure_optimalFitVertical()
    {

        return layout_settings.optimize_padding_vertical;
    }

    private int grid_measure_getIconPaddingHorizontal()
    {

        return layout_settings.slot_padding_horizontal;
    }

    private int grid_measure_getIconPaddingVertical()
    {

        return layout_settings.slot_padding_vertical;
    }

    private Rect grid_measure_getIconDrawAreaRect()
    {

        return new Rect( 0, 0, layout_settings.slot_width, layout_settings.slot_height );
    }

    private int grid_measure_getPaddingHorizontal()
    {

        return layout_settings.grid_padding_horizontal;
    }

    private int grid_measure_getPaddingVertical()
    {

        return layout_settings.grid_padding_vertical;
    }

    private int grid_measure_getMaxRows()
    {

        return layout_settings.max_rows;
    }

    private int grid_measure_getMaxColumns()
    {

        return layout_settings.max_columns;
    }

    private Rect grid_measure_getGridRect()
    {

        // 0 by 0 before layout, and the calculation then returns early.
        return new Rect( 0, 0, getWidth(), getHeight() );
    }

    private void listitems_removeListeners()
    {

        // Iterates a copy of each group's list. It must run while the old groups are still in
        // place, since afterwards their items can no longer be reached.
        if ( groups != null )
        {
            for (Group group: groups)
            {

                if ( group.list_items != null )
                {
                    ArrayList<ListItem> items = new ArrayList<ListItem>( group.list_items );

                    for (ListItem item: items)
                    {
                        listitems_removeListener( item );
                    }
                }
            }
        }

    }

    protected void listitems_removeListener(ListItem item)
    {

        if ( item instanceof IconGrid.StateChangeableListItem )
        {
            ((IconGrid.StateChangeableListItem) item).removeStateChangeListener( list_item_listener );
        }
    }

    private void listitems_ensureListeners()
    {

        // Adds the shared listener to every state-changeable item in every group.
        if ( groups != null )
        {
            for (Group group: groups)
            {

                if ( group.list_items != null )
                {
                    ArrayList<ListItem> items = new ArrayList<ListItem>( group.list_items );

                    for (ListItem item: items)
                    {
                        listitems_ensureListener( item );
                    }
                }
            }
        }

    }

    protected void listitems_ensureListener(ListItem item)
    {

        if ( item instanceof IconGrid.StateChangeableListItem )
        {
            ((IconGrid.StateChangeableListItem) item).addStateChangeListener( list_item_listener );
        }
    }

    /**
     * One listener object shared by all items, so removal finds it by identity on any item.
     */
    private IconGrid.StateChangeableListItemListener list_item_listener = new IconGrid.StateChangeableListItemListener()
    {

        @Override
        public void onStateChanged(IconGrid.StateChangeableListItem item)
        {

            listitems_onStateChange( item );
        }

    };

    /**
     * A folder that has become empty, or that names an app to replace it, is taken off its page.
     * Unless it is a parent folder, the app is put in its slot and listened to. A cancelled
     * shortcut is taken off its page. These edits change only the page's copy of items, so a later
     * grid_generate rebuilds pages from the group lists.
     */
    protected void listitems_onStateChange(IconGrid.StateChangeableListItem item)
    {

        if ( item instanceof LaunchableFolder )
        {
            LaunchableFolder check_folder = (LaunchableFolder) item;

            LaunchableApp replace_with_app = check_folder.shouldReplaceWith();
            boolean parentfolder = check_folder.isParent();
            if ( replace_with_app != null || check_folder.isEmpty() )
            {


                statedetails_removeStateDetailsFor( check_folder );

                if ( !parentfolder )
                {
                    statedetails_removeStateDetailsFor( replace_with_app );
                }

                Page page = lookup_getPageForItem( check_folder );
                // -1 when the folder is no longer on any page, which skips the replacement.
                int folder_index = page != null ? page.indexOf( item ) : -1;

                if ( folder_index > -1 )
                {
                    page.remove( check_folder );

                    if ( check_folder instanceof IconGrid.StateChangeableListItem )
                    {
                        ((IconGrid.StateChangeableListItem) check_folder).removeStateChangeListener( list_item_listener );
                    }

                    // The app is inserted only if the page does not already hold it, which avoids
                    // showing it twice.
                    if ( page.indexOf( replace_with_app ) == -1 )
                    {
                        if ( !parentfolder && replace_with_app != null )
                        {
                            page.add( folder_index, replace_with_app );
                        }

                        if ( !parentfolder && replace_with_app != null )
                        {

                            if ( replace_with_app instanceof IconGrid.StateChangeableListItem )
                            {
                                ((IconGrid.StateChangeableListItem) replace_with_app).addStateChangeListener( list_item_listener );
                            }

                        }
                    }
                }

                if ( page != null )
                {
                    page.invalidate();
                }
            }
        }
        else if ( item instanceof LaunchableShortcutInstance )
        {
            LaunchableShortcutInstance inst = (LaunchableShortcutInstance) item;

            if ( inst.isCancelled() )
            {
                listitems_onRemoveItemViaStateChange( inst );
            }
        }

        // Runs for every state change; an item just taken off its page has no slot, so this does
        // nothing for it.
        redrawItem( item );
    }

    protected void listitems_onRemoveItemViaStateChange(StateChangeableListItem item)
    {


        // Removes the item from the page's copy only and redraws the whole page, so the following
        // items move back one slot.
        Page page = lookup_getPageForItem( item );
        if(page != null && page.indexOf( item ) > -1)
        {
            page.remove( item );
            page.invalidate();
        }
    }

    /**
     * Icon Drawing Stuff Below
     **/

    protected boolean drawicon_displayTitles()
    {

        return layout_settings.display_titles;
    }

    private int drawicon_getIconWidth()
    {

        return layout_settings.icon_draw_width;
    }

    private int drawicon_getIconHeight()
    {

        return layout_settings.icon_draw_height;
    }

    private boolean drawicon_allowMultilineLabel()
    {
        return layout_settings.allow_multiline_titles;
    }

    /**
     * Taken from the first item drawn after each grid_generate. All slots are the same size, so
     * those offsets serve every slot; both stay null until something is drawn.
     */
    private Rect cached_defaultlayout_label;
    private Rect cached_defaultlayout_icon;
    /**
     * Draws the label along the bottom of the slot and centres the icon in the height that
     * remains, all in slot-local coordinates, between the before and after hooks.
     */
    private void drawicon_drawDefaultLayout(Canvas canvas, IconGrid.ListItem item, Rect grid_position)
    {

        onBeforeDrawDefaultIcon( canvas, item, grid_position, null );

        int available_height_for_icon = grid_position.height();

        if ( drawicon_displayTitles() )
        {

            String label = item.getLabel();
            boolean label_overflows_width = false;
            float label_width = DEFAULT_ICON_TITLE_PAINT.measureText( label );
            // Paint's ascent is negative, so negating it gives the height above the baseline; the
            // line height is that plus the descent.
            float label_top_offset = DEFAULT_ICON_TITLE_PAINT.ascent() * -1;
            float label_line_height = DEFAULT_ICON_TITLE_PAINT.descent() + label_top_offset;
            String tempt_title_st = label;

            // Drops one character at a time until the measured width fits the slot. A label
            // already empty leaves the loop at width 0.
            while(label_width > grid_position.width())
            {
                tempt_title_st = tempt_title_st.substring( 0,tempt_title_st.length()-1 );
                label_width = DEFAULT_ICON_TITLE_PAINT.measureText( tempt_title_st );
                label_overflows_width = true;
            }

            // Centres the fitted width: (87 - 80) * 0.5 = 3.5 rounds to 4.
            int label_x_offset = Math.round( (grid_position.width() - label_width) * 0.50f );


            if ( label_overflows_width )
            {
                // Fade the clipped label out towards its right edge
                LinearGradient grad = new LinearGradient( label_x_offset, 0, label_x_offset + label_width, 0, new int[]
                                                                                                               {
                        Color.WHITE,
                        Color.WHITE,
                        0x00FFFFFF }, new float[]
                                             {
                        0,
                        0.60f,
                        1 }, Shader.TileMode.CLAMP );
                DEFAULT_ICON_TITLE_PAINT.setShader( grad );
            }
            else
            {
                DEFAULT_ICON_TITLE_PAINT.setShader( null );
            }

            if(cached_defaultlayout_label == null)
            {
                cached_defaultlayout_label = new Rect( label_x_offset,(int)(grid_position.height() + label_top_offset - label_line_height),(int)(label_x_offset + label_width),(int)(grid_position.height() + label_top_offset)  );
            }

            // The full label is drawn; when it was cut, the CLAMP gradient stays transparent past
            // label_width, so the rest cannot be seen. The baseline is height - descent, so the
            // descent touches the slot bottom.
            canvas.drawText( label, label_x_offset, grid_position.height() + label_top_offset - label_line_height, DEFAULT_ICON_TITLE_PAINT );

            // The icon area loses one line height: a slot 87 high with a line height of 16 leaves
            // 71.
            available_height_for_icon = grid_position.height() - (int)label_line_height;
        }



        int icon_width = drawicon_getIconWidth();
        int icon_height = drawicon_getIconHeight();
        int icon_offset_x = (grid_position.width() - icon_width) / 2;
        // Centres the icon in that area: (87 - 58) / 2 = 14 across and (71 - 58) / 2 = 6 down.
        int icon_offset_y = (available_height_for_icon - icon_height) / 2;

        if(cached_defaultlayout_icon == null)
        {
            cached_defaultlayout_icon = new Rect( icon_offset_x, icon_offset_y, icon_offset_x + icon_width, icon_offset_y + icon_height );
        }

        canvas.save();
        Bitmap icon = item.getSizedIcon( getContext(), icon_width, icon_height, true );
        canvas.translate( icon_offset_x, icon_offset_y );

        // The canvas is already moved to the icon's top-left, so overrides draw from 0,0.
        onDrawDefaultIcon( canvas, item, icon,grid_position,DEFAULT_ICON_PAINT );
        canvas.restore();

        onAfterDrawDefaultIcon( canvas, item, grid_position, new DefaultIconDrawDetails( new Rect( icon_offset_x, icon_offset_y, icon_offset_x + icon_width, icon_offset_y + icon_height ) ) );
    }

    protected void onDrawDefaultIcon(Canvas canvas, ListItem item, Bitmap icon,Rect grid_position,Paint p)
    {
        // The destination rect is the bitmap's own size, so it is drawn at its natural size; the
        // icon size is set by getSizedIcon.
        canvas.drawBitmap( icon, null, new Rect(0,0,icon.getWidth(),icon.getHeight()), p);
    }

    /**
     * Slot rect plus the cached icon offsets, giving the icon rect in page coordinates. Before
     * anything has been drawn it returns a copy of the slot rect.
     */
    protected Rect lookup_getDefaultLayoutIconPositionForItem(ListItem item)
    {
        Rect slot_position = lookup_getGridPositionForItem( item );
        Rect r = new Rect(slot_position);

        if(cached_defaultlayout_icon != null)
        {
            r.set( slot_position.left+cached_defaultlayout_icon.left,slot_position.top+cached_defaultlayout_icon.top,slot_position.left + cached_defaultlayout_icon.left+cached_defaultlayout_icon.width(),slot_position.top+cached_defaultlayout_icon.top+cached_defaultlayout_icon.height() );
        }


        return r;
    }

    //Drag Source Interface

    private void dragsource_startTouchToDrag(ListItem item)
    {

        // Requests a pickup token for a draggable touched item and marks a pickup as pending, so
        // up, cancel, a second finger or a scroll can end it.
        if ( list_item_touched != null && list_item_touched instanceof DragDropInteraction.DraggableItem )
        {

            drag_pickup_token = getDragRenderer().requestPickupToken( (DragDropInteraction.DraggableItem) item, this );
            dragsource_dragging = true;
        }
    }

    private DragRenderer.PickupToken drag_pickup_token;
    private boolean dragsource_dragging = false;

    public void dragsource_stopTouchToDrag()
    {

        // Does nothing unless a pickup is pending. Otherwise it cancels the token, tells the
        // renderer to stop dragging and clears the flag.
        if ( dragsource_dragging )
        {
            Log.d( "test", "up at IconGrid" );

            if ( drag_pickup_token != null )
            {
                drag_pickup_token.cancel();
            }

            getDragRenderer().chameleonroot_stopDrag();
            dragsource_dragging = false;
        }
    }

    public void setGroupListener(GroupListener value)
    {
        grouplistener = value;
    }

    protected void dispatchGroupChanged(Group group)
    {
        // Called only when the current page's group object changes.
        if(grouplistener != null)
        {
            grouplistener.onGroupChanged(group);
        }
    }

    protected ScrollDirection scroll_getDirection()
    {

        // Override to change the direction; init calls this from the constructor.
        return DEFAULT_SCROLL_DIRECTION;
    }

    /**
     * Call after the page count or size changes. Snaps go in whole-page steps, and the offset runs
     * from 0 down to the last page: 3 pages of width 480 give a minimum of 480 - 1440 = -960.
     */
    private void scroll_updateValues()
    {

        float pages = pages_getNum();
        float page_width = getWidth();
        float page_height = getHeight();

        scroller.setBounceBackSpeed( page_width * 0.25f, 0.25f * page_height );
        scroller.setSnapToIncrements( page_width, page_height );

        // Default snap speed; pages_goTo raises it for a while and then restores it to this value.
        scroller.setSnapToSpeeds( ChameleonRootView.getViewWidth() * 2.0f, ChameleonRootView.getViewWidth() * 2.0f );

        //based off screen_width multiplier
        scroller.setScrollableVelocityLimits( page_width, ChameleonRootView.getViewWidth() * 4.0f, page_height, ChameleonRootView.getViewHeight() * 4.0f );

        float scroll_min_y;
        float scroll_min_x;
        float scroll_max_x;
        float scroll_max_y;

        scroll_max_x = 0;
        scroll_min_x = page_width - (pages * page_width);
        scroll_max_y = 0;
        scroll_min_y = page_height - (pages * page_height);

        scroller.setScrollableLimits( scroll_min_x, scroll_max_x, scroll_min_y, scroll_max_y );
    }

    /**
     * Forwards scroller callbacks to the scroll_handle methods; a cancelled scroll needs no
     * action.
     */
    private GarvivexViewScroller.Listener scroller_listener = new GarvivexViewScroller.Listener()
    {

        @Override
        public void onScrollCancelled()
        {

        }

        @Override
        public void onScrollPositionUpdated(float x, float y)
        {

            scroll_handlePositionUpdated( x, y );
        }

        @Override
        public void onScrollPositionFinal()
        {

            scroll_handlePositionFinal();
        }

        @Override
        public void onScrollStarted()
        {

            scroll_handleStarted();
        }
    };



    /**
     * Moves the pages along the active axis only, then passes the raw position on to the external
     * listener.
     */
    private void scroll_handlePositionUpdated(float x, float y)
    {
        if ( scroll_getDirection() == ScrollDirection.HORIZONTAL )
        {
            pages_setXOffset( x );
        }
        else
        {
            pages_setYOffset( y );
        }

        dispatchOnScrollPositionUpdated( x, y );

    }

    private void scroll_handlePositionFinal()
    {

        dispatchOnScrollPositionFinal();
    }

    private void scroll_handleStarted()
    {

        // Once a scroll starts, the held item is released so the gesture can no longer end as a
        // click.
        if ( list_item_touched != null )
        {
            ListItem prev_touched_item = list_item_touched;
            list_item_touched = null;
            onListItemReleased( prev_touched_item );
        }
    }


    private
    void dispatchOnScrollPositionUpdated(float x, float y)
    {
        if(scrollListener != null)
        {
            scrollListener.onScrollPositionUpdated(x,y);
        }
    }

    private
    void dispatchOnScrollPositionFinal()
    {
        if(scrollListener != null)
        {
            scrollListener.onScrollPositionFinal();
        }
    }

    //Page Stuff

    public void pages_invalidateAll()
    {

        // Invalidates every page, not only the visible one.
        if ( pages != null )
        {
            for (int i = 0; i < pages.size(); i++)
            {
                Page page = pages.get( i );
                page.invalidate();
            }
        }
    }

    private Page pages_getCurrent()
    {

        Page r = null;

        if ( pages != null )
        {
            // Assumes current_page is in range; grid_generate clamps it after pages are removed.
            r = pages.get( current_page );
        }

        return r;
    }

    /**
     * Children in order. Page i is placed at i times the page size plus the scroll offset.
     */
    private ArrayList<Page> pages;

    private void grid_generate()
    {

        // Does nothing before the view has a size, or before any groups are set.
        grid_calculateGridPositions();
        if(grid_positions == null)
        {
            return;
        }

        if(groups == null)
        {
            return;
        }

        // Slot sizes may have changed, so the default-layout offsets are taken again at the next
        // draw.
        cached_defaultlayout_icon = null;
        cached_defaultlayout_label = null;

        //Calculate max pages

        int page_count = 1;
        // The sum of every group's pages, and at least one.
        int group_page_count = 0;

        for( Group group:this.groups)
        {
            group_page_count += group.getPagesNeeded( grid_positions );
        }

        if(group_page_count > 0)
        {
            page_count = group_page_count;
        }

        if(pages == null)
        {
            pages =  new ArrayList<Page>();
        }

        Page page;

        // Pages are added or removed only at the end; pages that are kept get new items below.
        if ( page_count > pages.size() )
        {
            for(int i = pages.size();i<page_count;i++)
            {
                page = new Page( getContext() );
                page.setGridPositions( grid_positions );
                page.setIconGrid( this );
                addView( page );
                pages.add( page );
            }

        }
        else if ( page_count < pages.size() )
        {
            while(pages.size() > page_count)
            {
                Page remove_page = pages.get( pages.size() - 1 );
                removeView( remove_page );
                remove_page.destroy();
                pages.remove( remove_page );
            }
        }

        int width = getWidth();
        int height = getHeight();

        // Walks the pages and gives each up to one page of slots from the current group, starting
        // at the cursor. When the cursor passes the group's end and more groups remain, the next
        // page starts the next group. Example: 12 slots, group A of 25 and B of 5 give A 0-12, A
        // 12-24, A 24-25, B 0-5.
        int group_index = 0;
        int group_item_page_cursor = 0;
        Group current_group = groups.get( group_index );

        for(int i = 0;i<pages.size();i++)
        {
            page = pages.get( i );
            page.setGroup( current_group );
            int index_start_sublist = group_item_page_cursor;
            int index_end_sublist = Math.min( (grid_positions.size() + group_item_page_cursor),current_group.list_items.size() );

            List<? extends ListItem> page_list = current_group.list_items.subList(index_start_sublist,index_end_sublist);

            page.setListItems( page_list );
            group_item_page_cursor += grid_positions.size();

            // Each page is laid out at full grid size at 0,0 and then moved with setX or setY.
            page.layout( 0, 0, width, height );

            if(scroll_getDirection() == ScrollDirection.HORIZONTAL)
            {
                page.setX( i * width );
            }
            else
            {
                page.setY( i * height );
            }

            if(group_item_page_cursor >= current_group.list_items.size() && group_index+1 < groups.size())
            {
                group_item_page_cursor = 0;
                group_index++;
                current_group = groups.get( group_index );
            }

        }

        // Keeps the current page when it still exists, otherwise moves to the last page, without
        // animation; this also repositions every page.
        int next_page = Math.min( pages_getNum() - 1, current_page );
        pages_goTo( next_page, false );

    }

    private Group group_getGroupById(String id)
    {

        Group r = null;

        if ( groups != null )
        {
            for (Group group: groups)
            {

                // Exact text match; the first matching group wins.
                if ( group.id.contentEquals( id ) )
                {

                    r = group;
                    break;
                }
            }
        }

        return r;
    }


    /**
     * Last offset applied to the pages on each axis.
     */
    private float panes_offset_x = 0.0f;
    private float panes_offset_y = 0.0f;

    /**
     * Returns the first page of the group; a group's pages are consecutive, so that is where it
     * starts.
     */
    private int pages_getIndexOfFirstPageOfGroup(String id)
    {

        int r = -1;

        if ( pages != null )
        {
            for(int i=0;i<pages.size();i++)
            {
                Page page = pages.get( i );

                if(page.getGroup().id.contentEquals( id ))
                {
                    r = i;
                    break;
                }
            }
        }

        return r;
    }

    private int pages_getNum()
    {

        return pages != null ? pages.size() : 0;
    }


    /**
     * Places page i at offset + i * width, for example offset -480 with width 480 puts pages at
     * -480, 0 and 480. The current page then comes from the scroller's snapped increment.
     */
    private void pages_setXOffset(float position)
    {

        if ( pages != null )
        {
            panes_offset_x = position;
            for (int i = 0; i < pages.size(); i++)
            {
                Page page = pages.get( i );
                float page_width = page.getWidth();
                float current_x = (panes_offset_x + (i * page_width));
                page.setX( current_x );
            }


            pages_updateCurrentPage( scroller.getCurrentSnappedToIncrements().x );
        }
    }

    private void pages_setYOffset(float position)
    {

        if ( pages != null )
        {
            panes_offset_y = position;
            for (int i = 0; i < pages.size(); i++)
            {
                Page page = pages.get( i );
                float page_height = page.getHeight();

                float current_y = (panes_offset_y + (i * page_height));

                page.setY( current_y );
            }

            pages_updateCurrentPage( scroller.getCurrentSnappedToIncrements().y );
        }
    }

    /**
     * Expects an index within pages, and notifies only when the group object differs from the last
     * one.
     */
    private void pages_updateCurrentPage(int pageindex)
    {
        current_page = pageindex;
        Page page = pages_getCurrent();

        if ( current_group != page.getGroup() )
        {
            current_group = page.getGroup();
            dispatchGroupChanged(current_group);
        }

    }

    /**
     * Indexes not below the page count are ignored. The snap speed is raised in proportion to the
     * distance, the current page is set, the scroller snaps, the speed is restored, and the pages
     * are placed at -page size * page at once.
     */
    private void pages_goTo(int page, boolean animate)
    {


        if ( pages != null && pages.size() > 0 )
        {

            if ( page < pages.size() )
            {
                if ( scroll_getDirection() == ScrollDirection.HORIZONTAL )
                {
                    float page_width = pages.get( 0 ).getWidth();

                    // Distance from the current page, measured before current_page is updated:
                    // going from 0 to 3 gives 3, so the snap speed is tripled.
                    int pageOffset = Math.abs( current_page - page);
                    Log.d( "TEST", "IconGrid.pages_goTo:" + page + ":" + pageOffset);
                    if ( pageOffset > 0 )
                    {
                        // Move faster the more pages there are to cross
                        scroller.setSnapToSpeeds( ChameleonRootView.getViewWidth() * 2.0f * pageOffset, ChameleonRootView.getViewWidth() * 2.0f * pageOffset );
                    }

                    pages_updateCurrentPage( page );
                    scroller.snapToX( current_page, animate );


                    scroller.setSnapToSpeeds( ChameleonRootView.getViewWidth() * 2.0f, ChameleonRootView.getViewWidth() * 2.0f );

                    pages_setXOffset( -page_width * current_page );


                }
                else
                {
                    float page_height = pages.get( 0 ).getHeight();

                    int pageOffset = Math.abs( current_page - page);

                    if ( pageOffset > 0 )
                    {
                        // Move faster the more pages there are to cross
                        scroller.setSnapToSpeeds( ChameleonRootView.getViewWidth() * 2.0f * pageOffset, ChameleonRootView.getViewWidth() * 2.0f * pageOffset );
                    }

                    pages_updateCurrentPage( page );
                    scroller.snapToY( current_page, animate );

                    scroller.setSnapToSpeeds( ChameleonRootView.getViewWidth() * 2.0f, ChameleonRootView.getViewWidth() * 2.0f );
                    pages_setYOffset( -page_height * current_page );
                }
            }



        }
    }

}
