package com.garvivex.android.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.gestures.ScrollGestureRecognizer;

/**
 * <p>
 * This class is a wrapper for the ScrollGestureRecognizer class, its instance should be passed
 * View onTouchEvent callbacks.
 * </p>
 * <p>
 * You can configure all properties of the object using the various set methods.
 * </p>
 */
public class GarvivexViewScroller {
  /**
   * These are callbacks for scroll progress. All of them run on the thread that feeds touch events
   * and drives the animators.
   */
  public interface Listener {
    void onScrollStarted();
    void onScrollPositionUpdated(float x, float y);
    void onScrollPositionFinal();
    void onScrollCancelled();
  }

  public static final String TAG = "ChameleonDebug.GarvivexViewScroller";

  /* X Animation Parameters */
  private ValueAnimator x_anim;
  private float start_x = 0.0f;
  private float current_x = 0.0f;
  private float anim_from_x = 0.0f;
  private float anim_to_x = 0.0f;
  /**
   * Infinite limits mean the running animation is never clamped.
   */
  private float anim_lower_limit_x = Float.NEGATIVE_INFINITY;
  private float anim_upper_limit_x = Float.POSITIVE_INFINITY;
  private float min_inertial_velocity_x = 0.0f;
  private boolean is_animating_x = false;
  /**
   * This counts snap increments down from the upper X limit. 0 means the content sits at that
   * limit.
   */
  private int current_snapped_to_increment_x = 0;

  /* Y Animation Parameters */
  private ValueAnimator y_anim;
  private float start_y = 0.0f;
  private float current_y = 0.0f;
  private float anim_from_y = 0.0f;
  private float anim_to_y = 0.0f;
  private float anim_lower_limit_y = Float.NEGATIVE_INFINITY;
  private float anim_upper_limit_y = Float.POSITIVE_INFINITY;
  private float min_inertial_velocity_y = 0.0f;
  private boolean is_animating_y = false;
  private int current_snapped_to_increment_y = 0;

  /**
   * This is shared by both axes and holds the value from the most recent animateToX/Y call.
   */
  private boolean is_inertia = false;
  private boolean is_scrolling = false;

  /**
   * This is a reference to the scroll recognizer that decides
   * when/if the view needs to be scrolled or not.
   */
  private ScrollGestureRecognizer scroll;

  /**
   * This is a reference to the last recorded inertia point of the 'scroll'
   * object, read more about the inertia point in the ScrollRecognizer
   * documentation. <br />
   * <br />
   * <b>Important:</b> This will not always be up to date if the 'scroll' object
   * is not in a current flinging motion.
   */
  private ScrollGestureRecognizer.InertiaPoint inertia;

  /**
   * This is the current speed the animation will return the view to a valid
   * scrolling position.
   * <br />
   * <b>If you change this value while a bounce back is in progress, it won't
   * change until the current bounce back has completed.</b>
   */
  private float bounce_back_speed_x = Float.MAX_VALUE;
  /**
   * The Float.MAX_VALUE default makes every bounce and animated scrollTo duration 0 ms.
   * animateToX/Y start no animator for a 0 duration.
   */
  private float bounce_back_speed_y = Float.MAX_VALUE;

  /**
   * 
   * This is the standard listener that will get the messages where
   * the scrolling position changed and the scrolling finished.
   */
  private Listener listener;

