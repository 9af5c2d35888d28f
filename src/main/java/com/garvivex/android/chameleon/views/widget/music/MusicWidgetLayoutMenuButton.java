/*
 * A WidgetLayoutMenuButton that paints a translucent black backdrop under whatever its base class
 * draws.
 */
package com.garvivex.android.chameleon.views.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.garvivex.android.chameleon.views.widget.WidgetLayoutMenuButton;

public class MusicWidgetLayoutMenuButton extends WidgetLayoutMenuButton
{
	private Rect iconDestinationRect;
	private Paint backgroundPaint = null;
	
	public MusicWidgetLayoutMenuButton(Context context)
	{
		super(context);
		init();
	}

	public MusicWidgetLayoutMenuButton(Context context, String action_title, Object action_data)
	{
		super(context, action_title, action_data);
		init();
	}

	private void init()
	{
		iconDestinationRect = new Rect();
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(0x60000000);
		backgroundPaint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		
		// Fills the whole canvas with alpha-0x60 black before super.onDraw, so the base drawing
		// lands on top; the fill is bounded by the canvas size, not the view's size.
		canvas.drawRect(0, 0, width, height, backgroundPaint);
		
		super.onDraw(canvas);	
	}
}
