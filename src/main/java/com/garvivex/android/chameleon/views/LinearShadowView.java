/*
 * Paints a vertical black gradient over the whole view, with separate alphas for the top and
 * bottom edges. The gradient spans the height recorded at layout and is rebuilt whenever the
 * alphas or the height change.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

public class LinearShadowView extends View {

	private int topColor = 0;
	private int bottomColor = 0;
	/**
	 * Stays 0 until the first layout, so any gradient built before then has zero length.
	 */
	private float height = 0;
	private LinearGradient background_gradient;
	private Paint paint;
	
	public LinearShadowView(Context context) {
		super(context);
		
		init();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		height = b - t;
		
		updateGradient();
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {		
		int w = getWidth();
		int h = getHeight();
		
		paint.setShader(background_gradient);
		canvas.drawRect(0, 0, w, h, paint);
	}
	
	public void setAlphas(float top, float bottom) {
		// Fractions from 0 to 1 are scaled to 0-255 and truncated: 0.5 gives alpha 127.
		topColor = Color.argb((int)(255 * top), 0, 0, 0);
		bottomColor = Color.argb((int)(255 * bottom), 0, 0, 0);
				
		updateGradient();
	}
	
	/**
	 * Takes alphas directly in the 0-255 range.
	 */
	public void setAlphas(int top, int bottom) {
		topColor = Color.argb(top, 0, 0, 0);
		bottomColor = Color.argb(bottom, 0, 0, 0);
				
		updateGradient();
	}
	
	public void destroy() {
		
	}
	
	private void init() {
		paint = new Paint(Paint.DITHER_FLAG);
		// Builds a gradient at once so onDraw always has a shader; with both colours still 0 it is
		// fully transparent.
		updateGradient();
	}
	
	private void updateGradient() {
		// Starts at the bottom edge with bottomColor and ends at the top with topColor; CLAMP
		// holds the end colours beyond that span.
		background_gradient = new LinearGradient(0f, height, 0f, 0f, bottomColor, topColor, Shader.TileMode.CLAMP);
		invalidate();
	}
}
