package com.garvivex.android.gestures;

import android.content.Context;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.ChameleonRootView;

import java.util.ArrayList;

public class ScrollGestureRecognizer
{ 

  //The fraction of the drag beyond the minimum or maximum values that is applied
  //0.0 means it cannot be overdrawn, larger values allow it to be drawn further past the limits
  private float elasticity_x = 0.5f;
  private float elasticity_y = 0.5f;
  
  //The enum for different trajectories
  public enum Trajectory
  { 
    NONE, NEG, POS
  }
  
  //Scrolling properties
  private boolean tracking_x = true;
  private boolean tracking_y = true;
  private boolean allow_increment_skipping = false;
  
  //Properties from constructor
  
    //Current Trajectory
    private Trajectory x_trajectory = Trajectory.NONE;
    private Trajectory y_trajectory = Trajectory.NONE;
    private long tracking_duration = 250;
    private long touch_start_time = 0;
    private long touch_stop_time = 0;
    private float trajectory_change_tolerance = 2.0f;

    //The inertial decceleration rates min x1.0f-MAX_VALUE(infinite). The larger the value the faster it decellerates. Acts as a friction coefficient
    private float dampening_x = Float.MAX_VALUE;
    private float dampening_y = Float.MAX_VALUE;
  
      
  //The points over which we'll be calculating the motion
  private ArrayList<InertiaPoint> points;
  
  //The overshoot amount
  private float overshoot_x = 0;
  private float overshoot_y = 0;
  
  //Position and velocity limits
  private float min_x = 0;
  private float max_x = 0;
  private float min_x_velocity = 0;
  private float max_x_velocity = 0;
  private float min_y_velocity = 0;
  private float max_y_velocity = 0;
  private float min_y = 0;
  private float max_y = 0;
  
  //The touch position the drag is measured from
  private InertiaPoint touch_point = new InertiaPoint(0, 0, 0);
  
  //The initial x,y position values
  private float start_x = 0;
  private float start_y = 0;
  
  //This allows us to set "snapping" values for chunk incremental behaviour.
  private float snap_x = 0;
  private float snap_y = 0;
  private float snap_x_speed = 0;
  private float snap_y_speed = 0;
  private int snap_x_increment = 0;
  private int snap_y_increment = 0;
  
  //The threshold when we start tracking a touch
  private float scroll_x_threshold = 20f;
  private float scroll_y_threshold = 20f;
  
  //Is scrolling property
  private boolean is_scrolling_x = false;
  private boolean is_scrolling_y = false;
  
  //Gesture based tracking
  private GestureDetector gestureDetector;
  private Context context;
  private float velocity_x = 0.0f;
  private float velocity_y = 0.0f;
  private float distance_x = 0.0f;
  private float distance_y = 0.0f;
  
  /**
   * Initialize all default values for this panning recognizer
   */
  public ScrollGestureRecognizer()
  {
    // init must run first, since it creates the points list that every update and query uses.
    init();
  }
  
  /**
   * The overload constructor
   * @param track_x boolean Set when you want to keep track of x trajectory only
   * @param track_y boolean Set when you want to keep track of y trajectory only
   */
  public ScrollGestureRecognizer(boolean track_x,boolean track_y)
  {
    init();
    setTracking(track_x,track_y);
  }
  
  /**
   * The overload constructor
   * @param track_x boolean Set when you want to keep track of x trajectory only
   * @param track_y boolean Set when you want to keep track of y trajectory only
   * @param duration long How long the system should keep track of the motiontouch event for calculation
   */
  public ScrollGestureRecognizer(boolean track_x,boolean track_y,long duration)
  {
    init();
    setTracking(track_x, track_y);
    setDuration(duration);
  }
  
  /**
   * The overload constructor
   * @param track_x boolean Set when you want to keep track of x trajectory only
   * @param track_y boolean Set when you want to keep track of y trajectory only
   * @param duration long How long the system should keep track of the motiontouch event for calculation
   * @param trajectorytolerance float The distance a touch must move before it is considered a new trajectory
   */
  public ScrollGestureRecognizer(boolean track_x,boolean track_y,long duration,float trajectorytolerance)
  {
    init();
    setTracking(track_x, track_y);
    setDuration(duration);
    setTrajectoryChangeTolerance(trajectorytolerance);
  }
  
