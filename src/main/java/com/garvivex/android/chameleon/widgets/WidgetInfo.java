/*
 * Represents one widget in the catalogue: it loads the widget's manifest, exposes the manifest's
 * values, renders the widget's icon for grid and drag-and-drop use, builds layouts and web caches
 * for placed instances, and keeps JSON data entries keyed by suffix. When a GUID is known, the
 * manifest is read from the local cache, seeded from a bundled asset if needed, and downloaded
 * from the web only if that fails; with no GUID but a URL, it is downloaded into the app's
 * manifests folder. Both paths end in onManifestLoaded, which parses the file into the shared
 * manifest object. refresh() swaps in a fresh manifest and reruns the same load, and
 * UpdateListeners are told only when a refresh, not the first load, completes. destroy() drops the
 * context and manifest so that download callbacks still pending return without touching this
 * object.
 */
package com.garvivex.android.chameleon.widgets;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.webkit.WebView;

import com.velretia.R;
import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.launchable.LaunchableIconRenderer;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.widget.ChameleonHTMLWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.webcache.CacheUtils;
import com.garvivex.android.chameleon.webcache.WidgetCache;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.WebUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class WidgetInfo implements IconGrid.ListItem, DragDropInteraction.DraggableItem
{
	public static final String TAG = "ChameleonDebug.CatalogueWidgetInfo";
	
	
	/**
	 * Icon rendered by getSizedIcon, kept between calls and reused while clearcache is false.
	 */
	protected Bitmap cached_icon;
	
	public static int ICON_SHADOW_BLUR;
	public static final int ICON_SHADOW_BLUR_DIP = 5;
	
	public static enum Type
	{
		UNKNOWN, UTILITY, HTML, NATIVE, APP_WIDGET, BLANK
	}
	
	/**
	 * HTML by default. The URL constructors set it again and setType can change it later.
	 */
	private Type type = Type.HTML;
	/**
	 * An empty string means there is no web source, so loadManifestIfPossible does nothing when
	 * the GUID is also empty.
	 */
	private String manifestURL = "";
	
	/**
	 * Counts failed downloads for this object across every loadManifestFromWeb call. It is
	 * compared with MAX_RETRIES in the download error callback.
	 */
	private int retries = 0;
	private static final int MAX_RETRIES = 3;
	private Context context;
	private WidgetManifest manifest;
	/**
	 * An empty GUID selects the web path when loading. Any other value selects the local cache
	 * path.
	 */
	private String guid = "";
	public boolean enabled = true;
	public boolean display_in_list = true;
	/**
	 * Set by refresh() and cleared in onManifestLoadComplete. It also makes a second refresh()
	 * call do nothing while one is running.
	 */
	private boolean isrefreshing = false;
	
	private ArrayList<UpdateListener> update_listeners;
	private Bitmap icon;
	
	/**
	 * Entries looked up by suffix. The setData(suffix, ...) methods keep one entry per suffix, but
	 * setData(ArrayList) stores the given list as it is.
	 */
	private ArrayList<CatalogueWidgetCompositeData> datas;
	
	/**
	 * Holds one data entry both as a JSONObject and as its string form. data_str_updated marks a
	 * string that has not been parsed yet, and data_updated marks an object that has not been
	 * serialised yet, so each form is converted only when it is read.
	 */
	public static class CatalogueWidgetCompositeData
	{
		public String suffix = "";
		public JSONObject data;
		public String data_str = "{}";
		private boolean data_str_updated = false;
		private boolean data_updated = false;
		
		private int id = -1;
		
		public CatalogueWidgetCompositeData(String suffix, String data)
		{
			this.suffix = suffix;
			setData(data);
		}
		
		public CatalogueWidgetCompositeData(String suffix, JSONObject data)
		{
			this.suffix = suffix;
			setData(data);
		}
		
		public void setId(int val)
		{
			this.id = val;
		}
		
		public int getId()
		{
			return this.id;
		}
		
		/**
		 * Parses lazily. After setData("{\"a\":1}") the first call builds {"a":1} and clears the
		 * flag, and later calls return that same object. If parsing fails, the previous object is
		 * kept, or a new empty one is made if there was none. When the object is null and no
		 * string is waiting, an empty object is made and the string is reset to "{}".
		 */
		public JSONObject getData()
		{
			if(this.data == null && this.data_str_updated == false)
			{
				this.data = new JSONObject();
				this.data_str = "{}";
			}
			else if(this.data_str_updated)
			{
				try
				{
					this.data = new JSONObject(this.data_str);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(this.data == null)
				{
					this.data = new JSONObject();
				}
				this.data_str_updated = false;
			}
			return this.data;
		}
		
		public String getDataAsString()
		{
			// The string is rebuilt from the object after setData(JSONObject), or when the string
			// is empty and an object exists. Otherwise the stored string is returned as it is.
			if(this.data_updated || (this.data_str.contentEquals("") && this.data != null))
			{
				this.data_str = this.getData().toString();
			}
			
			this.data_updated = false;
			
			return this.data_str;
		}
		
		/**
		 * Marks the object as the current form, so the next getDataAsString serialises it.
		 */
		public void setData(JSONObject val)
		{
			this.data = val;
			this.data_str_updated = false;
			this.data_updated = true;
		}
		
		/**
		 * Marks the string as the current form. It is not parsed until getData is called, so a bad
		 * string is only noticed then.
		 */
		public void setData(String val)
		{
			this.data_str = val;
			this.data_str_updated = true;
			this.data_updated = false;
		}
	}
	
	public static interface UpdateListener
	{
		public void widgetUpdated();
		
		public void widgetDeleted();
	}
	
	/**
	 * Uses an identity check, so adding the same listener twice keeps a single entry and it is
	 * called once per dispatch.
	 */
	public void addWidgetUpdateListener(UpdateListener listener)
	{
		if(update_listeners == null)
		{
			update_listeners = new ArrayList<UpdateListener>();
		}
		boolean found = false;
		
		for(UpdateListener check_listener : update_listeners)
		{
			if(check_listener == listener)
			{
				found = true;
				break;
			}
		}
		
		if(!found)
		{
			update_listeners.add(listener);
		}
	}
	
	public void removeWidgetUpdateListener(UpdateListener listener)
	{
		if(update_listeners == null)
		{
			update_listeners = new ArrayList<UpdateListener>();
		}
		update_listeners.remove(listener);
	}
	
	/**
	 * Walks the live list, so listeners must not add or remove listeners from inside
	 * widgetUpdated.
	 */
	public void dispatchOnWidgetUpdated()
	{
		if(update_listeners != null)
		{
			for(UpdateListener listener : update_listeners)
			{
				listener.widgetUpdated();
			}
		}
	}
	
	/**
	 * Walks a copy of the list, so a listener can remove itself in widgetDeleted without
	 * disturbing the loop.
	 */
	public void dispatchOnWidgetDeleted()
	{
		if(update_listeners != null)
		{
			ArrayList<UpdateListener> u_listeners = new ArrayList<UpdateListener>(update_listeners);
			for(UpdateListener listener : u_listeners)
			{
				listener.widgetDeleted();
			}
		}
	}
	
	public WidgetInfo(Context context)
	{
		this.context = context;
		this.init();
	}
	
	public WidgetInfo(Context context, String url)
	{
		this.context = context;
		this.manifestURL = url;
		this.type = Type.HTML;
		
		this.init();
	}
	
	public WidgetInfo(Context context, String url, String guid)
	{
		this.context = context;
		this.manifestURL = url;
		this.setGUID(guid);
		this.type = Type.HTML;
		
		this.init();
	}
	
	/**
	 * Needs context, URL and GUID to be set first, because loadManifestIfPossible chooses the
	 * local or web path from them.
	 */
	private void init()
	{
		this.manifest = new WidgetManifest(this.context);
		this.loadManifestIfPossible();
	}
	
	private void loadManifestIfPossible()
	{
		if(this.guid.equals(""))
		{
			if(!this.manifestURL.equals(""))
			{
				this.loadManifestFromWeb(this.manifestURL);
			}
		}
		else
		{
			this.loadManifestFromLocal(this.guid, this.manifestURL);
		}
	}
	
	public String getName()
	{
		return manifest != null ? this.manifest.name : "Widget";
	}

	/**
	 * Once a manifest exists, the GUID comes from it, not from the field set by setGUID. The local
	 * path copies the field into the manifest before parsing.
	 */
	public String getGUID()
	{
		return manifest != null ? this.manifest.guid : this.guid;
		
	}
	
	public Context getContext()
	{
		return this.context;
	}
	
	public void setGUID(String guid)
	{
		this.guid = guid;
	}
	
	public String getURL()
	{
		return manifest != null ? this.manifest.baseURL : "";
	}
	
	/**
	 * Falls back to "index.html" only when there is no manifest, for example after destroy().
	 */
	public String getTargetPage()
	{
		String url = "index.html";
		
		if(manifest != null)
		{
			url = this.manifest.getTargetPage();
		}
		
		Log.d(TAG, "Load Page URL:"+url);
		
		return url;
	}

	public Bitmap getSizedIcon(Context con, int width, int height)
	{
		return this.getSizedIcon(con, width, height, true);
	}
	
	@Override
	public Bitmap getSizedIcon(Context con, int width, int height, boolean clearcache)
	{
		return getSizedIcon(con, width, height, true, false);
	}
	
	/**
	 * Draws into a new ARGB_8888 bitmap of exactly width by height through LaunchableIconRenderer,
	 * then stores it as the cached icon. When clearcache is false and an icon is already cached,
	 * the cached one is returned whatever size was asked for.
	 */
	public Bitmap getSizedIcon(Context context, int width, int height, boolean clearcache, boolean nocache)
	{
		if((this.cached_icon == null || clearcache))
		{
			Bitmap sourceIcon;
			
			sourceIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(sourceIcon);
			
			LaunchableIconRenderer.renderBasicWidgetInfoIcon(getContext(), canvas, this, new Rect(0, 0, width, height));
			
			if (sourceIcon != null)
			{
				this.cached_icon = sourceIcon;
			}
		}
		return this.cached_icon;
	}
	
	@Override
	public JSONObject toJSON()
	{
		return null;
	}
	
	@Override
	public IconGrid.ListItem getDropAs()
	{
		return this;
	}
	
	public Type getType()
	{
		return this.type;
	}
	
	public void setType(Type type)
	{
		this.type = type;
	}
	
	public boolean isType(Type type)
	{
		return this.type == type;
	}
	
	@Override
	public String getLabel()
	{
		return this.getName();
	}
	
	public boolean getEnabled()
	{
		return this.enabled;
	}
	
	/**
	 * Catalogue entries carry no drop intent, so getDropIntent returns null and the request code
	 * is -1.
	 */
	@Override
	public boolean hasDropIntent()
	{
		return false;
	}
	
	@Override
	public Intent getDropIntent()
	{
		return null;
	}
	
	@Override
	public int getDropIntentRequestCode()
	{
		return -1;
	}
	
	/**
	 * The new instance is tied to this widget only through its GUID.
	 */
	public WidgetInstance getNewInstance()
	{
		WidgetInstance instance = new WidgetInstance(this.getGUID());

		return instance;
	}
	
	
	public WidgetManifest getWidgetManifest()
	{
		return this.manifest;
	}
	
	/**
	 * The cache gets this widget's GUID and base URL, then is bound to the given WebView.
	 */
	public WidgetCache createWidgetCache(Context context, WebView webview)
	{
		WidgetCache cache = new WidgetCache(context);
		cache.guid = this.getGUID();
		
		String baseurl = this.getURL();
		
		cache.baseurl = baseurl;
		
		cache.attachWebView(webview);
		
		return cache;
	}
	
	/**
	 * Fills the manifest with defaults for native widgets first, then replaces the name with the
	 * provider's label and the icon with the provider's own drawable. If the provider package
	 * can't be found, or the drawable doesn't decode, the default icon and coloured circle stay in
	 * place.
	 */
	public static AndroidAppWidgetInfo createAppWidget(Context context, AppWidgetProviderInfo app_widget_info, int app_widget_id)
	{
		AndroidAppWidgetInfo widgetInfo = new AndroidAppWidgetInfo(context, app_widget_info, app_widget_id);

		widgetInfo.getWidgetManifest().name = Resources.getString(R.string.native_widgets);
		widgetInfo.getWidgetManifest().color = 0xff99cc00;
		widgetInfo.getWidgetManifest().allowConfigure = false;
		widgetInfo.getWidgetManifest().allowRefresh = false;
		widgetInfo.getWidgetManifest().showTitleBar = false;
		widgetInfo.getWidgetManifest().showContrastBackground = false;
		widgetInfo.getWidgetManifest().icon = Resources.getBitmap(R.drawable.app_widgets_icon);

		if(app_widget_info != null)
		{
			String label = app_widget_info.label;
			
			if(label.indexOf("(") > 0 && label.indexOf(")") > 1)
			{
			}
			
			widgetInfo.getWidgetManifest().name = label;

			ComponentName provider = app_widget_info.provider;

			PackageManager pm = context.getPackageManager();

			try
			{
				// Resources come from the provider's package, because app_widget_info.icon is a
				// resource id inside that package, not inside this app.
				android.content.res.Resources res = pm.getResourcesForApplication(provider.getPackageName());

				Bitmap icon = BitmapFactory.decodeResource(res, app_widget_info.icon);

				if(icon != null)
				{
					widgetInfo.getWidgetManifest().showColouredCircle = false;
					widgetInfo.getWidgetManifest().icon = icon;
				}
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		return widgetInfo;
	}
	
	/**
	 * Leaves creation to onCreateNewWidgetLayoutInstance, which subclasses can override. A null
	 * layout is returned as null without setup.
	 */
	public WidgetLayout getNewWidgetLayoutClassInstance(Context context, WidgetInstance instance, boolean oktoload)
	{
		WidgetLayout widgetToReturn = onCreateNewWidgetLayoutInstance(context);
		
		if(widgetToReturn != null)
		{
			widgetToReturn.setIsOkToLoad(oktoload);
			widgetToReturn.setWidgetInstance(instance);
		}
		
		return widgetToReturn;
	}

	protected WidgetLayout onCreateNewWidgetLayoutInstance(Context context)
	{
		WidgetLayout widgetToReturn = new ChameleonHTMLWidgetLayout(context);
		return widgetToReturn;
	}
	
	/**
	 * Returns true as soon as any entry in Feature.PRIVLEDGED_WIDGETS allows this widget the
	 * privilege. It returns false when that array is null or empty.
	 */
	public boolean hasPrivledge(Feature.PrivledgedWidgetInfo.Privledge privledge)
	{
		boolean result = false;
		
		Feature.PrivledgedWidgetInfo[] privledged_widgetinfos = Feature.PRIVLEDGED_WIDGETS;
	
		if(privledged_widgetinfos != null)
		{
			for(Feature.PrivledgedWidgetInfo privledge_info : privledged_widgetinfos)
			{
				if(privledge_info.allow(this, privledge))
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	public void refresh()
	{
		if(!isrefreshing)
		{
			isrefreshing = true;
			
			// A new manifest replaces the old one before loading, so values from the earlier parse
			// do not carry over into the refreshed one.
			this.manifest = new WidgetManifest(context);
			
			if(this.guid.equals(""))
			{
				if(!this.manifestURL.equals(""))
				{
					this.loadManifestFromWeb(this.manifestURL);
				}
			}
			else
			{
				this.loadManifestFromLocal(this.guid, this.manifestURL);
			}
		}
	}
	
	/**
	 * CacheUtils maps the GUID and URL to a local manifest path. A missing file is first seeded
	 * from the bundled asset, and if it is still missing the method downloads from the web
	 * instead.
	 */
	private void loadManifestFromLocal(String guid, String url)
	{
		CacheUtils cache_utils = new CacheUtils(context);
		
		String local_manifest_path = cache_utils.urlToLocalFile("manifest.xml", guid, url);
		
		File local_manifest_file = new File(local_manifest_path);
		
		if(!local_manifest_file.exists())
		{
			cache_utils.copyAsset(cache_utils.urlToAssetFile("manifest.xml", guid, url));
		}
		
		Log.d(TAG, "Widget Catalogue:loadManifestFromLocal:"+local_manifest_path+":"+local_manifest_file.exists());

		if(local_manifest_file.exists())
		{
			// Set before parsing, so these values are in place whether or not the manifest file
			// supplies them.
			this.manifest.guid = guid;
			this.manifest.baseURL = url;
			// The assets folder passed here is the widget's local cache folder, the path mapped
			// for an empty file name.
			onManifestLoaded(local_manifest_path, cache_utils.urlToLocalFile("", guid, url));
		}
		else
		{
			loadManifestFromWeb(url);
		}
		
		if(cache_utils != null)
		{
			cache_utils.destroy();
		}
	}

	public void loadManifestFromWeb(final String url)
	{
		String urlPath = url;
		final int cutoff = urlPath.indexOf("://");

        if(cutoff > -1)
        {
            urlPath = urlPath.substring(cutoff + 3);
        }

		File folder = FileUtils.getRootFolder(this.context);
		File file = new File(folder + "/manifests/" + urlPath);

		// Rejects URLs whose path would resolve outside the manifests folder, for example one
		// holding "../" parts. In that case nothing is loaded or downloaded.
		if (!isInsideFolder(new File(folder, "manifests"), file))
		{
			Log.d("WIDGETS", "Invalid manifest path for " + url);
			return;
		}

		final String pathToFile = file.getAbsolutePath();

		// A file already on disk is parsed directly and never downloaded again, even during
		// refresh().
		if (!file.exists())
		{
			WebUtils.asyncDownload(url, pathToFile, new WebUtils.Listener()
			{
				@Override
				public void onDownloadError()
				{
					// A null context means destroy() has run, so no retry is made.
					if (context == null)
					{
						return;
					}

					retries++;

					Log.d("WIDGETS", "Error. Retry " + retries + "...");

					// The first three failures each start another attempt, and the fourth failure
					// (retries 4 > 3) stops, so there are at most four downloads.
					if (retries > MAX_RETRIES)
					{
						Log.d("WIDGETS", "Error. Stopping retires.");
					}
					else
					{
						loadManifestFromWeb(url);//retry
					}
				}

				@Override
				public void onDownloadComplete(String pathToFile)
				{
					// A null manifest means destroy() has run, so the downloaded file is not
					// parsed.
					if (manifest == null)
					{
						return;
					}

					if (retries == 0)
					{
						Log.d("WIDGETS", "Success");
					}

					onManifestLoaded(pathToFile, "");
				}
			});
		}
		else
		{
			onManifestLoaded(pathToFile, "");
		}
	}

	/**
	 * Compares canonical paths, so ".." parts and links are resolved first. The separator added to
	 * the base path means a sibling folder such as "manifests2" does not count as inside.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * An empty assets_path means the manifest's own folder serves as the assets folder, with a
	 * trailing "/" added.
	 */
	private void onManifestLoaded(String pathToFile, String assets_path)
	{
		File manifestFile = new File(pathToFile);
		String u_assets_path = assets_path;
		
		if(assets_path.contentEquals(""))
		{
			u_assets_path = manifestFile.getParent() + "/";
		}
		
		manifest.setPathToAssetsFolder(u_assets_path);
		WidgetInstallUtil.parseManifest(manifest, manifestFile);
		
		Log.d(TAG, "Widget Catalogue:Manifest parsed");	
		
		onManifestLoadComplete();
	}

	/**
	 * The update event is sent only when refresh() started this load. Loads started from the
	 * constructors finish without notifying listeners.
	 */
	private void onManifestLoadComplete()
	{
		if(isrefreshing)
		{
			refreshComplete();
		}
		
		isrefreshing = false;
	}
	
	private void refreshComplete()
	{
		Log.d(TAG, this.getName()+" Widget Refreshed");
		dispatchOnWidgetUpdated();
	}
	
	
	public ArrayList<CatalogueWidgetCompositeData> getCompositeData()
	{
		return this.datas;
	}
	
	/**
	 * Returns null when there are no entries or when no entry has the given suffix.
	 */
	public JSONObject getData(String suffix)
	{
		JSONObject result = null;
		if(this.datas != null)
		{
			for(CatalogueWidgetCompositeData idata : this.datas)
			{
				if(idata.suffix.contentEquals(suffix))
				{
					result = idata.getData();
					break;
				}
			}
		}
		return result;
	}
	
	public String getDataAsString(String suffix)
	{
		String result = null;
		if(this.datas != null)
		{
			for(CatalogueWidgetCompositeData idata : this.datas)
			{
				if(idata.suffix.contentEquals(suffix))
				{
					result = idata.getDataAsString();
					break;
				}
			}
		}
		return result;
	}
	
	public JSONObject getData()
	{
		return this.getData("");
	}
	
	/**
	 * Defaults to true when there is no manifest.
	 */
	public boolean useDataEncryption()
	{
		boolean result = true;
		
		if(this.getWidgetManifest() != null)
		{
			result = this.getWidgetManifest().usedataencryption;
		}
		
		return result;
	}
	
	public String getDataAsString()
	{
		return this.getDataAsString("");
	}
	
	/**
	 * A single entry with suffix "" counts as plain data and gives false. One entry with any other
	 * suffix, or two or more entries, gives true.
	 */
	public boolean usesCompositeData()
	{
		boolean result = false;
		
		if(this.datas != null && (this.datas.size() > 1 || (this.datas.size() == 1 && !this.datas.get(0).suffix.contentEquals(""))))
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Updates the entry with a matching suffix if there is one, otherwise appends a new entry, so
	 * suffixes stay unique.
	 */
	public void setData(String suffix, JSONObject value)
	{
		if(this.datas == null)
		{
			this.datas = new ArrayList<CatalogueWidgetCompositeData>();
		}
		
		boolean exists = false;
		
		for(CatalogueWidgetCompositeData idata : this.datas)
		{
			if(idata.suffix.contentEquals(suffix))
			{
				exists = true;
				idata.setData(value);
				break;
			}
		}
		
		if(!exists)
		{
			this.datas.add(new CatalogueWidgetCompositeData(suffix, value));
		}
	}
	
	public void setData(String suffix, String value)
	{
		if(this.datas == null)
		{
			this.datas = new ArrayList<CatalogueWidgetCompositeData>();
		}
		
		boolean exists = false;
		
		for(CatalogueWidgetCompositeData idata : this.datas)
		{
			if(idata.suffix.contentEquals(suffix))
			{
				exists = true;
				idata.setData(value);
				break;
			}
		}
		
		if(!exists)
		{
			this.datas.add(new CatalogueWidgetCompositeData(suffix, value));
		}
	}
	
	public void setData(ArrayList<CatalogueWidgetCompositeData> data)
	{
		this.datas = data;
	}

	/**
	 * Clears the references checked by the pending download callbacks, so they stop instead of
	 * retrying or parsing.
	 */
	public void destroy()
	{
		this.icon = null;
		this.cached_icon = null;
		this.manifest = null;
		this.context = null;
		
		if(datas != null)
		{
			this.datas.clear();
			this.datas = null;
		}
	}
}
