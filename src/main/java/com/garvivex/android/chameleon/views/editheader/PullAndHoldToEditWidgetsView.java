/*
 * Draws a dark overlay with a centred message and times a hold gesture. startHoldToEditCountdown
 * posts three dot appends and a completion runnable to a Handler. If the countdown is not
 * cancelled first, the message is cleared and the Listener is told the hold is complete.
 * cancelHoldToEditCountdown and destroy remove the pending runnables.
 */
package com.garvivex.android.chameleon.views.editheader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;

public class PullAndHoldToEditWidgetsView extends View {

    public interface Listener{
        public void onHoldToEditComplete();
    };

    /**
     * Total hold time in milliseconds before the listener is told.
     */
    private static final long HOLD_TO_EDIT_DELAY = 750;
    /**
     * Static, so every instance shares the text loaded by the most recent init.
     */
    private static String start_message = "";

    private String message = "";
    private Paint filler_paint;
    private Paint message_paint;
    private Rect bounds;

    private Handler handler;
    private Listener listener;

    public PullAndHoldToEditWidgetsView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        final int width = getWidth();
        final int height = getHeight();

        canvas.drawRect(0, 0, width, height, filler_paint);

        float text_height_ascent = message_paint.ascent();
        float text_height_descent = message_paint.descent();
        float text_height_offset = text_height_ascent + text_height_descent;

        message_paint.measureText(start_message);

        // Centring uses bounds measured once from start_message, so the added dots extend to the
        // right of the centred text.
        int x_pos = Math.round(((float)width - (float)bounds.width())*0.5f);
        int y_pos = Math.round(((float)height - (float)bounds.height())*0.5f);

        // ascent is negative, so subtracting ascent + descent moves the baseline down to centre
        // the glyphs; with y_pos 40, ascent -22 and descent 6, the baseline lands at 56.
        canvas.drawText(message, x_pos, y_pos - text_height_offset, message_paint);
    }

    public void setListener(Listener l){
        listener = l;
    }

    public void startHoldToEditCountdown(){
        //Listener is informed after the delay
        handler.postDelayed(holdToEditRunnable, HOLD_TO_EDIT_DELAY);

        // 750 / 4 floors to 187 ms, so the dots appear at 187, 374 and 561 ms, before completion
        // at 750 ms.
        long delay = (long)Math.floor(((double)HOLD_TO_EDIT_DELAY)/4d);

        handler.postDelayed(holdToEditIncrementRunnable, delay);
        handler.postDelayed(holdToEditIncrementRunnable, 2*delay);
        handler.postDelayed(holdToEditIncrementRunnable, 3*delay);

        setAlpha(1f);
        message = start_message;

        invalidate();
    }

    public void cancelHoldToEditCountdown(){
        //Disrupt the animation
        handler.removeCallbacks(holdToEditRunnable);
        // removeCallbacks drops every pending post of the runnable, which covers all three dot
        // steps.
        handler.removeCallbacks(holdToEditIncrementRunnable);

        resetHoldToEdit();
    }

    public void resetHoldToEdit(){
        message = start_message;
    }

    public void destroy(){
        handler.removeCallbacks(holdToEditRunnable);
        handler.removeCallbacks(holdToEditIncrementRunnable);

        handler = null;
        listener = null;
    }

    /* Private */

    private Runnable holdToEditRunnable = new Runnable() {
        @Override
        public void run() {
            message = "";
            invalidate();

            dispatchOnHoldToEditComplete();
        }
    };

    private Runnable holdToEditIncrementRunnable = new Runnable() {
        @Override
        public void run() {
            message += ".";
            invalidate();
        }
    };

    private void init(){
        start_message = Resources.getString(getContext(), R.string.pull_message);

        handler = new Handler();

        filler_paint = new Paint();
        // A colour with no alpha byte is fully transparent, so the setAlpha that follows gives
        // black at 200 of 255; the text paint does the same with white.
        filler_paint.setColor(0x000000);
        filler_paint.setAlpha(200);

        message_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        message_paint.setTypeface(Typefaces.get("roboto/roboto-bold.ttf", getContext()));//BOLD
        message_paint.setColor(0xffffff);
        message_paint.setAlpha(200);
        // Paint text size is in pixels and is not scaled for screen density here.
        message_paint.setTextSize(24);

        bounds = new Rect();
        // The bounds are measured once here from start_message and reused by every draw.
        message_paint.getTextBounds(start_message, 0, start_message.length(), bounds);
    }

    private void dispatchOnHoldToEditComplete(){
        if(listener != null)listener.onHoldToEditComplete();
    }

}