  public boolean onTouchEvent(MotionEvent event) {
	    // The recognizer is updated first so every getter read below reflects this event.
	    scroll.update(event);
	    // The mask strips the pointer index bits, so a secondary pointer's down or up still reads
	    // as ACTION_POINTER_DOWN/UP and does not match these cases.
	    switch(event.getAction()&MotionEvent.ACTION_MASK){
	    	case MotionEvent.ACTION_UP:
	    		if (scroll.getIsScrollingX()){
          // A release outside the limits always bounces back and never starts inertia.
          if (current_x > scroll.getLimitMaxX() || current_x < scroll.getLimitMinX() ){
            bounceBackX();
          }else{
		    			inertia = scroll.getInertia();
		    			if (Math.abs(inertia.velocityX)>=min_inertial_velocity_x){
		  	  				// inertia.time is rounded to whole milliseconds for the animator.
		  	  				long inertial_time = Math.round(inertia.time * 1);
				    		animateToX(current_x, inertia.x, inertia.lowerBounceLimitX, inertia.upperBounceLimitX, inertial_time, true);
              // The snap index is taken from the recognizer as the fling starts, not from where
              // the fling ends.
              current_snapped_to_increment_x = scroll.getSnapToIncrementX();
		  	  			} else {
		  	  				ChameleonActivity.log("SCROLL","Not fast enough: "+inertia.velocityX +" of "+min_inertial_velocity_x);
		  	  			}
		    		}
	    		}
	    		if (scroll.getIsScrollingY()){
            if (current_y > scroll.getLimitMaxY() || current_y < scroll.getLimitMinY() ){
              bounceBackY();
            }else{
                inertia = scroll.getInertia();
                if (Math.abs(inertia.velocityY)>=min_inertial_velocity_y){
                    long inertial_time = Math.round(inertia.time * 1);
                    animateToY(current_y, inertia.y, inertia.lowerBounceLimitY, inertia.upperBounceLimitY, inertial_time, true);
                    current_snapped_to_increment_y = scroll.getSnapToIncrementY();
                } else {
                    ChameleonActivity.log("SCROLL","Not fast enough: "+inertia.velocityY +" of "+min_inertial_velocity_y);
                }
            }
	    		}
              // Snapping Code
          if (!isMoving() && !isSnappedToX()){
            this.snapToNearestX();
          }
          if (!isMoving() && !isSnappedToY()){
            this.snapToNearestY();
          }
          // The reset comes after the snap checks, which still read the recognizer's state.
          scroll.reset();
	    	break;
	    	case MotionEvent.ACTION_MOVE:
	    		current_x = scroll.getUpdatedPosition().x;
	    		current_y = scroll.getUpdatedPosition().y;
	    		dispatchOnScrollPositionUpdated();
	    	break;
	    	case MotionEvent.ACTION_DOWN:
          // Touching down stops any running animation, so the content is caught where it is. The
          // drag then resumes from the animated position, not from where the last drag ended.
          is_scrolling = false;
	    		if (x_anim.isRunning()) x_anim.cancel();
	    		if (y_anim.isRunning()) y_anim.cancel();
	    		scroll.setStartX(current_x);
	    		scroll.setStartY(current_y);
	    	break;
	    }
	    boolean new_is_scrolling = scroll.getIsScrolling();
      // onScrollStarted fires once, on the change from not scrolling to scrolling.
      if (!is_scrolling && new_is_scrolling){
          dispatchOnScrollStarted();
      }
      is_scrolling = new_is_scrolling;
	    return is_scrolling;
	}



  public void snapToNearestX() {
    this.snapToNearestX(true);
  }

  public void snapToNearestY() {
      this.snapToNearestY(true);
  }

  public void snapToNearestX(boolean animate){
      if (shouldSnapToX()){
          Log.d(TAG, "Snapping to nearest X");
          float lower_bound_x = scroll.getLimitMinX();
          float upper_bound_x = scroll.getLimitMaxX();
          float snap_to_speed_x = scroll.getSnapToX();
          float increment = getSnappedIncrementX();
          current_snapped_to_increment_x = Math.round(increment);
          // Increments count downward from the upper limit. For example, with upper 0, spacing 300
          // and current -650, the increment is 2.17, which rounds to 2, giving a final position of
          // -600.
          float final_position_x = upper_bound_x - (current_snapped_to_increment_x * snap_to_speed_x);
          float distance = Math.abs(final_position_x - current_x);
          // The snap speed is in units per second, so the result is in milliseconds. A distance of
          // 50 at speed 500 gives 100 ms.
          long duration = (long)(1000 * distance / scroll.getSnapToSpeedX());
          if (animate){
              dispatchOnScrollStarted();
              animateToX(current_x, final_position_x, duration);
          } else { // no animation
              current_x = final_position_x;
              dispatchOnScrollPositionUpdated();
          }
      }
  }

