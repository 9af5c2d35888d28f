package com.garvivex.android.chameleon.intent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.html.jsapi.interfaces.IntentInterface;
import com.garvivex.android.chameleon.html.view.ChameleonHTMLWidgetWebView;
import com.garvivex.android.chameleon.service.client.ChameleonServiceListener;
import com.garvivex.android.chameleon.service.client.ChameleonServiceUtils;
import com.garvivex.android.chameleon.settingsswitchservice.SettingsService;
import com.garvivex.android.chameleon.views.drawer.UnderlayDrawer;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.utils.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	private static final String WEATHER = WeatherService.class.getName();

	private final Map<String, Service> services = new HashMap<String, Service>();
	private ActivityController<ChameleonActivity> controller;
	private ChameleonHTMLWidgetWebView web;

	/** A second app's widget service: answers a request with the city it was asked about. */
	public static class WeatherService extends ChameleonWidgetService
	{
		@Override
		public String getPackageName()
		{
			return "com.example.weather";
		}

		@Override
		public void onWidgetIntent(ChameleonWidgetRequest request)
		{
			try
			{
				respondTo(request, new JSONObject().put("forecast", "sun in " + request.data.getString("city")));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	@After
	public void stopApp()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void replySentToLauncherReachesWidget() throws Exception
	{
		IntentInterface widget = startWithWidget();
		String request = widget.intent("{\"component\":{\"type\":\"activity\",\"package\":\"com.example.weather\",\"name\":\"com.example.weather.Forecast\"}}");
		ShadowLooper.idleMainLooper();

		Intent asked = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(request, asked.getStringExtra(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID));
		Intent reply = new ChameleonIntent(asked).createResponse(new JSONObject().put("forecast", "rain"));
		reply.setComponent(new ComponentName(AppTestSupport.app(), ChameleonActivity.class));
		controller.newIntent(reply);

		assertTrue(shadowOf(web).getLastLoadedUrl().contains("handleIntentResponse('" + request + "')"));
		assertEquals("rain", new JSONObject(widget.collectJSONResponse(request)).getString("forecast"));
	}

	/** A reply that comes while the widget's page has not started is held, and reaches the page when the started widget resumes. */
	@Test
	public void replyBeforeWidgetStartsIsQueuedUntilItStarts() throws Exception
	{
		IntentInterface widget = startWithWidget(false);
		String request = widget.intent("{\"component\":{\"type\":\"activity\",\"package\":\"com.example.weather\",\"name\":\"com.example.weather.Forecast\"}}");
		ShadowLooper.idleMainLooper();
		Intent reply = new ChameleonIntent(shadowOf(AppTestSupport.app()).getNextStartedActivity()).createResponse(new JSONObject().put("forecast", "fog"));
		reply.setComponent(new ComponentName(AppTestSupport.app(), ChameleonActivity.class));
		controller.pause().newIntent(reply);
		assertFalse(String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("handleIntentResponse"));

		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		controller.resume();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("handleIntentResponse('" + request + "')"));
		assertEquals("fog", new JSONObject(widget.collectJSONResponse(request)).getString("forecast"));
	}

	@Test
	public void secondAppServiceRegistersAndItsReplyReachesWidget() throws Exception
	{
		IntentInterface widget = startWithWidget();
		String request = widget.intent("{\"component\":{\"type\":\"chameleonservice\",\"package\":\"com.example.weather\",\"name\":\"" + WEATHER + "\"},\"data\":{\"city\":\"Oslo\"}}");
		pump();

		assertTrue(((WeatherService) services.get(WEATHER)).isRegistered());
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("handleIntentResponse('" + request + "')"));
		assertEquals("sun in Oslo", new JSONObject(widget.collectJSONResponse(request)).getString("forecast"));
	}

	/** A confirmation with a wrong response token registers nothing, so the widget's request is never sent; a forged reply is dropped. */
	@Test
	public void refusedRegistrationSendsNothing() throws Exception
	{
		IntentInterface widget = startWithWidget();
		String request = widget.intent("{\"component\":{\"type\":\"chameleonservice\",\"package\":\"com.example.weather\",\"name\":\"" + WEATHER + "\"},\"data\":{\"city\":\"Oslo\"}}");
		ShadowLooper.idleMainLooper();
		assertEquals("com.velretia.registerservice.ACTION_REQUEST_CONTRACT", shadowOf(AppTestSupport.app()).getNextStartedService().getAction());

		Intent register = registrarIntent("com.velretia.registerservice.ACTION_SERVICE_REQUEST_REGISTER", "req-1", null);
		deliverToRegistrar(register);
		Intent confirmation = shadowOf(AppTestSupport.app()).getNextStartedService();
		assertEquals("com.velretia.registerservice.ACTION_SERVICE_REQUEST_REGISTER_CONFIRMATION", confirmation.getAction());

		deliverToRegistrar(registrarIntent("com.velretia.registerservice.ACTION_SERVICE_CONFIRM_REGISTER", "req-1", "not-the-token"));
		Intent forged = registrarIntent(ChameleonIntent.ACTION_WIDGET_RESPONSE, "req-1", "not-the-token");
		forged.putExtra(ChameleonIntent.EXTRA_WIDGET_ID, widgetInstanceId());
		forged.putExtra(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID, request);
		deliverToRegistrar(forged);
		AppTestSupport.settle();

		assertNull(shadowOf(AppTestSupport.app()).getNextStartedService());
		assertEquals("{}", widget.collectJSONResponse(request));
	}

	/** The settings service changes what it is asked to, ignores keys it does not know, and answers with its status. */
	@Test
	public void settingsServiceChangesRotationAndBrightnessAndAnswers() throws Exception
	{
		IntentInterface widget = startWithWidget();
		String request = widget.intent("{\"component\":{\"type\":\"chameleonservice\",\"package\":\"com.velretia\",\"name\":\"" + SettingsService.class.getName()
			+ "\"},\"data\":{\"change_rotation\":true,\"change_brightness_level\":40,\"change_brightness_auto\":false,\"change_volume\":3}}");
		pump();

		assertEquals(1, Settings.System.getInt(AppTestSupport.app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		assertEquals(40, Settings.System.getInt(AppTestSupport.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		JSONObject status = new JSONObject(widget.collectJSONResponse(request));
		assertTrue(status.getJSONObject("rotation").getBoolean("enabled"));
		assertEquals(40, status.getJSONObject("brightness").getInt("level"));
		assertFalse(status.getJSONObject("brightness").getBoolean("automode"));
		assertFalse(status.has("volume"));
	}

	/** A request for the level alone keeps the device's automatic brightness mode. */
	@Test
	public void settingsServiceChangingOnlyTheLevelKeepsAutomaticBrightness() throws Exception
	{
		IntentInterface widget = startWithWidget();
		Settings.System.putInt(AppTestSupport.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		String request = widget.intent("{\"component\":{\"type\":\"chameleonservice\",\"package\":\"com.velretia\",\"name\":\"" + SettingsService.class.getName()
			+ "\"},\"data\":{\"change_brightness_level\":40}}");
		pump();

		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(AppTestSupport.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(40, Settings.System.getInt(AppTestSupport.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertTrue(new JSONObject(widget.collectJSONResponse(request)).getJSONObject("brightness").getBoolean("automode"));
	}

	@Test
	public void serviceHostAddsStartsCommandsAndRemovesTargets() throws Exception
	{
		controller = AppTestSupport.startApp();
		ChameleonServiceUtils client = new ChameleonServiceUtils(AppTestSupport.app());
		final List<String> replies = new ArrayList<String>();
		String example = client.add("example");
		client.start(example);
		BroadcastReceiver receiver = client.listen(example, new ChameleonServiceListener()
		{
			@Override
			public void onServiceReply(String source, String data)
			{
				replies.add(source + ":" + data);
			}
		});
		client.send(example, "test", "hello");
		pump();
		assertEquals("[" + example + ":ECHO:hello]", replies.toString());

		client.remove(example);
		client.send(example, "test", "again");
		pump();
		assertEquals(1, replies.size());
		client.unlisten(receiver);
	}

	// --- helpers

	/** Starts the launcher with an HTML widget placed on the dashboard from the drawer, its page loaded. */
	private IntentInterface startWithWidget() throws Exception
	{
		return startWithWidget(true);
	}

	private IntentInterface startWithWidget(boolean started) throws Exception
	{
		String guid = "com.example.widget";
		String dir = FileUtils.getRootFolderPath(AppTestSupport.app()) + "/widgets/" + guid;
		new File(dir).mkdirs();
		FileUtils.writeString(dir + "/manifest.xml", "<manifest><widget><guid>" + guid + "</guid><name>Test</name><version>1</version><baseurl>http://widgets.example/w/</baseurl></widget></manifest>");
		FileUtils.writeString(dir + "/index.html", "<html><body>test</body></html>");
		controller = AppTestSupport.startApp();

		UnderlayDrawer drawer = AppTestSupport.findView(controller.get().wrapper, UnderlayDrawer.class);
		Field listener = UnderlayDrawer.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((UnderlayDrawer.Listener) listener.get(drawer)).onRequestWidgetSelect(WidgetCatalogue.get().lookup_getWidgetByGUID(guid));
		AppTestSupport.settle();
		web = AppTestSupport.findView(controller.get().wrapper, ChameleonHTMLWidgetWebView.class);
		if (started)
		{
			shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		}
		ShadowLooper.idleMainLooper();
		while (shadowOf(AppTestSupport.app()).getNextStartedService() != null)
		{
		}
		return (IntentInterface) shadowOf(web).getJavascriptInterface(IntentInterface.APINAME);
	}

	private String widgetInstanceId()
	{
		return AppTestSupport.findView(controller.get().wrapper, com.garvivex.android.chameleon.views.widget.ChameleonHTMLWidgetLayout.class).getWidgetInstance().getGUID();
	}

	private static Intent registrarIntent(String action, String request, String response)
	{
		Intent intent = new Intent(action);
		intent.putExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN", request);
		if (response != null)
		{
			intent.putExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN", response);
		}
		intent.putExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME", "com.example.weather");
		intent.putExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME", WEATHER);
		return intent;
	}

	private void deliverToRegistrar(Intent intent) throws Exception
	{
		if (!services.containsKey(RemoteServiceRegistrar.class.getName()))
		{
			services.put(RemoteServiceRegistrar.class.getName(), Robolectric.buildService(RemoteServiceRegistrar.class).create().get());
		}
		services.get(RemoteServiceRegistrar.class.getName()).onStartCommand(intent, 0, 1);
		ShadowLooper.idleMainLooper();
	}

	/** Does the host's part (services, main looper) for a while. */
	private void pump() throws Exception
	{
		for (int i = 0; i < 40; i++)
		{
			AppTestSupport.runStartedServices(services);
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
	}
}
