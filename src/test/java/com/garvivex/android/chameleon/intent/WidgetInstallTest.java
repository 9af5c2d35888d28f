package com.garvivex.android.chameleon.intent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.activities.ChameleonImplicitIntentActivity;
import com.garvivex.android.chameleon.stubs.WidgetHostServer;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.chameleonnative.MakeAWidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WidgetInstallTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WidgetHostServer server;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private ActivityController<ChameleonActivity> controller;

	@Before
	public void startServer() throws Exception
	{
		server = new WidgetHostServer(folder.getRoot());
	}

	@After
	public void stopServer()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void installIntentToLauncherInstallsWidgetAfterPrompt() throws Exception
	{
		String baseurl = publish("com.example.clock", "1.0.0", "<p>clock</p>");
		controller = AppTestSupport.startApp();

		controller.newIntent(installIntent(baseurl));

		acceptPromptAndWaitForInstall("com.example.clock");
		assertEquals("<p>clock</p>", FileUtils.readString(installed("com.example.clock") + "/index.html").trim());
	}

	@Test
	public void installLinkThroughImplicitIntentActivityInstallsWidget() throws Exception
	{
		String baseurl = publish("com.example.notes", "2.1.0", "<p>notes</p>");
		controller = AppTestSupport.startApp();

		Robolectric.buildActivity(ChameleonImplicitIntentActivity.class,
			new Intent(Intent.ACTION_VIEW, Uri.parse("chameleon://install?url=" + Uri.encode(baseurl)))).setup();
		Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(ChameleonActivity.class.getName(), next.getComponent().getClassName());
		controller.newIntent(next);

		acceptPromptAndWaitForInstall("com.example.notes");
	}

	/** A widget's own intent call carries request extras; an install sent that way is still an install. */
	@Test
	public void installIntentWithWidgetRequestExtrasIsNotTakenAsReply() throws Exception
	{
		String baseurl = publish("com.example.todo", "1.0.0", "<p>todo</p>");
		controller = AppTestSupport.startApp();

		Intent install = installIntent(baseurl);
		install.putExtra(ChameleonIntent.EXTRA_WIDGET_ID, "instance-1");
		install.putExtra(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID, "request-1");
		controller.newIntent(install);

		acceptPromptAndWaitForInstall("com.example.todo");
	}

	/** Make-a-widget's "Install Widget" menu button installs the widget it shows. */
	@Test
	public void makeAWidgetMenuInstallsTheWidgetItShows() throws Exception
	{
		String baseurl = publish("com.example.dev", "1.0.0", "<p>dev</p>");
		controller = AppTestSupport.startApp();
		WidgetLayout placed = AppTestSupport.findView(controller.get().wrapper, DashboardLayout.class).getWidgetLayoutConfigurationView()
			.createWidget(WidgetCatalogue.get().lookup_getWidgetByGUID(MakeAWidgetInfo.GUID));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(baseurl);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(pumpUntil(() -> placed.getWidgetInstance().getData().has("baseurl")));

		ShadowAlertDialog.reset();
		placed.onWidgetButtonSelected(placed.getWidgetMenuButtons().stream().filter(b -> b.getId() == 6).findFirst().get());
		acceptPromptAndWaitForInstall("com.example.dev");
	}

	@Test
	public void catalogueUpdateAtStartInstallsListedWidgets() throws Exception
	{
		publish("com.example.weather", "1.0.0", "<p>weather</p>");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		controller = AppTestSupport.startApp();

		assertTrue("installed", pumpUntil(() -> WidgetCatalogue.get().lookup_getWidgetByGUID("com.example.weather") != null));
		assertEquals("<p>weather</p>", FileUtils.readString(installed("com.example.weather") + "/index.html").trim());
	}

	/** The update prompt installs only a newer version, compared part by part (1.10.0 is newer than 1.2.0). */
	@Test
	public void updateInstallsOnlyNewerVersion() throws Exception
	{
		String old = publish("com.example.clock", "1.2.0", "<p>old</p>");
		new File(installed("com.example.clock")).mkdirs();
		FileUtils.writeString(installed("com.example.clock") + "/manifest.xml", FileUtils.readString(folder.getRoot() + "/com.example.clock/manifest.xml"));
		publish("com.example.clock", "1.10.0", "<p>new</p>");
		controller = AppTestSupport.startApp();

		controller.newIntent(installIntent(old));
		acceptPromptAndWaitForInstall("com.example.clock");
		assertTrue(pumpUntil(() -> String.valueOf(FileUtils.readString(installed("com.example.clock") + "/index.html")).contains("new")));

		publish("com.example.clock", "1.9.0", "<p>older</p>");
		ShadowAlertDialog.reset();
		controller.newIntent(installIntent(old));
		assertTrue(pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		assertNull(shadowOf(AppTestSupport.app()).getNextStartedService());
	}

	/** A resource the host lacks fails the download: nothing is installed, the job is kept paused and a later resume finishes it. */
	@Test
	public void failedDownloadIsPausedAndResumedLater() throws Exception
	{
		String baseurl = publish("com.example.clock", "1.0.0", "<p>clock</p>");
		File page = new File(folder.getRoot(), "com.example.clock/index.html");
		page.delete();
		Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		controller = AppTestSupport.startApp();

		controller.newIntent(installIntent(baseurl));
		assertTrue(pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File downloads = new File(FileUtils.getRootFolderPath(AppTestSupport.app()), "downloads");
		assertTrue("paused", pumpUntil(() -> downloads.list((d, n) -> n.endsWith(".paused")) != null && downloads.list((d, n) -> n.endsWith(".paused")).length == 1));
		assertFalse(new File(installed("com.example.clock")).exists());
		assertNull(WidgetCatalogue.get().lookup_getWidgetByGUID("com.example.clock"));

		FileUtils.writeString(page.getPath(), "<p>clock</p>");
		// the resume pass that this start began (not an earlier test's) ends its five-minute wait early
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (!earlier.contains(thread) && Arrays.toString(thread.getStackTrace()).contains(WidgetCatalogue.class.getName() + "$"))
			{
				thread.interrupt();
			}
		}
		assertTrue("resumed", pumpUntil(() -> WidgetCatalogue.get().lookup_getWidgetByGUID("com.example.clock") != null));
		assertEquals("<p>clock</p>", FileUtils.readString(installed("com.example.clock") + "/index.html").trim());
	}

	// --- helpers

	private static Intent installIntent(String baseurl)
	{
		Intent install = new Intent(ChameleonIntent.ACTION_INSTALL_WIDGET, Uri.parse(baseurl));
		install.putExtra(ChameleonIntent.EXTRA_WIDGET_BASEURL, baseurl);
		return install;
	}

	/** Writes a widget package into the served folder; its manifest names the stand-in as its base URL. */
	private String publish(String guid, String version, String html) throws Exception
	{
		String baseurl = "http://127.0.0.1:" + server.getPort() + "/" + guid + "/";
		File dir = new File(folder.getRoot(), guid);
		dir.mkdirs();
		FileUtils.writeString(dir + "/manifest.xml", "<manifest><widget><guid>" + guid + "</guid><name>" + guid + "</name><version>" + version
			+ "</version><baseurl>" + baseurl + "</baseurl></widget><resources><resource name=\"index.html\"/></resources></manifest>");
		FileUtils.writeString(dir + "/index.html", html);
		return baseurl;
	}

	private String installed(String guid)
	{
		return FileUtils.getRootFolderPath(AppTestSupport.app()) + "/widgets/" + guid;
	}

	private void acceptPromptAndWaitForInstall(String guid) throws Exception
	{
		assertTrue("install prompt", pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("installed", pumpUntil(() -> WidgetCatalogue.get().lookup_getWidgetByGUID(guid) != null));
		assertTrue(new File(installed(guid) + "/manifest.xml").exists());
	}

	/** Runs the main looper and the started services until done holds, for up to 20 seconds. */
	private boolean pumpUntil(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 800; i++)
		{
			AppTestSupport.runStartedServices(services);
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean())
			{
				return true;
			}
			Thread.sleep(25);
		}
		return false;
	}
}
