/*
 * Shows a side-edge glow for page flipping: a horizontal alpha gradient in one color that fades in
 * and out at a constant rate. After it has faded fully in, it fills solid over the rest of an 800
 * ms budget. onLayout builds one 1-pixel column per x position. showAnimator drives the view's
 * alpha. Once showAnimator reaches full alpha at the end of a run, it starts activateAnimator,
 * which feeds activateProgress into onDraw. show and hide must not be called after destroy,
 * because both animators are then null.
 */
package com.garvivex.android.chameleon.views.dashboards;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

public class DashboardPageFlipperIndicatorView extends View {

    /**
     * This rate converts an alpha distance into a duration: fading fully in or out takes 1000 /
     * 2.5 = 400 ms.
     */
    public static final float ALPHA_PER_SECOND = 2.5F;

    private ArrayList<Rect> rects;

    private ValueAnimator showAnimator;
    private ValueAnimator activateAnimator;

    private Paint paint;

    private float activateProgress = 0F;

    private boolean isLeftSide = true;

    private ValueAnimator.AnimatorUpdateListener showAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            float value = (Float)valueAnimator.getAnimatedValue();
            // The view becomes visible as soon as the alpha rises above zero, and becomes
            // invisible again only when it reaches exactly zero.
            if(value > 0 && getVisibility() != VISIBLE){
                setVisibility(VISIBLE);
            }else if(value == 0 && getVisibility() == VISIBLE){
                setVisibility(INVISIBLE);
            }
            setAlpha(value);
            // This only matches at the end of a show, since a hide ends at zero. The activation
            // gets whatever remains of 800 ms. A show starting from alpha 0 takes 400 ms, leaving
            // 400 ms; a show starting from 0.5 takes 200 ms, leaving 600 ms.
            if(value == 1.0F && valueAnimator.getAnimatedFraction() == 1.0F){
                activateAnimator.cancel();
                activateAnimator.setDuration(800 - showAnimator.getDuration());
                activateAnimator.start();
            }
        }
    };

    private ValueAnimator.AnimatorUpdateListener activateAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            float value = (Float)valueAnimator.getAnimatedValue();
            activateProgress = value;
            // The view is invalidated so onDraw repaints the fill at the new progress value.
            invalidate();
        }
    };

    public DashboardPageFlipperIndicatorView(Context context, boolean isLeftSide) {
        super(context);
        this.isLeftSide = isLeftSide;
        init();
    }

    private void init() {
        rects = new ArrayList<Rect>();
        setVisibility(INVISIBLE);
        setAlpha(0F);
        paint = new Paint();
        // The color is set here, but its alpha is overwritten before every rectangle is drawn in
        // onDraw.
        paint.setColor(0xFF33B5E5);
        paint.setStyle(Paint.Style.FILL);
        showAnimator = new ValueAnimator();
        showAnimator.setInterpolator(new DecelerateInterpolator());
        showAnimator.addUpdateListener(showAnimatorUpdateListener);

        activateAnimator = new ValueAnimator();
        activateAnimator.setFloatValues(0F, 1.0F);
        activateAnimator.setInterpolator(new DecelerateInterpolator());
        activateAnimator.addUpdateListener(activateAnimatorUpdateListener);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Column i is drawn at alpha i / size, so index 0 is fully transparent. For example, with
        // 10 columns the last one gets round(0.9 * 255) = 230.
        float alphaStages = 1.0F / rects.size();

        for(int i=0;i<rects.size();i++){
            int rectAlpha = Math.round(alphaStages * i * 255);
            paint.setAlpha(rectAlpha);
            canvas.drawRect(rects.get(i), paint);
        }

        // The fill covers the whole view on top of the gradient. At a progress of 1 the view is
        // solid, apart from the view's own alpha.
        if(activateProgress > 0F){
            int activateAlpha = Math.round(activateProgress * 255);
            paint.setAlpha(activateAlpha);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The columns are rebuilt only when the bounds change.
        if(changed){
            rects.clear();

            int width = right-left;
            int height = bottom-top;

            if(isLeftSide){
                // On the left side the list runs from the inner edge toward x = 1, so the gradient
                // is brightest at the outer left edge. A width of 10 yields 9 columns, and x = 1
                // gets round(8/9 * 255) = 227.
                for(int i=(width-1);i>0;i--){
                    Rect rect = new Rect();
                    rect.left = i;
                    rect.top = 0;
                    rect.right = rect.left + 1;
                    rect.bottom = height;
                    rects.add(rect);
                }
            }else{
                // On the right side the list runs from x = 0 outward, so the brightest column is
                // at the right edge.
                for(int i=0;i<width;i++){
                    Rect rect = new Rect();
                    rect.left = i;
                    rect.top = 0;
                    rect.right = rect.left + 1;
                    rect.bottom = height;
                    rects.add(rect);
                }
            }
        }
    }

    public void show(){
        // Resetting the progress keeps a previous solid fill from showing while the view fades
        // back in.
        activateProgress = 0F;
        activateAnimator.cancel();
        showAnimator.cancel();
        showAnimator.setFloatValues(getAlpha(), 1);
        // The duration is proportional to the alpha still to cover. From alpha 0.2 it is 0.8 *
        // 1000 / 2.5 = 320 ms.
        long duration = (long)(((1000F * (1.0F-getAlpha())) / ALPHA_PER_SECOND));
        showAnimator.setDuration(duration);
        showAnimator.start();
    }

    public void hide(){
        // activateProgress is not reset here, so any fill already drawn stays and fades out
        // together with the view's alpha.
        activateAnimator.cancel();
        showAnimator.cancel();
        showAnimator.setFloatValues(getAlpha(),0);
        long duration = (long)((1000F * getAlpha()) / ALPHA_PER_SECOND);
        showAnimator.setDuration(duration);
        showAnimator.start();
    }

    public void destroy(){
        if(showAnimator != null){
            showAnimator.cancel();
            showAnimator.removeAllListeners();
            showAnimator.removeAllUpdateListeners();
            showAnimator = null;
        }
        if(activateAnimator != null){
            activateAnimator.cancel();
            activateAnimator.removeAllListeners();
            activateAnimator.removeAllUpdateListeners();
            activateAnimator = null;
        }
    }
}
