/*
 * Holds one widget's identity (its guid and base URL) along with cache flags, and drives an
 * attached WebView to load the widget. The load overloads set guid and baseurl and add a trailing
 * "/" to baseurl when it is missing. File lookups map a name to its local cache path and, when the
 * file is absent, first try copying the bundled asset there. WidgetCacheWebViewClient reads the
 * flags to decide whether to serve from cache, refetch or go to the network.
 */
package com.garvivex.android.chameleon.webcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;

import com.garvivex.android.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class WidgetCache 
{
	
	private WebView m_webview = null;
	private CacheUtils m_cache = null;
	private Context m_context = null;
	private boolean m_usecache = true;
	private boolean m_online = true;
	private boolean m_usestoredqueries = true;
	private boolean m_firstload = true;
	
	public String guid = "";
	public String baseurl = "";
	
	public WidgetCache(Context context) {
		m_context = context;
		m_cache = new CacheUtils(m_context);
	}
	
	public Context getContext() {
		return m_context;
	}
	
	/**
	 * The flag toggles on every call, so successive calls return true, false, true, and so on.
	 */
	public boolean isFirstLoad() {
		boolean r = m_firstload;
		m_firstload = !m_firstload;
		return r;
	}
	
	public void setUseStoredQueries(boolean value) {
		m_usestoredqueries = value;
	}
	
	public boolean useStoredQueries() {
		return m_usestoredqueries;		
	}
	
	public void setUseCache(boolean value) {
		m_usecache = value;
	}
	
	public boolean useCache() {
		return m_usecache;
	}
	
	public void setOnlineState(boolean online) {
		m_online = online;
	}
	
	public boolean isOnline() {
		return m_online;
	}
	
	/**
	 * Checks the cache first, copies the bundled asset into the cache if needed, and then reports
	 * whether the cached file exists.
	 */
	public boolean fileExists(String filename) {
		String pathToFile = m_cache.urlToLocalFile(filename, guid, baseurl);
		
		if(!FileUtils.fileExists(pathToFile)) {
			String pathToAsset = m_cache.urlToAssetFile(filename, guid, baseurl);
			m_cache.copyAsset(pathToAsset);
		}
		
		return FileUtils.fileExists(pathToFile);
	}
	
	public String getLocalFilePath(String filename){
		return getLocalFilePath(filename,true);
	}
	
	public String getLocalFilePath(String filename,boolean requireexists) {
		String pathToFile = m_cache.urlToLocalFile(filename, guid, baseurl);
		
		if(requireexists) {
			//if file does not exist check if its in assets and copy it to the cache
			if(!FileUtils.fileExists(pathToFile)) {
				String pathToAsset = m_cache.urlToAssetFile(filename, guid, baseurl);
				m_cache.copyAsset(pathToAsset);
			}
			
			//if it still doesnt exist return blank string
			if(!FileUtils.fileExists(pathToFile)) {
				// An empty string, not null, signals that neither the cache nor the assets had the
				// file.
				pathToFile = "";
			}
		}
		return pathToFile;
	}
	
	public Bitmap getBitmapAsset(String filename) {
		Bitmap r = null;
				
		String local_path = getLocalFilePath(filename);
		
		// Returns null when the file is missing, cannot be read or is not a decodable image.
		if(!local_path.contentEquals("")) {
			byte[] bytes = FileUtils.read(local_path);
			if(bytes != null) {
				InputStream is = new ByteArrayInputStream(bytes);
				r = BitmapFactory.decodeStream(is);
			}
		}

		return r;
	}
	
	public String getLocalFilePathXXX(String filename) {
		// Uses the same mapping as getLocalFilePath but skips the asset fallback.
		String pathToFile = m_cache.urlToLocalFile(filename, guid, baseurl);
		if(!FileUtils.fileExists(pathToFile)) {
			pathToFile = "";
		}
		return pathToFile;
	}

	
	public void attachWebView(WebView webview) {
		m_webview = webview;
	}

	public void load() {
		load("index.html");
	}
	
	public void load(String filename) {
		
		Uri uri = Uri.parse(filename);
		
		if(uri.isRelative()) {
			// baseurl must be non-empty and a WebView attached. The relative filename is appended
			// only when baseurl ends in "/"; otherwise baseurl alone is loaded.
			m_webview.loadUrl(baseurl + (this.isFolder(baseurl) ? filename : ""));
		}
		else {
			m_webview.loadUrl(filename);
		}
		
	}

	public void load(String guid,String baseurl,String filename) {
	
		String clean_base_url = baseurl.replaceFirst("(?i)http://", "");
		clean_base_url = clean_base_url.replaceFirst("(?i)https://", "");

		this.guid = guid;
		this.baseurl = baseurl;
		
		if(this.baseurl.lastIndexOf("/") != (this.baseurl.length()-1)) {
			this.baseurl += "/";
		}
		
		m_webview.loadUrl(this.baseurl + (this.isFolder(this.baseurl) ? filename : ""));
		
	}
	
	public void load(String baseurl,String filename)
	{
		String clean_base_url = baseurl.replaceFirst("(?i)http://", "");
		clean_base_url = clean_base_url.replaceFirst("(?i)https://", "");
		
		this.guid = clean_base_url;
		this.baseurl = baseurl;
		
		if(this.baseurl.lastIndexOf("/") != (this.baseurl.length()-1)) {
			this.baseurl += "/";
		}
		
		m_webview.loadUrl(this.baseurl + (this.isFolder(this.baseurl) ? filename : ""));
	}
	
	public boolean isFolder(String s) {
		boolean is_folder = false;
		// s must be non-empty, since its last character is taken.
		int length = s.length();
		String last_char = s.substring(length-1);
		if(last_char.equals("/")) {
			is_folder = true;
		}
		
		return is_folder;
	}
	
	/**
	 * Releases the WebView, the CacheUtils and the context, after which the instance can no longer
	 * load or resolve files.
	 */
	public void destroy()
	{	
		m_webview = null;
		
		if(m_cache != null)
		{
			m_cache.destroy();
			m_cache = null;
		}
		
		m_context = null;
	}
}
