/*
 * Draws a drop-target highlight: a translucent fill over the whole canvas, then a solid border
 * STROKE_WIDTH pixels wide on each side.
 */
package com.garvivex.android.chameleon.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class WidgetLayoutDropTargetView extends View {

    public static final int STROKE_WIDTH_DIP = 4;

    /**
     * Shared pixel width, read on every draw; while it is 0, only the fill shows.
     */
    public static int STROKE_WIDTH;

    private Paint borderPaint, fillPaint;

    public WidgetLayoutDropTargetView (Context context) {

        super (context);

        init();

    }

    private void init () {


        borderPaint = new Paint ();
        borderPaint.setColor(0xff33b5e5);
        // FILL style, because each side of the border is drawn as a filled rectangle rather than
        // as a stroke.
        borderPaint.setStyle(Paint.Style.FILL);

        fillPaint = new Paint ();
        fillPaint.setColor(0x6633b5e5);
        fillPaint.setStyle(Paint.Style.FILL);

    }

    public void onDraw (Canvas canvas) {

        // strokeOffset is 0, so the border sits flush with the edges.
        int w = canvas.getWidth(), h = canvas.getHeight(), strokeOffset = 0;

        // The top and bottom bars span the full width and the side bars run between them, so no
        // corner is painted twice: for 100x50 with STROKE_WIDTH 4, the sides cover y 4 to 46.
        canvas.drawRect(0,0, w, h, fillPaint);

        // top
        canvas.drawRect(strokeOffset,strokeOffset, w - strokeOffset, strokeOffset+STROKE_WIDTH, borderPaint);

        // bottom
        canvas.drawRect(strokeOffset, h - STROKE_WIDTH - strokeOffset, w - strokeOffset, h - strokeOffset, borderPaint);

        // right
        canvas.drawRect(w - STROKE_WIDTH - strokeOffset, strokeOffset + STROKE_WIDTH, w - strokeOffset, h - STROKE_WIDTH - strokeOffset, borderPaint);

        // left
        canvas.drawRect(strokeOffset, strokeOffset + STROKE_WIDTH, strokeOffset + STROKE_WIDTH, h - STROKE_WIDTH - strokeOffset, borderPaint);


    }

}
