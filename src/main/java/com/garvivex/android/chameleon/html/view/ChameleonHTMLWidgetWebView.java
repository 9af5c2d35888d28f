/*
 * Hosts an HTML widget in a WebView. It configures the view, loads the widget's page either
 * directly or through a WidgetCache, and drives the widget's JavaScript lifecycle through a
 * WidgetJSAPI. Control enters through loadWidget. When the page finishes loading, the installed
 * WebViewClient calls applyWidgetStartLifeCycle, which fires onLoad and then initializes the
 * widget at once or after a manual-init timeout. setJSAPIAdapter must be called before that point,
 * since the start path reads widget_jsapi. After that, the lifecycle* methods forward host events
 * to the widget only while lifecycle_started is true, and intent responses are queued until the
 * widget has started.
 */
package com.garvivex.android.chameleon.html.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvivex.android.chameleon.html.jsapi.WidgetJSAPI;
import com.garvivex.android.chameleon.html.jsapi.interfaces.WidgetLifeCycleInterface;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.webcache.WidgetCache;
import com.garvivex.android.chameleon.webcache.WidgetCacheWebViewClient;

public class ChameleonHTMLWidgetWebView extends WebView
{
    public static final String TAG = "ChameleonDebug.ChameleonHTMLWidgetWebView";

    /**
     * Milliseconds the handler waits for a widget that uses manual init before initializing it
     * anyway; 10000 gives ten seconds.
     */
    private static final int MANUAL_INITIALIZATION_TIMEOUT = 10000;

    private WidgetJSAPI.WidgetJSAPIAdapter jsapi_adapter;
    /**
     * Kept apart from the view's own context because some constructors give the WebView the
     * application context, while the chrome client's dialogs are built from this one.
     */
    private Context activity_context; //this is the activity context

    //the widget webview client can manage it's own cache or use the WidgetCache
    private boolean use_cache = true; //allow widget to opt-out
    /**
     * Created lazily by getWidgetCache, and it stays null whenever use_cache is false.
     */
    private WidgetCache widget_cache;

    /**
     * Each client is built on first request and then reused, so changing use_cache later does not
     * switch the installed WebViewClient.
     */
    private WebViewClient webviewclient = null;
    private WebChromeClient webchromeclient = null;


    private WidgetJSAPI widget_jsapi;

    /**
     * Set together with lifecycle_started on the first start and never cleared here, so after any
     * start, intent responses are applied at once rather than queued.
     */
    private boolean is_started = false;
    /**
     * Guards every lifecycle* forwarder. loadWidget clears it so the next page finish runs the
     * full start sequence again.
     */
    private boolean lifecycle_started = false;
    private String baseurl = "";
    private String targetpage = "";
    private String guid = "";
    private Handler handler;

