package com.garvivex.android.chameleon.views.launcher;

import android.content.Context;
import android.view.View;

/**
 * Full-screen, transparent view laid behind an open folder. It draws nothing; the click listener
 * that ChameleonRootView sets makes it take the touches outside the folder and close it.
 */
public class FoldertouchCaptureView extends View
{
	public FoldertouchCaptureView(Context context)
	{
		super(context);
	}
}
