/*
 * Draws a centred circle with an optional fill and an optional stroke whose width scales with the
 * view's width. onLayout derives the stroke width, radius and centre from the new bounds. onDraw
 * paints the fill and then the stroke, skipping either one whose colour is transparent.
 */
package com.garvivex.android.chameleon.views.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.garvivex.android.chameleon.GlobalDimensions;

public class StrokedRadiusView extends View
{
	private Paint strokePaint;
	private Paint fillPaint;
	
	private int strokeColour = Color.WHITE;
	private int fillColour = Color.TRANSPARENT;
	
	private float innerCircleStrokeWidth = 0;
	private float innerCircleRadius = 0;
	private float innerCircleCenterX = 0;
	private float innerCircleCenterY = 0;
	
	public StrokedRadiusView(Context context)
	{
		super(context);
		
		init();
	}

	private void init()
	{
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.WHITE);
		
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.TRANSPARENT);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{	
		if(fillPaint.getColor() != Color.TRANSPARENT)
		{
			canvas.drawCircle(innerCircleCenterX, innerCircleCenterY, innerCircleRadius, fillPaint);
		}
		
		if(strokePaint.getColor() != Color.TRANSPARENT)
		{
			canvas.drawCircle(innerCircleCenterX, innerCircleCenterY, innerCircleRadius, strokePaint);	
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		float width = (right - left);
		float height = (bottom - top);		
		// The scale is the view width over the dial's inner diameter; if the width equals 2 *
		// RADIAL_DIAL_INNER_RADIUS, the scale is 1 and the stroke uses DEFAULT_STROKE_WIDTH
		// unchanged.
		float innerRadiusScale = (width) / (GlobalDimensions.RADIAL_DIAL_INNER_RADIUS * 2.0f);		
		
		innerCircleStrokeWidth = GlobalDimensions.DEFAULT_STROKE_WIDTH * innerRadiusScale;
		
		strokePaint.setStrokeWidth(innerCircleStrokeWidth);
		
		// The stroke is centred on the radius, so subtracting the full stroke width keeps it
		// inside the width. Only width sets the radius; height only moves the centre.
		innerCircleRadius = (width * 0.5f) - innerCircleStrokeWidth;
		
		innerCircleCenterX = width * 0.5f;
		innerCircleCenterY = height * 0.5f;
	}

	public void setStrokeColour(int strokeColour)
	{
		// The cached fields start equal to the paints' initial colours, so setting the colour
		// already in use skips the invalidate.
		if(strokeColour != this.strokeColour)
		{
			this.strokeColour = strokeColour;
			strokePaint.setColor(strokeColour);
			invalidate();
		}
	}

	public void setFillColour(int fillColour)
	{
		if(fillColour != this.fillColour)
		{
			this.fillColour = fillColour;
			fillPaint.setColor(fillColour);
			invalidate();
		}
	}
	
	public float getStrokeWidth()
	{
		return innerCircleStrokeWidth;
	}
}
