/*
 * Hosts web content in an overlay window: a WebView subclass that turns on JavaScript, turns off
 * caching and the drawing cache, uses a software layer and handles page dialogs itself.
 * Page-finished events flow from whichever WebViewClient is installed, through
 * windowShouldHandlePageFinished, to dispatchOnPageFinished and then to an optional Listener. URL
 * loads are decided by windowShouldOverrideUrlLoading, which subclasses can override. Setting a
 * primary adapter may swap in a cache-backed client built from the adapter's widget info, and the
 * same adapter supplies the title for alert and location dialogs. destroy releases caches and
 * clears the adapter and listener.
 */
package com.garvivex.android.chameleon.views.window;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvivex.android.chameleon.html.jsapi.interfaces.ChameleonJSAPIInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.DataInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.InfoInterface;
import com.garvivex.android.chameleon.webcache.WidgetCache;
import com.garvivex.android.chameleon.webcache.WidgetCacheWebViewClient;
import com.garvivex.android.utils.LayoutParamUtils;

public class OverlayWindowWebView extends WebView {

    public static final String TAG = "ChameleonDebug.OverlayWindowWebView";

    /**
     * Context the dialogs are built on; it can differ from getContext() because the one-argument
     * constructor hands WebView the application context.
     */
    private Context activityContext = null;
    /**
     * Source of widget info for dialog titles and the cache client; null until setPrimaryAdapter
     * is called and again after destroy.
     */
    private ChameleonJSAPIInterface.InterfaceAdapter primary_adapter = null;

    /**
     * Receives page-finished events; destroy sets it to null, so later events are dropped.
     */
    protected Listener listener;
    public void setListener(Listener l){listener = l;}
    /**
     * Reached through windowShouldHandlePageFinished from either client; does nothing when no
     * listener is set.
     */
    protected void dispatchOnPageFinished(String url){
        if(listener != null){
            listener.onPageFinished(OverlayWindowWebView.this, url);
        }
    }

    /**
     * The WebView is built on the application context. The passed context is kept separately
     * because the dialogs need it. Every constructor sets activityContext.
     */
    public OverlayWindowWebView(Context context) {
        super(context.getApplicationContext());
        activityContext = context;
        init();
    }

