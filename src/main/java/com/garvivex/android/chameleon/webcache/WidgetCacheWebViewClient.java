package com.garvivex.android.chameleon.webcache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class WidgetCacheWebViewClient extends WebViewClient 
{
	
	public static final String TAG = "ChameleonDebug.WidgetCacheWebViewClient";
	
	private WidgetCache m_widget = null;
	private Context m_context = null;
	private CacheUtils m_cache = null;
	
	public WidgetCacheWebViewClient(WidgetCache widget)
	{
		setWidgetCache(widget);
		m_context = widget.getContext();
		m_cache = new CacheUtils(m_context);
	}
	
	public void setWidgetCache(WidgetCache widget) {
		m_widget = widget;
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		
		// This runs only with caching on and while online. It never produces a response; it only
		// fills the cache for later requests.
		if(m_widget != null && m_widget.useCache() && m_widget.isOnline()) {
			
			String filename = FileUtils.getFileName(url);
			
			// Loading the widget's index page also queues downloads of its manifest.xml and
			// images/icon.png.
			if(filename.equalsIgnoreCase("index.html")) {
				String source_url = m_widget.baseurl + "manifest.xml";
				m_cache.download(source_url, m_widget.guid, m_widget.baseurl);
				
				source_url = m_widget.baseurl + "images/icon.png";
				m_cache.download(source_url, m_widget.guid, m_widget.baseurl);
			}
			
			String checkfile = m_cache.urlToLocalFile(url, m_widget.guid, m_widget.baseurl);
			checkfile = m_cache.resolvePath(checkfile);
			
			if(m_widget != null && m_widget.useCache() && !FileUtils.fileExists(checkfile)) {
				//if file does not exist check if its in assets and copy it to the cache
				String pathToAsset = m_cache.urlToAssetFile(url, m_widget.guid, m_widget.baseurl);
				m_cache.copyAsset(pathToAsset);
			}

			// The existence check is repeated because the asset copy may have created the file.
			// Only files that are still missing are fetched.
			if(m_widget != null && m_widget.useCache() && !FileUtils.fileExists(checkfile)) {
				m_cache.fetch(url, m_widget.guid, m_widget.baseurl,false);
			}
		}
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
           
		boolean result = false;
		
        // about:blank is swallowed without loading. Every other URL is loaded into this same view,
        // and returning true marks navigation as handled here.
        if (url.equals("about:blank")) {
        	result = true;
        } else {
               view.loadUrl(url);
               result = true;
        }
        
        return result;

    }

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		
		WebResourceResponse response;
		
		if(url == null) {			
			// A null URL gets a small placeholder page instead of a null response.
			response = getResponseFromString("text/html","UTF-8","<html><body>BAD URL</body></html>");
		}
		else {
		
			Log.d(WidgetCacheWebViewClient.TAG,"WidgetCacheWebViewClient.shouldInterceptRequest:" + url);
			
			boolean refreshData = false;
			
			// Online query URLs either bypass the cache entirely, when stored queries are off, or
			// are served from cache and flagged for refetching.
			if(url.contains("?")) {
				if(m_widget != null && m_widget.isOnline()) {
					if(!m_widget.useStoredQueries()) {
						return super.shouldInterceptRequest(view, url);
					}
					else {
						refreshData = true;
					}
				}
			}
			
			//local files access
			String local_file_url_prefix = "localfile://";
			int local_file_url_prefix_position = url.lastIndexOf(local_file_url_prefix);
			if(local_file_url_prefix_position != -1) {
				Uri parentUri = Uri.parse(m_widget.baseurl);
				String parentHost = parentUri.getHost();
				parentHost = (parentHost == null) ? "" : parentHost.toLowerCase();
				
				Boolean canaccess = false;
				
				// Access is granted only if the widget's base URL host ends with one of the
				// Feature.LOCAL_FILE_ACCESS entries. If access is denied or the file cannot be
				// read, the request falls through to the cache lookup.
				for(int x=0;x < Feature.LOCAL_FILE_ACCESS.length;x++) {
					if(parentHost.endsWith(Feature.LOCAL_FILE_ACCESS[x])) {
						canaccess = true;
						break;
					}
				}
				
				if(canaccess) {
					String path = "/" + url.substring(local_file_url_prefix_position + local_file_url_prefix.length());
					byte[] b = FileUtils.read(path);
					if(b != null) { 
						InputStream is = new ByteArrayInputStream(b);
						String mimetype = FileUtils.getMimeType(path);
						String encoding = FileUtils.getEncoding(path);
						Log.d(WidgetCacheWebViewClient.TAG,"WidgetCacheWebViewClient.shouldInterceptRequest: path" + path);
						return new WebResourceResponse(mimetype,encoding,is);
					}
				}
			}
			
			String checkfile = "";

			if(m_cache != null) {
				checkfile = m_cache.urlToLocalFile(url, m_widget.guid, m_widget.baseurl);
				checkfile = m_cache.resolvePath(checkfile);
			}
			
			Log.d("test","WidgetCacheWebViewClient.shouldInterceptRequest: cachecheck:" + checkfile);
			
			// A missing cache file is first seeded from the bundled asset with the same relative
			// path.
			if(m_widget != null && m_widget.useCache() && !FileUtils.fileExists(checkfile)) {
				//if file does not exist check if its in assets and copy it to the cache
				String pathToAsset = m_cache.urlToAssetFile(url, m_widget.guid, m_widget.baseurl);
				m_cache.copyAsset(pathToAsset);
			}
			
			if(m_widget != null && m_widget.useCache() && FileUtils.fileExists(checkfile)) {
				Log.d("ChameleonDebug.WidgetCacheWebViewClient","WidgetCacheWebViewClient.shouldInterceptRequest: load from cache:" + checkfile);
				
				response = m_cache.response(checkfile);
				
				if(refreshData) {
					// The cached copy is returned immediately, while fetch is called with
					// WidgetCache's alternating first-load flag.
					m_cache.fetch(url, m_widget.guid, m_widget.baseurl,m_widget.isFirstLoad());
				}
			}
			else {
				// The default implementation returns null, so WebView fetches the URL itself. The
				// same happens whenever caching is off.
				response = super.shouldInterceptRequest(view, url);
			}
		}
		
		return response;
	}
	
	private WebResourceResponse getResponseFromString(String mimetype,String encoding,String data) {
		
		InputStream is = new ByteArrayInputStream(data.getBytes());
		return new WebResourceResponse(mimetype,encoding,is);
	}
	
	/**
	 * This also destroys the WidgetCache passed to the constructor, so that WidgetCache cannot be
	 * reused afterwards.
	 */
	public void destroy()
	{	
		if(m_cache != null)
		{
			m_cache.destroy();
			m_cache = null;
		}
		
		if(m_widget != null)
		{
			m_widget.destroy();
			m_widget = null;
		}
		
		m_context = null;
	}
}
