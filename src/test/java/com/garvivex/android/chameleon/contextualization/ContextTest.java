package com.garvivex.android.chameleon.contextualization;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.EditText;
import android.view.KeyEvent;
import com.garvivex.android.chameleon.views.contextualization.LocationSettingsView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.garvivex.android.chameleon.activities.ChameleonTestActivity;
import com.garvivex.android.chameleon.contextualization.providers.LocationContextProvider;
import com.garvivex.android.chameleon.contextualization.providers.WifiContextProvider;
import com.garvivex.android.chameleon.contextualization.view.ControlsView;
import com.garvivex.android.chameleon.contextualization.view.LocationView;
import com.garvivex.android.chameleon.contextualization.view.LogsView;
import com.garvivex.android.chameleon.contextualization.view.NetworksIconGrid;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.RuleDataLocation;
import com.garvivex.android.chameleon.model.RuleDataNetwork;
import com.garvivex.android.chameleon.model.RuleType;
import com.garvivex.android.chameleon.stubs.MapImageServer;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.contextualization.MapViewLayout;
import com.garvivex.android.chameleon.views.contextualization.WeekdaySelectorView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWifiInfo;
import java.util.Calendar;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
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

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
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
	private static org.robolectric.android.controller.ActivityController<ChameleonActivity> running;

	@After
	public void stopApp()
	{
		if (running != null)
		{
			running.pause().stop().destroy();
			running = null;
		}
		Model.destroy();
		LaunchableCatalogue.destroy();
		com.garvivex.android.chameleon.dashboards.DashboardCatalogue.destroy();
	}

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

	@Test
	public void timeRuleForTodaysDayAndTimeScoresItsDashboardInTheService() throws Exception
	{
		ChameleonActivity activity = start();
		TheService host = runService();
		Dashboard work = Model.get(activity).getCurrentUser().getDashboards().get(1);
		ContextOverlayWindowView window = openContextEditor(activity, 1);
		addRule(activity, window, 0.12f);

		// Only today's day button stays on: the preselected group's button turns its days off.
		Calendar now = Calendar.getInstance();
		WeekdaySelectorView days = AppTestSupport.findView(window, WeekdaySelectorView.class);
		(days.weekdays.isChecked() ? days.weekdays : days.weekends).performClick();
		days.getToggleButtonList().get((now.get(Calendar.DAY_OF_WEEK) + 5) % 7).performClick();
		AppTestSupport.findView(window, ScheduleSettingsView.class).setUITime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		clickButton(window, "APPLY");
		assertEquals(1, ((RuleDataTime) work.getRules().get(0).getData()).getDays().length);

		clickButton(window, "DONE");
		pump(host);
		assertTrue(new JSONObject(lastScores().getString(work.getGUID())).getDouble("Schedule") > 0.9);
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS reaches the map stand-in; Conscrypt's EC support breaks it
	public void placeRuleTakesTheCurrentLocationOrATypedLatLngShowsItsMapAndScoresWhenThere() throws Exception
	{
		Location here = fix(45.5017, -73.5673);
		ShadowLocationManager locations = shadowOf((LocationManager) AppTestSupport.app().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MapImageServer maps = new MapImageServer("maps.googleapis.com");
		javax.net.ssl.SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(maps.getPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(maps.clientSocketFactory());
		try
		{
			ChameleonActivity activity = start();
			TheService host = runService();
			Dashboard work = Model.get(activity).getCurrentUser().getDashboards().get(1);
			ContextOverlayWindowView window = openContextEditor(activity, 1);
			addRule(activity, window, 0.88f);

			ImageView map = AppTestSupport.findView(window, MapViewLayout.class).getMapImageView();
			for (int i = 0; i < 40 && map.getDrawable() == null; i++)
			{
				idle(250);
			}
			Bitmap image = ((android.graphics.drawable.BitmapDrawable) map.getDrawable()).getBitmap();
			assertEquals(MapImageServer.backgroundFor(45.5017, -73.5673).getRGB(), image.getPixel(5, 5));
			assertTrue(maps.getLastQuery().contains("center=45.5017,-73.5673"));

			// The user types a point about 180 m away and presses Enter: it replaces the current location.
			EditText search = AppTestSupport.findView(AppTestSupport.findView(window, LocationSettingsView.class), EditText.class);
			search.setText("45.503,-73.566");
			search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			for (int i = 0; i < 40 && !maps.getLastQuery().contains("center=45.503,-73.566"); i++)
			{
				idle(250);
			}
			assertTrue(maps.getLastQuery().contains("center=45.503,-73.566"));

			// A typed address is looked up without holding the screen. Here the lookup gets no answer
			// and ends after the geocoder's 15 s wait, leaving the marker where it was.
			long pressed = System.nanoTime();
			search.setText("Laval");
			search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			assertTrue(System.nanoTime() - pressed < 5000000000L);
			Thread.sleep(17000);
			idle(250);

			clickButton(window, "APPLY");
			assertEquals(45503000, ((RuleDataLocation) work.getRules().get(0).getData()).getGeoPoint().getLatitudeE6());
			assertEquals(-73566000, ((RuleDataLocation) work.getRules().get(0).getData()).getGeoPoint().getLongitudeE6());
			clickButton(window, "DONE");
			pump(host);
			assertTrue(new JSONObject(lastScores().getString(work.getGUID())).getDouble("Location") > 0.9);
		}
		finally
		{
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
			maps.stop();
		}
	}

	@Test
	public void placeRuleWithNoFixComingEndsTheLookupAndItsProgressAfterTheTimeout() throws Exception
	{
		ShadowLocationManager locations = shadowOf((LocationManager) AppTestSupport.app().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ChameleonActivity activity = start();
		ContextOverlayWindowView window = openContextEditor(activity, 1);
		addRule(activity, window, 0.88f);
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
		assertFalse(locations.getLocationUpdateListeners().isEmpty());

		ShadowLooper.idleMainLooper(121, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertFalse(progress.isShowing());
	}

	@Test
	public void wifiRulePicksASeenNetworkAndScoresItsDashboardWhileConnected() throws Exception
	{
		WifiManager wifi = (WifiManager) AppTestSupport.app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(java.util.Arrays.asList(scanResult("HomeNet", "00:11:22:33:44:55")));
		shadowOf(wifi).setConnectionInfo(connection("HomeNet", "00:11:22:33:44:55"));
		ChameleonActivity activity = start();
		TheService host = runService();
		Dashboard work = Model.get(activity).getCurrentUser().getDashboards().get(1);
		ContextOverlayWindowView window = openContextEditor(activity, 1);
		addRule(activity, window, 0.5f);

		tapOn(activity, AppTestSupport.findView(window, NetworksIconGrid.class), 0.5f, 0.2f);
		assertEquals("HomeNet", ((RuleDataNetwork) work.getRules().get(0).getData()).getSSID());
		clickButton(window, "DONE");
		pump(host);
		assertEquals(1.0, new JSONObject(lastScores().getString(work.getGUID())).getDouble("Wi-Fi"), 0.001);
	}

	@Test
	public void bestScoringDashboardIsPromptedAndAcceptingSwitchesToIt() throws Exception
	{
		ChameleonActivity activity = start();
		Dashboard work = Model.get(activity).getCurrentUser().getDashboards().get(1);
		Rule rule = new Rule(RuleType.getTypeByName("schedule"));
		Calendar now = Calendar.getInstance();
		((RuleDataTime) rule.getData()).setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		((RuleDataTime) rule.getData()).setDays(new int[] { 0, 1, 2, 3, 4, 5, 6 });
		work.addRule(rule);
		pump(runService());

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(20000);
		assertSame(work, AppTestSupport.findView(activity.wrapper, DashboardLayout.class).getDashboard());
	}

	@Test
	public void rulesNeedingLocationOrWifiThatIsOffPostANotificationThatOpensItsSettings() throws Exception
	{
		sendBatteryState();
		((WifiManager) AppTestSupport.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((LocationManager) AppTestSupport.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		ContextAgent agent = new ContextAgent(AppTestSupport.app());
		ArrayList<ContextRuleSet> sets = new ArrayList<ContextRuleSet>();
		sets.add(ruleSet("home", ContextType.LOCATION, LocationContextProvider.RULE_LOCATION_LATITUDE, 45501700));
		sets.add(ruleSet("office", ContextType.WIFI, WifiContextProvider.RULE_WIFI_SSID, "Office"));
		agent.onContextualRulesChanged(sets);

		List<Notification> posted = shadowOf((NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(2, posted.size());
		ArrayList<String> opened = new ArrayList<String>();
		for (Notification notification : posted)
		{
			notification.contentIntent.send();
			ShadowLooper.idleMainLooper();
			opened.add(shadowOf(AppTestSupport.app()).getNextStartedActivity().getAction());
		}
		assertTrue(opened.contains(Settings.ACTION_LOCATION_SOURCE_SETTINGS) && opened.contains(Settings.ACTION_WIFI_SETTINGS));
		agent.destroy();
	}

	@Test
	public void testScreenLogsWhatTheChosenLocationProviderReportsAndClearLogEmptiesIt() throws Exception
	{
		ChameleonTestActivity screen = Robolectric.buildActivity(ChameleonTestActivity.class).setup().get();
		View root = screen.getWindow().getDecorView();
		for (RadioButton provider : findAll(AppTestSupport.findView(root, LocationView.class), RadioButton.class))
		{
			if (provider.getText().toString().equals("Gps"))
			{
				provider.performClick();
			}
		}
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(45.5017, -73.5673));
		ShadowLooper.idleMainLooper();
		String logged = logged(root);
		assertTrue(logged, logged.contains("[Location] onLocationChanged: 45.5017, -73.5673"));

		for (Button button : findAll(AppTestSupport.findView(root, ControlsView.class), Button.class))
		{
			if (button.getText().toString().equals("<- Clear Log"))
			{
				button.performClick();
			}
		}
		assertFalse(logged(root), logged(root).contains("onLocationChanged"));
	}

	private static String logged(View root)
	{
		String logged = "";
		for (TextView line : findAll(AppTestSupport.findView(root, LogsView.class), TextView.class))
		{
			logged += line.getText();
		}
		return logged;
	}

	@Test
	public void locationScoreFallsFromOneAtThePlaceToZeroAtFiveKilometresAndTheNearestRuleCounts() throws Exception
	{
		sendBatteryState();
		ShadowLocationManager locations = shadowOf((LocationManager) AppTestSupport.app().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.5, -73.5));
		ContextAgent agent = new ContextAgent(AppTestSupport.app());
		double kmNorth = 1 / 111.195;
		ArrayList<ContextRuleSet> sets = new ArrayList<ContextRuleSet>();
		sets.add(placeSet("here", 45.5));
		sets.add(placeSet("2.5km", 45.5 + 2.5 * kmNorth));
		sets.add(placeSet("6km", 45.5 + 6 * kmNorth));
		sets.add(placeSet("both", 45.5 + 2.5 * kmNorth, 45.5 + 6 * kmNorth));
		agent.onContextualRulesChanged(sets);

		assertEquals(1f, agent.getContextualScoreForRuleSet(sets.get(0)).getFinalScore(), 0.01f);
		assertEquals(0.5f, agent.getContextualScoreForRuleSet(sets.get(1)).getFinalScore(), 0.01f);
		assertEquals(0f, agent.getContextualScoreForRuleSet(sets.get(2)).getFinalScore(), 0.01f);
		assertEquals(0.5f, agent.getContextualScoreForRuleSet(sets.get(3)).getFinalScore(), 0.01f);
		agent.destroy();
	}

	@Test
	public void wifiScoresAConnectedNetworkAboveOneOnlySeenInTheScan() throws Exception
	{
		sendBatteryState();
		WifiManager wifi = (WifiManager) AppTestSupport.app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(java.util.Arrays.asList(scanResult("Home", "00:00:00:00:00:01"), scanResult("Cafe", "00:00:00:00:00:02")));
		shadowOf(wifi).setConnectionInfo(connection("Home", "00:00:00:00:00:01"));
		ContextAgent agent = new ContextAgent(AppTestSupport.app());
		ArrayList<ContextRuleSet> sets = new ArrayList<ContextRuleSet>();
		for (String ssid : new String[] { "Home", "Cafe", "Office" })
		{
			sets.add(ruleSet(ssid, ContextType.WIFI, WifiContextProvider.RULE_WIFI_SSID, ssid));
		}
		agent.onContextualRulesChanged(sets);
		AppTestSupport.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();

		assertEquals(WifiContextProvider.WIFI_CONNECTED_SCORE, agent.getContextualScoreForRuleSet(sets.get(0)).getFinalScore(), 0.001f);
		assertEquals(WifiContextProvider.WIFI_AVAILABLE_SCORE, agent.getContextualScoreForRuleSet(sets.get(1)).getFinalScore(), 0.001f);
		assertEquals(0f, agent.getContextualScoreForRuleSet(sets.get(2)).getFinalScore(), 0.001f);
		agent.destroy();
	}

	@Test
	public void switchIsPromptedForAnotherDashboardAtTheMinimumScoreOnWakeOrWithAHighConfidenceScore() throws Exception
	{
		ChameleonActivity activity = start();
		ArrayList<Dashboard> dashboards = Model.get(activity).getCurrentUser().getDashboards();
		Model.get(activity).getCurrentUser().addDashboard(new Dashboard("Gym"));
		long now = SystemClock.elapsedRealtime();
		long[] wake = { now - ChameleonActivity.CONTEXT_AUTO_SWITCH_SCREEN_ON_THRESHOLD + 1000, now - ChameleonActivity.CONTEXT_AUTO_SWITCH_SCREEN_OFF_THRESHOLD - 1000 };
		long[] shortSleep = { wake[0], now - ChameleonActivity.CONTEXT_AUTO_SWITCH_SCREEN_OFF_THRESHOLD + 1000 };
		long[] awake = { now - ChameleonActivity.CONTEXT_AUTO_SWITCH_SCREEN_ON_THRESHOLD - 1000, wake[1] };

		assertFalse(prompted(activity, dashboards.get(0), 1f, wake));
		assertFalse(prompted(activity, dashboards.get(1), ChameleonActivity.CONTEXT_SWITCH_MIN_SCORE - 0.01f, wake));
		assertFalse(prompted(activity, dashboards.get(1), 0.8f, shortSleep));
		assertFalse(prompted(activity, dashboards.get(1), 0.8f, awake));
		assertTrue(prompted(activity, dashboards.get(1), ChameleonActivity.CONTEXT_SWITCH_MIN_SCORE, wake));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(prompted(activity, dashboards.get(1), 0.95f, awake));
		assertTrue(prompted(activity, dashboards.get(2), 0.9f, awake));
	}

	/** Hands one dashboard's score to the root view as the activity does, and tells whether a new prompt showed. */
	private static boolean prompted(ChameleonActivity activity, Dashboard dashboard, float score, long[] screenOnOff) throws Exception
	{
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ContextRuleSetScore setScore = new ContextRuleSetScore(dashboard.getGUID());
		setScore.populate(new JSONObject().put("Schedule", score).toString());
		activity.wrapper.activity_lifecycle_contextualScoresUpdated(new ArrayList<ContextRuleSetScore>(java.util.Arrays.asList(setScore)), screenOnOff[0], screenOnOff[1]);
		ShadowLooper.idleMainLooper();
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		return after != null && after != before && after.isShowing();
	}

	private static ContextRuleSet placeSet(String guid, double... latitudes)
	{
		ContextRuleSet set = new ContextRuleSet(guid);
		for (double latitude : latitudes)
		{
			ContextRule rule = new ContextRule(ContextType.LOCATION);
			rule.put(LocationContextProvider.RULE_LOCATION_LATITUDE, (int) (latitude * 1e6));
			rule.put(LocationContextProvider.RULE_LOCATION_LONGITUDE, -73500000);
			set.addRule(rule);
		}
		return set;
	}

	private static Location fix(double lat, double lng)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static ScanResult scanResult(String ssid, String bssid)
	{
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		return result;
	}

	private static WifiInfo connection(String ssid, String bssid)
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		return info;
	}

	private static ContextRuleSet ruleSet(String guid, int type, String key, Object value)
	{
		ContextRule rule = new ContextRule(type);
		rule.put(key, value);
		ContextRuleSet set = new ContextRuleSet(guid);
		set.addRule(rule);
		return set;
	}

	/** Taps the rules grid's add slot, then the rule type at the given height of the type selector. */
	private static void addRule(ChameleonActivity activity, ContextOverlayWindowView window, float typeAt) throws Exception
	{
		tapOn(activity, AppTestSupport.findView(window, ContextRulesIconGrid.class), 0.5f, 0.25f);
		tapOn(activity, AppTestSupport.findView(window, RuleTypeSelectorView.class), 0.5f, typeAt);
		idle(500);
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
		running = AppTestSupport.startApp();
		ChameleonActivity activity = running.get();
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