  /**
   * Pass the motion event from the hierarchy view object this class is being overridden in.
   * @param e MotionEvent The motionEvent from the view
   */
  public void update(MotionEvent e)
  {

    // The GestureDetector sees each event first, so onFling can set the velocity and distance on
    // ACTION_UP.
    if(gestureDetector!=null)
      gestureDetector.onTouchEvent(e);
    
    // Masking strips the pointer index bits, so multi-touch variants compare against the plain
    // action constants.
    int motionEventType = e.getAction() & MotionEvent.ACTION_MASK;
    
    switch(motionEventType)
    {
      case MotionEvent.ACTION_DOWN:
        touch_start_time = System.currentTimeMillis();
        touch_point.x = e.getX();
        touch_point.y = e.getY();
        
        update(e.getX(),e.getY());

        break;
      case MotionEvent.ACTION_MOVE:

        if( !is_scrolling_x && tracking_x )
        {
            // Crossing the threshold re-anchors touch_point at the current finger position, so the
            // position starts at start_x without jumping by the threshold distance.
            if( Math.abs( e.getX() - touch_point.x) > scroll_x_threshold)
            {
              is_scrolling_x = true;
              //This is here otherwise we'll jump when the user initially tries to scroll beyond edge, this resets current touch point once threshold is hit.
              touch_start_time = System.currentTimeMillis();
              touch_point.x = e.getX();
            }
        }
        if( !is_scrolling_y && tracking_y )
        {
            if( Math.abs( e.getY() - touch_point.y) > scroll_y_threshold)
            {
              is_scrolling_y = true;
              //This is here otherwise we'll jump when the user initially tries to scroll beyond edge, this resets current touch point once threshold is hit.
              touch_start_time = System.currentTimeMillis();
              touch_point.y = e.getY();
            }
        }
        
        touch_stop_time = System.currentTimeMillis();

        update(e.getX(),e.getY());
        break;
      // No point is recorded on release, so inertia is computed from the points gathered during
      // ACTION_MOVE.
      case MotionEvent.ACTION_UP:
        break;
    }
  }
  
  /**
   * Updates the recognizer which will track the time and x,y position. This update will occur once we know a motion event has occurred.
   * @param x Float The current x position of the touch
   * @param y Float The current y position of the touch
   */
  public void update(float x, float y)
  {
    // The point is added before the trajectory update, so the update compares it with the previous
    // newest point.
    addPoint( getNewPoint(x, y) );
    updateTrajectory();
  }
  
  /**
   * Resets the recognizer to initial state.
   */
  public void reset()
  {
    // Limits, start values, snap settings and touch_point are kept. Only per-gesture state is
    // cleared.
    points.clear();
    x_trajectory = Trajectory.NONE;
    y_trajectory = Trajectory.NONE;
    is_scrolling_x = false;
    is_scrolling_y = false;
    snap_x_increment = 0;
    snap_y_increment = 0;
    velocity_x = 0.0f;
    velocity_y = 0.0f;
    distance_x = 0.0f;
    distance_y = 0.0f;
  }
  
  /**
   * Cleanup the recognizer
   */
  public void destroy()
  {
    reset();
    // With the detector gone, later x velocity and distance queries fall back to the recorded
    // points, and give 0 without enough of them.
    gestureDetector = null;
    context = null;
  }
  
  /**
   * Set which trajectories you're tracking
   * @param x boolean Set if you're tracking the x trajectory
   * @param y boolean Set if you're tracking the y trajectory
   */
  public void setTracking(boolean x,boolean y)
  {
    tracking_x = x;
    tracking_y = y;
  }
  
  /**
   * Set the tracking duration for the touch motion events. This is to filter out fast movements and slow movements.
   * @param milliseconds Long The number of millisections you want this recognizer to touch motion events for
   */
  public void setDuration(long milliseconds)
  {
    tracking_duration = milliseconds;
  }
  
  public void setTrajectoryChangeTolerance(float tolerance)
  {
    trajectory_change_tolerance = tolerance;
  }
  
  /**
   * Set this pan recognizers "friction" or "drag". This will reduce the amount of inertia after touch has stopped moving.
   * @param drag_x float The amount of friction for the x drag 1.0 = large drag, large values default = high drag
   * @param drag_y float The amount of friction for the y drag 1.0 = large drag, large values default = high drag
   */
  public void setInertialDampening(float drag_x,float drag_y)
  {
    // Only magnitudes are stored, so the sign of the arguments is ignored. Larger values mean less
    // inertial travel.
    dampening_x = Math.abs(drag_x);
    dampening_y = Math.abs(drag_y);
  }
  
  /**
   * How much it should go over the top
   * @param x
   * @param y
   */
  public void setOvershootAmounts(float x,float y)
  {
    overshoot_x = x;
    overshoot_y = y;
  }
  
  /**
   * Set the elastiCity of the drag when going beyond the bounding limits. The less the value the less resistance
   * @param x Float The elastiCity of the x drag.
   * @param y Float The elastiCity of the y drag.
   */
  public void setElasticity(float elasticity_x,float elasticity_y)
  {
    // The stored value is inverted: the argument is clamped to 0..1 and subtracted from 1, so a
    // larger argument means more resistance. For example, setElasticity(0.2f, 0.2f) stores 0.8,
    // letting 80% of a drag past a limit through. The field defaults of 0.5 never pass through
    // this inversion.
    this.elasticity_x = 1f - Math.min(1f, Math.max(0f,elasticity_x) );
    this.elasticity_y = 1f - Math.min(1f, Math.max(0f,elasticity_y) );
  }
  
