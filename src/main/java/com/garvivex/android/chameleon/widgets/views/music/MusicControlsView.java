/*
 * Draws a round music-control overlay: a play/pause icon in the centre, ringed by shuffle above,
 * volume below, previous to the left and next to the right, over dark circular fills. Each touch
 * is mapped by getControlAt to the nearest icon centre, which is highlighted and, on release, runs
 * its click action and is passed to the Listener unless it is in hiddenControls. Two
 * ValueAnimators drive the drawing: one fades the whole set through controlsAlpha, the other
 * crossfades play and pause through playAlpha, and onDraw multiplies the two. A Handler created in
 * init schedules the auto-hide five seconds after the controls are shown and clears the highlight
 * shortly after a tap; destroy removes both callbacks and must be the last call.
 */
package com.garvivex.android.chameleon.widgets.views.music;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velretia.R;
import com.garvivex.android.chameleon.GlobalDimensions;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.utils.BitmapUtils;

import java.util.ArrayList;

public class MusicControlsView extends View {

    /**
     * Target icon heights in dip for BitmapUtils in init: play and pause use the taller height,
     * and the four outer icons use the shorter one.
     */
    public static final int DEFAULT_CONTROL_HEIGHT_DIP = 38;
    public static final int DEFAULT_PLAY_HEIGHT_DIP = 44;
    public static final int INNER_CIRCLE_RADIUS_DIP = 65;
    public static final float INNER_CIRCLE_STROKE_WIDTH_DIP = 3;
    /**
     * Largest distance in dip from a touch to an icon centre that still selects that icon in
     * getControlAt.
     */
    public static final float MIN_DISTANCE_TO_CONTROL_DIP = 60f;

    /**
     * Pixel forms of the dip values above, computed once when the class is initialised.
     */
    public static final int DEFAULT_CONTROL_HEIGHT = ChameleonActivity.convertFromDipToPixels(DEFAULT_CONTROL_HEIGHT_DIP);
    public static final int DEFAULT_PLAY_HEIGHT = ChameleonActivity.convertFromDipToPixels(DEFAULT_PLAY_HEIGHT_DIP);
    public static final int INNER_CIRCLE_RADIUS = ChameleonActivity.convertFromDipToPixels(INNER_CIRCLE_RADIUS_DIP);
    public static final float INNER_CIRCLE_STROKE_WIDTH = ChameleonActivity.convertFromDipToPixels(INNER_CIRCLE_STROKE_WIDTH_DIP);
    public static final float MIN_DISTANCE_TO_CONTROL = ChameleonActivity.convertFromDipToPixels(MIN_DISTANCE_TO_CONTROL_DIP);
    /**
     * Peak alpha out of 255 for the dark fills, so they stay translucent; the outer fill's alpha
     * is this value scaled by controlsAlpha.
     */
    public static final int BACKGROUND_ALPHA = 135;

    /**
     * Milliseconds that a released control stays highlighted before
     * clearControlBeingTouchedRunnable redraws without it.
     */
    public static final long CLEAR_TOUCHED_CONTROL_DELAY = 250;

    /**
     * Receives taps on visible controls only, because dispatchOnControlClicked drops any control
     * listed in hiddenControls.
     */
    public interface Listener {

        void onControlClicked(Control control);

    }

    /**
     * NONE means no icon is within reach of the touch. getControlAt never yields PAUSE, so a tap
     * on the centre icon always reports PLAY, whatever icon is showing.
     */
    public enum Control {
        NONE,
        PLAY,
        PAUSE,
        VOLUME,
        SHUFFLE,
        PREVIOUS,
        NEXT
    }

    private Paint innerCircleStrokePaint;
    private Paint innerCircleFillPaint;
    private Paint outerCircleFillPaint;
    private Paint bitmapPaint;
    /**
     * Draws the icon under the finger through a LightingColorFilter, while bitmapPaint draws the
     * rest; onDraw resets the alpha of both on every pass.
     */
    private Paint colourizedBitmapPaint;

