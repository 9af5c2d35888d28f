/*
 * Renders another view, sourceView, inside this view's own draw pass through an offscreen layer
 * sized to this view; the caller assigns sourceView and destroy clears it.
 */
package com.garvivex.android.chameleon.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

/**
 * A view that draws its source view into an offscreen layer
 *
 */
@SuppressLint("NewApi")
public class FlatCanvasView extends View {

	public View sourceView = null;
	private RectF saveRect;
	
	public FlatCanvasView(Context context) {
		super(context);
		
		init();
	}
	
	private void init() {
		saveRect = new RectF();
	}
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {		
		// saveRect's left and top stay 0, so the layer covers this view's own area from 0,0 to
		// width,height.
		if(changed) {
			int height = bottom - top;
		    int width = right - left;
	
		    saveRect.right = width;
		    saveRect.bottom = height;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(sourceView != null) {
			// The layer collects sourceView's drawing until restore composites it onto the canvas
			// in one step.
			canvas.saveLayer(saveRect, null, Canvas.ALL_SAVE_FLAG);
			sourceView.draw(canvas);
			canvas.restore();
		}
	}
	
	public void destroy() {
		sourceView = null;
	}
}