  /**
   * Sets the x position limits which will be used to ensure the calculation doesn't go beyond the outer bounding
   * @param min_x Holds the minimum boundary limit for the x position
   * @param max_x Holds the maximum boundary limit for the x position
   */
  public void setXLimits(float min_x,float max_x)
  {
    this.min_x = min_x;
    this.max_x = max_x;
  }
  
  public void setXVelocityLimits(float min_x_velocity,float max_x_velocity)
  {
    this.min_x_velocity = min_x_velocity;
    this.max_x_velocity = max_x_velocity;
  }
  
  public void setYVelocityLimits(float min_y_velocity,float max_y_velocity)
  {
    this.min_y_velocity = min_y_velocity;
    this.max_y_velocity = max_y_velocity;
  }
  
  /**
   * Sets the y position limits which will be used to ensure the calculation doesn't go beyond the outer bounding
   * @param min_y Holds the minimum boundary limit for the y position
   * @param max_y Holds the maximum boundary limit for the y position
   */
  public void setYLimits(float min_y,float max_y)
  {
    this.min_y = min_y;
    this.max_y = max_y;
  }
  
  /**
   * Sets the initial x position value for this recognition, 
   * @param start_x The horizontal initial position for the x posiiton
   */
  public void setStartX(float start_x)
  {
    this.start_x = start_x;
  }
  
  /**
   * Sets the initial y position value for this recognition, 
   * @param start_y The vertical initial position for the y posiiton
   */
  public void setStartY(float start_y)
  {
    this.start_y = start_y;
  }
  
  /**
   * Set both the x,y initial position values for this recognition
   * @param start_x The horizontal initial position for the x posiiton
   * @param start_y The vertical initial position for the y posiiton
   */
  public void setStartValues(float start_x,float start_y)
  {
    this.start_x = start_x;
    this.start_y = start_y;
  }
  
  /**
   * The increments in which movements are snapped to for the X axis
   * @param snap_x Positive or negative integer. Negative assumes snap to positions are negative values and visa versa
   */
  public void setSnapToIncrements(float snap_x,float snap_y)
  {
    this.snap_x = snap_x;
    this.snap_y = snap_y;
  }
  
  /**
   * Whether you should allow it to skip increments when swiping(i.e never go passed two increments on flick)
   */
  public void setAllowIncrementSkipping(boolean value)
  {
    allow_increment_skipping = value;
  }
  
  /**
   * Sets the snap to speed for each axis.
   * @param snap_x_speed Sets maximum speed that should be used when snapping to the x snap values
   * @param snap_y_speed Sets maximum speed that should be used when snapping to the y snap values
   */
  public void setSnapToSpeeds(float snap_x_speed,float snap_y_speed)
  {
    this.snap_x_speed = snap_x_speed;
    this.snap_y_speed = snap_y_speed;
  }
  
  /**
   * The threshold of movement before the scrolling updates.
   */
  public void setScrollThresholds(float thresholdx,float thresholdy)
  {
    scroll_x_threshold = thresholdx;
    scroll_y_threshold = thresholdy;
  }
  
  /**
   * Allows you to use gesture listener for fling velocity and distance.
   */
  public void setContext(Context context)
  {
    // Creating a detector switches x velocity and both distances from point-based values to
    // fling-based values.
    this.context = context;
    createGestureDetector();
  }
    
  /**
   * Returns the current running x, y position for this pan recognizer based on the points collected so far for this motion
   * @return {@link InertiaPoint} The additional properties for this InertiaPoint
   */
  public InertiaPoint getUpdatedPosition()
  {    
    InertiaPoint r = new InertiaPoint(0,0,0);

    if(tracking_x)
    {
      if(is_scrolling_x && points.size()>0)
      {
          // Position = newest touch - touch_point + start_x. Past a limit, only elasticity_x of
          // the excess is applied. For example, with max_x=0, start_x=0 and a 100 px drag, the
          // elasticity of 0.5 gives 50.
          float working_x = points.get(0).x; 
          working_x -= touch_point.x;
          working_x += start_x;
          
          if(working_x>max_x)
            working_x = max_x + (working_x-max_x)*elasticity_x;
          else if(working_x<min_x)
            working_x = min_x-(min_x-working_x)*elasticity_x;

          r.x = working_x;

      }
      else
      {
        // Until the threshold is crossed, the position stays at start_x, so small touches do not
        // move the content.
        r.x = start_x;
      } 
    }

    if(tracking_y)
    { 
      if(is_scrolling_y && points.size()>0)
      {
        
          float working_y = points.get(0).y; 
          
          working_y -= touch_point.y;
          
          working_y += start_y;
          
          if(working_y>max_y)
            working_y = max_y + (working_y-max_y)*elasticity_y;
          else if(working_y<min_y)
            working_y = min_y-(min_y-working_y)*elasticity_y;
        
          r.y = working_y;
      }
      else
      {
        r.y = start_y;
      }
    }
    return r;
  }

