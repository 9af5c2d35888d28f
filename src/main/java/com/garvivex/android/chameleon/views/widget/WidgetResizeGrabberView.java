/*
 * Draws a resize grip: a filled right-angled triangle in the lower-right corner crossed by two
 * white diagonal strokes. onLayout rebuilds both paths and the clip rectangle from the view's
 * size, and onDraw only replays them, so the shape follows each layout pass. setColour recolours
 * the triangle and redraws it.
 */
package com.garvivex.android.chameleon.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import com.garvivex.android.chameleon.widgets.WidgetManifest;

public class WidgetResizeGrabberView extends View
{
    //region Static constants and variables
    public static final int STROKE_WIDTH_DIP       = 4;
    public static final int CROP_OFFSET_DIP        = 5;
    /**
     * Read once in init for the stroke paint, so it must be set before a view is built; later
     * changes do not reach existing views.
     */
    public static int STROKE_WIDTH;
    public static int CLIP_OFFSET;
    //endregion

    //region Variables
    private Paint fillPaint;
    private Paint strokePaint;
    private Path linesPath;
    private Path trianglePath;
    private Rect clipRect;
    //endregion

    //region Constructors
    public WidgetResizeGrabberView(Context context)
    {
        super(context);
        init();
    }
    //endregion

    //region Overridden methods
    @Override
    public void onDraw(Canvas canvas)
    {
        canvas.drawPath(trianglePath, fillPaint);
        //Clip the next draw operation
        canvas.save();
        canvas.clipRect(clipRect);
        canvas.drawPath(linesPath, strokePaint);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        //Get width and height of this view
        float width = (float)(right - left) - WidgetBorderView.STROKE_WIDTH;
        float height = (float)(bottom - top) - WidgetBorderView.STROKE_WIDTH;

        //Build the triangle background
        trianglePath.rewind();
        // The triangle joins the top-right, bottom-right and bottom-left corners of the area left
        // after subtracting the border stroke width.
        trianglePath.moveTo(width, 0);
        trianglePath.lineTo(width, height);
        trianglePath.lineTo(0, height);
        trianglePath.close();

        //Build the lines
        float halfWidth = width / 3f;
        float halfHeight = height / 3f;
        linesPath.rewind();
        linesPath.moveTo(width, halfHeight);
        linesPath.lineTo(halfWidth, height);

        linesPath.moveTo(width, halfHeight * 2f);
        linesPath.lineTo(halfWidth * 2f, height);

        //Clip the lines
        clipRect.right = (right - left - CLIP_OFFSET);
        clipRect.bottom = (bottom - top - CLIP_OFFSET);
    }
    //endregion

    //region Public methods
    public void setColour(int value)
    {
        fillPaint.setColor(value);
        // Alpha is set after the colour because setColor also replaces the alpha; 200 of 255
        // leaves the triangle slightly see-through.
        fillPaint.setAlpha(200);
        invalidate();
    }
    //endregion

    //region Private methods
    private void init()
    {
        fillPaint = new Paint();
        fillPaint.setColor(WidgetManifest.DEFAULT_COLOUR);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(STROKE_WIDTH);

        trianglePath = new Path();
        linesPath = new Path();

        clipRect = new Rect();
    }
    //endregion
}
