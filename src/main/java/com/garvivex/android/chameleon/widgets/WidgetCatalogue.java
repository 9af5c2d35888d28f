/*
 * Keeps one in-memory catalogue of widget descriptions and keeps it current. The list is built
 * lazily on first lookup from the native widget types, then folders under the app's widgets
 * directory, then bundled widget assets, and the GUID and instance lookups all scan that one
 * shared list. A broadcast receiver copies a freshly installed folder out of the install directory
 * and, through a posted runnable, adds or refreshes the matching entry, which posts a status
 * notification and tells registered listeners. update_update fetches a catalogue XML at most
 * hourly and hands its entries to the installer, while a background loop keeps re-creating the
 * installer. Removal goes through confirmation dialogs and the web cache.
 */
package com.garvivex.android.chameleon.widgets;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.velretia.Manifest;
import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.system.Device;
import com.garvivex.android.chameleon.webcache.CacheUtils;
import com.garvivex.android.chameleon.widgets.chameleonnative.AllAppsLauncherWidgetInfo;
import com.garvivex.android.chameleon.widgets.chameleonnative.AppLauncherWidgetInfo;
import com.garvivex.android.chameleon.widgets.chameleonnative.BrowserWidgetInfo;
import com.garvivex.android.chameleon.widgets.chameleonnative.MusicWidgetInfo;
import com.garvivex.android.chameleon.widgets.chameleonnative.MakeAWidgetInfo;
import com.garvivex.android.utils.Arguments;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.StringUtils;
import com.garvivex.android.utils.ThreadUtils;
import com.garvivex.android.utils.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

public class WidgetCatalogue {

	private static final String TAG = "ChameleonDebug.WidgetCatalogue";

	public static final String WIDGET_CACHE_SHARED_FOLDER_NAME = "com.garvivex.common";

	private static final int WIDGET_UPDATE_NOTIFICATION_ID = 1;
	/**
	 * One hour in milliseconds, 1000 * 60 * 60 = 3,600,000; update_update skips a non-forced
	 * refresh until this much time has passed since last_update.
	 */
	private static final long UPDATE_CYCLE = (1000 * 60 * 60); // 1 Hour

	/**
	 * Singleton
	 */
	private static WidgetCatalogue instance = null;
	/**
	 * Returns null until get(Context) has run, and again after destroy(); the install receiver's
	 * posted runnable reaches the catalogue through this, so the singleton must exist when it
	 * runs.
	 */
	public static WidgetCatalogue get() {
		return instance;
	}
	/**
	 * Creates the single instance on first call, which registers the install receiver in its
	 * constructor; later calls ignore the context passed.
	 */
	public static WidgetCatalogue get(Context context) {
		if (instance == null) {
			instance = new WidgetCatalogue(context);
		}
		return instance;
	}
	/**
	 * Tears down the receiver and widget objects before dropping the reference, so the next
	 * get(Context) starts from an empty catalogue.
	 */
	public static void destroy() {
		if (instance != null) {
			instance.init_destroy();
			instance = null;
		}
	}

	private Context context = null;

	private ArrayList<WidgetInfo> default_widgets;
	private ArrayList<WidgetsUpdatedListener> update_listeners;

	/**
	 * Time of the last notification, used to decide whether a new one rings and starts a fresh
	 * list of changes.
	 */
	private long last_notification = 0;
	/**
	 * Stops catalogue downloads from overlapping; it is cleared on general_handler once a download
	 * fails or its entries are handed to the installer.
	 */
	private boolean is_updating_widgets = false;
	private long last_update = 0;
	/**
	 * Volatile because the resume loop reads it on its own thread while init_destroy clears it
	 * from the caller's thread.
	 */
	private volatile boolean resume_downloads_running = false;

	/**
	 * Receives widget install notifications and updates catalogue as needed
	 */
	private static Handler general_handler_static = new Handler();
	/**
	 * Static, so the one receiver object is what gets registered and unregistered; a missing guid
	 * extra leaves guid empty, which widgetGUIDIsAllowed later rejects.
	 */
	private static BroadcastReceiver update_widget_install_receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String guid = "";
			if (intent.hasExtra("guid")) {
				guid = intent.getStringExtra("guid");
			}

