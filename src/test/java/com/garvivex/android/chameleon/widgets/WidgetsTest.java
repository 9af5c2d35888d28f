package com.garvivex.android.chameleon.widgets;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.drawer.WidgetIconGrid;

import org.junit.Test;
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
	@Test
	public void explore() throws Exception
	{
		ChameleonActivity activity = AppTestSupport.startApp().get();
		ChameleonRootView root = activity.wrapper;
		System.out.println("assets " + java.util.Arrays.toString(activity.getAssets().list("widgets")));
		System.out.println("assets2 " + java.util.Arrays.toString(activity.getAssets().list("widgets/com.garvivex.hello")) + " " + java.util.Arrays.toString(activity.getAssets().list("dashboards"))+ " " + java.util.Arrays.toString(activity.getAssets().list("fonts")));
		File wd = new File(com.garvivex.android.utils.FileUtils.getRootFolder(activity), "widgets");
		System.out.println("root widgets " + java.util.Arrays.toString(wd.list()));
		for (WidgetInfo w : WidgetCatalogue.get().lookup_getWidgets())
		{
			System.out.println("W " + w.getType() + " " + w.getGUID() + " " + w.getName() + " " + w.getURL() + " icon " + w.getWidgetManifest().icon);
		}
		hold(root, root.getWidth() / 2, root.getHeight() / 3);
		System.out.println("mode " + field(root, "current_mode"));
		WidgetIconGrid grid = AppTestSupport.findView(root, WidgetIconGrid.class);
		System.out.println("grid " + grid + " " + grid.getWidth() + "x" + grid.getHeight() + " shown " + grid.isShown());
		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/widgets-edit.png"));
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

	private static Object field(Object target, String name) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
