package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the test screen's sensor panels: a layout whose log lines go to the logs view.
 */
public class BaseView extends LinearLayout
{
	private IOutputView logsView = null;

	public BaseView(Context context)
	{
		super(context);
	}

	public BaseView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BaseView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setLogsView(IOutputView view)
	{
		logsView = view;
	}

	/**
	 * Lines logged before setLogsView (e.g. from a subclass's init) have nowhere to go and are
	 * dropped.
	 */
	protected void log(String text)
	{
		if(logsView != null)
		{
			logsView.addText(text);
		}
	}
}
