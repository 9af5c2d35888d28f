package com.garvivex.android.chameleon.views.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The open folder's panel: a translucent dark fill with a faint one-pixel outline, drawn over the
 * bounds that LaunchableAppFolderView lays it out to.
 */
public class LaunchableAppFolderBackgroundView extends View
{
	private Paint backgroundPaint;
	private Paint linePaint;

	public LaunchableAppFolderBackgroundView(Context context)
	{
		super(context);
		init();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();

		canvas.drawRect(0, 0, width, height, backgroundPaint);
		canvas.drawRect(0, 0, width - 1, height - 1, linePaint);
	}

	private void init()
	{
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.BLACK);
		// setColor replaces the whole ARGB value, so the alpha must be set after it.
		backgroundPaint.setAlpha(200);

		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setAlpha(25);
		linePaint.setStyle(Paint.Style.STROKE);
	}
}
