/*
 * Consumes every touch that lands on it, so touches within its bounds do not reach views beneath.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class TouchBlocker extends View
{
	public TouchBlocker(Context context)
	{
		super(context);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	return true;
    }
}
