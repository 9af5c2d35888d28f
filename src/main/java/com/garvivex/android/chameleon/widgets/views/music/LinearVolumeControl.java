/*
 * Shows volume as a row of dots that the user sets by touch. Layout works out how many dots fit
 * and where they sit, drawing fills them up to the current level, and touches map a horizontal
 * position onto a volume from 0 to 1. Touch, setVolume and the toggle animation all report to the
 * Listener.
 */
package com.garvivex.android.chameleon.widgets.views.music;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.widget.music.NativeMusicWidgetLayout;

public class LinearVolumeControl extends View {

    public static final float RADIUS_DIP = 8;
    public static final float SPACING_DIP = 20;

    public static final float RADIUS = ChameleonActivity.convertFromDipToPixels(RADIUS_DIP);
    public static final float SPACING = ChameleonActivity.convertFromDipToPixels(SPACING_DIP);

    private Paint volumePaint;
    private Paint backgroundPaint;

    /**
     * Holds the last volume set with notification. The toggle animation writes only volume, so
     * this value survives a mute and is what toggle restores.
     */
    private float previousVolume = 1f;
    private float volume = 1f;

    private int numDials = 0;

    private float dialsMinX = 0;
    private float dialsMaxX = 0;
    private float volumePerDial = 0;

    private boolean enabled = true;

    private Listener listener;

    private ValueAnimator animator;

    public LinearVolumeControl(Context context) {
        super(context);
        init();
    }

    public void setListener(Listener value){
        listener = value;
    }

    private void dispatchOnVolumeChanged(){
        if(listener != null)
            listener.onVolumeChanged(volume);
    }


    private void init(){
        volumePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        volumePaint.setStyle(Paint.Style.FILL);
        volumePaint.setColor(0xffffffff);


        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0x40808080);


        animator = new ValueAnimator();
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                volume = value;
                dispatchOnVolumeChanged();
                invalidate();
            }
        });

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(changed){
            int pad = NativeMusicWidgetLayout.PADDING;
            // Padding comes off the right edge before measuring, and super.onLayout also receives
            // this reduced right edge.
            r -=  pad;

            float w = (float)r -l;
            float dialWidthWSpace = RADIUS * 2 + SPACING;

            // Example with RADIUS 16 px and SPACING 40 px: each dot takes 72 px, so a width of 300
            // gives floor(300 / 72) = 4 dots with 12 px left over.
            numDials = (int)Math.floor(w / dialWidthWSpace);

            float rem = w - numDials * dialWidthWSpace;

            // The last dot needs only its diameter, not trailing spacing, so leftover space of at
            // least one diameter (32 px here) fits one more dot.
            if(rem >= RADIUS*2){
                numDials += 1;
            }

            // Dials are laid out right-aligned, counting back from the last one
            dialsMaxX = (w - RADIUS);
            // Continuing the example, dialsMaxX = 300 - 16 = 284 and dialsMinX = 284 - 72 * 3 =
            // 68, the centre of the first dot.
            dialsMinX = dialsMaxX -(((RADIUS * 2) + SPACING) * (numDials - 1));

            volumePerDial = 1f / (float)numDials;

        }


        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onDraw(Canvas canvas){
        float cy = getHeight() * 0.5f;
        float cx = dialsMinX;

        // The grey track is drawn before the enabled check, so a disabled control still shows
        // empty dots.
        for(int i = 0; i < numDials; i++){
            canvas.drawCircle(cx, cy, RADIUS, backgroundPaint);
            cx += (RADIUS * 2) + SPACING;
        }

        if(!enabled)
            return;

        cx = dialsMinX;
        for(int i = 1; i <= numDials; i++){
            // With volumePerDial 0.25 and volume 0.6, dots one and two are full. Dot three
            // (threshold 0.75) gets f = 1 - 0.15 / 0.25 = 0.4, which is alpha 102, and then the
            // loop stops.
            float dialV = i * volumePerDial;
            if(volume < dialV) {
                // Partially filled dial fades in proportionally to the remaining volume
                float f = 1f - ((dialV - volume) / volumePerDial);
                int a = Math.round(f * 255);
                volumePaint.setAlpha(a);
                canvas.drawCircle(cx, cy, RADIUS, volumePaint);
                break;
            }else {
                volumePaint.setAlpha(255);
            }

            canvas.drawCircle(cx, cy, RADIUS, volumePaint);
            cx += (RADIUS * 2) + SPACING;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(!enabled)
            return false;

        float x = event.getX();

        float v =0;

        if(x < dialsMinX) v = 0;
        else if(x > dialsMaxX) v = 1;
        else{
            // With dots between 68 and 284, a touch at x 176 gives (176 - 68) / 216 = 0.5. Touches
            // left or right of the dots clamp to 0 or 1.
            v = (x - dialsMinX) / (dialsMaxX - dialsMinX);
        }
        // Rounded to hundredths, so 0.4567 becomes 0.46, and setVolume runs only when that differs
        // from the current volume.
        v = round(v);

        if(v != volume){
            setVolume(v);
        }

        return true;
    }

    /**
     * Mutes by animating to 0, or unmutes by animating to previousVolume, using 0.5 when that is
     * 0. The duration is 500 ms times the level, so 0.6 takes 300 ms. Cancelling first makes the
     * new animation start from the current volume.
     */
    public void toggle(){
        if(volume > 0){
            animator.cancel();
            animator.setFloatValues(volume, 0f);
            animator.setDuration((long) (volume * 500));
            animator.start();
        }
        else{
            if(previousVolume == 0){
                previousVolume = 0.5f;
            }

            animator.cancel();
            animator.setFloatValues(0, previousVolume);
            animator.setDuration((long) (previousVolume * 500));
            animator.start();

        }
    }

    public void setVolume(float amount){
       setVolume(amount,true);
    }

    /**
     * With notify false, only the drawn level changes, and previousVolume and the listener are
     * left alone.
     */
    public void setVolume(float amount, boolean notify){
        volume = amount;
        if(notify) {
            previousVolume = amount;
            dispatchOnVolumeChanged();
        }
        invalidate();
    }

    public boolean getEnabled(){
        return enabled;
    }

    @Override
    public void setEnabled(boolean value){
        if(enabled != value) {
            enabled = value;
            invalidate();
        }

    }

    public void destroy(){
        listener = null;
    }

    private float round(float value){
        return (float)Math.round(value * 100f) / 100f;

    }

    public interface Listener{
        public void onVolumeChanged(float volume);
    }


}