  /**
   * Calculates the inertia for this motion based on the points being tracked
   * @return {@link InertiaPoint} The point t which this recognition will bounce
   */
  public InertiaPoint getInertia()
  {
    InertiaPoint r = new InertiaPoint(0,0,0);
    
    float reverse_x = 1;
    float reverse_y = 1;
    
    long time_x = 0;
    long time_y = 0;
    
    if(tracking_x)
    {
        float distance_x = getXDistance();
        distance_x *= reverse_x;
        
        float distance_abs_x = Math.abs(distance_x);
        
        
        float velocity_x = getXPixelsPerSecond();
        
        
        if(velocity_x!=0)
        {
          float sign = Math.abs(velocity_x)/velocity_x;
          float velocity_unsigned = Math.abs(velocity_x);
          
          // Non-positive limits fall back to multiples of ChameleonRootView.getViewWidth(). For a
          // width of 480 the speed magnitude is held between 120 and 1920 px/s, and the sign is
          // kept.
          float velocity_max = max_x_velocity>0 ? max_x_velocity : ChameleonRootView.getViewWidth() * 4;
          float velocity_min = min_x_velocity>0 ? min_x_velocity : ChameleonRootView.getViewWidth() * 0.25f;
          
          velocity_unsigned = Math.min( velocity_max, Math.max(velocity_min,velocity_unsigned) );
          
          velocity_x = velocity_unsigned * sign;
          

          ChameleonActivity.log("SCROLL", velocity_min+"/"+velocity_max+" -> "+velocity_x+" ("+getXPixelsPerSecond()+")" );
        }
        else
        {
          //Default to = snap amount, this means it will fall back to it's previous number and not stay in the middle 
          if(snap_x>0)
          {
            velocity_x = snap_x;
            r.isSnapToX = true;
            if(snap_x_speed>0)
              velocity_x = snap_x_speed;
          }
        }
          
        // extrapolated_x = |distance| * velocity / dampening. With the default dampening of
        // Float.MAX_VALUE this is effectively 0, so there is no inertial travel until
        // setInertialDampening is called.
        float acceleration_x = velocity_x/dampening_x;
        float extrapolated_x = distance_abs_x * acceleration_x;
        // The bounce margin grows with speed: |overshoot * velocity / dampening * 2|. For example,
        // overshoot 10, velocity 1000 and dampening 100 give a margin of 200 on each side.
        float overshoot_over_x = Math.abs(overshoot_x * (velocity_x/dampening_x * 2)); 
        float inertia_min_x = min_x-overshoot_over_x;
        float inertia_max_x = max_x+overshoot_over_x;

        float relative_x = getUpdatedPosition().x;
        
        //If doing snapping then we should ONLY scroll to the next increment
        if(snap_x>0 && !allow_increment_skipping)
        {
          if(velocity_x<0)
          { 
            // Increments are counted from max_x. Ceil or floor of the offset picks the boundary
            // next to relative_x in the direction of travel, and the target then steps one
            // increment further that way.
            int i = (int) FloatMath.ceil( (relative_x-max_x) /snap_x);
            extrapolated_x = (i-1)*snap_x-relative_x - (overshoot_x!=0 ? Math.abs(snap_x/overshoot_x) : 0);
          }
          else if(velocity_x>0)
          {
            int i = (int) FloatMath.floor( (relative_x-max_x) /snap_x);
            extrapolated_x = (i+1)*snap_x-relative_x + (overshoot_x!=0 ? Math.abs(snap_x/overshoot_x) : 0); 
          }
        }
  
        float new_x = relative_x+extrapolated_x;
        
        // A landing point past a limit but within the overshoot margin is pulled back to the
        // limit. A landing point beyond the margin is left unchanged.
        if(new_x > max_x && new_x < inertia_max_x)
          new_x = max_x;
        else if(new_x < min_x && new_x > inertia_min_x)
          new_x = min_x;
  
        if(snap_x>0)
        {
          int max_increments_x = getSnapToIncrementsX();
          int min_increments_x = 0;
          
          float clamped_x = Math.min(max_x, Math.max(min_x,new_x));
          
          float new_x_working = clamped_x - max_x;
          
          new_x_working = Math.abs(new_x_working /snap_x);
  
          int new_x_inc = snap_x_increment;
          snap_x_increment = Math.round( new_x_working );
  
          snap_x_increment = Math.min(max_increments_x, Math.max(min_increments_x, snap_x_increment));
          
          // Snap positions count down from max_x: position = max_x - n * snap_x, with n from 0 to
          // getSnapToIncrementsX(). For example, with min_x=-960, max_x=0 and snap_x=320 there are
          // 3 increments at 0, -320, -640 and -960, and new_x=-500 gives round(1.56)=2, so -640.
          float snapped_x = max_x - snap_x_increment * snap_x;
          
            //A manual increment of +- 1 is needed if user has scroll below a certain threshold.
            if(Math.abs(velocity_x)>0 && snapped_x == start_x)
            {
              int offset = 1;
              if(velocity_x>0)
                offset = -1;
              
              snap_x_increment+=offset;
              snap_x_increment = Math.min(max_increments_x, Math.max(min_increments_x, snap_x_increment));
              
              snapped_x = max_x - snap_x_increment * snap_x;
            }
          

          //Only snap when the target lies inside the limits
          if(clamped_x!=max_x && clamped_x!=min_x)
          {
            extrapolated_x = snapped_x-relative_x;
            new_x = snapped_x;
          }
        }
        // Duration in ms is distance over speed. For example, 300 px at 1500 px/s gives 200 ms.
        // With zero velocity and no snap this is 0/0, and casting NaN to long yields 0.
        time_x = (long)Math.abs( ((1000f*extrapolated_x/velocity_x) * reverse_x) );
        r.velocityX = velocity_x;
        r.upperBounceLimitX = inertia_max_x;
        r.lowerBounceLimitX = inertia_min_x;
        r.x = new_x;
    }
    
    if(tracking_y)
    {
        float distance_y = getYDistance();
        distance_y *= reverse_y;
  
        float distance_abs_y = Math.abs(distance_y);
        
        float velocity_y = getYPixelsPerSecond();
        
        if(velocity_y!=0)
        {
          float sign_y = Math.abs(velocity_y)/velocity_y;
          
          float velocity_abs_y = Math.abs(velocity_y);
          float velocity_max_y = max_y_velocity>0 ? max_y_velocity : ChameleonRootView.getViewHeight() * 4;
          float velocity_min_y = min_y_velocity>0 ? min_y_velocity : ChameleonRootView.getViewHeight() * 0.25f;
          velocity_abs_y = Math.min( velocity_max_y, Math.max(velocity_min_y,velocity_abs_y) );
          velocity_y = velocity_abs_y * sign_y;
        }
        else
        {
          //Default to = snap amount, this means it will fall back to it's previous number and not stay in the middle 
          if(snap_y>0)
          {
            velocity_y = snap_y;
            r.isSnapToY = true;
            if(snap_y_speed>0)
              velocity_y = snap_y_speed; 
          }            
        }
  
        float acceleration_y = velocity_y/dampening_y;
        float extrapolated_y = distance_abs_y * acceleration_y;    
        float overshoot_over_y = Math.abs(overshoot_y * (velocity_y/dampening_y * 2)); 
        float inertia_min_y = min_y-overshoot_over_y;
        float inertia_max_y = max_y+overshoot_over_y;
         
        float relative_y = getUpdatedPosition().y;
        
        //If doing snapping then we should ONLY scroll to the next increment
        if(snap_y>0 && !allow_increment_skipping)
        { 
          if(velocity_y<0)
          { 
            int i = (int) FloatMath.ceil( (relative_y-max_y) /snap_y);
            extrapolated_y = (i-1)*snap_y-relative_y - (overshoot_y!=0 ? Math.abs(snap_y/overshoot_y) : 0);
          }
          else if(velocity_y>0)
          { 
            int i = (int) FloatMath.floor( (relative_y-max_y) /snap_y);
            extrapolated_y = (i+1)*snap_y-relative_y + (overshoot_y!=0 ? Math.abs(snap_y/overshoot_y) : 0); 
          }
        }
  
        float new_y = relative_y+extrapolated_y;
        
        if(new_y > max_y && new_y < inertia_max_y)
          new_y = max_y;
        else if(new_y < min_y && new_y > inertia_min_y)
          new_y = min_y;
        
        if(snap_y>0)
        {
          int max_increments_y = getSnapToIncrementsY();
          int min_increments_y = 0;
          
          
          float clamped_y = Math.min(max_y, Math.max(min_y,new_y));
          
          float new_y_working = clamped_y - max_y;
          
          new_y_working = Math.abs(new_y_working /snap_y);
          int new_y_prev = snap_y_increment;
          snap_y_increment = Math.round( new_y_working );
          snap_y_increment = Math.min(max_increments_y, Math.max(min_increments_y, snap_y_increment));
          
          float snapped_y = max_y - snap_y_increment * snap_y;
          
          //A manual increment of +- 1 is needed if user has scroll below a certain threshold.
          if(Math.abs(velocity_y)>0 && snapped_y == start_y)
          {
            int offset = 1;
            if(velocity_y>0)
              offset = -1;
            
            snap_y_increment+=offset;
            snap_y_increment = Math.min(max_increments_y, Math.max(min_increments_y, snap_y_increment));
            
            snapped_y = max_y - snap_y_increment * snap_y;
          }
          
          //Only snap when the target lies inside the limits
          if(clamped_y!=max_y && clamped_y!=min_y)
          {
            extrapolated_y = snapped_y-relative_y;
            new_y = snapped_y;
          }
        }
        time_y = (long)Math.abs( ((1000f*extrapolated_y/velocity_y) * reverse_y) );
        r.velocityY = velocity_y;
        r.upperBounceLimitY = inertia_max_y;
        r.lowerBounceLimitY = inertia_min_y;
        r.y = new_y;
    }
    
    // The longer axis duration is used so both axes can finish within one time.
    r.time = Math.max( time_x, time_y );
    return r;
  }
  