    private Path innerCirclePath;
    private Path outerCirclePath;

    private Bitmap playBitmap;
    private Bitmap pauseBitmap;
    private Bitmap volumeBitmap;
    private Bitmap shuffleBitmap;
    private Bitmap previousBitmap;
    private Bitmap nextBitmap;

    /**
     * Filled in onLayout. All start empty, and onDraw draws nothing while playRect is still empty.
     */
    private RectF controlsRect;
    private RectF playRect;
    private RectF pauseRect;
    private RectF volumeRect;
    private RectF shuffleRect;
    private RectF previousRect;
    private RectF nextRect;

    /**
     * Visibility of the whole control set, from 0 to 1, set by the animator's updates and by
     * reset. toggleControls and the auto-hide runnable also read it as the shown or hidden state.
     */
    private float controlsAlpha = 0f;

    private ValueAnimator animator;

    /**
     * Control under the current touch; it decides both the highlight and which action runs on
     * release.
     */
    private Control controlBeingTouched = Control.NONE;

    /**
     * isPlaying is the logical state, and playAlpha (0 to 255) is the animated opacity of the play
     * icon, with pause drawn at its complement. The icons therefore lag isPlaying for the length
     * of the crossfade.
     */
    private boolean isPlaying = false;
    private int playAlpha = 255;

    /**
     * Controls that are neither drawn nor dispatched; hideControl keeps the list free of
     * duplicates.
     */
    private ArrayList<Control> hiddenControls;

    private Listener listener = null;

    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Example: at an animated value of 0.5, icons get round(127.5) = 128 and the outer
            // fill gets round(67.5) = 68. onDraw recomputes the icon alpha from controlsAlpha, but
            // the fill alpha is set only here.
            controlsAlpha = (float) animation.getAnimatedValue();
            int iconAlpha = Math.round(255 * controlsAlpha);
            int fillAlpha = Math.round(BACKGROUND_ALPHA * controlsAlpha);
            bitmapPaint.setAlpha(iconAlpha);
            outerCircleFillPaint.setAlpha(fillAlpha);

