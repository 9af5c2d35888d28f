/*
 * Holds the state of one drag: the item, its source, the pickup rect and touch start point, the
 * renderer it draws into, the renderer's precalculated offsets, the cached icon and the drop
 * outcome. attachDragRenderer must come before anything that reaches the renderer.
 * onPreCalculations and onPrepareForDrag must both come before drawing, since onDraw reads
 * pickup_offset and the icon. draw passes through to onDraw, and onDrop stores the result and drop
 * point that subclasses read afterwards. The interfaces describe the draggable item, its source
 * and the drop targets. DropTargetResult carries a target's decision and any tagged messages back
 * to the interaction.
 */
package com.garvivex.android.chameleon.views.dragging2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewParent;

import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.utils.ViewUtils;

import java.util.ArrayList;

public class DragDropInteraction {

	private DraggableItem item;
	private DragSource drag_source;
	private Rect pickup_home_rect;
	private Point touch_start_point;
	private boolean showing_icon = true;
	private DropTargetResult drop_result;
	
	/**
	 * Filled by onPreCalculations; drawing code reads pickup_offset and source_icon_rect from it.
	 */
	protected DragRenderer.DragDropInteractionCached precalculations;
	
	
	public DragDropInteraction(DraggableItem item, DragSource drag_source, Rect pickup_home_rect, Point touch_start_point){
		this.item = item;
		this.drag_source = drag_source;
		this.pickup_home_rect = pickup_home_rect;
		this.touch_start_point = touch_start_point;
	}
	
	public void showIcon(boolean value){
		showing_icon = value;
		
		// Redraws at once so the change shows without waiting for the next touch event; needs an
		// attached renderer.
		invalidateRenderer();
	}
	
	protected boolean isShowingIcon(){
		return showing_icon;
	}
	
	private DragRenderer renderer;
	
	public void attachDragRenderer(DragRenderer renderer){
		this.renderer = renderer;
	}
	
	public DragRenderer getDragRenderer(){
		return renderer;
	}
	
	protected ChameleonRootView getChameleonRoot(){
		
		// Walks up from the renderer's parent to the nearest ChameleonRootView ancestor and
		// returns null if there is none.
		for(ViewParent root = getDragRenderer().getParent(); root != null; root = root.getParent()){
			if(root instanceof ChameleonRootView){
				return (ChameleonRootView)root;
			}
		}
		
		return null;
	}
	
	public DraggableItem getItem(){
		return item;
	}
	
	public Rect getLocalPickupRect(){
		return pickup_home_rect;
	}
	
	public Point getLocalTouchStartPoint(){
		return touch_start_point;
	}
	
	public DragSource getDragSource(){	
		return drag_source;
	}

	protected void invalidateRenderer(){
		getDragRenderer().invalidate();
	}
	
	protected DragRenderer.DragDropInteractionCached getPrecalculations(){
		return precalculations;
	}
	
	private Point drop_point;
	private boolean wasdropped = false;
	
	protected Point getDropPoint(){
		return drop_point;
	}
	
	protected boolean wasDropped(){
		return wasdropped;
	}
	
	
	/**
	 * An icon-grid entry that can also carry an intent, a request code and an alternative list
	 * item to drop as.
	 */
	public static interface DraggableItem extends IconGrid.ListItem{
		public Intent getDropIntent();
		public boolean hasDropIntent();
		public int getDropIntentRequestCode();
		
		public IconGrid.ListItem getDropAs();
		
	}
	
	public static interface DragSource{
		public void dragsource_handlePickup(DraggableItem interaction);
		public void dragsource_handlePickupCancelled(DraggableItem interaction);
		public boolean dragsource_canReturnHome(DraggableItem interaction);
		
	}
	
	/**
	 * A region that can receive drops, with hooks for acceptance, enablement, giving way to
	 * another target, and drag start and stop.
	 */
	public static interface DropTarget{
		public ArrayList<Rect> droptarget_getRecieveRects();
		public Rect droptarget_getRecieveRect();
		
		public boolean droptarget_canAccept(DragDropInteraction interaction);
		public boolean droptarget_IsEnabled();
		public boolean droptarget_willConcedeTo(DropTarget other);
		public void droptarget_onDragStart(DragDropInteraction interaction);
		public void droptarget_onDragStop(DragDropInteraction interaction);

	}
	
	/**
	 * The target's returned result decides where the dropped icon animates to.
	 */
	public static interface DropTarget_Drop extends DropTarget{
		public DropTargetResult droptarget_onDrop(DragDropInteraction interaction, Rect hit_rect);
	}
	
	public static interface DropTarget_DragOver extends DropTarget{
		public void droptarget_onStartDragOver(DragDropInteraction interaction, Rect hit_rect);
		public void droptarget_onDraggingOver(DragDropInteraction interaction, Rect hit_rect);
		public void droptarget_onStopDragOver(DragDropInteraction interaction, Rect hit_rect);	
	}
	
	protected Context getContext(){
		return getDragRenderer().getContext();
	}
	
