/*
 * Paints a gradient strip GRADIENT_WIDTH pixels thick along each of the four inner edges of the
 * view, sized from the canvas on every draw. onDraw lazily creates its Paint, Rects and
 * LinearGradients and reuses them on later frames. onLayout discards the four gradients so they
 * are rebuilt against the new bounds on the next draw. Each gradient runs across its strip's
 * thickness, and all four strips start from the same first colour at their outer edge.
 */
package com.garvivex.android.chameleon.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class WidgetDragOverBackground extends View {

    /**
     * Cached shaders built in canvas coordinates; a null entry means the gradient is rebuilt on
     * the next onDraw.
     */
    private LinearGradient left_rect_gradient,top_rect_gradient,right_rect_gradient,bottom_rect_gradient;
    private Rect current_draw_rect;
    private Paint gradient_paint;
    /**
     * Reusable strip bounds, rewritten on every draw so no Rect is allocated per frame.
     */
    private Rect left_rect, right_rect, top_rect, bottom_rect;

    /**
     * Strip thickness, used directly as pixels with no density scaling.
     */
    private static final int GRADIENT_WIDTH = 20;

    public WidgetDragOverBackground(Context context) {
        super(context);
    }

    public WidgetDragOverBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetDragOverBackground(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    private void clearGradients () {

        left_rect_gradient = null;
        top_rect_gradient = null;
        right_rect_gradient = null;
        bottom_rect_gradient = null;


    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The right and bottom gradients bake in the old width and height, so all four are cleared
        // before layout and recreated on the next draw.
        clearGradients ();

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onDraw (Canvas canvas) {

       if (gradient_paint == null)
           gradient_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (current_draw_rect == null)
            current_draw_rect = new Rect();

        // Bounds come from the canvas, so a 200x100 canvas gives 0,0 to 200,100.
        current_draw_rect.left = 0;
        current_draw_rect.top = 0;
        current_draw_rect.right = canvas.getWidth();
        current_draw_rect.bottom = canvas.getHeight();

        // left
        if (left_rect == null)
            left_rect = new Rect();

        // Left strip: for a 200x100 canvas this covers x 0 to 20 over the full height.
        left_rect.left = current_draw_rect.left;
        left_rect.top = current_draw_rect.top;
        left_rect.right = current_draw_rect.left + GRADIENT_WIDTH;
        left_rect.bottom = current_draw_rect.bottom;

        // Horizontal gradient from x 0 to 20, with the first colour at the outer left edge.
        if (left_rect_gradient == null)
            left_rect_gradient = new LinearGradient(current_draw_rect.left, 0, current_draw_rect.left + GRADIENT_WIDTH, 0,
                    new int[]{0x8833b5e5, 3388901}, null, Shader.TileMode.CLAMP);

        // One Paint is shared by all four strips, so its shader must be swapped before each
        // drawRect.
        gradient_paint.setShader(left_rect_gradient);

        canvas.drawRect(left_rect, gradient_paint);

        // top

        if (top_rect== null)
            top_rect = new Rect();

        // The top strip spans the full width, so its ends overlap the left and right strips and
        // those corners are painted twice.
        top_rect.left = current_draw_rect.left;
        top_rect.top = current_draw_rect.top;
        top_rect.right = current_draw_rect.right;
        top_rect.bottom = current_draw_rect.top + GRADIENT_WIDTH;

        if (top_rect_gradient == null)
            top_rect_gradient = new LinearGradient(0, current_draw_rect.top, 0, current_draw_rect.top + GRADIENT_WIDTH,
                    new int[]{0x8833b5e5, 3388901}, null, Shader.TileMode.CLAMP);

        gradient_paint.setShader(top_rect_gradient);

        canvas.drawRect(top_rect, gradient_paint);

        // right

        if (right_rect == null)
            right_rect = new Rect();

        // Right strip: for a width of 200 this is x 180 to 200.
        right_rect.left = current_draw_rect.right - GRADIENT_WIDTH;
        right_rect.top = current_draw_rect.top;
        right_rect.right = current_draw_rect.right;
        right_rect.bottom = current_draw_rect.bottom;

        // The colour order is reversed relative to the left gradient, so the first colour again
        // sits at the outer edge, x = right.
        if (right_rect_gradient == null)
            right_rect_gradient = new LinearGradient(current_draw_rect.right - GRADIENT_WIDTH, 0, current_draw_rect.right, 0,
                    new int[]{3388901, 0x8833b5e5}, null, Shader.TileMode.CLAMP);

        gradient_paint.setShader(right_rect_gradient);

        canvas.drawRect(right_rect, gradient_paint);

        // bottom

        if (bottom_rect == null)
            bottom_rect = new Rect();

        bottom_rect.left = current_draw_rect.left;
        // Bottom strip: for a height of 100 this is y 80 to 100, with its gradient reversed like
        // the right one.
        bottom_rect.top = current_draw_rect.bottom - GRADIENT_WIDTH;
        bottom_rect.right = current_draw_rect.right;
        bottom_rect.bottom = current_draw_rect.bottom;

        if (bottom_rect_gradient == null)
            bottom_rect_gradient = new LinearGradient(0, current_draw_rect.bottom - GRADIENT_WIDTH, 0, current_draw_rect.bottom,
                    new int[]{3388901, 0x8833b5e5}, null, Shader.TileMode.CLAMP);

        gradient_paint.setShader(bottom_rect_gradient);

        canvas.drawRect(bottom_rect, gradient_paint);


    }


}