            invalidate();

        }
    };

    private ValueAnimator.AnimatorUpdateListener playPauseAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Cast to int because playPauseAnimator is only given setIntValues.
            playAlpha = (int) animation.getAnimatedValue();

            invalidate();
        }
    };
    private ValueAnimator playPauseAnimator;

    private Runnable autoHideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Exact comparison, so only a fully shown set is hidden; a set still fading in is left
            // alone.
            if(controlsAlpha == 1.0f) {
                hideAllControls();
            }
        }
    };

    private Runnable clearControlBeingTouchedRunnable = new Runnable() {
        @Override
        public void run() {
            // No control matches null, so the redraw paints every icon with the plain paint.
            controlBeingTouched = null;
            invalidate();
        }
    };
    private Handler handler;

    public void setListener(Listener value) {
        listener = value;
    }

    private void dispatchOnControlClicked(Control controlClicked) {
        // Hidden controls are dropped here because getControlAt still matches their positions.
        if (hiddenControls.indexOf(controlClicked) == -1) {
            if (listener != null) {
                listener.onControlClicked(controlClicked);
            }
        }
    }

    public MusicControlsView(Context context) {
        super(context);
        init();
    }

    private void init() {

        // Handler bound to the looper of the thread that builds the view; both runnables are
        // posted to it.
        handler = new Handler();

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        hiddenControls = new ArrayList<Control>();

        innerCircleStrokePaint = new Paint();
        innerCircleStrokePaint.setColor(Color.WHITE);
        innerCircleStrokePaint.setStyle(Paint.Style.STROKE);
        innerCircleStrokePaint.setStrokeWidth(3.0f);

        innerCircleFillPaint = new Paint();
        innerCircleFillPaint.setStyle(Paint.Style.FILL);
        innerCircleFillPaint.setColor(Color.BLACK);

        outerCircleFillPaint = new Paint();
        outerCircleFillPaint.setStyle(Paint.Style.FILL);
        outerCircleFillPaint.setColor(Color.BLACK);
        // The outer fill and the icons start fully transparent, so they stay invisible until
        // showAllControls runs the fade.
        outerCircleFillPaint.setAlpha(0);

        bitmapPaint = new Paint();
        bitmapPaint.setAlpha(0);
        colourizedBitmapPaint = new Paint();
        colourizedBitmapPaint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 1));

        innerCirclePath = new Path();
        outerCirclePath = new Path();
        outerCirclePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        // Bitmaps are loaded once per view, and their sizes set the rects in onLayout.
        playBitmap = BitmapUtils.getBitmapScaledToHeight(R.drawable.music_button_play, DEFAULT_PLAY_HEIGHT);
        pauseBitmap = BitmapUtils.getBitmapScaledToHeight(R.drawable.music_button_pause, DEFAULT_PLAY_HEIGHT);
        volumeBitmap = BitmapUtils.getBitmapScaledToHeight(R.drawable.music_button_volume, DEFAULT_CONTROL_HEIGHT);
        shuffleBitmap = BitmapUtils.getBitmapScaledToHeight(R.drawable.music_button_shuffle, DEFAULT_CONTROL_HEIGHT);
        previousBitmap = BitmapUtils.getBitmapScaledToHeight(R.drawable.music_button_previous, DEFAULT_CONTROL_HEIGHT);
        nextBitmap = BitmapUtils.getBitmapScaledToHeight(R.drawable.music_button_next, DEFAULT_CONTROL_HEIGHT);

        controlsRect = new RectF();
        playRect = new RectF();
        pauseRect = new RectF();
        volumeRect = new RectF();
        shuffleRect = new RectF();
        previousRect = new RectF();
        nextRect = new RectF();

        // Fades controlsAlpha over 500 ms; each show or hide call sets the start and end values.
        animator = new ValueAnimator();
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(500);
        animator.addUpdateListener(animatorUpdateListener);

        // Crossfades playAlpha over 250 ms; startPlaying and stopPlaying set the endpoints.
        playPauseAnimator = new ValueAnimator();
        playPauseAnimator.setInterpolator(new DecelerateInterpolator());
        playPauseAnimator.setDuration(250);
        playPauseAnimator.addUpdateListener(playPauseAnimatorUpdateListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean canTouch = false;
        float eventX = event.getX();
        float eventY = event.getY();

        int eventAction = event.getAction();
        int eventActionCode = eventAction & MotionEvent.ACTION_MASK;

        // The control is resolved on every event, so sliding the finger moves the highlight
        // between icons, and reaching a new control cancels any pending highlight clear.
        Control currentControlBeingTouched = getControlAt(eventX, eventY);

        if(currentControlBeingTouched != controlBeingTouched) {
            controlBeingTouched = currentControlBeingTouched;

            handler.removeCallbacks(clearControlBeingTouchedRunnable);

            invalidate();
        }

        switch(eventActionCode) {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the circle inscribed in the view returns true, which under
                // Android's touch dispatch makes this view receive the rest of the gesture,
                // including the up that triggers the action. Such a down also stops the pending
                // auto-hide.
                if(hitCircle(eventX, eventY, controlsRect) == true) {
                    canTouch = true;
                    cancelAutoHide();
                }
                break;

            case MotionEvent.ACTION_UP:

                // The action follows the control under the finger at release, not at the down.
                if(controlBeingTouched != Control.NONE) {
                    switch(controlBeingTouched) {
                        case PLAY:
                            onPlayClicked();
                            break;
                        case SHUFFLE:
                            onShuffleClicked();
                            break;
                        case VOLUME:
                            onVolumeClicked();
                            break;
                        case PREVIOUS:
                            onPreviousClicked();
                            break;
                        case NEXT:
                            onNextClicked();
                            break;
                    }

                    // Keeps the tapped icon highlighted briefly after the finger lifts.
                    handler.postDelayed(clearControlBeingTouchedRunnable, CLEAR_TOUCHED_CONTROL_DELAY);
                }
                break;
        }

        // False for every action other than a qualifying down.
        return(canTouch);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Example for a 400 x 300 view: centre (200, 150), previous and next centred at x 80 and x
        // 320, shuffle and volume at y 60 and y 240, and an outer radius of 150.
        if(changed == true) {
            float width = (float) (right - left);
            float height = (float) (bottom - top);
            float centerX = width * 0.5f;
            float leftCenterX = width * 0.2f;
            float rightCenterX = width * 0.8f;
            float centerY = height * 0.5f;
            float upperCenterY = height * 0.2f;
            float lowerCenterY = height * 0.8f;

            float radius = Math.min(width, height) * 0.5f;

            controlsRect.left = 0;
            controlsRect.top = 0;
            controlsRect.right = width;
            controlsRect.bottom = height;

            float playBitmapWidth = (float)playBitmap.getWidth();
            float playBitmapHeight = (float)playBitmap.getHeight();

            // Play's left edge sits 0.35 of its width left of centre, so its centre lies 0.15 of
            // its width right of the view centre; pause is centred exactly.
            playRect.left = centerX - (playBitmapWidth * 0.35f);
            playRect.top = centerY - (playBitmapHeight * 0.5f);
            playRect.right = playRect.left + playBitmapWidth;
            playRect.bottom = playRect.top + playBitmapHeight;

            float pauseBitmapWidth = (float)pauseBitmap.getWidth();
            float pauseBitmapHeight = (float)pauseBitmap.getHeight();

            pauseRect.left = centerX - (pauseBitmapWidth * 0.5f);
            pauseRect.top = centerY - (pauseBitmapHeight * 0.5f);
            pauseRect.right = pauseRect.left + pauseBitmapWidth;
            pauseRect.bottom = pauseRect.top + pauseBitmapHeight;

            // rewind empties each path before its circles are added, so repeated layouts do not
            // stack circles.
            outerCirclePath.rewind();
            outerCirclePath.addCircle(centerX, centerY, radius, Path.Direction.CW);
            outerCirclePath.addCircle(centerX, centerY, INNER_CIRCLE_RADIUS, Path.Direction.CW);

            innerCirclePath.rewind();
            innerCirclePath.addCircle(centerX, centerY, INNER_CIRCLE_RADIUS, Path.Direction.CW);

            float shuffleBitmapWidth = (float)shuffleBitmap.getWidth();
            float shuffleBitmapHeight = (float)shuffleBitmap.getHeight();

            shuffleRect.left = centerX - (shuffleBitmapWidth * 0.5f);
            shuffleRect.top = upperCenterY - (shuffleBitmapHeight * 0.5f);
            shuffleRect.right = shuffleRect.left + shuffleBitmapWidth;
            shuffleRect.bottom = shuffleRect.top + shuffleBitmapHeight;

            float volumeBitmapWidth = (float)volumeBitmap.getWidth();
            float volumeBitmapHeight = (float)volumeBitmap.getHeight();

            volumeRect.left = centerX - (volumeBitmapWidth * 0.5f);
            volumeRect.top = lowerCenterY - (volumeBitmapHeight * 0.5f);
            volumeRect.right = volumeRect.left + volumeBitmapWidth;
            volumeRect.bottom = volumeRect.top + volumeBitmapHeight;

            float previousBitmapWidth = (float)previousBitmap.getWidth();
            float previousBitmapHeight = (float)previousBitmap.getHeight();

            previousRect.left = leftCenterX - (previousBitmapWidth * 0.5f);
            previousRect.top = centerY - (previousBitmapHeight * 0.5f);
            previousRect.right = previousRect.left + previousBitmapWidth;
            previousRect.bottom = previousRect.top + previousBitmapHeight;

            float nextBitmapWidth = (float)nextBitmap.getWidth();
            float nextBitmapHeight = (float)nextBitmap.getHeight();

            nextRect.left = rightCenterX - (nextBitmapWidth * 0.5f);
            nextRect.top = centerY - (nextBitmapHeight * 0.5f);
            nextRect.right = nextRect.left + nextBitmapWidth;
            nextRect.bottom = nextRect.top + nextBitmapHeight;
        }

    }

    @Override
    public void onDraw(Canvas canvas) {

        if(playRect.isEmpty() == false) {

            // The centre comes from the canvas size and the outer radius from GlobalDimensions,
            // not from the view size that onLayout uses.
            float centerX = ((float)canvas.getWidth()) * 0.5f;
            float centerY = ((float)canvas.getHeight()) * 0.5f;

            float radius = GlobalDimensions.RADIAL_DIAL_INNER_RADIUS - GlobalDimensions.DEFAULT_STROKE_WIDTH;

            // The outer fill and the icons follow controlsAlpha, which the animator sets.
            innerCircleFillPaint.setAlpha(BACKGROUND_ALPHA);

            // The outer disc is drawn first, then the inner disc and its white ring on top. Only
            // the outer fill fades; the inner disc and ring keep a fixed alpha.
            canvas.drawCircle(centerX, centerY, radius, outerCircleFillPaint);
            canvas.drawCircle(centerX, centerY, INNER_CIRCLE_RADIUS, innerCircleFillPaint);
            canvas.drawCircle(centerX, centerY, INNER_CIRCLE_RADIUS, innerCircleStrokePaint);

            // Example: with playAlpha 100 and the controls fully shown, play is drawn at 100 and
            // pause at 155; at controlsAlpha 0.5 these become 50 and 78 (77.5 rounded).
            colourizedBitmapPaint.setAlpha(Math.round(playAlpha * controlsAlpha));
            bitmapPaint.setAlpha(Math.round(playAlpha * controlsAlpha));

            // Touching either value lights both play and pause.
            if((controlBeingTouched == Control.PLAY) || (controlBeingTouched == Control.PAUSE)) {
                canvas.drawBitmap(playBitmap, playRect.left, playRect.top, colourizedBitmapPaint);
            } else {
                canvas.drawBitmap(playBitmap, playRect.left, playRect.top, bitmapPaint);
            }

            // Pause is skipped entirely while play is fully opaque.
            if(playAlpha < 255) {

                colourizedBitmapPaint.setAlpha(Math.round((255 - playAlpha) * controlsAlpha));
                bitmapPaint.setAlpha(Math.round((255 - playAlpha) * controlsAlpha));

                if((controlBeingTouched == Control.PAUSE) || (controlBeingTouched == Control.PLAY)) {
                    canvas.drawBitmap(pauseBitmap, pauseRect.left, pauseRect.top, colourizedBitmapPaint);
                } else {
                    canvas.drawBitmap(pauseBitmap, pauseRect.left, pauseRect.top, bitmapPaint);
                }
            }

            // Alpha is restored to the controls alpha so the other icons do not inherit the crossfade alpha.
            colourizedBitmapPaint.setAlpha(Math.round(255 * controlsAlpha));
            bitmapPaint.setAlpha(Math.round(255 * controlsAlpha));

            // Each outer icon is drawn only when it is not hidden, and highlighted when it is
            // under the finger.
            if(hiddenControls.contains(Control.SHUFFLE) == false) {
                if (controlBeingTouched == Control.SHUFFLE) {
                    canvas.drawBitmap(shuffleBitmap, shuffleRect.left, shuffleRect.top, colourizedBitmapPaint);
                } else {
                    canvas.drawBitmap(shuffleBitmap, shuffleRect.left, shuffleRect.top, bitmapPaint);
                }
            }

            if(hiddenControls.contains(Control.VOLUME) == false) {
                if (controlBeingTouched == Control.VOLUME) {
                    canvas.drawBitmap(volumeBitmap, volumeRect.left, volumeRect.top, colourizedBitmapPaint);
                } else {
                    canvas.drawBitmap(volumeBitmap, volumeRect.left, volumeRect.top, bitmapPaint);
                }
            }

            if(hiddenControls.contains(Control.PREVIOUS) == false) {
                if (controlBeingTouched == Control.PREVIOUS) {
                    canvas.drawBitmap(previousBitmap, previousRect.left, previousRect.top, colourizedBitmapPaint);
                } else {
                    canvas.drawBitmap(previousBitmap, previousRect.left, previousRect.top, bitmapPaint);
                }
            }

            if(hiddenControls.contains(Control.NEXT)== false) {
                if (controlBeingTouched == Control.NEXT) {
                    canvas.drawBitmap(nextBitmap, nextRect.left, nextRect.top, colourizedBitmapPaint);
                } else {
                    canvas.drawBitmap(nextBitmap, nextRect.left, nextRect.top, bitmapPaint);
                }
            }
        }
    }

    /**
     * Drops the controls to invisible at once, without the fade, and cancels any pending
     * auto-hide.
     */
    public void reset() {
        cancelAutoHide();

        controlsAlpha = 0;

        invalidate();
    }

    /**
     * Returns the centre icon to play without changing visibility.
     */
    public void resetUI() {

        stopPlaying();
    }

    /**
     * Picks the control whose icon centre is nearest, among those closer than
     * MIN_DISTANCE_TO_CONTROL. The strict less-than means a tie keeps the control tested earlier,
     * in the order play, shuffle, volume, previous, next. Hidden controls are still matched.
     * Example: a touch 20 px from play's centre and 15 px from next's returns NEXT.
     */
    public Control getControlAt(float x, float y) {

        Control controlAt = Control.NONE;
        float distanceToControl;
        float minControlDistance = MIN_DISTANCE_TO_CONTROL;

        distanceToControl = distanceToRect(x, y, playRect);

        if(distanceToControl < minControlDistance) {
            minControlDistance = distanceToControl;
            controlAt = Control.PLAY;
        }

        distanceToControl = distanceToRect(x, y, shuffleRect);

        if(distanceToControl < minControlDistance) {
            minControlDistance = distanceToControl;
            controlAt = Control.SHUFFLE;
        }

        distanceToControl = distanceToRect(x, y, volumeRect);

        if(distanceToControl < minControlDistance) {
            minControlDistance = distanceToControl;
            controlAt = Control.VOLUME;
        }

        distanceToControl = distanceToRect(x, y, previousRect);

        if(distanceToControl < minControlDistance) {
            minControlDistance = distanceToControl;
            controlAt = Control.PREVIOUS;
        }

        distanceToControl = distanceToRect(x, y, nextRect);

        if(distanceToControl < minControlDistance) {
            controlAt = Control.NEXT;
        }

        return(controlAt);
    }

    /**
     * Euclidean distance to the rect's centre, not to its edge; a point 3 px across and 4 px down
     * from the centre gives 5.
     */
    public float distanceToRect(float x, float y, RectF rect) {

        return((float)Math.sqrt(Math.pow(rect.centerX() - x, 2) + Math.pow(rect.centerY() - y, 2)));
    }

    public void showAllControls() {
        showAllControls(0);
    }

    /**
     * Fades from the current alpha, so reversing a fade midway causes no jump. The auto-hide timer
     * starts at call time, so the start delay counts toward its five seconds.
     */
    public void showAllControls(long delay) {

        animator.cancel();
        animator.setStartDelay(delay);
        animator.setFloatValues(controlsAlpha, 1f);
        animator.start();

        autoHide();
    }

    public void hideAllControls() {
        hideAllControls(500);
    }

    /**
     * Cancels the auto-hide first, so it cannot fire a second hide during this one.
     */
    public void hideAllControls(long delay) {

        cancelAutoHide();

        animator.cancel();
        animator.setStartDelay(delay);
        animator.setFloatValues(controlsAlpha, 0f);
        animator.start();
    }

    public void hideControl(Control control) {

        if(hiddenControls.indexOf(control) == -1) {
            hiddenControls.add(control);
            invalidate();
        }
    }

    /**
     * Redraws only if the control was actually hidden.
     */
    public void showControl(Control control) {

        if(hiddenControls.indexOf(control) != -1) {
            hiddenControls.remove(control);
            invalidate();
        }
    }

    /**
     * Any nonzero alpha, even early in a fade-in, counts as shown and triggers a hide.
     */
    public void toggleControls() {

        if(controlsAlpha > 0) {
            hideAllControls();
        } else {
            showAllControls();
        }
    }

    /**
     * isPlaying flips at once; the icon follows over the crossfade.
     */
    public void togglePlay() {

        if(isPlaying == true) {
            stopPlaying();
        } else {
            startPlaying();
        }
    }

    /**
     * Fades play out to reveal pause, starting from the current playAlpha; a repeat call while
     * already playing does nothing.
     */
    public void startPlaying() {

        if(isPlaying == false) {

            playPauseAnimator.cancel();
            playPauseAnimator.setIntValues(playAlpha, 0);
            playPauseAnimator.start();

            isPlaying = true;
        }
    }

    public void stopPlaying() {

        if(isPlaying == true) {

            playPauseAnimator.cancel();
            playPauseAnimator.setIntValues(playAlpha, 255);
            playPauseAnimator.start();

            isPlaying = false;
        }
    }

    /**
     * Cancels the fade and pending runnables and drops the listener. Because handler and animator
     * become null, the view must not be touched, shown or hidden afterwards.
     */
    public void destroy() {

        if(animator != null) {
            animator.cancel();
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator = null;
        }

        if(handler != null) {
            handler.removeCallbacks(autoHideControlsRunnable);
            handler.removeCallbacks(clearControlBeingTouchedRunnable);
            handler = null;
        }

        listener = null;
    }

    /* Click event actions */

    private void onPlayClicked() {

        // The icon state changes here, before the listener hears of the tap.
        togglePlay();

        dispatchOnControlClicked(Control.PLAY);
    }

    private void onShuffleClicked() {

        dispatchOnControlClicked(Control.SHUFFLE);
    }

    private void onVolumeClicked() {

        dispatchOnControlClicked(Control.VOLUME);
    }

    private void onPreviousClicked() {

        dispatchOnControlClicked(Control.PREVIOUS);
    }

    private void onNextClicked() {

        dispatchOnControlClicked(Control.NEXT);
    }

    /**
     * True only for a point inside the circle inscribed in rect, whose radius is half the shorter
     * side. Example for a 400 x 300 rect centred at (200, 150): (350, 150) is 150 px away, equal
     * to the radius, so it hits; (380, 20) lies in the rect but about 222 px away, so it misses.
     */
    private boolean hitCircle(float touchX, float touchY, RectF rect) {
        boolean hit = false;

        if(rect.contains(touchX, touchY) == true) {

            float distance = (float)Math.sqrt(Math.pow(rect.centerX() - touchX, 2) + Math.pow(rect.centerY() - touchY, 2));
            float radius = Math.min(rect.width(), rect.height()) * 0.5f;

            if(distance <= radius) {
                hit = true;
            }
        }

        return(hit);
    }


    private void cancelAutoHide() {

        handler.removeCallbacks(autoHideControlsRunnable);
    }

    /**
     * Restarts the five-second countdown instead of adding a second one.
     */
    private void autoHide() {

        handler.removeCallbacks(autoHideControlsRunnable);
        handler.postDelayed(autoHideControlsRunnable, 5000);
    }
}