	protected void finishInteraction(){
		getDragRenderer().finishInteraction(this);
	}
	
	public void onPreCalculations(DragRenderer.DragDropInteractionCached precalculations){
		this.precalculations = precalculations;
	}

	/**
	 * Filled by onPrepareForDrag; stays null until then.
	 */
	protected Bitmap icon;
	
	public Bitmap getCachedBaseIcon(){
		return icon;
	}
	
	public void onPrepareForDrag(Context context){
		
		// Asks the item for an icon sized to the pickup rect; the default animated subclass passes
		// false as the last argument instead.
		icon = getItem().getSizedIcon(context, getLocalPickupRect().width(), getLocalPickupRect().height(), true);
	}
	
	
	/**
	 * The lint check flags direct calls to onDraw, which this method makes on purpose to forward
	 * drawing.
	 */
	@SuppressLint("WrongCall")
	public void draw(Canvas canvas, Point touch_point){
	
		onDraw(canvas, touch_point);
	}
	
	public void onDraw(Canvas canvas, Point touch_point) {
		// Moves the origin so the icon's top-left corner sits at the touch point minus the pickup
		// offset.
		canvas.translate(touch_point.x - getPrecalculations().pickup_offset.x, touch_point.y - getPrecalculations().pickup_offset.y);
		
		// The identity matrix draws the icon at its own size with no scaling.
		canvas.drawBitmap(icon, ViewUtils.IDENTITY_MATRIX, null);
	}
	
	
	
	public void onDragStart(Point touch_point){
		
	}
	
	public void onDrop(Point touch_point, DropTargetResult result){
		
		// A null result is stored as well, and only a non-null result is passed on to
		// onDropResult.
		drop_result = result;

		// Copies the point, so later changes to the caller's Point do not move the recorded drop
		// location.
		drop_point = new Point(touch_point);
		wasdropped = true;
		
		if(result != null){
			onDropResult(result);
		}
	}

	protected void onDropResult(DropTargetResult result){
		
		if(result.messages != null){
			for(DropTargetMessageData data : result.messages){
				Log.d("test","onDrop message:" + data);
			}
		}
		
	}
	
	public DropTargetResult getDropTargetResult(){
		return drop_result;
	}
	
	public void onStartDraggingOverDropTarget(DropTarget drop_target, Point touch_point){
		
	}
	
	public void onDraggingOverDropTarget(DropTarget drop_target, Point touch_point){
		
	}
	
	public void onDraggedOutFromDropTarget(DropTarget drop_target, Point touch_point){
		
	}

	public void onDroppedOnDropTarget(DropTarget drop_target, Point touch_point){
		
	}
	
	public void onDroppedNoDropTarget(DropTarget drop_target, Point touch_point){
		
	}
	
	public static class DropTargetMessageData {
		public String id = "";
		public Object data;
		
		public DropTargetMessageData(String id, Object data){
			this.id = id;
			this.data = data;
		}
	}
	
	public static class DropTargetResult{
		public ArrayList<DropTargetMessageData> messages;
		/**
		 * NOTSET tells the animated interaction that the target made no decision, so it falls back
		 * to HOME or HERE.
		 */
		private DefaultAnimatedDragDropInteraction.DropDestination destination = DefaultAnimatedDragDropInteraction.DropDestination.NOTSET;
		
		private Rect suggested_local_destination;
		private Rect suggested_converted_destination;
		
		public DropTarget drop_target;
		
		public DropTargetResult(DropTarget drop_target){
			this.drop_target = drop_target;
		}
		
		/**
		 * The list is created on the first message; duplicate ids are kept, and lookups return the
		 * earliest one.
		 */
		public void addMessage(String id, Object message){
			if(messages == null)
				messages = new ArrayList<DragDropInteraction.DropTargetMessageData>();
		
			messages.add(new DropTargetMessageData(id, message));
		}
		
		public void addMessage(String id){
			addMessage(id, null);
		}
		
		public Object getDataForMessage(String id){
			// Returns null both when no message has the id and when the matching message was added
			// without data.
			Object r = null;
			
			if(messages != null){
				for(DropTargetMessageData data : messages){
					if(data.id.contentEquals(id)){
						r= data.data;
						break;
					}
				}
			}
			return r;
		}
		
		public void setDropDestination(DefaultAnimatedDragDropInteraction.DropDestination destination){
			this.destination = destination;
		}
		
		/**
		 * Giving a rect always switches the destination to CUSTOM.
		 */
		public void setDropDestination(Rect rect){
			destination = DefaultAnimatedDragDropInteraction.DropDestination.CUSTOM;
			suggested_local_destination = rect;
		}
		
		public DefaultAnimatedDragDropInteraction.DropDestination getDropDestination(){
			return destination;
		}
		
		public Rect getDropDestinationRect(){
				return suggested_local_destination;
		}
		
		/**
		 * Lets a resumed drop record the view that finally received the item in place of the
		 * original target.
		 */
		public void exchangeDropTarget(DropTarget drop_target){
			this.drop_target = drop_target;
		}
	}
}
