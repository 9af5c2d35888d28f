/*
 * Shows the apps of one LaunchableFolder in a grid of at most 3 by 3, and lets the user reorder
 * them by dragging within the grid. After every change it reloads the items from folder.getApps(),
 * makes the nearest LaunchableAppFolderView ancestor lay out again, and tells the
 * CloseFolderListener. Dragging an app out of the receive rect removes it from the folder and
 * closes the folder. Dropping it inside moves it to the cell under the touch point. An optional
 * clip rect limits where the child views are drawn.
 */
package com.garvivex.android.chameleon.views.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewParent;

import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.views.UniversalClick;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction.DraggableItem;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction.DropTargetResult;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction.DropTarget_Drop;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction.DropTarget_DragOver;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.drawer.LaunchableAppIconGrid;

import java.util.ArrayList;

public class LaunchableAppFolderGridView
	extends LaunchableAppIconGrid
	implements DropTarget_DragOver, DropTarget_Drop
{
	/**
	 * onCloseFolder's flag controls animation: a tap off the items and a drag-out pass true, and
	 * launching an app passes false.
	 */
	public interface CloseFolderListener
	{
		public abstract void onCloseFolder( boolean do_animation );
		public abstract void onAppsUpdated();
	}

	/**
	 * Null until set, and cleared again in destroy; both dispatch helpers skip the call while it
	 * is null.
	 */
	private CloseFolderListener listener = null;

	public LaunchableAppFolderGridView( Context context ) { super( context ); this.init(); }
	public LaunchableAppFolderGridView( Context context, AttributeSet attrs ) { super( context, attrs ); this.init(); }
	public LaunchableAppFolderGridView( Context context, AttributeSet attrs, int defStyle ) { super( context, attrs, defStyle ); this.init(); }

	public void setCloseFolderListener( CloseFolderListener value ) { listener = value; }

	private void dispatchOnAppsUpdated()
	{
		if( listener != null ) { listener.onAppsUpdated(); }
	}
	private void dispatchOnCloseFolder( boolean animate )
	{
		if( listener != null ) { listener.onCloseFolder( animate ); }
	}


	private LaunchableFolder folder;

	/**
	 * Called from every constructor after super, so the 3x3 limit holds whichever constructor
	 * inflation uses.
	 */
	private void init()
	{
		IconGrid.GridLayoutSettings settings = new IconGrid.GridLayoutSettings();

		settings.max_columns = 3;
		settings.max_rows = 3;
		settings.optimize_padding_horizontal = false;
		settings.optimize_padding_vertical = false;

		this.setGridLayoutSettings( settings );

		Log.d( "test", "Setting layout settings..." );
	}

	/**
	 * The folder must not be null here, because getApps is called on it without a check.
	 */
	public void setFolder( LaunchableFolder _folder )
	{
		folder = _folder;
		this.setListItems( folder.getApps() );
		updateParentLayout();
	}


	// Walks up to the enclosing folder view and asks it to lay out again
	private void updateParentLayout()
	{
		// Stops at the first LaunchableAppFolderView found. If there is none among the ancestors,
		// nothing happens. forceLayout clears that view's cached measurement before requestLayout,
		// so it measures again.
		ViewParent root = getParent();
		while( root != null )
		{
			if( root instanceof LaunchableAppFolderView )
			{
				LaunchableAppFolderView chameleon_root = (LaunchableAppFolderView)root;
				Log.d( "test", "Trying layout at Folder!!!" );
				chameleon_root.forceLayout();
				chameleon_root.requestLayout();
				break;
			}
			root = root.getParent();
		}
	}

	@Override
	protected void onListItemNotClicked( Point touch_position )
	{
		dispatchOnCloseFolder( true );
	}

	/**********************************************
	 *		Drop Target
	 **********************************************/
	@Override
	public boolean droptarget_IsEnabled() { return true; }

	/**
	 * Both sizes are zero until setRecieveRectSize is called, which leaves the receive rect empty.
	 */
	private int recieve_rect_width = 0;
	private int recieve_rect_height = 0;
	public void setRecieveRectSize( int width, int height )
	{
		recieve_rect_width = width;
		recieve_rect_height = height;
	}
	@Override
	public Rect droptarget_getRecieveRect()
	{
		return new Rect( 0, 0, recieve_rect_width, recieve_rect_height );
	}
	@Override
	public ArrayList<Rect> droptarget_getRecieveRects()
	{
		return null;
	}

	@Override
	public boolean droptarget_canAccept( DragDropInteraction interaction )
	{
		// Only apps that were picked up from this same grid are accepted, so this target handles
		// reordering only.
		return( interaction.getItem() instanceof LaunchableApp && interaction.getDragSource() == this );
	}
	public boolean droptarget_willConcedeTo( DropTarget_DragOver drop_target )
	{
		return false;
	}

	@Override
	public void droptarget_onDragStart( DragDropInteraction interaction ) { }
	@Override
	public void droptarget_onDragStop( DragDropInteraction interaction ) { }
	@Override
	public void droptarget_onStartDragOver( DragDropInteraction interaction, Rect touch_point ) { }
	@Override
	public void droptarget_onDraggingOver( DragDropInteraction interaction, Rect touch_point ) { }
	@Override
	public void droptarget_onStopDragOver( DragDropInteraction interaction, Rect touch_point )
	{
		// Dragging an app out of the folder removes it and closes the folder
		LaunchableApp app = (LaunchableApp) interaction.getItem();
		if( folder != null && folder.containsApp( app ) )
		{
			folder.remove( app );
			this.setListItems( folder.getApps() );
			updateParentLayout();
			dispatchOnAppsUpdated();
			dispatchOnCloseFolder( true );
		}
	}


	@Override
	public DropTargetResult droptarget_onDrop( DragDropInteraction interaction, Rect touch_point )
	{
		DropTargetResult message = new DropTargetResult( this );

		LaunchableApp app = (LaunchableApp) interaction.getItem();

		if( folder != null )
		{
			IconGrid.ListItem over_item = this.lookup_getListItemAtPoint( new Point( touch_point.centerX(), touch_point.centerY() ) );
			if( over_item != null )
			{
				// The index is taken before the remove. In A,B,C,D, dropping A onto C gives index
				// 2, but after A is removed, index 2 holds D.
				int ind = folder.getApps().indexOf( over_item );
				folder.remove( app );
				folder.addAt( app, ind );
			}
			else
			{
				// Removing first keeps the app from being listed twice when it is added back.
				folder.remove( app );
				folder.add( app );
			}

			this.setListItems( folder.getApps() );
			updateParentLayout();

			dispatchOnAppsUpdated();
		}

		// The destination is looked up even when there is no folder. If no cell lies under the
		// touch centre, the result carries no destination.
		Rect gotorect = this.lookup_getGridPositionAtPoint( new Point( touch_point.centerX(), touch_point.centerY() ) );
		if( gotorect != null )
		{
			message.setDropDestination( gotorect );
		}

		return message;
	}

	/**********************************************
	 *		Drag Source
	 **********************************************/

	@Override
	public boolean dragsource_canReturnHome( DraggableItem item )
	{
		// This becomes false after a drag-out has removed the app from the folder.
		return( folder != null && folder.containsApp( (LaunchableApp) item ) );
	}
	@Override
	protected void dragsource_onListItemPickup( DraggableItem item, Rect item_home_position, Point touch_point )
	{
		this.droptarget_initAsDropTarget( false );
		super.dragsource_onListItemPickup( item, item_home_position, touch_point );
	}

	@Override
	protected void onListItemClicked( IconGrid.ListItem item, Point p, Rect r )
	{
		// The superclass handles the click before the folder closes, and the close runs without
		// animation.
		UniversalClick.get().click();
		super.onListItemClicked( item, p, r );
		dispatchOnCloseFolder( false );
	}

	@Override
	public void destroy()
	{
		super.destroy();
		// The listener is dropped after the superclass teardown, so no later callback reaches it.
		listener = null;
	}


	/**
	 * Null means no clipping.
	 */
	private RectF mask_rect;

	public void setClipRect( RectF rect )
	{
		mask_rect = rect;
		this.invalidate();
	}

	@Override
	protected void dispatchDraw( Canvas canvas )
	{
		// The clip is applied only in dispatchDraw, so it limits the children and not this view's
		// own onDraw.
		if( mask_rect != null ) { canvas.clipRect( mask_rect ); }
		super.dispatchDraw( canvas );
	}
}
