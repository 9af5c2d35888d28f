package com.garvivex.android.chameleon.views.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.webcache.WidgetCache;
import com.garvivex.android.chameleon.webcache.WidgetCacheWebViewClient;
import com.garvivex.android.utils.LayoutParamUtils;

import org.json.JSONObject;

/**
 * Shows a web page in a WebView created at construction. setWidgetInstance builds a WidgetCache
 * from the instance's widget info, attaches a WebViewClient backed by it, passes on the last known
 * connection state, then loads the URL stored in the instance data or prompts for one. loadURL
 * writes the URL back into the instance data before loading it, so a later setWidgetInstance
 * reopens the same page. Connection changes are remembered and forwarded to the cache, and
 * onDestroy detaches and destroys the WebView.
 */
public class BrowserWidgetLayout extends WidgetLayout
{
	public static final String TAG = "ChameleonDebug.BrowserWidget";

	/**
	 * Non-null from construction until onDestroy sets it to null, which is why most callbacks
	 * check it first.
	 */
	private WebView webView;

	public BrowserWidgetLayout(Context context)
	{
		super(context);
		initLayout();
	}

	public BrowserWidgetLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLayout();
	}

	public BrowserWidgetLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initLayout();
	}

    /**
     * Null until setWidgetInstance runs, so onConnectionAvailableChanged checks it before
     * forwarding.
     */
    private WidgetCache widgetcache;

	@Override
	public void setWidgetInstance(WidgetInstance instance)
	{
		super.setWidgetInstance(instance);
        // Uses webView directly, so this must run before onDestroy has nulled it.
        widgetcache = instance.getWidgetInfo().createWidgetCache(getContext(), webView);
        webView.setWebViewClient(new MyWebViewClient(widgetcache));

        // The connection state may have changed before the cache existed, so the stored value is
        // pushed now to bring the cache in line.
        widgetcache.setOnlineState(connection_available);

        // optString returns an empty string for a missing key, so both a missing and an empty url
        // lead to the prompt.
        String url = instance.getData().optString("url");
		if (url.contentEquals("") == false)
		{
            loadURL(url);
        }
		else
		{
			launchURLPrompt();
		}
	}

    /**
     * Defaults to false, so a new cache starts offline until onConnectionAvailableChanged reports
     * otherwise.
     */
    private boolean connection_available = false;

	@Override
	public void onLayoutEditing()
	{
		super.onLayoutEditing();

		// A synthetic ACTION_CANCEL, with a down time 250 ms in the past and far-off coordinates
		// 9999,9999, makes the WebView drop any touch gesture in progress when layout editing
		// begins.
		MotionEvent mv = MotionEvent.obtain(SystemClock.uptimeMillis() - 250, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 9999, 9999, 0);

		webView.onTouchEvent(mv);
	}

	@Override
	public void onRefreshWidget()
	{
		if (webView != null)
			webView.reload();
	}

	@Override
	public void onExecuteTitleBarAction()
	{
		if (webView != null)
			webView.scrollTo(0, 0);
	}

	@Override
	public void onClearMemory()
	{
		super.onClearMemory();
		if (webView != null)
			webView.freeMemory();
	}

	@Override
	protected void onDestroy(boolean permanently)
	{
		if (webView != null)
		{
			// The WebView is taken out of the view hierarchy before destroy, and clearCache(true)
			// also deletes the cached files on disk.
			removeView(webView);

			webView.clearCache(true);

			webView.freeMemory();

			webView.destroy();
		}
		// Nulling the field makes every later null check skip the destroyed WebView.
		webView = null;

		super.onDestroy(permanently);
	}

	private void initLayout()
	{
		// JavaScript is enabled while the app cache and the HTTP cache (LOAD_NO_CACHE) are both
		// disabled, so no page data is kept by these WebView caches. Drawing caches and fading
		// edges are turned off as well.
		webView = new WebView(getContext());

		webView.setDrawingCacheEnabled(false);
		webView.setPersistentDrawingCache(WebView.PERSISTENT_NO_CACHE);
		webView.setLayoutParams(LayoutParamUtils.matchParent());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setHorizontalFadingEdgeEnabled(false);
		webView.setVerticalFadingEdgeEnabled(false);
		addView(webView);
	}

	@Override
	public void clearView()
	{
		if (webView != null)
			webView.clearView();
	}

	@Override
	protected void onConnectionAvailableChanged(boolean value)
	{
        connection_available = value;
		if (widgetcache != null)
			widgetcache.setOnlineState(value);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume(boolean from_activity)
	{
		super.onResume(from_activity);
	}

	@Override
	public void onLayoutEditingComplete(long animationDuration)
	{
		super.onLayoutEditingComplete(animationDuration);
	}

	private void launchURLPrompt()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle(Resources.getString(getContext(), R.string.launch_url_title));
		alert.setMessage(Resources.getString(getContext(), R.string.launch_url_message));

		final EditText input = new EditText(getContext());
		input.setText("http://");
		alert.setView(input);

		alert.setPositiveButton(Resources.getString(getContext(), R.string.add), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = input.getText().toString();

				loadURL(value);
			}
		});

		alert.setNegativeButton(Resources.getString(getContext(), R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				requestRemove();
			}
		});

		alert.show();
	}

	private void loadURL(String url)
	{
		// The URL is stored through setData so it is persisted with the instance; if put or
		// setData throws, the trace is printed and the page still loads.
		JSONObject data = getWidgetInstance().getData();
		try
		{
			data.put("url", url);
			getWidgetInstance().setData(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		webView.loadUrl(url);
	}


    /**
     * Each override only calls super, so request interception and page events behave exactly as in
     * WidgetCacheWebViewClient.
     */
    private class MyWebViewClient extends WidgetCacheWebViewClient
    {

        public MyWebViewClient(WidgetCache widget) {
            super(widget);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view,url,favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

}