			Log.d(TAG, "GOT WIDGET_INSTALL_INTENT for " + guid);

			// Source is install/<guid> and target widgets/<guid> under the app root; for guid abc,
			// root/install/abc is copied to root/widgets/abc.
			String root = FileUtils.getRootFolderPath(context);
			String src = root + "/install/" + guid;
			String dst_base = root + "/widgets";
			String dst = root + "/widgets/" + guid;
			// The shared folder name is treated as web cache content: it goes under cache/ keyed
			// by the base URL with any http or https prefix removed, so a base URL of host/path
			// after that prefix lands in root/cache/host/path.
			if (guid.equalsIgnoreCase(WIDGET_CACHE_SHARED_FOLDER_NAME)) {
				String baseurl = intent.getStringExtra("baseurl");
				if (baseurl == null) {
					Log.d(TAG, "installation failed");
					return;
				}
				baseurl = baseurl.replaceAll("(?i)https://", "").replaceAll("(?i)http://", "");
				dst_base = root + "/cache";
				dst = root + "/cache/" + baseurl;
			}
			// Both paths must resolve inside their base folders; a guid like ../x canonicalises
			// outside install and is refused before anything is copied.
			if (!isInsideFolder(root + "/install", src) || !isInsideFolder(dst_base, dst)) {
				Log.d(TAG, "installation failed");
				return;
			}
			boolean copied = FileUtils.copyFolder(src, dst);

