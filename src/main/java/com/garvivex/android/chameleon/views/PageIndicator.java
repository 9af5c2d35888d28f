/*
 * Draws a horizontal track whose background is split around a highlighted segment; the segment's
 * left edge sits at positionPercent of the view width and its length is widthOfIndicator pixels.
 * animateTo records the current and target width, position and both colours, then drives a 0-to-1
 * ValueAnimator whose update listener blends every pair and invalidates. setPosition, setNumPages
 * and setPageSize instead cancel that animation and apply their values at once. transitionIn and
 * transitionOut slide the whole view vertically through a separate, reused ObjectAnimator on the y
 * property and return their duration for the caller's timing.
 */
package com.garvivex.android.chameleon.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.utils.ColourUtils;

public class PageIndicator extends View
{

	// Constants
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final long TRANSITION_OUT_DURATION = 400;
    public static final long TRANSITION_IN_DURATION = 600;
	public static final long DEFAULT_DURATION = 500;
	public static final int DEFAULT_BACKGROUND_COLOUR = 0x64FFFFFF;
	public static final int DEFAULT_INDICATOR_COLOUR = 0xFFFFFFFF;

	// Instance
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	protected float startY;
	/**
	 * Last y that transitionIn or transitionOut aimed the view at.
	 */
	protected float targetY;
	protected ObjectAnimator transitionInOutAnimator;
    private Paint backgroundPaint;
    private Paint indicatorPaint;
    private ValueAnimator animator;
    private int numPages = 0;
    private int pageSize = 0;
    /**
     * Left edge of the indicator as a fraction of the view width, where 0 is the far left.
     */
    private float positionPercent = 0f;
    private int widthOfIndicator = 0;

    // recording from variables
    private int fromWidth = 0;
    private int toWidth = 0;
    private int fromIndicatorColour = 0;
    private int toIndicatorColour = 0;
    private int fromBackgroundColour = 0;
    private int toBackgroundColour = 0;
    private float fromPositionPercent = 0f;
    private float toPositionPercent = 0f;

	///////////////////////////////////////////////////////////////////////////////////////////////////////

    public PageIndicator(Context context)
    {
        super(context);
        this.startY = 0;
        this.targetY = 0;
        init();
    }

