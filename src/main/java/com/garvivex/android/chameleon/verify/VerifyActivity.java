package com.garvivex.android.chameleon.verify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velretia.R;
import com.garvivex.android.chameleon.system.Device;

/**
 * The account activation screen. It asks the activation server off the main thread, then
 * broadcasts com.garvivex.android.chameleon.VERIFY with the extra "result": "0" when the
 * activation is OK, the server's refusal code otherwise.
 */
public class VerifyActivity extends Activity
{
	private static final String TAG = "ChameleonDebug.VerifyActivity";

	private Handler m_handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		float px2dp = getResources().getDisplayMetrics().density;

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpLogo.setMargins(0, 0, 0, (int) px2dp * 20);
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.verify_logo);
		logo.setLayoutParams(lpLogo);
		container.addView(logo);

		container.addView(new ProgressBar(this));

		setContentView(container);

		m_handler = new Handler();

		final Context context = getApplicationContext();

		new Thread(new Runnable()
		{
			public void run()
			{
				final String result = ActivationClient.activate(Device.getUniqueId(context));

				m_handler.post(new Runnable()
				{
					public void run()
					{
						sendResult(result);
					}
				});
			}
		}).start();
	}

	private void sendResult(String result)
	{
		Log.d(TAG, "activation result:" + result);

		if (result.equals("0"))
		{
			Verify.setVerified(this);
		}

		Intent intent = new Intent("com.garvivex.android.chameleon.VERIFY");
		intent.putExtra("result", result);
		sendBroadcast(intent);

		finish();
	}
}
