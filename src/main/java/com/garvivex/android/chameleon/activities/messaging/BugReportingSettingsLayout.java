/*
 * Builds in code a centered vertical screen with a logo, a message, an allow-logging checkbox and
 * a row of two buttons, and passes button clicks to one Listener. Every constructor runs init(),
 * so the child views exist before any caller can read or set the checkbox. The owning activity
 * reads and writes the checkbox through getAllowLogging and setAllowLogging. It gets clicks once
 * setListener has been called; clicks before that are ignored.
 */
package com.garvivex.android.chameleon.activities.messaging;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velretia.R;

public class BugReportingSettingsLayout extends FrameLayout {

	public static interface Listener {
		public abstract void doneButtonClicked();
		public abstract void findoutmoreButtonClicked();
	}
	
	
	/**
	 * Only the most recently set listener gets clicks; while it is null, clicks are ignored.
	 */
	Listener listener;

	public void setListener(Listener l) {
		listener = l;
	}

	LinearLayout m_container;
	
	/**
	 * Kept as a field because getAllowLogging and setAllowLogging read and write it after init().
	 */
	private CheckBox allow_debugging;
	
	
	public BugReportingSettingsLayout(Context context) {
		super(context);
		init();
	}

	public BugReportingSettingsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BugReportingSettingsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {

		// The display density turns the dp values below into pixels, and the (int) casts truncate:
		// for example, 30 dp at density 1.5 gives 45 px, and 10 dp at 1.33 gives 13 px.
		float px2dp = getResources().getDisplayMetrics().density;

		m_container = new LinearLayout(getContext());
		m_container.setOrientation(LinearLayout.VERTICAL);

		m_container.setGravity(Gravity.CENTER);

		m_container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		
		LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpLogo.setMargins(0, 0, 0, (int) (px2dp * 20));
		ImageView logo = new ImageView(getContext());
		logo.setImageResource(R.drawable.verify_logo);
		logo.setLayoutParams(lpLogo);
		m_container.addView(logo);

		LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpTitle.setMargins(0, 0, 0, (int) (px2dp * 10));
		
		TextView title = new TextView(getContext());
		title.setBackgroundColor(255);
		title.setTextColor(Color.argb(255, 220, 220, 220));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		title.setText(this.getResources().getString(R.string.messaging_bugtrackingsettings_message));
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setLayoutParams(lpTitle);
		// The side and bottom padding inset the centered message, and the bottom padding adds to
		// the 10 dp bottom margin set above.
		title.setPadding((int)(px2dp*30), 0, (int)(px2dp*30), (int)(px2dp*30));

		m_container.addView(title);

		allow_debugging = new CheckBox(getContext());
		allow_debugging.setText(this.getResources().getString(R.string.messaging_bugtrackingsettings_checkbox_label));
		allow_debugging.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		LinearLayout.LayoutParams allow_debugging_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		allow_debugging_params.setMargins(0, 0, 0, (int)(px2dp * 30));
		
		allow_debugging.setLayoutParams(allow_debugging_params);
		// Checked by default; the hosting activity overrides this through setAllowLogging with the
		// stored preference.
		allow_debugging.setChecked(true);

		m_container.addView(allow_debugging);
		
		LinearLayout buttons_layout = new LinearLayout(getContext());
		buttons_layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// CENTER gravity centers the two buttons within the full-width row.
		buttons_layout.setGravity(Gravity.CENTER);

		Button findoutmore = new Button(getContext());
		findoutmore.setText(this.getResources().getString(R.string.messaging_bugtrackingsettings_findoutmore_button_label));
		FrameLayout.LayoutParams findoutmoreParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		findoutmore.setLayoutParams(findoutmoreParams);
		
		findoutmore.setOnClickListener(findoutmoreClick);
		buttons_layout.addView(findoutmore);
		
		Button done = new Button(getContext());
		done.setText(this.getResources().getString(R.string.messaging_bugtrackingsettings_done_button_label));
		FrameLayout.LayoutParams donParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		done.setLayoutParams(donParams);
		
		done.setOnClickListener(doneClick);
		buttons_layout.addView(done);
		
		m_container.addView(buttons_layout);
		
		
		
		// Only the vertical container is a direct child of this FrameLayout; every other view is
		// nested inside it.
		addView(m_container);		
		
	}

	/**
	 * Returns false only if the checkbox was never created; since every constructor runs init(),
	 * after construction it reports the box's current state.
	 */
	public boolean getAllowLogging(){
		boolean r = false;
		if(allow_debugging != null){ r = allow_debugging.isChecked(); }
		return r;
	}

	/**
	 * Does nothing if the checkbox has not been created.
	 */
	public void setAllowLogging(boolean value){
		if(allow_debugging != null){ allow_debugging.setChecked(value); }
	}

	
	/**
	 * Field initializers run after super() and before the rest of the constructor, so this
	 * listener already exists when init() attaches it to the done button.
	 */
	protected View.OnClickListener doneClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			dispatchDoneClicked();
		}
	};

	/**
	 * Forwards the click only when a listener is set.
	 */
	private void dispatchDoneClicked(){
		if (listener != null) {
			listener.doneButtonClicked();
		}		

	}
	
	protected View.OnClickListener findoutmoreClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			dispatchFindOutMoreClicked();
		}
	};

	/**
	 * Same rule as the done button: the click is dropped when no listener is set.
	 */
	private void dispatchFindOutMoreClicked(){
		if (listener != null) {
			listener.findoutmoreButtonClicked();
		}		

	}	
	 
}
