/*
 * Recognizes a swipe made with a set number of fingers along one axis and reports its start,
 * progress, end or cancellation to a listener. Every event passed to update is reduced to the
 * average of its pointer positions. That point is also fed to an internal ScrollGestureRecognizer,
 * whose velocity becomes the swipe speed. A candidate is recorded when exactly numFingers are
 * down, and the swipe starts once the average moves more than minDistance along the chosen axis.
 * It cancels if it drifts more than tolerance across that axis and finishes when one of those
 * fingers lifts; after a cancel, update ignores events until reset is called.
 */
package com.garvivex.android.gestures;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

public class SwipeGestureRecognizer
{
	/**
	 * Callbacks run synchronously inside update; the cancel callback carries no details.
	 */
	public interface Listener
	{
		public void onSwipeGestureStarted(SwipeDetails details);
		public void onSwipeGestureUpdated(SwipeDetails details);
		public void onSwipeGestureFinished(SwipeDetails details);
		public void onSwipeGestureCancelled();
	}
	
	public enum Direction 		{LEFT, RIGHT, UP, DOWN}
	/**
	 * Chooses which coordinate counts as travel; the other coordinate is checked against
	 * tolerance.
	 */
	public enum SwipeDirection	{HORIZONTAL, VERTICAL}
	
	protected ScrollGestureRecognizer toss;
	
	protected SwipeDirection direction		= SwipeDirection.HORIZONTAL;
	protected int numFingers 				= 3;
	
	protected Listener listener 			= null;

	protected Direction currentDirection				= Direction.LEFT;
	/**
	 * Average point from when the finger count reached numFingers; it becomes firstTouchPoint once
	 * minDistance is exceeded.
	 */
	protected PointF firstTouchPointCandidate			= null;
	protected PointF firstTouchPoint					= null;
	protected PointF lastTouchPoint						= null;
	protected PointF currentTouchPoint					= null;
	protected long firstTouchTime						= 0;
	protected long lastTouchTime						= 0;
	protected boolean detecting							= false;
	/**
	 * Set by cancel; while true, update drops every event, and only reset clears it.
	 */
	protected boolean cancelled							= false;
	protected float minDistance							= 50;
	/**
	 * Pixels the average point may drift across the swipe axis from firstTouchPoint before the
	 * swipe is cancelled.
	 */
	protected float tolerance							= 100;
	
	
	public SwipeGestureRecognizer()
	{
		init();
	}
	
	public void update(MotionEvent e)
	{
		if(!cancelled)
		{
			// Averages all pointers, e.g. x values 100, 200 and 300 give 200, so the gesture is
			// tracked as one point.
			currentTouchPoint = calculateAverageTouchPoint(e);
			
			// Fed on every event, including down and up, so the speed is read from a recognizer
			// that has seen every averaged point.
			toss.update(currentTouchPoint.x, currentTouchPoint.y);
			
			switch(e.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					
					// Only a down that leaves exactly numFingers pointers records a candidate; any
					// other count cancels a swipe that is already detecting.
					if(e.getPointerCount() == numFingers)
					{
						if(firstTouchPointCandidate == null)
						{
							firstTouchPointCandidate = currentTouchPoint;
							firstTouchTime = System.currentTimeMillis();
						}
					}
					else
					{
						if(detecting)
							cancel();
					}
					
					break;
					
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					
					// On ACTION_POINTER_UP the pointer count still includes the lifting finger, so
					// lifting one of numFingers matches here.
					if(detecting && e.getPointerCount() == numFingers)
					{
						lastTouchPoint = currentTouchPoint;
						lastTouchTime = System.currentTimeMillis();
						detecting = false;
					
						dispatchSwipeGestureFinished();
					}
					
					// Drops an unpromoted candidate, so lifting a finger before minDistance is
					// reached never starts a swipe.
					if(e.getPointerCount() == numFingers)
						firstTouchPointCandidate = null;
					
					break;
					
				case MotionEvent.ACTION_MOVE:
					
					if(firstTouchPointCandidate != null)
					{
						boolean minDistanceMet = false;
						if(direction == SwipeDirection.HORIZONTAL)
						{
							// E.g. with candidate x 100 and current x 151, the travel of 51
							// exceeds the default 50 and the swipe starts.
							if(Math.abs(currentTouchPoint.x - firstTouchPointCandidate.x) > minDistance)
								minDistanceMet = true;
							else
								minDistanceMet = false;
						}
						else if(direction == SwipeDirection.VERTICAL)
						{
							if(Math.abs(currentTouchPoint.y - firstTouchPointCandidate.y) > minDistance)
								minDistanceMet = true;
							else
								minDistanceMet = false;
						}
						
						if(minDistanceMet)
						{
							// The start point is the candidate, not the current point, so delta on
							// the start callback already equals the distance travelled.
							firstTouchPoint = firstTouchPointCandidate;
							firstTouchPointCandidate = null;
							detecting = true;
						
							dispatchSwipeGestureStarted();
						}
					}
					else if(detecting)
					{
						boolean exceededTolerance = false;
						if(direction == SwipeDirection.HORIZONTAL)
						{
							// E.g. with the default tolerance of 100, a horizontal swipe starting
							// at y 300 cancels above y 400 or below y 200.
							if(Math.abs(currentTouchPoint.y - firstTouchPoint.y) > tolerance)
								exceededTolerance = true;
							else
								exceededTolerance = false;
						}
						else if(direction == SwipeDirection.VERTICAL)
						{
							if(Math.abs(currentTouchPoint.x - firstTouchPoint.x) > tolerance)
								exceededTolerance = true;
							else
								exceededTolerance = false;
						}
						
						if(exceededTolerance)
							cancel();
						else
							dispatchSwipeGestureUpdated();						
					}				
					
					break;
					
				case MotionEvent.ACTION_CANCEL:
					
					// reset clears cancelled, then cancel sets it again, so after a system cancel
					// the recognizer stays inert until reset is called again.
					reset();
					cancel();
					break;
					
			}
		}
	}

