/*
 * Draws a translucent dark disc with a thin white ring, centred and sized to the shorter side.
 * Both paints are built once at construction and reused on every draw.
 */
package com.garvivex.android.chameleon.widgets.views.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.garvivex.android.chameleon.activities.ChameleonActivity;

public class DarkCircleView extends View {

    public static final float STROKE_WIDTH_DIP = 2;
    /**
     * Converted from dip to pixels once, when the class is initialised.
     */
    public static final float STROKE_WIDTH = ChameleonActivity.convertFromDipToPixels(STROKE_WIDTH_DIP);

    private Paint fillPaint;
    private Paint strokePaint;

    public DarkCircleView(Context context) {
        super(context);
        init();
    }


    private void init(){
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xff000000);
        fillPaint.setAlpha(200);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(0xffffffff);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(STROKE_WIDTH);
    }

    @Override
    public void onDraw(Canvas canvas){
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        float radius = Math.min(w,h) * 0.5f;

        // Strokes straddle the circle's edge, so insetting by the stroke width keeps the ring
        // inside the view. For example, a 100 by 60 canvas with a 4 px stroke gives a radius of 30
        // - 4 = 26.
        radius -= STROKE_WIDTH;

        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, radius, strokePaint);
    }
}