  /**
   * Returns the durations in MS the trajectory was captured for
   * @return Long The number of MILLIseconds current trajectory is for
   */
  public long getTrajectoryTime()
  {
    // Newest minus oldest timestamp, in ms. It is 0 with fewer than two points.
    long r = 0;
    if(points.size()>1)
    {
      InertiaPoint p1 = points.get(0);
      InertiaPoint p2 = points.get( points.size()-1 );
      r =  p1.time - p2.time;
    }
    return r;
  }
  
  /**
   * Returns the time since the last touch event ocurred
   * @return {@link Long} The time in milliseconds
   */
  public long getTimeSinceLastTouch()
  {
    // touch_stop_time is set only on ACTION_MOVE. Before any move it is 0, so this returns the
    // full current clock value.
    return System.currentTimeMillis()-touch_stop_time;
  }
  
  /**
   * Calculates the pixels per second 
   * @return {@link Float} The x trajectories pixels per second
   */
  public float getXPixelsPerSecond()
  {
    float r = 0;
    
    if(gestureDetector == null && points.size()>1)
    {
      InertiaPoint p1 = points.get(0);
      InertiaPoint p2 = points.get( points.size()-1 );
      
      // Without a GestureDetector at least two recorded points are needed, else this returns
      // 0. Speed is the mean of (newest - each older x) over the newest-to-oldest span. For
      // example, x=30,20,10 at 100,50,0 ms gives (10+20)/2=15 over 0.1 s, or 150 px/s.
      float percent_second = (float)(p1.time - p2.time)/(float)1000;

      float diff_x = 0;
      for(int i=1;i<points.size();i++)
        diff_x += p1.x-points.get(i).x;
      
      float distance_per_point = diff_x/(points.size()-1);
      
      r = distance_per_point /  percent_second;
    }
    else if(gestureDetector != null)
    {
      // With a GestureDetector the value comes only from onFling and stays 0 until a fling occurs
      // or after reset().
      r = velocity_x;
    }
    return r;
  }
  
