package com.garvivex.android.chameleon.contextualization;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView;
import com.garvivex.android.chameleon.contextualization.view.ContextRulesIconGrid;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowButton;
import com.garvivex.android.chameleon.contextualization.view.RuleTypeSelectorView;
import com.garvivex.android.chameleon.model.RuleDataTime;
import com.garvivex.android.chameleon.service.core.TheService;
import com.garvivex.android.chameleon.views.contextualization.ScheduleSettingsView;
import android.content.Intent;
import android.os.BatteryManager;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.views.ChameleonGraphicButton;
import com.garvivex.android.chameleon.views.dashboards.DashboardSelectorThumbLayout;
import com.garvivex.android.chameleon.views.launcher.LauncherShelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContextTest
{
	@Test
	public void editRulesSavesThemAndHandsThemToTheService() throws Exception
	{
		ChameleonActivity activity = start();
		TheService host = runService();
		Dashboard work = Model.get(activity).getCurrentUser().getDashboards().get(1);
		ContextOverlayWindowView window = openContextEditor(activity, 1);

		tapOn(activity, AppTestSupport.findView(window, ContextRulesIconGrid.class), 0.5f, 0.25f);
		tapOn(activity, AppTestSupport.findView(window, RuleTypeSelectorView.class), 0.5f, 0.12f);
		AppTestSupport.findView(window, ScheduleSettingsView.class).setUITime(8, 30);
		clickButton(window, "APPLY");
		assertEquals(1, work.getRules().size());
		assertEquals(8, ((RuleDataTime) work.getRules().get(0).getData()).getHours());
		idle(6000);
		assertTrue(savedModel(activity).contains("8:30"));

		tapOn(activity, AppTestSupport.findView(window, ContextRulesIconGrid.class), 0.4f, 0.75f);
		AppTestSupport.findView(window, ScheduleSettingsView.class).setUITime(17, 45);
		clickButton(window, "APPLY");
		idle(6000);
		assertTrue(savedModel(activity).contains("17:45"));

		clickButton(window, "DONE");
		pump(host);
		JSONObject scores = lastScores();
		assertTrue(new JSONObject(scores.getString(work.getGUID())).has("Schedule"));
	}

	@Test
	public void rulesEngineScoresAScheduleRuleNearItsStartAboveOneFarFromIt() throws Exception
	{
		sendBatteryState();
		ContextAgent agent = new ContextAgent(AppTestSupport.app());
		java.util.Calendar now = java.util.Calendar.getInstance();
		ArrayList<ContextRuleSet> sets = new ArrayList<ContextRuleSet>();
		sets.add(scheduleSet("near", now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE)));
		sets.add(scheduleSet("far", (now.get(java.util.Calendar.HOUR_OF_DAY) + 8) % 24, now.get(java.util.Calendar.MINUTE)));
		agent.onContextualRulesChanged(sets);

		ContextRuleSetScore near = agent.getContextualScoreForRuleSet(sets.get(0));
		ContextRuleSetScore far = agent.getContextualScoreForRuleSet(sets.get(1));
		assertTrue(near.getFinalScore() > 0.9f);
		assertEquals(-1f, far.getFinalScore(), 0.001f);
		assertTrue(new JSONObject(agent.getContextualScores().getString("near")).getDouble("Schedule") > 0.9);
		agent.destroy();
	}

	private static ContextRuleSet scheduleSet(String guid, int hours, int minutes)
	{
		ContextRule rule = new ContextRule(ContextType.SCHEDULE);
		rule.put("ruleScheduleStartHours24", hours);
		rule.put("ruleScheduleStartMinutes", minutes);
		rule.put("ruleScheduleDayList", "");
		ContextRuleSet set = new ContextRuleSet(guid);
		set.addRule(rule);
		return set;
	}

	private static void sendBatteryState()
	{
		AppTestSupport.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
			.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
			.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
	}

	private static ChameleonActivity start() throws Exception
	{
		AppTestSupport.installApp("com.android.dialer", "Phone");
		ChameleonActivity activity = AppTestSupport.startApp().get();
		// The model is written only once the app catalogue holds apps; a slow first read may miss
		// the app, so the host announces it as added, as it does on a phone.
		for (int i = 0; i < 5 && !LaunchableCatalogue.get().hasApps(); i++)
		{
			AppTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.android.dialer")));
			idle(2500);
		}
		assertTrue(LaunchableCatalogue.get().hasApps());
		return activity;
	}

	private TheService runService()
	{
		sendBatteryState();
		TheService service = Robolectric.buildService(TheService.class).create().get();
		pump(service);
		return service;
	}

	/** The host's part: hands every service start the app asked for to the running service. */
	private static void pump(TheService service)
	{
		for (int round = 0; round < 5; round++)
		{
			Intent intent;
			while ((intent = shadowOf(AppTestSupport.app()).getNextStartedService()) != null)
			{
				service.onStartCommand(intent, 0, 0);
			}
			AppTestSupport.settle();
		}
	}

	/** The scores of the service's latest contextualizationContextChanged reply, by dashboard guid. */
	private static JSONObject lastScores() throws Exception
	{
		JSONObject scores = null;
		for (Intent intent : shadowOf(AppTestSupport.app()).getBroadcastIntents())
		{
			String data = intent.getStringExtra("data");
			if (intent.getAction().endsWith("COMMAND_REPLY.contextualization") && data != null && data.contains("contextualizationContextChanged"))
			{
				scores = new JSONObject(new JSONObject(data).getString("contextualizationContextChanged"));
			}
		}
		assertNotNull(scores);
		return scores;
	}

	private static String savedModel(ChameleonActivity activity) throws Exception
	{
		String text = "";
		for (File file : Model.getModelFolder(activity).listFiles(File::isFile))
		{
			text += new String(java.nio.file.Files.readAllBytes(file.toPath()));
		}
		return text;
	}

	private static void clickButton(View root, String label)
	{
		for (ContextOverlayWindowButton button : findAll(root, ContextOverlayWindowButton.class))
		{
			if (button.getButtonType().label.equals(label))
			{
				button.performClick();
				AppTestSupport.settle();
				return;
			}
		}
		fail("no button " + label);
	}

	private ContextOverlayWindowView openContextEditor(ChameleonActivity activity, int dashboardIndex) throws Exception
	{
		LauncherShelf shelf = AppTestSupport.findView(activity.wrapper, LauncherShelf.class);
		ArrayList<ChameleonGraphicButton> buttons = findAll(shelf, ChameleonGraphicButton.class);
		buttons.get(1).performClick();
		idle(3000);
		Dashboard dashboard = Model.get(activity).getCurrentUser().getDashboards().get(dashboardIndex);
		for (DashboardSelectorThumbLayout thumb : findAll(activity.wrapper, DashboardSelectorThumbLayout.class))
		{
			if (thumb.getDashboard() == dashboard)
			{
				View thumbView = AppTestSupport.findView(thumb, DashboardSelectorThumbLayout.DashboardSelectorThumbView.class);
				tap(thumbView, 5, thumbView.getHeight() - 5);
			}
		}
		idle(1000);
		return AppTestSupport.findView(activity.wrapper, ContextOverlayWindowView.class);
	}

	private static void tapOn(ChameleonActivity activity, View view, float fx, float fy)
	{
		View decor = activity.getWindow().getDecorView();
		android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(frame));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		tap(decor, at[0] + fx * view.getWidth(), at[1] + fy * view.getHeight());
	}

	private static void tap(View view, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Lets the main looper's clock run on in small steps, so background work keeps pace. */
	private static void idle(long millis) throws InterruptedException
	{
		for (long done = 0; done < millis; done += 50)
		{
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		AppTestSupport.settle();
	}

	private static <T extends View> ArrayList<T> findAll(View root, Class<T> type)
	{
		ArrayList<T> found = new ArrayList<T>();
		if (type.isInstance(root))
		{
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
