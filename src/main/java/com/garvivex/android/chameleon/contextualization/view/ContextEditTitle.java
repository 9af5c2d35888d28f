/*
 * Draws a panel heading: the upper-cased title in white light type at the top left, with a
 * translucent white line along the last pixel row of the title strip.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.garvivex.android.chameleon.Typefaces;

public class ContextEditTitle extends View {

	public static final float TEXT_SIZE_DIP = 22;
	public static final float TEXT_SIZE_PHONE_DIP = 16;
	
	public static float TEXT_SIZE;
	
	private String title = "";
	
	private Paint title_paint;
	private Paint line_paint;
	
	public ContextEditTitle(Context context) {
		super(context);
		init();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		// The negated ascent places the baseline so the tallest glyphs touch the top edge. With an
		// ascent of -18, the baseline lands at y=18.
		float title_height = title_paint.ascent()*-1;
		
		canvas.drawText(title, 0, title_height, title_paint);
		// Drawing at TITLE_HEIGHT-1 keeps the line inside the strip; with TITLE_HEIGHT 35 it sits
		// at y=34.
		canvas.drawLine(0, ContextEditView.TITLE_HEIGHT-1, width, ContextEditView.TITLE_HEIGHT-1, line_paint);
		
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Stored upper-cased, so getTitle returns the converted text. The argument must be
		// non-null.
		this.title = title.toUpperCase();
		invalidate();
	}

	private void init() {
		title_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		title_paint.setTypeface(Typefaces.get("roboto/roboto-light.ttf",getContext()));
		title_paint.setColor(Color.WHITE);
		title_paint.setTextSize(TEXT_SIZE);
		
		line_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		line_paint.setStyle(Paint.Style.STROKE);
		line_paint.setColor(0x66FFFFFF);
	}
}
