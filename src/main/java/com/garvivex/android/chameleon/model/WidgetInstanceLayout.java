package com.garvivex.android.chameleon.model;

import com.garvivex.android.chameleon.model.io.DeltaModelIO;

/**
 * Where a widget instance sits on its dashboard: grid cell, size in cells, page and orientation.
 * save does nothing until setModelIO attaches an io.
 */
public class WidgetInstanceLayout
{
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public int page = 0;
	public int orientation = 0;

	private WidgetInstance widget;
	private DeltaModelIO io;

	public WidgetInstanceLayout(int x, int y, int width, int height)
	{
		this(x, y, width, height, 0);
	}

	public WidgetInstanceLayout(int x, int y, int width, int height, int orientation)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.orientation = orientation;
	}

	protected void setWidgetInstance(WidgetInstance widget)
	{
		this.widget = widget;
	}

	protected void setModelIO(DeltaModelIO io)
	{
		this.io = io;
	}

	public void save()
	{
		if (io != null)
		{
			io.WidgetInstanceLayout_onSave(widget, this);
		}
	}
}
