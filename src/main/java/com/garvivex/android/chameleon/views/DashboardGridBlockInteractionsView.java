/*
 * Draws a highlight over one rectangle set through displayInteraction, which stores the
 * interaction kind and the rectangle and then invalidates so onDraw repaints. For PROMPT and
 * CREATE, onDraw outlines the rectangle, paints four 20-pixel strips along its inner edges that
 * fade toward the middle, and centres a white ring in it; CREATE also puts a plus sign inside the
 * ring. NONE draws nothing. Paints that never change are built on the first draw and kept in
 * fields for later frames.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class DashboardGridBlockInteractionsView extends View {

	public enum Interaction {
		NONE,
		PROMPT,
		CREATE
	}
	
	/**
	 * Read by onDraw on each frame; it starts null, which draws nothing, just as NONE does.
	 */
	private Interaction current_interaction;
	
	private Paint scratch_paint;
	private Paint outline_stroke_paint;
	private Paint circ_paint;
	/**
	 * Rectangle in this view's coordinates; onDraw reads it for PROMPT and CREATE, so those kinds
	 * need a non-null rectangle.
	 */
	private Rect current_draw_rect;
	

	public DashboardGridBlockInteractionsView(Context context) {
		super(context);
	}

	public DashboardGridBlockInteractionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DashboardGridBlockInteractionsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Passes a null rectangle, which suits NONE; PROMPT and CREATE draw from the rectangle.
	 */
	public void displayInteraction(Interaction interaction) {
		displayInteraction(interaction, null);
	}
	
	public void displayInteraction(Interaction interaction, Rect blockrect) {
		current_interaction = interaction;
		current_draw_rect = blockrect;
		
		// NONE drops the rectangle so no stale bounds remain, and the invalidate that follows
		// repaints without the old highlight.
		if(current_interaction == Interaction.NONE) {
			current_draw_rect = null;
		}
		
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {		
		// Both kinds share one drawing routine, which tells them apart only at the plus sign.
		if(current_interaction == Interaction.CREATE || current_interaction == Interaction.PROMPT) {
			drawCreateInteraction(canvas);
		}
	}
	
	private void drawCreateInteraction(Canvas canvas) {		
		int mid_x = current_draw_rect.centerX();
		int mid_y = current_draw_rect.centerY();
		
		if(outline_stroke_paint == null) {
			outline_stroke_paint = new Paint();
			outline_stroke_paint.setColor(0x8833B5E5);
			outline_stroke_paint.setStyle(Paint.Style.STROKE);
			// The 4-pixel stroke is centred on the rectangle's edges, so 2 pixels fall inside the
			// rectangle and 2 outside.
			outline_stroke_paint.setStrokeWidth(4.0f);
		}
		
		canvas.drawRect(current_draw_rect, outline_stroke_paint);
		
		Paint gradient_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// Each strip is 20 pixels deep. In a 100x100 rectangle the left and right strips cover x
		// 0-20 and 80-100 of it, and the top and bottom strips overlap them in the corners.
		int gradient_width = 20;
		
		Rect left_rect = new Rect(current_draw_rect.left, current_draw_rect.top, current_draw_rect.left + gradient_width, current_draw_rect.bottom);
		// The second colour is the first with a zero alpha byte, so each strip fades from the edge
		// to fully transparent 20 pixels inward. With null positions the two colours sit at the
		// ends of the span, and CLAMP holds the end colours outside it.
		LinearGradient left_rect_gradient = new LinearGradient(current_draw_rect.left, 0, current_draw_rect.left+gradient_width, 0, new int[] {0x8833B5E5, 0x33B5E5}, null, Shader.TileMode.CLAMP);
		gradient_paint.setShader(left_rect_gradient);
		canvas.drawRect(left_rect, gradient_paint);
		
		Rect top_rect = new Rect(current_draw_rect.left, current_draw_rect.top, current_draw_rect.right, current_draw_rect.top + gradient_width);
		LinearGradient top_rect_gradient = new LinearGradient(0, current_draw_rect.top, 0, current_draw_rect.top + gradient_width, new int[] {0x8833B5E5, 0x33B5E5}, null, Shader.TileMode.CLAMP);
		gradient_paint.setShader(top_rect_gradient);
		canvas.drawRect(top_rect, gradient_paint);
		
		Rect right_rect = new Rect(current_draw_rect.right - gradient_width, current_draw_rect.top, current_draw_rect.right, current_draw_rect.bottom);
		// The right and bottom strips list the colours in reverse so the opaque end still lies on
		// the outer edge.
		LinearGradient right_rect_gradient = new LinearGradient(current_draw_rect.right - gradient_width, 0, current_draw_rect.right, 0, new int[] {0x33B5E5, 0x8833B5E5}, null, Shader.TileMode.CLAMP);
		gradient_paint.setShader(right_rect_gradient);
		canvas.drawRect(right_rect, gradient_paint);
		
		Rect bottom_rect = new Rect(current_draw_rect.left, current_draw_rect.bottom - gradient_width, current_draw_rect.right, current_draw_rect.bottom);
		LinearGradient bottom_rect_gradient = new LinearGradient(0, current_draw_rect.bottom - gradient_width, 0, current_draw_rect.bottom, new int[] {0x33B5E5, 0x8833B5E5}, null, Shader.TileMode.CLAMP);
		gradient_paint.setShader(bottom_rect_gradient);
		canvas.drawRect(bottom_rect, gradient_paint);
		
		if(circ_paint == null) {
			circ_paint = new Paint(Paint.ANTI_ALIAS_FLAG);	
			circ_paint.setColor(0xFFFFFFFF);
		}

		final int diameter = 56;
		final int radius = diameter / 2;
		final int circ_width = 4;
		// plus_width is the half-thickness of each bar, so the bars of the plus are 4 pixels
		// thick.
		final int plus_width = circ_width / 2;
		
		// EVEN_ODD fills only the area inside one circle but not the other: an outer radius of 28
		// and an inner radius of 24 leave a 4-pixel white ring around the centre.
		Path circ = new Path();
		circ.setFillType(Path.FillType.EVEN_ODD);
		circ.addCircle(mid_x, mid_y, radius, Path.Direction.CW);
		circ.addCircle(mid_x, mid_y, radius - circ_width, Path.Direction.CW);
		
		canvas.drawPath(circ, circ_paint);
		
		// Only CREATE adds the plus; PROMPT shows the empty ring.
		if(current_interaction == Interaction.CREATE) {
			// Leaves plus sign arms of half-length 16
			final int icon_icon_reduction = 12;
			
			Path plus_sign = new Path();
			plus_sign.addRect(mid_x - plus_width, mid_y - (radius-icon_icon_reduction), mid_x + plus_width,  mid_y + (radius-icon_icon_reduction),  Path.Direction.CW);
			plus_sign.addRect(mid_x - (radius-icon_icon_reduction), mid_y - plus_width,  mid_x + (radius-icon_icon_reduction), mid_y + plus_width, Path.Direction.CW);
			
			canvas.drawPath(plus_sign, circ_paint);
		}
	}
	
	@SuppressWarnings("unused")
	private void drawGenericInteraction(Canvas canvas) {
		if(current_draw_rect != null) {
			if(scratch_paint == null) {
				scratch_paint = new Paint();
				scratch_paint.setColor(0x8833B5E5);
			}
			
			canvas.drawRect(current_draw_rect, scratch_paint);
		}
	}
}