    /**
     * Posted by invalidateLalter for a second redraw; destroy removes it along with every other
     * pending handler callback.
     */
    private Runnable delayed_invalidate = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Web View: delayed_invalidate");
            invalidate();
        }
    };
    /**
     * The WebView itself gets the application context, while the passed context is kept for
     * dialogs.
     */
    public ChameleonHTMLWidgetWebView(Context context)
    {
        super(context.getApplicationContext());

        activity_context = context;

        Log.d(TAG,"ChameleonHTMLWidgetWebView()");

        initWebView();
    }

    public ChameleonHTMLWidgetWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        activity_context = context;

        Log.d(TAG,"ChameleonHTMLWidgetWebView()");

        initWebView();
    }

    public ChameleonHTMLWidgetWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        activity_context = context;

        Log.d(TAG, "ChameleonHTMLWidgetWebView()");

        initWebView();
    }

    public ChameleonHTMLWidgetWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing)
    {
        super(context, attrs, defStyle, privateBrowsing);

        activity_context = context;

        Log.d(TAG,"ChameleonHTMLWidgetWebView()");

        initWebView();
    }

    /**
     * use_cache is assigned before initWebView because the WebViewClient is chosen there once,
     * from useWidgetCache.
     */
    public ChameleonHTMLWidgetWebView(Context context, boolean use_cache_in)
    {
        super(context.getApplicationContext());

        use_cache = use_cache_in;

        activity_context = context;

        Log.d(TAG,"ChameleonHTMLWidgetWebView()");

        initWebView();
    }

    /**
     * The handler is created first because later calls post to it. The clients are installed last,
     * and with caching on this creates the WidgetCache now, while guid and baseurl are still empty
     * strings.
     */
    @SuppressWarnings("deprecation")
    protected void initWebView()
    {
        Log.d(TAG, "ChameleonHTMLWidgetWebView.initWebView");

        handler = new android.os.Handler();

        getSettings().setJavaScriptEnabled(true);
        getSettings().setAppCacheEnabled(false);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setGeolocationEnabled(true);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        setWebChromeClient(getWidgetWebChromeClient());
        setWebViewClient(getWidgetWebViewClient());
    }

    @Override
    public void invalidate() {
        Log.d(TAG, "Web View: invalidate");
        super.invalidate();
    }

    @Override
    public void onDraw (Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Redraws now and tries to build the layer, where any exception is only printed. It then
     * schedules one more invalidate after 1000 ms. Removing the pending runnable first means
     * several calls within a second leave a single delayed redraw.
     */
    public void invalidateLalter()
    {
        Log.d(TAG, "Web View: invalidateLalter");
        invalidate();
        try
        {
            buildLayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.removeCallbacks(delayed_invalidate);
        handler.postDelayed(delayed_invalidate, 1000);
    }

    /**
     * Walks up the parent chain and returns the nearest WidgetLayout ancestor, or null if the root
     * is reached without finding one.
     */
    private WidgetLayout getParentWidgetLayout()
    {
        WidgetLayout r = null;

        ViewParent p = getParent();

        while (p !=null)
        {
            if (p!=null && p instanceof WidgetLayout)
            {
                r = (WidgetLayout) p;
                break;
            }

            p = p.getParent();
        }

        return r;
    }

    /**
     * Tears down in order: unbind the JS API, drop all pending callbacks (delayed invalidate and
     * initialization timeout) and the handler, then free memory and clear the cache. Exceptions
     * from that cleanup are printed and do not stop super.destroy.
     */
    @Override
    public void destroy()
    {
        unbindJSAPI();

        if (handler!=null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        jsapi_adapter = null;

        try {
            freeMemory();
            clearCache(true);
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        super.destroy();
    }

    /**
     * Built once. The chrome client receives the activity context so it can show its alert and
     * geolocation dialogs.
     */
    protected WebChromeClient getWidgetWebChromeClient()
    {
        if (webchromeclient==null)
        {
            ChameleonHTMLWebChromeClient chameleon_webchromeclient = new ChameleonHTMLWebChromeClient();
            chameleon_webchromeclient.setActivityContext(activity_context);
            webchromeclient = chameleon_webchromeclient;
        }
        return webchromeclient;
    }

    /**
     * With caching on, the client wraps the WidgetCache so requests go through it; otherwise a
     * plain client is used. Both start the widget lifecycle when a page finishes.
     */
    protected WebViewClient getWidgetWebViewClient()
    {
        if (webviewclient==null)
        {
            if (useWidgetCache())
            {
                webviewclient = new ChameleonHTMLWebViewCacheClient(getWidgetCache());
            } else {
                webviewclient = new ChameleonHTMLWebViewClient();
            }
        }
        return webviewclient;
    }

    protected boolean useWidgetCache()
    {
        return use_cache;
    }

    /**
     * Returns null whenever caching is off, and callers such as getBitmapAssetFromCache check for
     * that.
     */
    protected WidgetCache getWidgetCache()
    {
        if (useWidgetCache())
        {
            if (widget_cache == null)
            {
                widget_cache = createWidgetCache();
            }
        }

        return widget_cache;
    }

    /**
     * The cache copies guid and baseurl when it is created. When it is created from initWebView
     * both are empty, and loadWidget passes the real values to load instead.
     */
    protected WidgetCache createWidgetCache()
    {
        WidgetCache cache = new WidgetCache(getContext());
        cache.guid = guid;
        cache.baseurl = baseurl;
        cache.attachWebView(this);

        return cache;
    }

    /**
     * Unbinds the current API first. A different adapter drops the existing WidgetJSAPI so that
     * bindJSAPI builds a new one, while the same adapter rebinds the existing one. Passing null
     * leaves the view unbound.
     */
    public void setJSAPIAdapter(WidgetJSAPI.WidgetJSAPIAdapter value)
    {
        unbindJSAPI();
        if (value!=jsapi_adapter)
        {
            widget_jsapi = null;
        }
        jsapi_adapter = value;

        if (jsapi_adapter!=null)
        {
            bindJSAPI(jsapi_adapter);
        }
    }

    /**
     * Uses an empty guid and the default page index.html.
     */
    public void loadWidget(String baseurl)
    {
        loadWidget("", baseurl, "index.html");
    }

    public void loadWidget(String guid, String baseurl)
    {
        loadWidget(guid, baseurl, "index.html");
    }


    /**
     * Clears lifecycle_started so the start sequence runs again when this page finishes. Without
     * the cache the URL is built by plain concatenation, so baseurl needs its trailing separator:
     * a base ending in '/w/' plus 'index.html' gives '/w/index.html'.
     */
    public void loadWidget(String guid, String baseurl, String target_page)
    {
        this.guid = guid;
        this.baseurl = baseurl;
        this.targetpage = target_page;

        lifecycle_started = false;

        if (useWidgetCache())
        {
            WidgetCache cache = getWidgetCache();
            cache.load(guid, baseurl, target_page);
        } else {
            loadUrl(baseurl+target_page);
        }
    }

    /**
     * Returns null when caching is off or when the cache has no bitmap for the url.
     */
    public Bitmap getBitmapAssetFromCache(String url)
    {
        Bitmap r = null;
        WidgetCache cache = getWidgetCache();

        if (cache!=null)
        {
            r = cache.getBitmapAsset(url);
        }

        return r;
    }

    /**
     * Before the widget has started, the response is queued and later run by lifecycleResume;
     * after the start it is applied directly. Without a bound JS API nothing happens, and true is
     * returned in every case.
     */
    public boolean applyWidgetIntentResponse(String request_id, String json_data)
    {
        if (widget_jsapi!=null && widget_jsapi.intentinterface!=null)
        {
            if (is_started)
            {
                widget_jsapi.intentinterface.applyWidgetIntentResponse(request_id, json_data);
            } else {
               widget_jsapi.intentinterface.queueWidgetIntentResponse(request_id, json_data);
            }
        }
        return true;
    }

    public void sendJSONMessageFromWindowOnClose(boolean success, String json)
    {
        widget_jsapi.sendJSONMessageFromWindowOnClose(success, json);
    }

    /**
     * Fires only when the top edge is crossed: oldt 40 to t 0 gives scroll-top, 0 to 5 gives
     * scroll-elsewhere, and 5 to 30 fires nothing.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (t==0 && oldt!=0)
        {
            lifecycleScrollTop();
        } else if (t!=0 && oldt==0){
            lifecycleScrollElsewhere();
        }
    }

    /**
     * Reuses an existing WidgetJSAPI, so setJSAPIAdapter must null it first when the adapter
     * changes.
     */
    protected void bindJSAPI(WidgetJSAPI.WidgetJSAPIAdapter adapter)
    {
        if (widget_jsapi==null)
        {
            widget_jsapi = new WidgetJSAPI(adapter, this);
        }
        widget_jsapi.bind();
    }

    protected void unbindJSAPI()
    {
        if (widget_jsapi!=null)
        {
            widget_jsapi.unbind();
        }
    }

    /**
     * Both WebViewClients call this on every page finish. The first time after loadWidget it marks
     * the widget started and fires onLoad. It then either initializes now or, for manual-init
     * widgets, arms a timeout that initializes them if they never do. Later finishes only fire
     * onLoad again.
     */
    protected void applyWidgetStartLifeCycle()
    {
        if (!lifecycle_started)
        {
            lifecycle_started = true;
            is_started = true;

            lifecycleLoad();

            if (!widget_jsapi.lifecycleinterface.useManualInit())
            {
                requestLifecycleInitialize();
            } else {
                applyLifecycleInitializationTimeout();
            }
        } else {
            lifecycleLoad();
        }
    }

    /**
     * Cancels any pending timeout before initializing, so a timeout armed earlier does not
     * initialize a second time after this call.
     */
    protected void requestLifecycleInitialize()
    {
        if (widget_jsapi != null)
        {
            clearLifecycleInitializationTimeout();
            widget_jsapi.lifecycleinterface.initialize();
        }
    }

    /**
     * Clearing first replaces a pending timeout instead of adding a second one.
     */
    protected void applyLifecycleInitializationTimeout()
    {
        clearLifecycleInitializationTimeout();
        handler.postDelayed(initialization_timeout_runnable, MANUAL_INITIALIZATION_TIMEOUT);
    }

    /**
     * Skips the removal when destroy has already dropped the handler.
     */
    public void clearLifecycleInitializationTimeout()
    {
        if (handler!=null)
        {
            handler.removeCallbacks(initialization_timeout_runnable);
        }
    }

    private Runnable initialization_timeout_runnable = new Runnable()
    {
        public void run()
        {
            requestLifecycleInitialize();
        }
    };

    public boolean isLifecycleStarted()
    {
        return lifecycle_started;
    }

    /**
     * Logs the adapter's paused state, so jsapi_adapter must already be set when this runs.
     */
    public void lifecycleLoad()
    {
        Log.d(TAG,"ChameleonHTMLWidgetWebView.lifecycleLoad: paused? " + jsapi_adapter.jsapi_isPaused());
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onLoad(this);
        }
    }

    public void lifecycleResumeImmediate()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onResumeImmediate(this);
        }
    }

    /**
     * After onResume, runs any intent responses that applyWidgetIntentResponse queued.
     */
    public void lifecycleResume()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onResume(this);

            if (widget_jsapi!=null)
            {
                widget_jsapi.intentinterface.executeWidgetIntentQueue();
            }
        }
    }

    public void lifecyclePause()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onPause(this);
        }
    }

    public void lifecycleRefresh()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onRefresh(this);
        }
    }

    public void lifecycleAction()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onAction(this);
        }
    }

    /**
     * Unlike the other forwarders, this goes through the bound WidgetJSAPI's lifecycle interface
     * and passes the widget size.
     */
    @SuppressLint("WrongCall")
    public void lifecycleLayout(int widget_width, int widget_height)
    {
        if (lifecycle_started)
        {
            widget_jsapi.lifecycleinterface.onLayout(this, widget_width, widget_height);
        }
    }

    public void lifecycleLayoutModeStart()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onLayoutModeStart(this);
        }
    }

    public void lifecycleLayoutModeComplete()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onLayoutModeComplete(this);
        }
    }

    public void lifecycleLayoutEditStart()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onLayoutEditStart(this);
        }
    }

    public void lifecycleLayoutEditComplete()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onLayoutEditComplete(this);
        }
    }

    public void lifecycleConfigureWidget()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onConfigure(this);
        }
    }

    public void lifecycleTitleBarAction()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onTitleBar(this);
        }
    }

    public void lifecycleScrollTop()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onScrollTop(this);
        }
    }

    public void lifecycleScrollElsewhere()
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onScrollElsewhere(this);
        }
    }

    public void lifecycleConnectionAvailableChanged(boolean available)
    {
        if (lifecycle_started)
        {
            WidgetLifeCycleInterface.onConnectionAvailableChanged(this, available);
        }
    }

    /**
     * Handles geolocation prompts and JavaScript dialogs for the widget, building its dialogs from
     * the context given to setActivityContext.
     */
    protected class ChameleonHTMLWebChromeClient extends WebChromeClient
    {
        private Context activity_context;

        public void setActivityContext(Context context)
        {
            activity_context = context;
        }

        /**
         * Grants access without asking when the requesting origin equals the origin of the
         * widget's baseurl; otherwise it asks the user. The dialog cannot be cancelled, so one of
         * its two buttons always answers the callback, and neither answer is retained.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            String widget_origin = originOf(baseurl);
            String request_origin = originOf(origin);

            if (widget_origin != null && widget_origin.equals(request_origin))
            {
                callback.invoke(origin, true, false);
                return;
            }

            new AlertDialog.Builder(activity_context)
                    .setTitle(origin)
                    .setMessage("Allow this page to access your location?")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    callback.invoke(origin, true, false);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    callback.invoke(origin, false, false);
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
        }

        private String originOf(String url)
        {
            if (url == null || url.length() == 0)
            {
                return null;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null)
            {
                return null;
            }
            String host = uri.getHost();
            int port = uri.getPort();
            return scheme.toLowerCase() + "://" + (host == null ? "" : host.toLowerCase()) + (port != -1 ? ":" + port : "");
        }

        /**
         * Shows the message under the adapter's widget title plus a colon, and confirms only when
         * OK is pressed. Returning true tells the WebView the alert is handled here.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            final JsResult f_result = result;
            String title = jsapi_adapter.jsapi_getAlertWidgetTitle()+":";

            new AlertDialog.Builder(activity_context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    f_result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        /**
         * Confirm and prompt dialogs are both answered with confirm at once, with no UI shown.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
        {
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
        {
            result.confirm();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            // Returning false leaves console messages to the WebView's default handling.
            return false;
        }
    }

    /**
     * Used when caching is off. A locally intercepted response takes precedence over the default
     * one, and a finished page starts the widget lifecycle.
     */
    private class ChameleonHTMLWebViewClient extends WebViewClient
    {
        public ChameleonHTMLWebViewClient()
        {
            super();
        }

        public WebResourceResponse shouldInterceptRequest(WebView view,String url)
        {
            WebResourceResponse local_response = interceptLocalRequest(view, url);

            if (local_response == null)
            {
                local_response = super.shouldInterceptRequest(view, url);
            }

            return local_response;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            applyWidgetStartLifeCycle();
        }

    }

    /**
     * Same hooks as the plain client, except that requests not served locally fall through to the
     * WidgetCache-backed client.
     */
    private class ChameleonHTMLWebViewCacheClient extends WidgetCacheWebViewClient
    {
        public ChameleonHTMLWebViewCacheClient(WidgetCache widget)
        {
            super(widget);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,String url)
        {
            WebResourceResponse local_response = interceptLocalRequest(view, url);

            if (local_response==null)
            {
                local_response = super.shouldInterceptRequest(view, url);
            }

            return local_response;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }



        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            applyWidgetStartLifeCycle();
        }

    }

    private WebResourceResponse interceptLocalRequest(WebView view, String url)
    {
        //hook for serving requests locally; returning null defers to the regular client
        return null;
    }
}
