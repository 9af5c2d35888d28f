package com.garvivex.android.chameleon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;

import com.garvivex.android.chameleon.activities.ChameleonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric as its host, for `mvn test-compile exec:exec@start` (see the README).
 * It does the host's part and no more: it starts ChameleonActivity for MAIN/HOME, then each activity that
 * the app asks the host to start, and saves a PNG of the last screen shown to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
	private static final File SCREEN = new File("target/screen.png");

	private Activity shown;

	@Test
	public void run() throws Exception
	{
		// The app ends the process when the activation server refuses: the screen is saved as the
		// refusal arrives, before the app's own receiver runs.
		IntentFilter verify = new IntentFilter("com.garvivex.android.chameleon.VERIFY");
		verify.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		AppTestSupport.app().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				System.out.println("Activation result: " + intent.getStringExtra("result"));
				saveShown();
			}
		}, verify);

		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		shown = Robolectric.buildActivity(ChameleonActivity.class, home).setup().get();
		AppTestSupport.settle();

		Intent next;
		while ((next = shadowOf(AppTestSupport.app()).getNextStartedActivity()) != null)
		{
			System.out.println("The app starts " + next);
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
			shown = controller.get();
			controller.setup();
			AppTestSupport.settle();
		}
		saveShown();
	}

	private synchronized void saveShown()
	{
		if (shown == null)
		{
			return;
		}
		try
		{
			AppTestSupport.saveScreen(shown.getWindow().getDecorView(), SCREEN);
			System.out.println("Screen of " + shown.getClass().getSimpleName() + " saved to " + SCREEN);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		shown = null;
	}
}