  public void snapToNearestY(boolean animate){
      if (shouldSnapToY()){
          Log.d(TAG, "Snapping to nearest Y");
          float lower_bound_y = scroll.getLimitMinY();
          float upper_bound_y = scroll.getLimitMaxY();
          float snap_to_speed_y = scroll.getSnapToY();
          float increment = getSnappedIncrementY();
          current_snapped_to_increment_y = Math.round(increment);
          float final_position_y = upper_bound_y - (current_snapped_to_increment_y * snap_to_speed_y);
          float distance = Math.abs(final_position_y - current_y);
          long duration = (long)(1000 * distance / scroll.getSnapToSpeedY());
          if (animate){
              animateToY(current_y, final_position_y, duration);
          } else { // no animation
              current_y = final_position_y;
              dispatchOnScrollPositionUpdated();
          }
      }
  }

  public void snapToX (int increment){
      this.snapToX(increment, true);
  }

  public void snapToX (int increment, boolean animate){
      // This does nothing when the requested increment is already the current one. The index is
      // stored before moving, not after.
      if (shouldSnapToX() && current_snapped_to_increment_x != increment){
        current_snapped_to_increment_x = increment;
        float upper_bound_x = scroll.getLimitMaxX();
        float snap_to_speed_x = scroll.getSnapToX();
        float final_position_x = upper_bound_x - (increment * snap_to_speed_x);
        if (animate) {
            float distance = Math.abs(final_position_x - current_x);
            long duration = (long) (1000 * distance / scroll.getSnapToSpeedX());
            dispatchOnScrollStarted();
            animateToX(current_x, final_position_x, duration);
        } else {
            current_x = final_position_x;
            dispatchOnScrollPositionUpdated();
        }
    }
  }

  public void snapToY (int increment, boolean animate){
      if (shouldSnapToY() && current_snapped_to_increment_y != increment){
        current_snapped_to_increment_y = increment;
        float upper_bound_y = scroll.getLimitMaxY();
        float snap_to_speed_y = scroll.getSnapToY();
        float final_position_y = upper_bound_y - (increment * snap_to_speed_y);
        if (animate) {
            float distance = Math.abs(final_position_y - current_y);
            long duration = (long) (1000 * distance / scroll.getSnapToSpeedY());
            animateToY(current_y, final_position_y, duration);
        } else {
            current_y = final_position_y;
            dispatchOnScrollPositionUpdated();
        }
    }
  }

  public void scrollToX(float x_position) {
      scrollToX(x_position, true, false);
  }

  public void scrollToX(float x_position, boolean animate) {
      scrollToX(x_position, animate, false);
  }

  public void scrollToX(float x_position, boolean animate, boolean ignore_track) {
    // && binds tighter than ||, so ignore_track skips both limit checks.
    if (ignore_track || x_position >= scroll.getLimitMinX() && x_position <= scroll.getLimitMaxX()) {
      if (animate) {
        float distance = Math.abs(x_position - current_x);
        // Duration in ms is 300 × distance / bounce speed. For example, 200 at 1000 gives 60 ms.
        long duration = (long)(300 * distance / bounce_back_speed_x);
        dispatchOnScrollStarted();
        animateToX(current_x, x_position, duration);
      }else{
        current_x = x_position;
        dispatchOnScrollPositionUpdated();
      }
    }
  }

  public void scrollToY(float y_position) {
      scrollToY(y_position, true, false);
  }

  public void scrollToY(float y_position, boolean animate) {
      scrollToY(y_position, animate, false);
  }

