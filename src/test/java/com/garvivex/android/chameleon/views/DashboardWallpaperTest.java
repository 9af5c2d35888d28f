package com.garvivex.android.chameleon.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.activities.ChameleonWallpaperActivity;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.views.dashboards.DashboardPage;
import com.garvivex.android.chameleon.views.dashboards.DashboardSelectorLayout;
import com.garvivex.android.chameleon.views.dashboards.DashboardSelectorThumbLayout;
import com.garvivex.android.chameleon.views.drawer.WallpaperIconGrid;
import com.garvivex.android.chameleon.views.editheader.DashboardEditShelf;
import com.garvivex.android.chameleon.views.launcher.LauncherShelf;
import com.garvivex.android.chameleon.wallpaper.CatalogueWallpaperInfo;
import com.garvivex.android.chameleon.wallpaper.WallpaperCatalogue;
import com.garvivex.android.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardWallpaperTest
{
	/** The gallery a user shares an image from: serves the images the test wrote to the cache folder. */
	public static class GalleryProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { uri.getLastPathSegment().startsWith("turned") ? 90 : 0 });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri)
		{
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	private ActivityController<ChameleonActivity> controller;
	private ChameleonRootView root;

	@Before
	public void start() throws Exception
	{
		// The model is written only once the app catalogue holds apps.
		AppTestSupport.installApp("com.android.settings", "Settings");
		controller = AppTestSupport.startApp();
		root = controller.get().wrapper;
	}

	@After
	public void stop()
	{
		controller.pause().stop().destroy();
	}

	// --- jobs ---

	@Test
	public void editModeIsEnteredByHoldPullAndWidgetMenuAndLeftByDone() throws Exception
	{
		hold(root.getWidth() / 2, root.getHeight() / 3);
		assertEditing();
		leaveEditMode();

		View pull = (View) field(root, "slide_dashboard_gesture_view");
		int[] at = new int[2];
		pull.getLocationInWindow(at);
		float x = at[0] + pull.getWidth() / 2, y = at[1] + pull.getHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++)
		{
			wait(20);
			touch(MotionEvent.ACTION_MOVE, x, y + i * 10);
		}
		wait(2000);
		touch(MotionEvent.ACTION_UP, x, y + 100);
		wait(1000);
		assertEditing();
		leaveEditMode();

		// The widget menu's layout entry reports to the root view through this listener.
		((com.garvivex.android.chameleon.views.widget.WidgetLayoutMenuContainer.Listener) field(root, "widget_layout_menu_listener")).onRequestEditMode();
		wait(1500);
		assertEditing();
	}

	@Test
	public void selectorAddsRenamesDeletesAndSelectsDashboards() throws Exception
	{
		DashboardSelectorLayout selector = openSelector();
		tapThumb(thumbs(selector).size() - 1, 0.5f, 0.5f);
		wait(1500);
		assertEquals(3, dashboards().size());
		Dashboard added = dashboards().get(2);
		assertEquals("New Dashboard", added.label);

		tapThumb(2, 0.75f, 0.95f);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		AppTestSupport.findView(rename.getWindow().getDecorView(), EditText.class).setText("Trips");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		wait(100);
		assertEquals("Trips", added.label);
		assertTrue(savedModel().contains("label='Trips'"));

		tapThumb(0, 0.97f, 0.05f);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Home"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		wait(1500);
		assertEquals(2, dashboards().size());
		assertEquals("Work", dashboards().get(0).label);
		assertFalse(savedModel().contains("label='Home'"));

		tapThumb(1, 0.25f, 0.4f);
		wait(4000);
		assertEquals(ChameleonRootView.Mode.NORMAL, field(root, "current_mode"));
		assertSame(added, dashboardLayout().getDashboard());
		assertSame(added, dashboards().get(0));
		assertEquals(added.getWallpaper().src, wallpaperWrapper().getCurrentBitmapString());
	}

	@Test
	public void selectingAnotherDashboardLeavesOnlyItsPagesInTheLayout() throws Exception
	{
		Dashboard other = dashboards().get(1);
		openSelector();
		tapThumb(1, 0.25f, 0.4f);
		wait(4000);
		assertSame(other, dashboardLayout().getDashboard());
		int pageViews = 0;
		for (int i = 0; i < dashboardLayout().getChildCount(); i++)
		{
			if (dashboardLayout().getChildAt(i) instanceof DashboardPage)
			{
				pageViews++;
			}
		}
		assertEquals(dashboardLayout().getPages().size(), pageViews);
	}

	@Test
	public void swipingMovesBetweenPagesAndTheIndicatorFollows() throws Exception
	{
		DashboardLayout dashboard = dashboardLayout();
		PageIndicator indicator = (PageIndicator) field(root, "page_indicator");
		assertEquals(2, dashboard.getPages().size());
		assertSame(dashboard.getPages().get(0), dashboard.getCurrentPage());

		float y = root.getHeight() / 3;
		touch(MotionEvent.ACTION_DOWN, 280, y);
		for (int x = 260; x >= 40; x -= 20)
		{
			wait(16);
			touch(MotionEvent.ACTION_MOVE, x, y);
		}
		touch(MotionEvent.ACTION_UP, 40, y);
		wait(2000);

		assertSame(dashboard.getPages().get(1), dashboard.getCurrentPage());
		assertEquals(0.5f, (Float) field(indicator, "positionPercent"), 0.01f);
	}

	@Test
	public void tappingABundledWallpaperAppliesAndSavesIt() throws Exception
	{
		WallpaperIconGrid grid = openWallpapers();
		CatalogueWallpaperInfo other = wallpaperNot(dashboardLayout().getWallpaper());
		tapItem(grid, other);
		wait(1500);

		assertEquals(other.resid, dashboardLayout().getDashboard().getWallpaper().src);
		assertEquals(other.resid, wallpaperWrapper().getCurrentBitmapString());
		assertNotNull(wallpaperWrapper().getCurrentWallpaperBitmap());
		assertTrue(savedModel().contains("wallpaper='" + other.resid + "'"));
	}

	@Test
	public void sharedImageIsImportedIntoTheWallpapersFolderAndListed() throws Exception
	{
		CatalogueWallpaperInfo imported = importImage(0xFFCC2020);

		File stored = new File(FileUtils.getRootFolder(root.getContext()), "wallpapers/" + imported.resid);
		assertTrue(stored.isFile());
		assertEquals(0xFFCC2020, android.graphics.BitmapFactory.decodeStream(new java.io.FileInputStream(stored)).getPixel(5, 5));
		assertTrue(openWallpapers().lookup_getGridPositionForItem(imported) != null);
	}

	@Test
	public void importedWallpaperInUseIsDeletedFromTheTrashAfterAsking() throws Exception
	{
		CatalogueWallpaperInfo imported = importImage(0xFF20CC20);
		WallpaperIconGrid grid = openWallpapers();
		tapItem(grid, imported);
		wait(1500);
		assertEquals(imported.resid, dashboardLayout().getWallpaper());

		// Applying a wallpaper closes the shelf to show it, so the grid is opened again.
		dragToTrash(openWallpapers(), imported);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("This wallpaper is used by a dashboard. Delete it anyway?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		wait(1500);

		assertFalse(new File(FileUtils.getRootFolder(root.getContext()), "wallpapers/" + imported.resid).exists());
		assertFalse(WallpaperCatalogue.get().getWallpapers().contains(imported));
		String replacement = dashboardLayout().getWallpaper();
		assertTrue(replacement, replacement.startsWith("asset:wallpapers/"));
	}

	@Test
	public void aPhotoTakenSidewaysIsStoredUpright() throws Exception
	{
		CatalogueWallpaperInfo imported = importImage(0xFF2020CC, "turned.png");

		Bitmap stored = android.graphics.BitmapFactory.decodeFile(new File(FileUtils.getRootFolder(root.getContext()), "wallpapers/" + imported.resid).getPath());
		assertEquals(40, stored.getWidth());
		assertEquals(60, stored.getHeight());
	}

	// --- rules ---

	@Test
	public void noDashboardIsAddedBeyondTheLimit() throws Exception
	{
		int limit = Feature.MAX_DASHBOARDS;
		Feature.MAX_DASHBOARDS = 3;
		try
		{
			DashboardSelectorLayout selector = openSelector();
			tapThumb(2, 0.5f, 0.5f);
			wait(1500);
			tapThumb(3, 0.5f, 0.5f);
			wait(1500);
			assertEquals(3, dashboards().size());
			assertEquals(4, thumbs(selector).size());
		}
		finally
		{
			Feature.MAX_DASHBOARDS = limit;
		}
	}

	@Test
	public void theLastDashboardCannotBeDeleted() throws Exception
	{
		openSelector();
		tapThumb(1, 0.97f, 0.05f);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		wait(1500);
		assertEquals(1, dashboards().size());
		ShadowDialog.reset();

		tapThumb(0, 0.97f, 0.05f);
		wait(200);
		assertNull(ShadowDialog.getLatestDialog());
		wait(4000);
		assertEquals(1, dashboards().size());
	}

	@Test
	public void aBundledWallpaperIsNotTakenByTheTrash() throws Exception
	{
		WallpaperIconGrid grid = openWallpapers();
		CatalogueWallpaperInfo bundled = wallpaperNot(dashboardLayout().getWallpaper());
		dragToTrash(grid, bundled);

		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(WallpaperCatalogue.get().getWallpapers().contains(bundled));
		assertFalse(WallpaperCatalogue.get().canRemoveWallpaper(bundled));
	}

	@Test
	public void aDashboardAddedBeforeTheWallpapersAreListedGetsOneThatShows() throws Exception
	{
		DashboardSelectorLayout selector = openSelector();
		List<?> listed = (List<?>) field(WallpaperCatalogue.get(), "wallpapers");
		ArrayList<Object> kept = new ArrayList<Object>(listed);
		listed.clear();
		tapThumb(2, 0.5f, 0.5f);
		wait(1500);
		((List<Object>) listed).addAll(kept);

		tapThumb(2, 0.25f, 0.4f);
		wait(4000);
		assertEquals(ChameleonRootView.Mode.NORMAL, field(root, "current_mode"));
		assertSame(dashboards().get(0), dashboardLayout().getDashboard());
		assertNotNull(wallpaperWrapper().getCurrentWallpaperBitmap());
		assertEquals(dashboards().get(0).getWallpaper().src, wallpaperWrapper().getCurrentBitmapString());
	}

	// --- helpers ---

	private void assertEditing() throws Exception
	{
		assertEquals(ChameleonRootView.Mode.EDITING, field(root, "current_mode"));
		assertEquals(ChameleonRootView.SHELF_HEIGHT, wallpaperWrapper().getY(), 0.5f);
		assertEquals(View.VISIBLE, AppTestSupport.findView(root, DashboardEditShelf.class).getVisibility());
	}

	private void leaveEditMode() throws Exception
	{
		((View) field(AppTestSupport.findView(root, DashboardEditShelf.class), "done_button")).performClick();
		wait(2000);
		assertEquals(ChameleonRootView.Mode.NORMAL, field(root, "current_mode"));
		assertEquals(0, wallpaperWrapper().getY(), 0.5f);
	}

	private DashboardSelectorLayout openSelector() throws Exception
	{
		((View) field(AppTestSupport.findView(root, LauncherShelf.class), "edit_dashboards_button")).performClick();
		wait(3000);
		assertEquals(ChameleonRootView.Mode.SELECTING, field(root, "current_mode"));
		return (DashboardSelectorLayout) field(root, "dashboard_selector");
	}

	private List<?> thumbs(DashboardSelectorLayout selector) throws Exception
	{
		return (List<?>) field(selector, "thumbs");
	}

	private void tapThumb(int index, float fx, float fy) throws Exception
	{
		DashboardSelectorThumbLayout thumb = (DashboardSelectorThumbLayout) thumbs((DashboardSelectorLayout) field(root, "dashboard_selector")).get(index);
		tap(thumb.getX() + thumb.getWidth() * fx, thumb.getY() + thumb.getHeight() * fy);
	}

	private WallpaperIconGrid openWallpapers() throws Exception
	{
		if (field(root, "current_mode") != ChameleonRootView.Mode.EDITING)
		{
			hold(root.getWidth() / 2, root.getHeight() / 3);
		}
		((View) field(AppTestSupport.findView(root, DashboardEditShelf.class), "wallpapers_button")).performClick();
		wait(2000);
		return AppTestSupport.findView(root, WallpaperIconGrid.class);
	}

	private CatalogueWallpaperInfo wallpaperNot(String resid)
	{
		for (CatalogueWallpaperInfo info : WallpaperCatalogue.get().getWallpapers())
		{
			if (!info.resid.equals(resid) && info.resid.startsWith("asset:"))
			{
				return info;
			}
		}
		return null;
	}

	private void tapItem(WallpaperIconGrid grid, CatalogueWallpaperInfo item)
	{
		float[] at = itemCentre(grid, item);
		tap(at[0], at[1]);
	}

	private float[] itemCentre(WallpaperIconGrid grid, CatalogueWallpaperInfo item)
	{
		Rect slot = grid.lookup_getGridPositionForItem(item);
		int[] at = new int[2];
		grid.getLocationInWindow(at);
		return new float[] { at[0] + slot.centerX(), at[1] + slot.centerY() };
	}

	/** Holds the item until it is picked up, then moves it onto the shelf's trash and lets go. */
	private void dragToTrash(WallpaperIconGrid grid, CatalogueWallpaperInfo item) throws Exception
	{
		float[] from = itemCentre(grid, item);
		View trash = (View) field(AppTestSupport.findView(root, DashboardEditShelf.class), "delete_button");
		float toX = trash.getWidth() / 2, toY = trash.getHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		wait(700);
		for (int i = 1; i <= 10; i++)
		{
			touch(MotionEvent.ACTION_MOVE, from[0] + (toX - from[0]) * i / 10, from[1] + (toY - from[1]) * i / 10);
			wait(30);
		}
		touch(MotionEvent.ACTION_UP, toX, toY);
		wait(1000);
	}

	/** Shares an image of one colour from the gallery, as the system hands it to the app. */
	private CatalogueWallpaperInfo importImage(int colour) throws Exception
	{
		return importImage(colour, "shared.png");
	}

	private CatalogueWallpaperInfo importImage(int colour, String name) throws Exception
	{
		Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		image.eraseColor(colour);
		FileOutputStream out = new FileOutputStream(new File(root.getContext().getCacheDir(), name));
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Robolectric.setupContentProvider(GalleryProvider.class, "dash.test.gallery");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://dash.test.gallery/" + name));

		Robolectric.buildActivity(ChameleonWallpaperActivity.class, send).setup();
		Intent forwarded = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(ChameleonActivity.class.getName(), forwarded.getComponent().getClassName());
		controller.newIntent(forwarded);
		wait(3000);

		for (CatalogueWallpaperInfo info : WallpaperCatalogue.get().getWallpapers())
		{
			if (info.resid.startsWith("local:"))
			{
				return info;
			}
		}
		fail("no imported wallpaper listed");
		return null;
	}

	/** The user's model file once the pending (debounced) save has been written by its thread. */
	private String savedModel() throws Exception
	{
		wait(6000);
		File file = new File(Model.getModelFolder(root.getContext()), Model.DEFAULT_USER_GUID + ".txt");
		String saved = "";
		for (int i = 0; i < 100 && !saved.trim().endsWith("</user>"); i++)
		{
			wait(20);
			saved = file.exists() ? FileUtils.readString(file.getPath()) : "";
		}
		return saved;
	}

	private ArrayList<Dashboard> dashboards()
	{
		return root.getDashboardsForCurrentUser();
	}

	private DashboardLayout dashboardLayout() throws Exception
	{
		return (DashboardLayout) field(root, "dashboard_layout");
	}

	private ChameleonWallpaperWrapper wallpaperWrapper() throws Exception
	{
		return (ChameleonWallpaperWrapper) field(root, "wallpaper_wrapper");
	}

	/** Runs the main looper for the given time, letting background loads finish on the way. */
	private static void wait(int ms) throws InterruptedException
	{
		for (int done = 0; done < ms; done += 50)
		{
			ShadowLooper.idleMainLooper(Math.min(50, ms - done), TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		ShadowLooper.idleMainLooper();
	}

	private void touch(int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(float x, float y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		touch(MotionEvent.ACTION_UP, x, y);
		ShadowLooper.idleMainLooper();
	}

	private void hold(float x, float y) throws InterruptedException
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		wait(1000);
		touch(MotionEvent.ACTION_UP, x, y);
		wait(2000);
	}

	private static Object field(Object target, String name) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