	public void setDirection(SwipeDirection value)
	{
		direction = value;
	}
	
	public void setNumFingers(int value)
	{
		numFingers = value;
	}
	
	public void setMinDistance(float distance)
	{
		minDistance = distance;
	}
	
	public void setTolerance(float tolerance)
	{
		this.tolerance = tolerance;
	}
	
	public void setListener(Listener value)
	{
		listener = value;
	}
	
	public boolean isDetectingGesture()
	{
		return detecting;
	}
	
	public void reset()
	{
		firstTouchPoint = new PointF();
		firstTouchTime = 0;
		lastTouchPoint = new PointF();
		lastTouchTime = 0;
		firstTouchPointCandidate = null;
		detecting = false;
		cancelled = false;
		
		toss.reset();
	}
	
	/**
	 * Releases toss, so update and reset must not be called afterwards.
	 */
	public void destroy()
	{
		toss.destroy();
		toss = null;
		
		listener = null;
	}
	
	private void init()
	{
		// Zero dampening, overshoot and elasticity; only the velocities of toss are read here.
		toss = new ScrollGestureRecognizer(true, false, 200);
		toss.setInertialDampening(0, 0);
		toss.setOvershootAmounts(0, 0);
		toss.setElasticity(0, 0);
		toss.setXLimits(-1280, 0);
	}
	
	
	protected void cancel()
	{
		cancelled = true;
		detecting = false;
		
		dispatchSwipeGestureCancelled();
	}
	
	protected void dispatchSwipeGestureStarted()
	{
		if(listener != null)
		{
			SwipeDetails swipeDetails = calculateSwipeDetails(currentTouchPoint);
			listener.onSwipeGestureStarted(swipeDetails);
		}
	}
	
	protected void dispatchSwipeGestureFinished()
	{
		if(listener != null)
		{
			SwipeDetails swipeDetails = calculateSwipeDetails(lastTouchPoint);
			listener.onSwipeGestureFinished(swipeDetails);
			
			Log.d("SWIPE", "delta: " + swipeDetails.delta + ", speed: " +swipeDetails.speed);
		}
	}
	
	protected void dispatchSwipeGestureCancelled()
	{
		if(listener != null)
			listener.onSwipeGestureCancelled();
	}
	
	protected void dispatchSwipeGestureUpdated()
	{
		if(listener != null)
		{
			SwipeDetails swipeDetails = calculateSwipeDetails(currentTouchPoint);
			listener.onSwipeGestureUpdated(swipeDetails );
		}
	}
	
	protected PointF calculateAverageTouchPoint(MotionEvent e)
	{
		PointF touchPoint = new PointF();
		
		for(int i=0; i<e.getPointerCount(); i++)
		{
			touchPoint.x += e.getX(i);
			touchPoint.y += e.getY(i);
		}
		
		touchPoint.x /= (float)e.getPointerCount();
		touchPoint.y /= (float)e.getPointerCount();
		
		return touchPoint;
	}

	protected SwipeDetails calculateSwipeDetails(PointF point)
	{
		SwipeDetails swipeDetails = new SwipeDetails();
		swipeDetails.direction = this.direction;
		
		// E.g. horizontal, first x 100, point x 40: delta is -60, negative for leftward travel.
		swipeDetails.delta = (this.direction == SwipeDirection.HORIZONTAL)? point.x - firstTouchPoint.x : point.y - firstTouchPoint.y;
		
		// Speed is the toss velocity along the swipe direction.
		swipeDetails.speed = (this.direction == SwipeDirection.HORIZONTAL)? toss.getXPixelsPerSecond() : toss.getYPixelsPerSecond();
		
		return swipeDetails;
	}
	
	/**
	 * Built fresh for each callback; delta is in pixels from firstTouchPoint and speed is in
	 * pixels per second as reported by toss.
	 */
	public static class SwipeDetails
	{
		public SwipeDirection direction;
		public float delta;
		public float speed;
	}
}
