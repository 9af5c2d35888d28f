/*
 * Forwards a shared or viewed image to ChameleonActivity as an ACTION_SEND intent and then
 * finishes, so this activity only relays. A SEND intent with EXTRA_STREAM passes that stream URI
 * on as an extra, and a VIEW intent with a data URI passes it on as data. Any other intent starts
 * nothing.
 */
package com.garvivex.android.chameleon.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.garvivex.android.utils.LayoutParamUtils;

public class ChameleonWallpaperActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		FrameLayout wrapper = new FrameLayout(this);
		wrapper.setLayoutParams(LayoutParamUtils.matchParent());
		
		Intent intent = getIntent();
		
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		
		if(Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)){
			
			Uri image_uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			
			Intent launch_chameleon_intent = new Intent(this, ChameleonActivity.class);
			launch_chameleon_intent.setAction(Intent.ACTION_SEND);
			launch_chameleon_intent.putExtra(Intent.EXTRA_STREAM, image_uri);
			this.startActivity(launch_chameleon_intent);

			
		} else if(Intent.ACTION_VIEW.equals(action) && intent.getData() != null){
			
			// Both branches send ACTION_SEND. Here, though, the viewed URI travels through setData
			// rather than EXTRA_STREAM, so ChameleonActivity sees it through getData().
			Intent launch_chameleon_intent = new Intent(this, ChameleonActivity.class);
			launch_chameleon_intent.setAction(Intent.ACTION_SEND);
			launch_chameleon_intent.setData(intent.getData());
			this.startActivity(launch_chameleon_intent);
			
		}		
		
		this.setContentView(wrapper);
		this.finish();
		
	}
	
}