    /**
     * Unlike the one-argument form, this passes the given context straight to WebView.
     */
    public OverlayWindowWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activityContext = context;
        init();
    }

    public OverlayWindowWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activityContext = context;
        init();
    }

    public OverlayWindowWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        activityContext = context;
        init();
    }

    /**
     * Stores the adapter and, unless it reports dev mode, replaces the default client with a
     * cache-backed one built from the widget info for getContext(). In dev mode, or for other
     * adapter types, the client set in init stays. Each call outside dev mode installs a new cache
     * client.
     */
    public void setPrimaryAdapter(ChameleonJSAPIInterface.InterfaceAdapter primary_adapter){
        this.primary_adapter = primary_adapter;

        if(this.primary_adapter instanceof InfoInterface.InterfaceAdapter){
            DataInterface.InterfaceAdapter data_primary_adapter = (DataInterface.InterfaceAdapter) this.primary_adapter;
            if(!data_primary_adapter.jsapi_IsDevMode()){
                Context context = getContext();

                WidgetCache widgetCache = data_primary_adapter.jsapi_getWidgetInstance().getWidgetInfo().createWidgetCache(context, this);
                applyWidgetCache(widgetCache);
            }
        }
    }

    /**
     * Fully transparent ARGB value; init applies it, and subclasses may override it for another
     * background.
     */
    protected int getDefaultBackgroundColor(){
        return 0x00000000;
    }

    /**
     * Runs from each constructor; it installs the default clients, so a later applyWidgetCache
     * call replaces the WebViewClient set here.
     */
    protected void init(){

        setDrawingCacheEnabled(false);
        setWebViewClient(new MyWebViewClient());
        setWebChromeClient(new MyWebChromeClient());

        setPersistentDrawingCache(PERSISTENT_NO_CACHE);

        setLayoutParams(LayoutParamUtils.matchParent());
        getSettings().setJavaScriptEnabled(true);

        // App cache off and LOAD_NO_CACHE together keep WebView from serving stored copies, so
        // content comes from the network unless a cache client supplies it.
        getSettings().setAppCacheEnabled(false);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setBackgroundColor(getDefaultBackgroundColor());

        setHorizontalFadingEdgeEnabled(true);
        setVerticalFadingEdgeEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Shows location prompts and JS alerts as dialogs on activityContext titled by
     * getAlertWidgetTitle; confirm and prompt calls are answered without any dialog.
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With no widget name this gives "Alert:".
            String title = getAlertWidgetTitle() + ":";
            new AlertDialog.Builder(activityContext)
                    .setTitle(title)
                    .setMessage(origin + " would like to use your location.")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Grants this origin for this request only; the third argument
                                    // false means the choice is not retained.
                                    callback.invoke(origin, true, false);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            return true;

        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        }


        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            final JsResult f_result = result;

            String title = getAlertWidgetTitle() + ":";
            new AlertDialog.Builder(activityContext)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    f_result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            // Returning true tells WebView this dialog owns the result; confirm runs only when OK
            // is pressed.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {

            // Answers every confirm() as OK without showing anything, so page code always sees
            // true.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            // Confirms every prompt() at once without a dialog or typed text.
            result.confirm();
            return true;
        }
    }

    /**
     * Default client from init; logs each event and defers to the window hooks.
     */
    public class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            Log.d(OverlayWindowWebView.TAG, "onPageStarted:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(OverlayWindowWebView.TAG, "onPageFinished:" + url);
            windowShouldHandlePageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(OverlayWindowWebView.TAG, "shouldOverrideUrlLoading:" + url);
            return windowShouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Installed by applyWidgetCache; keeps the same window hooks as MyWebViewClient and leaves
     * request interception to WidgetCacheWebViewClient.
     */
    public class OverlayWindowCacheWebViewClient extends WidgetCacheWebViewClient {

        public OverlayWindowCacheWebViewClient(WidgetCache widget){
            super(widget);
        }

        /**
         * These page and URL callbacks replace the superclass versions and do not call them.
         */
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            Log.d("ChameleonDebug.WidgetCacheWebViewClient", "onPageStarted:" + url);
        }

        public void onPageFinished(WebView view, String url) {
            Log.d("ChameleonDebug.WidgetCacheWebViewClient", "onPageFinished:" + url);

            windowShouldHandlePageFinished(view, url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("ChameleonDebug.WidgetCacheWebViewClient", "shouldOverrideUrlLoading:" + url);

            return windowShouldOverrideUrlLoading(view, url);
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url){
            Log.d("ChameleonDebug.WidgetCacheWebViewClient", "shouldInterceptRequest:" + url);
            return super.shouldInterceptRequest(view, url);
        }

    }

    /**
     * Hook for subclasses; returning false lets the WebView load every URL itself.
     */
    protected boolean windowShouldOverrideUrlLoading(WebView view, String url){
        //no intercept
        return false;
    }

    /**
     * Hook for subclasses; both clients ignore the return value. Overrides must call this, or the
     * listener is not notified.
     */
    protected boolean windowShouldHandlePageFinished(WebView view, String url){
        dispatchOnPageFinished(url);
        return false;
    }

    /**
     * Replaces whichever WebViewClient is set, so MyWebViewClient stops receiving events.
     */
    public void applyWidgetCache(WidgetCache widget){
        setWebViewClient(new OverlayWindowCacheWebViewClient(widget));
    }

    /**
     * Uses the widget's name when the adapter exposes a widget with info, otherwise "Alert"; the
     * null checks keep a missing widget from throwing.
     */
    protected String getAlertWidgetTitle(){
        String title = "Alert";

        if(primary_adapter instanceof InfoInterface.InterfaceAdapter){
            DataInterface.InterfaceAdapter data_primary_adapter = (DataInterface.InterfaceAdapter) primary_adapter;
            if(data_primary_adapter.jsapi_getWidgetInstance() != null && data_primary_adapter.jsapi_getWidgetInstance().getWidgetInfo() != null){
                title = data_primary_adapter.jsapi_getWidgetInstance().getWidgetInfo().getName();
            }
        }

        return title;
    }

    /**
     * Caches are released before super.destroy because the WebView must not be used after it; the
     * listener is cleared last.
     */
    @Override
    public void destroy() {
        primary_adapter = null;

        clearCache(true);
        destroyDrawingCache();
        freeMemory();

        super.destroy();

        listener = null;
    }

    public interface Listener{public void onPageFinished(WebView view, String url);}

}