    private void init()
    {
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(DEFAULT_BACKGROUND_COLOUR);

        this.indicatorPaint = new Paint();
        this.indicatorPaint.setColor(DEFAULT_INDICATOR_COLOUR);

        // Until animateTo or setNumPages supplies real values, the page count and page width start
        // from app-wide defaults.
        this.numPages = Feature.MAX_DASHBOARD_PAGES;
        this.pageSize = ChameleonRootView.getViewWidth();

        this.animator = new ValueAnimator();
        this.animator.setInterpolator(new DecelerateInterpolator());
        this.animator.addListener(animatorListener);
        this.animator.addUpdateListener(animatorUpdateListener);
        // The animator only yields a 0-to-1 fraction; the actual width, position and colours are
        // blended in the update listener.
        this.animator.setFloatValues(0,1);

        this.transitionInOutAnimator = new ObjectAnimator();
        this.transitionInOutAnimator.setTarget(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Indicator width depends on the view width, which is only known after layout, so it is
        // recalculated on layout unless an animation or a single-page collapse owns it.
        if(!animator.isRunning() && numPages > 1) updateWidthOfIndicator();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Example: positionPercent 0.5 on a 1000 px canvas with a 250 px indicator puts the
        // indicator at 500 to 750, the left background at 0 to 499 and the right background from
        // 751 to the end, leaving a 1 px gap on each side.
        int position = Math.round(positionPercent*canvas.getWidth());
        if(position > 0) canvas.drawRect(0,0,position - (widthOfIndicator == 0 ? 0 : 1),canvas.getHeight(),backgroundPaint);
        if(widthOfIndicator > 0) canvas.drawRect(position, 0, widthOfIndicator + position, canvas.getHeight(), indicatorPaint);
        // The right part is skipped once the indicator reaches the last pixel; when the width is 0
        // the two background rects meet with no gap.
        if(widthOfIndicator + position < canvas.getWidth() - 1) canvas.drawRect(widthOfIndicator + position + (widthOfIndicator == 0 ? 0 : 1),0,canvas.getWidth(),canvas.getHeight(), backgroundPaint);
    }

    public void animateTo(int numPages, int pageSize, float position)
    {
        // -1 is 0xFFFFFFFF, the same opaque white as DEFAULT_INDICATOR_COLOUR.
        animateTo(numPages,pageSize,position,-1);
    }

    public void animateTo(int numPages, int pageSize, float position, final int indicatorColour)
    {
        animateTo(numPages,pageSize,position,indicatorColour,0x64FFFFFF);
    }

    public void animateTo(int numPages, int pageSize, float position, final int indicatorColour, final int backgroundColour)
    {
        animateTo(numPages,pageSize,position,indicatorColour,backgroundColour,DEFAULT_DURATION);
    }

    public void animateTo(int numPages, int pageSize, float position, final int indicatorColour, final int backgroundColour, long duration)
    {
        // Cancelling first leaves the fields at the interrupted frame's values, so the from values
        // recorded below continue from there instead of jumping back.
        animator.cancel();
        this.numPages = numPages;
        this.pageSize = pageSize;

        // calculate toWidth
        this.fromWidth = widthOfIndicator;
        this.toWidth = Math.round((float)this.getWidth()/this.numPages);

        // calculate toPositionPercent
        this.fromPositionPercent = positionPercent;
        // Positions are negative scroll offsets: with 4 pages of 1000 px, position -2000 gives
        // 2000/4000 = 0.5.
        this.toPositionPercent = -position/(numPages*pageSize);

        // record colour from and to values
        this.fromIndicatorColour = indicatorPaint.getColor();
        this.toIndicatorColour = indicatorColour;
        this.fromBackgroundColour = backgroundPaint.getColor();
        this.toBackgroundColour = backgroundColour;

        // A single page collapses the indicator to zero width at the centre of where it is now:
        // left 0.25 with a 250 px indicator on a 1000 px view gives right 0.5 and a target of
        // 0.375.
        if(numPages == 1)
        {
            toWidth = 0;
            final float left = fromPositionPercent;
            final float right = left + (float)fromWidth/this.getWidth();
            toPositionPercent = (left + (right - left)*0.5f);
        }


        this.animator.setDuration(duration);
        this.animator.start();
    }

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {

        }

        @Override
        public void onAnimationEnd(Animator animation)
        {

        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }
    };

    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            // value runs from 0 to 1 under the decelerate interpolator, so every property moves
            // fast at first and settles into its target.
            final float value = (Float)animation.getAnimatedValue();
            positionPercent = fromPositionPercent + (toPositionPercent - fromPositionPercent)*value;
            widthOfIndicator = Math.round(fromWidth + (toWidth - fromWidth)*value);
            indicatorPaint.setColor(ColourUtils.interpolateColour(fromIndicatorColour, toIndicatorColour, value));
            backgroundPaint.setColor(ColourUtils.interpolateColour(fromBackgroundColour, toBackgroundColour, value));
            invalidate();
        }
    };

    public long transitionOut()
    {
        final long duration = TRANSITION_OUT_DURATION;
        // One pixel past the root view's height places this view just below the bottom edge.
        targetY = ChameleonRootView.getViewHeight() + 1;
        // Cancelling first stops a slide still running in the other direction; the returned
        // duration lets callers schedule work after the slide ends.
        transitionInOutAnimator.cancel();
        // The animator is shared with transitionIn, so any delay left by transitionIn(delay) has
        // to be reset here.
        transitionInOutAnimator.setStartDelay(0);
        transitionInOutAnimator.setValues(PropertyValuesHolder.ofFloat("y", targetY));
        transitionInOutAnimator.setDuration(duration);
        transitionInOutAnimator.setInterpolator(new AccelerateInterpolator(2f));
        transitionInOutAnimator.start();
        return duration;
    }

    public long transitionIn()
    {
        return transitionIn(0);
    }

    public long transitionIn(long delay)
    {
        final long duration = TRANSITION_IN_DURATION;
        // Targets the y whose bottom, one indicator height lower, meets the top of the shelf.
        targetY = ChameleonRootView.getViewHeight() - ChameleonRootView.SHELF_HEIGHT - ChameleonRootView.PAGE_INDICATOR_HEIGHT;
        transitionInOutAnimator.cancel();
        transitionInOutAnimator.setStartDelay(delay);
        transitionInOutAnimator.setValues(PropertyValuesHolder.ofFloat("y", targetY));
        transitionInOutAnimator.setDuration(duration);
        transitionInOutAnimator.setInterpolator(new DecelerateInterpolator());
        transitionInOutAnimator.start();
        return duration;
    }

    public void setPageSize(int pageSize)
    {
        animator.cancel();
        // Only stored; the drawn position changes at the next setPosition or animateTo, which
        // divide by it.
        this.pageSize = pageSize;
        invalidate();
    }

    public void setPosition(float position)
    {
        // With one page or fewer, the position stays where the collapse in animateTo left it.
        if(numPages > 1)
        {
            animator.cancel();
            this.positionPercent = -position/(numPages*pageSize);
            invalidate();
        }
    }

    public void setNumPages(int numPages)
    {
        animator.cancel();
        this.numPages = numPages;
        // Width comes from the current view width; before layout getWidth() is 0, so this gives 0
        // until onLayout recalculates it.
        updateWidthOfIndicator();
        invalidate();
    }

    private void updateWidthOfIndicator()
    {
        // Example: a 1000 px view with 3 pages gives round(333.33) = 333.
        widthOfIndicator = Math.round((float)getWidth()/numPages);
    }
}
