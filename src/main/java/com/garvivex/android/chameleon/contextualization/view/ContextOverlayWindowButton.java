/*
 * Draws one overlay window button: a background drawable stretched to the view's bounds, with its
 * white label centred over it. The button type is only stored, for callers to read back.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView.WindowButton;

public class ContextOverlayWindowButton extends View {
	
	public static final float TEXT_SIZE_DIP = 22;
	public static final float TEXT_SIZE_PHONE_DIP = 16;
	
	public static float TEXT_SIZE;
	
	/**
	 * Shared by every instance and created by the first one, so its text size is whatever
	 * TEXT_SIZE held at that moment. Later changes to TEXT_SIZE do not reach it.
	 */
	private static Paint title_paint;
	private String label = "";
	private Drawable button_bg;
	
	private WindowButton button_type;
	
	public void destroy() {
	    if(button_bg != null) {
	        button_bg = null;
	    }
	}
	
	public void setButtonType(WindowButton type) {
		button_type = type;
	}
	
	public WindowButton getButtonType() {
		return button_type;
	}
	
	public ContextOverlayWindowButton(Context context) {
		super(context);
		initLayout();
	}
		
	public ContextOverlayWindowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}
		
	public ContextOverlayWindowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}
	
	private void initLayout() {
		if(title_paint==null) {
			title_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			title_paint.setTypeface(Typefaces.get("roboto/roboto-regular.ttf",getContext()));
			title_paint.setColor(Color.WHITE);
			title_paint.setTextSize(TEXT_SIZE);
		}
		
		// Loaded per instance on construction. destroy drops it, so the button must not be drawn
		// after destroy.
		if(button_bg == null) {
			button_bg = Resources.getDrawable(getContext(), R.drawable.overlay_window_button);
		}
	}
	
	public void setText(String label) {
		this.label = label;
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		
		button_bg.setBounds(0, 0, width, height);
		button_bg.draw(canvas);
		
		float title_height = title_paint.ascent()*-1;
		float title_width = title_paint.measureText(label);
		// Centres the label. Example with width 201, height 60, text width 80 and ascent -20: x is
		// 100-40=60, using integer halving of the width, and the baseline is 30+10=40.
		canvas.drawText(label, width/2-title_width/2, height/2 + title_height/2, title_paint);
		
		
	}

}
