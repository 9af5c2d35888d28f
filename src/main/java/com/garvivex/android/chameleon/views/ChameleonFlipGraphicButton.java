/*
 * Shows one of two ChameleonGraphicButton faces, front or back, by drawing them onto its own
 * canvas and turning between them with a 300 ms horizontal flip. A ValueAnimator drives
 * anim_progress from 0 to 1; its update listener switches side once progress reaches one half, and
 * onDraw squeezes the outgoing face's bitmap to zero width and then widens the incoming one.
 * setButtons must supply both faces before state or flip calls, and a Handler posts delayed resets
 * that return faces from TOUCHING to NORMAL 250 ms after a touch or a flip. destroy stops the
 * animator, destroys both faces and removes pending resets.
 */
package com.garvivex.android.chameleon.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ChameleonFlipGraphicButton extends View {

    public static enum Side { Front, Back, None };
    /**
     * Animated value in 0..1, read by onDraw only while flipping is true.
     */
    private float anim_progress = 0.0f;
    private ValueAnimator flip_animator;
    /**
     * True while an animation runs; onDraw then draws the face's bitmap through a matrix instead
     * of letting the face draw itself.
     */
    private boolean flipping = false;
    /**
     * Guards the halfway side switch so it happens once per run; flip resets it before each start.
     */
    private boolean flipped = false;

    private ChameleonGraphicButton front_button;
    private ChameleonGraphicButton back_button;

    private Side side = Side.Front;

    /**
     * Chooses whether both faces show TOUCHING or NORMAL while a flip animates.
     */
    private boolean flipTouched = true;
    private boolean touchEnabled = true;

    private Handler handler;

    public ChameleonFlipGraphicButton(Context context) {
        super(context);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // With touch disabled, returning false lets the event go to other views.
        return touchEnabled ? super.onTouchEvent(e) : false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Both faces get this view's own bounds, so they are sized to it when they draw onto this
        // canvas.
        if(front_button != null)
        {
            front_button.layout(l, t, r, b);
        }
        if(back_button != null)
        {
            back_button.layout(l, t, r, b);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        Bitmap image;
        int width = getWidth();
        int height = getHeight();
        if(flipping)
        {
            int image_width;
            int image_height;

            // side has already switched once progress reached one half, so the first half draws
            // the outgoing face and the second half the incoming one; both faces are non-null
            // because flip only starts when both are set.
            if(side == Side.Back)
            {
                image = back_button.getImage();
                image_width = back_button.getImageWidth();
                image_height = back_button.getImageHeight();
            }else{
                image = front_button.getImage();
                image_width = front_button.getImageWidth();
                image_height = front_button.getImageHeight();
            }

            int pos_l = Math.round((width - image_width) * 0.5f);
            int pos_t = Math.round((height - image_height) * 0.5f);

            canvas.save();

            canvas.translate(pos_l, pos_t);

            Matrix flipHorizontalMatrix = new Matrix();

            // Horizontal scale falls from 1 to 0 over the first half while the shift of progress
            // times width keeps the squeezed image centered: at 0.25 the scale is 0.5 and the
            // shift a quarter width, so it spans the middle half.
            float matrix_x = (1.0f - (2.0f * anim_progress));
            float flip_translate = image_width * anim_progress;

            // In the second half the sign is turned back positive so the incoming face grows
            // unmirrored: at 0.75 the scale is 0.5 and the shift is width times 0.25, again
            // centered.
            if(anim_progress >= 0.5f)
            {
                matrix_x *= -1.0;
                flip_translate = image_width * (1.0f - anim_progress);
            }

            flipHorizontalMatrix.setScale(matrix_x, 1.0f);
            flipHorizontalMatrix.postTranslate(flip_translate, 0.0f);
            canvas.drawBitmap(image, flipHorizontalMatrix, null);

            canvas.restore();
        }else{
            // At rest the chosen face draws itself, falling back to the front when there is no
            // back face.
            if(side == Side.Back && back_button != null)
            {
                back_button.draw(canvas);
            }else{
                if(front_button != null)
                    front_button.draw(canvas);
            }
        }
    }

    public void setButtons(ChameleonGraphicButton front, ChameleonGraphicButton back)
    {
         front_button = front;
         back_button = back;
         invalidate();
    }

    public void toggle(boolean animate)
    {
        if(animate)
        {
            flip();
        }else{
            switchSides();
            invalidate();
        }
    }

    /**
     * Both faces must already be set, since both receive the new state.
     */
    public void setFlipTouched(boolean value)
    {
        flipTouched = value;
        if(flipTouched)
        {
            front_button.setState(ChameleonGraphicButton.State.TOUCHING);
            back_button.setState(ChameleonGraphicButton.State.TOUCHING);
        }else{
            front_button.setState(ChameleonGraphicButton.State.NORMAL);
            back_button.setState(ChameleonGraphicButton.State.NORMAL);
        }
        invalidate();
    }

    public void setSide(Side new_side, boolean animate)
    {
        // Toggles only when the side differs; with animation the side field changes at the flip's
        // halfway point, not at once.
        if(side != new_side)
        {
            toggle(animate);
        }
    }

    public Side getSide()
    {
        return side;
    }

    public void setTouchEnabled(boolean value)
    {
        touchEnabled = value;
    }

    /**
     * Shows the current face as pressed, then posts a reset to NORMAL 250 ms later.
     */
    public void onTouched()
    {
        if(side == Side.Back && back_button != null)
            back_button.setState(ChameleonGraphicButton.State.TOUCHING);
        else
            if(front_button != null)
                front_button.setState(ChameleonGraphicButton.State.TOUCHING);

        invalidate();

        handler.postDelayed(actionUpRunnable, 250);
    }

    /**
     * Posted when a flip ends; returns both faces to NORMAL, undoing any TOUCHING state set in
     * onAnimationStart.
     */
    private Runnable switchStateRunnable = new Runnable() {
        @Override
        public void run() {
            front_button.setState(ChameleonGraphicButton.State.NORMAL);
            back_button.setState(ChameleonGraphicButton.State.NORMAL);
            invalidate();
        }
    };

    private Runnable actionUpRunnable = new Runnable() {
        @Override
        public void run() {
            if(side == Side.Back && back_button != null)
                back_button.setState(ChameleonGraphicButton.State.NORMAL);
            else
            if(front_button != null)
                front_button.setState(ChameleonGraphicButton.State.NORMAL);
            invalidate();
        }
    };

    public void destroy()
    {
        // Cancelling first stops further update callbacks before the listeners are removed.
        flip_animator.cancel();
        flip_animator.removeAllListeners();
        flip_animator.removeAllUpdateListeners();
        flip_animator = null;

        if(front_button != null)
        {
            front_button.destroy();
            front_button = null;
        }

        if(back_button != null)
        {
            back_button.destroy();
            back_button = null;
        }

        // Pending resets are removed before the handler is dropped so they do not run against
        // destroyed faces.
        handler.removeCallbacks(switchStateRunnable);
        handler.removeCallbacks(actionUpRunnable);
        handler = null;
    }

    private void init()
    {
        // Animates a float linearly from 0 to 1 over 300 ms; the same animator is reused by every
        // flip.
        flip_animator = new ValueAnimator();
        flip_animator.addListener(flip_animator_listener);
        flip_animator.addUpdateListener(flip_animator_update_listener);
        flip_animator.setInterpolator(new LinearInterpolator());
        flip_animator.setDuration(300L);
        flip_animator.setFloatValues(0.0f, 1.0f);

        handler = new Handler();
    }

    private ValueAnimator.AnimatorUpdateListener flip_animator_update_listener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();

            anim_progress = value.floatValue();

            // Switching side here, before invalidate, means the next frame already draws the
            // incoming face's bitmap.
            if(anim_progress >= 0.5f && !flipped)
            {
                switchSides();
                flipped = true;
            }

            invalidate();
        }
    };

    private Animator.AnimatorListener flip_animator_listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
             flipping = true;
            if(flipTouched)
            {
                front_button.setState(ChameleonGraphicButton.State.TOUCHING);
                back_button.setState(ChameleonGraphicButton.State.TOUCHING);
            }else{
                front_button.setState(ChameleonGraphicButton.State.NORMAL);
                back_button.setState(ChameleonGraphicButton.State.NORMAL);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
             flipping = false;
             // Faces keep their flip-time state for 250 ms after the animation before reverting to
             // NORMAL.
             handler.postDelayed(switchStateRunnable, 250);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private void flip()
    {
        if(front_button != null && back_button != null)
        {
            // Cancel then start restarts the run from 0, even if a flip was already under way.
            flipped = false;
            flip_animator.cancel();
            flip_animator.start();
        }
    }

    private void switchSides()
    {
        if(side != Side.Back)
        {
            side = Side.Back;
        }else{
            side = Side.Front;
        }
    }

}
