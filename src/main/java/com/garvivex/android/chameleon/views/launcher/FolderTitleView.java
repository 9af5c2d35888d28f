/*
 * Draws one line of text straight onto a plain View, left-aligned and vertically centred with help
 * from TextPaintUtils. Each setter only stores its value and calls invalidate, so the change shows
 * up on the next onDraw. The Paint is created on the first draw and then reconfigured from the
 * stored fields on every draw.
 */
package com.garvivex.android.chameleon.views.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.garvivex.android.utils.TextPaintUtils;

public class FolderTitleView extends View
{
	public FolderTitleView(Context context) {
		super(context);
	}

	public FolderTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FolderTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	private String text = "";
	private Paint text_paint;
	private int textcolor = Color.BLACK;
	/**
	 * Passed straight to Paint.setTextSize, so the value is in pixels, not scaled points.
	 */
	private float textsize = 12;
	/**
	 * Stays null until setTypeface is called, and Paint.setTypeface(null) then uses the default
	 * typeface.
	 */
	private Typeface typeface;

	public void setText( String value )
	{
		text = value;
		invalidate();
	}
	public void setTextColor( int value )
	{
		textcolor = value;
		invalidate();
	}
	public void setTextSize( float value )
	{
		textsize = value;
		invalidate();
	}
	public void setTypeface( Typeface value )
	{
		typeface = value;
		invalidate();
	}
	/**
	 * The gravity argument is not stored and onDraw always left-aligns, so this call only triggers
	 * a redraw.
	 */
	public void setGravity( int gravity )
	{
		invalidate();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override 
	public void onDraw( Canvas canvas )
	{
		final int width = getWidth();
		final int height = getHeight();
		
		// The Paint is created lazily once and reused, so no object is allocated on later draws.
		if( text_paint == null ) { text_paint = new Paint( Paint.ANTI_ALIAS_FLAG ); }
		
		float text_x_position = 0;
		float text_y_position;
		
		// All attributes are applied again on every draw because the setters only update fields
		// and never touch the Paint.
		text_paint.setTextSize( textsize );
		text_paint.setColor( textcolor );
		text_paint.setTypeface( typeface );
		text_paint.setTextAlign( Paint.Align.LEFT );
		
		int half_width = width / 2;
		float half_height = height * 0.5f;
		
		float text_width = text_paint.measureText( text );
		float text_descent = text_paint.ascent();
		
		// Text is left-aligned and vertically centred
		text_x_position = 0;
		// The result is used as the baseline y for drawText, worked out from the view's half
		// height so the text sits around the vertical middle.
		text_y_position = TextPaintUtils.getAlignCenter( text_paint, half_height );
		
		canvas.drawColor( 0x00000000 );
		canvas.drawText( text, text_x_position, text_y_position, text_paint );
	}
}
