/*
 * Overlay window with its own log tag; each of the three constructors forwards its arguments
 * unchanged to the matching OverlayWindow constructor.
 */
package com.garvivex.android.chameleon.views.window;

import android.content.Context;
import android.util.AttributeSet;

public class OAuthWindow extends OverlayWindow {
	public static final String TAG = "ChameleonDebug.OAuthWindow";
	
	public OAuthWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OAuthWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public OAuthWindow(Context context) {
		super(context);
		
	}

}
