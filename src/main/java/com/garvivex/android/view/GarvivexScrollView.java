/*
 * Scrolls one child view inside a FrameLayout by setting the child's x and y directly. It adds
 * rubber-band resistance past the limits, flings that continue as decelerating ObjectAnimators,
 * optional snapping to fixed steps, optional gradient strips along the edges, and an optional
 * bitmap snapshot shown in place of the child while dragging. Every touch is intercepted and
 * handled in onTouchEvent, which drives scrollViewTo; touches that stay short and small are
 * shifted and forwarded to the child. The scroll limits are shared fields recomputed on each
 * touch-down and on child layout changes, and both position animators share one update listener
 * that bounds overshoot once the finger has lifted. All movement targets getActiveWrapper, which
 * switches between the child and the overlay snapshot.
 */
package com.garvivex.android.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.utils.ViewUtils;

public class GarvivexScrollView extends FrameLayout
{
    /**
     * When true, each touch event logs the event rate and the standard deviation of recent rates.
     */
    protected boolean           monitor_performance = false;
    protected FrameLayout topFade;
    protected FrameLayout bottomFade;
    protected FrameLayout leftFade;
    protected FrameLayout rightFade;

    /**
     * Horizontal pointer travel in px that starts the drag state and shows the overlay. These
     * tuning values are static and not final, so they are shared by every instance.
     */
    protected static int STARTMOVE_TOLERANCE = 25;
    /**
     * Travel in px on an allowed axis after which events stop reaching the child.
     */
    protected static int MIN_SCROLL_THRESHOLD_PIXELS = 10;
    /**
     * Touch length in ms after which events stop reaching the child.
     */
    protected static int MIN_SCROLL_THRESHOLD_TIME = 1000;
    /**
     * A fling starts only if the last straight stretch of the drag took under this many ms.
     */
    protected static int MAX_INERTIA_TIME = 500;
    /**
     * Animation speed in px/s used when no fling velocity is set.
     */
    protected static float PIXELS_PER_SECOND = 300;
    protected static float INERTIAL_FACTOR = 0.5F;
    /**
     * Rewritten on every release from ChameleonRootView, so the fling test does not use these
     * initial values.
     */
    protected static int MIN_HORIZONTAL_VELOCITY = 256;
    protected static int MIN_VERTICAL_VELOCITY = 160;
    /**
     * If the pointer moved less than this many px just before lifting, the release does not fling.
     */
    protected static float CANCEL_INERTIA_DISTANCE = 10;
    /**
     * Upper cap in px on how far a fling may run past a limit.
     */
    protected static float INERTIA_OVERSHOOT_LIMIT = 200;
    /**
     * A fling landing within this many px of a limit is moved onto the limit.
     */
    protected static float OVERSHOOT_SNAP_AMOUNT = 50;
    /**
     * Release velocities are clamped to plus or minus this many px/s.
     */
    protected static int MAX_VELOCITY = 5000;

    private GarvivexScrollViewListener eventListener = null;

    private View               viewtoscroll = null;
    private FrameLayout        image_overlay = null;

    /**
     * Gradient colors for the edge strips, the first at the outer edge; addView reads them only
     * when enableFadingEdges is set.
     */
    public int[] edgeFadeColors = {0xFF895E38 , 0x00895E38};
    public boolean enableFadingEdges = false;
    int mfadedEdgelenght = 0;

