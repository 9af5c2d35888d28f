/*
 * Shows a loading spinner: a shadow bitmap drawn still in the centre, and a spinner bitmap drawn
 * centred and rotated about its own middle. Each draw adds 7 degrees and, while animating is true,
 * invalidates itself so the next frame follows, so the speed depends on frame rate rather than
 * elapsed time. Bitmaps are decoded lazily on the first draw; destroy drops them, and a later draw
 * decodes them again.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velretia.R;

public class Spinner extends View
{
	//////////////////////////////////////////////////////////////////////////
	///	Member Variables
	//////////////////////////////////////////////////////////////////////////
	
	private Bitmap m_bitmap = null;
	private Bitmap m_shadow = null;
	private int m_angle = 0;
	/**
	 * Starts true, so the view spins as soon as it is first drawn.
	 */
	private boolean animating = true;
	
	//////////////////////////////////////////////////////////////////////////
	///	Constructors
	//////////////////////////////////////////////////////////////////////////
	
	public Spinner(Context context)
	{
		super(context);
	}
	public Spinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public Spinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	//////////////////////////////////////////////////////////////////////////
	///	onLayout
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		this.invalidate();
	}
	
	//////////////////////////////////////////////////////////////////////////
	///	setAnimating
	//////////////////////////////////////////////////////////////////////////
	
	public void setAnimating(boolean val)
	{
		this.animating = val;
		// Invalidating restarts the self-invalidating loop in onDraw after it has stopped; with
		// false, the loop ends after the next frame.
		this.invalidate();
	}
	
	//////////////////////////////////////////////////////////////////////////
	///	onDraw
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onDraw(Canvas canvas)
	{
		int canvas_width = this.getWidth();
		int canvas_height = this.getHeight();
		
		if(m_bitmap == null)
		{
			m_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spinner);
			m_shadow = BitmapFactory.decodeResource(getResources(), R.drawable.spinner_shadow);
		}
		
		int bitmap_width = m_bitmap.getWidth();
		int bitmap_height = m_bitmap.getHeight();
		// Half of the free space centres each bitmap: a 100 px canvas and a 60 px bitmap give an
		// offset of 20.
		int bx = canvas_width - bitmap_width;
		int by = canvas_height - bitmap_height;
		
		int shadow_width = m_shadow.getWidth();
		int shadow_height = m_shadow.getHeight();
		int sx = canvas_width - shadow_width;
		int sy = canvas_height - shadow_height;
		
		canvas.save();
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		
		canvas.drawBitmap(m_shadow, sx / 2, sy / 2, p);
		
		Matrix m = new Matrix();
		// Rotating about the bitmap's own centre before translating keeps it spinning in place
		// rather than orbiting the canvas origin.
		m.preRotate(m_angle, bitmap_width/2, bitmap_height/2);
		m.postTranslate(bx / 2, by / 2);
		canvas.drawBitmap(m_bitmap, m, p);

		canvas.restore();

		m_angle += 7;
		
		if(animating) this.invalidate();
	}
	
	//////////////////////////////////////////////////////////////////////////
	///	destroy
	//////////////////////////////////////////////////////////////////////////
	
	public void destroy()
	{
		m_bitmap = null;
		m_shadow = null;
	}
}
