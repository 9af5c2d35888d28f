/*
 * Keeps one shared catalogue of the launcher's installed activities, shortcut providers and linked
 * folders, and turns saved model items into grid items that can be launched. A refresh runs on the
 * thread pool: it queries the package manager for launcher, home and shortcut-creating activities,
 * reuses cached entries that match, replaces updated ones, drops missing ones, and then posts add,
 * remove and change events to listeners through the handler. The one-argument lookups return null
 * until the first refresh finishes, because they check the loading flag. Linked folders live in a
 * separate list that callers fill; allLinkedFoldersAdded and the first refresh together make
 * hasInitialized true. A pending shortcut instance is held between the request to create a
 * shortcut and its result.
 */
package com.garvivex.android.chameleon.launchable;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velretia.R;
import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.activities.ShoutOutsActivity;
import com.garvivex.android.chameleon.model.App;
import com.garvivex.android.chameleon.model.AppFolder;
import com.garvivex.android.chameleon.model.Modelable;
import com.garvivex.android.chameleon.model.ShortcutInstance;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.utils.ChameleonGUID;
import com.garvivex.android.utils.ThreadPool;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LaunchableCatalogue
{
	public static final String TAG = "ChameleonDebug.LaunchableAppCatalogue";
	/**
	 * Created lazily by get(Context) and cleared by destroy(); get() without arguments returns
	 * null before the first get(Context) and after destroy().
	 */
	private static LaunchableCatalogue instance = null;
	/**
	 * The refresh builds a new list and assigns it here in one step rather than editing this list;
	 * volatile makes the new reference visible to other threads.
	 */
	private volatile ArrayList<LaunchableApp> cachedApplications = null;
	/**
	 * Read through getLinkedFolders, which creates the list on first use.
	 */
	private ArrayList<LaunchableFolder> cachedFolders;
	/**
	 * Shortcut-creating activities from the last refresh; cleared and refilled in place.
	 */
	private ArrayList<LaunchableApp> cachedShortcuts = null;
	private Context mContext = null;
	/**
	 * Also the lock for every add, remove and dispatch.
	 */
	private ArrayList<Listener> listeners = null;
	/**
	 * Created in init, so posted events run on the looper of the thread that built the catalogue;
	 * the refresh uses it to move listener calls off the pool thread.
	 */
	private Handler handler;
	private PackageManager manager;
	/**
	 * Stops a second refresh from being queued while one runs; reset near the end of the refresh
	 * runnable.
	 */
	private boolean refreshingAllApplications = false;
	/**
	 * True until the first refresh completes; while true the one-argument find methods return null
	 * instead of searching the empty list.
	 */
	private boolean loadingAllApplications = true;
	private boolean hasLoadedApplications = false;
	private boolean hasLoadedFolders = false;
	/**
	 * Held from setPendingShortcutInstance until populatePendingShortcutInstance or
	 * cancelPendingShortcutInstance, both of which clear it.
	 */
	private LaunchableShortcutInstance pending_shortcut_instance;

	/**
	 * get(Context) shares one instance; init must run here because it creates the listener list
	 * that addListener locks on.
	 */
	public LaunchableCatalogue(Context context)
	{
		mContext = context;
		init();
	}

	/**
	 * Null and duplicates are ignored, so adding the same listener twice still gives one callback
	 * per event.
	 */
	public void addListener(Listener value)
	{
		synchronized (listeners)
		{
			if (value != null && listeners.indexOf(value) == -1)
			{
				listeners.add(value);
			}
		}
	}

	public void removeListener(Listener value)
	{
		synchronized (listeners)
		{
			if (value != null && listeners.indexOf(value) != -1)
			{
				listeners.remove(value);
			}
		}
	}

	/**
	 * Listeners are called while the list lock is held. The loop runs over a copy, because the
	 * activity's start-up listener removes itself inside this callback.
	 */
	private void dispatchOnApplicationsChanged()
	{
		synchronized (listeners)
		{
			for (Listener listener : new ArrayList<Listener>(listeners))
			{
				if (listener != null)
				{
					listener.onApplicationsChanged();
				}
			}
		}
	}

	/**
	 * Iterates the live list, so a listener must not add or remove listeners from inside
	 * onApplicationsAdded, or the iterator throws ConcurrentModificationException.
	 */
	private void dispatchOnApplicationsAdded()
	{
		synchronized (listeners)
		{
			for (Listener listener : listeners)
			{
				if (listener != null)
				{
					listener.onApplicationsAdded();
				}
			}
		}
	}

	/**
	 * Same live-list iteration rule as dispatchOnApplicationsAdded.
	 */
	private void dispatchOnApplicationsRemoved()
	{
		synchronized (listeners)
		{
			for (Listener listener : listeners)
			{
				if (listener != null)
				{
					listener.onApplicationsRemoved();
				}
			}
		}
	}

	/**
	 * Same live-list iteration rule as dispatchOnApplicationsAdded.
	 */
	private void dispatchOnApplicationIconsUpdated()
	{
		synchronized (listeners)
		{
			for (Listener listener : listeners)
			{
				if (listener != null)
				{
					listener.onApplicationIconsUpdated();
				}
			}
		}
	}

	/**
	 * Called directly by the folder methods, so listeners run on whichever thread changed the
	 * folders, not through the handler.
	 */
	private void dispatchOnFoldersChanged()
	{
		synchronized (listeners)
		{
			for (Listener listener : listeners)
			{
				if (listener != null)
				{
					listener.onFoldersChanged();
				}
			}
		}
	}

	/**
	 * Not synchronized; the first caller's Context is kept for the life of the instance and later
	 * contexts are ignored.
	 */
	public static LaunchableCatalogue get(Context context)
	{
		if (instance == null)
		{
			instance = new LaunchableCatalogue(context);
		}
		return instance;
	}

	public static LaunchableCatalogue get()
	{
		return instance;
	}

	/**
	 * Returns the cached list itself; a refresh assigns a new list, so a reference taken earlier
	 * keeps the old contents.
	 */
	public List<LaunchableApp> getAllApplications()
	{
		return cachedApplications;
	}

	public List<LaunchableApp> getAllShortcuts()
	{
		return cachedShortcuts;
	}

	/**
	 * Marks folders as loaded for hasInitialized and notifies listeners.
	 */
	public void allLinkedFoldersAdded()
	{
		hasLoadedFolders = true;
		dispatchOnFoldersChanged();
	}

	/**
	 * Each linked folder matches its contents to the current catalogue; an exception in one folder
	 * is printed and the loop continues, and listeners hear one event at the end.
	 */
	public void updateAllLinkedFolderContents()
	{
		List<LaunchableFolder> folders = getLinkedFolders();
		int size = folders.size();
		for (int i = 0; i < size; i++)
		{
			try
			{
				LaunchableFolder folder = folders.get(i);
				folder.rectifyContentsFromCatalogChange(this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		dispatchOnFoldersChanged();
	}

	public boolean hasAddedLinkedFolders()
	{
		return hasLoadedFolders;
	}

	public boolean hasInitialized()
	{
		return hasLoadedApplications && hasLoadedFolders;
	}

	/**
	 * Featured apps first, then labels ignoring case, nulls last. Example: featured "Zeta" sorts
	 * before plain "Alpha"; plain "alpha" sorts before plain "Beta". Used on the merged catalogue
	 * when a refresh adds entries; app_info_comparator orders featured apps and nulls the other
	 * way.
	 */
	public class LaunchableAppInfoComparator implements Comparator<LaunchableApp>
	{

		@Override
		public int compare(LaunchableApp appOne, LaunchableApp appTwo)
		{

			int i = 1;
			if (appOne == null && appTwo == null)
			{
				i = 0;
			}
			else if (appOne == null && appTwo != null)
			{
				i = 1;
			}
			else if (appOne != null && appTwo == null)
			{
				i = -1;
			}
			else
			{
				if (appOne.hasPrivledge(Feature.PrivledgedAppInfo.Privledge.FEATURED_IN_LIST) && !appTwo.hasPrivledge(Feature.PrivledgedAppInfo.Privledge.FEATURED_IN_LIST))
				{
					i = -1;
				}
				else if (!appOne.hasPrivledge(Feature.PrivledgedAppInfo.Privledge.FEATURED_IN_LIST) && appTwo.hasPrivledge(Feature.PrivledgedAppInfo.Privledge.FEATURED_IN_LIST))
				{
					i = 1;
				}
				else
				{
					i = appOne.getLabel().compareToIgnoreCase(appTwo.getLabel());
				}
			}
			return i;
		}

	}

	/**
	 * At most one refresh runs at a time; calls made while one is running are dropped, not queued.
	 */
	public void refreshAllApplications()
	{
		if (!refreshingAllApplications)
		{
			refreshingAllApplications = true;
			ThreadPool.get().submit(refreshAllApplicationsRunnable);
		}

	}

	/**
	 * Walks from the end so removing index i does not shift items still to be visited. Top-level
	 * apps missing from the catalogue are removed and destroyed and make the result true; apps
	 * missing from a folder are only removed from that folder and do not change the result.
	 */
	public boolean removeInvalidApplications(List<IconGrid.ListItem> apps)
	{
		boolean removed = false;
		for (int i = apps.size() - 1; i >= 0; i--)
		{
			IconGrid.ListItem item = apps.get(i);

			if (item instanceof LaunchableShortcutInstance)
			{
				// shortcut instances are not part of the catalogue and are kept
			}
			else if (item instanceof LaunchableApp)
			{
				LaunchableApp app = (LaunchableApp) item;

				// indexOf uses LaunchableApp.equals, so matching follows that method rather than
				// object identity.
				if (cachedApplications.indexOf(app) == -1)
				{
					removed = true;
					apps.remove(i);
					app.destroy();
				}
			}
			else if (item instanceof LaunchableFolder)
			{
				LaunchableFolder folder = (LaunchableFolder) item;

				ArrayList<LaunchableApp> folderApps = folder.getApps();
				if (folderApps != null)
				{
					for (int j = folderApps.size() - 1; j >= 0; j--)
					{
						LaunchableApp app = folderApps.get(j);
						if (app instanceof LaunchableShortcutInstance)
						{
							// shortcut instances are not part of the catalogue and are kept
						}
						else if (cachedApplications.indexOf(app) == -1)
						{
							folder.remove(app);
						}
					}
				}
			}
		}
		return removed;
	}

	/**
	 * Matches by activity name only, so it is false while the catalogue is still loading, since
	 * the lookup then returns null.
	 */
	public boolean applicationExists(App app)
	{
		boolean r = false;
		if (app != null)
		{
			LaunchableApp lapp = findApplicationsByActivityName(app.activityName);

			if (lapp != null)
			{
				r = true;
			}
		}

		return r;
	}

	/**
	 * Unlike the App overload this scans the cached list even while loading; app must be non-null
	 * because equals is called on it.
	 */
	public boolean applicationExists(LaunchableApp app)
	{
		boolean r = false;
		List<LaunchableApp> in = getAllApplications();
		for (LaunchableApp appInfo : in)
		{
			if (app.equals(appInfo))
			{
				r = true;
				break;
			}
		}

		return r;
	}

	public boolean hasApps()
	{
		return cachedApplications != null && cachedApplications.size() > 0;
	}

	/**
	 * First cached app whose activity name equals the given one; null while loading, for a null
	 * name, or when none matches.
	 */
	public LaunchableApp findApplicationsByActivityName(String activityName)
	{
		return loadingAllApplications ? null : findApplicationsByActivityName(activityName, getAllApplications());
	}

	/**
	 * Exceptions during the scan, such as a null list, are printed and give null.
	 */
	public LaunchableApp findApplicationsByActivityName(String activityName, List<LaunchableApp> in)
	{
		LaunchableApp r = null;
		try
		{
			if (activityName != null)
			{
				for (int i = 0, len = in.size(); i < len; i++)
				{
					LaunchableApp appInfo = in.get(i);
					if (appInfo.getName() != null && appInfo.getName().contentEquals(activityName))
					{
						r = appInfo;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Names are lowercased before the contains test but terms are used as given, so terms are
	 * expected in lower case. An app is added once for each term and name test that matches: term
	 * "mail" against package "com.example.mail" and activity "MailActivity" adds that app twice.
	 * An exception ends the scan and returns the matches found so far.
	 */
	public ArrayList<LaunchableApp> findApplicationsByName(String[] appsToFind, List<LaunchableApp> in)
	{
		ArrayList<LaunchableApp> r = new ArrayList<LaunchableApp>();

		try
		{

			for (int i = 0, len = in.size(); i < len; i++)
			{
				LaunchableApp appInfo = in.get(i);
				for (String appString : appsToFind)
				{
					if (appInfo.getPackageName().toLowerCase().contains(appString) || appInfo.getName().toLowerCase().contains(appString))
					{
						r.add(appInfo);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Package names must match first; then the class name must match, or an empty class name
	 * matches the first cached app of that package in list order. An exception ends the scan and
	 * returns null.
	 */
	public LaunchableApp findApplicationByComponentName(ComponentName component, List<LaunchableApp> in)
	{
		LaunchableApp r = null;
		try
		{
			for (int i = 0, len = in.size(); i < len; i++)
			{
				LaunchableApp appInfo = in.get(i);
				if (appInfo.getPackageName().contentEquals(component.getPackageName()))
				{
					if (appInfo.getName().contentEquals(component.getClassName()) || component.getClassName().contentEquals(""))
					{
						r = appInfo;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}

	public LaunchableApp findApplicationByComponentName(ComponentName component)
	{
		return loadingAllApplications ? null : findApplicationByComponentName(component, getAllApplications());
	}

	public ArrayList<LaunchableApp> findApplicationsByName(String[] appsToFind)
	{
		return loadingAllApplications ? null : findApplicationsByName(appsToFind, getAllApplications());
	}

	/**
	 * getPackageInfo throws for an absent package, which is caught, so false means not installed
	 * or lookup failed.
	 */
	public boolean isPackageInstalled(String packageName)
	{
		boolean r = false;
		try
		{
			manager.getPackageInfo(packageName, 0);
			r = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Appends grid entries for one saved model item. An App first adds apps from its component
	 * list, skipping ones not found, then either every app matching its query or the one app with
	 * its activity name. A folder is added unless it is empty and unlinked; a shortcut instance is
	 * read from disk and always added.
	 */
	public void resolveApplications(Modelable item, ArrayList<IconGrid.ListItem> items)
	{
		if (item != null)
		{
			if (item instanceof App)
			{
				App app = (App) item;
				int add_count = app.limit;
				int add_index = 0;
				ArrayList<ComponentName> components = app.getComponents();
				if (components != null && components.size() > 0)
				{
					for (ComponentName component : components)
					{
						// Only found apps count toward the limit. Example: limit 2 with components
						// A, missing, B, C adds A and B and stops at C; App.DISPLAY_ALL adds every
						// found one. Query results below are not limited.
						if (add_count != App.DISPLAY_ALL && add_index >= add_count)
						{
							break;
						}
						LaunchableApp fapp = findApplicationByComponentName(component);
						if (fapp != null)
						{
							items.add(fapp);
							add_index += 1;
						}
					}
				}

				if (app.isQuery())
				{
					// null while the applications are still loading
					ArrayList<LaunchableApp> found = get(mContext).findApplicationsByName(app.query);
					if (found != null)
					{
						items.addAll(found);
					}
				}
				else if (app.activityName != null)
				{
					LaunchableApp fapp = get(mContext).findApplicationsByActivityName(app.activityName);
					if (fapp != null)
					{
						items.add(fapp);
					}
				}

			}
			else if (item instanceof AppFolder)
			{
				AppFolder appFolder = (AppFolder) item;
				// The wrapper is built before the emptiness test and discarded when empty and
				// unlinked.
				LaunchableFolder appFolderInfo = new LaunchableFolder(mContext, appFolder);
				if (appFolderInfo.isEmpty() && !appFolderInfo.isLinked())
				{
					Log.d(TAG, "XMLDeltaModelIO Folder: Getting Folder, is empty");
				}
				else
				{
					Log.d(TAG, "XMLDeltaModelIO Folder: Getting Folder, not empty");
					items.add(appFolderInfo);
				}
			}
			else if (item instanceof ShortcutInstance)
			{
				Log.d(TAG, "ShortcutInstance: Adding to tray");
				ShortcutInstance inst = (ShortcutInstance) item;
				// A new wrapper made from the saved id; its intent and icon come from
				// readFromDisk.
				LaunchableShortcutInstance linst = new LaunchableShortcutInstance(inst.id);
				linst.readFromDisk(mContext);
				Log.d(TAG, "ShortcutInstance: Adding to tray:" + linst.id + ":" + linst.getLaunchIntent());
				items.add(linst);
			}
		}
	}

	@TargetApi(16)
	public void launch(LaunchableApp app, View source, Point point, Rect rect)
	{
		// Null apps and apps without a launch intent are ignored silently.
		if (app != null && app.hasLaunchIntent())
		{
			logAppLaunch(app);
			launch(app.getLaunchIntent(), source, point, rect);
		}
	}

	@TargetApi(16)
	public void launch(Intent intent, View source, Point point, Rect rect)
	{
		try
		{
			// ActivityOptions is reached through reflection so the class still loads where the API
			// is absent. On API 16 and above the activity opens with a scale-up animation from
			// rect on source, so rect must be non-null; below that it starts without options. Any
			// failure, from reflection or from startActivity, shows a toast with the exception
			// message.
			if (android.os.Build.VERSION.SDK_INT >= 16)
			{
				Class activtyOptionsClass = Class.forName("android.app.ActivityOptions");
				Method makeScaleUpAnimation = activtyOptionsClass.getMethod("makeScaleUpAnimation", View.class, int.class, int.class, int.class, int.class);
				// makeScaleUpAnimation is static, so the object passed to invoke is ignored.
				Object options_result = makeScaleUpAnimation.invoke(activtyOptionsClass, source, rect.left, rect.top, rect.width(), rect.height());
				Method toBundle = activtyOptionsClass.getMethod("toBundle");
				Object bundle_result = toBundle.invoke(options_result);

				mContext.startActivity(intent, (Bundle) bundle_result);
			}
			else
			{
				mContext.startActivity(intent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(mContext, Resources.getString(R.string.application_launch_error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void launch(LaunchableApp app)
	{
		// Null apps and apps without a launch intent are ignored silently.
		if (app != null && app.hasLaunchIntent())
		{
			logAppLaunch(app);
			launch(app.getLaunchIntent());
		}
	}

	public void launch(Intent intent)
	{
		try
		{
			mContext.startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(mContext, Resources.getString(R.string.application_launch_error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing when the context is not an Activity; a negative request code starts the
	 * activity without a result.
	 */
	public void launchForResult(Intent intent, int requestcode)
	{
		try
		{
			if (mContext instanceof Activity)
			{
				Activity ac = (Activity) mContext;
				if (requestcode > -1)
				{
					ac.startActivityForResult(intent, requestcode);
				}
				else
				{
					ac.startActivity(intent);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(mContext, Resources.getString(R.string.application_launch_error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the system details page for the app's package; exceptions from startActivity reach the
	 * caller.
	 */
	public void launchAppInfo(LaunchableApp app)
	{
		Intent intent = new Intent();
		intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		Uri uri = Uri.fromParts("package", app.getPackageName(), null);
		intent.setData(uri);
		mContext.startActivity(intent);
	}

	/**
	 * Asks the system to uninstall the app's package; exceptions from startActivity reach the
	 * caller.
	 */
	public void uninstallApp(LaunchableApp app)
	{
		Uri uri = Uri.fromParts("package", app.getPackageName(), null);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		mContext.startActivity(intent);
	}

	/**
	 * Destroys every cached app, drops the context and listeners and clears the singleton, so the
	 * next get(Context) builds a fresh catalogue.
	 */
	public static void destroy()
	{
		if (instance != null)
		{
			instance.onDestroy();
			instance = null;
		}
	}

	private void init()
	{
		handler = new Handler();
		manager = mContext.getPackageManager();
		cachedApplications = new ArrayList<LaunchableApp>();
		cachedShortcuts = new ArrayList<LaunchableApp>();
		listeners = new ArrayList<Listener>();
	}

	private Runnable refreshAllApplicationsRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			Log.d(TAG, "refreshAllApplicationsRunnable: start");
			// Launcher and home activities are merged into one list; an app found by both queries
			// is added to the new cache only once, because the merge below skips entries indexOf
			// already finds.
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			System.currentTimeMillis();

			Log.d(TAG, "refreshAllApplicationsRunnable: 1");
			ArrayList<LaunchableApp> allApplications = getApplicationsForIntent(intent, LaunchableApp.class);

			Intent home_intent = new Intent(Intent.ACTION_MAIN, null);

			home_intent.addCategory(Intent.CATEGORY_HOME);
			home_intent.addCategory(Intent.CATEGORY_DEFAULT);

			ArrayList<LaunchableApp> homeApplications = getApplicationsForIntent(home_intent, LaunchableApp.class);
			for (LaunchableApp homeapp : homeApplications)
			{
				allApplications.add(homeapp);
			}

			Log.d(TAG, "refreshAllApplicationsRunnable: 2");
			// Shortcut providers go to their own list and take no part in the add, remove and
			// update flags below.
			intent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
			ArrayList<LaunchableApp> shortcutApplications = getApplicationsForIntent(intent, LaunchableShortcut.class);

			if (cachedShortcuts == null)
			{
				cachedShortcuts = new ArrayList<LaunchableApp>();
			}
			cachedShortcuts.clear();
			for (LaunchableApp homeapp : shortcutApplications)
			{
				cachedShortcuts.add(homeapp);
			}

			Log.d(TAG, "refreshAllApplicationsRunnable: 3");
			boolean removed = false;
			boolean added = false;
			boolean updated = false;
			// An empty cache means a first load, which counts as an addition even when nothing is
			// found, so the list is sorted and listeners hear added and changed events.
			if (cachedApplications.size() == 0)
			{
				added = true;
			}

			// Work on a copy so readers of cachedApplications never see a half-merged list; the
			// copy is published in one assignment below.
			ArrayList<LaunchableApp> updatedApplications = new ArrayList<LaunchableApp>(cachedApplications);
			// Backward loop so removal does not skip entries. A cached app absent from the new
			// scan is either an older version, updated in place through replace so the same object
			// stays cached, or gone, and then removed and destroyed.
			for (int i = updatedApplications.size() - 1; i >= 0; i--)
			{
				LaunchableApp appInfo = updatedApplications.get(i);
				if (allApplications.indexOf(appInfo) == -1)
				{

					LaunchableApp newerVersion = getNewerVersionOf(allApplications, appInfo);
					if (newerVersion != null)
					{

						ChameleonActivity.log("APPS", "Updated: " + appInfo.getLabel() + ", " + appInfo.version + " -> " + newerVersion.version);
						updated = true;
						appInfo.replace(newerVersion);
					}
					else
					{
						ChameleonActivity.log("APPS", "Removing: " + appInfo.getLabel() + " | " + appInfo.getName() + ", " + appInfo.getPackageName());
						removed = true;
						updatedApplications.remove(i);
						appInfo.destroy();
					}
				}
			}
			Log.d(TAG, "refreshAllApplicationsRunnable: 4");
			// New entries are appended; sorting happens only when something was added, since
			// removals and in-place updates do not move entries.
			for (LaunchableApp appInfo : allApplications)
			{
				if (updatedApplications.indexOf(appInfo) == -1)
				{
					added = true;
					updatedApplications.add(appInfo);
				}
			}

			if (added)
			{
				Collections.sort(updatedApplications, new LaunchableAppInfoComparator());
			}
			cachedApplications = updatedApplications;
			Log.d(TAG, "refreshAllApplicationsRunnable: 5");
			// Flags change before events are posted, so listeners reacting to them see the new
			// list and the lookups no longer return null.
			refreshingAllApplications = false;
			loadingAllApplications = false;

			hasLoadedApplications = true;

			// Events are posted in the order added, removed, changed; a change event follows any
			// difference and none is posted when nothing differs.
			if (added || removed || updated)
			{
				if (added)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							dispatchOnApplicationsAdded();
						}

					});
				}
				if (removed)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							dispatchOnApplicationsRemoved();
						}
					});
				}
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						dispatchOnApplicationsChanged();
					}

				});
			}
			Log.d(TAG, "refreshAllApplicationsRunnable: end");
		}
	};

	/**
	 * app_info_listener reposts this with a delay, so several icon updates end in one dispatch.
	 */
	public Runnable refreshAllApplicationIconsRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			dispatchOnApplicationIconsUpdated();
		}

	};

	/**
	 * Each resolved activity that passes shouldIncludeApp is reused from the cache when equal, or
	 * else created and initialised on its own thread that is waited on for at most one second. A
	 * thread still running is interrupted; its app is left out only if the interrupt is seen
	 * before the synchronized add, so a slow entry may be missing. launchableclass needs an
	 * accessible no-argument constructor, or the exception is printed and that activity is left
	 * out.
	 */
	protected ArrayList<LaunchableApp> getApplicationsForIntent(Intent intent, final Class<? extends LaunchableApp> launchableclass)
	{
		List<ResolveInfo> allApps = manager.queryIntentActivities(intent, 0);

		int i, count;
		final ArrayList<LaunchableApp> launchableApps = new ArrayList<LaunchableApp>();
		if (allApps != null)
		{
			count = allApps.size();

			for (i = 0; i < count; i++)
			{
				final ResolveInfo appInfo = allApps.get(i);

				if (shouldIncludeApp(appInfo))
				{
					LaunchableApp existingAppInfo = null;
					if (cachedApplications != null)
					{
						for (int j = 0; j < cachedApplications.size(); j++)
						{

							LaunchableApp currentExistingAppInfo = cachedApplications.get(j);
							ActivityInfo info = appInfo.activityInfo;
							// equals receives an ActivityInfo, so reuse depends on how
							// LaunchableApp.equals treats that type.
							if (currentExistingAppInfo.equals(info))
							{
								existingAppInfo = currentExistingAppInfo;
								break;
							}
						}
					}

					if (existingAppInfo != null)
					{
						launchableApps.add(existingAppInfo);
					}
					else
					{

						Thread thread = new Thread()
						{
							private boolean running = true;

							@Override
							public void run()
							{
								while (running && !isInterrupted())
								{
									try
									{
										LaunchableApp application = launchableclass.newInstance();
										application.initWith(appInfo, manager);

										application.addListener(app_info_listener);
										// Pairs with the lock around interrupt below: either the
										// add happens before the interrupt, or the interrupted
										// flag is seen here and the add is skipped.
										synchronized (launchableApps)
										{
											if (!isInterrupted())
											{
												launchableApps.add(application);
											}
										}
									}
									catch (InstantiationException e)
									{
										e.printStackTrace();
									}
									catch (IllegalAccessException e)
									{
										e.printStackTrace();
									}
									// Ends the loop after one attempt whether or not it succeeded.
									running = false;
								}
							}
						};

						thread.start();
						try
						{
							//-- Only allow app initalization to take up to one second
							thread.join(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						synchronized (launchableApps)
						{
							if (thread.isAlive())
							{
								thread.interrupt();
							}
						}

					}

				}
			}
		}

		Collections.sort(launchableApps, app_info_comparator);

		return launchableApps;
	}

	/**
	 * Excludes this package's ShoutOutsActivity and ChameleonActivity; every other resolved
	 * activity is kept.
	 */
	private boolean shouldIncludeApp(ResolveInfo appInfo)
	{
		boolean r = true;

		final String appname = appInfo.activityInfo.name;
		final String packagename = appInfo.activityInfo.packageName;
		final String this_packagename = mContext.getPackageName();
		ChameleonActivity.class.getName();
		if (packagename.contentEquals(this_packagename))
		{
			if (appname.contentEquals(ShoutOutsActivity.class.getName()))
			{
				r = false;
			}

			else if (appname.contentEquals(ChameleonActivity.class.getName()))
			{
				r = false;
			}

		}

		return r;
	}

	private void logAppLaunch(LaunchableApp app)
	{
	}

	/**
	 * Destroys the cached apps, clears listeners so later dispatches reach no one, and removes
	 * pending posts of the two runnables before dropping the handler.
	 */
	protected void onDestroy()
	{
		if (cachedApplications != null)
		{
			for (LaunchableApp app_info : cachedApplications)
			{
				if (app_info != null)
				{
					app_info.destroy();
				}
			}
		}

		mContext = null;
		manager = null;
		listeners.clear();
		handler.removeCallbacks(refreshAllApplicationIconsRunnable);
		handler.removeCallbacks(refreshAllApplicationsRunnable);
		handler = null;
	}

	/**
	 * Nulls first, featured apps last, the reverse of LaunchableAppInfoComparator, then labels in
	 * the default locale's Collator order. An exception is printed, the pair compares equal
	 * because i is still 0, and a toast with the message is posted.
	 */
	private Comparator<LaunchableApp> app_info_comparator = new Comparator<LaunchableApp>()
	{

		@Override
		public int compare(LaunchableApp appOne, LaunchableApp appTwo)
		{
			int i = 0;
			if (appOne == null && appTwo == null)
			{

			}
			else if (appOne == null && appTwo != null)
			{
				i = -1;
			}
			else if (appOne != null && appTwo == null)
			{
				i = 1;
			}
			else
			{
				try
				{
					if (appOne.hasPrivledge(Feature.PrivledgedAppInfo.Privledge.FEATURED_IN_LIST) && !appTwo.hasPrivledge(Feature.PrivledgedAppInfo.Privledge.FEATURED_IN_LIST))
					{
						i = 1;
					}
					else if (!appOne.hasPrivledge(Feature.PrivledgedAppInfo.Privledge.FEATURED_IN_LIST) && appTwo.hasPrivledge(Feature.PrivledgedAppInfo.Privledge.FEATURED_IN_LIST))
					{
						i = -1;
					}
					else
					{
						Collator collator = Collator.getInstance();
						i = collator.compare(appOne.getLabel(), appTwo.getLabel());
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Captured now because the toast runs later on the handler's thread.
					final Context context = mContext;
					final String message = Resources.getString(R.string.application_sort_error) + ": " + e.getLocalizedMessage();
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}
					});

				}
			}
			return i;
		}
	};

	/**
	 * Each icon update cancels the pending dispatch and schedules it again 2000 ms later, so a
	 * burst of updates gives one onApplicationIconsUpdated call 2 seconds after the last one.
	 */
	private LaunchableActivityIntent.Listener app_info_listener = new LaunchableActivityIntent.Listener()
	{

		@Override
		public void onApplicationIconUpdated()
		{
			handler.removeCallbacks(refreshAllApplicationIconsRunnable);
			handler.postDelayed(refreshAllApplicationIconsRunnable, 2000);
		}
	};

	/**
	 * First app in appInfos that reports itself newer than appInfo, or null when none does or
	 * either argument is null.
	 */
	private LaunchableApp getNewerVersionOf(ArrayList<LaunchableApp> appInfos, LaunchableApp appInfo)
	{
		if (appInfos == null || appInfo == null)
		{
			return null;
		}
		for (LaunchableApp app : appInfos)
		{
			if (app.isNewerVersionOf(appInfo))
			{
				return app;
			}
		}
		return null;
	}

	/**
	 * Callbacks from a refresh arrive through the handler; folder callbacks arrive on the thread
	 * that changed the folders.
	 */
	public static interface Listener
	{
		public void onApplicationsChanged();

		public void onApplicationsAdded();

		public void onApplicationsRemoved();

		public void onFoldersChanged();

		public void onApplicationIconsUpdated();
	}

	public List<LaunchableFolder> getLinkedFolders()
	{
		if (cachedFolders == null)
		{
			cachedFolders = new ArrayList<LaunchableFolder>();
		}
		return cachedFolders;
	}

	/**
	 * Compares parent ids, first match wins; null when no linked folder has the id.
	 */
	public LaunchableFolder getLinkedFolderById(String parentid)
	{
		LaunchableFolder r = null;

		List<LaunchableFolder> folders = getLinkedFolders();

		Log.d(TAG, "Folder: getting link by ID:" + parentid);
		for (LaunchableFolder folder : folders)
		{
			Log.d(TAG, "Folder: examining:" + folder.getParentId());
			if (folder.getParentId().contentEquals(parentid))
			{
				r = folder;
				break;
			}
		}
		return r;
	}

	/**
	 * Stores and returns a clone made with a new local id, not the given folder, so callers must
	 * keep the returned object.
	 */
	public LaunchableFolder addNewFolder(LaunchableFolder folder)
	{
		LaunchableFolder parent_folder = folder.createParentClone(ChameleonGUID.generateLocalGUID());
		getLinkedFolders().add(parent_folder);
		dispatchOnFoldersChanged();
		return parent_folder;
	}

	/**
	 * The state listener lets the folder be removed when it empties or names a replacement; with
	 * supress_event true no event is sent, so a batch can be reported once, for example through
	 * allLinkedFoldersAdded.
	 */
	public LaunchableFolder addFolder(LaunchableFolder folder, boolean supress_event)
	{
		folder.addStateChangeListener(linked_folder_listener);
		getLinkedFolders().add(folder);
		if (!supress_event)
		{
			dispatchOnFoldersChanged();
		}
		return folder;
	}

	/**
	 * A null folder is skipped, but the event is still sent when reportchanged is true.
	 */
	public void removeFolder(LaunchableFolder folder, boolean reportchanged)
	{
		if (folder != null)
		{
			Log.d("MODEL", "XMLModel removing folder:" + folder.getLabel());
			folder.removeStateChangeListener(linked_folder_listener);
			folder.destroy();
			getLinkedFolders().remove(folder);
		}

		if (reportchanged)
		{
			dispatchOnFoldersChanged();
		}
	}

	/**
	 * Removes index 0 until empty, since each removeFolder shrinks the list; the removals are
	 * silent and one event follows unless suppressed.
	 */
	public void removeAllFolders(boolean supressevent)
	{
		Log.d("MODEL", "XMLModel removing all folders:");
		List<LaunchableFolder> folders = getLinkedFolders();
		while (folders.size() > 0)
		{
			removeFolder(folders.get(0), false);
		}
		if (!supressevent)
		{
			dispatchOnFoldersChanged();
		}
	}

	/**
	 * Removes a linked folder that is empty or names a replacement; this removal sends no
	 * folders-changed event.
	 */
	private IconGrid.StateChangeableListItemListener linked_folder_listener = new IconGrid.StateChangeableListItemListener()
	{

		@Override
		public void onStateChanged(IconGrid.StateChangeableListItem item)
		{
			if (item instanceof LaunchableFolder)
			{
				LaunchableFolder c_folder = (LaunchableFolder) item;
				Log.d(TAG, "Folder State possibly remove:" + c_folder);
				if (c_folder.shouldReplaceWith() != null || c_folder.isEmpty())
				{
					Log.d(TAG, "\tFolder State removed:" + c_folder);
					removeFolder(c_folder, false);
				}

			}
		}
	};

	/**
	 * Replaces any earlier pending instance.
	 */
	public void setPendingShortcutInstance(LaunchableShortcutInstance inst)
	{
		pending_shortcut_instance = inst;
	}

	/**
	 * Fills the pending shortcut with the returned data and clears it; with none pending the data
	 * is ignored.
	 */
	public void populatePendingShortcutInstance(String name, Intent intent, Intent.ShortcutIconResource icon_resource, Bitmap icon)
	{
		if (pending_shortcut_instance != null)
		{
			pending_shortcut_instance.initWith(mContext, name, intent, icon_resource, icon);
			pending_shortcut_instance = null;
		}
	}

	/**
	 * The pending instance is cancelled and removed, and the field is cleared even when nothing
	 * was pending.
	 */
	public void cancelPendingShortcutInstance()
	{
		if (pending_shortcut_instance != null)
		{
			pending_shortcut_instance.cancelAndRemove();
		}

		pending_shortcut_instance = null;
	}

}
