/*
 * Re-sends the intent that launched it to ChameleonActivity, keeping the copied action, data,
 * extras and flags, then finishes without staying on screen.
 */
package com.garvivex.android.chameleon.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.garvivex.android.utils.LayoutParamUtils;

public class IntentProxy extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout wrapper = new FrameLayout(this);
		wrapper.setLayoutParams(LayoutParamUtils.matchParent());

		Intent intent = getIntent();
		
		Intent launch_chameleon_intent = new Intent(intent);
		// The copy still names this proxy as its component; the target is cleared here and
		// setClass then points it at ChameleonActivity.
		launch_chameleon_intent.setComponent(null);
		launch_chameleon_intent.setClass(this, ChameleonActivity.class);


		
		this.startActivity(launch_chameleon_intent);
		
		this.setContentView(wrapper);
		this.finish();
	}

}
