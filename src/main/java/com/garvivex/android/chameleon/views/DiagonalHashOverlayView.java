/*
 * Fills the view with evenly spaced parallel diagonal stroke lines drawn from one Path, rebuilt on
 * every draw from the width and height stored at layout. Line thickness and base spacing come from
 * size, and the colour from colour; init sets up a stroke Paint with alpha 75 and a software
 * layer.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class DiagonalHashOverlayView extends View {
	protected Path linesPath;
	protected Paint linesPaint;
	protected int colour;
	protected int size;
	/**
	 * Used until the first layout replaces them with the real size.
	 */
	protected int height = 200;
	protected int width = 200;
	
	public DiagonalHashOverlayView(Context context) {
		super(context);
		
		this.colour = 0xFFFF0000;
		this.size = 10;
		
		init();
	}

	public DiagonalHashOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.colour = 0xFFFF0000;
		this.size = 10;
		
		init();
	}
	
	public DiagonalHashOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.colour = 0xFFFF0000;
		this.size = 10;
		
		init();
	}
	
	public void setColour(int value) {
		this.colour = value;
		this.linesPaint.setColor(this.colour);
	}
	
	public void setSize(int value) {
		this.size = value;
		this.linesPaint.setStrokeWidth(this.size);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// rewind clears the previous frame's lines while keeping the path's storage for reuse.
		linesPath.rewind();
		
		
		int biggest = Math.max(width, height);
		// Example at 200x200 with size 10: numlines 20, linesize round(600/20) = 30. The count is
		// then taken so the lines reach width + height: ceil(400/30) + 1 = 15 lines. The last
		// line is offset by 14*30 + 10 = 430.
		int numlines = (int) Math.ceil((float) biggest / (float) this.size);
		
		float linesize = Math.round(((float) biggest * 3f) / (float) numlines);
			
		numlines = (int) Math.ceil((float) (width + height) / linesize) + 1;
		
		for(int i = 0; i < numlines; i++) {
			// Each line runs from just left of the view at the offset height to just above the
			// view at the same x offset, a 45-degree line rising to the right. Both ends lie size
			// pixels outside the view.
			linesPath.moveTo(-this.size, (i * linesize) + this.size);
			linesPath.lineTo((i * linesize) + this.size, -this.size);
		}
		
		canvas.drawPath(linesPath, linesPaint);
	}
	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		// Stored for onDraw, which derives the line count from them.
		width = (right - left);
		height = (bottom - top);
		super.onLayout(changed, left, top, right, bottom);
	}
	
	private void init() {
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		this.linesPaint = new Paint();
		this.linesPaint.setStyle(Paint.Style.STROKE);
		this.linesPaint.setStrokeWidth(this.size);
		this.linesPaint.setColor(this.colour);
		// Applied after setColor, which sets the alpha from the colour's top byte, so the lines
		// draw at alpha 75 of 255.
		this.linesPaint.setAlpha(75);
		this.linesPath = new Path();
	}

}
