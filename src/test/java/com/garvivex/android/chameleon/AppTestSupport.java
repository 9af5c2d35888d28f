package com.garvivex.android.chameleon;

import android.app.Application;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the host and as the user before the app starts: the activation check stays in
 * force, and a test begins behind it by storing the verified flag itself (with this version recorded,
 * so that the start does not clear it as a version change).
 */
public class AppTestSupport
{
	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static void passActivationByTest() throws Exception
	{
		Application app = app();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		FileUtils.writeString(FileUtils.getRootFolderPath(app) + File.separator + "chameleon.lastVersion", info.versionName);
		app.getSharedPreferences("verify", Context.MODE_PRIVATE).edit().putBoolean("verified", true).commit();
	}

	public static void skipBugReportOptIn()
	{
		app().getSharedPreferences(ChameleonActivity.class.getName(), Context.MODE_PRIVATE).edit()
			.putBoolean(ChameleonActivity.PREF_FIRST_BETA_SETTINGS, true).commit();
	}

	/** Starts the launcher activity behind the activation check, past the first-run opt-in screen. */
	public static ActivityController<ChameleonActivity> startApp() throws Exception
	{
		passActivationByTest();
		skipBugReportOptIn();
		ActivityController<ChameleonActivity> controller = Robolectric.buildActivity(ChameleonActivity.class).setup();
		settle();
		return controller;
	}

	/** Installs a launchable app in the host's package manager, as a user's phone has it. */
	public static ComponentName installApp(String packageName, String label) throws Exception
	{
		ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.name = label;
		info.applicationInfo.nonLocalizedLabel = label;
		ActivityInfo activity = new ActivityInfo();
		activity.name = component.getClassName();
		activity.packageName = packageName;
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = info.applicationInfo;
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(app().getPackageManager()).addOrUpdateActivity(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
		return component;
	}

	/** The first view of the given class in a view tree, or null. */
	public static <T extends View> T findView(View root, Class<T> type)
	{
		if (type.isInstance(root))
		{
			return type.cast(root);
		}
		if (root instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				T found = findView(group.getChildAt(i), type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** As the user drags: long-press until the drag renderer picks the item up, then move and release over the target. */
	public static void drag(View root, android.graphics.Point from, android.graphics.Point to)
	{
		long t = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from.x, from.y, 0));
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		for (int i = 1; i <= 10; i++)
		{
			float x = from.x + (to.x - from.x) * i / 10f, y = from.y + (to.y - from.y) * i / 10f;
			root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y, 0));
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, to.x, to.y, 0));
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		settle();
	}

	/** Draws a view into a PNG file, to look at what the app shows. */
	public static void saveScreen(View view, File file) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Runs the main looper while background work finishes. */
	public static void settle()
	{
		for (int i = 0; i < 20; i++)
		{
			ShadowLooper.idleMainLooper();
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Does the host's part for the services the app asked to start: each intent goes to the running
	 * instance of its service (by component, else as the package manager resolves it), created on
	 * first use and kept in running by class name; a test may put in its own stand-ins beforehand.
	 * Returns how many intents were delivered.
	 */
	public static int runStartedServices(java.util.Map<String, android.app.Service> running) throws Exception
	{
		int delivered = 0;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
		{
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
			if (name == null)
			{
				android.content.pm.ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
				name = info == null ? null : info.serviceInfo.name;
			}
			android.app.Service service = name == null ? null : running.get(name);
			if (service == null && name != null)
			{
				service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create().get();
				running.put(name, service);
			}
			if (service != null)
			{
				service.onStartCommand(intent, 0, ++delivered);
			}
		}
		return delivered;
	}
}
