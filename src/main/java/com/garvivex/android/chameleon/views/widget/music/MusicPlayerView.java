/*
 * Draws a bottom footer of playback controls (back, previous, play, pause, next and a collapse
 * toggle) and forwards taps to an optional Listener. Each button is built lazily by its getter
 * from a drawable scaled to MEDIUM_BUTTON_HEIGHT and is added in initLayout after the translucent
 * footer background. onLayout lays the background along the bottom edge, then positions the
 * buttons with setX/setY relative to it. Play and the hidden pause button are centred, previous
 * and next sit beside play, and back and collapse sit at the edges. Every dispatch is
 * null-checked, so taps are dropped while no listener is set.
 */
package com.garvivex.android.chameleon.views.widget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.interactive.GraphicButton;
import com.garvivex.android.chameleon.views.ChameleonGraphicButton;
import com.garvivex.android.utils.BitmapUtils;

public class MusicPlayerView extends FrameLayout
{	
	public static final int FOOTER_HEIGHT_DIP = 120;
	public static final int ALBUM_META_HEIGHT_DIP = 80;
	public static final int PADDING_DIP = 20;
	public static final int MEDIUM_BUTTON_HEIGHT_DIP = 50;
	public static final int CONTROLS_PADDING_DIP = 10;
	public static final int BUTTON_HIT_AREA_PADDING_DIP = 10;
	
	/**
	 * Dip sizes are converted to pixels once, at class initialisation; the layout math below uses
	 * only these pixel values.
	 */
	public static int FOOTER_HEIGHT = ChameleonActivity.convertFromDipToPixels(FOOTER_HEIGHT_DIP);
	public static int ALBUM_META_HEIGHT = ChameleonActivity.convertFromDipToPixels(ALBUM_META_HEIGHT_DIP);
	public static final int PADDING = ChameleonActivity.convertFromDipToPixels(PADDING_DIP);
	public static final int MEDIUM_BUTTON_HEIGHT = ChameleonActivity.convertFromDipToPixels(MEDIUM_BUTTON_HEIGHT_DIP);	
	public static final int CONTROLS_PADDING = ChameleonActivity.convertFromDipToPixels(CONTROLS_PADDING_DIP);
	public static final int BUTTON_HIT_AREA_PADDING = ChameleonActivity.convertFromDipToPixels(BUTTON_HIT_AREA_PADDING_DIP);
	
	private Bitmap backBitmap;
	private GraphicButton backButton;

	private Bitmap previousBitmap;
	private GraphicButton previousButton;
	
	private Bitmap playBitmap;
	private GraphicButton playButton;
	
	private Bitmap pauseBitmap;
	private GraphicButton pauseButton;
	
	private Bitmap nextBitmap;
	private GraphicButton nextButton;
	
	private View playerBarBg = null;
	
	private Bitmap collapseAlbumViewBitmapDown;
	private Bitmap collapseAlbumViewBitmapUp;
	private ChameleonGraphicButton collapseAlbumViewButton;
	
	/**
	 * Static, so it is shared by every instance and given to each GraphicButton as its background.
	 */
	private static int viewBackgroundColour = Color.TRANSPARENT;

	/**
	 * setListener replaces this field rather than adding to it, so only one listener receives
	 * events.
	 */
	protected Listener listener = null;

	public MusicPlayerView(Context context) 
	{
		super(context);
		initLayout();
	}

