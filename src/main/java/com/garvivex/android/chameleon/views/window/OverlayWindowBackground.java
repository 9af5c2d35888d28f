/*
 * Full-size dimming layer that paints translucent black at a strength from 0 to 1, set directly or
 * animated up. It keeps its own strength value, so setAlpha changes the painted color rather than
 * the view's opacity.
 */
package com.garvivex.android.chameleon.views.window;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class OverlayWindowBackground extends View {

    /**
     * Starts at 0, so nothing is painted until a strength is set.
     */
    private float alpha = 0.0f;
    private ValueAnimator value_animator;

    public OverlayWindowBackground(Context context) {
        super(context);
    }

    public OverlayWindowBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayWindowBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAlpha(float val){
        this.alpha = val;
       invalidate();
    }

    /**
     * Cancels and unhooks the animator so it stops calling setAlpha.
     */
    public void destroy(){
        if(value_animator != null){
            value_animator.cancel();
            value_animator.removeAllListeners();
            value_animator.removeAllUpdateListeners();
            value_animator = null;
        }
    }

    /**
     * Builds the 250 ms decelerating 0 to 1 animator on first use and restarts the same one on
     * later calls.
     */
    public void animateUp(){
        if(value_animator == null){
            value_animator = new ValueAnimator();
            value_animator.setFloatValues(0.0f,1.0f);
            value_animator.setInterpolator(new DecelerateInterpolator());
            value_animator.setDuration(250);
            value_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setAlpha(animation.getAnimatedFraction());
                }
            });

        }
        value_animator.start();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Maps strength to at most 175 of 255 alpha; at 0.5 the color is argb(87, 0, 0, 0).
        canvas.drawColor(Color.argb((int) (alpha * 175), 0, 0, 0));
    }

    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b){
        super.onLayout(changed,l,t,r,b);

    }

}
