/*
 * Stacks a square album-art view, a half-transparent black header strip and a title/subtitle view
 * inside a full-size FrameLayout. Their getters create the three children lazily, and initLayout
 * adds them in that order, so the header and text draw over the art. onLayout sizes the art to a
 * height-by-height square centred horizontally. It then spans the header across the same columns
 * at the top and places the text inside the header.
 */
package com.garvivex.android.chameleon.views.widget.music;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.utils.BitmapSwitchingView;

public class MusicPlayerCoversLayout extends FrameLayout
{
	public static final int META_HEADER_HEIGHT_DIP = 100;
	public static final int PADDING_DIP = 20;

	/**
	 * Static finals, so each is converted from dip to pixels once, when the class is initialised.
	 */
	public static final int META_HEADER_HEIGHT = ChameleonActivity.convertFromDipToPixels(META_HEADER_HEIGHT_DIP);
	public static final int PADDING = ChameleonActivity.convertFromDipToPixels(PADDING_DIP);
	
	private View albumMetaBg = null;
	private TitleSubtitleView albumMetaView = null;
	private BitmapSwitchingView albumArtBitmapView = null;

	public MusicPlayerCoversLayout(Context context) 
	{
		super(context);
		initLayout();
	}

	public MusicPlayerCoversLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLayout();
	}

	public MusicPlayerCoversLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initLayout();
	}
	
	protected void initLayout()
	{
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));	
	
		addView(getAlbumArtBitmapView());
		addView(getAlbumMetaBg());
		addView(getAlbumMetaView());
	}
	
	protected BitmapSwitchingView getAlbumArtBitmapView()
	{
		if(albumArtBitmapView == null)
		{
			albumArtBitmapView = new BitmapSwitchingView(getContext());
		}
		
		return albumArtBitmapView;
	}
	
	protected View getAlbumMetaBg()
	{
		if(albumMetaBg == null)
		{
			albumMetaBg = new View(getContext());
			albumMetaBg.setBackgroundColor(Color.argb(128, 0, 0, 0));
		}
		
		return albumMetaBg;
	}
	
	protected TitleSubtitleView getAlbumMetaView() 
	{
		if(albumMetaView == null)
		{
			albumMetaView = new TitleSubtitleView(getContext());
		}
		
		return albumMetaView;
	}
	
	/**
	 * The indexOfChild checks make this method and addViewIfRemoved idempotent: removing an absent
	 * child or adding a present one does nothing, and null is ignored.
	 */
	protected void removeViewIfAdded(View view)
	{
		if(view != null && indexOfChild(view) != -1)
		{
			removeView(view);		
		}
	}
	
	protected void addViewIfRemoved(View view)
	{
		if(view != null && indexOfChild(view) == -1)
		{
			addView(view);		
		}
	}
	
	
	/**
	 * Unlike the getters, this returns a new, uncached view on every call, with a dark grey
	 * background.
	 */
	protected BitmapSwitchingView getNewBitmapView() 
	{
		BitmapSwitchingView newView = new BitmapSwitchingView(getContext());
		
		newView.setBackgroundColor(Color.DKGRAY);

		return newView;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		super.onLayout(changed, l, t, r, b);	
		int width = (r - l);
		int height = (b - t);
		
		int centerArtViewWidth = height;
		int centerArtViewHeight = height;
		
		// width / 2 is integer division before the round, so odd widths round down; a width of
		// 1000 and height of 600 give a centre of 500 and art from 200 to 800.
		int centerViewLeft = Math.round(width / 2);
		
		int centerArtViewLeft = centerViewLeft - Math.round(centerArtViewWidth / 2);
		int centerArtViewRight = centerViewLeft + Math.round(centerArtViewWidth / 2);
		
		getAlbumArtBitmapView().setLayoutParams(new FrameLayout.LayoutParams(centerArtViewWidth, centerArtViewHeight));
		getAlbumArtBitmapView().layout(centerArtViewLeft, 0, centerArtViewRight, height);
		
		getAlbumMetaBg().layout(centerArtViewLeft, 0, centerArtViewRight, META_HEADER_HEIGHT);
		
		// VERY TODGY, IDEALLY WE NEED A WRAPPER FOR THE META VIEW SO WE CAN ANCHOR AND SIZE CORRECTLY
		// BUT THIS IS SIMPLER FOR NOW
		float metaPadding = getAlbumMetaBg().getHeight() - (META_HEADER_HEIGHT * 0.5f);
		// getHeight() reads the header size set by the layout call just above. With a
		// META_HEADER_HEIGHT of 100 px the padding is (100 - 50) * 0.5 = 25, so the text runs from
		// 25 down to 100, indented by PADDING.
		metaPadding *= 0.5f;
		int metaTop = Math.round(0 + metaPadding);
		
		getAlbumMetaView().layout(centerArtViewLeft + PADDING, metaTop, centerArtViewRight, META_HEADER_HEIGHT);
	}
}