  /**
   * Calculates the x distance covered by the gesture
   * @return {@link Float} The x distance from the beginning to end of the gesture
   */
  public float getXDistance()
  {
    float r = 0;
    if(gestureDetector == null && points.size()>0)
    {
      // The point-based distance is oldest minus newest, so its sign is opposite to the direction
      // of travel. The fling-based distance is e2 - e1, which has the same sign as travel.
      // getInertia uses only its magnitude.
      float start_point_x = points.get( points.size()-1 ).x;
      float end_point_x = points.get( 0 ).x;
      r = start_point_x - end_point_x;
    }
    else if(gestureDetector != null)
    {
      r = distance_x;
    }
    return r;
  }
  
  /**
   * Calculates the y distance covered by the gesture
   * @return {@link Float} The y distance from the beginning to end of the gesture
   */
  public float getYDistance()
  {
    float r = 0;
    if(gestureDetector == null && points.size()>0)
    {
      float start_point_y = points.get( points.size()-1 ).y;
      float end_point_y = points.get( 0 ).y;
      r = start_point_y - end_point_y; 
    }
    else if(gestureDetector != null)
    {
      r = distance_y;
    }
    return r;
  }
  
  /**
   * Calculates the y pixels per second
   * @return {@link Float} The y trajectories pixels per second
   */
  public float getYPixelsPerSecond()
  {
    // Unlike the x version, this always uses the recorded points and ignores fling velocity. It
    // returns 0 with fewer than two points.
    float r = 0;
    
    if(points.size()>1)
    {
      InertiaPoint p1 = points.get(0);
      InertiaPoint p2 = points.get( points.size()-1 );
      float percent_second = (float)(p1.time - p2.time)/(float)1000;
      
      float diff_y = 0;
      for(int i=1;i<points.size();i++)
        diff_y += p1.y-points.get(i).y;
      
      r = (diff_y/(points.size()-1)) / percent_second;
    }

    return r;
  }

  /**
   * Calculates the pixels per second for the trajectories tracked by this instance
   * @return {@link Float} The average pixels per second covered by the motion events registered
   */
  public float getPixelsPerSecond()
  {
    float r = 0;
    
    if(points.size()>1)
    {
      InertiaPoint p1 = points.get(0);
      InertiaPoint p2 = points.get( points.size()-1 );
      float percent_second = (float)(p1.time - p2.time)/(float)1000;
      
      float diff_x = 0;
      int i=1;
      for(;i<points.size();i++)
        diff_x += p1.x-points.get(i).x;
      diff_x /= (float)points.size()-1;
      
      float diff_y = 0;
      i=1;
      for(;i<points.size();i++)
        diff_y += p1.y-points.get(i).y;
      diff_y /= (float)points.size()-1;
      
      // A single-axis movement keeps its sign. Combined movement, or none, goes through the square
      // root and is never negative.
      if(diff_y==0 && diff_x!=0)
        r = diff_x / percent_second;
      else if(diff_x==0 && diff_y!=0)
        r = diff_y / percent_second;
      else
      {
        //Pythagoras'
        float diff = (float)Math.sqrt( diff_x * diff_x + diff_y * diff_y );
        r = diff / percent_second;
      }
    }
    
    return r;
  }
  
