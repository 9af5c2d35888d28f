package com.garvivex.android.chameleon.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.views.drawer.UnderlayDrawer;
import com.garvivex.android.chameleon.views.drawer.IconGrid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerShelfFolderTest
{
	@Test
	public void probe() throws Exception
	{
		AppTestSupport.installApp("com.example.alpha", "Alpha");
		AppTestSupport.installApp("com.example.beta", "Beta");
		ChameleonActivity activity = AppTestSupport.startApp().get();
		ChameleonRootView root = activity.wrapper;
		System.out.println("ROOT " + root.getWidth() + "x" + root.getHeight());
		GestureView gv = AppTestSupport.findView(root, GestureView.class);
		int[] loc = new int[2];
		gv.getLocationInWindow(loc);
		System.out.println("GV " + loc[0] + "," + loc[1] + " " + gv.getWidth() + "x" + gv.getHeight());
		tap(root, loc[0] + gv.getWidth() / 2, loc[1] + gv.getHeight() / 2);
		AppTestSupport.settle();
		System.out.println("APPS " + LaunchableCatalogue.get().getAllApplications());
		UnderlayDrawer drawer = AppTestSupport.findView(root, UnderlayDrawer.class);
		IconGrid grid = drawer.getAppsGridView();
		System.out.println("GRID " + grid.getWidth() + "x" + grid.getHeight() + " vis " + grid.getVisibility());
		IconGrid.ListItem alpha = grid.getListItemAtPoint(new android.graphics.Point(50, 50));
		android.graphics.Rect r = grid.lookup_getIconPositionForItem((IconGrid.ListItem) LaunchableCatalogue.get().getAllApplications().get(0));
		int[] gl = new int[2];
		grid.getLocationInWindow(gl);
		System.out.println("ICON " + r + " grid at " + gl[0] + "," + gl[1]);
		tap(root, gl[0] + r.centerX(), gl[1] + r.centerY());
		AppTestSupport.settle();
		Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		System.out.println("STARTED " + next);
		com.garvivex.android.chameleon.views.launcher.LaunchableAppShelfView shelf = AppTestSupport.findView(root, com.garvivex.android.chameleon.views.launcher.LaunchableAppShelfView.class);
		int[] sl = new int[2];
		shelf.getLocationInWindow(sl);
		System.out.println("SHELF " + sl[0] + "," + sl[1] + " " + shelf.getWidth() + "x" + shelf.getHeight() + " tray " + ((com.garvivex.android.chameleon.views.DashboardLayout) AppTestSupport.findView(root, com.garvivex.android.chameleon.views.DashboardLayout.class)).getDashboard().getAppTrayApps());
		drag(root, gl[0] + r.centerX(), gl[1] + r.centerY(), sl[0] + shelf.getWidth() / 2, sl[1] + shelf.getHeight() / 2);
		AppTestSupport.settle();
		System.out.println("TRAY " + ((com.garvivex.android.chameleon.views.DashboardLayout) AppTestSupport.findView(root, com.garvivex.android.chameleon.views.DashboardLayout.class)).getDashboard().getAppTrayApps());
		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/drawer-probe.png"));
	}

	private static void drag(View root, float x0, float y0, float x1, float y1)
	{
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		for (int i = 1; i <= 10; i++)
		{
			float x = x0 + (x1 - x0) * i / 10, y = y0 + (y1 - y0) * i / 10;
			root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
			org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static void tap(View root, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		root.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(up);
	}
}
