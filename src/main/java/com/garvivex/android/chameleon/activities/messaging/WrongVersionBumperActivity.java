/*
 * Shows the wrong-version message screen and, when its only button is pressed, opens a support web
 * page through an implicit VIEW intent and finishes itself.
 */
package com.garvivex.android.chameleon.activities.messaging;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

public class WrongVersionBumperActivity extends Activity implements WrongVersionBumperLayout.Listener {

	private WrongVersionBumperLayout view_layout; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		view_layout = new WrongVersionBumperLayout(this);
		view_layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		view_layout.setListener(this);
		
		setContentView(view_layout);
	
		
	}
	
	/**
	 * Unlike the bug-reporting screen, nothing is sent back to ChameleonActivity; the browser
	 * intent is started before finish() so the page opens as this screen closes.
	 */
	private void sendMessagingDone(){

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://vendor-site.example/support/wrongversion/"));
		this.startActivity(intent);
		
		finish();

	}
	
	@Override
	public void doneButtonClicked() {
		sendMessagingDone();
	}

}