  /**
   * Returns the x trajectory enum type
   * @return {@link Trajectory} The current trajectory type and it's direction
   */
  public Trajectory getXTrajectory()
  {
    return x_trajectory;
  }
  
  /**
   * Returns the y trajectory enum type
   * @return {@link Trajectory} The current y trajectory type and it's direction
   */
  public Trajectory getYTrajectory()
  {
    return y_trajectory;
  }
  
  /**
   * Returns an array of all the points in this recognition
   * @return Array List of InertialPoints. The most recent is element 0, older points follow
   */
  public ArrayList<InertiaPoint> getPoints()
  {
    return points;
  }
  
  /**
   * Returns the initial starting X value for this panning recognition
   * @return Float The initial x position for this panning recognition
   */
  public float getStartX()
  {
    return start_x;
  }
  
  /**
   * Returns the initial starting Y value for this panning recognition
   * @return Float The initial y position for this panning recognition
   */
  public float getStartY()
  {
    return start_y;
  }
  
  /**
   * Returns the maximum x value the recognizer recognizes on the bottom of it's range (-max +min)
   * @return
   */
  public float getLimitMaxX()
  {
    return max_x;
  }
  
  /**
   * Returns the minimum x value the recognizer recognizes on the top of it's range (-min +max)
   * @return
   */
  public float getLimitMinX()
  {
    return min_x;
  }
  
  /**
   * Returns the maximum y value the recognizer recognizes on the bottom of it's range (-max +min)
   * @return
   */
  public float getLimitMaxY()
  {
    return max_y;
  }
  
  /**
   * Returns the minimum y value the recognizer recognizes on the top of it's range (-min +max)
   * @return
   */
  public float getLimitMinY()
  {
    return min_y;
  }
  
  /**
   * Returns the snap increment on the x axis.
   * @return Float The number of pixels the recognizer wil move when snapping to the next increment point
   */
  public float getSnapToX()
  {
    return snap_x;
  }

  /**
   * Returns the snap increment on the y axis.
   * @return Float The number of pixels the recognizer wil move when snapping to the next increment point
   */
  public float getSnapToY()
  {
    return snap_y;
  }  
  
  /**
   * Returns the current x increment the pan recognizer is at when using snap to increments
   * @return Float The current snap to increment the recognizer is at
   */
  public int getSnapToIncrementX()
  {
    // The x increment is clamped to the valid range on read. The y getter returns the stored value
    // unclamped.
    return Math.min(getSnapToIncrementsX(), Math.max(0, snap_x_increment));
  }
  
  /**
   * Returns the current y increment the pan recognizer is at when using snap to increments
   * @return Float The current snap to increment the recognizer is at
   */
  public int getSnapToIncrementY()
  {
    return snap_y_increment;
  }
  
  public int getSnapToIncrementsX()
  { 
    // Number of snap steps across the range, rounded. For example, |(-960 - 0) / 320| = 3. Only
    // meaningful when the snap value is non-zero.
    return Math.round(Math.abs((min_x-max_x)/snap_x));
  }
  
  public int getSnapToIncrementsY()
  {
    return Math.round(Math.abs((min_y-max_y)/snap_y));
  }
  
  /**
   * Returns the snnap speed for each axis
   * @return {@link Float}
   */
  public float getSnapToSpeedX()
  {
    return snap_x_speed;
  }
  
  /**
   * Returns the snnap speed for each axis
   * @return {@link Float}
   */
  public float getSnapToSpeedY()
  {
    return snap_y_speed;
  }
  
  /**
   * Returns whether scrolling is happening on the x axis
   * @return {@link Boolean}
   */
  public boolean getIsScrollingX()
  {
    return is_scrolling_x;
  }
  
  /**
   * Returns whether scrolling is happening on the y axis
   * @return {@link Boolean}
   */
  public boolean getIsScrollingY()
  {
    return is_scrolling_y;
  }
  
  /**
   * Returns whether scrolling is happening on any axis
   * @return {@link Boolean}
   */
  public boolean getIsScrolling()
  {
    return is_scrolling_x || is_scrolling_y;
  }
  
  /**
   * This is an inertia point used to track influence over the motion, It also contains additional properties used for inertia calculations
   *
   */
  public class InertiaPoint
  {
    /**
     * Used both as a recorded touch sample and as the result of position and inertia queries. The
     * bounce, velocity and snap fields are filled only by getInertia.
     */
    public float x = 0;
    public float y = 0;
    public long time = 0;
    
    public float upperBounceLimitX = 0;
    public float lowerBounceLimitX = 0;
    
    public float upperBounceLimitY = 0;
    public float lowerBounceLimitY = 0;
    
    public float velocityX = 0;
    public float velocityY = 0;
    
    public boolean isSnapToX = false;
    public boolean isSnapToY = false;
    
