package com.garvivex.android.chameleon.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.activities.messaging.BugReportingSettingsActivity;
import com.garvivex.android.chameleon.activities.messaging.WrongVersionBumperActivity;
import com.garvivex.android.chameleon.views.DashboardLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest
{
	private final boolean allowTablets = Feature.ALLOW_TABLETS;
	private final boolean allowBugTracking = Feature.ALLOW_REMOTE_BUG_TRACKING;

	@After
	public void restoreFlags()
	{
		Feature.ALLOW_TABLETS = allowTablets;
		Feature.ALLOW_REMOTE_BUG_TRACKING = allowBugTracking;
	}

	@Test
	public void firstStartAsksForBugReportingAndDoneReachesTheLauncherWithTheChoice() throws Exception
	{
		AppTestSupport.passActivationByTest();
		ActivityController<ChameleonActivity> main = Robolectric.buildActivity(ChameleonActivity.class).setup();
		AppTestSupport.settle();
		Intent opened = nextStarted(BugReportingSettingsActivity.class);
		assertNull(AppTestSupport.findView(main.get().wrapper, DashboardLayout.class));

		BugReportingSettingsActivity settings = Robolectric.buildActivity(BugReportingSettingsActivity.class, opened).setup().get();
		CheckBox reportBugs = AppTestSupport.findView(settings.getWindow().getDecorView(), CheckBox.class);
		assertFalse(reportBugs.isChecked());
		reportBugs.performClick();
		button(settings.getWindow().getDecorView(), "Done").performClick();

		Intent response = nextStarted(ChameleonActivity.class);
		assertEquals("com.velretia.ACTION_BETASETTINGS_RESPONSE", response.getAction());
		assertTrue(settings.isFinishing());
		main.newIntent(response);
		AppTestSupport.settle();

		assertTrue(launcherPreferences().getBoolean(ChameleonActivity.PREF_FIRST_BETA_SETTINGS, false));
		assertTrue(launcherPreferences().getBoolean(ChameleonActivity.PREF_BETA_SETTINGS_REPORT_BUGS, false));
		assertNotNull(AppTestSupport.findView(main.get().wrapper, DashboardLayout.class));
	}

	@Test
	public void storedChoiceShowsAgainStartsBugReportingAndFindOutMoreOpensTheSupportPage() throws Exception
	{
		launcherPreferences().edit().putBoolean(ChameleonActivity.PREF_BETA_SETTINGS_REPORT_BUGS, true).commit();
		AppTestSupport.startApp();
		assertTrue(logged("BugSenseHandler", "session started"));

		BugReportingSettingsActivity settings = Robolectric.buildActivity(BugReportingSettingsActivity.class).setup().get();
		assertTrue(AppTestSupport.findView(settings.getWindow().getDecorView(), CheckBox.class).isChecked());
		button(settings.getWindow().getDecorView(), "Find out more").performClick();
		Intent page = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("/support/autofeedback/", page.getData().getPath());
	}

	@Test
	public void phoneOnlyVersionOnADeviceWithoutTelephonyShowsTheWrongVersionScreen() throws Exception
	{
		Feature.ALLOW_TABLETS = false;
		shadowOf((TelephonyManager) AppTestSupport.app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		AppTestSupport.passActivationByTest();
		ChameleonActivity main = Robolectric.buildActivity(ChameleonActivity.class).setup().get();
		Intent opened = nextStarted(WrongVersionBumperActivity.class);
		assertTrue(main.isFinishing());

		WrongVersionBumperActivity screen = Robolectric.buildActivity(WrongVersionBumperActivity.class, opened).setup().get();
		AppTestSupport.findView(screen.getWindow().getDecorView(), Button.class).performClick();
		Intent page = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("/support/wrongversion/", page.getData().getPath());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void intentProxyForwardsItsIntentAndExtrasToTheLauncher()
	{
		Intent given = new Intent("com.example.SOME_ACTION").putExtra("widget", "clock").putExtra("size", 3);
		IntentProxy proxy = Robolectric.buildActivity(IntentProxy.class, given).setup().get();

		Intent forwarded = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(ChameleonActivity.class.getName(), forwarded.getComponent().getClassName());
		assertEquals("com.example.SOME_ACTION", forwarded.getAction());
		assertEquals("clock", forwarded.getStringExtra("widget"));
		assertEquals(3, forwarded.getIntExtra("size", 0));
		assertTrue(proxy.isFinishing());
	}

	private static SharedPreferences launcherPreferences()
	{
		return AppTestSupport.app().getSharedPreferences(ChameleonActivity.class.getName(), Context.MODE_PRIVATE);
	}

	/** The next activity the app asked the host to start of the given class, skipping others. */
	private static Intent nextStarted(Class<?> type)
	{
		Intent next;
		while ((next = shadowOf(AppTestSupport.app()).getNextStartedActivity()) != null)
		{
			if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
			{
				return next;
			}
		}
		fail("not started: " + type.getName());
		return null;
	}

	private static Button button(View root, String label)
	{
		if (root instanceof Button && ((Button) root).getText().toString().equals(label))
		{
			return (Button) root;
		}
		if (root instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				Button found = button(((ViewGroup) root).getChildAt(i), label);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static boolean logged(String tag, String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			if (item.msg.equals(message))
			{
				return true;
			}
		}
		return false;
	}
}
