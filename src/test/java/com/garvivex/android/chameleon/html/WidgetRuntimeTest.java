package com.garvivex.android.chameleon.html;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.html.view.ChameleonHTMLWidgetWebView;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.drawer.UnderlayDrawer;
import com.garvivex.android.chameleon.views.widget.ChameleonHTMLWidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRuntimeTest
{
	private static final String GUID = "com.example.jsapitest";

	@Test
	public void probe() throws Exception
	{
		installWidget("http://widgets.example/jsapitest/");
		ChameleonActivity activity = AppTestSupport.startApp().get();
		ChameleonRootView root = activity.wrapper;
		WidgetInfo info = WidgetCatalogue.get().lookup_getWidgetByGUID(GUID);
		System.out.println("INFO " + info + " url " + (info == null ? null : info.getURL()));
		UnderlayDrawer drawer = AppTestSupport.findView(root, UnderlayDrawer.class);
		Field f = UnderlayDrawer.class.getDeclaredField("listener");
		f.setAccessible(true);
		((UnderlayDrawer.Listener) f.get(drawer)).onRequestWidgetSelect(info);
		AppTestSupport.settle();
		ChameleonHTMLWidgetLayout layout = AppTestSupport.findView(root, ChameleonHTMLWidgetLayout.class);
		System.out.println("LAYOUT " + layout);
		ChameleonHTMLWidgetWebView web = AppTestSupport.findView(layout, ChameleonHTMLWidgetWebView.class);
		System.out.println("WEB " + web + " last " + shadowOf(web).getLastLoadedUrl());
		com.garvivex.android.chameleon.html.jsapi.interfaces.WidgetLifeCycleInterface lc = (com.garvivex.android.chameleon.html.jsapi.interfaces.WidgetLifeCycleInterface) shadowOf(web).getJavascriptInterface("Chameleon.Widget.LifeCycle");
		lc.widgetInit(false);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		System.out.println("after finish " + shadowOf(web).getLastLoadedUrl());
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		System.out.println("after idle " + shadowOf(web).getLastLoadedUrl() + " init " + layout.hasInitialized() + " alpha " + web.getAlpha());
		AppTestSupport.settle();
		System.out.println("after settle " + shadowOf(web).getLastLoadedUrl());
		org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println("after 200 " + shadowOf(web).getLastLoadedUrl());
		System.out.println("conn " + lc.connectionIsAvailable() + " layoutmode " + lc.isInLayoutMode());
		AppTestSupport.settle();
		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/jsapi-probe.png"));
	}

	private static void installWidget(String baseurl) throws Exception
	{
		String dir = FileUtils.getRootFolderPath(AppTestSupport.app()) + "/widgets/" + GUID;
		new File(dir).mkdirs();
		FileUtils.writeString(dir + "/manifest.xml", "<manifest><widget><guid>" + GUID + "</guid><name>JS API Test</name><version>1</version><baseurl>" + baseurl + "</baseurl></widget></manifest>");
		FileUtils.writeString(dir + "/index.html", "<html><body>test</body></html>");
	}
}