    /**
     * Creates a new Pan Recognizer InertialPoint
     * @param x Float The new x position of this point
     * @param y Float The new y position of this point
     * @param time Long The time in milliseconds of this position
     */
    public InertiaPoint(float x,float y,long time)
    {
      this.x = x;
      this.y = y;
      this.time = time;
    }
    
  }
  
  
  /**
   * Creates a point at the given position stamped with the current time
   */
  private InertiaPoint getNewPoint(float x,float y)
  {
    InertiaPoint p = new InertiaPoint(x, y, System.currentTimeMillis());
    return p;
  }
  
  /**
   * Adds a point as the most recent one
   */
  private void addPoint(InertiaPoint p)
  {
    // Newest first: index 0 is always the latest point, and velocity, distance and trajectory code
    // all depend on this order.
    points.add(0,p);
  }
  
  /**
   * Updates the trajectories from the two most recent points and drops points that are out of date
   */
  private void updateTrajectory()
  {
      if(points.size()>1)
      {
        boolean trajectory_changed = false;
        
        //New trajectory to compare(if trajectory changes we clear out existing points
        Trajectory new_x_trajectory = Trajectory.NONE;
        float x_diff = points.get(0).x - points.get(1).x;
        
        if(x_diff>0)
          new_x_trajectory = Trajectory.POS;
        else if(x_diff<0)
          new_x_trajectory = Trajectory.NEG;
        
        if(x_trajectory==Trajectory.NONE)
          x_trajectory = new_x_trajectory;

        // A direction change counts only on a tracked axis, for a non-zero step of at least
        // trajectory_change_tolerance px. Smaller jitter keeps the current trajectory. The first
        // direction seen is adopted without these checks.
        if(tracking_x && new_x_trajectory!=x_trajectory && new_x_trajectory!=Trajectory.NONE && Math.abs( x_diff )>=trajectory_change_tolerance )
        {
          x_trajectory = new_x_trajectory;
          trajectory_changed = true;
        }
        
        //New trajectory to compare(if trajectory changes we clear out existing points
        float y_diff = points.get(0).y - points.get(1).y;
        Trajectory new_y_trajectory = Trajectory.NONE;
        
        if(y_diff>0)
          new_y_trajectory = Trajectory.POS;
        else if(y_diff<0)
          new_y_trajectory = Trajectory.NEG;

        if(y_trajectory==Trajectory.NONE)
          y_trajectory = new_y_trajectory;
        
        if(tracking_y && new_y_trajectory!=y_trajectory && new_y_trajectory!=Trajectory.NONE && Math.abs( y_diff )>=trajectory_change_tolerance )
        {
          y_trajectory = new_y_trajectory;
          trajectory_changed = true;
        }
  
        // On a direction change all but the newest point are dropped, so velocity is measured only
        // from the new direction. Otherwise points older than tracking_duration (default 250 ms)
        // are trimmed from the old end.
        if(trajectory_changed)
        {
          touch_start_time = System.currentTimeMillis();
          while(points.size()>1)
            points.remove( points.size()-1 );
        }
        else
        {
          long current_time = System.currentTimeMillis() ;
          int removed_count = 0;
          while(points.size()>0 && points.get( points.size()-1 ).time < current_time - tracking_duration )
          {
            points.remove( points.size()-1 );
            removed_count++;
          }
        }  
      }
  }
  

  
  /**
   * Initializes the pan recognizer with default properties
   */
  private void init()
  {
    points = new ArrayList<InertiaPoint>();
  }
  
  
  private void createGestureDetector()
  {
    gestureDetector = new GestureDetector
    (
      context, new GestureDetector.OnGestureListener()
      {
        @Override
        public boolean onDown(MotionEvent e) {
          return false;
        }
  
        @Override
        public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY)
        {
          // Fling velocities are stored signed, in px/s, as reported by GestureDetector. Distances
          // span from the down event to the up event when both events are present.
          velocity_x = velocityX;
          velocity_y = velocityY;
          
          if(e1!=null && e2!=null)
          {
            distance_x = e2.getX() - e1.getX();
            distance_y = e2.getY() - e1.getY();
          }
          
          // Returning false leaves the event unconsumed by this listener.
          return false;
        }
  
        @Override
        public void onLongPress(MotionEvent e) {
          
        }
  
        @Override
        public boolean onScroll(MotionEvent e1,MotionEvent e2,float distanceX,float distanceY) {
          return false;
        }
  
        @Override
        public void onShowPress(MotionEvent e) {
          
        }
  
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
          return false;
        }
      }
    );
  }
  
  /**
   * Returns a string representing a motion touch event as a string
   * @param motionEventType int - The masked MotionEvent action
   * @return String - The actual type of event 
   */
  private String getStringFromMotionEventType(int motionEventType)
  {
    String returnString = "";
    if(motionEventType==MotionEvent.ACTION_DOWN)
      returnString= "Down";
    else if(motionEventType==MotionEvent.ACTION_MOVE)
      returnString= "Move";
    else if(motionEventType==MotionEvent.ACTION_UP)
      returnString= "Up";
    return returnString;
  }
  
}
