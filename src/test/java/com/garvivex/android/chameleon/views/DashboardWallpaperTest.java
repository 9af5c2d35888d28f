package com.garvivex.android.chameleon.views;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.editheader.DashboardEditShelf;
import com.garvivex.android.chameleon.wallpaper.WallpaperCatalogue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardWallpaperTest
{
	@Test
	public void explore() throws Exception
	{
		ChameleonActivity activity = AppTestSupport.startApp().get();
		ChameleonRootView root = activity.wrapper;
		System.out.println("root " + root.getWidth() + "x" + root.getHeight() + " mode " + field(root, "current_mode"));
		System.out.println("wallpapers " + WallpaperCatalogue.get().getWallpapers().size());
		ChameleonWallpaperWrapper ww = (ChameleonWallpaperWrapper) field(root, "wallpaper_wrapper");
		System.out.println("wallpaper " + ww.getCurrentBitmapString() + " bmp " + ww.getCurrentWallpaperBitmap());
		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/dash-start.png"));
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() / 2, root.getHeight() / 3, 0));
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, root.getWidth() / 2, root.getHeight() / 3, 0));
		AppTestSupport.settle();
		ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println("mode " + field(root, "current_mode") + " y " + ww.getY());
		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/dash-edit.png"));
		DashboardEditShelf shelf = AppTestSupport.findView(root, DashboardEditShelf.class);
		System.out.println("shelf " + shelf.getVisibility() + " " + shelf.getY() + " " + shelf.getWidth() + "x" + shelf.getHeight() + " alpha " + shelf.getAlpha());
		for (int i = 0; i < shelf.getChildCount(); i++)
		{
			View c = shelf.getChildAt(i);
			System.out.println(" child " + c.getClass().getSimpleName() + " " + c.getLeft() + "," + c.getTop() + "-" + c.getRight() + "," + c.getBottom() + " vis " + c.getVisibility() + " a " + c.getAlpha());
		}
	}

	@Test
	public void explore2() throws Exception
	{
		ChameleonActivity activity = AppTestSupport.startApp().get();
		ChameleonRootView root = activity.wrapper;
		hold(root, root.getWidth() / 2, root.getHeight() / 3);
		DashboardEditShelf shelf = AppTestSupport.findView(root, DashboardEditShelf.class);
		shelf.getChildAt(5).performClick();
		run(2000);
		com.garvivex.android.chameleon.views.drawer.WallpaperIconGrid grid = AppTestSupport.findView(root, com.garvivex.android.chameleon.views.drawer.WallpaperIconGrid.class);
		System.out.println("grid " + grid.getVisibility() + " " + grid.getWidth() + "x" + grid.getHeight() + " items " + WallpaperCatalogue.get().getWallpapers());
		com.garvivex.android.chameleon.wallpaper.CatalogueWallpaperInfo w = WallpaperCatalogue.get().getWallpapers().get(2);
		android.graphics.Rect r = grid.lookup_getGridPositionForItem(w);
		int[] loc = new int[2];
		grid.getLocationInWindow(loc);
		System.out.println("item " + w.resid + " at " + r + " grid at " + loc[0] + "," + loc[1]);
		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/dash-wp.png"));
		tap(root, loc[0] + r.centerX(), loc[1] + r.centerY());
		run(3000);
		System.out.println("dashboard wallpaper " + ((DashboardLayout) field(root, "dashboard_layout")).getWallpaper());
		ChameleonWallpaperWrapper ww = (ChameleonWallpaperWrapper) field(root, "wallpaper_wrapper");
		System.out.println("shown " + ww.getCurrentBitmapString() + " mode " + field(root, "current_mode") + " y " + ww.getY());
		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/dash-wp2.png"));
	}

	private static void run(long ms)
	{
		AppTestSupport.settle();
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
		AppTestSupport.settle();
	}

	private static void touch(View root, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void hold(View root, float x, float y)
	{
		touch(root, MotionEvent.ACTION_DOWN, x, y);
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		touch(root, MotionEvent.ACTION_UP, x, y);
		run(2000);
	}

	private static void tap(View root, float x, float y)
	{
		touch(root, MotionEvent.ACTION_DOWN, x, y);
		ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		touch(root, MotionEvent.ACTION_UP, x, y);
	}

	private static Object field(Object target, String name) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
