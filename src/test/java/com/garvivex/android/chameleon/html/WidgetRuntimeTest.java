package com.garvivex.android.chameleon.html;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.View;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.html.jsapi.interfaces.DataInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.InfoInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.IntentInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.WindowInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.LocationInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.RenderInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.UIInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.WidgetLifeCycleInterface;
import com.garvivex.android.chameleon.html.view.JSAPISelectList;
import com.garvivex.android.chameleon.html.view.ChameleonHTMLWidgetWebView;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.intent.RegisteredRemoteServices;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.stubs.WidgetHostServer;
import com.garvivex.android.chameleon.views.window.OverlayBrowserWindowView;
import com.garvivex.android.chameleon.views.window.OverlayWindow;
import com.garvivex.android.chameleon.views.window.OverlayWindowWebView;
import com.garvivex.android.chameleon.youtube.YouTubeViewer;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutMenuButton;
import com.garvivex.android.chameleon.views.drawer.UnderlayDrawer;
import com.garvivex.android.chameleon.views.widget.ChameleonHTMLWidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The HTML widget runtime, played from the page's side: each test places the bundled Hello widget on
 * the running launcher's dashboard, takes the JavaScript objects the app added to its web view and
 * calls them as the page would, then checks what the app did and what it sent back to the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRuntimeTest
{
	static final String HELLO = "com.garvivex.hello";

	private ActivityController<ChameleonActivity> controller;
	private ChameleonActivity activity;
	private ChameleonHTMLWidgetLayout widget;
	private ChameleonHTMLWidgetWebView page;

	@After
	public void quit()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void lifecycleEventsReachThePage() throws Exception
	{
		placeWidget();
		WidgetLifeCycleInterface lifecycle = api(WidgetLifeCycleInterface.class, WidgetLifeCycleInterface.APINAME);
		pageLoaded(false);
		assertSent("onLoad()");
		assertTrue(widget.hasInitialized());
		assertEquals(1f, page.getAlpha(), 0f);
		assertTrue(lifecycle.isInLayoutMode());
		assertTrue(lifecycle.connectionIsAvailable());

		activity.onBackPressed();
		idle(1000);
		assertSent("onLayoutModeComplete()");
		assertFalse(lifecycle.isInLayoutMode());

		controller.pause();
		assertSent("onPause()");
		controller.resume();
		idle(1100);
		assertSent("onResume()");

		widget.refreshWidget();
		assertSent("onRefresh()");

		widget.requestLayout();
		idle(200);
		assertSent("onLayout({width:");
		assertTrue(sent().contains("grid_width:" + widget.getWidgetInstance().getLayout().width + ","));

		lifecycle.refresh(true);
		idle(100);
		assertTrue(sent().endsWith("/widgets/hello/index.html"));
	}

	@Test
	public void manualInitWaitsForThePageOrTheTimeout() throws Exception
	{
		placeWidget();
		WidgetLifeCycleInterface lifecycle = api(WidgetLifeCycleInterface.class, WidgetLifeCycleInterface.APINAME);
		pageLoaded(true);
		assertFalse(widget.hasInitialized());
		lifecycle.initialize();
		idle(0);
		assertTrue(widget.hasInitialized());

		lifecycle.refresh(true);
		idle(100);
		pageLoaded(true);
		assertFalse(widget.hasInitialized());
		idle(9000);
		assertFalse(widget.hasInitialized());
		idle(1100);
		assertTrue(widget.hasInitialized());
	}

	@Test
	public void infoAnswersThePage() throws Exception
	{
		placeWidget();
		InfoInterface info = api(InfoInterface.class, InfoInterface.APINAME);
		String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		assertEquals(version, info.version());
		assertEquals("en", info.getLanguage());
		assertEquals(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f, info.getTimezoneOffset(), 0f);
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
		try
		{
			assertEquals(5.5f, info.getTimezoneOffset(), 0f);
		}
		finally
		{
			java.util.TimeZone.setDefault(zone);
		}
		assertEquals("widget", info.getType());
		info.log("hello from the page");
	}

	@Test
	public void dataIsKeptPerScopeAndInstanceDataSurvivesARestart() throws Exception
	{
		placeWidget();
		DataInterface data = api(DataInterface.class, DataInterface.APINAME);
		data.setInstanceData("{\"refreshes\":3}");
		data.setSharedData("{\"city\":\"Oslo\"}");
		data.setLocalData("notes", "{\"n\":1}");
		assertEquals("{\"refreshes\":3}", data.getInstanceData());
		assertEquals("{\"city\":\"Oslo\"}", data.getSharedData());
		assertEquals("{\"n\":1}\n", data.getLocalData("notes"));
		assertEquals("{}", data.getLocalData("other"));

		idle(6000);
		waitForModelSave(widget.getWidgetInstance().getGUID());
		controller.pause().stop().destroy();
		controller = AppTestSupport.startApp();
		activity = controller.get();
		idle(3000);
		AppTestSupport.settle();
		widget = AppTestSupport.findView(activity.wrapper, ChameleonHTMLWidgetLayout.class);
		page = AppTestSupport.findView(widget, ChameleonHTMLWidgetWebView.class);
		data = api(DataInterface.class, DataInterface.APINAME);
		assertEquals("{\"refreshes\":3}", data.getInstanceData());
		assertEquals("{\"n\":1}\n", data.getLocalData("notes"));
	}

	@Test
	public void uiCallsChangeTheWidget() throws Exception
	{
		placeWidget();
		pageLoaded(false);
		UIInterface ui = api(UIInterface.class, UIInterface.APINAME);
		ui.setTitle("Weather");
		ui.scrollTo(0, 40);
		idle(0);
		assertEquals("Weather", widget.getTitle());
		assertEquals(40, page.getScrollY());
		assertSent("onScrollElsewhere()");
		ui.top();
		idle(0);
		assertEquals(0, page.getScrollY());
		assertSent("onScrollTop()");

		ui.setActionButton("Go", "images/icon.png", "images/icon.png", true);
		idle(0);
		WidgetLayoutMenuButton action = widget.getWidgetMenuButtons().get(0);
		assertEquals(WidgetLayoutMenuButton.CUSTOM_ACTION_ID, action.getId());
		widget.onWidgetButtonSelected(action);
		assertSent("onAction()");

		ui.showLoading(true);
		idle(0);
		controller.pause();
		assertSent("onAction()");
		ui.showLoading(false);
		idle(0);
		assertSent("onPause()");

		int[] clicks = new int[1];
		Field button = ChameleonRootView.class.getDeclaredField("universal_click");
		button.setAccessible(true);
		((View) button.get(activity.wrapper)).setOnClickListener(v -> clicks[0]++);
		ui.click();
		idle(0);
		assertEquals(1, clicks[0]);
	}

	@Test
	public void loadingWithATimeoutEndsByItself() throws Exception
	{
		placeWidget();
		pageLoaded(false);
		api(UIInterface.class, UIInterface.APINAME).showLoading(true, 500);
		idle(0);
		controller.pause();
		idle(600);
		assertSent("onPause()");
	}

	@Test
	public void removeWidgetTakesItOffTheDashboard() throws Exception
	{
		placeWidget();
		pageLoaded(false);
		Dashboard dashboard = widget.getWidgetInstance().getDashboard();
		api(UIInterface.class, UIInterface.APINAME).removeWidget();
		idle(0);
		assertNull(AppTestSupport.findView(activity.wrapper, ChameleonHTMLWidgetLayout.class));
		assertTrue(dashboard.getWidgets().isEmpty());
		assertTrue(shadowOf(page).wasDestroyCalled());
	}

	@Test
	public void askAndSelectListAnswerThePage() throws Exception
	{
		placeWidget();
		pageLoaded(false);
		UIInterface ui = api(UIInterface.class, UIInterface.APINAME);
		ui.ask("{\"title\":\"Delete?\",\"caption\":\"Remove the city\",\"positive\":\"Yes\",\"negative\":\"No\"}");
		idle(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(sent().contains("window.chameleon.ask_callback(true)"));
		ui.ask("{\"title\":\"Delete?\",\"caption\":\"Remove the city\",\"positive\":\"Yes\",\"negative\":\"No\"}");
		idle(0);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle(0);
		assertTrue(sent().contains("window.chameleon.ask_callback(false)"));

		ui.selectlist("{\"title\":\"City\",\"list\":[{\"name\":\"Oslo\",\"value\":\"osl\"},{\"name\":\"Bergen\",\"value\":\"bgo\"}]}");
		idle(0);
		JSAPISelectList list = AppTestSupport.findView(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), JSAPISelectList.class);
		list.performItemClick(null, 1, 1);
		idle(0);
		assertTrue(sent().contains("window.chameleon.selectlist_callback()"));
		assertEquals("{\"selectedValue\":\"bgo\",\"selectedIndex\":1}", ui.getlastselectlistresult());
		ui.selectlist("{\"list\":[{\"name\":\"Oslo\",\"value\":\"osl\"}]}");
		idle(0);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle(0);
		assertEquals("{}", ui.getlastselectlistresult());
	}

	@Test
	public void renderRedrawsTheWidget() throws Exception
	{
		placeWidget();
		pageLoaded(false);
		RenderInterface render = api(RenderInterface.class, RenderInterface.APINAME);
		render.invalidate();
		idle(0);
		assertTrue(shadowOf(page).wasClearViewCalled());
		idle(200);
		widget.refreshWidget();
		assertSent("onRefresh()");
		render.postInvalidate();
		idle(200);
		assertSent("onLayout({width:");
	}

	@Test
	public void intentsStartWhatThePageAsksAndRepliesReachIt() throws Exception
	{
		Field registered = RegisteredRemoteServices.class.getDeclaredField("instance");
		registered.setAccessible(true);
		registered.set(null, null);
		placeWidget();
		pageLoaded(false);
		IntentInterface intents = api(IntentInterface.class, IntentInterface.APINAME);
		ShadowApplication host = shadowOf(AppTestSupport.app());
		host.clearNextStartedActivities();

		String id = intents.intent("{\"component\":{\"type\":\"activity\",\"package\":\"com.android.dialer\",\"name\":\"com.android.dialer.MainActivity\"},\"action\":\"android.intent.action.VIEW\",\"data\":{\"q\":1}}");
		idle(0);
		Intent started = host.getNextStartedActivity();
		assertEquals("com.android.dialer.MainActivity", started.getComponent().getClassName());
		assertEquals(id, started.getStringExtra("com.velretia.EXTRA_WIDGET_REQUEST_ID"));
		assertEquals(HELLO, started.getStringExtra("com.velretia.EXTRA_WIDGET_GUID"));
		assertEquals("{\"q\":1}", started.getStringExtra("com.velretia.EXTRA_JSON_DATA"));

		Intent reply = new Intent(activity, ChameleonActivity.class);
		reply.putExtra("com.velretia.EXTRA_WIDGET_REQUEST_ID", id);
		reply.putExtra("com.velretia.EXTRA_WIDGET_ID", widget.getWidgetInstance().getGUID());
		reply.putExtra("com.velretia.EXTRA_JSON_DATA", "{\"picked\":\"555\"}");
		controller.newIntent(reply);
		assertTrue(sent().contains("handleIntentResponse('" + id + "')"));
		assertEquals("{\"picked\":\"555\"}", intents.collectJSONResponse(id));
		assertEquals("{}", intents.collectJSONResponse(id));

		while (host.getNextStartedService() != null)
		{
		}
		intents.intent("{\"component\":{\"type\":\"service\",\"package\":\"com.example.weather\",\"name\":\"com.example.weather.Sync\"}}");
		idle(0);
		Intent service = host.getNextStartedService();
		assertEquals("com.example.weather.Sync", service.getComponent().getClassName());
		assertEquals("com.velretia", service.getStringExtra("com.velretia.registerservice.EXTRA_REQUEST_SENTFROM"));

		String signedId = intents.intent("{\"component\":{\"type\":\"chameleonservice\",\"package\":\"com.example.weather\",\"name\":\"com.example.weather.Feed\"}}");
		idle(0);
		assertEquals("com.velretia.registerservice.ACTION_REQUEST_CONTRACT", host.getNextStartedService().getAction());
		Intent added = new Intent("com.velretia.registerservice.ACTION_ADD_REGISTERED_SERVICE");
		added.putExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME", "com.example.weather.Feed");
		added.putExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME", "com.example.weather");
		added.putExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN", "req-1");
		added.putExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN", "resp-1");
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(added);
		idle(0);
		Intent signed = host.getNextStartedService();
		assertEquals(signedId, signed.getStringExtra("com.velretia.EXTRA_WIDGET_REQUEST_ID"));
		assertEquals("req-1", signed.getStringExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN"));

		intents.launchIntent("android.intent.action.VIEW", "http://example.org/");
		assertEquals("http://example.org/", host.getNextStartedActivity().getDataString());
		intents.launchApp("dialer");
		idle(0);
		assertEquals("com.android.dialer", host.getNextStartedActivity().getComponent().getPackageName());
		assertTrue(intents.componentExists("com.android.dialer", "com.android.dialer.MainActivity"));
		assertTrue(intents.componentExists("com.android.dialer", ""));
		assertFalse(intents.componentExists("com.android.dialer", "com.android.dialer.Settings"));
		assertFalse(intents.componentExists("com.example.none", ""));
	}

	@Test
	public void promptHTMLOpensAnOverlayWhoseResultReachesTheWidget() throws Exception
	{
		placeWidget();
		pageLoaded(false);
		api(DataInterface.class, DataInterface.APINAME).setInstanceData("{\"city\":\"Oslo\"}");
		api(UIInterface.class, UIInterface.APINAME).promptHTML("settings.html", 300, 200);
		idle(0);
		OverlayWindow window = AppTestSupport.findView(activity.wrapper, OverlayWindow.class);
		OverlayWindowWebView settings = AppTestSupport.findView(window, OverlayWindowWebView.class);
		assertEquals("http://launcher.example/widgets/hello/settings.html", shadowOf(settings).getLastLoadedUrl());
		DataInterface settingsData = (DataInterface) shadowOf(settings).getJavascriptInterface(DataInterface.APINAME);
		assertEquals("{\"city\":\"Oslo\"}", settingsData.getInstanceData());
		assertEquals("window", ((InfoInterface) shadowOf(settings).getJavascriptInterface(InfoInterface.APINAME)).getType());

		((WindowInterface) shadowOf(settings).getJavascriptInterface(WindowInterface.APINAME)).closeWindow(true, "{\"city\":\"Bergen\"}");
		idle(0);
		assertTrue(sent(), sent().contains("window.chameleon.pending_window_callback(true,'{\"city\":\"Bergen\"}')"));
		assertNull(AppTestSupport.findView(activity.wrapper, OverlayWindow.class));
	}

	@Test
	public void browserAndVideoDestinationsOpenTheirWindows() throws Exception
	{
		placeWidget();
		pageLoaded(false);
		UIInterface ui = api(UIInterface.class, UIInterface.APINAME);
		ui.promptHTML("{\"overlaybrowser\":{\"destinations\":[{\"title\":\"News\",\"url\":\"http://news.example/\",\"selected\":true}]}}");
		idle(0);
		OverlayWindow window = AppTestSupport.findView(activity.wrapper, OverlayWindow.class);
		assertTrue(window.getCustomView() instanceof OverlayBrowserWindowView);
		activity.onBackPressed();
		idle(0);
		assertNull(AppTestSupport.findView(activity.wrapper, OverlayWindow.class));

		ui.promptHTML("{\"overlayvideo\":{\"destinations\":[{\"title\":\"Clip\",\"url\":\"http://video.example/watch?v=abc\",\"selected\":true,\"aspect_ratio\":1.77}]}}");
		idle(0);
		window = AppTestSupport.findView(activity.wrapper, OverlayWindow.class);
		assertTrue(window.getCustomView() instanceof YouTubeViewer);
	}

	@Test
	public void turningKeepsTheVideoChosenWithTheArrows() throws Exception
	{
		placeWidget();
		pageLoaded(false);
		api(UIInterface.class, UIInterface.APINAME).promptHTML("{\"overlayvideo\":{\"destinations\":[{\"title\":\"One\",\"url\":\"http://video.example/watch?v=one\",\"selected\":true,\"aspect_ratio\":1.77},{\"title\":\"Two\",\"url\":\"http://video.example/watch?v=two\",\"selected\":false,\"aspect_ratio\":1.77}]}}");
		idle(0);
		YouTubeViewer video = (YouTubeViewer) AppTestSupport.findView(activity.wrapper, OverlayWindow.class).getCustomView();
		Field next = YouTubeViewer.class.getDeclaredField("arrow_right");
		next.setAccessible(true);
		((View) next.get(video)).performClick();
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_PORTRAIT;
		video.dispatchConfigurationChanged(turned);
		assertTrue(shadowOf(AppTestSupport.findView(video, WebView.class)).getLastLoadData().data.contains("embed/two?"));
	}

	@Test
	public void cacheServesFilesThenAssetsThenTheNetwork() throws Exception
	{
		placeWidget();
		WebViewClient client = shadowOf(page).getWebViewClient();
		String base = "http://launcher.example/widgets/hello/";
		File cached = new File(activity.getFilesDir(), "widgets/" + HELLO);
		assertTrue(read(client.shouldInterceptRequest(page, base + "index.html")).contains("Chameleon.Widget.LifeCycle"));
		assertTrue(new File(cached, "index.html").exists());

		FileUtils.writeString(new File(cached, "index.html").getPath(), "<p>updated</p>");
		assertEquals("<p>updated</p>", read(client.shouldInterceptRequest(page, base + "index.html")).trim());

		File host = Files.createTempDirectory("widgethost").toFile();
		new File(host, "widgets/hello").mkdirs();
		FileUtils.writeString(new File(host, "widgets/hello/extra.js").getPath(), "var extra = 1;");
		WidgetHostServer server = new WidgetHostServer(host);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try
		{
			assertNull(client.shouldInterceptRequest(page, base + "extra.js"));
			client.onLoadResource(page, base + "extra.js");
			for (int i = 0; i < 40 && new File(cached, "extra.js").length() == 0; i++)
			{
				AppTestSupport.settle();
			}
			assertEquals("var extra = 1;", read(client.shouldInterceptRequest(page, base + "extra.js")).trim());
		}
		finally
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
		}
	}

	@Test
	public void locationAnswersThePage() throws Exception
	{
		placeWidget();
		LocationInterface location = api(LocationInterface.class, LocationInterface.APINAME);
		assertEquals("{}", location.getLocation());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(-12.05);
		fix.setLongitude(-77.04);
		fix.setTime(System.currentTimeMillis());
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		JSONObject answer = new JSONObject(location.getLocation());
		assertEquals(-12.05, answer.getDouble("latitude"), 1e-9);
		assertEquals(-77.04, answer.getDouble("longitude"), 1e-9);
	}

	private void placeWidget() throws Exception
	{
		installAnApp();
		controller = AppTestSupport.startApp();
		activity = controller.get();
		widget = placeHelloWidget(activity);
		page = AppTestSupport.findView(widget, ChameleonHTMLWidgetWebView.class);
	}

	/** Before the start: a launchable app is installed, as the model is saved only once the app catalogue holds one. */
	static void installAnApp() throws Exception
	{
		AppTestSupport.installApp("com.android.dialer", "Phone");
	}

	/** As the user: holds the dashboard to edit it, then picks Hello in the drawer's widget grid. */
	static ChameleonHTMLWidgetLayout placeHelloWidget(ChameleonActivity activity) throws Exception
	{
		DashboardLayout dashboard = AppTestSupport.findView(activity.wrapper, DashboardLayout.class);
		Field holdListener = DashboardLayout.class.getDeclaredField("listener");
		holdListener.setAccessible(true);
		((DashboardLayout.Listener) holdListener.get(dashboard)).onHoldToEditDashboardComplete();
		idle(2000);
		UnderlayDrawer drawer = AppTestSupport.findView(activity.wrapper, UnderlayDrawer.class);
		Field listener = UnderlayDrawer.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((UnderlayDrawer.Listener) listener.get(drawer)).onRequestWidgetSelect(WidgetCatalogue.get().lookup_getWidgetByGUID(HELLO));
		AppTestSupport.settle();
		return AppTestSupport.findView(activity.wrapper, ChameleonHTMLWidgetLayout.class);
	}

	/** The model is written on a thread of its own after its save delay: waits until the user's file names the widget. */
	private void waitForModelSave(String widgetGuid) throws Exception
	{
		File saved = new File(Model.getModelFolder(activity), Model.get(activity).getCurrentUser().guid + ".txt");
		for (int i = 0; i < 20 && !(saved.exists() && new String(Files.readAllBytes(saved.toPath())).contains(widgetGuid)); i++)
		{
			idle(1000);
			AppTestSupport.settle();
		}
		AppTestSupport.settle();
	}

	private void pageLoaded(boolean manualInit)
	{
		pageLoaded(page, manualInit);
	}

	/** The page's script runs (calling widgetInit as the bundled page does), then the web view reports it finished. */
	static void pageLoaded(ChameleonHTMLWidgetWebView page, boolean manualInit)
	{
		((WidgetLifeCycleInterface) shadowOf(page).getJavascriptInterface(WidgetLifeCycleInterface.APINAME)).widgetInit(manualInit);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		idle(0);
	}

	private static String read(WebResourceResponse response) throws Exception
	{
		return new String(response.getData().readAllBytes(), "UTF-8");
	}

	private <T> T api(Class<T> type, String name)
	{
		return type.cast(shadowOf(page).getJavascriptInterface(name));
	}

	private String sent()
	{
		return shadowOf(page).getLastLoadedUrl();
	}

	private void assertSent(String call)
	{
		assertTrue(sent(), sent().startsWith("javascript:") && sent().contains("window.chameleon.settings." + call));
	}

	static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
