/*
 * Builds in code a centered vertical screen with a logo, a message and one continue button, and
 * passes that button's clicks to a Listener. Every constructor calls init(), so the views exist
 * right after construction. Clicks that arrive before setListener is called, or while the listener
 * is null, are ignored. The layout matches the bug-reporting settings layout, without the checkbox
 * and the second button.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velretia.R;

public class WrongVersionBumperLayout extends FrameLayout {

	public static interface Listener {
		public abstract void doneButtonClicked();
	}
	
	
	private Listener listener;

	public void setListener(Listener l) {
		listener = l;
	}

	private LinearLayout m_container;
	
	
	
	public WrongVersionBumperLayout(Context context) {
		super(context);
		init();
	}

	public WrongVersionBumperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WrongVersionBumperLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {

		// The density turns the dp margins and paddings into pixels, and the int casts truncate:
		// for example, at density 3.0 the 30 dp padding becomes 90 px.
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
		title.setText(this.getResources().getString(R.string.messaging_wrongversion_message));
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setLayoutParams(lpTitle);
		title.setPadding((int)(px2dp*30), 0, (int)(px2dp*30), (int)(px2dp*30));

		m_container.addView(title);
		
		Button done = new Button(getContext());
		// Unlike the message above, this label is a fixed string, not a string resource.
		done.setText("Continue");
		FrameLayout.LayoutParams donParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		done.setLayoutParams(donParams);
		
		done.setOnClickListener(doneClick);
		
		// The button is a direct child of the vertical container, so the container's CENTER
		// gravity places it centered below the message.
		m_container.addView(done);
		addView(m_container);		
		
	}

	/**
	 * Initialized before the constructor body calls init(), so the button is given a non-null
	 * click listener.
	 */
	protected View.OnClickListener doneClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			dispatchDoneClicked();
		}
	};

	/**
	 * The click is passed on only when a listener has been set.
	 */
	private void dispatchDoneClicked(){
		if (listener != null) {
			listener.doneButtonClicked();
		}		

	}
}
