/*
 * Turns a desired text position into the baseline y to draw at, using the Paint's font ascent and
 * descent.
 */
package com.garvivex.android.utils;

import android.graphics.Paint;

public class TextPaintUtils 
{
	public static float getAlignTop(Paint paint, float desiredY)
	{
		// ascent is negative, so subtracting it moves the baseline down until the glyph tops sit
		// at desiredY.
		return desiredY - paint.ascent();
	}
	
	public static float getAlignCenter(Paint paint, float desiredY)
	{		
		float height = Math.abs(paint.ascent() + paint.descent());
		return desiredY + (height * 0.5f);
	}
	
	public static float getLineHeight(Paint paint)
	{
		return paint.getFontSpacing();
	}
	
	public static float getTextHeight(Paint paint)
	{
		return Math.abs(paint.ascent() + paint.descent());
	}
}
