/*
 * Extends the base drag interaction with a pickup animation and a drop animation that both write
 * one shared fraction, anim_index, which onDraw turns into the icon's scale and position.
 * onDragStart plays a 500 ms overshoot animation from 0 to 1 that grows the icon. onDrop picks a
 * DropDestination, either from the target's result or from whether the source accepts the item
 * back, and records the drop through the base class. It then cancels the pickup animation and,
 * unless the destination is STALL, plays a 250 ms animation in reverse. When that animation ends
 * after a drop, the interaction is handed back to the renderer. A stalled drop can be resumed
 * later with setDropDestination(Rect, View).
 */
package com.garvivex.android.chameleon.views.dragging2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.garvivex.android.utils.RectUtils;
import com.garvivex.android.utils.ViewUtils;

public class DefaultAnimatedDragDropInteraction extends DragDropInteraction{

	private ValueAnimator pickup_animation;
	private ValueAnimator drop_animation;
	
	/**
	 * Set by prepareDefaultIcon from the icon width divided by the pickup rect width, and used as
	 * the icon scale when anim_index is 0.
	 */
	private float initial_scale_diff = 1.0f;
	
	public enum DropDestination{
		NOTSET, NONE, HERE, HOME, CUSTOM, STALL
	}
	
	/**
	 * Static, so all instances share it; the first constructor creates it. An alpha of 125 out of
	 * 255 draws the dragged icon about half transparent, and bitmap filtering smooths the scaled
	 * drawing.
	 */
	private static Paint drag_bmp_paint;
	/**
	 * Stays HERE until onDrop or a setter replaces it.
	 */
	private DropDestination drop_destination = DropDestination.HERE;
	private Rect drop_destination_rect;
	private Paint icon_paint;
	
	public DefaultAnimatedDragDropInteraction(DraggableItem item,
			DragSource drag_source, Rect pickup_home_rect, Point touch_start_point) {
		super(item, drag_source, pickup_home_rect, touch_start_point);
		
			if(drag_bmp_paint == null){
				drag_bmp_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				drag_bmp_paint.setAlpha(125);
			}
	}

	protected void prepareDefaultIcon(Context context){
		
		icon = getItem().getSizedIcon(context, getLocalPickupRect().width(), getLocalPickupRect().height(), false);

		if(icon != null){
			initial_scale_diff = icon.getWidth()/getLocalPickupRect().width();
		}else{
			initial_scale_diff = 1.0f;
		}
	}
	
	protected ValueAnimator.AnimatorUpdateListener getDefaultAnimatorUpdateListener(){
		return autoinvalidate_animation_update_listener;
	}
	
