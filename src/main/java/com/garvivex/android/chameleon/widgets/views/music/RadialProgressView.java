/*
 * Draws a circular track with a white arc whose length follows a progress value from 0 to 1, and
 * can animate that value linearly over a track's duration. setDuration resets progress and
 * configures the animator; pause and resume keep the remaining time so a resumed run finishes at
 * the same total duration. Each animation frame writes the progress and redraws, and the Listener
 * is told when the arc reaches its end. destroy tears down the animator, after which the progress
 * methods that use it can no longer be called.
 */
package com.garvivex.android.chameleon.widgets.views.music;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.garvivex.android.chameleon.activities.ChameleonActivity;

public class RadialProgressView extends View
{
    public static interface Listener
    {
        /**
         * Called once the animation reaches full progress.
         */
        void onTrackFinished ();
    }

    public static final float STROKE_WIDTH_DIP = 6.0f;
    public static final float STROKE_WIDTH = ChameleonActivity.convertFromDipToPixels(STROKE_WIDTH_DIP);

    private Paint backgroundPaint;
    private Paint progressPaint;
    private ValueAnimator animator;
    private Listener listener;

    private float currentProgress = 0;
    private long currentDuration = 0;
    /**
     * Starts true so the first resume after setDuration(duration, false) starts the animation.
     */
    private boolean isPaused = true;
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            float value = (Float) animation.getAnimatedValue();
            setProgress(value);

            // Checks both value and fraction so only the final frame of a completed run reports
            // the end; pause uses cancel, which stops short of 1.
            if (value == 1.0f && animation.getAnimatedFraction() == 1.0f)
            {
                dispatchOnTrackFinished();
            }
        }
    };

    public RadialProgressView(Context context)
    {
        super(context);
        init();
    }

    public void setListener(Listener value)
    {
        listener = value;
    }

    private void dispatchOnTrackFinished ()
    {
        if (listener != null)
        {
            listener.onTrackFinished();
        }
    }

    private void init ()
    {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0x40808080);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(STROKE_WIDTH);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(STROKE_WIDTH);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        animator = new ValueAnimator();
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animatorUpdateListener);
    }

    @Override
    public void onDraw (Canvas canvas)
    {
        // Uses the smaller side, so in a non-square view the circle sits in the top-left square.
        float size = Math.min(getWidth(), getHeight());
        // Insets the radius by half the stroke so the stroke stays inside the view.
        float padding = STROKE_WIDTH * 0.5f;
        float center = size * 0.5f;
        float radius = size * 0.5f - padding;

        RectF oval = new RectF(center - radius, center - radius, center + radius, center + radius);
        canvas.drawCircle(center,center,radius,backgroundPaint);
        // Starts at 90 degrees, the bottom of the circle, and sweeps clockwise; progress 0.5 draws
        // a half circle.
        canvas.drawArc(oval,90,currentProgress * 360, false, progressPaint);
    }

    public float getProgress()
    {
        return currentProgress;
    }

    public void setProgress (float value)
    {
        currentProgress = value;
        invalidate();
    }

    public void setDuration (int duration)
    {
        setDuration(duration, false);
    }

    /**
     * Example: 240 becomes 240000 ms; a value of 1000 or more is used as milliseconds unchanged.
     */
    public void setDuration (int duration, boolean startPlaying)
    {
        // Durations under 1000 are taken as seconds
        if (duration < 1000)
        {
            duration *= 1000;
        }

        currentDuration = duration;
        currentProgress = 0;
        isPaused = !startPlaying;
        // Cancels any running animation before the duration and range are replaced.
        animator.cancel();
        animator.setDuration(currentDuration);
        animator.setFloatValues(currentProgress,1.0f);

        if (startPlaying)
        {
            animator.start();
        }
    }

    public void toggle ()
    {
        if (animator.isRunning())
        {
            pause();
        }
        else if (currentDuration > 0)
        {
            resume();
        }
    }

    public void pause ()
    {
        if (!isPaused)
        {
            // Keeps only the unplayed time. Example: a 200000 ms track paused after 50000 ms keeps
            // 150000 ms, and resume then animates from progress 0.25 to 1 over those 150000 ms.
            currentDuration -= animator.getCurrentPlayTime();
            animator.cancel();
            isPaused = true;
        }
    }

    public void resume ()
    {
        if (isPaused)
        {
            // Restarts from the progress reached when paused, not from 0.
            animator.setFloatValues(currentProgress, 1.0f);
            animator.setDuration(currentDuration);
            animator.start();
            isPaused = false;
        }
    }

    /**
     * Removes all listeners and nulls the animator; no progress method may be called after this.
     */
    public void destroy ()
    {
        animator.cancel();
        animator.removeAllListeners();
        animator.removeAllUpdateListeners();
        animator = null;
        listener = null;
    }
}
