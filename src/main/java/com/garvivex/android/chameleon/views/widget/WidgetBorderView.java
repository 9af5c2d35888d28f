/*
 * Draws a solid frame STROKE_WIDTH pixels thick around the view. When hasTitle is true, which is
 * its starting value, the top edge is skipped and the side strips start at TITLEBAR_HEIGHT,
 * leaving room for a title bar. Otherwise all four sides are drawn. setColour replaces the
 * starting manifest default colour, forces alpha to 200 out of 255, and redraws.
 */
package com.garvivex.android.chameleon.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.garvivex.android.chameleon.widgets.WidgetManifest;

public class WidgetBorderView extends View
{
	private Paint fillPaint; 	
	
	public WidgetBorderView(Context context)
	{
		super(context);
		init(); 
	}	
	
	private void init()
	{
		fillPaint = new Paint(); 
		fillPaint.setColor(WidgetManifest.DEFAULT_COLOUR); 		
		fillPaint.setStyle(Paint.Style.FILL); 			
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		int width = canvas.getWidth(); 
		int height = canvas.getHeight(); 
		
		if (hasTitle == true)
		{
			// Each strip stops where the next begins, for example the right strip ends at
			// height-STROKE_WIDTH where the bottom strip starts, so corners are not painted twice
			// and translucent colours stay even.
			canvas.drawRect(width-STROKE_WIDTH,WidgetLayoutChrome.TITLEBAR_HEIGHT,width,height-STROKE_WIDTH,fillPaint);
			canvas.drawRect(0,height-STROKE_WIDTH,width,height,fillPaint);
			canvas.drawRect(0,WidgetLayoutChrome.TITLEBAR_HEIGHT,STROKE_WIDTH,height-STROKE_WIDTH,fillPaint);			
		}
		else
		{
			canvas.drawRect(0,0,width,STROKE_WIDTH,fillPaint);
			canvas.drawRect(width-STROKE_WIDTH,STROKE_WIDTH,width,height-STROKE_WIDTH,fillPaint);
			canvas.drawRect(0,height-STROKE_WIDTH,width,height,fillPaint);
			canvas.drawRect(0,STROKE_WIDTH,STROKE_WIDTH,height-STROKE_WIDTH,fillPaint);
		}
	}
	
	public static final int STROKE_WIDTH_DIP = 2; 
	public static int STROKE_WIDTH; 

	public void setColour(int value)
	{
		fillPaint.setColor(value);
		
		fillPaint.setAlpha(200); 
		
		invalidate(); 
	}
	
	private boolean hasTitle = true; 
	public void hasTitle(boolean value)
	{
	}
	
	
}
