package com.garvivex.android.chameleon.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.google.common.io.ByteStreams;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.shadows.ShadowActivity;
import com.garvivex.android.chameleon.views.widget.AppWidgetHostWidgetLayout;
import com.garvivex.android.chameleon.html.jsapi.interfaces.UIInterface;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import com.garvivex.android.chameleon.stubs.WidgetHostServer;
import com.garvivex.android.chameleon.views.widget.MakeAWidgetLayout;
import android.graphics.Point;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.views.dashboards.DashboardPage;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.drawer.UnderlayDrawer;
import com.garvivex.android.chameleon.views.drawer.TabbedHeader;
import com.garvivex.android.chameleon.widgets.chameleonnative.AllAppsLauncherWidgetInfo;
import com.garvivex.android.chameleon.widgets.chameleonnative.AppLauncherWidgetInfo;
import com.garvivex.android.chameleon.widgets.chameleonnative.BrowserWidgetInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.html.view.ChameleonHTMLWidgetWebView;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.drawer.WidgetIconGrid;
import com.garvivex.android.chameleon.views.editheader.DashboardEditShelf;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutConfigurator;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutMenu;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutMenuButton;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutMenuContainer;
import com.garvivex.android.utils.FileUtils;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest
{
	private ActivityController<ChameleonActivity> controller;

	private ActivityController<ChameleonActivity> start() throws Exception
	{
		controller = AppTestSupport.startApp();
		return controller;
	}

	/** The host ends the activity, as the app's catalogues are kept until it does. */
	@After
	public void finish()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void addBundledWidgetFromCatalogue() throws Exception
	{
		ChameleonActivity activity = start().get();
		ChameleonRootView root = activity.wrapper;
		WidgetIconGrid grid = openWidgetDrawer(root);
		WidgetInfo hello = WidgetCatalogue.get().lookup_getWidgetByGUID("com.garvivex.hello");
		assertEquals("Hello", hello.getName());
		tap(grid, grid.lookup_getGridPositionForItem(hello));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		AppTestSupport.settle();

		DashboardLayout dashboard = AppTestSupport.findView(root, DashboardLayout.class);
		WidgetLayout placed = dashboard.getCurrentPage().getWidgets().get(0);
		assertEquals("com.garvivex.hello", placed.getWidgetInstance().getSRC());
		assertEquals("com.garvivex.hello", dashboard.getDashboard().getWidgets().get(0).getSRC());
	}

	@Test
	public void bundledWidgetPageLoadsThroughWidgetCache() throws Exception
	{
		ChameleonActivity activity = start().get();
		WidgetLayout placed = addFromCatalogue(activity.wrapper, "com.garvivex.hello");
		ChameleonHTMLWidgetWebView web = AppTestSupport.findView(placed, ChameleonHTMLWidgetWebView.class);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://launcher.example/widgets/hello/index.html", page);

		WebViewClient client = shadowOf(web).getWebViewClient();
		WebResourceResponse response = client.shouldInterceptRequest(web, page);
		String html = new String(ByteStreams.toByteArray(response.getData()), "UTF-8");
		assertTrue(html.contains("Chameleon.Widget.LifeCycle"));
		assertNotNull(BitmapFactory.decodeStream(client.shouldInterceptRequest(web, "http://launcher.example/widgets/hello/images/icon.png").getData()));

		client.onPageFinished(web, page);
		AppTestSupport.settle();
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("window.chameleon.settings.onLoad()"));
		assertEquals(1.0f, web.getAlpha(), 0f);
	}

	@Test
	public void widgetMenuRefreshesAndRemoves() throws Exception
	{
		ChameleonActivity activity = start().get();
		ChameleonRootView root = activity.wrapper;
		WidgetLayout placed = addFromCatalogue(root, "com.garvivex.hello");
		ChameleonHTMLWidgetWebView web = AppTestSupport.findView(placed, ChameleonHTMLWidgetWebView.class);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		AppTestSupport.settle();

		chooseFromMenu(root, placed, 1);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("settings.onRefresh()"));

		chooseFromMenu(root, placed, 4);
		DashboardLayout dashboard = AppTestSupport.findView(root, DashboardLayout.class);
		assertTrue(dashboard.getCurrentPage().getWidgets().isEmpty());
		assertTrue(dashboard.getDashboard().getWidgets().isEmpty());
	}

	@Test
	public void catalogueRemovalFollowsWidgetKind() throws Exception
	{
		AppTestSupport.installApp("com.example.clock", "Clock");
		installClockProvider(null);
		ChameleonActivity activity = start().get();
		WidgetCatalogue catalogue = WidgetCatalogue.get();
		DashboardEditShelf shelf = AppTestSupport.findView(activity.wrapper, DashboardEditShelf.class);
		assertFalse(catalogue.edit_canRemoveWidget(catalogue.lookup_getWidgetByGUID("com.garvivex.hello")));
		assertFalse(catalogue.edit_canRemoveWidget(catalogue.lookup_getWidgetByGUID("com.garvivex.devapi")));

		catalogue.edit_removeWidget(catalogue.lookup_getWidgetByGUID("com.garvivex.devapi"));
		assertEquals(activity.getString(com.velretia.R.string.widgetcatalogue_cantdeletewidget_prompt_caption_nativewidget), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		catalogue.edit_removeWidget(catalogue.lookup_getWidgetByGUID("com.garvivex.hello"));
		assertEquals(activity.getString(com.velretia.R.string.widgetcatalogue_cantdeletewidget_prompt_caption_preinstalledwidget), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// a downloaded widget: its files in the widget cache only
		File folder = new File(FileUtils.getRootFolder(activity), "widgets/com.example.downloaded");
		folder.mkdirs();
		FileUtils.writeString(new File(folder, "manifest.xml").getAbsolutePath(), "<manifest><widget><name>Downloaded</name><guid>com.example.downloaded</guid><baseurl>http://widgets.example/downloaded/</baseurl></widget></manifest>");
		catalogue.edit_addWidgetIfNotExists(catalogue.lookup_getInternalCachedWidgets(), "com.example.downloaded", false);
		WidgetInfo downloaded = catalogue.lookup_getWidgetByGUID("com.example.downloaded");
		assertTrue(catalogue.edit_canRemoveWidget(downloaded));
		catalogue.edit_removeWidget(downloaded);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		assertFalse(folder.exists());
		assertNull(catalogue.lookup_getWidgetByGUID("com.example.downloaded"));

		// an app widget: its package is offered for uninstall
		WidgetInfo clock = AppWidgetCatalogue.get().getAppWidgets().get(0);
		assertTrue(catalogue.edit_canRemoveWidget(clock));
		shadowOf(AppTestSupport.app()).clearNextStartedActivities();
		catalogue.edit_removeWidget(clock);
		Intent uninstall = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.clock", uninstall.getDataString());
	}

	@Test
	public void bundledManifestIsParsedWithItsOwnKeys() throws Exception
	{
		start();
		WidgetManifest manifest = WidgetCatalogue.get().lookup_getWidgetByGUID("com.garvivex.hello").getWidgetManifest();
		assertEquals("http://launcher.example/widgets/hello/", manifest.baseURL);
		assertEquals(0xff3399cc, manifest.color);
		assertEquals(48, manifest.icon.getWidth());
		assertEquals("index.html", manifest.getTargetPage());

		File file = File.createTempFile("manifest", ".xml");
		FileUtils.writeString(file.getAbsolutePath(), "<manifest><widget><guid>g</guid><baseurl>http://widgets.example/g/</baseurl></widget>"
			+ "<author><support><URL>http://widgets.example/help</URL></support></author>"
			+ "<style><allowconfigure>false</allowconfigure><allowaction>true</allowaction></style></manifest>");
		WidgetManifest parsed = WidgetInstallUtil.parseManifest(new WidgetManifest(AppTestSupport.app()), file);
		assertFalse(parsed.allowConfigure);
		assertTrue(parsed.allowAction);
		assertEquals("http://widgets.example/help", parsed.author.support.get(1).supportDetail);
	}

	@Test
	public void downloadedWidgetWithAnUnknownColourAndAnEmptyEntryPointIsListed() throws Exception
	{
		ChameleonActivity activity = start().get();
		File folder = new File(FileUtils.getRootFolder(activity), "widgets/com.example.rough");
		folder.mkdirs();
		FileUtils.writeString(new File(folder, "manifest.xml").getAbsolutePath(), "<manifest><widget><name>Rough</name><guid>com.example.rough</guid><baseurl>http://widgets.example/rough/</baseurl></widget>"
			+ "<style><color>orange</color></style><entrypoints><entrypoint></entrypoint></entrypoints></manifest>");
		WidgetCatalogue.get().edit_addWidgetIfNotExists(WidgetCatalogue.get().lookup_getInternalCachedWidgets(), "com.example.rough", false);
		WidgetManifest manifest = WidgetCatalogue.get().lookup_getWidgetByGUID("com.example.rough").getWidgetManifest();
		assertEquals("Rough", manifest.name);
		assertEquals(WidgetManifest.DEFAULT_COLOUR, manifest.color);
	}

	@Test
	public void compositeDataKeepsTheLastValueSet() throws Exception
	{
		WidgetInfo.CatalogueWidgetCompositeData data = new WidgetInfo.CatalogueWidgetCompositeData("", "{\"a\":1}");
		assertEquals(1, data.getData().getInt("a"));
		data.setData(new JSONObject("{\"a\":2}"));
		assertEquals(2, data.getData().getInt("a"));
		assertEquals("{\"a\":2}", data.getDataAsString());
	}

	@Test
	public void fullPageRefusesAWidget() throws Exception
	{
		ChameleonActivity activity = start().get();
		DashboardLayout dashboard = AppTestSupport.findView(activity.wrapper, DashboardLayout.class);
		WidgetInfo hello = WidgetCatalogue.get().lookup_getWidgetByGUID("com.garvivex.hello");
		int cells = dashboard.getCurrentPage().getColumns() * dashboard.getCurrentPage().getRows();
		WidgetLayoutConfigurator configurator = dashboard.getWidgetLayoutConfigurationView();
		for (int i = 0; i < cells; i++)
		{
			assertNotNull(configurator.createWidget(hello));
		}
		assertTrue(dashboard.getCurrentPage().isFull());
		assertNull(configurator.createWidget(hello));
		assertEquals(activity.getString(com.velretia.R.string.dashboard_full), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(cells, dashboard.getDashboard().getWidgets().size());
	}

	@Test
	public void appDroppedOnEmptyCellMakesLauncherWidgetThatKeepsItsApps() throws Exception
	{
		AppTestSupport.installApp("com.example.alpha", "Alpha");
		AppTestSupport.installApp("com.example.beta", "Beta");
		ChameleonActivity activity = start().get();
		ChameleonRootView root = activity.wrapper;
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppTestSupport.settle();
		DashboardLayout dashboard = AppTestSupport.findView(root, DashboardLayout.class);
		DashboardPage page = dashboard.getCurrentPage();
		IconGrid drawer = AppTestSupport.findView(root, UnderlayDrawer.class).getAppsGridView();

		// the drawer slides away as the drag starts, and the page comes back to where it was
		Rect cell = at(root, page, page.getGridBlockRect(new Point(0, 0)));

		openAppDrawer(root);
		drag(root, at(root, drawer, drawer.lookup_getIconPositionForItem(app("Alpha"))), cell);
		WidgetLayout launcher = page.getWidgets().get(0);
		assertEquals(AppLauncherWidgetInfo.GUID, launcher.getWidgetInstance().getSRC());
		IconGrid inside = AppTestSupport.findView(launcher, IconGrid.class);
		assertEquals(1, ((java.util.List<?>) field(launcher, "apps")).size());

		Rect alpha = at(root, inside, inside.lookup_getIconPositionForItem(app("Alpha")));
		openAppDrawer(root);
		drag(root, at(root, drawer, drawer.lookup_getIconPositionForItem(app("Beta"))), new Rect(alpha.right, alpha.top, alpha.right + alpha.width(), alpha.bottom));
		assertEquals(2, ((java.util.List<?>) field(launcher, "apps")).size());
		String saved = launcher.getWidgetInstance().getLocalData(activity, "apps");
		assertTrue(saved, saved.contains("com.example.alpha") && saved.contains("com.example.beta"));

		View shelf = AppTestSupport.findView(root, com.garvivex.android.chameleon.views.launcher.LaunchableAppShelfView.class);
		// the 1x1 widget shows one app a page: Beta, put before Alpha
		drag(root, at(root, inside, inside.lookup_getIconPositionForItem(app("Beta"))), at(root, shelf, new Rect(0, 0, shelf.getWidth(), shelf.getHeight())));
		assertEquals(1, ((java.util.List<?>) field(launcher, "apps")).size());
		assertFalse(launcher.getWidgetInstance().getLocalData(activity, "apps").contains("com.example.beta"));
	}

	@Test
	public void allAppsLauncherFromCatalogueStartsWithEveryApp() throws Exception
	{
		AppTestSupport.installApp("com.example.alpha", "Alpha");
		AppTestSupport.installApp("com.example.beta", "Beta");
		ChameleonActivity activity = start().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppTestSupport.settle();
		WidgetLayout launcher = addFromCatalogue(activity.wrapper, AllAppsLauncherWidgetInfo.GUID);
		assertEquals(LaunchableCatalogue.get().getAllApplications().size(), ((java.util.List<?>) field(launcher, "apps")).size());
		assertTrue(((java.util.List<?>) field(launcher, "apps")).contains(app("Beta")));
	}

	@Test
	public void addedWidgetIsThereAfterRestart() throws Exception
	{
		// the model is written once the phone's apps are known
		AppTestSupport.installApp("com.example.alpha", "Alpha");
		ChameleonActivity activity = start().get();
		addFromCatalogue(activity.wrapper, "com.garvivex.hello");
		((View) field(AppTestSupport.findView(activity.wrapper, DashboardEditShelf.class), "done_button")).performClick();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		AppTestSupport.settle();
		controller.pause().stop().destroy();

		activity = start().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppTestSupport.settle();
		DashboardLayout dashboard = AppTestSupport.findView(activity.wrapper, DashboardLayout.class);
		assertEquals("com.garvivex.hello", dashboard.getDashboard().getWidgets().get(0).getSRC());
		assertEquals("com.garvivex.hello", dashboard.getCurrentPage().getWidgets().get(0).getWidgetInstance().getSRC());
	}

	@Test
	public void makeAWidgetLoadsTheTypedURLInDevMode() throws Exception
	{
		File host = java.nio.file.Files.createTempDirectory("widgethost").toFile();
		new File(host, "mine").mkdirs();
		FileUtils.writeString(new File(host, "mine/manifest.xml").getPath(), "<manifest><widget><name>Mine</name><guid>com.example.mine</guid><baseurl>http://dev.example/mine/</baseurl></widget></manifest>");
		WidgetHostServer server = new WidgetHostServer(host);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try
		{
			ChameleonActivity activity = start().get();
			WidgetLayout placed = addFromCatalogue(activity.wrapper, "com.garvivex.devapi");
			AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) shadowOf(prompt).getView()).setText("http://dev.example/mine");
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ChameleonHTMLWidgetWebView web = AppTestSupport.findView(placed, ChameleonHTMLWidgetWebView.class);
			for (int i = 0; i < 40 && shadowOf(web).getLastLoadedUrl() == null; i++)
			{
				AppTestSupport.settle();
			}
			assertEquals("http://dev.example/mine/index.html", shadowOf(web).getLastLoadedUrl());
			assertTrue(((MakeAWidgetLayout) placed).jsapi_IsDevMode());
			assertEquals("http://dev.example/mine/", placed.getWidgetInstance().getData().getString("baseurl"));
		}
		finally
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
		}
	}

	@Test
	public void browserWidgetAsksForAPageAndReloadsItAfterRestart() throws Exception
	{
		AppTestSupport.installApp("com.example.alpha", "Alpha");
		ChameleonActivity activity = start().get();
		WidgetLayout placed = addFromCatalogue(activity.wrapper, BrowserWidgetInfo.GUID);
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(prompt).getView()).setText("http://pages.example/news");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		assertEquals("http://pages.example/news", shadowOf(AppTestSupport.findView(placed, android.webkit.WebView.class)).getLastLoadedUrl());
		((View) field(AppTestSupport.findView(activity.wrapper, DashboardEditShelf.class), "done_button")).performClick();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		AppTestSupport.settle();
		controller.pause().stop().destroy();

		activity = start().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppTestSupport.settle();
		WidgetLayout restored = AppTestSupport.findView(activity.wrapper, DashboardLayout.class).getCurrentPage().getWidgets().get(0);
		assertEquals("http://pages.example/news", shadowOf(AppTestSupport.findView(restored, android.webkit.WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void widgetIsResizedAndMovedWithTheGrabbersAndKeepsItsLayout() throws Exception
	{
		ChameleonActivity activity = start().get();
		ChameleonRootView root = activity.wrapper;
		WidgetLayout placed = addFromCatalogue(root, "com.garvivex.hello");
		activity.onBackPressed();
		AppTestSupport.settle();
		DashboardPage page = AppTestSupport.findView(root, DashboardLayout.class).getCurrentPage();
		chooseFromMenu(root, placed, 3);
		assertTrue(placed.isInLayoutMode());

		Rect cell = at(root, page, page.getGridBlockRect(new Point(0, 0)));
		Rect far = at(root, page, page.getGridBlockRect(new Point(1, 1)));
		press(root, new Point(cell.right - 3, cell.bottom - 3), new Point(far.right - 3, far.bottom - 3), 0);
		assertEquals("0,0 2x2", layoutOf(placed));

		Rect below = at(root, page, page.getGridBlockRect(new Point(0, 1)));
		press(root, new Point(cell.centerX(), cell.centerY()), new Point(below.centerX(), below.centerY()), 400);
		assertEquals("0,1 2x2", layoutOf(placed));
	}

	private static String layoutOf(WidgetLayout w)
	{
		com.garvivex.android.chameleon.model.WidgetInstanceLayout l = w.getWidgetInstance().getLayout();
		return l.x + "," + l.y + " " + l.width + "x" + l.height;
	}

	/** Touches down, holds, moves in steps and lets go. */
	private static void press(View root, Point from, Point to, long hold)
	{
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
		ShadowLooper.idleMainLooper(hold, TimeUnit.MILLISECONDS);
		for (int i = 1; i <= 10; i++)
		{
			float x = from.x + (to.x - from.x) * i / 10f, y = from.y + (to.y - from.y) * i / 10f;
			root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
			ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to.x, to.y, 0));
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		AppTestSupport.settle();
	}

	@Test
	public void widgetMenuConfiguresAndRunsTheActionThePageSets() throws Exception
	{
		ChameleonActivity activity = start().get();
		ChameleonRootView root = activity.wrapper;
		WidgetLayout placed = addFromCatalogue(root, "com.garvivex.hello");
		ChameleonHTMLWidgetWebView web = AppTestSupport.findView(placed, ChameleonHTMLWidgetWebView.class);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		AppTestSupport.settle();

		chooseFromMenu(root, placed, 2);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("settings.onConfigure()"));

		((UIInterface) shadowOf(web).getJavascriptInterface(UIInterface.APINAME)).setActionButton("Greet", "images/icon.png", "images/icon.png", true);
		AppTestSupport.settle();
		assertEquals(5, placed.getWidgetMenuButtons().get(0).getId());
		chooseFromMenu(root, placed, 5);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("settings.onAction()"));
	}

	@Test
	public void menuOffersOnlyWhatTheManifestAllows() throws Exception
	{
		ChameleonActivity activity = start().get();
		File folder = new File(FileUtils.getRootFolder(activity), "widgets/com.example.plain");
		folder.mkdirs();
		FileUtils.writeString(new File(folder, "manifest.xml").getAbsolutePath(), "<manifest><widget><name>Plain</name><guid>com.example.plain</guid><baseurl>http://widgets.example/plain/</baseurl></widget>"
			+ "<style><allowconfigure>false</allowconfigure><allowaction>false</allowaction><allowrefresh>false</allowrefresh></style></manifest>");
		WidgetCatalogue.get().edit_addWidgetIfNotExists(WidgetCatalogue.get().lookup_getInternalCachedWidgets(), "com.example.plain", false);
		WidgetLayout placed = AppTestSupport.findView(activity.wrapper, DashboardLayout.class).getWidgetLayoutConfigurationView().createWidget(WidgetCatalogue.get().lookup_getWidgetByGUID("com.example.plain"));
		ChameleonHTMLWidgetWebView web = AppTestSupport.findView(placed, ChameleonHTMLWidgetWebView.class);
		((UIInterface) shadowOf(web).getJavascriptInterface(UIInterface.APINAME)).setActionButton("Greet", "a.png", "a.png", true);
		AppTestSupport.settle();
		java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
		for (WidgetLayoutMenuButton button : placed.getWidgetMenuButtons())
		{
			ids.add(button.getId());
		}
		assertEquals(java.util.Arrays.asList(4), ids);
	}

	@Test
	public void appWidgetIsBoundConfiguredHostedAndKeptAcrossRestart() throws Exception
	{
		AppTestSupport.installApp("com.example.clock", "Clock");
		AppWidgetProviderInfo provider = installClockProvider(new ComponentName("com.example.clock", "com.example.clock.ClockSetup"));
		AppWidgetManager manager = AppWidgetManager.getInstance(AppTestSupport.app());
		shadowOf(manager).setAllowedToBindAppWidgets(false);
		ChameleonActivity activity = start().get();
		ChameleonRootView root = activity.wrapper;

		chooseAppWidget(root);

		// the system's bind screen: the user allows it, and the host binds the id
		ShadowActivity.IntentForResult bind = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AppWidgetCatalogue.ACTION_APPWIDGET_BIND, bind.intent.getAction());
		int id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		shadowOf(manager).bindAppWidgetId(id, provider.provider);
		shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		AppTestSupport.settle();

		// the provider's own set-up screen
		ShadowActivity.IntentForResult configure = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(provider.configure, configure.intent.getComponent());
		shadowOf(activity).receiveResult(configure.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		AppTestSupport.settle();

		DashboardLayout dashboard = AppTestSupport.findView(root, DashboardLayout.class);
		WidgetLayout hosted = dashboard.getCurrentPage().getWidgets().get(0);
		assertTrue(hosted instanceof AppWidgetHostWidgetLayout);
		assertEquals(id, AppTestSupport.findView(hosted, AppWidgetHostView.class).getAppWidgetId());

		((View) field(AppTestSupport.findView(root, DashboardEditShelf.class), "done_button")).performClick();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		AppTestSupport.settle();
		controller.pause().stop().destroy();
		activity = start().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppTestSupport.settle();
		hosted = AppTestSupport.findView(activity.wrapper, DashboardLayout.class).getCurrentPage().getWidgets().get(0);
		assertEquals(id, AppTestSupport.findView(hosted, AppWidgetHostView.class).getAppWidgetId());
	}

	@Test
	public void refusedBindAddsNothingAndAllowedBindWithoutSetUpAddsAtOnce() throws Exception
	{
		AppTestSupport.installApp("com.example.clock", "Clock");
		installClockProvider(null);
		AppWidgetManager manager = AppWidgetManager.getInstance(AppTestSupport.app());
		shadowOf(manager).setAllowedToBindAppWidgets(false);
		ChameleonActivity activity = start().get();
		ChameleonRootView root = activity.wrapper;
		DashboardLayout dashboard = AppTestSupport.findView(root, DashboardLayout.class);

		chooseAppWidget(root);
		ShadowActivity.IntentForResult bind = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_CANCELED, new Intent().putExtras(bind.intent));
		AppTestSupport.settle();
		assertTrue(dashboard.getCurrentPage().getWidgets().isEmpty());

		shadowOf(manager).setAllowedToBindAppWidgets(true);
		chooseAppWidget(root);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(dashboard.getCurrentPage().getWidgets().get(0) instanceof AppWidgetHostWidgetLayout);
	}

	private static AppWidgetProviderInfo installClockProvider(ComponentName configure)
	{
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName("com.example.clock", "com.example.clock.ClockProvider");
		provider.configure = configure;
		provider.label = "Clock";
		shadowOf(AppWidgetManager.getInstance(AppTestSupport.app())).addInstalledProvider(provider);
		return provider;
	}

	/** Opens the widget drawer on its Android tab and taps the first app widget there. */
	private static void chooseAppWidget(ChameleonRootView root) throws Exception
	{
		WidgetIconGrid grid = openWidgetDrawer(root);
		TabbedHeader tabs = (TabbedHeader) field(AppTestSupport.findView(root, UnderlayDrawer.class), "widgets_tabbed_header");
		tabs.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		tap(tabs, new Rect(tabs.getWidth() / 2, 0, tabs.getWidth(), tabs.getHeight()));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		tap(grid, grid.lookup_getIconPositionForItem(AppWidgetCatalogue.get().getAppWidgets().get(0)));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		AppTestSupport.settle();
	}

	private static void chooseFromMenu(ChameleonRootView root, WidgetLayout widget, int buttonId) throws Exception
	{
		WidgetLayoutMenuContainer menu = AppTestSupport.findView(root, WidgetLayoutMenuContainer.class);
		menu.showMenuForWidgetLayout(widget);
		AppTestSupport.settle();
		WidgetLayoutMenuButton chosen = null;
		for (WidgetLayoutMenuButton button : widget.getWidgetMenuButtons())
		{
			if (button.getId() == buttonId)
			{
				chosen = button;
			}
		}
		((WidgetLayoutMenu.Listener) field(menu, "widgetLayoutMenuListener")).onWidgetLayoutMenuButtonClicked(chosen);
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		AppTestSupport.settle();
	}

	private static WidgetLayout addFromCatalogue(ChameleonRootView root, String guid) throws Exception
	{
		WidgetIconGrid grid = openWidgetDrawer(root);
		tap(grid, grid.lookup_getGridPositionForItem(WidgetCatalogue.get().lookup_getWidgetByGUID(guid)));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		AppTestSupport.settle();
		DashboardLayout dashboard = AppTestSupport.findView(root, DashboardLayout.class);
		return dashboard.getCurrentPage().getWidgets().get(dashboard.getCurrentPage().getWidgets().size() - 1);
	}

	private static WidgetIconGrid openWidgetDrawer(ChameleonRootView root) throws Exception
	{
		hold(root, root.getWidth() / 2, root.getHeight() / 3);
		DashboardEditShelf shelf = AppTestSupport.findView(root, DashboardEditShelf.class);
		((View) field(shelf, "widgets_button")).performClick();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		AppTestSupport.settle();
		return AppTestSupport.findView(root, WidgetIconGrid.class);
	}

	private static void tap(View view, Rect slot)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slot.centerX(), slot.centerY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, slot.centerX(), slot.centerY(), 0));
		AppTestSupport.settle();
	}

	private static void hold(View view, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		AppTestSupport.settle();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
	}

	private static void openAppDrawer(ChameleonRootView root)
	{
		View gesture = AppTestSupport.findView(root, com.garvivex.android.chameleon.views.GestureView.class);
		tap(root, at(root, gesture, new Rect(0, 0, gesture.getWidth(), gesture.getHeight())));
	}

	private static LaunchableApp app(String label)
	{
		for (LaunchableApp app : LaunchableCatalogue.get().getAllApplications())
		{
			if (app.getLabel().equals(label))
			{
				return app;
			}
		}
		throw new AssertionError("no app " + label);
	}

	/** A rect of a view, in the root view's coordinates. */
	private static Rect at(View root, View view, Rect local)
	{
		int[] a = new int[2];
		int[] r = new int[2];
		view.getLocationInWindow(a);
		root.getLocationInWindow(r);
		Rect result = new Rect(local);
		result.offset(a[0] - r[0], a[1] - r[1]);
		return result;
	}

	private static void drag(View root, Rect fromRect, Rect toRect)
	{
		AppTestSupport.drag(root, new Point(fromRect.centerX(), fromRect.centerY()), new Point(toRect.centerX(), toRect.centerY()));
	}

	private static Object field(Object target, String name) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
