/*
 * A single-child scroll container that moves its child by setting the child's x and y position
 * from single-pointer touch input. It adds rubber-band resistance past the edges, fling inertia
 * run by two ObjectAnimators, optional snapping to fixed increments, optional gradient strips
 * along the edges, and an optional bitmap overlay shown in place of the child during a drag.
 * onInterceptTouchEvent claims every event. onTouchEvent records the start state on down, drags
 * the content on move, and on up picks an animated target from the velocity since the last change
 * of direction. Every position read or write goes through getActiveWrapper, which returns either
 * the child or the overlay. Scroll bounds are recomputed on each down and on each layout change of
 * the child. The listener hears when a scroll starts, moves and ends, and when the overlay is
 * shown or hidden.
 */
package com.garvivex.android.chameleon.contextualization.view;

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

import com.garvivex.android.utils.ViewUtils;

/**
 * Holds at most one scrolled child. The fade strips and the overlay are added through
 * super.addView, so they never replace that child.
 */
public class GarvivexScrollView extends FrameLayout {

	/**
	 * Callbacks are fired only while a listener is set. Both position callbacks pass the active
	 * wrapper's x and y, which is the overlay's position while the overlay is showing.
	 */
	public static interface GarvivexScrollViewListener
	{
		void onScrollStarted(GarvivexScrollView scrollView);
		void onScrollEnded(GarvivexScrollView scrollView, float x, float y);
		void onScroll(GarvivexScrollView scrollView, float x, float y);
		void onRenderingOverlayImageChanged(GarvivexScrollView scrollView, boolean visible);
	}

	/**
	 * Horizontal pointer travel in pixels from the down point before a drag enters the scrolling
	 * state and shows the overlay. Only the x delta is tested against it.
	 */
	protected static int STARTMOVE_TOLERANCE = 25;
	/**
	 * Pointer travel from the down point beyond which, on an allowed axis, events stop being
	 * forwarded to the child.
	 */
	protected static int MIN_SCROLL_THRESHOLD_PIXELS = 10;
	/**
	 * Milliseconds after the down event after which events are consumed even without movement.
	 */
	protected static int MIN_SCROLL_THRESHOLD_TIME = 1000;
	/**
	 * A fling is started only if the time since the last change of direction is below this many
	 * milliseconds.
	 */
	protected static int MAX_INERTIA_TIME = 500;
    /**
     * Animation speed used for the duration when no fling velocity is stored.
     */
    protected static float PIXELS_PER_SECOND = 300f;
    protected static float INERTIAL_FACTOR = 0.5f;
    /**
     * Minimum release speed in pixels per second for a horizontal fling. The vertical minimum
     * below is lower.
     */
    protected static int MIN_HORIZONTAL_VELOCITY = 256;
	protected static int MIN_VERTICAL_VELOCITY = 160;
    /**
     * If the pointer moved less than this between the second-to-last move and the release, the
     * finger is treated as paused and no fling starts.
     */
    protected static float CANCEL_INERTIA_DISTANCE = 10f;
    /**
     * Upper cap on how far a fling may overshoot a bound before it springs back.
     */
    protected static float INERTIA_OVERSHOOT_LIMIT = 200f;
	/**
	 * A fling target closer than this to a bound is pulled onto the bound.
	 */
	protected static float OVERSHOOT_SNAP_AMOUNT = 50f;
    /**
     * Release velocities are clamped to plus or minus this value before any inertia math.
     */
    protected static int MAX_VELOCITY = 5000;

	/**
	 * When true, every touch event logs touches-per-second and its standard deviation over a
	 * 200-sample ring.
	 */
	protected boolean monitor_performance = false;

	private GarvivexScrollViewListener eventListener;
	/**
	 * The scrolled child. Its x and y are the scroll offset, which lies between the min bound and
	 * 0.
	 */
	private View viewtoscroll = null; 
	/**
	 * Holds bitmap tiles of the child. While it is visible it is moved in place of the child.
	 */
	private FrameLayout image_overlay = null;
	/**
	 * Reset by addView so that a new child gets a fresh snapshot on its first drag.
	 */
	private boolean has_built_overlay_cache;

	/**
	 * ARGB colours for the fade strips: the first is fully opaque and the second is the same
	 * colour fully transparent.
	 */
	public int[] edgeFadeColors={0xff895E38,0x00895E38};
	/**
	 * Read only inside addView, so it must be set before the child is added.
	 */
	public boolean enableFadingEdges=false;
	protected FrameLayout topFade;
	protected FrameLayout bottomFade;
	protected FrameLayout leftFade;
	protected FrameLayout rightFade;
	int mfadedEdgelenght=0;

