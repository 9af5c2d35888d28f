/*
 * Base layout for native widgets that fetch JSON objects and bitmaps on AsyncTasks. Subclasses
 * call loadJSON or loadBitmap and override onLoadJSONComplete or onLoadBitmapComplete, which get a
 * result holding the URL and either the data or the exception. Every started task is tracked in
 * runningTasks until it finishes, a timeout cancels it, or onDestroy cancels it. A Handler runs
 * one shared timeout per request type. A lazily created indeterminate spinner is added or removed
 * on request and centered in onLayout.
 */
package com.garvivex.android.chameleon.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ProgressBar;

import com.garvivex.android.utils.LayoutParamUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class NativeWidgetLayout extends WidgetLayout
{
	/**
	 * Milliseconds: 30 seconds for JSON and 60 seconds for bitmaps.
	 */
	public static final long LOAD_JSON_TIMEOUT = 30000l; 
	public static final long LOAD_BITMAP_TIMEOUT = 60000l; 
	public static final String CHARSET_UTF_8 = "UTF-8"; 
	
	/**
	 * Created in init and used only to schedule the two timeout runnables.
	 */
	private Handler handler;
	/**
	 * Null after onDestroy.
	 */
	private ArrayList<AsyncTask<?, ?, ?>> runningTasks;
	private ProgressBar progress_bar; 
	
	public NativeWidgetLayout(Context context) 
	{
		super(context);
		init(); 
	}


	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
	    super.onLayout(changed, left, top, right, bottom);
	    
	    // Centers a SPINNER_SIZE square. For example, with width 300 and size 48, x_pos =
	    // round(252 * 0.5) = 126.
	    int width = right - left; 
		int height = bottom - top; 
		
		int size = ChameleonHTMLWidgetLayout.SPINNER_SIZE; 
	
		int x_pos = Math.round((width - size) * 0.5f); 	
		int y_pos = Math.round((height- size) * 0.5f); 
		
		if (progress_bar!= null)
		{
			progress_bar.layout(x_pos,y_pos,x_pos+size,y_pos+size);
		}
    }
	
	@Override
	protected void onDestroy(boolean permanently)
	{
		if (runningTasks!= null)
		{
			for(AsyncTask<?,?,?> task : runningTasks)
			{
				if (task!= null)
				{
					// cancel(true) may interrupt the worker thread. A cancelled AsyncTask skips
					// onPostExecute, so the completion hooks are not called afterwards.
					task.cancel(true);
				}
			}
			runningTasks.clear();
			runningTasks = null; 
		}
		
		if (progress_bar!= null)
		{
			progress_bar.clearAnimation(); 
			progress_bar = null; 			
		}
		
		super.onDestroy(permanently);
	}
	
	// Container Objects for loaded assets
	public static class LoadedJSONObject
	{
		/**
		 * url is filled before connecting, so a failed result still names its request.
		 */
		public String url;
		public JSONObject json;
		public Exception exception;
	}
	public static class LoadedBitmap
	{
		public String url; 
		public Bitmap bitmap; 
		public Exception exception; 
	}

	private void init()
	{
		runningTasks = new ArrayList<AsyncTask<?,?,?>>();
		handler = new Handler();
	}
	

	// //////////////////////
	//
	// Loading Wheel
	//
	// //////////////////////
	@Override
	public void showLoading(boolean value)
	{
		// The spinner is built once and re-added if it was removed. Hiding only detaches it, and
		// when none exists indexOfChild(null) is -1, so nothing happens.
		if (value == true)
		{
			if (progress_bar == null)
			{
				progress_bar = new ProgressBar(getContext());
				progress_bar.setLayoutParams(LayoutParamUtils.wrapContent());
				progress_bar.setIndeterminate(true);
				addView(progress_bar);
			}
			else if (this.indexOfChild(progress_bar) == -1)
			{
				addView(progress_bar);
			}
		}
		else
		{
			if (indexOfChild(progress_bar) > -1)
			{
				removeView(progress_bar);
			}
		}
	}
	

	// /////////////////
	//
	// Download JSON
	//
	// /////////////////
	/**
	 * NOTE: You should override the onLoadJSONComplete method to perform custom post validation in the subclass.
	 * 
	 * Loads a JSONObject asynchronously and calls onLoadJSONComplete when finished.
	 * @param url
	 * @return boolean - returns true if the url is well formed else false.
	 */
	protected boolean loadJSON(String url, HashMap<String, String> queryParameters)
	{
		return loadJSON(url, queryParameters, true);
	}

	/**
	 * NOTE: You should override the onLoadJSONComplete method to perform custom post validation in the subclass.
	 * 
	 * Loads a JSONObject asynchronously and calls onLoadJSONComplete when finished.
	 * 
	 * @param url
	 * @param queryParameters
	 * @return boolean - returns true if the url is well formed else false.
	 */
	protected boolean loadJSON(String url, HashMap<String, String> queryParameters, boolean showLoading)
	{
		// Passing showLoading=false also hides a spinner that another request is showing.
		boolean started = true;
		URL jsonUrl = createURL(url, queryParameters);
		if (jsonUrl != null)
		{		
			LoadJSONTask task = new LoadJSONTask();
			runningTasks.add(task);
	
			task.execute(jsonUrl);
	
			showLoading(showLoading);
	
			// One timeout is shared by all JSON requests, and each new request restarts it. The
			// timeout therefore fires 30 seconds after the latest request and cancels every JSON
			// task still running, including older ones.
			handler.removeCallbacks(loadJSONTimeoutRunnable);
			handler.postDelayed(loadJSONTimeoutRunnable, LOAD_JSON_TIMEOUT);
		}
		else
		{
			started = false;
		}
		return started; 
	}
	
	protected URL createURL(String baseURL)
	{
		return createURL(baseURL, null); 
	}
	
	protected URL createURL(String baseURL, HashMap<String, String> queryParameters)
	{
		URL result = null; 
		try
		{ 
			if (queryParameters != null && queryParameters.size() > 0)
			{
				String query = "";
				
				String param;
				String paramValue; 
				String queryPair; 
				for(String key : queryParameters.keySet())
				{
					param = key;
					paramValue = queryParameters.get(key); 
					queryPair = String.format(param+"=%s",URLEncoder.encode(paramValue));
					query += (query.equals("")) ? "" : "&";
					query += queryPair; 
				}
				result = new URL(baseURL + "?" + query);
			}
			else
			{
				result = new URL(baseURL);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(); 
		}
		return result; 
	}
	
	protected Runnable loadJSONTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (runningTasks!= null && runningTasks.size() > 0)
			{
				AsyncTask<?, ?, ?> task;
				// Walks backwards so that removing by index does not skip the next entry.
				int limit = runningTasks.size()-1; 
				for (int i= limit; i>= 0; --i)
				{
					task = runningTasks.get(i);
					if (task!= null && task instanceof LoadJSONTask)
					{
						task.cancel(true);
						runningTasks.remove(i);
						showLoading(false);
					}
				}
			}
		}
	};
	
	/**
	 * Called on every completion, including failures; check result.exception before using
	 * result.json.
	 */
	protected void onLoadJSONComplete(LoadedJSONObject result)
	{
		
	}

	/**
	 * Reads the whole body byte by byte into a buffer that starts at 50 bytes, decodes it with the
	 * platform default charset, and parses a JSON object. A body that is not a JSON object ends up
	 * as the exception.
	 */
	public class LoadJSONTask extends 	AsyncTask<URL, Void, LoadedJSONObject>
	{
		@Override
		protected LoadedJSONObject doInBackground(URL... params)
		{
			LoadedJSONObject loadedJSON = new LoadedJSONObject(); 
			try
			{
				URL jsonUrl = params[0];
				loadedJSON.url = jsonUrl.toString();

				URLConnection urlConnection = jsonUrl.openConnection();
				urlConnection.setRequestProperty("Accept-Charset",CHARSET_UTF_8);

				InputStream is = urlConnection.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				try
				{

				ByteArrayBuffer baf = new ByteArrayBuffer(50);

				int current = 0;
				while ((current = bis.read()) != -1)
				{
					baf.append((byte) current);
				}

				String JSONString = new String(baf.toByteArray());
				JSONObject json = new JSONObject(JSONString);

				loadedJSON.json = json;
				}
				finally
				{
					bis.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(); 
				loadedJSON.exception = e; 
			}
			return loadedJSON;
		}

		@Override
		protected void onPostExecute(LoadedJSONObject result)
		{
			// Removes itself from tracking and hides the spinner even if other tasks are still
			// running.
			if (runningTasks != null && runningTasks.indexOf(this) > -1)
			{
				runningTasks.remove(this);
			}

			showLoading(false);
			
			onLoadJSONComplete(result); 
		}
	}

	

    // //////////////////////////
    //
    // Download Bitmap Objects
    //
    // //////////////////////////
    protected boolean loadBitmap(String url)
    {
    	// This overload does not show the spinner.
    	return loadBitmap(url,false);     	
    }
    /**
     * NOTE: You should override the onLoadBitmapComplete method to perform custom post validation in the subclass.
     * 
     * Download a Bitmap Object in an asynchronous task and calls
     * onLoadBitmapComplete when it is finished.
     * 
     * @param url
     * @return boolean - returns true if download was started false if the url is invalid.
     */
    protected boolean loadBitmap(String url, boolean showLoading)
    {
        boolean started = true;
        URL bitmapUrl = createURL(url);
        
        if (bitmapUrl != null)
        {
            LoadBitmapTask task = new LoadBitmapTask();
            runningTasks.add(task);

            task.execute(bitmapUrl);

            showLoading(showLoading);

            // As with JSON, one shared timer is restarted by each bitmap request and cancels every
            // bitmap task still running when it fires.
            handler.removeCallbacks(loadBitmapTimeoutRunnable);
            handler.postDelayed(loadBitmapTimeoutRunnable, LOAD_BITMAP_TIMEOUT);
        }
        else
        {
            started = false;
        }
        return started;
    }    

	protected Runnable loadBitmapTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (runningTasks != null && runningTasks.size() > 0)
            {
                AsyncTask<?, ?, ?> task;
                int limit = runningTasks.size() - 1;
                for (int i = limit; i >= 0; --i)
                {
                    task = runningTasks.get(i);
                    if (task != null && task instanceof LoadBitmapTask)
                    {
                        task.cancel(true);
                        runningTasks.remove(i);

                        showLoading(false);
                    }
                }
            }
        }
    };
    protected void onLoadBitmapComplete(LoadedBitmap result)
    {

    }
    /**
     * BitmapFactory.decodeStream returns null for data it cannot decode without throwing, so a
     * result can hold neither a bitmap nor an exception.
     */
    public class LoadBitmapTask extends AsyncTask<URL, Void, LoadedBitmap>
    {
        @Override
        protected LoadedBitmap doInBackground(URL... params)
        {
        	LoadedBitmap loadedBitmap = new LoadedBitmap();
        	try
            {
        		URL bitmapUrl = params[0];
        		loadedBitmap.url = bitmapUrl.toString(); 

                URLConnection connection = bitmapUrl.openConnection();
                
                InputStream is = connection.getInputStream();
                try
                {

                Bitmap bitmap = BitmapFactory.decodeStream(is);

                loadedBitmap.bitmap = bitmap; 
                }
                finally
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                loadedBitmap.exception = e; 
            }
            return loadedBitmap;
        }

        @Override
        protected void onPostExecute(LoadedBitmap result)
        {
            if (runningTasks != null && runningTasks.indexOf(this) > -1)
            {
                runningTasks.remove(this);
            }

            showLoading(false);

            onLoadBitmapComplete(result);
        }
    }

} // end of class
