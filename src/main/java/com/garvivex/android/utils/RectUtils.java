/*
 * Rectangle geometry helpers for android.graphics Rect and RectF. None of them modifies its
 * arguments: getLargest hands back one of the two it was given, and the rest build a copy or a new
 * rectangle. getRectThatFitsInside resizes a copy and then places it through getCenteredRectOver,
 * so fitting and centering share the same integer rounding.
 */
package com.garvivex.android.utils;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtils 
{
	/**
	 * Compares width plus height, not area, and r1 wins a tie; for example 10x10 (sum 20) against
	 * 19x2 (sum 21) returns the 19x2 rect even though its area is smaller.
	 */
	public static Rect getLargest(Rect r1, Rect r2)
	{
		int sum1 = r1.width() + r1.height();
		int sum2 = r2.width() + r2.height();
		return (sum1 < sum2 ? r2:r1);
	}
	
	public static Rect getZeroPositionRect(Rect to_zero_rect)
	{
		Rect r = new Rect(to_zero_rect);
		// Offsetting by minus left and minus top moves the copy to the origin and keeps its width
		// and height.
		r.offset(-r.left,-r.top);
		return r;
	}
	
	public static Rect getScaledRect(Rect to_scale_rect, float scale)
	{
		Rect r = new Rect(to_scale_rect);
		// Growth per side is half the size change, truncated twice (the cast, then integer
		// division); for example width 3 at scale 2 gives (6 - 3) / 2 = 1, so the result is 5
		// wide, not 6, and a scale below 1 gives a negative value that shrinks the rect.
		int diff_width = ((int)(to_scale_rect.width() * scale) - to_scale_rect.width()) / 2;
		int diff_height = ((int)(to_scale_rect.height() * scale) - to_scale_rect.height()) / 2;
		// A negative inset expands the rect on every side, so it grows or shrinks about its own
		// center.
		r.inset(-diff_width, -diff_height);		
		return r;
	}
	
	public static Rect getCenteredRectOver(Rect position_reference_rect, Rect to_center_rect)
	{
		// Each edge is offset by half the size difference; a reference spanning 0 to 100 with a
		// width of 30 gives left 35 and right 65, and a larger rect gets a negative offset so it
		// overhangs both sides equally.
		int icon_drop_dest_l = position_reference_rect.left + (position_reference_rect.width() - to_center_rect.width()) / 2;
		int icon_drop_dest_t = position_reference_rect.top + (position_reference_rect.height() - to_center_rect.height()) / 2;
		int icon_drop_dest_r = icon_drop_dest_l + to_center_rect.width();
		int icon_drop_dest_b = icon_drop_dest_t + to_center_rect.height();	
		return new Rect(icon_drop_dest_l,icon_drop_dest_t,icon_drop_dest_r,icon_drop_dest_b);
	}
	
	public static Rect getRectThatFitsInside(Rect position_reference_rect, Rect to_scale_rect)
	{
		return getRectThatFitsInside(position_reference_rect,to_scale_rect,true);
	}
	
	public static Rect getRectThatFitsInside(Rect position_reference_rect, Rect to_scale_rect, boolean scale_up)
	{
		Rect r = new Rect(to_scale_rect);
		// With scale_up false, resizing happens only when the rect is larger in both dimensions;
		// larger in just one, it keeps its size and is only centered, overhanging the reference.
		// The smaller ratio keeps the aspect ratio: a 200x200 rect into 100x50 gives ratios 0.5
		// and 0.25, so 50x50.
		if (scale_up || (to_scale_rect.width() > position_reference_rect.width() && to_scale_rect.height() > position_reference_rect.height()))
		{			
			float scale_by_width = position_reference_rect.width() / (float)to_scale_rect.width(); 
			float scale_by_height = position_reference_rect.height() / (float)to_scale_rect.height();
			float min = Math.min(scale_by_width, scale_by_height);
			r.right = r.left + (int)(r.width() * min);
			r.bottom = r.top + (int)(r.height() * min);			
		}
		return getCenteredRectOver(position_reference_rect,r);
	}
	
	public static Rect alignToBottom(Rect position_reference_rect, Rect to_align_rect)
	{
		Rect r = new Rect(to_align_rect);		
		// Moves the copy only vertically so its bottom matches the reference bottom; its height is
		// unchanged.
		int y_offset = position_reference_rect.bottom - to_align_rect.bottom;
		r.offset(0, y_offset);
		return r;
	}

	public static Rect getRectTransitionFrom(Rect start_rect, Rect end_rect,float fraction)
	{
		// Each edge moves linearly from start to end, so fraction 0 gives start_rect and 1 gives
		// end_rect; the int cast truncates, e.g. left 0 to 10 at 0.25 gives 2.
		int left = start_rect.left + (int)((end_rect.left - start_rect.left) * fraction);
		int top = start_rect.top + (int)((end_rect.top - start_rect.top) * fraction);
		int right = start_rect.right + (int)((end_rect.right - start_rect.right) * fraction);
		int bottom = start_rect.bottom + (int)((end_rect.bottom - start_rect.bottom) * fraction);
		return new Rect(left,top,right,bottom);
	}

	public static RectF interpolateRect(RectF startRect, RectF targetRect, float value) {
		RectF rectToReturn = new RectF();
		// Same per-edge interpolation in floats, with no rounding; values outside 0 to 1
		// extrapolate beyond either rect.
		rectToReturn.left = startRect.left + (targetRect.left - startRect.left) * value;
		rectToReturn.top = startRect.top + (targetRect.top - startRect.top) * value;
		rectToReturn.right = startRect.right + (targetRect.right - startRect.right) * value;
		rectToReturn.bottom = startRect.bottom + (targetRect.bottom - startRect.bottom) * value;

		return rectToReturn;
	}
}