	public MusicPlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLayout();
	}

	public MusicPlayerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initLayout();
	}
	
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}
	
	protected void dispathOnBack()
	{
		if(listener != null)
		{
			listener.onBack();
		}
	}
	
	protected void dispathOnPrevious()
	{
		if(listener != null)
		{
			listener.onPrevious();
		}
	}
	
	protected void dispathOnNext()
	{
		if(listener != null)
		{
			listener.onNext();
		}
	}
	
	protected void dispathOnPlayPause()
	{
		if(listener != null)
		{
			listener.onPlayPause();
		}
	}
	
	
	protected void initLayout()
	{
		// The background goes first so that the buttons added after it draw on top of it in the
		// FrameLayout.
		addView(getPlayerControlsBgView());
		addView(getBackButton());
		addView(getPreviousButton());
		addView(getPlayButton());
		addView(getPauseButton());
		addView(getNextButton());
		addView(getCollapseAlbumViewButton());
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		super.onLayout(changed, l, t, r, b);
		
		int width = (r - l);
		int height = (b - t);
		
		// BACKGROUND
		getPlayerControlsBgView().layout(0, height - FOOTER_HEIGHT, width, height);
		
		
		int centerX = Math.round(width * 0.5f);
		// Centres a button's height plus one hit padding within the footer, using the top just set
		// by the background's layout call. A 120 px footer with 50 px buttons and 10 px padding
		// gives a top 30 px below the footer's top.
		int controlsTop = Math.round(getPlayerControlsBgView().getTop() + ((getPlayerControlsBgView().getHeight() - MEDIUM_BUTTON_HEIGHT - BUTTON_HIT_AREA_PADDING) * 0.5f));
		
		// Play is centred on the footer's width, and pause gets the same position, so the two
		// overlap exactly.
		int playLeft = Math.round((getPlayerControlsBgView().getWidth() - getPlayButton().getWidth()) * 0.5f);
		getPlayButton().setX(playLeft);
		getPlayButton().setY(controlsTop);
		
		// DO THE SAME FOR PAUSE
		int pauseLeft = Math.round((getPlayerControlsBgView().getWidth() - getPauseButton().getWidth()) * 0.5f);
		getPauseButton().setX(pauseLeft);
		getPauseButton().setY(controlsTop);
		
		// CHECK THAT THE CONTROLS AREN'T RUNNING OVER,
		// REDUCING THE SPACING ON NARROW WINDOWS
		int controlsPadding = CONTROLS_PADDING;
		// testMaxWidth starting at 0 forces at least one pass. Because && binds tighter than ||,
		// later passes continue only while the total exceeds getWidth() and maxCount is at most
		// CONTROLS_PADDING, which allows at most CONTROLS_PADDING + 1 passes.
		int testMaxWidth = 0;
		int maxCount = 0;
		
		while(testMaxWidth == 0 || (testMaxWidth > getWidth()) && maxCount <= CONTROLS_PADDING)
		{
			// Each pass lowers the padding by one pixel and sums five button widths plus six gaps;
			// pause is left out because it sits over play. Widths totalling 350 px in a 400 px
			// view give 350 + 9*6 = 404 on the first pass and 350 + 8*6 = 398 on the second, so a
			// padding of 8 is used.
			maxCount++;
			controlsPadding--;
			int requiredWidth = 0;
			requiredWidth += getBackButton().getWidth() + getPreviousButton().getWidth() + getPlayButton().getWidth() + 
					getNextButton().getWidth() + getCollapseAlbumViewButton().getWidth();
			
			requiredWidth += controlsPadding * 6;
			
			testMaxWidth = requiredWidth;
		}
		
		// LAYOUT LEFT
		int lastLeft = playLeft - getPreviousButton().getWidth() - controlsPadding;
		
		// Previous ends one padding left of play, and next starts one padding right of play's
		// right edge.
		getPreviousButton().setX(lastLeft);
		getPreviousButton().setY(controlsTop);
		
		//LAYOUT RIGHT
		lastLeft = getPlayButton().getWidth() + playLeft + controlsPadding;
				
		getNextButton().setX(lastLeft);
		getNextButton().setY(controlsTop);	
		
		// PLACE TO LEFT
		lastLeft = 0 + controlsPadding;
		// Back and collapse sit against the left and right edges of the view, inset by the same
		// padding.
		getBackButton().setX(lastLeft);
		getBackButton().setY(controlsTop);
		
		// PLACE TO RIGHT
		lastLeft = width - getCollapseAlbumViewButton().getWidth() - controlsPadding;
		getCollapseAlbumViewButton().setX(lastLeft);
		getCollapseAlbumViewButton().setY(controlsTop);
	}
	
	/**
	 * Created once; the alpha of 128 makes the black footer half transparent.
	 */
	protected View getPlayerControlsBgView() 
	{
		if(playerBarBg == null)
		{
			playerBarBg = new View(getContext());
			playerBarBg.setBackgroundColor(Color.argb(128, 0, 0, 0));
		}
		
		return playerBarBg;
	}
	
	protected ChameleonGraphicButton getCollapseAlbumViewButton()
	{
		if(collapseAlbumViewButton == null)
		{
			// Both arrows are scaled to the button height, and the down arrow's size alone sets
			// the layout size for both states.
			collapseAlbumViewBitmapDown = BitmapUtils.getBitmapScaledToHeight(Resources.getBitmap(R.drawable.music_arrowdown), MEDIUM_BUTTON_HEIGHT);
			collapseAlbumViewBitmapUp = BitmapUtils.getBitmapScaledToHeight(Resources.getBitmap(R.drawable.music_arrowup), MEDIUM_BUTTON_HEIGHT);
			collapseAlbumViewButton = new ChameleonGraphicButton(getContext());
			collapseAlbumViewButton.setLayoutParams(new FrameLayout.LayoutParams(collapseAlbumViewBitmapDown.getWidth() + (BUTTON_HIT_AREA_PADDING*2), collapseAlbumViewBitmapDown.getHeight() + (BUTTON_HIT_AREA_PADDING*2)));
			collapseAlbumViewButton.setImageBitmaps(collapseAlbumViewBitmapDown, collapseAlbumViewBitmapUp, collapseAlbumViewBitmapDown);
			collapseAlbumViewButton.setIsToggle(false);
			  
			collapseAlbumViewButton.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					// Passes the negation of isToggled() to setIsToggle, then reads isToggled()
					// back for the selected state and for the value sent to the listener.
					collapseAlbumViewButton.setIsToggle(collapseAlbumViewButton.isToggled() == false);
					collapseAlbumViewButton.setSelectedState(collapseAlbumViewButton.isToggled());
					collapseAlbumView(collapseAlbumViewButton.isToggled());
				}
			});
		}
		
		return collapseAlbumViewButton;
	}
	
	/**
	 * Only forwards to dispatchOnCollapse; because the method is protected, a subclass can
	 * override it to act before notifying the listener or instead of notifying it.
	 */
	protected void collapseAlbumView(boolean towardsCollapse)
	{
		dispatchOnCollapse(towardsCollapse);
	}
	
	protected void dispatchOnCollapse(boolean towardsCollapsed)
	{
		if(listener != null)
		{
			listener.onCollapseToggle(towardsCollapsed);
		}
	}
	
	protected GraphicButton getBackButton()
	{
		if(backButton == null)
		{
			backBitmap = BitmapUtils.getBitmapScaledToHeight(Resources.getBitmap(R.drawable.music_button_back), MEDIUM_BUTTON_HEIGHT);
				
			backButton = new GraphicButton(getContext());
			backButton.setBackgroundColor(viewBackgroundColour);
			// The layout size is the scaled bitmap plus BUTTON_HIT_AREA_PADDING on each side,
			// which widens the touch area, while the graphic target size stays at the bitmap's own
			// size; the other buttons repeat this pattern.
			backButton.setLayoutParams(new FrameLayout.LayoutParams(backBitmap.getWidth() + (BUTTON_HIT_AREA_PADDING * 2), backBitmap.getHeight() + (BUTTON_HIT_AREA_PADDING * 2)));
			backButton.setGraphicTargetSize(backBitmap.getWidth(), backBitmap.getHeight());
			backButton.setColourStates(backBitmap, Color.WHITE, 0xFF3399CC, 0x40808080);
			backButton.setOnClickListener(new OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					dispathOnBack();
				}
			});
		}
		
		return backButton;
	}
	
	protected GraphicButton getPreviousButton()
	{
		if(previousButton == null)
		{		
			previousBitmap = BitmapUtils.getBitmapScaledToHeight(Resources.getBitmap(R.drawable.music_button_previous), MEDIUM_BUTTON_HEIGHT);
				
			previousButton = new GraphicButton(getContext());
			previousButton.setBackgroundColor(viewBackgroundColour);
			previousButton.setLayoutParams(new FrameLayout.LayoutParams(previousBitmap.getWidth() + (BUTTON_HIT_AREA_PADDING * 2), previousBitmap.getHeight() + (BUTTON_HIT_AREA_PADDING * 2)));
			previousButton.setGraphicTargetSize(previousBitmap.getWidth(), previousBitmap.getHeight());
			previousButton.setColourStates(previousBitmap, Color.WHITE, 0xFF3399CC, 0x40808080);
			previousButton.setOnClickListener(new OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					dispathOnPrevious();
				}
			});
		}
		
		return previousButton;
	}
	
	protected GraphicButton getNextButton()
	{
		if(nextButton == null)
		{		
			nextBitmap = BitmapUtils.getBitmapScaledToHeight(Resources.getBitmap(R.drawable.music_button_next), MEDIUM_BUTTON_HEIGHT);
				
			nextButton = new GraphicButton(getContext());
			nextButton.setBackgroundColor(viewBackgroundColour);
			nextButton.setLayoutParams(new FrameLayout.LayoutParams(nextBitmap.getWidth() + (BUTTON_HIT_AREA_PADDING * 2), nextBitmap.getHeight() + (BUTTON_HIT_AREA_PADDING * 2)));
			nextButton.setGraphicTargetSize(nextBitmap.getWidth(), nextBitmap.getHeight());
			nextButton.setColourStates(nextBitmap, Color.WHITE, 0xFF3399CC, 0x40808080);
			nextButton.setOnClickListener(new OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					dispathOnNext();
				}
			});
		}					
		
		return nextButton;
	}
	
	
	protected GraphicButton getPlayButton()
	{
		if(playButton == null)
		{
			playBitmap = BitmapUtils.getBitmapScaledToHeight(Resources.getBitmap(R.drawable.music_button_play), MEDIUM_BUTTON_HEIGHT);
				
			playButton = new GraphicButton(getContext());
			playButton.setBackgroundColor(viewBackgroundColour);
			playButton.setLayoutParams(new FrameLayout.LayoutParams(playBitmap.getWidth() + (BUTTON_HIT_AREA_PADDING * 2), playBitmap.getHeight() + (BUTTON_HIT_AREA_PADDING * 2)));
			playButton.setGraphicTargetSize(playBitmap.getWidth(), playBitmap.getHeight());
			playButton.setColourStates(playBitmap, Color.WHITE, 0xFF3399CC, 0x40808080);
			playButton.setOnClickListener(new OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					// Notifies the listener first, then calls fakeTouch on the hidden pause
					// button, which sits in the same spot.
					dispathOnPlayPause();
					
					getPauseButton().fakeTouch();
				}
			});
		}
		
		return playButton;
	}
	
	protected GraphicButton getPauseButton()
	{
		if(pauseButton == null)
		{		
			pauseBitmap = BitmapUtils.getBitmapScaledToHeight(Resources.getBitmap(R.drawable.music_button_pause), MEDIUM_BUTTON_HEIGHT);
				
			pauseButton = new GraphicButton(getContext());
			// Pause starts with touch disabled and alpha 0, so it is invisible even though it lies
			// over play, and it has no click listener of its own.
			pauseButton.setTouchEnabled(false);
			pauseButton.setAlpha(0f);
			pauseButton.setBackgroundColor(viewBackgroundColour);
			pauseButton.setLayoutParams(new FrameLayout.LayoutParams(pauseBitmap.getWidth() + (BUTTON_HIT_AREA_PADDING * 2), pauseBitmap.getHeight() + (BUTTON_HIT_AREA_PADDING * 2)));
			pauseButton.setGraphicTargetSize(pauseBitmap.getWidth(), pauseBitmap.getHeight());
			pauseButton.setColourStates(pauseBitmap, Color.WHITE, 0xFF3399CC, 0x40808080);
			
		}
		
		return pauseButton;
	}	
	
	/**
	 * Builds a single-line, end-ellipsized, vertically centred label. A bold label gets the
	 * regular Roboto weight and any other label the thin one, both loaded through Typefaces.
	 */
	protected TextView getStyledTextView(float textSize, int colour, boolean isBold)
	{
		TextView view = new TextView(getContext());
		view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		view.setTextSize(textSize);
		view.setTextColor(colour);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setMaxLines(1);
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setSingleLine(true);
		
		Typeface typeface = null;
		
		if(isBold)
		{
			typeface = Typefaces.get("roboto/roboto-regular.ttf", getContext());
		}
		else
		{
			typeface = Typefaces.get("roboto/roboto-thin.ttf", getContext());
		}
		
		view.setTypeface(typeface);
		
		return view;
	}
	
	/**
	 * Callbacks for the footer; onCollapseToggle receives the toggle state read back from the
	 * collapse button after each tap.
	 */
	public interface Listener
	{
		public void onBack();
		public void onPrevious();
		public void onPlayPause();
		public void onNext();
		public void onCollapseToggle(boolean isCollapsed);
	}
}
