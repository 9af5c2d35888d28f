package com.garvivex.android.chameleon.html;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.html.jsapi.interfaces.DataInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.InfoInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.LocationInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.WidgetLifeCycleInterface;
import com.garvivex.android.chameleon.html.view.ChameleonHTMLWidgetWebView;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.drawer.UnderlayDrawer;
import com.garvivex.android.chameleon.views.widget.ChameleonHTMLWidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
	private static final String HELLO = "com.garvivex.hello";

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
		assertEquals(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000, info.getTimezoneOffset());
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
		System.out.println("DASH " + Model.get(activity).getCurrentUser().getDashboards().get(0).getWidgets() + " views " + AppTestSupport.findView(activity.wrapper, DashboardLayout.class).getWidgets());
		for (com.garvivex.android.chameleon.model.WidgetInstance wi : Model.get(activity).getCurrentUser().getDashboards().get(0).getWidgets()) System.out.println("WI " + wi.getSRC() + " valid " + wi.isValid() + " info " + wi.getWidgetInfo() + " type " + wi.getType());
		widget = AppTestSupport.findView(activity.wrapper, ChameleonHTMLWidgetLayout.class);
		page = AppTestSupport.findView(widget, ChameleonHTMLWidgetWebView.class);
		data = api(DataInterface.class, DataInterface.APINAME);
		assertEquals("{\"refreshes\":3}", data.getInstanceData());
		assertEquals("{\"n\":1}\n", data.getLocalData("notes"));
	}

	@Test
	public void locationAnswersThePage() throws Exception
	{
		placeWidget();
		LocationInterface location = api(LocationInterface.class, LocationInterface.APINAME);
		System.out.println("LOCATION " + location.getLocation());
	}

	/**
	 * Places the bundled Hello widget through the drawer's widget grid handler. Its manifest is put in
	 * files/widgets first, as the widget cache leaves it after a first run, so that the catalogue lists
	 * it from there.
	 */
	private void placeWidget() throws Exception
	{
		File cached = new File(AppTestSupport.app().getFilesDir(), "widgets/" + HELLO + "/manifest.xml");
		cached.getParentFile().mkdirs();
		try (InputStream in = AppTestSupport.app().getAssets().open("widgets/" + HELLO + "/manifest.xml"))
		{
			Files.copy(in, cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		AppTestSupport.installApp("com.android.dialer", "Phone");
		controller = AppTestSupport.startApp();
		activity = controller.get();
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
		widget = AppTestSupport.findView(activity.wrapper, ChameleonHTMLWidgetLayout.class);
		page = AppTestSupport.findView(widget, ChameleonHTMLWidgetWebView.class);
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

	/** The page's script runs (calling widgetInit as the bundled page does), then the web view reports it finished. */
	private void pageLoaded(boolean manualInit)
	{
		api(WidgetLifeCycleInterface.class, WidgetLifeCycleInterface.APINAME).widgetInit(manualInit);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		idle(0);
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

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
