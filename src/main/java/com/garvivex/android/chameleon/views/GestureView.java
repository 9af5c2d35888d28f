/*
 * Acts as a touch surface that turns touch events into four listener callbacks. A GestureDetector
 * receives every event and reports down, scroll and fling, while onTouchEvent itself reports the
 * release on ACTION_UP. enable switches both input handling and visibility, and hit lets a caller
 * test whether a touch in raw screen coordinates falls inside the view. It paints a fill that is
 * transparent unless debug is set.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureView extends View {
	
	private boolean debug = false;
	private boolean enabled = true;
	
	private Paint filler_paint;
	
	private Listener listener;
		
	public interface Listener {
		public void onTouch();
		public void onRelease();
		public void onFling(float velocityX, float velocityY);
		public void onScroll(float distanceX, float distanceY);
	}
	
	private GestureDetector gestureDetector;
	
	public GestureView(Context context) {
		super(context);
		
		init();
	}
	
	/**
	 * Returning true claims the whole gesture, so later moves and the up event arrive here; when
	 * disabled it returns false and the events go to other views.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!enabled)
			return false;
		
		if(gestureDetector != null) {
			// Fed before the switch, so on ACTION_UP any fling the detector reports reaches the
			// listener before onRelease does.
			gestureDetector.onTouchEvent(event);
		}

		int action = event.getAction(); 
		// Masking strips the pointer index bits so multi-touch actions match their base codes.
		int actionCode = action & MotionEvent.ACTION_MASK;
		
		switch (actionCode) 
		{ 
			default:
		    break;
		    
			case MotionEvent.ACTION_POINTER_DOWN:
			break;
			
			case MotionEvent.ACTION_DOWN:
			break;
			
			case MotionEvent.ACTION_UP:	
				dispatchOnReleased();
			break; 

		}
		
		return true;
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		
		canvas.drawRect(0, 0, w, h, filler_paint);
	}
	
	public void enable(boolean value) {
		if(enabled != value) {
		
			enabled = value;
			// INVISIBLE hides the view but keeps its layout space; the guard skips a visibility
			// change when the state is unchanged.
			setVisibility(enabled ? VISIBLE : INVISIBLE);
		}
	}
	
	public boolean enabled() {
		return enabled;
	}
	
	public void setListener(Listener value) {
		listener = value;
	}
	
	public boolean hit(MotionEvent event) {
		if(!enabled)
			return false;
		
		Rect rect = new Rect();
		// The global visible rect is in screen coordinates, matching getRawX and getRawY; a
		// disabled view never counts as hit.
		getGlobalVisibleRect(rect);
		
		if(rect.contains((int)event.getRawX(), (int)event.getRawY())) {
			return true;
		}
		else
			return false;
	}
	
	public void destroy() {
		listener = null;
		gestureDetector = null;
	}
	
	private void init() {
		// gestureListener is set by a field initializer, which runs before the constructor body
		// calls init, so it is already assigned here.
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		filler_paint = new Paint();
		// With debug false the colour is 0, fully transparent, so onDraw paints nothing visible.
		filler_paint.setColor(debug ? 1157562368 : 0);
	}
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			dispatchOnTouched();
			// Returning false here does not change what onTouchEvent returns, which is true, so
			// the view still receives the rest of the gesture.
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			dispatchOnFling(velocityX, velocityY);
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			dispatchOnScroll(distanceX, distanceY);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
	};
	
	/**
	 * Each dispatch skips the call when no listener is set, including after destroy.
	 */
	private void dispatchOnTouched() {
		if(listener != null) {
			listener.onTouch();
		}
	}
	
	private void dispatchOnReleased() {
		if(listener != null) {
			listener.onRelease();
		}
	}
	
	private void dispatchOnScroll(float distanceX, float distanceY) {
		if(listener != null) {
			listener.onScroll(distanceX, distanceY);
		}
	}
	
	private void dispatchOnFling(float velocityX, float velocityY) {
		if(listener != null) {
			listener.onFling(velocityX, velocityY);
		}
	}
}