    /**
     * Recomputes the limits from the child's new size and moves the active wrapper back inside
     * them on each allowed axis, animated. When the child is smaller than this view, min exceeds
     * max: min_scroll_x = 100 and max 0 give Math.min(0, Math.max(100, x)) = 0, which pins the
     * child at the origin.
     */
    private View.OnLayoutChangeListener viewToScrollLayoutChangeListener = new OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            View current_wrapper = getActiveWrapper();
            min_scroll_x = 0 - (viewtoscroll.getWidth() - GarvivexScrollView.this.getWidth());
            max_scroll_x = 0;
            min_scroll_y = 0 - (viewtoscroll.getHeight() - GarvivexScrollView.this.getHeight());
            max_scroll_y = 0;
            float new_target_x = current_wrapper.getX();
            float new_target_y = current_wrapper.getY();
            if (allowHorizontalScroll())
            {
                new_target_x = Math.min(max_scroll_x,Math.max(min_scroll_x,current_wrapper.getX()));
            }
            if (allowVerticalScroll())
            {
                new_target_y = Math.min(max_scroll_y,Math.max(min_scroll_y,current_wrapper.getY()));
            }
            // Always called, so any running animation is cancelled and, when not dragging,
            // snapping is reapplied to the clamped point.
            scrollViewTo(new_target_x,new_target_y,true);
        }
    };
    /**
     * touch_start_system_time stays 0 between gestures, which the animator update listener reads
     * as no finger down. The trajectory fields restart whenever the pointer reverses, so the
     * release velocity measures only the last straight stretch.
     */
    private long touch_start_system_time = 0;
    private long touch_trajectory_system_time = 0;
    private float touch_start_pointer_position_x = 0;
    private float touch_start_pointer_position_y = 0;
    private float touch_move_pointer_delta_position_x_last = 0;
    private float touch_move_pointer_delta_position_y_last = 0;
    private float touch_start_view_position_x = 0;
    private float touch_start_view_position_y = 0;
    private float touch_trajectory_view_position_x = 0;
    private float touch_trajectory_view_position_y = 0;
    private int   last_x_pointer_direction = 0;
    private int   last_y_pointer_direction = 0;
    /**
     * The last_* positions lag one MOVE behind the cached_* ones, so at release they hold the
     * pointer position from the second-to-last MOVE.
     */
    private float last_x_pointer_position = 0;
    private float last_y_pointer_position = 0;
    private float cached_last_x_pointer_position = 0;
    private float cached_last_y_pointer_position = 0;
    /**
     * Fling speed in px/s, kept non-negative, with 0 meaning no fling. It sets the animation
     * duration and the overshoot band.
     */
    private int inertial_velocity_x = 0;
    private int inertial_velocity_y = 0;
    /**
     * Once true during a gesture, events stop being forwarded to the child; it is reset when the
     * last pointer lifts.
     */
    private boolean events_consumed = false;

    /**
     * The max values are always 0 and the min values are minus the amount the wrapper exceeds this
     * view, so the wrapper's position is its negated scroll offset.
     */
    private float min_scroll_x = 0;
    private float max_scroll_x = 0;
    private float min_scroll_y = 0;
    private float max_scroll_y = 0;
    /**
     * True from the first MOVE whose horizontal travel reaches STARTMOVE_TOLERANCE until UP or
     * CANCEL; while it is true, scrollViewTo skips snapping.
     */
    private boolean isScrolling = false;

    /**
     * Ring buffer of event rates, used only when monitor_performance is set; filled marks that it
     * has wrapped at least once.
     */
    private final int numSamples = 200;
    private int[] samples = new int[numSamples];
    private int currentSamplePosition = 0;
    private long previousSampleMillis = 0;
    private boolean filled = false;

    private boolean allowhoriztonalscroll = false;
    private boolean allowverticalscroll = false;
    /**
     * Returned from onTouchEvent for single-pointer events; forwarding to the child does not
     * depend on it.
     */
    private boolean should_consume_events = true;

    private PointF          snapToIncrements = new PointF(0,0);

    /**
     * Created on the first animated scroll on each axis and then reused; destroy cancels and drops
     * them.
     */
    private ObjectAnimator viewtoscroll_animation_position_x = null;
    private ObjectAnimator viewtoscroll_animation_position_y = null;

    /**
     * Shared by both animators, so it runs on each frame of every animator that is playing.
     * Bounding applies only once the finger has lifted with a nonzero fling velocity.
     */
    private ValueAnimator.AnimatorUpdateListener scrollAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            if(touch_start_system_time == 0 && (inertial_velocity_x != 0 || inertial_velocity_y != 0)) {
                // Overshoot past a limit grows with fling speed at 15 px per 750 px/s, capped at
                // INERTIA_OVERSHOOT_LIMIT: 1500 px/s allows 30 px, and because velocities are
                // clamped to MAX_VELOCITY the largest reachable value is 100 px.
                float overshoot_limit_x = Math.min(INERTIA_OVERSHOOT_LIMIT, Math.max(0, 15F * inertial_velocity_x) / 750);
                float overshoot_limit_y = Math.min(INERTIA_OVERSHOOT_LIMIT, Math.max(0, 15F * inertial_velocity_y) / 750);

                float min_x_limit = min_scroll_x - overshoot_limit_x;
                float max_x_limit = max_scroll_x + overshoot_limit_x;
                float min_y_limit = min_scroll_y - overshoot_limit_y;
                float max_y_limit = max_scroll_y + overshoot_limit_y;

                // max(ceil, floor) is the ceiling and min(ceil, floor) is the floor, so each band
                // edge is rounded inward to a whole pixel: -530.4 becomes -530 and 30.6 becomes
                // 30.
                min_x_limit = (float)Math.max(Math.ceil(min_x_limit),Math.floor(min_x_limit));
                max_x_limit = (float)Math.min(Math.ceil(max_x_limit),Math.floor(max_x_limit));
                min_y_limit = (float)Math.max(Math.ceil(min_y_limit),Math.floor(min_y_limit));
                max_y_limit = (float)Math.min(Math.ceil(max_y_limit),Math.floor(max_y_limit));

                View scroll_view = getActiveWrapper();

                // Records whether this frame started a bounce, which restarts the animators
                // through scrollViewTo.
                boolean snap_back = false;
                boolean anim_end = (animation.getAnimatedFraction() == 1.0);

                if(scroll_view != null) {

                    // Each enabled axis is bounced on its own.
                    if (allowHorizontalScroll()) {
                        // Past the band, the wrapper is pinned to the band edge, the fling stops,
                        // and it animates back to the real limit. That scrollViewTo call cancels
                        // the running animators, and their cancel flags suppress the scroll-ended
                        // dispatch.
                        if(scroll_view.getX() < min_x_limit) {
                            snap_back = true;
                            inertial_velocity_x = 0;
                            scroll_view.setX(min_x_limit);
                            scrollViewTo(min_scroll_x,scroll_view.getY(),true);
                        }else if(scroll_view.getX() > max_x_limit) {
                            snap_back = true;
                            inertial_velocity_x = 0;
                            scroll_view.setX(max_x_limit);
                            scrollViewTo(max_scroll_x,scroll_view.getY(),true);
                        }else if(anim_end) {
                            if(scroll_view.getX() < min_scroll_x) {
                                snap_back = true;
                                inertial_velocity_x = 0;
                                scrollViewTo(min_scroll_x,scroll_view.getY(),true);
                            }else if(scroll_view.getX() > max_scroll_x) {
                                snap_back = true;
                                inertial_velocity_x = 0;
                                scrollViewTo(max_scroll_x,scroll_view.getY(),true);
                            }
                        }
                    }
                    if (allowVerticalScroll()) {

                        if(scroll_view.getY() < min_y_limit) {
                            snap_back = true;
                            inertial_velocity_y = 0;
                            scroll_view.setY(min_y_limit);
                            scrollViewTo(scroll_view.getX(),min_scroll_y,true);
                        }else if(scroll_view.getY() > max_y_limit) {
                            snap_back = true;
                            inertial_velocity_y = 0;
                            scroll_view.setY(max_y_limit);
                            scrollViewTo(scroll_view.getX(),max_scroll_y,true);
                        }else if(anim_end) {
                            if(scroll_view.getY() < min_scroll_y) {
                                snap_back = true;
                                inertial_velocity_y = 0;
                                scrollViewTo(scroll_view.getX(),min_scroll_y,true);
                            }else if(scroll_view.getY() > max_scroll_y) {
                                snap_back = true;
                                inertial_velocity_y = 0;
                                scrollViewTo(scroll_view.getX(),max_scroll_y,true);
                            }
                        }

                    }
                }

                // If the fraction has reached 1 while the play time is still short of the
                // duration, the animator is cancelled where it stands.
                if(!snap_back && anim_end) {
                    if(animation.getCurrentPlayTime() < animation.getDuration()){
                        animation.cancel();
                    }
                }

                // Listeners get onScroll on every frame, whether or not the bounce logic ran.
                dispatchScroll();

            } else {
                dispatchScroll();
            }
        }
    };

    /**
     * When true, dragging shows a bitmap snapshot of the child in place of the child itself.
     */
    private boolean   useoverlayimage = false;
    /**
     * Reset only by addView, so content changes in the child are not reflected in the snapshot
     * until buildOverlayImageCache is called again.
     */
    private boolean   has_built_overlay_cache;

	public GarvivexScrollView(Context context) 
	{		
        super(context);
    }
    
    public GarvivexScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);		
	}	

	public GarvivexScrollView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);	
	}
	
	/**
	 * Only one listener is kept; passing null stops all callbacks.
	 */
	public void setEventListener(GarvivexScrollViewListener l)
	{
		eventListener = l;
	}

    public GarvivexScrollViewListener getEventListener()
    {
        return eventListener;
    }

    private void dispatchRenderingOverlayImageChanged(boolean is_overlay)
    {
        if(eventListener != null)
        {
            eventListener.onRenderingOverlayImageChanged(this,is_overlay);
        }
    }
	
	/**
	 * Reports the active wrapper's position, which is the overlay's while the overlay is visible.
	 */
	private void dispatchScrollEnded()
	{
		if(eventListener != null)
		{
			View current_wrapper = getActiveWrapper();
			eventListener.onScrollEnded(this,current_wrapper.getX(),current_wrapper.getY());
		}
	}
	
	private void dispatchScrollStarted()
	{
		if(eventListener != null)
		{
			eventListener.onScrollStarted(this);
		}
	}
	
	private void dispatchScroll()
	{
		if(eventListener != null)
		{
			View current_wrapper = getActiveWrapper();
			eventListener.onScroll(this,current_wrapper.getX(), current_wrapper.getY());
		}
	}

    /** Calling this method will wipe out any existing subviews and add this single view **/
    @Override
    public void addView(View view)
    {
        // All current children are removed, including the fades and the overlay. The fades are
        // rebuilt at a fixed 30 px, and the overlay field is cleared so addImageOverlay adds a new
        // one.
        removeAllViews();
        image_overlay = null;
        has_built_overlay_cache = false;
        // The layout listener moves to the new child, so only its size changes recompute the
        // limits.
        if(viewtoscroll != null)
        {
            viewtoscroll.removeOnLayoutChangeListener(viewToScrollLayoutChangeListener);
        }
        viewtoscroll = view;
        if(view != null)
        {
            view.addOnLayoutChangeListener(viewToScrollLayoutChangeListener);
        }
        super.addView(view);
        if(enableFadingEdges) {
            createFadedEdges(30, edgeFadeColors);
        }
        addImageOverlay();

    }

    /** Creates faded edges for the scrollview at the specified width and with the colors specified. **/
    public void createFadedEdges(int fadedEdgelenght, int[] fadeColors) {

        // Each drawable runs from fadeColors[0] at the strip's outer edge toward the last color on
        // the inner side.
        GradientDrawable verticalTopGradiant = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, fadeColors);
        GradientDrawable verticalBottomGradiant = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, fadeColors);

        GradientDrawable horizontalLeftGradiant = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, fadeColors);
        GradientDrawable horizontalRightGradiant = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, fadeColors);

        // Kept for onSizeChanged, which resizes the strips to this thickness.
        mfadedEdgelenght = fadedEdgelenght;
        // Calling this again adds another set of four strips; the fields then refer only to the
        // newest set.
        topFade = new FrameLayout(getContext());

        bottomFade = new FrameLayout(getContext());

        leftFade = new FrameLayout(getContext());

        rightFade = new FrameLayout(getContext());

        FrameLayout.LayoutParams topFadeParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fadedEdgelenght);
        FrameLayout.LayoutParams bottomFadeParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fadedEdgelenght);
        FrameLayout.LayoutParams leftFadeParams = new LayoutParams(fadedEdgelenght, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams rightFadeParams = new LayoutParams(fadedEdgelenght, FrameLayout.LayoutParams.MATCH_PARENT);


        topFade.setLayoutParams(topFadeParams);
        bottomFade.setLayoutParams(bottomFadeParams);
        leftFade.setLayoutParams(leftFadeParams);
        rightFade.setLayoutParams(rightFadeParams);

        topFade.setBackgroundDrawable(verticalTopGradiant);
        bottomFade.setBackgroundDrawable(verticalBottomGradiant);
        leftFade.setBackgroundDrawable(horizontalLeftGradiant);
        rightFade.setBackgroundDrawable(horizontalRightGradiant);

        // Added through super.addView, because this class's addView(View) removes every child,
        // including the scrolled one.
        super.addView(topFade);
        super.addView(bottomFade);
        super.addView(leftFade);
        super.addView(rightFade);

    }

    /** Updates the position of the faded edges whenever the view size changes **/
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){

        super.onSizeChanged(xNew, yNew, xOld, yOld);

        if (enableFadingEdges) {

            // Top and bottom strips show only when vertical scrolling is allowed, and left and
            // right strips only when horizontal scrolling is allowed.
            int isVerticleFadeVisible = allowVerticalScroll() ? View.VISIBLE : View.INVISIBLE;
            int isHorizontalFadeVisible = allowHorizontalScroll() ? View.VISIBLE : View.INVISIBLE;

            if (topFade != null && bottomFade != null && leftFade != null && rightFade != null) {

                // Strip length is the smaller of this view and the child, so the strips stop at
                // the edge of a child smaller than the viewport. This reads viewtoscroll, so a
                // child must be set once fades exist.
                int smallestHeight = Math.min(getHeight(), viewtoscroll.getHeight());
                int smallestWidth = Math.min(getWidth(), viewtoscroll.getWidth());

                topFade.setVisibility(isVerticleFadeVisible);

                topFade.setX(0);
                topFade.setY(0);

                topFade.setLayoutParams(new FrameLayout.LayoutParams(smallestWidth,
                        mfadedEdgelenght));

                bottomFade.setVisibility(isVerticleFadeVisible);

                bottomFade.setX(0);
                bottomFade.setY(getHeight() - bottomFade.getHeight());

                bottomFade.setLayoutParams(new FrameLayout.LayoutParams(smallestWidth,
                        mfadedEdgelenght));

                leftFade.setVisibility(isHorizontalFadeVisible);

                leftFade.setX(0);
                leftFade.setY(0);

                leftFade.setLayoutParams(new FrameLayout.LayoutParams(mfadedEdgelenght,
                        smallestHeight));

                rightFade.setVisibility(isHorizontalFadeVisible);

                rightFade.setX(getWidth() - rightFade.getWidth());
                rightFade.setY(0);

                rightFade.setLayoutParams(new FrameLayout.LayoutParams(mfadedEdgelenght,
                        smallestHeight));
            }
        }

    }
    public void destroy()
    {
        // A child must have been added, because the layout listener is removed from viewtoscroll
        // directly.
        removeAllViews();
        viewtoscroll.removeOnLayoutChangeListener(viewToScrollLayoutChangeListener);
        viewtoscroll = null;
        image_overlay = null;
        if(viewtoscroll_animation_position_x != null)
        {
            // Listeners are removed before cancel, so cancelling triggers no overlay change and no
            // scroll-ended dispatch.
            viewtoscroll_animation_position_x.removeAllListeners();
            viewtoscroll_animation_position_x.removeAllUpdateListeners();
            viewtoscroll_animation_position_x.cancel();
            viewtoscroll_animation_position_x = null;
        }
        if(viewtoscroll_animation_position_y != null)
        {
            viewtoscroll_animation_position_y.removeAllListeners();
            viewtoscroll_animation_position_y.removeAllUpdateListeners();
            viewtoscroll_animation_position_y.cancel();
            viewtoscroll_animation_position_y = null;
        }
        eventListener = null;
    }

    /**
     * Claims every touch so children never receive events directly; onTouchEvent forwards the
     * events it does not consume.
     */
    @Override
	public boolean onInterceptTouchEvent(MotionEvent e) {

		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// A second pointer ends the scroll at once and the event is declined.
		if(e.getPointerCount() > 1)
		{
            dispatchScrollEnded();
            return false;
		}
		
		int event_action = 0;
		View current_wrapper = getActiveWrapper();

		// With no child there is nothing to move, and the consume flag is returned unchanged.
		if(current_wrapper == null)
		{
			return should_consume_events;
		}
		event_action = e.getAction() & MotionEvent.ACTION_MASK;
		
		switch(event_action)
		{
			case MotionEvent.ACTION_POINTER_DOWN:
                clearCurrentImageInOverlay();
			// A new touch stops any fling. Velocities are zeroed and each existing animator is
			// cancelled, and a wrapper left in the overshoot band is pulled onto the limit it
			// crossed, using the limits from before this touch.
			case MotionEvent.ACTION_DOWN:
			    dispatchScrollStarted();
				inertial_velocity_x = 0;
				inertial_velocity_y = 0;
				if(viewtoscroll_animation_position_x != null)
				{
					viewtoscroll_animation_position_x.cancel();
					if(current_wrapper.getX() < min_scroll_x)
					{
						current_wrapper.setX(min_scroll_x);
					}else if(current_wrapper.getX() > max_scroll_x)
					{
						current_wrapper.setX(max_scroll_x);
					}
				}		
				if(viewtoscroll_animation_position_y != null)
				{
					viewtoscroll_animation_position_y.cancel();
					if(current_wrapper.getY() < min_scroll_y)
					{
						current_wrapper.setY(min_scroll_y);
					}else if(current_wrapper.getY() > max_scroll_y)
					{
						current_wrapper.setY(max_scroll_y);
					}
				}	
			    // A nonzero start time marks a finger down for the animator update listener.
			    touch_start_system_time       = System.currentTimeMillis();
			    touch_trajectory_system_time  = touch_start_system_time;
			    touch_start_pointer_position_x = e.getX();
			    touch_start_pointer_position_y = e.getY();
			    if(viewtoscroll != null)
			    {
			    	touch_start_view_position_x = current_wrapper.getX();
			    	touch_trajectory_view_position_x = touch_start_view_position_x;
			    	touch_start_view_position_y = current_wrapper.getY();
			    	touch_trajectory_view_position_y = touch_start_view_position_y;
			    }
		           
			    // Limits come from the active wrapper, which may be the overlay: a 2500 px wrapper
			    // in a 1080 px view gives min_scroll_x = -1420.
			    min_scroll_x = 0 - (current_wrapper.getWidth() - GarvivexScrollView.this.getWidth());
			    max_scroll_x = 0;
			    min_scroll_y = 0 - (current_wrapper.getHeight() - GarvivexScrollView.this.getHeight());
			    max_scroll_y = 0;			    
			    break;	
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
                // Only UP and CANCEL clear the drag state; the release handling below runs for all
                // three cases.
                isScrolling = false;
			case MotionEvent.ACTION_POINTER_UP:

				long touch_end_system_time    = System.currentTimeMillis();
				// Velocity is measured over the trajectory since the last direction change, not
				// over the whole gesture.
				long trajectory_timespan     = touch_end_system_time-touch_trajectory_system_time;
				
				float viewtoscroll_current_x  = current_wrapper.getX();
				float viewtoscroll_current_y  = current_wrapper.getY();
				float viewtoscroll_diff_x     = viewtoscroll_current_x - touch_trajectory_view_position_x;
				float viewtoscroll_diff_y     = viewtoscroll_current_y - touch_trajectory_view_position_y;

				// Units are px/s, so 120 px in 80 ms gives 1500. A timespan of 0 makes the float
				// division infinite or NaN; the int cast turns these into Integer.MAX_VALUE,
				// MIN_VALUE or 0, which the clamp then bounds.
				int velocity_x = (int)(1000 * viewtoscroll_diff_x / trajectory_timespan); 
				int velocity_y = (int)(1000 * viewtoscroll_diff_y / trajectory_timespan);
				
				/** Clamp velocities to the allowed maximum **/
				velocity_x = Math.min(MAX_VELOCITY, Math.max(-MAX_VELOCITY, velocity_x));
				velocity_y = Math.min(MAX_VELOCITY, Math.max(-MAX_VELOCITY, velocity_y));    
				
				boolean preventInertiaHoriz = false;
				boolean preventInertiaVert = false;
				
				// If the pointer moved less than CANCEL_INERTIA_DISTANCE since the second-to-last
				// MOVE, the finger had stopped and that axis does not fling. The vertical test
				// runs only when the horizontal one did not fire.
				if(allowHorizontalScroll() && Math.abs(last_x_pointer_position - e.getX()) < CANCEL_INERTIA_DISTANCE)
				{
					preventInertiaHoriz = true;
				}else if(allowVerticalScroll() && Math.abs(last_y_pointer_position - e.getY()) < CANCEL_INERTIA_DISTANCE)
				{
					preventInertiaVert = true;
				}
				
				float inertia_position_x = Float.MAX_VALUE;
				float inertia_position_y = Float.MAX_VALUE;
		        
				// The threshold is rewritten on every release to a fifth of
				// ChameleonRootView.getViewWidth(), so 1080 gives 216 px/s; the static field is
				// shared by all instances.
				MIN_HORIZONTAL_VELOCITY =(ChameleonRootView.getViewWidth()/5);
		        if(Math.abs(velocity_x) > MIN_HORIZONTAL_VELOCITY && !preventInertiaHoriz &&
						trajectory_timespan < MAX_INERTIA_TIME  && allowHorizontalScroll())
				{					
		            events_consumed = true;                                               
                    // Fling distance scales with both speed and the last stretch: current -400,
                    // diff -120 and velocity 1500 give -400 + 1500 * -120 / 500 = -760.
                    inertia_position_x = viewtoscroll_current_x + (Math.abs(velocity_x) * viewtoscroll_diff_x / 500);                
                    // A landing point within OVERSHOOT_SNAP_AMOUNT of a limit is moved onto it, so
                    // -1380 with min -1420 becomes -1420. Points further past a limit are left for
                    // the update listener to bound.
                    if(Math.abs(inertia_position_x - min_scroll_x) < OVERSHOOT_SNAP_AMOUNT)
                    {
                    	inertia_position_x = min_scroll_x;
                    }else if(Math.abs(inertia_position_x - max_scroll_x) < OVERSHOOT_SNAP_AMOUNT)
                    {
                    	inertia_position_x = max_scroll_x;
                    }	                  

		        }
		                    
		        // The same rule as the horizontal one, using a fifth of the height, so 1920 gives
		        // 384 px/s.
		        MIN_VERTICAL_VELOCITY = (ChameleonRootView.getViewHeight()/5);
		        if(Math.abs(velocity_y) > MIN_VERTICAL_VELOCITY  && !preventInertiaVert &&
						trajectory_timespan < MAX_INERTIA_TIME  && allowVerticalScroll())
				{					
		            events_consumed = true;                                               
                    inertia_position_y = viewtoscroll_current_y + (Math.abs(velocity_y) * viewtoscroll_diff_y / 500);                   
                    if(Math.abs(inertia_position_y - min_scroll_y) < OVERSHOOT_SNAP_AMOUNT)
                    {
                    	inertia_position_y = min_scroll_y;
                    }else if(Math.abs(inertia_position_y - max_scroll_y) < OVERSHOOT_SNAP_AMOUNT)
                    {
                    	inertia_position_y = max_scroll_y;
                    }	
		        }
		        float scroll_to_x = viewtoscroll_current_x;
		        float scroll_to_y = viewtoscroll_current_y;

		        // A release inside the rubber-band zone returns the wrapper to the crossed limit
		        // and ignores the fling. Only a release within the limits can fling, and only that
		        // sets inertial_velocity_x for the animation.
		        if(viewtoscroll_current_x > max_scroll_x)
		        {
		        	scroll_to_x = max_scroll_x;
		        }else if(viewtoscroll_current_x < min_scroll_x)
		        {
		        	scroll_to_x = min_scroll_x;
		        }else
		        {
		        	if(inertia_position_x != Float.MAX_VALUE)
			        {
			        	scroll_to_x = inertia_position_x;
			        	inertial_velocity_x = Math.abs(velocity_x);
			        }
		        }
		        
		        if(viewtoscroll_current_y > max_scroll_y)
		        {
		        	scroll_to_y = max_scroll_y;
		        }else if(viewtoscroll_current_y < min_scroll_y)
		        {
		        	scroll_to_y = min_scroll_y;
		        }else
		        {
		        	if(inertia_position_y != Float.MAX_VALUE)
			        {
			        	scroll_to_y = inertia_position_y;
			        	inertial_velocity_y = Math.abs(velocity_y);
			        }
		        }	
		        
		        // Animates when an allowed axis has somewhere to go.
		        if((scroll_to_x != viewtoscroll_current_x && allowHorizontalScroll()) || (scroll_to_y != viewtoscroll_current_y && allowVerticalScroll()))
		        {	  
		        	scrollViewTo(scroll_to_x, scroll_to_y, true);
		        }else
		        {
		        	// Otherwise the gesture ends here, unless an allowed axis sits off its snap
		        	// grid; in that case scrollViewTo snaps it, since isScrolling is already false
		        	// after UP or CANCEL.
		        	if(!(snapToIncrements.x > 0 && (scroll_to_x % snapToIncrements.x != 0) && allowHorizontalScroll()) && !(snapToIncrements.y > 0 && (scroll_to_y % snapToIncrements.y != 0) && allowVerticalScroll()))
		        	{
                        dispatchScrollEnded();                   
                        clearCurrentImageInOverlay();
		        	}else
		        	{
		        		scrollViewTo(scroll_to_x, scroll_to_y, true);
		        	}
		        }

				// Cleared for the next gesture; touch_start_system_time is kept until the
				// end-of-gesture check below.
				touch_start_pointer_position_x = 0;
				touch_start_pointer_position_y = 0;
				touch_start_view_position_x = 0;
				touch_start_view_position_y = 0;
			    touch_trajectory_system_time = 0;
			    last_x_pointer_direction = 0;
			    last_y_pointer_direction = 0;
			    break;			    
			case MotionEvent.ACTION_MOVE:
			  	boolean trajectory_changed = false;
			  	// Deltas are measured from the touch-down point, not from the previous MOVE.
			  	float touch_move_pointer_delta_position_x = e.getX() - touch_start_pointer_position_x;
			  	float touch_move_pointer_delta_position_y = e.getY() - touch_start_pointer_position_y;
			  	
			  	// Only horizontal travel starts the drag state and shows the overlay, even when
			  	// only vertical scrolling is allowed.
			  	if (!isScrolling) {
                    float abs_delta_x = Math.abs(touch_move_pointer_delta_position_x);
                    if (abs_delta_x >= STARTMOVE_TOLERANCE) {
                        displayCurrentImageInOverlay();
                        isScrolling = true;
                    }

			  	}			  	
			  	/** do not allow change in event proccessing if scrolling more than 10 pixels -- wouldn't want to allow events to bubble up**/		
			  	if((allowHorizontalScroll() && Math.abs(touch_move_pointer_delta_position_x) > MIN_SCROLL_THRESHOLD_PIXELS) || (allowVerticalScroll() && Math.abs(touch_move_pointer_delta_position_y) > MIN_SCROLL_THRESHOLD_PIXELS))
			  	{
			  		events_consumed = true;
			  	}
			  	
			  	/** Check for trajectory changes for inertia **/  			   	
			    int new_pointer_direction_x = last_x_pointer_direction;
			    
			    if(allowHorizontalScroll())
				{
			        // Direction comes from comparing this delta with the previous MOVE's delta; an
			        // unchanged delta keeps the old direction.
			        if(touch_move_pointer_delta_position_x > touch_move_pointer_delta_position_x_last)
			        {
			            new_pointer_direction_x = 1;
			        }else if(touch_move_pointer_delta_position_x < touch_move_pointer_delta_position_x_last)
			        {
			            new_pointer_direction_x = -1;
			        }	
				}
			    
			    int new_pointer_direction_y = last_y_pointer_direction;
			    
				if(allowVerticalScroll())
				{
			        if(touch_move_pointer_delta_position_y > touch_move_pointer_delta_position_y_last)
			        {
			            new_pointer_direction_y = 1;
			        }else if(touch_move_pointer_delta_position_y < touch_move_pointer_delta_position_y_last)
			        {
			            new_pointer_direction_y = -1;
			        }	
				}
		    	
			    if(last_x_pointer_direction != new_pointer_direction_x || last_y_pointer_direction != new_pointer_direction_y)
			    {
			        trajectory_changed = true;
			        last_x_pointer_direction = new_pointer_direction_x;
			        last_y_pointer_direction = new_pointer_direction_y;
			    }	
			    
			    // A reversal restarts the velocity window at the current time and position.
			    if(trajectory_changed)
			    {
			        touch_trajectory_system_time     = System.currentTimeMillis();  
			        touch_trajectory_view_position_x = current_wrapper.getX();
			        touch_trajectory_view_position_y = current_wrapper.getY();		       
			    }		

			    touch_move_pointer_delta_position_x_last = touch_move_pointer_delta_position_x;
			    touch_move_pointer_delta_position_y_last = touch_move_pointer_delta_position_y;
			    
			    // Follows the finger one to one from where the wrapper was at touch-down.
			    Float new_target_x = (touch_start_view_position_x + touch_move_pointer_delta_position_x);
			    Float new_target_y = (touch_start_view_position_y + touch_move_pointer_delta_position_y);

		        //max scroll limits
		        if(new_target_x < (min_scroll_x - 5))
		        {
		        	new_target_x = min_scroll_x - ((min_scroll_x - new_target_x)/4); 
		        }else if(new_target_x > (max_scroll_x + 5))
		        {
		        	new_target_x = max_scroll_x + ((new_target_x - max_scroll_x)/4); 
		        }
		        
		        if(new_target_y < (min_scroll_y - 5))
		        {
		        	new_target_y = min_scroll_y - ((min_scroll_y - new_target_y)/4); 
		        }else if(new_target_y > (max_scroll_y + 5))
		        {
		        	new_target_y = max_scroll_y + ((new_target_y - max_scroll_y)/4); 
		        }
		        
		        // Not animated; until isScrolling is set, scrollViewTo still snaps these targets.
		        scrollViewTo(new_target_x,new_target_y,false);
	    
			    // Shifts the position history by one MOVE for the CANCEL_INERTIA_DISTANCE test at
			    // release.
			    last_x_pointer_position = cached_last_x_pointer_position;
			    last_y_pointer_position = cached_last_y_pointer_position;
			    cached_last_x_pointer_position = e.getX();
			    cached_last_y_pointer_position = e.getY();
				break;
		}
		
		// A touch held longer than MIN_SCROLL_THRESHOLD_TIME stops being forwarded to the child.
		if((System.currentTimeMillis() - touch_start_system_time) > MIN_SCROLL_THRESHOLD_TIME)
		{
			events_consumed = true;
		}	
		
		// The offset is the child's on-screen position relative to this view on allowed axes, so a
		// child at -400 shifts the event by +400. The event is shifted back afterward so callers
		// see the original coordinates.
		if(!events_consumed)
		{	
		    if(viewtoscroll != null)		    {
		    	            
		        Point offset = new Point(0, 0);
		        
		        int[] location  = new int[2];
		        viewtoscroll.getLocationOnScreen(location);
		        int[] own_location = new int[2];
		        getLocationOnScreen(own_location);
		        offset.x = allowHorizontalScroll()?location[0] - own_location[0]:0;
		        offset.y = allowVerticalScroll()?location[1] - own_location[1]:0;
	            
	            e.offsetLocation(-offset.x,-offset.y);
	            
	            viewtoscroll.dispatchTouchEvent(e);
	            
	            e.offsetLocation(offset.x,offset.y);
		        
		    }
		}

        // The gesture ends here: forwarding is re-enabled for the next touch, and the zero start
        // time lets the update listener bound a fling.
        if(e.getPointerCount() == 1 && (event_action == MotionEvent.ACTION_UP || event_action == MotionEvent.ACTION_POINTER_UP || event_action == MotionEvent.ACTION_CANCEL))
        {
            events_consumed = false;
            touch_start_system_time = 0;
        }

		if(monitor_performance)
		{	
			// The rate is 1000 divided by the ms since the previous event, with the gap floored at
			// 1 ms so it never divides by zero; a 16 ms gap gives 62.
			long currentSampleMillis = System.currentTimeMillis();
			long timeSpan = (currentSampleMillis-previousSampleMillis);
			int tps = (int) (1000/Math.max(1L, timeSpan));
			previousSampleMillis = currentSampleMillis;
			samples[currentSamplePosition++] = tps;
			if(currentSamplePosition == numSamples) filled = true;
			currentSamplePosition = currentSamplePosition % numSamples;
			// The mean and standard deviation are taken over the stored samples and logged with
			// the latest rate.
			int total = filled?numSamples: currentSamplePosition-1;
			float mean = 0;
			for (int i = 0; i < total; i++) {
				mean += samples[i];
			}
			mean /= total;

			double avgDifferences = 0;
	        for(int i = 0; i < total; i++) {
	            avgDifferences += Math.pow(samples[i] - mean, 2);
	        }
	        
	        
	        double stdDeviation = Math.sqrt(avgDifferences / total);	
			
			
			Log.d("TOUCH","Deviation: " + Math.round(stdDeviation) + "\t TPS:" + tps);
		}
		
		return should_consume_events;
	}

    public void setAllowHorizontalScroll(boolean value)
    {
    	allowhoriztonalscroll = value;
    }
    
    public boolean allowHorizontalScroll()
    {
    	return allowhoriztonalscroll;
    }
    
    public void setAllowVerticalScroll(boolean value)
    {
    	allowverticalscroll = value;
    }
    
    public boolean allowVerticalScroll()
    {
    	return allowverticalscroll;
    }
    
    public void setShouldConsumeEvents(boolean value)
    {
    	should_consume_events = value;
    }
    
    /**
     * Rounded position of the child itself, not the overlay; within the limits it lies between min
     * and 0.
     */
    public Point getScrollAmount()
    {
    	return new Point(Math.round(viewtoscroll.getX()),Math.round(viewtoscroll.getY()));
    }
    
    public void setSnapToIncrements(PointF value)
    {
    	// Stored by reference, so later changes to the PointF alter snapping.
    	snapToIncrements = value;
    }
    
    public float getMaxScrollX()
    {
    	return max_scroll_x;
    }
    
    /**
     * Minus the amount the wrapper exceeds this view; positive when the child is smaller. It is 0
     * until the first touch-down or child layout change.
     */
    public float getMinScrollX()
    {
    	return min_scroll_x;
    }
    
    public float getMaxScrollY()
    {
    	return max_scroll_y;
    }
    
    public float getMinScrollY()
    {
    	return min_scroll_y;
    }    
    
    public void fakeScroll(float x, float y)
    {
    	fakeScroll(x,y,false);
    }
    
    /**
     * Moves by a relative amount, clamped on allowed axes, and scrollViewTo may still snap the
     * result. Without animation, onScrollEnded is sent at once if anything moved; with animation,
     * it comes from the animator's end listener.
     */
    public void fakeScroll(float x,float y, boolean animate)
    {
    	View current_wrapper = getActiveWrapper();
    	if(current_wrapper != null)
    	{
		    float new_target_x = current_wrapper.getX();
		    float new_target_y = current_wrapper.getY();
		    boolean scrolled = false;
		    if(allowHorizontalScroll())
		    {
		    	new_target_x = Math.min(max_scroll_x,Math.max(min_scroll_x,current_wrapper.getX() + x));
		    	if(new_target_x != current_wrapper.getX()) scrolled = true;
		    }
		    if(allowVerticalScroll())
		    {
		    	new_target_y = Math.min(max_scroll_y,Math.max(min_scroll_y,current_wrapper.getY() + y));
		    	if(new_target_y != current_wrapper.getY()) scrolled = true;
		    }
		    scrollViewTo(new_target_x,new_target_y,animate);
		    if(!animate && scrolled)
		    {
		    	dispatchScrollEnded();
		    }
    	}
    }

    public void fakeScrollTo(float x, float y)
    {
    	fakeScrollTo(x,y,false);
    }
    
    /**
     * Takes an absolute target with no clamping, so the wrapper can be placed outside min..max.
     */
    public void fakeScrollTo(float x,float y, boolean animate)
    {
    	View current_wrapper = getActiveWrapper();
    	if(current_wrapper != null)
    	{
		    float new_target_x = current_wrapper.getX();
		    float new_target_y = current_wrapper.getY();
		    boolean scrolled = false;
		    if(allowHorizontalScroll())
		    {
		    	if(new_target_x != x) scrolled = true;
		    	new_target_x = x;
		    }
		    if(allowVerticalScroll())
		    {
		    	if(new_target_y != y) scrolled = true;
		    	new_target_y = y;
		    }
		    scrollViewTo(new_target_x,new_target_y,animate);
		    if(!animate && scrolled)
		    {
		    	dispatchScrollEnded();
		    }
    	}
    }
    
    private void scrollViewTo(float x, float y, boolean animate)
    {   
    	// Snapping applies only when no drag is in progress.
    	if(!isScrolling)
    	{
        	if(snapToIncrements.x > 0 && allowHorizontalScroll())
        	{
        	    // Rounds to the nearer multiple for the zero-or-negative positions this view uses.
        	    // With step 100, -230 gives quotient -2 and remainder -30 (0.3), so -200; -270
        	    // gives remainder -70 (0.7), so (-2-1)*100 = -300.
        	    int quotient = (int) (x/snapToIncrements.x);
        	    float remainder = x % snapToIncrements.x;
        	    if(Math.abs(remainder/snapToIncrements.x) < .5)
        	    {
        	    	x = quotient * snapToIncrements.x;
        	    }else
        	    {
        	    	x = (quotient-1) * snapToIncrements.x;
        	    }
        	}
        	
        	if(snapToIncrements.y > 0 && allowVerticalScroll())
        	{
        	    int quotient = (int) (y/snapToIncrements.y);
        	    float remainder = y % snapToIncrements.y;
        	    if(Math.abs(remainder/snapToIncrements.y) < .5)
        	    {
        	    	y = quotient * snapToIncrements.y;
        	    }else
        	    {
        	    	y = (quotient-1) * snapToIncrements.y;
        	    }
        	}
    	}
    	
    	// Uses the active wrapper, so the overlay moves instead of the child while the snapshot is
    	// shown.
    	View current_wrapper = getActiveWrapper();
    	if(viewtoscroll != null)
    	{
    		/** Stop any previous animation **/
    		if(viewtoscroll_animation_position_x != null && viewtoscroll_animation_position_x.isRunning())
			{
				viewtoscroll_animation_position_x.cancel();
			}		
			if(viewtoscroll_animation_position_y != null && viewtoscroll_animation_position_y.isRunning())
			{
				viewtoscroll_animation_position_y.cancel();
			}
			// Each axis is applied only if it is allowed; the other coordinate is ignored.
			if(allowHorizontalScroll())
	        {    	        	   	
	        	if(animate)
	        	{
	        		// Animators are built once and reused. Their listeners are bound only on
	        		// first creation; the target is set on every run.
	        		if(viewtoscroll_animation_position_x == null)
	        		{	        			
	        			viewtoscroll_animation_position_x = new ObjectAnimator();
						viewtoscroll_animation_position_x.setTarget(current_wrapper);
						viewtoscroll_animation_position_x.setPropertyName("x");
						viewtoscroll_animation_position_x.setInterpolator(new DecelerateInterpolator(3));							
						viewtoscroll_animation_position_x.addListener(new Animator.AnimatorListener()
						{
							// Android calls onAnimationEnd after onAnimationCancel, so this flag
							// makes an interrupted run skip the end handling and then resets
							// itself. A cancel at fraction 1 still counts as a normal finish.
							private boolean cancelled = false;
							@Override
							public void onAnimationEnd(Animator animation)
							{
								if(cancelled)
								{
									cancelled = false;
								}else
								{
									// A finished run restores the child and reports the end; when
									// both axes animate, each animator reports separately.
									clearCurrentImageInOverlay();
									dispatchScrollEnded();
								}
							}

							@Override
							public void onAnimationStart(Animator animation){}

							@Override
							public void onAnimationRepeat(Animator animation){}

							@Override
							public void onAnimationCancel(Animator animation)
							{	
								if(viewtoscroll_animation_position_x.getAnimatedFraction() < 1)
								{
									cancelled = true;
								}
							}
						});
						viewtoscroll_animation_position_x.addUpdateListener(scrollAnimatorUpdateListener);
	        		}
	        		// The target is set on every run because the active wrapper switches between
	        		// the child and the overlay.
	        		viewtoscroll_animation_position_x.setTarget(current_wrapper);
	        		viewtoscroll_animation_position_x.setFloatValues(x);
	        		// Duration is three times the travel time at the fling speed, or at
	        		// PIXELS_PER_SECOND without a fling: 360 px at 1500 px/s gives about 720 ms,
	        		// and 100 px at 300 px/s gives 1000 ms.
	        		float f = inertial_velocity_x > 0?inertial_velocity_x:PIXELS_PER_SECOND;
	        		viewtoscroll_animation_position_x.setDuration((long) (3*Math.abs(current_wrapper.getX() - x)*(1000/f)));
	        		viewtoscroll_animation_position_x.start();
	        	}else
	        	{
	        		// Immediate moves report onScroll at once; animated moves report through the
	        		// shared update listener.
	        		current_wrapper.setX(x);
	        		dispatchScroll();
	        	}
	        }
	        if(allowVerticalScroll())
	        {
	        	if(animate)
	        	{
	        		if(viewtoscroll_animation_position_y == null)
	        		{
	        			viewtoscroll_animation_position_y = new ObjectAnimator();
						viewtoscroll_animation_position_y.setTarget(current_wrapper);
						viewtoscroll_animation_position_y.setPropertyName("y");
						viewtoscroll_animation_position_y.setInterpolator(new DecelerateInterpolator(3));		
						viewtoscroll_animation_position_y.addListener(new Animator.AnimatorListener()
						{
							private boolean cancelled = false;
							@Override
							public void onAnimationEnd(Animator animation)
							{
								if(cancelled)
								{
									cancelled = false;
								}else
								{
									clearCurrentImageInOverlay();
									dispatchScrollEnded();
								}
							}

							@Override
							public void onAnimationStart(Animator animation){}

							@Override
							public void onAnimationRepeat(Animator animation){}

							@Override
							public void onAnimationCancel(Animator animation)
							{	
								if(viewtoscroll_animation_position_y.getAnimatedFraction() < 1)
								{
									cancelled = true;
								}
							}
						});
						viewtoscroll_animation_position_y.addUpdateListener(scrollAnimatorUpdateListener);
	        		}
	        		viewtoscroll_animation_position_y.setTarget(current_wrapper);
	        		viewtoscroll_animation_position_y.setFloatValues(y);
		        	float f = inertial_velocity_y > 0?inertial_velocity_y:PIXELS_PER_SECOND;
	        		viewtoscroll_animation_position_y.setDuration((long) (3*Math.abs(current_wrapper.getY() - y)*(1000/f)));
	        		viewtoscroll_animation_position_y.start();
	        	}else
	        	{
	        		current_wrapper.setY(y);
	        		dispatchScroll();
	        	}
	        }
    	}	        	  
    }

	private void addImageOverlay()
	{
		// Built once per child and added through super.addView after the child and fades, so it
		// draws above them when shown.
		if(image_overlay == null)
		{	
			image_overlay = new FrameLayout(getContext());
			image_overlay.setClipChildren(false);
			image_overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT));
			image_overlay.setX(0);
			image_overlay.setY(0);
			image_overlay.setVisibility(View.INVISIBLE);
			super.addView(image_overlay);
		}		
	}
	
	public boolean useOverlayImage()
	{
		return useoverlayimage;
	}
	
	public void setUseOverlayImage(Boolean value)
	{
		useoverlayimage = value;
	}

	private boolean displayingCurrentOverlayImage() 
	{
		return image_overlay != null && image_overlay.getVisibility() == View.VISIBLE;
	}
	
	public void buildOverlayImageCache()
	{		
		// Needs the overlay created by addView. Old strips are dropped before the new snapshot is
		// cut.
		image_overlay.removeAllViews();
		
		Bitmap clipped_bitmap = ViewUtils.getBitmapFor(viewtoscroll);
		
		if(clipped_bitmap != null)
		{
			int visible_width = getWidth();	
			int bmp_width = clipped_bitmap.getWidth();
			int bmp_height = clipped_bitmap.getHeight();	
			
			// A 2500 px bitmap in a 1080 px view gives ceil(2.31) = 3 strips of 1080, 1080 and 340
			// px, placed at x 0, 1080 and 2160.
			int imgs_to_create = (int) Math.ceil((double)bmp_width / (double)visible_width);
			
			int x_cursor = 0;
			
			for(int i=0;i<imgs_to_create;i++)
			{
				int uwidth = visible_width;
				int remaining_width = bmp_width - x_cursor;
				if(remaining_width < uwidth)
				{
					uwidth = remaining_width;
				}
				Bitmap bmp = Bitmap.createBitmap(clipped_bitmap, x_cursor, 0, uwidth, bmp_height);
				
				ImageView img_v = new ImageView(image_overlay.getContext());				
				img_v.setLayoutParams(new FrameLayout.LayoutParams(uwidth,bmp_height));
				img_v.setImageBitmap(bmp);		
				img_v.setX(x_cursor);
				
				image_overlay.addView(img_v);
				
				
				x_cursor += uwidth;
			}							
		}
		// Marked as built even when no bitmap came back, so there is no retry until addView or a
		// direct call.
		has_built_overlay_cache = true;
	}
	
	private void displayCurrentImageInOverlay()
	{	
		if(useOverlayImage())
		{					
			// Shows the snapshot and hides the child once per drag. The overlay keeps its last
			// position until the next MOVE moves it to the finger.
			if(!displayingCurrentOverlayImage())
			{
				/** Build the cache for the overlay if necessary  **/
				if(!has_built_overlay_cache)
				{	
					buildOverlayImageCache();				
				}
				
				image_overlay.setVisibility(View.VISIBLE);	
				viewtoscroll.setVisibility(View.INVISIBLE);	
			}
		}
        // Listeners hear true even when the overlay is disabled or already shown.
        dispatchRenderingOverlayImageChanged(true);
	}
	
	public void clearCurrentImageInOverlay()
	{
        if(useOverlayImage())
		{
			if(displayingCurrentOverlayImage())
			{					
				image_overlay.setVisibility(View.INVISIBLE);
				// The child takes the overlay's position, so nothing jumps when the two swap back.
				viewtoscroll.setX(image_overlay.getX());
				viewtoscroll.setY(image_overlay.getY());
				viewtoscroll.setVisibility(View.VISIBLE);
			}
		}
        // Sent on every call, including ones where no overlay was showing.
        dispatchRenderingOverlayImageChanged(false);
	}
	
	/**
	 * Returns the overlay while it is visible, otherwise the child, which is null before addView
	 * and after destroy.
	 */
	public View getActiveWrapper()
	{
		View r = viewtoscroll;
		if(displayingCurrentOverlayImage())
		{
			r = image_overlay;
		}
		
		return r;
	}
	
	/**
	 * onScrollEnded can arrive more than once for one gesture, for example once per finished axis
	 * animator.
	 */
	public interface GarvivexScrollViewListener 
	{
		/** sent whenever the scrolled view moves, with its current position **/
		public void onScroll(GarvivexScrollView source, float x, float y);
		
		/** sent when a touch on the scrollview begins **/
		public void onScrollStarted(GarvivexScrollView source);
		
		/** sent as a scroll operation ends with scroll amounts **/
		public void onScrollEnded(GarvivexScrollView source, float x, float y);
		
		/** sent when rendering switches to or from the image overlay **/
		public void onRenderingOverlayImageChanged(GarvivexScrollView source, boolean is_using_image_cache);
	}
}