			if (copied == true) {
				Log.d(TAG, "installation successful");
				// Only real widgets change the catalogue; shared cache content is copied but never
				// listed.
				if (!guid.equalsIgnoreCase(WIDGET_CACHE_SHARED_FOLDER_NAME)) {
					final String send_guid = guid;
					// Posted to the static handler so the list is changed on that handler's thread
					// rather than inside onReceive.
					general_handler_static.post(new Runnable() {
						public void run() {
							Log.d(TAG, "Added Widget:from installer reciever" + send_guid);
							// notify true makes the add post a status notification and inform
							// listeners.
							WidgetCatalogue.get().edit_addWidgetIfNotExists(WidgetCatalogue.get().lookup_getInternalCachedWidgets(), send_guid, true);
						}
					});
				}
			} else {
				Log.d(TAG, "installation failed");
			}
		}
	};

	/**
	 * Compares canonical paths, so symbolic links and .. segments are resolved first; the
	 * separator suffix stops root/base2 from matching root/base. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String base_path = new File(base).getCanonicalPath();
			String target_path = new File(path).getCanonicalPath();
			return target_path.equals(base_path) || target_path.startsWith(base_path + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}

	private Handler general_handler;
	private void init_init() {
		general_handler = new Handler();

		// Broadcasts are accepted only from senders holding the app's permission; with no
		// scheduler handler, onReceive runs on the main thread.
		context.registerReceiver(update_widget_install_receiver, new IntentFilter(WidgetInstaller.WIDGET_INSTALL_INTENT), Manifest.permission.PERMISSION, null);
	}

	/**
	 * Ends the resume loop at its next wake-up and unregisters the receiver; the context is
	 * cleared, so the instance can't be used afterwards.
	 */
	protected void init_destroy() {
		resume_downloads_running = false;
		context.unregisterReceiver(update_widget_install_receiver);
		context = null;

		if (default_widgets != null) {
			for (WidgetInfo widget_info : default_widgets) {
				widget_info.destroy();
			}
		}
		default_widgets = null;

		if (update_listeners != null) {
			update_listeners.clear();
		}
	}

	/**
	 * Must be created on a thread with a looper, since init_init builds a Handler bound to the
	 * current thread.
	 */
	public WidgetCatalogue(Context context) {
		this.context = context;

		init_init();
	}

	/**
	 * Returns the live list itself, not a copy, so the receiver and GUID lookups see and change
	 * the shared catalogue.
	 */
	protected ArrayList<WidgetInfo> lookup_getInternalCachedWidgets() { //FIXME: default_widgets needs to be sync'd
		if (default_widgets == null) {
			lookup_getWidgets();
		}
		return default_widgets;
	}

	/**
	 * Returns the the current list of widgets, if null, builds the list
	 *
	 * @return ArrayList<WidgetInfo>
	 */
	public ArrayList<WidgetInfo> lookup_getWidgets() { //FIXME: default_widgets needs to be sync'd
		// On first call the list is built and listeners are told once; every call returns a copy,
		// so adding to or removing from the result leaves the catalogue unchanged.
		if (default_widgets == null) {
			default_widgets = lookup_buildWidgetsToDisplay();

			update_dispatchOnWidgetsUpdated();
		}
		return new ArrayList<WidgetInfo>(default_widgets);
	}

	private ArrayList<WidgetInfo> lookup_buildWidgetsToDisplay() {
		final ArrayList<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
		// Below SDK 16 an app widget entry created with null info and id -1 is put first.
		if (ChameleonActivity.VERSION_SDK < 16) {
			widgets.add(WidgetInfo.createAppWidget(context, null, -1));
		}
		lookup_build_addChameleonNativeWidgets(widgets);
		lookup_build_addChameleonWebWidgets(widgets);
		return widgets;
	}
	private void lookup_build_addChameleonNativeWidgets(ArrayList<WidgetInfo> widgets) {
		// Native widgets go in before any web widget, in this fixed order.
		widgets.add(new AppLauncherWidgetInfo(context));
		widgets.add(new AllAppsLauncherWidgetInfo(context));
		widgets.add(new MusicWidgetInfo(context));
		widgets.add(new MakeAWidgetInfo(context));
		widgets.add(new BrowserWidgetInfo(context));
	}

	private void lookup_build_addChameleonWebWidgets(ArrayList<WidgetInfo> widgets) {
		if (widgets != null) {
			// This check returns false, so web widgets always come from disk.
			if (lookup_build_shouldAddChameleonWebWidgets_FromCache()) {
				lookup_build_addChameleonWebWidgets_FromCache(widgets);
			}
			else {
				lookup_build_addChameleonWebWidgets_FromDisk(widgets);
			}
		}
	}

	private boolean lookup_build_shouldAddChameleonWebWidgets_FromCache() { //DEACTIVATED FOR NOW
		return false;
	}
	private void lookup_build_addChameleonWebWidgets_FromCache(ArrayList<WidgetInfo> widgets) {

	}

	/**
	 * Installed widgets are scanned before bundled assets; a bundled widget whose GUID already
	 * came from the widgets folder is refreshed instead of being added twice.
	 */
	private void lookup_build_addChameleonWebWidgets_FromDisk(ArrayList<WidgetInfo> widgets) {
		lookup_build_addChameleonWebWidgets_FromDisk_widgetcache(widgets);
		lookup_build_addChameleonWebWidgets_FromDisk_bundled(widgets);
	}

	private void lookup_build_addChameleonWebWidgets_FromDisk_widgetcache(ArrayList<WidgetInfo> widgets) {
		//check file system for new added widgets
		File local_folder = FileUtils.getRootFolder(context);
		File widgets_folder = new File(local_folder, "widgets");
		// listFiles returns null when the folder is missing, which leaves the list unchanged; each
		// entry's name is used as its GUID.
		File[] widget_dirs = widgets_folder.listFiles();
		if (widget_dirs != null) {
			for (File widget_dir : widget_dirs) {
				String widget_guid = widget_dir.getName();
				edit_addWidgetIfNotExists(widgets, widget_guid, false);
			}
		}
	}

	private void lookup_build_addChameleonWebWidgets_FromDisk_bundled(ArrayList<WidgetInfo> widgets) {
		try {
			//We should have Assets/widgets if we're being called
			String[] bundled_widgets = context.getAssets().list("widgets");
			// Each asset name under widgets is taken as a GUID; any failure while listing is
			// printed and the bundled widgets are skipped.
			for (String widget_name : bundled_widgets) {
				edit_addWidgetIfNotExists(widgets, widget_name, false);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns all widgets that have user data
	 *
	 * @return ArrayList<WidgetInfo>
	 */
	public ArrayList<WidgetInfo> lookup_getWidgetsWithUserData() {
		Log.d(TAG, "Widget Catalogue:lookup_getWidgetsWithUserData");
		ArrayList<WidgetInfo> allwidgets = lookup_getInternalCachedWidgets();
		ArrayList<WidgetInfo> datawidgets = new ArrayList<WidgetInfo>();
		if (allwidgets != null) {
			for (WidgetInfo w : allwidgets) {
				// A widget counts when it has its own data or uses composite data.
				if (w.getData() != null || w.usesCompositeData()) {
					datawidgets.add(w);
				}
			}
		}
		return datawidgets;
	}

	/**
	 * Linear scan of the shared list returning the first exact GUID match, or null when none
	 * matches.
	 */
	public WidgetInfo lookup_getWidgetByGUID(String guid) {
		WidgetInfo result = null;
		ArrayList<WidgetInfo> widgets = lookup_getInternalCachedWidgets();
		for (WidgetInfo widget: widgets) {
			if (widget.getGUID().contentEquals(guid)) {
				result = widget;
				break;
			}
		}
		return result;
	}

	//We pass the list to optimize repeated accesses.
	public WidgetInfo lookup_getWidgetByGUID(String guid, ArrayList<WidgetInfo> widgets) {
		// Unlike the one-argument form, this skips null entries and null GUIDs, so it can scan a
		// list that is still being built.
		WidgetInfo result = null;

		for (WidgetInfo widget: widgets) {
			if (widget != null && widget.getGUID() != null && widget.getGUID().contentEquals(guid)) {
				result = widget;
				break;
			}
		}

		return result;
	}

	public WidgetInfo lookup_getWidgetInfo(WidgetInstance instance) {
		WidgetInfo result = null;
		// App widgets get a new wrapper built from the instance on every call; HTML, utility and
		// native instances are matched by their SRC against catalogue GUIDs, and any other type
		// returns null.
		switch (instance.getType()) {
			case APP_WIDGET: {
				result = new AndroidAppWidgetInfo(context, instance.getAppWidgetInfo(), instance.getAppWidgetId());
				break;
			}
			case HTML:
			case UTILITY:
			case NATIVE:
			{
				ArrayList<WidgetInfo> widgets = lookup_getInternalCachedWidgets();
				for (WidgetInfo widget : widgets) {
					if (widget.getGUID().contentEquals(instance.getSRC())) {
						result = widget;
						break;
					}
				}
				break;
			}
		}
		return result;
	}

	/*********************************************************************
	 * UPDATE FUNCTIONS
	 *********************************************************************
	 */
	public void update_update(boolean force) {
		long now = System.currentTimeMillis();
		// Runs at most one download at a time, and only when an hour has passed or force is set;
		// with last_update 0 and now 1,800,000 ms the gap is under 3,600,000, so it is skipped
		// unless forced.
		if (is_updating_widgets == false && (now - last_update > UPDATE_CYCLE || force == true)) {
			// Also starts the five-minute installer loop if it isn't already running.
			update_resumeDownloads();
			is_updating_widgets = true;
			// last_update is stamped when the request starts, not when it succeeds, so a failed
			// fetch still waits a full cycle.
			last_update = now;

			String tempPath = FileUtils.getTempFolder(context).getAbsolutePath();
			// The request carries the device id, a hash of the account names and the app's version
			// code.
			final String catalog_request_url = update_buildCatalogueRequestURL(context,"http://catalog-server.example/catalog/catalog.php");

			// Both outcomes post to general_handler, so is_updating_widgets and the installer call
			// are only touched on that handler's thread.
			WebUtils.asyncDownload(catalog_request_url, tempPath + "/catalog.xml", new WebUtils.Listener() {
				@Override
				public void onDownloadError() {
					general_handler.post(new Runnable() {
						public void run() {
							Log.d(TAG, "get widget catalog FAILED");
							is_updating_widgets = false;
						}
					});
				}

				@Override
				public void onDownloadComplete(String pathToFile) {
					// The downloaded file is read and deleted before parsing, so each run writes a
					// fresh catalog.xml into the temp folder.
					String xml = FileUtils.readString(pathToFile);
					FileUtils.deleteFile(pathToFile);
					final ArrayList<String> widgets = update_parseWidgetCatalog(xml);

					general_handler.post(new Runnable() {
						public void run() {
							WidgetInstallUtil.installDefaultWidgets(widgets);
							is_updating_widgets = false;
						}
					});
				}
			});

		}
	}

	/**
	 * Synchronized on the catalogue, so two calls never add the same GUID twice to one list.
	 * Disallowed GUIDs are ignored; a new GUID gets a WidgetInfo created with an empty first
	 * string and is appended, and an existing one is refreshed in place.
	 */
	public synchronized void edit_addWidgetIfNotExists(ArrayList<WidgetInfo> widget_list, String guid, boolean notify) {
		if (widgetGUIDIsAllowed(guid)) {
			Log.d(TAG, "Widget Catalogue: Adding Widget:" + guid);

			WidgetInfo found_widget_info = lookup_getWidgetByGUID(guid, widget_list);
			if (found_widget_info == null) {
				WidgetInfo found_widget_info1 = new WidgetInfo(context, "", guid);
				widget_list.add(found_widget_info1);
				if (notify) {
					edit_sendWidgetInstallNotification(found_widget_info1, WidgetUpdateType.ADDED);
				}
			}
			else {
				found_widget_info.refresh();
				if (notify) {
					edit_sendWidgetInstallNotification(found_widget_info, WidgetUpdateType.UPDATED);
				}
			}

			// Listeners hear of the change only when notify is set; list building passes false and
			// lookup_getWidgets dispatches once after the whole build.
			if (notify) {
				update_dispatchOnWidgetsUpdated();
			}
		}
	}

	/**
	 * Rejects the shared cache folder name, the names shared and common, and the empty string that
	 * the receiver uses when the guid extra is missing.
	 */
	private boolean widgetGUIDIsAllowed(String guid) {
		return guid.contentEquals(WIDGET_CACHE_SHARED_FOLDER_NAME) == false
			&& guid.contentEquals("shared") == false
			&& guid.contentEquals("common") == false
			&& guid.contentEquals("") == false
		;
	}

	/********************************************************************************************
	 * NOTIFICATIONS
	 ********************************************************************************************
	 */

	private class RecentlyChangedWidget {
		public String name = "";
		public WidgetUpdateType update_type = null;

		public RecentlyChangedWidget(String name, WidgetUpdateType update_type) {
			this.name = name;
			this.update_type = update_type;
		}
	}
	/**
	 * Changes gathered into one notification; cleared when more than a minute separates two
	 * notifications.
	 */
	private ArrayList<RecentlyChangedWidget> recently_changed_widgets;
	/**
	 * Builds one notification listing every change in the current burst, always under
	 * WIDGET_UPDATE_NOTIFICATION_ID, so each post replaces the previous one.
	 */
	private void edit_sendWidgetInstallNotification(WidgetInfo widget_info, WidgetUpdateType update_type) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

		CharSequence tickerText = Resources.getString(Resources.getContext(), R.string.widgets_updated);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(R.drawable.chameleon_icon_stat, tickerText, when);

		RecentlyChangedWidget changed_widget = new RecentlyChangedWidget(widget_info.getLabel(), update_type);
		if (recently_changed_widgets == null) { recently_changed_widgets = new ArrayList<RecentlyChangedWidget>(); }

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// A gap over 60,000 ms starts a new burst with sound; changes 20 s apart keep accumulating
		// silently, while one 90 s later rings and shows only itself.
		if (when - last_notification > 60000) {
			notification.defaults |= Notification.DEFAULT_SOUND;
			recently_changed_widgets.clear();
		}

		recently_changed_widgets.add(changed_widget);

		last_notification = when;

		String contentTitle = Resources.getString(Resources.getContext(), R.string.widgets_updated);
		String contentText = "";

		boolean first_add = true;

		for (RecentlyChangedWidget widget : recently_changed_widgets) {
			CharSequence update_type_str = "";

			switch (widget.update_type) {
				case ADDED: {
					update_type_str = Resources.getString(Resources.getContext(), R.string.widget_added);
				}
				break;
				case UPDATED: {
					update_type_str = Resources.getString(Resources.getContext(), R.string.widget_updated);
				}
				break;
			}

			String hasBeen = Resources.getString(Resources.getContext(), R.string.widget_has_been);

			// Each entry reads the label, the has-been string and the type string, ended by a
			// period; entries after the first are preceded by one space.
			CharSequence widget_changed_str = widget.name + " " + hasBeen + " " + update_type_str + ".";

			if (!first_add) {
				contentText += " ";
			}
			contentText += widget_changed_str;

			if (first_add) {
				first_add = false;
			}
		}

		Intent notificationIntent = new Intent(context, ChameleonActivity.class);
		notificationIntent.setAction("com.velretia.ACTION_DISPLAY_WIDGETS");

		// Request code 0 and no flags; tapping opens ChameleonActivity with the display-widgets
		// action, and FLAG_AUTO_CANCEL removes the notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(WIDGET_UPDATE_NOTIFICATION_ID, notification);
	}

	/*********************************************************************
	 * UPDATE HELPER FUNCTIONS
	 *********************************************************************
	 */

	private static String update_buildCatalogueRequestURL(Context context, String baseurl) {
		// Concatenates the names of every account of this type and sends only their SHA-1 hash;
		// with no accounts the empty string is hashed.
		AccountManager mgr = AccountManager.get(context);
		Account[] accts = mgr.getAccountsByType("com.google");

		String google = "";
		for (Account acct : accts) {
			google += acct.name;
		}

		int chameleonVersion = 0;
		// A failed version lookup leaves the version at 0 instead of aborting the request.
		try {
			chameleonVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (Exception e) {}

		String query = "?device=" + Device.getUniqueId(context);
		query += "&google=" + StringUtils.SHA1(google);
		query += "&chameleonVersion=" + Integer.toString(chameleonVersion);

		return baseurl + query;
	}

	/**
	 * Starts one background thread, guarded by resume_downloads_running, that every five minutes
	 * posts creation of a new WidgetInstaller; it runs until init_destroy clears the flag.
	 */
	private void update_resumeDownloads() {
		if (resume_downloads_running) {
			return;
		}
		resume_downloads_running = true;
		final Context f_context = this.context;
		new Thread(new Runnable() {
			public void run() {
				while (resume_downloads_running) {
					ThreadUtils.wait(1000 * 60 * 5); //Resume download every 5 minutes
					// Checked again after the wait, so a destroy during the sleep ends the loop
					// without posting.
					if (!resume_downloads_running) {
						break;
					}
					// Built on the main looper, as the installer's Handler needs a looper.
					general_handler.post(new Runnable() {
						public void run() {
							try {
								new WidgetInstaller(f_context);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Flattens each widget or common element into one string via Arguments, recording the
	 * non-blank text of each child tag under its lowercased name; any parse error returns null
	 * instead of a partial list.
	 */
	private static ArrayList<String> update_parseWidgetCatalog(String xml) {
		ArrayList<String> widgets = new ArrayList<String>();

		try {
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			InputStreamReader isr = new InputStreamReader(is);

			XmlPullParser parser = Xml.newPullParser();

			parser.setInput(isr);

			int eventType = parser.getEventType();

			String tag = "";
			String etag = "";
			String text = "";

			Arguments a = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tag = parser.getName();

						// Both element names open a fresh collector; text met while no collector
						// is open is ignored.
						if (tag.equalsIgnoreCase("widget")) {
							a = new Arguments();
						}

						if (tag.equalsIgnoreCase("common")) {
							a = new Arguments();
						}

						break;

					case XmlPullParser.TEXT:
						if (a != null) {
							text = parser.getText();
							// Whitespace-only text between tags is skipped.
							if (text.trim().length() > 0) {
								// Text is keyed by the most recent start tag, so for a guid child
								// holding x inside a widget element the collector gets x under
								// guid.
								a.add(tag.toLowerCase(), text);
							}
						}
						break;

					case XmlPullParser.END_TAG:
						etag = parser.getName();

						if (etag.equals("widget")) {
							widgets.add(a.toString());
							a = null;
						}

						if (etag.equals("common")) {
							widgets.add(a.toString());
							a = null;
						}
						break;
				}

				eventType = parser.next();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			widgets = null;
		}

		return widgets;
	}

	//TODO: Put these implementations somewhere else, but we need one object that's asking the widget whether we can delete it or not.
	public boolean edit_canRemoveWidget(WidgetInfo widget) {
		// App widgets and types not listed here are removable; utility and native widgets never
		// are; HTML widgets are removable only when not shipped as an asset.
		boolean result = true;
		if (!widget.isType(WidgetInfo.Type.APP_WIDGET)) {
			if (widget.isType(WidgetInfo.Type.UTILITY)) {
				result = false;
			} else if (widget.isType(WidgetInfo.Type.NATIVE)) {
				result = false;
			} else if (widget.isType(WidgetInfo.Type.HTML)) {
				// A CacheUtils is opened for this one check and destroyed afterwards.
				CacheUtils cache = new CacheUtils(context);
				if (cache.widgetExistsAsAsset(widget.getGUID(), widget.getURL())) {
					result = false;
				}
				if (cache != null) {
					cache.destroy();
				}
			}
		}
		return result;
	}

	public void edit_removeWidget(final WidgetInfo widget) {
		// Follows the same rules as edit_canRemoveWidget, but acts: app widgets are uninstalled at
		// once, utility and native widgets show the can't-delete alert, and HTML widgets ask for
		// confirmation unless bundled.
		if (widget.isType(WidgetInfo.Type.APP_WIDGET)) {
			// An APP_WIDGET entry is cast to AndroidAppWidgetInfo, the wrapper
			// lookup_getWidgetInfo builds for that type.
			AndroidAppWidgetInfo aawi = (AndroidAppWidgetInfo) widget;
			AppWidgetCatalogue.get().uninstallWidget(aawi);
		}
		else if (widget.isType(WidgetInfo.Type.UTILITY)) {
			ui_launchCantDeleteWidgetAlert(context.getResources().getString(R.string.widgetcatalogue_cantdeletewidget_prompt_caption_nativewidget));
		}
		else if (widget.isType(WidgetInfo.Type.NATIVE)) {
			ui_launchCantDeleteWidgetAlert(context.getResources().getString(R.string.widgetcatalogue_cantdeletewidget_prompt_caption_nativewidget));
		}
		else if (widget.isType(WidgetInfo.Type.HTML)) {
			CacheUtils cache = new CacheUtils(context);

			Log.d(TAG, "Uninstalling Widget:" + widget.getGUID() + " : " + widget.getURL());

			if (cache.widgetExistsAsAsset(widget.getGUID(), widget.getURL())) {
				ui_launchCantDeleteWidgetAlert(context.getResources().getString(R.string.widgetcatalogue_cantdeletewidget_prompt_caption_preinstalledwidget));
			}
			else {
				ui_confirmWidgetDelete(widget);
			}

			if (cache != null) {
				cache.destroy();
			}
		}
	}

	private void ui_confirmWidgetDelete(final WidgetInfo widget) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(context.getResources().getString(R.string.widgetcatalogue_deletewidget_prompt_title))
			.setMessage(String.format(context.getResources().getString(R.string.widgetcatalogue_deletewidget_prompt_caption), widget.getLabel()))
			.setNegativeButton(
				context.getResources().getString(R.string.widgetcatalogue_deletewidget_prompt_negative),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
			)
			.setPositiveButton(
				context.getResources().getString(R.string.widgetcatalogue_deletewidget_prompt_positive),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletion is posted to general_handler instead of running inside the
						// click callback, and only the positive button gets here.
						general_handler.post(new Runnable() {
							public void run() {
								edit_actuallyDeleteTheDamnWidgetAlready(widget);
							}
						});
						dialog.dismiss();
					}
				}
			);
		builder.create().show();
	}

	private void edit_actuallyDeleteTheDamnWidgetAlready(final WidgetInfo widget) {
		// The widget is told first, then dropped from the catalogue and its cached files removed,
		// and listeners are told last so they rebuild from the updated list.
		widget.dispatchOnWidgetDeleted();
		default_widgets.remove(widget);

		CacheUtils cache = new CacheUtils(context);
		cache.removeWidgetFromCache(widget.getGUID(), widget.getURL());

		update_dispatchOnWidgetsUpdated();

		if (cache != null) {
			cache.destroy();
		}
	}

	private void ui_launchCantDeleteWidgetAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(context.getResources().getString(R.string.widgetcatalogue_cantdeletewidget_prompt_title))
			.setMessage(message)
			.setNegativeButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
			);
		builder.create().show();
	}


	/**
	 * LISTENER INTERFACE
	 */

	public interface WidgetsUpdatedListener {
		public void onWidgetCatalogueWidgetsUpdated();
	}

	public void update_addWidgetUpdateListener(WidgetsUpdatedListener listener) {
		if (update_listeners == null) {
			update_listeners = new ArrayList<WidgetsUpdatedListener>();
		}

		update_listeners.add(listener);
	}

	public void update_removeWidgetUpdateListener(WidgetsUpdatedListener listener) {
		// ArrayList.remove drops one occurrence, so a listener added twice needs two removals.
		if (update_listeners != null && update_listeners.indexOf(listener) != -1) {
			update_listeners.remove(listener);
		}
	}

	/**
	 * Dispatch is posted to general_handler, so listeners run on its thread instead of inside this
	 * call; while no listener has ever been added nothing is posted.
	 */
	protected void update_dispatchOnWidgetsUpdated() {
		if (update_listeners != null) {
			general_handler.post(new Runnable() {
				public void run() {
					for (WidgetsUpdatedListener listener : update_listeners) {
						listener.onWidgetCatalogueWidgetsUpdated();
					}
				}
			});
		}
	}

	private enum WidgetUpdateType {
		ADDED,
		UPDATED,
		REMOVED
	}

	//View Parameters FIXME: Move these somewhere else

	public final static int ICON_SIZE_PHONE_DIP = 40;
	public final static int ICON_SIZE_SMALL_DIP = 60;
	public final static int ICON_SIZE_LARGE_DIP = 72;
	/**
	 * Mutable sizes with no initialiser stay at 0 until assigned; the DIP constants give the
	 * phone, small and large variants.
	 */
	public static int ICON_SIZE;


	public final static int ICON_RADIUS_SIZE_PHONE_DIP = 17;
	public final static int ICON_RADIUS_SIZE_SMALL_DIP = 25;
	public final static int ICON_RADIUS_SIZE_LARGE_DIP = 31;
	public static int ICON_RADIUS_SIZE;

	public final static int ICON_SHADOW_RADIUS_SIZE_PHONE_DIP = 21;
	public final static int ICON_SHADOW_RADIUS_SIZE_SMALL_DIP = 30;
	public final static int ICON_SHADOW_RADIUS_SIZE_LARGE_DIP = 36;
	public static int ICON_SHADOW_RADIUS_SIZE;

	public final static int TEXT_HORIZONTAL_PADDING_DIP = 15;
	public static int TEXT_HORIZONTAL_PADDING;
}