  public void scrollToY(float y_position, boolean animate, boolean ignore_track) {
      if (ignore_track || y_position >= scroll.getLimitMinY() && y_position <= scroll.getLimitMaxY()){
          if (animate) {
              float distance = Math.abs(y_position - current_y);
              long duration = (long) (300 * distance / bounce_back_speed_y);
              animateToY(current_y, y_position, duration);
          } else {
              current_y = y_position;
              dispatchOnScrollPositionUpdated();
          }
      }
  }

  public boolean shouldSnapToX(){
      return scroll.getSnapToX() != 0;
  }

  public boolean shouldSnapToY(){
      return scroll.getSnapToY() != 0;
  }

  public boolean isSnappedToX(){
    boolean result = scroll.getSnapToX() == 0;
    // A whole-number increment counts as snapped. With snapping off, the division below is not
    // finite, so the snapping-off flag decides the result.
    return getSnappedIncrementX() % 1 == 0 || result;
  }

  public boolean isSnappedToY(){
      boolean result = scroll.getSnapToY() == 0;
      return getSnappedIncrementY() % 1 == 0 || result;
  }

  public float getSnappedIncrementX(){
      float lower_bound_x = scroll.getLimitMinX();
      float upper_bound_x = scroll.getLimitMaxX();
      float snap_to_speed_x = scroll.getSnapToX();
      // The offset is measured from the upper limit, and the result is always non-negative. With
      // upper 0, current -450 and spacing 150, the result is 3.0.
      float current_pos = current_x - upper_bound_x;
      int total_increments = Math.round(Math.abs((lower_bound_x - upper_bound_x)/snap_to_speed_x));
      float current_increment = Math.abs(current_pos / snap_to_speed_x);
      return current_increment;
  }

  public float getSnappedIncrementY(){
      float lower_bound_y = scroll.getLimitMinY();
      float upper_bound_y = scroll.getLimitMaxY();
      float snap_to_speed_y = scroll.getSnapToY();
      float current_pos = current_y - upper_bound_y;
      int total_increments = Math.round(Math.abs((lower_bound_y - upper_bound_y) / snap_to_speed_y));
      float current_increment = Math.abs(current_pos / snap_to_speed_y);
      return current_increment;
  }

  /**
   * The listeners are removed after cancelling, so the cancel callbacks still run. After this, no
   * listener is called.
   */
  public void destroy(){
	 x_anim.cancel();
	 x_anim.removeAllListeners();
   x_anim.removeAllUpdateListeners();
   y_anim.cancel();
   y_anim.removeAllListeners();
   y_anim.removeAllUpdateListeners();
    listener = null;
  }

  /**
   * Enables/Disables ScrollRecognizer on the x/y axis.
   *
   * @param track_x - Use X axis
   * @param track_y - Use Y axis
   */
  public void setScrollingDirections(boolean track_x, boolean track_y) {
    scroll.setTracking(track_x, track_y);
  }


  /**
   * This method lets you set the currently x,y position of the scroller.  Call
   * this method before scrolling starts, if you want to set your own starting
   * position.
   * 
   * @param x - x position
   * @param y - y position
   */
  public void setCurrentPositions(float x, float y) {
    // start_x/start_y are what animateToX compares against to report a cancelled scroll.
    start_x = x;
    current_x = x;
    start_y = y;
    current_y = y;
  }

  /**
   * This will define the smallest and largest values that can be scrolled to
   * via touch events.
   * 
   * @param lower_limit_x - smallest accepted value on x.
   * @param upper_limit_x - largest accepted value on x.
   */
  public void setScrollableLimits(float lower_limit_x, float upper_limit_x) {
    // The Y limits are set to 0 and 0.
    setScrollableLimits(lower_limit_x, upper_limit_x, 0, 0);
  }
  
