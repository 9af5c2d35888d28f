package com.garvivex.android.chameleon.model;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.net.Uri;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.dashboards.DashboardCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.model.io.SQLModelIO;
import com.garvivex.android.chameleon.model.io.XMLModelIO;
import com.garvivex.android.chameleon.providers.ChameleonProvider;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.model.sql.SQLModel;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.widgets.chameleonnative.AppLauncherWidgetInfo;
import com.garvivex.android.utils.StringUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class ModelTest
{
	private ActivityController<ChameleonActivity> running;

	@After
	public void stopApp()
	{
		if (running != null)
		{
			running.pause().stop().destroy();
		}
		Model.destroy();
		LaunchableCatalogue.destroy();
		DashboardCatalogue.destroy();
	}

	@Test
	public void changedModelIsSavedAfterTheDelayAndComesBackOnTheNextStart() throws Exception
	{
		installApps("com.android.dialer", "com.android.contacts", "com.android.chrome", "com.android.settings");
		ActivityController<ChameleonActivity> controller = AppTestSupport.startApp();
		ChameleonActivity activity = controller.get();
		User user = Model.get(activity).getCurrentUser();
		Dashboard home = user.getDashboards().get(0);
		Dashboard work = user.getDashboards().get(1);

		AppTestSupport.findView(activity.wrapper, DashboardLayout.class).setTitle("Mine");
		WidgetInstance plain = new WidgetInstance(AppLauncherWidgetInfo.GUID);
		plain.setLayout(new WidgetInstanceLayout(1, 2, 2, 3, 1));
		plain.getLayout().page = 1;
		plain.setData("{\"shown\":\"apps\"}");
		home.addWidget(plain);
		WidgetInstance secret = new WidgetInstance("com.garvivex.hello");
		secret.setData("{\"token\":\"s3cr3t\"}");
		work.addWidget(secret);
		// A folder made on the shelf as the shelf makes one: two tray apps into a new folder.
		ArrayList<IconGrid.ListItem> tray = home.getAppTrayApps();
		LaunchableFolder folder = new LaunchableFolder(activity);
		folder.add((LaunchableApp) tray.get(0));
		folder.add((LaunchableApp) tray.get(1));
		tray.remove(1);
		tray.set(0, folder);
		home.addToAppTray(null);
		Rule rule = new Rule("schedule", "Evenings");
		((RuleDataTime) rule.getData()).setTime(19, 30);
		work.addRule(rule);

		idleSeconds(6);
		File saved = new File(activity.getFilesDir(), "model/" + user.guid + ".txt");
		waitFor(saved);
		String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		assertTrue(text.contains("{\"shown\":\"apps\"}"));
		assertFalse(text.contains("s3cr3t"));
		String before = describe(user);

		controller.pause().stop().destroy();
		running = AppTestSupport.startApp();
		ChameleonActivity next = running.get();
		idleSeconds(2);
		AppTestSupport.settle();

		User loaded = Model.get(next).getCurrentUser();
		assertNotSame(user, loaded);
		assertEquals(before, describe(loaded));
		assertTrue(before.contains("Mine") && before.contains("\"type\":\"folder\"") && before.contains("Evenings 19:30"));
	}

	@Test
	public void aSaveAskedForWhileTheLastIsStillWritingIsWrittenAfterIt() throws Exception
	{
		installApps("com.android.settings");
		running = AppTestSupport.startApp();
		ChameleonActivity activity = running.get();
		DashboardLayout layout = AppTestSupport.findView(activity.wrapper, DashboardLayout.class);
		File saved = new File(activity.getFilesDir(), "model/" + Model.get(activity).getCurrentUser().guid + ".txt");
		readApps(LaunchableCatalogue.get());

		layout.setTitle("First");
		layout.saveDashboards(false);
		// While that write is still to report back on the main thread, a second change is saved.
		for (int i = 0; i < 1200 && !read(saved).contains("label='First'"); i++)
		{
			Thread.sleep(25);
		}
		assertTrue(read(saved).contains("label='First'"));
		layout.setTitle("Second");
		layout.saveDashboards(false);

		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		idleSeconds(2);
		waitUntil(() -> read(saved).contains("label='Second'"));
	}

	@Test
	public void firstRunComesFromTheAssetsAndANewDashboardFromDefault() throws Exception
	{
		installApps("com.android.dialer", "com.android.chrome", "com.android.settings", "com.android.vending");
		running = AppTestSupport.startApp();
		ChameleonActivity activity = running.get();
		User user = Model.get(activity).getCurrentUser();
		assertEquals("[{\"type\":\"app\",\"packagename\":\"com.android.dialer\",\"name\":\"com.android.dialer.MainActivity\"}, "
				+ "{\"type\":\"app\",\"packagename\":\"com.android.chrome\",\"name\":\"com.android.chrome.MainActivity\"}, "
				+ "{\"type\":\"app\",\"packagename\":\"com.android.settings\",\"name\":\"com.android.settings.MainActivity\"}]",
				trayOf(user.getDashboards().get(0)));

		// What the dashboard selector's add asks for a new dashboard.
		Dashboard added = DashboardCatalogue.get(activity).getNewDefaultDashboard("New");

		assertEquals("New", added.label);
		assertEquals("asset:wallpapers/wallpaper3.png", added.getWallpaper().src);
		assertEquals("[{\"type\":\"app\",\"packagename\":\"com.android.chrome\",\"name\":\"com.android.chrome.MainActivity\"}, "
				+ "{\"type\":\"app\",\"packagename\":\"com.android.settings\",\"name\":\"com.android.settings.MainActivity\"}, "
				+ "{\"type\":\"app\",\"packagename\":\"com.android.vending\",\"name\":\"com.android.vending.MainActivity\"}]",
				trayOf(added));
	}

	@Test
	public void providerAnswersQueriesAndSQLModelIOLoadsTheUser() throws Exception
	{
		Cursor dashboards = AppTestSupport.app().getContentResolver().query(Uri.parse(ChameleonProvider.USER_DASHBOARDS_URI + "/1"), null, null, null, "dashboard_position");
		assertEquals(2, dashboards.getCount());
		dashboards.moveToFirst();
		assertEquals("Home", dashboards.getString(dashboards.getColumnIndex("dashboard_name")));
		dashboards.close();

		android.content.ContentValues values = new android.content.ContentValues();
		values.put("folder_name", "Games");
		values.put("app_components", "a.b/a.b.Main,c.d/c.d.Start");
		AppTestSupport.app().getContentResolver().insert(ChameleonProvider.FOLDERS_URI, values);
		Cursor folders = AppTestSupport.app().getContentResolver().query(ChameleonProvider.FOLDERS_URI, null, null, null, null);
		assertEquals(1, folders.getCount());
		folders.close();

		Model model = new Model(AppTestSupport.app());
		model.load(new SQLModelIO(model));
		User user = model.getCurrentUser();
		assertEquals(2, user.getDashboards().size());
		assertEquals("Work", user.getDashboards().get(1).label);
		App browser = (App) user.getDashboards().get(1).getAppTray().get(0);
		assertEquals("com.android.chrome", browser.getComponents(true).get(0).getPackageName());

		// widgetData is written and read back under one key.
		WidgetInfo info = new AppLauncherWidgetInfo(AppTestSupport.app());
		info.setData("a", "{\"x\":1}");
		info.setData("b", "{\"y\":2}");
		SQLModel.get(AppTestSupport.app()).updateWidgetData(info);
		ArrayList<WidgetInfo.CatalogueWidgetCompositeData> stored = SQLModel.get(AppTestSupport.app()).getWidgetDataForSource(AppLauncherWidgetInfo.GUID);
		assertEquals(2, stored.size());
		assertEquals("{\"y\":2}", stored.get(1).getDataAsString());
	}

	@Test
	public void widgetDataIsDecryptedWhenEncryptedAndTakenAsItIsWhenPlain() throws Exception
	{
		String encrypted = StringUtils.encrypt("{\"a\":1}", Widget.DEFAULT_VALUE_1);
		assertNotEquals("{\"a\":1}", encrypted);
		String xml = "<widget src='w'><data><![CDATA[{\"plain\":true}]]></data><data src='s'><![CDATA[" + encrypted + "]]></data></widget>";
		Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getFirstChild();

		Widget widget = Widget.fromXMLNode(node);

		assertEquals("{\"plain\":true}", widget.getData().get(0).getDataAsString());
		assertEquals("s", widget.getData().get(1).suffix);
		assertEquals("{\"a\":1}", widget.getData().get(1).getDataAsString());
	}

	@Test
	public void onlyDashboardSubfoldersInTheModelFolderGiveAFirstRun() throws Exception
	{
		File dashboard_folder = new File(Model.getModelFolder(AppTestSupport.app()), "some-dashboard-guid");
		dashboard_folder.mkdir();
		new File(dashboard_folder, "widget.txt").createNewFile();
		Model model = new Model(AppTestSupport.app());

		model.load();

		assertEquals(2, model.getCurrentUser().getDashboards().size());
		assertEquals("Home", model.getCurrentUser().getDashboards().get(0).label);
	}

	@Test
	public void saveWithoutUserDoesNotBlockTheNextAndAPostponedSaveIsWrittenOnceAppsAreKnown() throws Exception
	{
		installApps("com.android.settings");
		WidgetCatalogue.get(); // the start loads this class on the main thread, before any save
		Model model = new Model(AppTestSupport.app());
		LaunchableCatalogue catalogue = LaunchableCatalogue.get(AppTestSupport.app());
		XMLModelIO io = new XMLModelIO(model);
		File saved = new File(Model.getModelFolder(AppTestSupport.app()), "me.txt");

		readApps(catalogue);
		io.Model_onSave();
		model.setCurrentUser(new User("me"), true);
		io.Model_onSave();
		waitFor(saved);
		saved.delete();
		LaunchableCatalogue.destroy();

		// A change while the app catalogue has not yet been read: the save waits for it.
		catalogue = LaunchableCatalogue.get(AppTestSupport.app());
		model.load();
		model.getCurrentUser().getDashboards().get(0).label = "Later";
		model.getCurrentUser().getDashboards().get(0).save();
		idleSeconds(6);
		assertFalse(saved.exists());
		readApps(catalogue);
		idleSeconds(1);
		waitFor(saved);
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("label='Later'"));
	}

	/** Reads the installed apps into the catalogue, asking again while a busy machine drops them. */
	private static void readApps(LaunchableCatalogue catalogue) throws Exception
	{
		waitUntil(() ->
		{
			catalogue.refreshAllApplications();
			return catalogue.hasApps();
		});
	}

	private static void installApps(String... packages) throws Exception
	{
		for (String name : packages)
		{
			AppTestSupport.installApp(name, name);
		}
	}

	private static String trayOf(Dashboard dashboard)
	{
		ArrayList<String> items = new ArrayList<String>();
		for (IconGrid.ListItem item : dashboard.getAppTrayApps())
		{
			items.add(String.valueOf(item.toJSON()));
		}
		return items.toString();
	}

	private static String describe(User user)
	{
		StringBuilder r = new StringBuilder();
		for (Dashboard d : user.getDashboards())
		{
			r.append(d.getGUID()).append(' ').append(d.label).append(' ').append(d.getWallpaper().src).append('\n');
			for (WidgetInstance w : d.getWidgets())
			{
				WidgetInstanceLayout l = w.getLayout();
				r.append(" widget ").append(w.getGUID()).append(' ').append(w.getSRC()).append(' ')
						.append(l.x + "," + l.y + "," + l.width + "," + l.height + "," + l.page + "," + l.orientation)
						.append(' ').append(w.getDataAsString()).append('\n');
			}
			r.append(" tray ").append(trayOf(d)).append('\n');
			for (Rule rule : d.getRules())
			{
				r.append(" rule ").append(rule.getType().getType()).append(' ').append(rule.title).append(' ')
						.append(((RuleDataTime) rule.getData()).timeToString()).append(' ').append(rule.getData().toJSONString()).append('\n');
			}
		}
		return r.toString();
	}

	/** Lets the main looper's clock run on, as the model's delays need. */
	private static void idleSeconds(int seconds)
	{
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String read(File file)
	{
		try
		{
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
		}
		catch (java.io.IOException e)
		{
			return "";
		}
	}

	private static void waitFor(File file) throws Exception
	{
		waitUntil(() -> file.exists() && file.length() > 0);
	}

	private static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}
}
