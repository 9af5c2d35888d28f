/*
 * Maps web URLs to files under the app's root folder and manages those files. resolvePath expands
 * a leading "$" to the root folder and folds any query string into the file name. URLs under a
 * widget's base URL land in $/widgets/<guid>, while other absolute URLs land in $/cache/<host and
 * path>. Missing files can be seeded from bundled APK assets with the same relative path,
 * downloaded asynchronously through WebUtils, or served to a WebView as in-memory responses.
 * Downloads outside the widget folders are recorded in a CacheDatabase, which is opened and closed
 * around each insert.
 */
package com.garvivex.android.chameleon.webcache;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CacheUtils 
{
	
	public static final String TAG = "ChameleonDebug.CacheUtils";
		
	private Context m_context = null;
	private CacheDatabase m_cachedb = null;
	private String m_root = "";
	
	public CacheUtils(Context context)
	{
		m_context = context;
		m_cachedb = new CacheDatabase();
		m_root = FileUtils.getRootFolderPath(context);
	}

	public boolean clear(String rootPath) {		
		String pathToFolder = resolvePath(rootPath);
				
		Log.d(CacheUtils.TAG,pathToFolder);
		
		FileUtils.deleteFolder(pathToFolder);
		
		return (!FileUtils.folderExists(pathToFolder));
	}
	
	public String resolvePath(String pathToFile) {
				
		File cacheFolder = FileUtils.getRootFolder(m_context);
		String rootFolderPath = cacheFolder.getAbsolutePath();
		
		if(rootFolderPath != null) {
			// pathToFile must be non-empty, since its first character is read. Example:
			// "$/cache/a.js" becomes the root folder path followed by "/cache/a.js".
			if(pathToFile.substring(0,1).equals("$")) {
				pathToFile = pathToFile.substring(1);
				pathToFile = rootFolderPath + pathToFile;
			}
		}
		
		// the query string is Base64-encoded into the file name
		if(pathToFile.contains("?")) {
			int q_position = pathToFile.indexOf("?",0);
			String filename = pathToFile.substring(0, q_position);
			String query = pathToFile.substring(q_position+1);
			// Everything after the first "?" is encoded, so "x/a.js?v=1" becomes "x/a.js."
			// followed by the encoded bytes of "v=1".
			filename += "." + Base64.encodeToString(query.getBytes(), Base64.DEFAULT);
			// Base64.DEFAULT wraps its output with line breaks, which would otherwise end up
			// inside the path.
			filename = filename.replaceAll("\n", "");
			pathToFile = filename;
		}

		return pathToFile;
	}
	
	public String urlToAssetFile(String source_url,String guid,String baseurl) {
		      
        // baseurl is applied as a case-insensitive regular expression, so a URL under the widget's
        // base becomes relative. The result keeps its "$" prefix unresolved so that copyAsset can
        // turn it into an asset name.
        String filename = source_url.replaceFirst("(?i)" + baseurl, "");
              
        String folder = "$/widgets/" + guid;
        
        // If a scheme is still present, the URL was not under baseurl, so it is filed under
        // $/cache by host and path instead.
        if(filename.contains("http://")) {
        	filename = filename.replaceFirst("(?i)http://", "");
        	folder = "$/cache";
        }
        
        if(filename.contains("https://")) {
        	filename = filename.replaceFirst("(?i)https://", "");
        	folder = "$/cache";
        }
        
        filename = folder + "/" + filename;
        return filename;
		
	}

	public String urlToLocalFile(String source_url,String guid,String baseurl) {
		
		if(source_url == null) {
			source_url = "";
		}
		
		if(guid == null) {
			guid = "";
		}
		
		if(baseurl == null) {
			baseurl = "";
		}
		
        String filename = source_url.replaceFirst("(?i)" + baseurl, "");
              
        String folder = "$/widgets/" + guid;
        
        // For this guid, every URL is filed under $/cache by its full host and path, and baseurl
        // is ignored.
        if(guid.compareToIgnoreCase("com.garvivex.common") == 0){
        	filename = source_url.replace("http://", "");
        	filename = filename.replace("https://", "");
        	
        	folder = "$/cache";
        }
        
        if(filename.contains("http://")) {
        	filename = filename.replaceFirst("(?i)http://", "");
        	folder = "$/cache";
        }
        
        if(filename.contains("https://")) {
        	filename = filename.replaceFirst("(?i)https://", "");
        	folder = "$/cache";
        }
        
        filename = folder + "/" + filename;
        filename = resolvePath(filename);
        
        return filename;
		
	}
	
	/**
	 * pathToTarget is a "$/..." path, and dropping the "$/" gives the relative asset name. For
	 * example, "$/widgets/g/a.js" reads asset "widgets/g/a.js" and writes the root path plus
	 * "/widgets/g/a.js". Any failure, such as a missing asset, is ignored, so callers check the
	 * target afterwards.
	 */
	public void copyAsset(String pathToTarget) {
	
		String source = pathToTarget;
		source = source.replace("$/", "");
		source = source.replaceAll("\n", "");
		source = resolvePath(source);
		
		String target = resolvePath(pathToTarget);
	 
		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			in = m_context.getAssets().open(source);
			String target_folder = FileUtils.getFolderPath(target);
			File target_folder_file = new File(target_folder);
			// Parent folders are created first so that the FileOutputStream can open the target
			// file.
			target_folder_file.mkdirs();
			File out_file = new File(target);
			out = new FileOutputStream(out_file);
			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			while(read > 0) {
				out.write(buffer,0,read);
				read = in.read(buffer);
			}
			out.close();
		}
		catch(Exception e) { }
		finally {
			try { if(in != null) in.close(); } catch(Exception e) { }
			try { if(out != null) out.close(); } catch(Exception e) { }
		}
	}
	
	public boolean widgetExistsAsAsset(String guid,String baseurl) {
		
		boolean r = false;
		// Normally this resolves to the asset widgets/<guid>/manifest.xml. Opening it succeeds
		// only when the widget is bundled, and any exception yields false.
		String r_asset = urlToAssetFile("manifest.xml", guid, baseurl);
		String source = r_asset.replace("$/", "");
		source = source.replaceAll("\n", "");
		String target = resolvePath(source);
		
		try {
			InputStream is = m_context.getAssets().open(target);
			is.close();
			r = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return r;
	}
	
	public void removeWidgetFromCache(String guid, String baseurl) {
		
		// An empty URL maps to the widget's own folder, the root path plus "/widgets/<guid>/",
		// which clear then deletes.
		String pathToTarget = urlToLocalFile("", guid, baseurl);
		String folder = pathToTarget.replace("$/", "");
		folder = folder.replaceAll("\n", "");
		clear(folder);
		
	}
	
	public void clearAssetWidgetsFromCache() {
		
		try
		{
			String mydir = "widgets";
			 
			// Each subfolder name under the bundled "widgets" assets is treated as a guid. The
			// matching cached folder is deleted so that later requests recopy the files from the
			// assets.
			String[] widget_list = m_context.getAssets().list(mydir);
			
			for(int x = 0; x < widget_list.length; x++)
			{
				String cacheFolder = "$/widgets/" + widget_list[x];
				clear(cacheFolder);
			}
		}
		catch(Exception e) { e.printStackTrace(); };
		
	}
	
	public WebResourceResponse response(String localFile) {
		
		String filepath = resolvePath(localFile);
		
		// The whole file is read into memory. If it cannot be read, null is returned.
		byte[] b = FileUtils.read(filepath);
		WebResourceResponse r = null;
		if(b != null) {
			InputStream is = new ByteArrayInputStream(b);
			String mimetype = FileUtils.getMimeType(filepath);
			String encoding = FileUtils.getEncoding(filepath);
			r = new WebResourceResponse(mimetype,encoding,is);
		}
		
		return r;
	}
	
	/**
	 * Files under the widget folders or the common widgets cache folder are not recorded, so they
	 * never appear in the database's age query.
	 */
	private boolean shouldAddToDatabase(String pathToFile) {
		String relative_path = pathToFile.replace(m_root, "");
		
		if(relative_path.startsWith("/widgets/")) {
			return false;
		}
		
		if(relative_path.startsWith("/cache/chameleon.garvivex.com/widgets/common/")) {
			return false;
		}
					
		return true;
	}
	
	public void fetch(String source_url,String guid,String baseurl,boolean firstload) {
		
		// A URL with a query string returns here before anything is recorded or downloaded.
		if(source_url.contains("?")) {
			
			boolean skip = true;
			
			if(skip) {
				return;
			}
		}
		
		String url = source_url;
		String filename = urlToLocalFile(source_url,guid,baseurl);
		
		
		if(firstload)
		{
			// The database is opened and closed around the single insert, so no handle outlives
			// the call.
			if(shouldAddToDatabase(filename))
			{
				try {
					m_cachedb.open(m_context);
					m_cachedb.add(baseurl, filename);
					m_cachedb.close();
				} catch(Exception e) { e.printStackTrace(); }
			}
			
			WebUtils.asyncDownload(url,filename);
		}
		else
		{
			if(shouldAddToDatabase(filename))
			{
				try {
					m_cachedb.open(m_context);
					m_cachedb.add(baseurl, filename);
					m_cachedb.close();
				} catch(Exception e) { e.printStackTrace(); }
			}
				
			WebUtils.asyncDownload(url,filename);
		}
	}
	
	/**
	 * Unlike fetch, this does not filter out query URLs. The download is asynchronous, so the file
	 * may not exist yet when this returns.
	 */
	public void download(String source_url,String guid,String baseurl) {
		
		String url = source_url;
		String filename = urlToLocalFile(source_url,guid,baseurl);
		
		if(shouldAddToDatabase(filename))
		{
			try {
				m_cachedb.open(m_context);
				m_cachedb.add(baseurl, filename);
				m_cachedb.close();
			} catch(Exception e) { e.printStackTrace(); }
		}
			
		WebUtils.asyncDownload(url,filename);
		
	}
	
	/**
	 * Only the database and context are released. resolvePath and the asset methods need the
	 * context, so the instance cannot be used afterwards.
	 */
	public void destroy()
	{
		try {
			if(m_cachedb != null) {
				m_cachedb.close();
			}
		} catch(Exception e) { e.printStackTrace(); }
		
		m_context = null;
	}

}