  /**
   * This will define the smallest and largest values that can be scrolled to
   * via touch events.
   *
   * @param lower_limit_x - smallest accepted value on x.
   * @param upper_limit_x - largest accepted value on x.
   * @param lower_limit_y - smallest accepted value on y.
   * @param upper_limit_y - largest accepted value on y.
   */
  public void setScrollableLimits(float lower_limit_x, float upper_limit_x,float lower_limit_y, float upper_limit_y) {
    scroll.setXLimits(lower_limit_x, upper_limit_x);
    scroll.setYLimits(lower_limit_y, upper_limit_y);
  }

  /**
   * This will define the minimum and maximum touch speed swipe velocities (on the X axis),
   * this can be used to test if an inertial motion needs to be started.
   * @param min_abs_speed - The minimum speed needed to perform an inertial motion
   * @param max_abs_speed - If the speed is larger than this, it will be ignored 
   */
  public void setScrollableVelocityLimits(float min_abs_speed, float max_abs_speed) {
    scroll.setXVelocityLimits(min_abs_speed, max_abs_speed);
  }
    /**
     * This will define the minimum and maximum touch speed swipe velocities, this can be used to test if an
     * inertial motion needs to be started.
     *
     * @param min_abs_speed_x - The minimum speed needed to perform an inertial motion (X axis)
     * @param max_abs_speed_x - If the speed is larger than this, it will be ignored (X axis)
     * @param min_abs_speed_y - The minimum speed needed to perform an inertial motion (Y axis)
     * @param max_abs_speed_y - If the speed is larger than this, it will be ignored (Y axis)
     */
  public void setScrollableVelocityLimits(float min_abs_speed_x, float max_abs_speed_x, float min_abs_speed_y, float max_abs_speed_y) {
    // TODO: Y velocity limits are not applied yet
    scroll.setXVelocityLimits(min_abs_speed_x, max_abs_speed_x);
  }




  /**
   * This is the speed the scroller will return a position to a valid state.
   * <br />
   * <b>If you change this value while a bounce back is in progress, it won't
   * change until the current bounce back has completed.</b>
   *
   * @param speed_x Speed the scroller will bounce back to a valid X position
   * @param speed_y Speed the scroller will bounce back to a valid Y position
   */
  public void setBounceBackSpeed(float speed_x, float speed_y) {
    bounce_back_speed_x = speed_x;
    bounce_back_speed_y = speed_y;
  }

    /**
     * This is the distance between increments for snapping.
     * <br />
     * <b>This must be called if ever you want to use "snapping".</b>
     *
     * @param snap_to_x The distance between both x increments.
     * @param snap_to_y The distance between both y increments.
     */
    public void setSnapToIncrements(float snap_to_x, float snap_to_y){
        scroll.setSnapToIncrements(snap_to_x, snap_to_y);
    }

    /**
     * Passes the value on to the corresponding method of the ScrollGestureRecognizer.
     *
     * @param value - Should the user be allowed to 'skip' increments when snapping
     */
    public void setAllowIncrementSkipping(boolean value){
      scroll.setAllowIncrementSkipping(value);
    }

    /**
     * This is the speed you would like the scroller to advance through
     * the discrete increments, ignoring inertial dampening.
     * <br />
     * <b>If you change this value while a bounce back or snap is in progress, it won't
     * change until the current snap action has completed.</b>
     *
     * @param snap_to_speed_x The speed you want the view to move along the x axis
     * @param snap_to_speed_y The speed you want the view to move along the y axis
     */
    public void setSnapToSpeeds (float snap_to_speed_x, float snap_to_speed_y){
        scroll.setSnapToSpeeds(snap_to_speed_x, snap_to_speed_y);
    }

    public float getSnapToSpeedX() { return scroll.getSnapToSpeedX(); }

    public float getSnapToSpeedY() { return scroll.getSnapToSpeedY(); }

