package com.garvivex.android.chameleon.activities;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the name bubbles of the shout-outs screen. Each bubble fills the whole layout and draws
 * its circle at its own centre point. The listener hears when the layout has a size to fill.
 */
public class BubblesLayout extends FrameLayout
{
	private Listener listener = null;

	public BubblesLayout(Context context)
	{
		super(context);
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Posted, so the bubbles are added after this layout pass rather than during it.
		if (listener != null && w > 0 && h > 0)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onBubblesLayoutReady();
				}
			});
		}
	}

	public interface Listener
	{
		void onBubblesLayoutReady();
	}
}
