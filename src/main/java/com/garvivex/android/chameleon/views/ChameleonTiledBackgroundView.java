/*
 * Fills the whole view with opaque black on every draw. The paints, scale, tile bitmap, centre,
 * radius, tile counts and colours are fields with defaults, but the shown onDraw, onLayout and
 * init code reads none of them.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

public class ChameleonTiledBackgroundView extends View {

    protected Paint background_paint;
    protected Paint inner_gradient_paint;
    protected Paint highlight_gradient_paint;

    protected PointF scale_factor;

    /**
     * Static, so one bitmap is shared by every instance of this view.
     */
    protected static Bitmap tile_bg;

    protected PointF center_point;
    protected float radius;

    protected int tiles_x = 0;
    protected int tiles_y = 0;

    /**
     * Colours are ARGB ints: this pair shares one RGB value and goes from alpha 0x00 to alpha
     * 0xFF.
     */
    protected int inner_colour_one = 0x000E0A16;
    protected int inner_colour_two = 0xFF0E0A16;

    /**
     * Same RGB in both, with alpha going from 0x28 down to 0x00.
     */
    protected int highlight_colour_one = 0x280072FF;
    protected int highlight_colour_two = 0x000072FF;

    public ChameleonTiledBackgroundView(Context context){
        super(context);

        init();
    }

    @Override
    protected void onDraw(Canvas canvas){
        canvas.drawColor(0xFF000000);
    }


    @Override
    protected void onLayout(boolean is_changed, int left, int top, int right, int bottom){
        super.onLayout(is_changed, left, top, right, bottom);
    }

    private void init() {

    }
}