    /**
     * This will define the smallest accepted speed an inertial motion will be built from.
     * @param min_speed_x - The minimum speed needed to perform an inertial motion (X axis)
     * @param min_speed_y - The minimum speed needed to perform an inertial motion (Y axis)
     */
    public void setMinInertiaVelocity(float min_speed_x, float min_speed_y) {
      // The absolute release velocity must reach this value for a fling to start. At the default
      // of 0, every release outside a bounce flings.
      min_inertial_velocity_x = min_speed_x;
      min_inertial_velocity_y = min_speed_y;
    }

      /**
     * 
     * This is the standard listener that will get the messages where
     * the scrolling position changed and the scrolling finished.
     */
    public void setListener(Listener value){
      listener = value;
    }

    public void setContext(Context context){
      scroll.setContext(context);
    }

  /**
   * Returns the snap_to_increment value for both x & y
   * @return Point - x & y represent the number of x/y scroller stops the current x/y position is snapped to
   */
  public Point getCurrentSnappedToIncrements(){
      return new Point(current_snapped_to_increment_x,current_snapped_to_increment_y);
  }

  /**
   * This is true while a finger drag, an X animation or a Y animation is in progress.
   */
  public boolean isMoving(){
    return scroll.getIsScrolling() || is_animating_x || is_animating_y;
  }

  public ScrollGestureRecognizer getGestureRecognizer(){
    return scroll;
  }

//*******************************************************
// 	PRIVATES
//*******************************************************
    public GarvivexViewScroller() {
    	init();
    }

    private void bounceBackX(){
      // Bouncing to the upper limit sets the snap index to 0. Bouncing to the lower limit sets it
      // to the recognizer's increment count.
      if (current_x >= scroll.getLimitMaxX()){  //move from upper boundary
        anim_to_x = scroll.getLimitMaxX();
        current_snapped_to_increment_x = 0;
      } else if (current_x <= scroll.getLimitMinX()){  //move from lower boundary
        anim_to_x = scroll.getLimitMinX();
        current_snapped_to_increment_x = scroll.getSnapToIncrementsX();
      }
      // Duration in ms is 1000 × distance / bounce speed. For example, 100 at 500 gives 200 ms.
      long move_distance = (long)(1000 * Math.abs(anim_to_x - current_x)/ bounce_back_speed_x);
      animateToX(current_x, anim_to_x, move_distance);
    }


    private void bounceBackY(){
      if (current_y >= scroll.getLimitMaxY()){  //move from upper boundary
        anim_to_y = scroll.getLimitMaxY();
        current_snapped_to_increment_y = 0;
      } else if (current_y <= scroll.getLimitMinY()){  //move from lower boundary
          anim_to_y = scroll.getLimitMinY();
          current_snapped_to_increment_y = scroll.getSnapToIncrementsY();
      }
      long move_distance = (long)(1000*Math.abs(anim_to_y - current_y)/ bounce_back_speed_y);
      animateToY(current_y, anim_to_y, move_distance);
    }

  private void animateToX(float from, float to, long duration) {
      animateToX(from, to, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, duration, false);
  }

    private void animateToY(float from, float to, long duration) {
        animateToY(from, to, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, duration, false);
    }

  /**
   * One animator per axis is reused. It animates a 0 to 1 fraction, and the update listener maps
   * that fraction onto anim_from/anim_to. A running animation is cancelled first, so its end
   * reports no final position. A duration of 0 starts nothing, leaves is_animating_x false and
   * sets the position to the target at once.
   */
  private void animateToX(float from, float to, float lower_limit, float upper_limit, long duration, boolean is_inertia) {
    this.is_inertia = is_inertia;
    anim_to_x = to;
    anim_from_x = from;
    anim_lower_limit_x = lower_limit;
    anim_upper_limit_x = upper_limit;
    if (x_anim.isRunning()) x_anim.cancel();
	  if (duration>0) {
      is_animating_x = true;
      x_anim.setDuration(duration);
      x_anim.start();
    } else {
      current_x = to;
      dispatchOnScrollPositionUpdated();
      dispatchOnScrollPositionFinal();
    }
    // Animating back to the position set by setCurrentPositions is reported as a cancelled scroll.
    if (to == start_x){
      dispatchOnScrollCancelled();
    }
  }