	/**
	 * Keeps the bounds and the position valid when the child changes size. The min bound is the
	 * negative overflow: a child 1000 wide in a view 400 wide gives min_scroll_x -600 and max 0. A
	 * child smaller than the view makes min positive, and the clamp then yields 0.
	 */
	private View.OnLayoutChangeListener viewToScrollLayoutChangeListener =
			new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
								   int oldRight, int oldBottom) {
			// Reads the active wrapper because the overlay may currently be the moved view.
			View current_wrapper = getActiveWrapper();
			min_scroll_x = 0 -(viewtoscroll.getWidth() - getWidth());
			max_scroll_x = 0;
			min_scroll_y = 0 -(viewtoscroll.getHeight() - getHeight());
			max_scroll_y = 0;
			float new_target_x = current_wrapper.getX();
			float new_target_y = current_wrapper.getY();
			if (allowHorizontalScroll())
				new_target_x = Math.min(max_scroll_x, Math.max(min_scroll_x, current_wrapper.getX()));
			if (allowVerticalScroll())
				new_target_y = Math.min(max_scroll_y, Math.max(min_scroll_y, current_wrapper.getY()));
			// Animating goes through the snapping and animator path, so a clamp after a resize
			// glides into place.
			scrollViewTo(new_target_x, new_target_y, true);
		}
	};

	/**
	 * Time of the down event. It is reset to 0 on release, which lets the animator listener tell a
	 * post-release fling from a drag.
	 */
	private long touch_start_system_time = 0;
	/**
	 * Start of the current straight-line trajectory. It is reset on each change of direction, so
	 * velocity measures only the latest stroke.
	 */
	private long touch_trajectory_system_time = 0;

	private float touch_start_pointer_position_x = 0;
	private float touch_start_pointer_position_y = 0;
	/**
	 * Previous move deltas, compared with the new ones to detect a change of pointer direction.
	 */
	private float touch_move_pointer_delta_position_x_last = 0;
	private float touch_move_pointer_delta_position_y_last = 0;

	/**
	 * Wrapper position at the down event. Each move target is this value plus the pointer delta
	 * from the down point.
	 */
	private float touch_start_view_position_x = 0;
	private float touch_start_view_position_y = 0;
	/**
	 * Wrapper position at the last change of direction, used as the base for the release velocity.
	 */
	private float touch_trajectory_view_position_x = 0;
	private float touch_trajectory_view_position_y = 0;

	private int last_x_pointer_direction = 0; //-1 = left, 1 = right, 0 == undefined || uninitialized
	private int last_y_pointer_direction = 0;

	/**
	 * Holds the pointer position from the move before the latest one. The cached fields hold the
	 * latest, so the release compares against a sample one step older.
	 */
	private float last_x_pointer_position = 0;
	private float last_y_pointer_position = 0;
	private float cached_last_x_pointer_position = 0;
	private float cached_last_y_pointer_position = 0;

	/**
	 * Absolute fling speed in pixels per second. It is nonzero only after a fling and sets both
	 * the animation speed and the overshoot allowance.
	 */
	private int inertial_velocity_x = 0;
    private int inertial_velocity_y = 0;

	/**
	 * Once true, no further events of the gesture are forwarded to the child. It is cleared on
	 * single-pointer release.
	 */
	private boolean events_consumed = false;

	/**
	 * The wrapper's x is kept within [min_scroll_x, max_scroll_x]. Max is always 0 and min is the
	 * negative overflow, and the same holds for y.
	 */
	private float min_scroll_x = 0;
	private float max_scroll_x = 0;
	private float min_scroll_y = 0;
	private float max_scroll_y = 0;

	/**
	 * True once a drag passes STARTMOVE_TOLERANCE. While it is set, scrollViewTo skips increment
	 * snapping so the drag follows the finger exactly.
	 */
	private boolean isScrolling = false;

	/**
	 * Ring buffer of touches-per-second samples used only when monitor_performance is on.
	 */
	private final int numSamples = 200;
	private int[] samples = new int[numSamples];
	private int currentSamplePosition = 0;
	private long previousSampleMillis = 0;
	private boolean filled = false;

	/**
	 * Both axes start disabled, so nothing scrolls until a setter enables an axis.
	 */
	private boolean allowhoriztonalscroll = false;
	private boolean allowverticalscroll = false;
	/**
	 * Returned from every onTouchEvent call that handles a single pointer, whatever happened
	 * inside it.
	 */
	private boolean should_consume_events = true;
	/**
	 * A component of 0 disables snapping on that axis.
	 */
	private PointF snapToIncrements = new PointF(0,0);

	public GarvivexScrollView(Context context) {

		super(context);

	}

	public GarvivexScrollView(Context context, AttributeSet attrs) {

		super(context, attrs);

	}

	public GarvivexScrollView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

	}

	public void setEventListener(GarvivexScrollViewListener l)
	{

		eventListener = l;

	}

	public GarvivexScrollViewListener getEventListener()
	{

		return eventListener;

	}

	private void dispatchRenderingOverlayImageChanged(boolean visible)
	{

		if (eventListener != null) {

			eventListener.onRenderingOverlayImageChanged(this, visible);

		}

	}

	/**
	 * Reports the active wrapper's position, which may be the overlay's.
	 */
	private void dispatchScrollEnded()
	{

		if (eventListener != null)
		{

			View current_wrapper = getActiveWrapper();
			eventListener.onScrollEnded(this, current_wrapper.getX(), current_wrapper.getY());

		}

	}

	private void dispatchScrollStarted()
	{

		if (eventListener != null)
		{

			eventListener.onScrollStarted(this);

		}

	}

	private void dispatchScroll()
	{

		if (eventListener != null)
		{

			View current_wrapper = getActiveWrapper();
			eventListener.onScroll(this, current_wrapper.getX(), current_wrapper.getY());

		}

	}

	/**
	 * Replaces any previous content. removeAllViews also drops the fade strips and the overlay, so
	 * both are recreated here, and the layout listener moves from the old child to the new one.
	 * The child is added first so that the strips and the overlay draw above it.
	 */
	@Override
	public void addView(View view)
	{

		removeAllViews();
		image_overlay = null;
		has_built_overlay_cache = false;

		if (viewtoscroll != null) {

			viewtoscroll.removeOnLayoutChangeListener(viewToScrollLayoutChangeListener);

		}

		viewtoscroll = view;

		if (view != null) {

			view.addOnLayoutChangeListener(viewToScrollLayoutChangeListener);

		}

		super.addView(view);

		if(enableFadingEdges) {

			// The strip length is fixed at 30 pixels here, whatever fadedEdgelenght was set
			// earlier.
			createFadedEdges( 30,edgeFadeColors);

		}

		addImageOverlay();

	}

	/**
	 * Builds four strips whose gradients run from the first colour at the edge to the last colour
	 * inward. Their positions and visibility are set in onSizeChanged.
	 */
	public void createFadedEdges(int fadedEdgelenght, int[] fadeColors) {

        GradientDrawable verticalTopGradiant = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, fadeColors);
        GradientDrawable verticalBottomGradiant = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, fadeColors);
        GradientDrawable horizontalLeftGradiant = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, fadeColors);
        GradientDrawable horizontalRightGradiant = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,fadeColors);

        topFade= new FrameLayout(getContext());
        bottomFade= new FrameLayout(getContext());
        leftFade= new FrameLayout(getContext());
        rightFade= new FrameLayout(getContext());

        LayoutParams topFadeParams= new LayoutParams(LayoutParams.MATCH_PARENT,fadedEdgelenght);
        LayoutParams bottomFadeParams= new LayoutParams(LayoutParams.MATCH_PARENT,fadedEdgelenght);
        LayoutParams leftFadeParams= new LayoutParams(fadedEdgelenght,LayoutParams.MATCH_PARENT);
        LayoutParams rightFadeParams= new LayoutParams(fadedEdgelenght,LayoutParams.MATCH_PARENT);

        topFade.setLayoutParams(topFadeParams);
        bottomFade.setLayoutParams(bottomFadeParams);
        leftFade.setLayoutParams(leftFadeParams);
        rightFade.setLayoutParams(rightFadeParams);

        topFade.setBackgroundDrawable(verticalTopGradiant);
        bottomFade.setBackgroundDrawable(verticalBottomGradiant);
        leftFade.setBackgroundDrawable(horizontalLeftGradiant);
        rightFade.setBackgroundDrawable(horizontalRightGradiant);

		super.addView(topFade);
		super.addView(bottomFade);
		super.addView(leftFade);
		super.addView(rightFade);

    }

	/**
	 * Places each strip on its edge and shows the top and bottom strips only for vertical
	 * scrolling and the side strips only for horizontal scrolling. Strip lengths are cut to the
	 * smaller of this view and the child, so the strips never extend past a smaller child.
	 */
	@Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){

        super.onSizeChanged(xNew, yNew, xOld, yOld);

        if(!enableFadingEdges)return;

        int isVerticleFadeVisible= allowVerticalScroll()? View.VISIBLE :View.INVISIBLE;
        int isHorizontalFadeVisible= allowHorizontalScroll()? View.VISIBLE : View.INVISIBLE;

        // The strips exist only if addView ran with fading enabled, and that also guarantees
        // viewtoscroll is set for the lines below.
        if(topFade == null || bottomFade== null|| leftFade == null ||  rightFade == null) return;

		int smallestHeight = Math.min(this.getHeight(), viewtoscroll.getHeight());
		int smallestWidth =  Math.min(this.getWidth(), viewtoscroll.getWidth());

		topFade.setVisibility(isVerticleFadeVisible);
        topFade.setX(0);
        topFade.setY(0);
		topFade.setLayoutParams(new LayoutParams(smallestWidth, topFade.getLayoutParams().height));

        bottomFade.setVisibility(isVerticleFadeVisible);
        bottomFade.setX(0);
        bottomFade.setY(getHeight()-bottomFade.getHeight());
		bottomFade.setLayoutParams(new LayoutParams(smallestWidth, bottomFade.getLayoutParams().height));

        leftFade.setVisibility(isHorizontalFadeVisible);
        leftFade.setX(0);
        leftFade.setY(0);
		leftFade.setLayoutParams(new LayoutParams(leftFade.getLayoutParams().width, smallestHeight));

        rightFade.setVisibility(isHorizontalFadeVisible);
        rightFade.setX(getWidth()-rightFade.getWidth());
        rightFade.setY(0);
		rightFade.setLayoutParams(new LayoutParams(rightFade.getLayoutParams().width, smallestHeight));

    }

	/**
	 * Requires a child, because viewtoscroll is dereferenced. Listeners are removed before cancel
	 * so the cancel does not fire the end callbacks that would dispatch scroll-ended or touch the
	 * overlay.
	 */
	public void destroy()
	{

		removeAllViews();
		viewtoscroll.removeOnLayoutChangeListener(viewToScrollLayoutChangeListener);
		viewtoscroll = null;
		image_overlay = null;

		if (viewtoscroll_animation_position_x != null)
		{

			viewtoscroll_animation_position_x.removeAllListeners();
			viewtoscroll_animation_position_x.removeAllUpdateListeners();
			viewtoscroll_animation_position_x.cancel();
			viewtoscroll_animation_position_x = null;

		}

		if (viewtoscroll_animation_position_y != null)
		{

			viewtoscroll_animation_position_y.removeAllListeners();
			viewtoscroll_animation_position_y.removeAllUpdateListeners();
			viewtoscroll_animation_position_y.cancel();
			viewtoscroll_animation_position_y = null;

		}

		eventListener = null;

	}

	/**
	 * Claims every event, so children get touches only through the manual forwarding at the end of
	 * onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e)
	{

		return true;

	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{

		// With more than one pointer, the scroll-ended callback fires and the method returns false
		// before any state is updated.
		if (e.getPointerCount() > 1)
		{

			dispatchScrollEnded();

			return false;

		}

		View current_wrapper = getActiveWrapper();

		// Masks off the pointer-index bits so that pointer actions compare equal to their
		// constants.
		int event_action = e.getAction() & MotionEvent.ACTION_MASK;

		long trajectory_timespan = 0;
		float viewtoscroll_diff_x = 0;
		float viewtoscroll_diff_y = 0;
		int velocity_x = 0;
		int velocity_y = 0;
		boolean preventInertiaHoriz = false;
		boolean preventInertiaVert = false;

		// Float.MAX_VALUE is a sentinel meaning no fling target on that axis.
		float inertia_position_x = Float.MAX_VALUE;
		float inertia_position_y = Float.MAX_VALUE;						
		
		switch (event_action)
		{

			case MotionEvent.ACTION_POINTER_DOWN:

                clearCurrentImageInOverlay();

				// A pointer-down case falls through into this down handling.
				case MotionEvent.ACTION_DOWN:
					
				dispatchScrollStarted();

                // Clearing the stored velocity makes later animations use the default speed and
                // turns off the overshoot handling in the update listener.
                inertial_velocity_x = 0;
                inertial_velocity_y = 0;

				// Stops a running fling where it is and pulls content that overshot back inside
				// the bounds. The cancel happens at a fraction below 1, so its end callback is
				// marked cancelled and no scroll-ended is reported.
				if (viewtoscroll_animation_position_x != null)
					{

						viewtoscroll_animation_position_x.cancel();
						
						if (current_wrapper.getX() < min_scroll_x) 
						{ 

							current_wrapper.setX(min_scroll_x); 

						} else if (current_wrapper.getX() > max_scroll_x)
						{

							current_wrapper.setX( max_scroll_x );
							
						}

					}
					
				if (viewtoscroll_animation_position_y != null)
					{

						viewtoscroll_animation_position_y.cancel();
						
						if (current_wrapper.getY() < min_scroll_y)
						{

							current_wrapper.setY(min_scroll_y);

						} else if (current_wrapper.getY() > max_scroll_y)
						{

							current_wrapper.setY( max_scroll_y );
							
						}

					}
					
					touch_start_system_time = System.currentTimeMillis();
					touch_trajectory_system_time = touch_start_system_time;
					
					touch_start_pointer_position_x = e.getX();
					touch_start_pointer_position_y = e.getY();

					if (viewtoscroll != null)
					{

						touch_start_view_position_x = current_wrapper.getX();
						touch_trajectory_view_position_x = touch_start_view_position_x;
						touch_start_view_position_y = current_wrapper.getY();
						touch_trajectory_view_position_y = touch_start_view_position_y;

					}
					
					// Bounds come from the active wrapper's size. A 1200x800 wrapper in a 400x800
					// view gives min_x -800 and min_y 0.
					min_scroll_x = 0 -(current_wrapper.getWidth() - getWidth());
					max_scroll_x = 0;
					min_scroll_y = 0 -(current_wrapper.getHeight() - getHeight());
					max_scroll_y = 0;

					break;

				case MotionEvent.ACTION_UP:

					// Cleared before falling through so that scrollViewTo below snaps the release
					// target.
					isScrolling = false;

				case MotionEvent.ACTION_POINTER_UP:

					long touch_end_system_time = System.currentTimeMillis();

					// Measured from the last change of direction, not from the down event. A zero
					// span gives an infinite quotient that the int cast turns into
					// Integer.MAX_VALUE, or 0 for 0/0, and the clamp then bounds it.
					trajectory_timespan = (touch_end_system_time - touch_trajectory_system_time);
					
					float viewtoscroll_current_x = current_wrapper.getX();
					float viewtoscroll_current_y = current_wrapper.getY();
					
					viewtoscroll_diff_x = viewtoscroll_current_x - touch_trajectory_view_position_x;
					viewtoscroll_diff_y = viewtoscroll_current_y - touch_trajectory_view_position_y;

					// Pixels per second along the trajectory. For example, 120 px in 60 ms gives
					// 2000, and the clamp then limits the value to plus or minus 5000.
					velocity_x = (int)((viewtoscroll_diff_x*1000.0f)/trajectory_timespan);						
					velocity_y = (int)((viewtoscroll_diff_y*1000.0f)/trajectory_timespan);						

					velocity_x = Math.min(MAX_VELOCITY, Math.max(-MAX_VELOCITY, velocity_x));
					velocity_y = Math.min(MAX_VELOCITY, Math.max(-MAX_VELOCITY, velocity_y));

					// A near-still finger at release blocks the fling. The vertical test runs only
					// when the horizontal one did not already block it.
					preventInertiaHoriz = (allowHorizontalScroll() && (Math.abs(last_x_pointer_position - e.getX()) < CANCEL_INERTIA_DISTANCE));
					preventInertiaVert = !preventInertiaHoriz && (allowVerticalScroll() && (Math.abs(last_y_pointer_position - e.getY()) < CANCEL_INERTIA_DISTANCE));

					inertia_position_x = Float.MAX_VALUE;
					inertia_position_y = Float.MAX_VALUE;

					if ((Math.abs(velocity_x) > MIN_HORIZONTAL_VELOCITY) &&
							(preventInertiaHoriz == false) &&
							trajectory_timespan < MAX_INERTIA_TIME &&
							allowHorizontalScroll())
					{
						
						events_consumed = true;
						
						// Extra fling travel is |v| times the trajectory distance divided by 500.
						// With v = 2000 and a distance of 120, the target lies 480 px further in
						// the drag direction.
						inertia_position_x = viewtoscroll_current_x + (Math.abs(velocity_x) * viewtoscroll_diff_x)/500f;
						
						if (Math.abs(inertia_position_x - min_scroll_x) < OVERSHOOT_SNAP_AMOUNT)
						{
							
							inertia_position_x = min_scroll_x;
							
						} else if (Math.abs(inertia_position_x - max_scroll_x) < OVERSHOOT_SNAP_AMOUNT) {
						
							inertia_position_x = max_scroll_x;
	
						}
	
					}

					if ((Math.abs(velocity_y) > MIN_VERTICAL_VELOCITY) &&
							(preventInertiaVert == false) &&
							trajectory_timespan < MAX_INERTIA_TIME &&
							allowVerticalScroll())
					{
					
						events_consumed = true;
						
						inertia_position_y = viewtoscroll_current_y + (Math.abs(velocity_y) * viewtoscroll_diff_y)/500f;
						
						if (Math.abs(inertia_position_y - min_scroll_y) < OVERSHOOT_SNAP_AMOUNT)
						{
							
							inertia_position_y = min_scroll_y;
							
						} else if (Math.abs(inertia_position_y - max_scroll_y) < OVERSHOOT_SNAP_AMOUNT) {
						
							inertia_position_y = max_scroll_y;

						}

					}
					
					// Priority on each axis: if the content is already past a bound it springs
					// back to that bound, otherwise it flings. Velocity is stored only for a
					// fling, so a spring-back animates at the default speed.
					float scroll_to_x = viewtoscroll_current_x;
					float scroll_to_y = viewtoscroll_current_y;
					
					if (viewtoscroll_current_x > max_scroll_x)
					{

						scroll_to_x = max_scroll_x;

					} else if (viewtoscroll_current_x < min_scroll_x)
					{

						scroll_to_x = min_scroll_x;

					} else if (inertia_position_x != Float.MAX_VALUE)
					{

						scroll_to_x = inertia_position_x;
						inertial_velocity_x = Math.abs(velocity_x);

					}
					
					if (viewtoscroll_current_y > max_scroll_y)
					{

						scroll_to_y = max_scroll_y;

					} else if (viewtoscroll_current_y < min_scroll_y)
					{

						scroll_to_y = min_scroll_y;

					} else if (inertia_position_y != Float.MAX_VALUE)
					{

						scroll_to_y = inertia_position_y;
						inertial_velocity_y = Math.abs(velocity_y);

					}

					// Animates when a target moved on an allowed axis. It also animates when
					// snapping is on and the resting position is off the grid, so that
					// scrollViewTo snaps it. Otherwise the gesture ends at once.
					if ((scroll_to_x != viewtoscroll_current_x && allowHorizontalScroll()) ||
							(scroll_to_y != viewtoscroll_current_y && allowVerticalScroll()))
					{


						scrollViewTo(scroll_to_x, scroll_to_y, true);

					} else if ((snapToIncrements.x > 0 && (scroll_to_x % snapToIncrements.x != 0) && allowHorizontalScroll()) ||
							(snapToIncrements.y > 0 && (scroll_to_y % snapToIncrements.y != 0) && allowVerticalScroll()))
					{

						scrollViewTo(scroll_to_x, scroll_to_y, true);

					} else {

                        dispatchScrollEnded();
                        clearCurrentImageInOverlay();

                    }											

					// Resets the trajectory state for the next gesture. touch_start_system_time is
					// reset further down, only for a single-pointer release.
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

					// Deltas are measured from the down point, not from the previous event.
					float touch_move_pointer_delta_position_x = e.getX() - touch_start_pointer_position_x;
					float touch_move_pointer_delta_position_y = e.getY() - touch_start_pointer_position_y;

					// Only horizontal travel starts the scrolling state that shows the overlay and
					// suppresses snapping.
					if (this.isScrolling == false){
                        float abs_delta_x = Math.abs(touch_move_pointer_delta_position_x);
                        if(abs_delta_x >= STARTMOVE_TOLERANCE){

                            this.displayCurrentImageInOverlay();
                            this.isScrolling = true;

                        }
                    }

					if ((allowHorizontalScroll() && (Math.abs(touch_move_pointer_delta_position_x) > MIN_SCROLL_THRESHOLD_PIXELS)) ||
							(allowVerticalScroll() && (Math.abs(touch_move_pointer_delta_position_y) > MIN_SCROLL_THRESHOLD_PIXELS)))
					{

						events_consumed = true;

					}

					// Direction keeps its old value when the delta is unchanged or the axis is
					// disabled.
					int new_pointer_direction_x = last_x_pointer_direction;

					if (this.allowHorizontalScroll())
					{

						if (touch_move_pointer_delta_position_x > touch_move_pointer_delta_position_x_last)
						{

							new_pointer_direction_x = 1;

						} else if (touch_move_pointer_delta_position_x < touch_move_pointer_delta_position_x_last)
						{

							new_pointer_direction_x = -1;

						}

					}

					int new_pointer_direction_y = last_y_pointer_direction;

					if (this.allowVerticalScroll())
					{

						if (touch_move_pointer_delta_position_y > touch_move_pointer_delta_position_y_last)
						{

							new_pointer_direction_y = 1;

						} else if (touch_move_pointer_delta_position_y < touch_move_pointer_delta_position_y_last)
						{

							new_pointer_direction_y = -1;

						}

					}

					if ((last_x_pointer_direction != new_pointer_direction_x) ||
							(last_y_pointer_direction != new_pointer_direction_y))
					{

						trajectory_changed = true;

						last_x_pointer_direction = new_pointer_direction_x;
						last_y_pointer_direction = new_pointer_direction_y;

					}

					// A change of direction restarts the velocity trajectory from the current time
					// and position.
					if (trajectory_changed == true)
					{

						touch_trajectory_system_time = System.currentTimeMillis();
						touch_trajectory_view_position_x = current_wrapper.getX();
						touch_trajectory_view_position_y = current_wrapper.getY();

					}

					touch_move_pointer_delta_position_x_last = touch_move_pointer_delta_position_x;
					touch_move_pointer_delta_position_y_last = touch_move_pointer_delta_position_y;

					Float new_target_x = touch_start_view_position_x + touch_move_pointer_delta_position_x;
					Float new_target_y = touch_start_view_position_y + touch_move_pointer_delta_position_y;

					// Rubber band: travel more than 5 px past a bound counts only a quarter. With
					// min -600, a raw target of -700 becomes -600 - 100/4 = -625, while -604 stays
					// as it is.
					if (new_target_x < min_scroll_x - 5f)
					{

						new_target_x = min_scroll_x - ((min_scroll_x - new_target_x) / 4f);

					} else if (new_target_x > max_scroll_x + 5f)
					{

						new_target_x = max_scroll_x + ((new_target_x - max_scroll_x) / 4f);

					}

					if (new_target_y < min_scroll_y - 5f)
					{

						new_target_y = min_scroll_y - ((min_scroll_y - new_target_y) / 4f);

					} else if (new_target_y > max_scroll_y + 5f)
					{

						new_target_y = max_scroll_y + ((new_target_y - max_scroll_y) / 4f);

					}

					// Without animation, the position is applied directly on the allowed axes and
					// onScroll fires.
					scrollViewTo(new_target_x, new_target_y, false);

					// Shifts the pointer history so that the release compares against the
					// second-to-last move.
					last_x_pointer_position = cached_last_x_pointer_position;
					last_y_pointer_position = cached_last_y_pointer_position;

					cached_last_x_pointer_position = e.getX();
					cached_last_y_pointer_position = e.getY();

					break;

		}

		if ((System.currentTimeMillis() - touch_start_system_time) > MIN_SCROLL_THRESHOLD_TIME)
		{

			events_consumed = true;

		}

		// Unconsumed events go to the child, with coordinates shifted by the child's offset on the
		// allowed axes. The shift is undone afterwards because the caller still owns the
		// MotionEvent.
		if (!events_consumed && viewtoscroll != null)
		{
			
			Point offset = new Point(0,0);
			
		    int[] location = new int[2];
		    viewtoscroll.getLocationOnScreen(location);
		    int[] own_location = new int[2];
		    getLocationOnScreen(own_location);
		    offset.x = this.allowHorizontalScroll()?location[0] - own_location[0]:0;
		    offset.y = this.allowVerticalScroll()?location[1] - own_location[1]:0;
		    
			e.offsetLocation(-offset.x, -offset.y);
			viewtoscroll.dispatchTouchEvent(e);
			e.offsetLocation(offset.x, offset.y);

		}

		// Ends the gesture. The zero start time also enables the fling overshoot handling in the
		// animator listener.
		if (e.getPointerCount() == 1)
		{

			if ((event_action == MotionEvent.ACTION_UP) ||
					(event_action == MotionEvent.ACTION_POINTER_UP))
			{

				events_consumed = false;
				touch_start_system_time = 0;

			}

		}

		if (monitor_performance == true)
		{

			long currentSampleMillis = System.currentTimeMillis();
			long timeSpan = currentSampleMillis - previousSampleMillis;
			// Touches per second from the gap since the previous event, with the gap floored at 1
			// ms to avoid division by zero.
			int tps = (int) (1000/Math.max(1, timeSpan));
			previousSampleMillis = currentSampleMillis;

			samples[currentSamplePosition++]=tps;
			if(currentSamplePosition == numSamples){

				filled = true;

			}
			currentSamplePosition %= numSamples;

			//Calculate Avg
			int total = (filled ? numSamples : currentSamplePosition - 1);
			float mean = 0;
			for (int i = 0; i < total; i++) {

				float sample = (float)samples[i];
				mean += sample;

			}
			mean = mean / total;

			//Avg of squared differences
			double avgDifferences = 0;
			for (int i = 0 ; i < total; i++){

				double diff = Math.pow(samples[i]-mean, 2);
				avgDifferences += diff;

			}

			// Population standard deviation, dividing by the sample count.
			double stdDeviation = Math.sqrt(avgDifferences/total);

			Log.d("TOUCH","Deviation: "+ Math.round(stdDeviation)+"\t TPS:"+ tps);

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

	/**
	 * Sets the value onTouchEvent returns for single-pointer events.
	 */
	public void setShouldConsumeEvents(boolean value)
	{

		should_consume_events = value;

	}

	/**
	 * Reads the child itself, not the active wrapper, and requires a child.
	 */
	public Point getScrollAmount()
	{

		return new Point(Math.round(viewtoscroll.getX()), Math.round(viewtoscroll.getY()));

	}

	/**
	 * Keeps the caller's PointF, so later changes to that object take effect.
	 */
	public void setSnapToIncrements(PointF value)
	{

		snapToIncrements = value;

	}

	/**
	 * Bounds as last computed on a down event or a layout change of the child.
	 */
	public float getMaxScrollX()
	{

		return max_scroll_x;

	}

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

		this.fakeScroll(x, y, false);

	}

	/**
	 * Relative scroll, clamped to the bounds on the allowed axes. Without animation, scroll-ended
	 * is dispatched here because no animator end callback will do it. With animation, the
	 * animator's end callback reports it.
	 */
	public void fakeScroll(float x, float y, boolean animate)
	{

		View current_wrapper = getActiveWrapper();

		if (current_wrapper != null)
		{

			float new_target_x = current_wrapper.getX();
			float new_target_y = current_wrapper.getY();
			boolean scrolled = false;

			if (allowHorizontalScroll())
			{

				if (x != 0) scrolled = true;
				new_target_x = Math.min(max_scroll_x, Math.max(min_scroll_x, current_wrapper.getX() + x));

			}

			if (allowVerticalScroll())
			{

				if (y != 0) scrolled = true;
				new_target_y = Math.min(max_scroll_y, Math.max(min_scroll_y, current_wrapper.getY() + y));

			}

			scrollViewTo(new_target_x, new_target_y, animate);

			if (animate == false && scrolled == true) dispatchScrollEnded();

		}

			}

	public void fakeScrollTo(float x, float y)
	{

		this.fakeScrollTo(x, y, false);

	}

	/**
	 * Absolute scroll on the allowed axes, not clamped to the bounds. Snapping in scrollViewTo
	 * still applies when no drag is in progress.
	 */
	public void fakeScrollTo(float x, float y, boolean animate)
	{

		View current_wrapper = getActiveWrapper();

		if (current_wrapper != null)
		{

			float new_target_x = current_wrapper.getX();
			float new_target_y = current_wrapper.getY();
			boolean scrolled = false;

			if (allowHorizontalScroll())
			{

				if (new_target_x != x) scrolled = true;
				new_target_x = x;

			}

			if (allowVerticalScroll())
			{

				if (new_target_y != y) scrolled = true;
				new_target_y = y;

			}

			scrollViewTo(new_target_x, new_target_y, animate);

			if (animate == false && scrolled == true) dispatchScrollEnded();

		}

	}

	/**
	 * Created lazily on the first animated scroll of each axis and reused afterwards.
	 */
	private ObjectAnimator viewtoscroll_animation_position_x = null;
	private ObjectAnimator viewtoscroll_animation_position_y = null;

	/**
	 * Runs each animation frame. It acts only after release with a stored fling velocity, letting
	 * the content overshoot a bound a little before sending it back.
	 */
	private ValueAnimator.AnimatorUpdateListener scrollAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			if (GarvivexScrollView.this.touch_start_system_time == 0 && (
					inertial_velocity_x != 0 || inertial_velocity_y != 0)) {

				// Overshoot allowance is v/50: v = 2000 gives 40 px. With v clamped to 5000 it
				// never exceeds 100, below the 200 cap.
				float overshoot_limit_x = Math.min(INERTIA_OVERSHOOT_LIMIT, Math.max(0, 15f * inertial_velocity_x) / 750f);
				float overshoot_limit_y = Math.min(INERTIA_OVERSHOOT_LIMIT, Math.max(0, 15f * inertial_velocity_y) / 750f);

				float min_x_limit = min_scroll_x - overshoot_limit_x;
				float max_x_limit = max_scroll_x + overshoot_limit_x;
				float min_y_limit = min_scroll_y - overshoot_limit_y;
				float max_y_limit = max_scroll_y + overshoot_limit_y;

				// max(ceil, floor) is the ceiling and min(ceil, floor) is the floor, so each limit
				// is rounded toward the inside: -640.4 becomes -640.
				min_x_limit = (float) Math.max(Math.ceil(min_x_limit), Math.floor(min_x_limit));
				max_x_limit = (float) Math.min(Math.ceil(max_x_limit), Math.floor(max_x_limit));
				min_y_limit = (float) Math.max(Math.ceil(min_y_limit), Math.floor(min_y_limit));
				max_y_limit = (float) Math.min(Math.ceil(max_y_limit), Math.floor(max_y_limit));

				View scroll_view = GarvivexScrollView.this.getActiveWrapper();
				boolean snap_back = false;
				boolean anim_end = (animation.getAnimatedFraction() == 1F);

				if (scroll_view != null) {
					if (GarvivexScrollView.this.allowHorizontalScroll()) {
						// Past the limit, the wrapper is pinned there and the velocity is zeroed
						// so this listener stops handling the fling. scrollViewTo then cancels the
						// running animators and starts a return to the bound.
						if (scroll_view.getX() < min_x_limit) {
							snap_back = true;
							inertial_velocity_x = 0;
							scroll_view.setX(min_x_limit);
							GarvivexScrollView.this.scrollViewTo(min_scroll_x, scroll_view.getY(), true);
						} else if (scroll_view.getX() > max_x_limit) {
							snap_back = true;
							inertial_velocity_x = 0;
							scroll_view.setX(max_x_limit);
							GarvivexScrollView.this.scrollViewTo(max_scroll_x, scroll_view.getY(), true);
						} else if (anim_end) {
							if (scroll_view.getX() < min_scroll_x) {
								snap_back = true;
								inertial_velocity_x = 0;
								GarvivexScrollView.this.scrollViewTo(min_scroll_x, scroll_view.getY(), true);
							} else if (scroll_view.getX() > max_scroll_x) {
								snap_back = true;
								inertial_velocity_x = 0;
								GarvivexScrollView.this.scrollViewTo(max_scroll_x, scroll_view.getY(), true);
							}
						}
					}
					if (GarvivexScrollView.this.allowVerticalScroll()) {
						if (scroll_view.getY() < min_y_limit) {
							snap_back = true;
							inertial_velocity_y = 0;
							scroll_view.setY(min_y_limit);
							GarvivexScrollView.this.scrollViewTo(scroll_view.getX(), min_scroll_y, true);
						} else if (scroll_view.getY() > max_y_limit) {
							snap_back = true;
							inertial_velocity_y = 0;
							scroll_view.setY(max_y_limit);
							GarvivexScrollView.this.scrollViewTo(scroll_view.getX(), max_scroll_y, true);
						} else if (anim_end) {
							if (scroll_view.getY() < min_scroll_y) {
								snap_back = true;
								inertial_velocity_y = 0;
								GarvivexScrollView.this.scrollViewTo(scroll_view.getX(), min_scroll_y, true);
							} else if (scroll_view.getY() > max_scroll_y) {
								snap_back = true;
								inertial_velocity_y = 0;
								GarvivexScrollView.this.scrollViewTo(scroll_view.getX(), max_scroll_y, true);
							}
						}
					}
				}

				// If the fraction reached 1 before the play time did, the animation is cancelled.
				// Its fraction is 1, so the cancel is not marked as interrupted and the end
				// callback still reports scroll-ended.
				if (snap_back == false && anim_end == true && animation.getCurrentPlayTime() < animation.getDuration())
				{

					animation.cancel();

				}

				// onScroll fires per frame only during a post-release fling. Drags report it
				// through scrollViewTo.
				GarvivexScrollView.this.dispatchScroll();

			}
		}
	};

	/**
	 * Moves the active wrapper on the allowed axes, either directly or through a per-axis
	 * animator. Snapping is skipped during a drag.
	 */
	private void scrollViewTo(float x, float y, boolean animate)
	{

		if (isScrolling == false)
		{

			if ((snapToIncrements.x > 0) && allowHorizontalScroll())
			{

				// For the non-positive offsets the bounds allow, this rounds to the nearest
				// multiple. With increment 100, -230 gives quotient -2 and remainder -30 and
				// becomes -200, while -270 has a remainder ratio of 0.7 and becomes -300.
				int quotient = (int)(x / snapToIncrements.x);

				float remainder = x % snapToIncrements.x;

				if (Math.abs(remainder / snapToIncrements.x) < 0.5)
				{

					x = snapToIncrements.x * quotient;

				} else {

					x = snapToIncrements.x * (quotient - 1);

				}

			}

			if ((snapToIncrements.y > 0) && allowVerticalScroll())
			{

				int quotient = (int)(y / snapToIncrements.y);

				float remainder = y % snapToIncrements.y;

				if (Math.abs(remainder / snapToIncrements.y) < 0.5)
				{

					y = snapToIncrements.y * quotient;

				}  else {

					y = snapToIncrements.y * (quotient - 1);

				}

			}

		}

		View current_wrapper = this.getActiveWrapper();

		if (viewtoscroll != null)
		{
			// Cancelling before the fraction reaches 1 marks the end callback as cancelled, so an
			// interrupted animation does not report scroll-ended or hide the overlay.
			if (viewtoscroll_animation_position_x != null && viewtoscroll_animation_position_x.isRunning())
			{
				viewtoscroll_animation_position_x.cancel();
			}	

			if (viewtoscroll_animation_position_y != null && viewtoscroll_animation_position_y.isRunning())
			{
				viewtoscroll_animation_position_y.cancel();
			}

			if (allowHorizontalScroll())
			{
				if(animate)
				{
					// The target is set again on every call because the active wrapper switches
					// between the child and the overlay.
					if (viewtoscroll_animation_position_x == null)
					{
						viewtoscroll_animation_position_x = new ObjectAnimator();
						viewtoscroll_animation_position_x.setTarget(current_wrapper);
						viewtoscroll_animation_position_x.setPropertyName("x");
						viewtoscroll_animation_position_x.setInterpolator(new DecelerateInterpolator(3.0f));
						viewtoscroll_animation_position_x.addListener(new Animator.AnimatorListener() {
							private boolean cancelled = false;

							public void onAnimationStart(Animator animation)
							{
								//nothing
							}

							// A completed animation hides the overlay and reports the end. An
							// interrupted one only clears its flag for the next run.
							public void onAnimationEnd(Animator animation)
							{
								if (this.cancelled == true)
								{
									this.cancelled = false;

								}else {

									clearCurrentImageInOverlay();
									dispatchScrollEnded();

								}

							}

							public void onAnimationRepeat(Animator animation)
							{
								//nothing
							}

							@Override
							public void onAnimationCancel(Animator animation)
							{
								if (viewtoscroll_animation_position_x.getAnimatedFraction() < 1.0f)
								{
									this.cancelled = true;
								}
							}

						});

						viewtoscroll_animation_position_x.addUpdateListener(this.scrollAnimatorUpdateListener);

					}

					viewtoscroll_animation_position_x.setTarget(current_wrapper);
					// A single value makes the animator start from the property's current value.
					viewtoscroll_animation_position_x.setFloatValues( x );
					float speed = inertial_velocity_x > 0 ? inertial_velocity_x : PIXELS_PER_SECOND;
					// Duration is 3 × distance × 1000 / speed. For example, 480 px at 2000 px/s
					// takes 720 ms, and 100 px at the default 300 px/s takes 1000 ms.
					viewtoscroll_animation_position_x.setDuration((long)(3f * Math.abs((current_wrapper.getX() - x)) * (1000f/speed)));
					viewtoscroll_animation_position_x.start();
				} else
				{
					// Without animation, the position is set immediately and onScroll fires.
					current_wrapper.setX(x);
					this.dispatchScroll();
				}

			}

			if (allowVerticalScroll())
			{
				if(animate)
				{
					if (viewtoscroll_animation_position_y == null)
					{

						viewtoscroll_animation_position_y = new ObjectAnimator();
						viewtoscroll_animation_position_y.setTarget(current_wrapper);
						viewtoscroll_animation_position_y.setPropertyName("y");
						viewtoscroll_animation_position_y.setInterpolator(new DecelerateInterpolator(3.0f));
						viewtoscroll_animation_position_y.addListener(new Animator.AnimatorListener() {
							private boolean cancelled = false;

							public void onAnimationStart(Animator animation)
							{
								//nothing
							}

							public void onAnimationEnd(Animator animation)
							{
								if (this.cancelled == true)
								{
									this.cancelled = false;

								}else
								{
                                    clearCurrentImageInOverlay();
									dispatchScrollEnded();

								}

							}

							public void onAnimationRepeat(Animator animation)
							{
								//nothing
							}

							@Override
							public void onAnimationCancel(Animator animation)
							{
								if (viewtoscroll_animation_position_y.getAnimatedFraction() < 1.0f)
								{

									this.cancelled = true;

								}
							}

						});

						viewtoscroll_animation_position_y.addUpdateListener(this.scrollAnimatorUpdateListener);

					}

                    // Same as the horizontal path, with its own animator and stored velocity.
                    viewtoscroll_animation_position_y.setTarget(current_wrapper);
                    viewtoscroll_animation_position_y.setFloatValues(y);
                    float speed = inertial_velocity_y > 0 ? inertial_velocity_y : PIXELS_PER_SECOND;
                    viewtoscroll_animation_position_y.setDuration((long) (3f * Math.abs(current_wrapper.getY() - y) * (1000f/speed)));
					viewtoscroll_animation_position_y.start();
				} else
				{
					current_wrapper.setY(y);
					this.dispatchScroll();
				}
			}
		}
	}

	/**
	 * The overlay starts hidden at the origin. addView drops the old one, so each scrolled view
	 * gets its own.
	 */
	private void addImageOverlay(){

		// The null check stops a second overlay from being added. Unclipped children let tiles
		// that lie past the overlay's bounds still draw.
		if(image_overlay == null)
		{

			image_overlay = new FrameLayout(this.getContext());
			image_overlay.setClipChildren(false);
			image_overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			image_overlay.setX(0);
			image_overlay.setY(0);
			image_overlay.setVisibility(View.INVISIBLE);

			super.addView(image_overlay);

		}

	}

    /**
     * Off by default. The overlay is still created but never shown.
     */
    private boolean useoverlayimage = false;

    public boolean useOverlayImage()
    {
        return useoverlayimage;
    }

    /**
     * A null argument throws when it is unboxed.
     */
    public void setUseOverlayImage(Boolean value)
    {
        useoverlayimage = value;
    }

    /**
     * Overlay visibility is the only thing that decides which view getActiveWrapper returns.
     */
    private boolean displayingCurrentOverlayImage()
    {

        return image_overlay != null && image_overlay.getVisibility() == View.VISIBLE;

    }

	/**
	 * Requires the overlay from addView and a nonzero width for this view. The child's bitmap is
	 * cut into full-height tiles no wider than this view and laid side by side: a 1000-wide bitmap
	 * in a 400-wide view gives 3 tiles of 400, 400 and 200 at x 0, 400 and 800. The cache is
	 * marked built even when no bitmap is returned.
	 */
	public void buildOverlayImageCache()
    {

        image_overlay.removeAllViews();

        Bitmap clipped_bitmap = ViewUtils.getBitmapFor(viewtoscroll);

        if (clipped_bitmap != null)
        {

            int visible_width = this.getWidth();
            int bmp_width = clipped_bitmap.getWidth();
            int bmp_height = clipped_bitmap.getHeight();

            int imgs_to_create = (int)Math.ceil((double)bmp_width / (double)visible_width);

            int x_cursor = 0;
            for (int i = 0; i < imgs_to_create; i++)
            {

                int uwidth = visible_width;
                int remaining_width = bmp_width - x_cursor;

                if (remaining_width < uwidth) uwidth = remaining_width;

                Bitmap bmp = Bitmap.createBitmap(clipped_bitmap, x_cursor , 0, uwidth, bmp_height);

                ImageView img_v = new ImageView(image_overlay.getContext());
                img_v.setLayoutParams(new FrameLayout.LayoutParams(uwidth, bmp_height));
                img_v.setImageBitmap(bmp);
                img_v.setX(x_cursor);

                image_overlay.addView(img_v);

                x_cursor += uwidth;

            }

        }

        has_built_overlay_cache = true;

    }

    /**
     * Swaps the overlay in for the child once per drag. The listener is told the overlay is
     * visible even when overlay use is off.
     */
    private void displayCurrentImageInOverlay(){

        if (this.useOverlayImage() && this.displayingCurrentOverlayImage() == false)
        {

            if (has_built_overlay_cache == false)
            {

                buildOverlayImageCache();

            }

            image_overlay.setVisibility(View.VISIBLE);
            viewtoscroll.setVisibility(View.INVISIBLE);

        }

        dispatchRenderingOverlayImageChanged(true);

    }

    /**
     * Copies only the overlay's horizontal position back to the child before showing it again. The
     * listener is always told the overlay is hidden.
     */
    public void clearCurrentImageInOverlay()
    {

        if (this.useOverlayImage() && this.displayingCurrentOverlayImage())
        {

            image_overlay.setVisibility(View.INVISIBLE);
            viewtoscroll.setX(image_overlay.getX());
            viewtoscroll.setVisibility(View.VISIBLE);

        }

        dispatchRenderingOverlayImageChanged(false);

    }

    /**
     * Returns the overlay while it is visible, otherwise the child, which is null before addView.
     */
    public View getActiveWrapper()
    {

        View wrapper = viewtoscroll;

        if (this.displayingCurrentOverlayImage())
        {

            wrapper = image_overlay;

        }

        return wrapper;

    }

}
