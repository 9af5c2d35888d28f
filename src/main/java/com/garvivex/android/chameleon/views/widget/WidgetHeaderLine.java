package com.garvivex.android.chameleon.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.garvivex.android.chameleon.widgets.WidgetManifest;

/**
 * The thin line in the widget's colour laid over the top edge of a widget that shows no title
 * bar. It fills the bounds it is laid out to.
 */
public class WidgetHeaderLine extends View
{
	private Paint fillPaint;

	public WidgetHeaderLine(Context context)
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
		canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
	}

	public void setColor(int value)
	{
		fillPaint.setColor(value);

		invalidate();
	}
}
