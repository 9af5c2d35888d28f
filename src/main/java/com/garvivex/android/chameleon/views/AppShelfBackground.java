/*
 * Paints a translucent black panel across the whole view with two faint one-pixel white vertical
 * divider lines, each set button_width pixels in from the left and right edges; the distance can
 * be changed later, with or without an immediate redraw.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AppShelfBackground extends View {

    /**
     * Distance in pixels from each side edge to its divider; in a 720-pixel-wide view a value of
     * 100 draws the lines in columns 100 and 619.
     */
    private int button_width = 100;
    private Paint backgroundPaint;
    private Paint linePaint;

    public AppShelfBackground(Context context) {
        super(context);
        init();
    }

    public AppShelfBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppShelfBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();

        canvas.drawRect(0, 0, width, height, backgroundPaint);
        canvas.drawRect(button_width, 0, button_width + 1, height, linePaint);
        canvas.drawRect(width - button_width - 1, 0, width - button_width, height, linePaint);
    }

    public void setButtonWidth(int value, boolean invalidate)
    {
        button_width = value;
        // Passing false leaves the old line positions on screen until something else triggers a
        // draw.
        if(invalidate)
             invalidate();
    }

    private void init()
    {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setAlpha(125);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setAlpha(25);
    }
}
