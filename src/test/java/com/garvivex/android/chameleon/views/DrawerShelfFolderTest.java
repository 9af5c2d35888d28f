package com.garvivex.android.chameleon.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.views.dashboards.DashboardSelectorLayout;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.drawer.TabbedHeader;
import com.garvivex.android.chameleon.views.drawer.UnderlayDrawer;
import com.garvivex.android.chameleon.views.launcher.FolderTitleView;
import com.garvivex.android.chameleon.views.launcher.LaunchableAppFolderGridView;
import com.garvivex.android.chameleon.views.launcher.LauncherShelf;
import com.garvivex.android.chameleon.views.launcher.LinkedFolderToggleView;
import com.garvivex.android.chameleon.views.window.OverlayWindow;
import com.garvivex.android.chameleon.views.window.OverlayWindowView;
import com.garvivex.android.chameleon.views.launcher.LaunchableAppFolderView;
import com.garvivex.android.chameleon.views.launcher.LaunchableAppShelfView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerShelfFolderTest
{
	private ActivityController<ChameleonActivity> controller;
	private ChameleonActivity activity;
	private ChameleonRootView root;
	private IconGrid grid;
	private LaunchableAppShelfView shelf;

	@Before
	public void start() throws Exception
	{
		AppTestSupport.installApp("com.example.beta", "Beta");
		AppTestSupport.installApp("com.example.gamma", "Gamma");
		IntentFilter shortcuts = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
		shadowOf(AppTestSupport.app().getPackageManager()).addIntentFilterForActivity(AppTestSupport.installApp("com.example.alpha", "Alpha"), shortcuts);
		controller = AppTestSupport.startApp();
		// a saved model is loaded a second after the start
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppTestSupport.settle();
		activity = controller.get();
		root = activity.wrapper;
		grid = AppTestSupport.findView(root, UnderlayDrawer.class).getAppsGridView();
		shelf = AppTestSupport.findView(root, LaunchableAppShelfView.class);
		shadowOf(AppTestSupport.app()).clearNextStartedActivities();
	}

	@After
	public void quit()
	{
		controller.pause().stop().destroy();
	}

	@Test
	public void drawerOpensWithTabsAndTapLaunchesApp() throws Exception
	{
		openDrawer();
		assertTrue(drawerIsOpen());

		tapTab(1);
		Rect first = grid.lookup_getIconPositionForItem(app("Alpha"));
		assertSame(LaunchableCatalogue.get().getAllShortcuts().get(0), grid.getListItemAtPoint(new Point(first.centerX(), first.centerY())));
		tapTab(0);
		tapAt(center(grid, grid.lookup_getIconPositionForItem(app("Beta"))));

		Intent started = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.beta", "com.example.beta.MainActivity"), started.getComponent());
		comeBackFromOtherApp();
		assertFalse(drawerIsOpen());
	}

	@Test
	public void appDraggedToShelfStaysIsSavedAndLaunches() throws Exception
	{
		openDrawer();
		dragTo(center(grid, grid.lookup_getIconPositionForItem(app("Alpha"))), center(shelf, new Rect(0, 0, shelf.getWidth(), shelf.getHeight())));
		assertEquals(1, tray().size());
		assertSame(app("Alpha"), tray().get(0));

		activity.onBackPressed();
		AppTestSupport.settle();
		assertFalse(drawerIsOpen());
		tapAt(center(shelf, shelfSlot(0)));
		Intent started = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals("com.example.alpha", started.getComponent().getPackageName());
	}

	@Test
	public void folderIsMadeOpenedRenamedLaunchedAndClosed() throws Exception
	{
		LaunchableFolder folder = shelfFolderOf("Alpha", "Beta", "Gamma");
		assertEquals(3, folder.getApps().size());

		LaunchableAppFolderView folderView = openShelfFolder();
		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/folder.png"));
		tapView(AppTestSupport.findView(folderView, FolderTitleView.class));
		AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(rename).getView()).setText("Games");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		assertEquals("Games", folder.getTitle());

		LaunchableAppFolderGridView folderGrid = AppTestSupport.findView(folderView, LaunchableAppFolderGridView.class);
		tapAt(center(folderGrid, folderGrid.lookup_getIconPositionForItem(app("Gamma"))));
		assertEquals("com.example.gamma", shadowOf(AppTestSupport.app()).getNextStartedActivity().getComponent().getPackageName());
		assertNotEquals(View.VISIBLE, folderView.getVisibility());

		openShelfFolder();
		tapAt(new Point(5, 5));
		assertNotEquals(View.VISIBLE, folderView.getVisibility());
		assertFalse(folder.isOpen());
	}

	@Test
	public void linkedFolderGoesToFoldersTabAndUnlinkKeepsApps() throws Exception
	{
		LaunchableFolder folder = shelfFolderOf("Alpha", "Beta");
		LaunchableAppFolderView folderView = openShelfFolder();
		tapView(AppTestSupport.findView(folderView, LinkedFolderToggleView.class));
		assertTrue(folder.isLinked());
		List<LaunchableFolder> linked = LaunchableCatalogue.get().getLinkedFolders();
		assertEquals(1, linked.size());
		assertSame(linked.get(0).getApps(), folder.getApps());

		// a second instance dragged from the Folders tab shares the first one's apps
		tapAt(new Point(5, 5));
		openDrawer();
		tapTab(2);
		dragToShelfEnd(linked.get(0));
		LaunchableFolder second = (LaunchableFolder) tray().get(1);
		assertNotSame(folder, second);
		second.add(app("Gamma"));
		assertTrue(folder.containsApp(app("Gamma")));

		activity.onBackPressed();
		AppTestSupport.settle();
		openShelfFolder();
		tapView(AppTestSupport.findView(folderView, LinkedFolderToggleView.class));
		assertFalse(folder.isLinked());
		assertEquals(3, folder.getApps().size());
		assertNotSame(linked.get(0).getApps(), folder.getApps());
	}

	@Test
	public void trayWithLinkedFolderIsSavedAndReloaded() throws Exception
	{
		shelfFolderOf("Beta", "Gamma");
		tapView(AppTestSupport.findView(openShelfFolder(), LinkedFolderToggleView.class));
		tapAt(new Point(5, 5));
		openDrawer();
		dragToShelfEnd(app("Alpha"));
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		Thread.sleep(500);
		AppTestSupport.settle();
		controller.pause().stop().destroy();

		start();
		List<IconGrid.ListItem> tray = tray();
		assertEquals(2, tray.size());
		LaunchableFolder folder = (LaunchableFolder) tray.get(0);
		assertTrue(folder.isLinked());
		assertSame(LaunchableCatalogue.get().getLinkedFolders().get(0), folder.getParentFolder());
		assertEquals(2, folder.getApps().size());
		assertSame(app("Alpha"), tray.get(1));

		// unlinking the reloaded folder leaves it unlinked, holding its own copy of the apps
		tapView(AppTestSupport.findView(openShelfFolder(), LinkedFolderToggleView.class));
		assertFalse(folder.isLinked());
		assertEquals(2, folder.getApps().size());
		assertNotSame(LaunchableCatalogue.get().getLinkedFolders().get(0).getApps(), folder.getApps());
	}

	@Test
	public void infoAndTrashTargetsTakeDrawerApps() throws Exception
	{
		openDrawer();
		dragTo(center(grid, grid.lookup_getIconPositionForItem(app("Alpha"))), infoTarget());
		Intent info = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
		assertEquals("package:com.example.alpha", info.getDataString());
		comeBackFromOtherApp();
		assertTrue(drawerIsOpen());

		dragTo(center(grid, grid.lookup_getIconPositionForItem(app("Beta"))), trashTarget());
		Intent delete = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.beta", delete.getDataString());
		assertTrue(tray().isEmpty());
	}

	@Test
	public void trashTakesShelfAppOffAndDeletesLinkedFolderAfterConfirm() throws Exception
	{
		LaunchableFolder folder = shelfFolderOf("Beta", "Gamma");
		tapView(AppTestSupport.findView(openShelfFolder(), LinkedFolderToggleView.class));
		tapAt(new Point(5, 5));
		openDrawer();
		dragToShelfEnd(app("Alpha"));
		activity.onBackPressed();
		AppTestSupport.settle();

		dragTo(center(shelf, shelfSlot(1)), trashTarget());
		assertEquals(1, tray().size());
		assertNull(shadowOf(AppTestSupport.app()).getNextStartedActivity());

		openDrawer();
		tapTab(2);
		dragTo(center(grid, grid.lookup_getIconPositionForItem(folder.getParentFolder())), trashTarget());
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(1, LaunchableCatalogue.get().getLinkedFolders().size());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		assertTrue(LaunchableCatalogue.get().getLinkedFolders().isEmpty());
	}

	/** On the first start the shelf registers as a drop target before the dashboard pages under it. */
	@Test
	public void shelfAppDroppedOnInfoOrTrashWithTheDrawerClosedGoesToTheShelf() throws Exception
	{
		openDrawer();
		dragToShelfEnd(app("Alpha"));
		dragToShelfEnd(app("Beta"));
		activity.onBackPressed();
		AppTestSupport.settle();
		Dashboard dashboard = AppTestSupport.findView(root, DashboardLayout.class).getDashboard();
		int widgets = dashboard.getWidgets().size();

		dragTo(center(shelf, shelfSlot(0)), infoTarget());
		Intent info = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertNotNull(info);
		assertEquals("package:com.example.alpha", info.getDataString());
		comeBackFromOtherApp();
		dragTo(center(shelf, shelfSlot(1)), trashTarget());
		assertEquals(1, tray().size());
		assertEquals(widgets, dashboard.getWidgets().size());
	}

	@Test
	public void shortcutFromShortcutsTabEndsOnShelfAndInstallBroadcastOnlyLogs() throws Exception
	{
		openDrawer();
		tapTab(1);
		dragTo(center(grid, grid.lookup_getIconPositionForItem(LaunchableCatalogue.get().getAllShortcuts().get(0))), center(shelf, new Rect(0, 0, shelf.getWidth(), shelf.getHeight())));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.getAction());
		assertEquals("com.example.alpha", request.intent.getComponent().getPackageName());

		Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:123"));
		Intent result = new Intent();
		result.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob");
		result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, call);
		result.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		controller.resume();
		AppTestSupport.settle();
		assertEquals("Call Bob", tray().get(0).getLabel());

		activity.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT").putExtra(Intent.EXTRA_SHORTCUT_NAME, "Other"));
		AppTestSupport.settle();
		assertEquals(1, tray().size());

		activity.onBackPressed();
		AppTestSupport.settle();
		tapAt(center(shelf, shelfSlot(0)));
		assertEquals("tel:123", shadowOf(AppTestSupport.app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void backAndHomeCloseOneLevelInOrder() throws Exception
	{
		shelfFolderOf("Alpha", "Beta");
		openDrawer();
		LaunchableAppFolderView folderView = openShelfFolder();
		OverlayWindow.Options options = new OverlayWindow.Options("");
		options.view = new OverlayWindowView(activity);
		root.overlaywindow_display(options);

		activity.onBackPressed();
		AppTestSupport.settle();
		assertNull(AppTestSupport.findView(root, OverlayWindow.class));
		assertEquals(View.VISIBLE, folderView.getVisibility());

		pressHome();
		assertNotEquals(View.VISIBLE, folderView.getVisibility());
		assertTrue(drawerIsOpen());
		pressHome();
		assertFalse(drawerIsOpen());

		tapView(AppTestSupport.findView(root, LauncherShelf.class).getChildAt(3));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppTestSupport.settle();
		DashboardSelectorLayout selector = AppTestSupport.findView(root, DashboardSelectorLayout.class);
		assertEquals(View.VISIBLE, selector.getVisibility());
		activity.onBackPressed();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppTestSupport.settle();
		assertNotEquals(View.VISIBLE, selector.getVisibility());
	}

	@Test
	public void installedAndRemovedAppsReachDrawerShelfAndFolder() throws Exception
	{
		LaunchableFolder folder = shelfFolderOf("Beta", "Gamma");
		openDrawer();
		dragToShelfEnd(app("Alpha"));

		AppTestSupport.installApp("com.example.delta", "Delta");
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.delta");
		assertNotNull(grid.lookup_getIconPositionForItem(app("Delta")));

		LaunchableApp gamma = app("Gamma");
		LaunchableApp alpha = app("Alpha");
		uninstall("com.example.gamma");
		uninstall("com.example.alpha");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.gamma");
		assertNull(grid.lookup_getIconPositionForItem(gamma));
		assertFalse(folder.containsApp(gamma));
		assertFalse(tray().contains(alpha));
		assertSame(app("Beta"), tray().get(0));
	}

	/** Drags the first app from the drawer to the shelf and the others onto it, then closes the drawer. */
	private LaunchableFolder shelfFolderOf(String... labels) throws Exception
	{
		openDrawer();
		dragTo(center(grid, grid.lookup_getIconPositionForItem(app(labels[0]))), center(shelf, new Rect(0, 0, shelf.getWidth(), shelf.getHeight())));
		for (int i = 1; i < labels.length; i++)
		{
			dragTo(center(grid, grid.lookup_getIconPositionForItem(app(labels[i]))), center(shelf, shelfSlot(0)));
		}
		activity.onBackPressed();
		AppTestSupport.settle();
		return (LaunchableFolder) tray().get(0);
	}

	/** From the open drawer onto the right edge of the shelf's last slot, which inserts after it. */
	private void dragToShelfEnd(IconGrid.ListItem item) throws Exception
	{
		Rect last = shelfSlot(tray().size() - 1);
		dragTo(center(grid, grid.lookup_getIconPositionForItem(item)), center(shelf, new Rect(last.right - 3, last.top, last.right - 1, last.bottom)));
	}

	private LaunchableAppFolderView openShelfFolder() throws Exception
	{
		tapAt(center(shelf, shelfSlot(0)));
		LaunchableAppFolderView folderView = AppTestSupport.findView(root, LaunchableAppFolderView.class);
		assertEquals(View.VISIBLE, folderView.getVisibility());
		return folderView;
	}

	/** Taps a tab of the drawer's header, which finds its tabs once it has been drawn. */
	private void tapTab(int index)
	{
		TabbedHeader header = AppTestSupport.findView(root, TabbedHeader.class);
		int w = header.getWidth() / 3;
		tapAt(center(header, new Rect(index * w, 0, index * w + w, header.getHeight())));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		drawScreen();
	}

	private void tapView(View view)
	{
		tapAt(center(view, new Rect(0, 0, view.getWidth(), view.getHeight())));
	}

	private Point infoTarget()
	{
		LauncherShelf bar = AppTestSupport.findView(root, LauncherShelf.class);
		return center(bar, new Rect(0, bar.getHeight() - ChameleonRootView.SHELF_HEIGHT, bar.getButtonWidth(), bar.getHeight()));
	}

	private Point trashTarget()
	{
		LauncherShelf bar = AppTestSupport.findView(root, LauncherShelf.class);
		return center(bar, new Rect(bar.getWidth() - bar.getButtonWidth(), bar.getHeight() - ChameleonRootView.SHELF_HEIGHT, bar.getWidth(), bar.getHeight()));
	}

	/** The host's part when the user returns to the launcher from another app. */
	private void comeBackFromOtherApp()
	{
		controller.pause();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		controller.resume();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AppTestSupport.settle();
	}

	/** The host's part of a HOME press while the launcher is in front: pause, new intent, resume. */
	private void pressHome()
	{
		controller.pause();
		controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		controller.resume();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AppTestSupport.settle();
	}

	private static void uninstall(String packageName)
	{
		shadowOf(AppTestSupport.app().getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".MainActivity"));
		shadowOf(AppTestSupport.app().getPackageManager()).removePackage(packageName);
	}

	private void packageBroadcast(String action, String packageName)
	{
		activity.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppTestSupport.settle();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AppTestSupport.settle();
	}

	private void openDrawer() throws Exception
	{
		GestureView gesture = AppTestSupport.findView(root, GestureView.class);
		tapAt(center(gesture, new Rect(0, 0, gesture.getWidth(), gesture.getHeight())));
		drawScreen();
	}

	/** Views here measure their tabs and icons as they draw, as they do on the screen before a touch. */
	private void drawScreen()
	{
		View screen = activity.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private boolean drawerIsOpen()
	{
		return AppTestSupport.findView(root, ChameleonWallpaperWrapper.class).getY() < 0;
	}

	private List<IconGrid.ListItem> tray()
	{
		Dashboard dashboard = AppTestSupport.findView(root, DashboardLayout.class).getDashboard();
		return dashboard.getAppTrayApps();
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

	private Rect shelfSlot(int index) throws Exception
	{
		java.lang.reflect.Method m = LaunchableAppShelfView.class.getDeclaredMethod("lookup_getItemPositionCorrectedForScroll", int.class);
		m.setAccessible(true);
		return (Rect) m.invoke(shelf, index);
	}

	/** A point of a view's own rect, in the root view's coordinates. */
	private Point center(View view, Rect local)
	{
		int[] at = new int[2];
		int[] rootAt = new int[2];
		view.getLocationInWindow(at);
		root.getLocationInWindow(rootAt);
		return new Point(at[0] - rootAt[0] + local.centerX(), at[1] - rootAt[1] + local.centerY());
	}

	private void tapAt(Point p)
	{
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		AppTestSupport.settle();
	}

	private void dragTo(Point from, Point to)
	{
		AppTestSupport.drag(root, from, to);
	}
}
