/*
 * Draws a ring with a soft blue glow: two translucent blue strokes and a white stroke inside them,
 * all concentric. The paints and paths are built once in init, and the paths are rewound and
 * refilled on every draw, so drawing allocates nothing. Strokes are one pixel wider when the view
 * is 80 dp or more.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.garvivex.android.chameleon.activities.ChameleonActivity;

public class PointerCircleView extends View
{
	private Paint circle_paint;
	private Path circle_path;
	private Paint glow_paint_inner;
	private Path glow_path_inner;
	private Paint glow_paint_outer;
	private Path glow_path_outer;
	
	public PointerCircleView(Context context)
	{
		super(context);
		init();
	}
    @Override
    protected void onDraw(Canvas canvas)
    {
    	int full_width = this.getWidth();
    	int full_height = this.getHeight();
    	
    	// Below 80 dp the strokes are 1, 2 and 3 px instead of 2, 3 and 4 px.
    	if(full_width < ChameleonActivity.convertFromDipToPixels(80))
    	{
    		circle_paint.setStrokeWidth(1);
    		glow_paint_inner.setStrokeWidth(2);
    		glow_paint_outer.setStrokeWidth(3);
    	}
    	else
    	{
    		circle_paint.setStrokeWidth(2);
    		glow_paint_inner.setStrokeWidth(3);
    		glow_paint_outer.setStrokeWidth(4);
    	}
    	
        // Each radius is one pixel smaller and the outer ring is drawn first: a 100 px view gives
        // radii 47, 46 and 45, so the white circle paints over the glows' inner edges.
        glow_path_outer.rewind();
        glow_path_outer.addCircle(full_width/2, full_width/2, (full_width/2) - 3, Path.Direction.CCW);
        canvas.drawPath(glow_path_outer, glow_paint_outer);
    	
        glow_path_inner.rewind();
        glow_path_inner.addCircle(full_width/2, full_width/2, (full_width/2) - 4, Path.Direction.CCW);
        canvas.drawPath(glow_path_inner, glow_paint_inner);
        
        circle_path.rewind();
        circle_path.addCircle(full_width/2, full_width/2, (full_width/2) - 5, Path.Direction.CCW);
        canvas.drawPath(circle_path, circle_paint);
    }
	private void init()
	{
		circle_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circle_paint.setColor(Color.WHITE);
		circle_paint.setStrokeWidth(2);
		circle_paint.setStyle(Paint.Style.STROKE);
        circle_path = new Path();
        
		glow_paint_inner = new Paint(Paint.ANTI_ALIAS_FLAG);
		glow_paint_inner.setColor(Color.rgb(0,186,255));
		// setAlpha after setColor overrides the full opacity that Color.rgb produced.
		glow_paint_inner.setAlpha(60);
		glow_paint_inner.setStrokeWidth(3);
		glow_paint_inner.setStyle(Paint.Style.STROKE);
        glow_path_inner = new Path();
        
		glow_paint_outer = new Paint(Paint.ANTI_ALIAS_FLAG);
		glow_paint_outer.setColor(Color.rgb(0,186,255));
		glow_paint_outer.setAlpha(40);
		glow_paint_outer.setStrokeWidth(4);
		glow_paint_outer.setStyle(Paint.Style.STROKE);
        glow_path_outer = new Path();
	}
}