	private ValueAnimator.AnimatorUpdateListener autoinvalidate_animation_update_listener = new ValueAnimator.AnimatorUpdateListener(){

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// Every frame of whichever animation is running copies its fraction into anim_index
			// and asks the renderer to redraw. With the overshoot interpolator the fraction can
			// briefly go past 1.
			anim_index = animation.getAnimatedFraction();
			invalidateRenderer();
		}
		
	};
	
	public void setDropDestination(DropDestination destination){
		drop_destination = destination;
	}
	
	public void setDropDestination(Rect point){
		drop_destination = DropDestination.CUSTOM;
		drop_destination_rect = point;
	}
	
	protected DropDestination getDropDestination(){
		return drop_destination;
	}
	
	protected Rect getCustomDropDestination(){
		return drop_destination_rect;
	}
	
	@Override
	public void onPrepareForDrag(Context context) {	
		prepareDefaultIcon(context);
	}

	private float anim_index = 0f;
	
	float scale_icon = 1.0f;
	
	@Override
	public void onDraw(Canvas canvas, Point touch_point) {
		
		// While dragging with initial_scale_diff at 1, the scale goes from 1 to 1.5 as pickup
		// completes; a drop branch below may override it.
		scale_icon = initial_scale_diff + (0.5f * anim_index);
		
		boolean draw_icon = true;
		
		// Subtracting pickup_offset keeps the finger on the same spot of the icon where the drag
		// began.
		int dest_x = touch_point.x - getPrecalculations().pickup_offset.x;
		int dest_y = touch_point.y - getPrecalculations().pickup_offset.y;
		
		if(wasDropped()){
			
			// the drop animation runs in reverse, so anim_index moves from 1 towards 0
			if(drop_destination == DropDestination.HERE){
				final Point drop_point = getDropPoint();
				
				dest_x = drop_point.x - getPrecalculations().pickup_offset.x;
				dest_y = drop_point.y - getPrecalculations().pickup_offset.y;
			
				// The icon stays at the drop point and shrinks from 1.5 to 0 as the fraction falls
				// to 0.
				scale_icon = 1.5f * anim_index;
				
			}
			else if(drop_destination == DropDestination.HOME){
				final Point drop_point = getDropPoint();
				// Linear blend from the drop position at fraction 1 to the source icon's top-left
				// corner at fraction 0. With source left 100, drop x minus offset 300 and a
				// fraction of 0.5, x = 100 + 200 × 0.5 = 200.
				dest_x = getPrecalculations().source_icon_rect.left + (int)((float)(drop_point.x - getPrecalculations().pickup_offset.x - getPrecalculations().source_icon_rect.left) * anim_index);
				dest_y = getPrecalculations().source_icon_rect.top + (int)((float)(drop_point.y - getPrecalculations().pickup_offset.y - getPrecalculations().source_icon_rect.top) * anim_index);
			}
			else if(drop_destination == DropDestination.CUSTOM){
				final Rect drop_rect = getCustomDropDestination();
				final Point drop_point = getDropPoint();
				float dest_scale = 1.5f;
				// Scale of the target rect relative to the source icon; a 48 px rect over a 96 px
				// icon gives 0.5, so the scale moves from 1.5 down to 0.5 while the position
				// blends toward the rect's top-left corner.
				final float target_scale = (float)drop_rect.width() / (float)getPrecalculations().source_icon_rect.width();
				scale_icon = target_scale + ((dest_scale - target_scale) * anim_index);
				dest_x = drop_rect.left + (int)((float)(drop_point.x - getPrecalculations().pickup_offset.x - drop_rect.left) * anim_index);
				dest_y = drop_rect.top + (int)((float)(drop_point.y - getPrecalculations().pickup_offset.y - drop_rect.top) * anim_index);
			}
			else if(drop_destination == DropDestination.NONE){
				// STALL and NOTSET match no branch, so the icon keeps being drawn at the touch
				// point.
				draw_icon = false;
			}
		}
		
		if(draw_icon){
			// save and restore keep this translation from affecting anything the renderer draws
			// afterwards.
			canvas.save();
			canvas.translate(dest_x, dest_y);
			onDrawIcon(canvas, null, touch_point);
			canvas.restore();
		}
	}

	protected void onDrawIcon(Canvas canvas, Matrix m, Point touch_point){
	
		if(isShowingIcon()){
			// A rect at the origin, the size of the source icon, scaled by scale_icon; the whole
			// cached bitmap is stretched into it.
			final Rect icon_rect = new Rect(0,0,getPrecalculations().source_icon_rect.width(),getPrecalculations().source_icon_rect.height());
			final Rect scaled_touch_point = RectUtils.getScaledRect(icon_rect, scale_icon);
			canvas.drawBitmap(getCachedBaseIcon(), null, scaled_touch_point, drag_bmp_paint);
		}
		
	}

	
	@Override
	public void onDragStart(Point touch_point) {
	
		super.onDragStart(touch_point);
		
		startPickupAnimation();
	}

	@Override
	public void onDrop(Point touch_point, DropTargetResult result) {
		
		// Only a STALL result clears this flag; it leaves the icon hovering until
		// setDropDestination(Rect, View) starts the drop animation.
		boolean should_start_anim_out = true;
		
		if(result != null)
			Log.d("test","onDrop:destination:" + result.getDropDestination());
		else
			Log.d("test","onDrop:no result");
		
		// A result that names a destination takes priority. With no result, or one left at NOTSET,
		// the icon goes HOME if the source accepts the item back and otherwise shrinks in place
		// with HERE.
		if(result != null && result.getDropDestination() != DropDestination.NOTSET){
			
			if(result.getDropDestination() == DropDestination.CUSTOM){
				setDropDestination(result.getDropDestinationRect());
			}else{
				if(result.getDropDestination() == DropDestination.STALL){
					should_start_anim_out = false;
				}
				
				setDropDestination(result.getDropDestination());
			}
		}else{
		
			if(getDragSource().dragsource_canReturnHome(getItem())){
				setDropDestination(DropDestination.HOME);
				Log.d("test","onDrop:going home");
			}else{
				setDropDestination(DropDestination.HERE);
				Log.d("test","onDrop:going here");
			}
		}
		
		
		
		// Must run before the drop animation starts, because onDraw and the drop listener read the
		// drop point and wasDropped flag set here.
		super.onDrop(touch_point, result);
		
		// Cancelled so its update listener stops writing anim_index while the drop animation
		// drives it.
		destroyPickupAnimation();
		
		if(should_start_anim_out){
			startDropAnimation();
		}
	}
	
	/**
	 * Resumes a drop with a rect given in the source view's coordinates, translated into the
	 * renderer's space. A source that is a DropTarget also becomes the drop target recorded in the
	 * result.
	 */
	public void setDropDestination(Rect rect, View source){
		
		setDropDestination(ViewUtils.translateCoordinates(rect, source, getDragRenderer()));
		
		
		if(source instanceof DropTarget){
			getDropTargetResult().exchangeDropTarget((DropTarget)source);
		}
		
		startDropAnimation();
	}
	
	protected void startPickupAnimation(){
		// The null check makes repeated calls do nothing until destroyPickupAnimation clears the
		// field.
		if(pickup_animation == null){
			pickup_animation = new ValueAnimator();
			pickup_animation.setDuration(500);
			pickup_animation.setFloatValues(0f,1f);
			pickup_animation.setInterpolator(new OvershootInterpolator());
			pickup_animation.addUpdateListener(getDefaultAnimatorUpdateListener());
			pickup_animation.addListener(pickup_animation_listener);
			pickup_animation.start();
		}
	}
	
	protected void destroyPickupAnimation(){
		if(pickup_animation != null){
			pickup_animation.cancel();
			pickup_animation = null;
		}
	}
	
	private ValueAnimator.AnimatorListener pickup_animation_listener = new ValueAnimator.AnimatorListener(){

		@Override
		public void onAnimationCancel(Animator animation) {			
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			onPickupAnimationComplete();		
		}

		@Override
		public void onAnimationRepeat(Animator animation) {		
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
		
	};
	
	protected void onPickupAnimationComplete(){
	}
	
	protected void startDropAnimation(){
		if(drop_animation == null){
			drop_animation = new ValueAnimator();
			drop_animation.setDuration(250);
			drop_animation.setFloatValues(0f,1f);
			drop_animation.setInterpolator(new DecelerateInterpolator());
			drop_animation.addUpdateListener(getDefaultAnimatorUpdateListener());
			drop_animation.addListener(drop_animation_listener);
			// reverse() plays from the end value back to the start, so the fraction runs from 1 to
			// 0 over 250 ms, matching the drop branches in onDraw.
			drop_animation.reverse();
		}
	}
	
	protected void destroyDropAnimation(){
		if(drop_animation != null){
			drop_animation.cancel();
			drop_animation = null;
		}
	}
	
	private ValueAnimator.AnimatorListener drop_animation_listener = new ValueAnimator.AnimatorListener(){

		@Override
		public void onAnimationCancel(Animator animation) {			
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			onDropAnimationComplete();		
			
			// finishInteraction runs only after a drop, so that the renderer releases the
			// interaction.
			if(wasDropped()){
				finishInteraction();
			}
			
		}

		@Override
		public void onAnimationRepeat(Animator animation) {		
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
		
	};
	
	protected void onDropAnimationComplete(){
		
	}
	
	

}