    private void animateToY(float from, float to, float lower_limit, float upper_limit, long duration, boolean is_inertia) {
      this.is_inertia = is_inertia;
        anim_to_y = to;
        anim_from_y = from;
        anim_lower_limit_y = lower_limit;
        anim_upper_limit_y = upper_limit;
        if (y_anim.isRunning()) y_anim.cancel();
        if (duration>0) {
          is_animating_y = true;
          y_anim.setDuration(duration);
          y_anim.start();
        } else {
          current_y = to;
          dispatchOnScrollPositionUpdated();
          dispatchOnScrollPositionFinal();
        }
    }

    /**
     * Creates the default velocities, elasticity and wiring of
     * the scroller.
     */
    private void init(){    
      x_anim = new ValueAnimator();
      // The interpolator and the 0 to 1 range are fixed here. Each animation only changes the
      // endpoints and the duration.
      x_anim.setInterpolator(new DecelerateInterpolator(DEFAULT_DECELERATE_EASE));
      x_anim.setFloatValues(0, 1);
      x_anim.addUpdateListener(x_anim_update_listener);
      x_anim.addListener(x_anim_listener);

      y_anim = new ValueAnimator();
      y_anim.setInterpolator(new DecelerateInterpolator(DEFAULT_DECELERATE_EASE));
      y_anim.setFloatValues(0, 1);
      y_anim.addUpdateListener(y_anim_update_listener);
      y_anim.addListener(y_anim_listener);

      scroll = new ScrollGestureRecognizer(false, false, 100);
      scroll.setInertialDampening(DEFAULT_INERTIAL_DAMPENING, DEFAULT_INERTIAL_DAMPENING);
      scroll.setOvershootAmounts(DEFAULT_OVERSHOOT_AMOUNT, DEFAULT_OVERSHOOT_AMOUNT);
      scroll.setElasticity(DEFAULT_ELASTICITY, DEFAULT_ELASTICITY);
      scroll.setScrollThresholds(DEFAULT_SCROLL_THRESHOLD, DEFAULT_SCROLL_THRESHOLD);
    }
//*******************************************************
//   X/Y Animation Steps
//*******************************************************
    protected ValueAnimator.AnimatorUpdateListener x_anim_update_listener = new ValueAnimator.AnimatorUpdateListener(){
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
          // The position is clamped to the animation's limits and turned into a bounce back when
          // it crosses one. Only inertial animations carry finite limits; the others pass
          // infinities, so they never clamp.
          Float current_x_percentage = (Float)animation.getAnimatedValue();
          float total_distance_x = (anim_to_x - anim_from_x);
          current_x = anim_from_x + current_x_percentage * total_distance_x;
          if (current_x >= anim_upper_limit_x){
            current_x = anim_upper_limit_x;
            bounceBackX();
          } else if (current_x <= anim_lower_limit_x){
              current_x = anim_lower_limit_x;
              bounceBackX();
          }
          dispatchOnScrollPositionUpdated();
      }
    };

    protected ValueAnimator.AnimatorUpdateListener y_anim_update_listener = new ValueAnimator.AnimatorUpdateListener(){
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float current_y_percentage = (Float)animation.getAnimatedValue();
            float total_distance_y = (anim_to_y - anim_from_y);
            current_y = anim_from_y + current_y_percentage * total_distance_y;
            if (current_y >= anim_upper_limit_y){
                current_y = anim_upper_limit_y;
                bounceBackY();
            } else if (current_y <= anim_lower_limit_y){
                current_y = anim_lower_limit_y;
                bounceBackY();
            }
            dispatchOnScrollPositionUpdated();
        }
    };

    protected Animator.AnimatorListener x_anim_listener = new Animator.AnimatorListener() {
        // Animator calls onAnimationEnd after onAnimationCancel, so this flag keeps a cancelled
        // run from reporting a final position. It is cleared in onAnimationEnd so the next run
        // reports normally.
        boolean cancelled = false;
        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (!cancelled) dispatchOnScrollPositionFinal();
        cancelled = false;
        is_animating_x = false;
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
         //Not implemented
      }

      @Override
      public void onAnimationStart(Animator animation) {
          // On start, the animation origin is moved by the distance the content would have
          // travelled since the last touch, but only if that touch was under 100 ms ago. For
          // example, a velocity of 2000 per second and 30 ms gives 60. The shift follows the
          // direction of travel. X skips this when the inertia point snaps to X.
          if (is_inertia && inertia!=null && !inertia.isSnapToX){
              long time = scroll.getTimeSinceLastTouch();
              if (time < 100){
                  // compensate for the distance travelled since the last touch event
                  int new_v = Math.round((Math.abs(time * inertia.velocityX/1000)));
                  if (anim_from_x < anim_to_x){
                      anim_from_x += new_v;
                    ChameleonActivity.log("SCROLL","Adding " + new_v + " to position ("+ time + ")");
                  } else {
                      anim_from_x -= new_v;
                      ChameleonActivity.log("SCROLL","Subtracting " + new_v + " from position ("+ time + ")");
                  }
              } else {
                  ChameleonActivity.log("SCROLL","Didn't adjust position, took: " + time);
              }
          }
      }

    };


  protected Animator.AnimatorListener y_anim_listener = new Animator.AnimatorListener() {
      boolean cancelled = false;
      @Override
      public void onAnimationCancel(Animator animation) {
          cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
          if (!cancelled) dispatchOnScrollPositionFinal();
          cancelled = false;
          is_animating_y = false;
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
          //Not implemented
      }

      @Override
      public void onAnimationStart(Animator animation) {
          // Same start-point compensation as for X, except that there is no snap check here.
          if (is_inertia && inertia!=null){
              long time = scroll.getTimeSinceLastTouch();
              if (time < 100){
                  // compensate for the distance travelled since the last touch event
                  int new_v = Math.round((Math.abs(time * inertia.velocityY/1000f)));
                  if (anim_from_y < anim_to_y){
                      anim_from_y += new_v;
                      ChameleonActivity.log("SCROLL","Adding " + new_v + " to position ("+ time + ")");
                  } else {
                      anim_from_y -= new_v;
                      ChameleonActivity.log("SCROLL","Subtracting " + new_v + " from position ("+ time + ")");
                  }
              } else {
                  ChameleonActivity.log("SCROLL","Didn't adjust position, took: " + time);
              }
          }
      }

  };
  
  
  
//*******************************************************
// 	Listener Event Dispatching
//*******************************************************  
  protected void dispatchOnScrollStarted(){
    if (listener!=null) listener.onScrollStarted();
  }
  
  protected void dispatchOnScrollPositionUpdated(){
    if (listener!=null) listener.onScrollPositionUpdated(current_x, current_y);
  }
  
  protected void dispatchOnScrollPositionFinal(){
    if (listener!=null) listener.onScrollPositionFinal();
  }
  
  protected void dispatchOnScrollCancelled(){
    if (listener!=null) listener.onScrollCancelled();
  }

//*******************************************************
// 	CONSTANTS
//*******************************************************
  public static final long DEFAULT_TOUCH_TRACKING_DURATION = 100;
  /**
   * These are computed once, when the class loads.
   */
  public static final float DEFAULT_INERTIAL_DAMPENING = ChameleonActivity.convertFromDipToPixels(500);
  public static final float DEFAULT_OVERSHOOT_AMOUNT = 5;
  public static final float DEFAULT_ELASTICITY = 0.85f;
  public static final float DEFAULT_DECELERATE_EASE = 1;
  public static final float DEFAULT_SCROLL_THRESHOLD = ChameleonActivity.convertFromDipToPixels(10);

}
