/*
 * Shows the bug-reporting opt-in screen with its checkbox preset from the stored preference, and
 * handles its two buttons. Done sends the checkbox state back to ChameleonActivity in a
 * beta-settings response intent and finishes. Find out more opens a support page and leaves this
 * screen open. The preference is not written here; the chosen value only travels in the intent
 * extra.
 */
package com.garvivex.android.chameleon.activities.messaging;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.activities.ChameleonActivity;

public class BugReportingSettingsActivity extends Activity implements BugReportingSettingsLayout.Listener {

	BugReportingSettingsLayout messageLayout; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Reads the preferences file named after ChameleonActivity's class;
		// Feature.ALLOW_REMOTE_BUG_TRACKING is the default when the key was never stored.
		SharedPreferences preferences = this.getSharedPreferences(ChameleonActivity.class.getName(), MODE_PRIVATE);
		boolean current_log_val = preferences.getBoolean("PREF_BETA_SETTINGS_REPORT_BUGS", Feature.ALLOW_REMOTE_BUG_TRACKING);
		
		messageLayout = new BugReportingSettingsLayout(this);
		messageLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		messageLayout.setListener(this);
		// Must come after construction, because the layout's init() checks the box by default and
		// this call replaces that with the stored value.
		messageLayout.setAllowLogging(current_log_val);
		setContentView(messageLayout);
	
		
	}
	
	private void sendMessagingDone(){

		Intent intent = new Intent(this, ChameleonActivity.class);
		intent.setAction("com.velretia.ACTION_BETASETTINGS_RESPONSE");
		intent.putExtra("com.velretia.EXTRA_BETASETTINGS_AUTOLOGGING", messageLayout.getAllowLogging());
		startActivity(intent);
		finish();

	}
	
	private void findOutMore(){
		
		
		// An implicit VIEW intent, so the system picks the app that opens the page; this activity
		// is not finished.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://vendor-site.example/support/autofeedback/"));
		this.startActivity(intent);

		
	}

	@Override
	public void doneButtonClicked() {
		sendMessagingDone();
	}

	@Override
	public void findoutmoreButtonClicked() {
		findOutMore();
	}

}
