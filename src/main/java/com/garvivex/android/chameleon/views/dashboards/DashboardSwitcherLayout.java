/*
 * Hosts one full-size transition cover view and animates it between covering the whole layout and
 * a zero-height line across the vertical middle. onLayout keeps the cover at full size and,
 * whenever the bounds change, recomputes the two rectangles the animation runs between.
 * transitionIn collapses the cover and schedules a runnable on the handler 100 ms after the
 * cover's reported duration; transitionOut plays the opposite direction. Both rectangles stay all
 * zero until a layout pass with changed bounds, so transitions need a completed layout first.
 */
package com.garvivex.android.chameleon.views.dashboards;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.widget.FrameLayout;

public class DashboardSwitcherLayout extends FrameLayout{

	
	private Listener listener;
	private ProgressDialog dialog;


	public void setListener(Listener value){
		this.listener = value;
	}
	
	private void dispatch(){
		if(listener != null){
		
		}
	}

	public DashboardSwitcherLayout(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		transitionCoverStartRect = new RectF();
		transitionCoverFinishRect = new RectF();
		// The no-argument Handler binds to the looper of the thread building the view, so posted
		// runnables run on that thread.
		handler = new Handler();
		transitionCover = new DashboardSelectorLayout.TransitionCoverView(getContext());
		this.addView(transitionCover);
	}
	
	private DashboardSelectorLayout.TransitionCoverView transitionCover;

	private RectF transitionCoverStartRect;
	private RectF transitionCoverFinishRect;
	private Handler handler;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		// Rounds half the height to a whole pixel, e.g. a height of 801 gives 401.
		int height_midpoint = Math.round((float)height * 0.5f);
		
		// The cover is laid out on every pass, not only when the bounds change, so it always fills
		// the layout.
		transitionCover.layout(0, 0, width, height);
		
		if(changed){
			transitionCoverStartRect.left = 0;
			transitionCoverStartRect.right = width;
			transitionCoverStartRect.top = 0;
			transitionCoverStartRect.bottom = height;
			
			// the cover collapses to a zero-height line at the vertical middle
			transitionCoverFinishRect.left = 0;
			transitionCoverFinishRect.top = height_midpoint;
			transitionCoverFinishRect.right = width;
			transitionCoverFinishRect.bottom = height_midpoint;

		}
		
	}
	
	private Runnable showLoadingPromptRunnable = new Runnable(){
		public void run(){
		}
	};
	
	public long transitionIn(){
		final long duration = transitionCover.transitionFromTo(transitionCoverStartRect, transitionCoverFinishRect);
		// A 300 ms transition makes the runnable fire at 400 ms, just after the cover finishes.
		handler.postDelayed(showLoadingPromptRunnable, duration + 100);
		return duration;
	}
	
	public long transitionOut(){
		final long duration = transitionCover.transitionFromTo(transitionCoverFinishRect, transitionCoverStartRect);		
		return duration;
	}

	public void destroy(){
		this.listener = null;
		this.removeAllViews();
		this.transitionCover = null;
	}

	public static interface Listener{

	}
}
