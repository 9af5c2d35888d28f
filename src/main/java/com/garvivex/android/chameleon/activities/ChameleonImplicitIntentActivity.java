/*
 * Turns an incoming view intent into an explicit intent for ChameleonActivity, picking the action
 * from the data URI's authority and last path segment, then closes itself. An authority of
 * "install" always yields an install-widget request that carries the url query parameter. The
 * vendor host yields an install request only for a last segment of "install" with an absolute url,
 * and an auth response for any other segment. Any other authority yields an auth response.
 */
package com.garvivex.android.chameleon.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.garvivex.android.utils.LayoutParamUtils;

public class ChameleonImplicitIntentActivity extends Activity {
	
	public static final String TAG = "ChameleonDebug.ChameleonImplicitIntentActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		FrameLayout wrapper = new FrameLayout(this);
		wrapper.setLayoutParams(LayoutParamUtils.matchParent());
		
		Intent intent = getIntent();
		
		// Every branch below reads getData(), so the launching intent must carry a data URI; the
		// two logged values are the ones the branches test.
		Log.d(TAG, intent.getData().getAuthority()+":"+intent.getData().getLastPathSegment());
		
		Intent launch_chameleon_intent = new Intent(this, ChameleonActivity.class);
		// Example: a URI with authority install and query ?url=X produces an install action, keeps
		// the whole URI as data and forwards X as the base-URL extra.
		if(intent.getData().getAuthority().contentEquals("install")){
			launch_chameleon_intent.setAction("com.velretia.ACTION_INSTALL_WIDGET");
			launch_chameleon_intent.setData(intent.getData());
			launch_chameleon_intent.putExtra("com.velretia.EXTRA_WIDGET_BASEURL", intent.getData().getQueryParameter("url"));
		} else if (intent.getData().getAuthority().contentEquals("vendor-site.example")){
			
			// On the vendor host, only a last path segment of install counts as an install
			// request; every other path goes on as an auth response.
			if("install".equals(intent.getData().getLastPathSegment())){
				String url = intent.getData().getQueryParameter("url");
				if(url != null && !url.contentEquals("")){
					try {
						Uri widget_uri = Uri.parse(url);
						// Uri.parse also accepts relative strings, so isAbsolute, which requires a
						// scheme, decides whether the install action is set; if the url fails this
						// test, the launch intent gets no action or data.
						if(widget_uri.isAbsolute()){
							launch_chameleon_intent.setAction("com.velretia.ACTION_INSTALL_WIDGET");
							launch_chameleon_intent.setData(intent.getData());
							launch_chameleon_intent.putExtra("com.velretia.EXTRA_WIDGET_BASEURL", intent.getData().getQueryParameter("url"));
						}
					} catch (Exception e) {
						//does not parse as an absolute URL... thus we should not be here.
						e.printStackTrace();
					}
				}
			} else {
				launch_chameleon_intent.setAction("com.velretia.AUTH_RESPONSE");
				launch_chameleon_intent.setData(intent.getData());
			}
			
			
		}else {
			launch_chameleon_intent.setAction("com.velretia.AUTH_RESPONSE");
			launch_chameleon_intent.setData(intent.getData());
		}
		
		// The launch intent is started in every case, including when no branch set an action.
		startActivity(launch_chameleon_intent);
		
		this.setContentView(wrapper);
		// finish() right after setContentView means this activity only relays the intent and does
		// not stay on screen.
		this.finish();
		
	}
	
}
