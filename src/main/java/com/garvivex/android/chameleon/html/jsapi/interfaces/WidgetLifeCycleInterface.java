/*
 * Carries widget lifecycle events between the host and the page's JavaScript. The static senders
 * load a javascript: URL that calls the matching window.chameleon.settings hook only when the page
 * has defined it. The instance methods either read state from the adapter or post a shared
 * Runnable to jshandler, so the adapter is called on the handler's thread. onLayout merges bursts
 * of size changes by storing the latest values in fields and re-posting one delayed Runnable, so
 * only the last call within 100 ms reaches the page. destroy cancels pending Runnables before
 * dropping the handler.
 */
package com.garvivex.android.chameleon.html.jsapi.interfaces;

import android.content.res.Configuration;
import android.webkit.WebView;

import com.garvivex.android.chameleon.html.view.ChameleonHTMLWidgetWebView;
import com.garvivex.android.chameleon.model.WidgetInstance;

public class WidgetLifeCycleInterface extends ChameleonJSAPIInterface {
    public static final String APINAME = "Chameleon.Widget.LifeCycle";
    /**
     * Holds the manualinit flag from the most recent widgetInit call; it stays false until the
     * page calls widgetInit.
     */
    private boolean manualinit = false;
    /**
     * Becomes true on the first widgetInit call and is never reset.
     */
    private boolean has_recieved_widgetinit_call = false;
    
    /**
     * Defines the expected api for an application that wants to use the widget lifecycle interface. 
     */
    public interface InterfaceAdapter extends ChameleonJSAPIInterface.InterfaceAdapter {
        public boolean jsapi_isPaused();
        public boolean jsapi_getConnectionAvailable();
        public boolean jsapi_isInLayoutMode();
        public void jsapi_forceRefresh();
        public void jsapi_requestWidgetInitialize();
        void jsapi_updateForSave();
        WidgetInstance jsapi_getWidgetInstance();
    }
    
    public WidgetLifeCycleInterface(final ChameleonJSAPIInterface.InterfaceAdapter application_adapter,WebView webview) {
        super(application_adapter,webview,APINAME);
    }
    
    /**
     * Casts the adapter to a widget lifecycle interface adapter. 
     * @return Null if cast fails, otherwise the InterfaceAdapter
     */
    private InterfaceAdapter getAdapter() {
        InterfaceAdapter r = null;
        // instanceof is false for null, so a missing adapter and an adapter of another type both
        // give null.
        if(application_adapter instanceof InterfaceAdapter) r = (InterfaceAdapter)application_adapter;
        return r;
    }
    
    @Override
    public void destroy() {
        // Removes every Runnable this class posts, so none of them can run after teardown.
        jshandler.removeCallbacks(delay_onlayout_runnable);
        jshandler.removeCallbacks(dispatch_widget_initialize_request_runnable);
        jshandler.removeCallbacks(force_refresh_runnable);
        // After this line, refresh(true) and onLayout would throw NullPointerException; only
        // initialize checks for a null handler.
        jshandler = null;
        super.destroy();
    }
    /**
     * Records the page's init mode, which the host reads back through hasRecievedWidgetInit and
     * useManualInit.
     */
    public void widgetInit(boolean manualinit) {
        this.manualinit = manualinit;
        has_recieved_widgetinit_call = true;
    }
    
    public boolean hasRecievedWidgetInit() {
        return has_recieved_widgetinit_call;
    }
    
    public boolean useManualInit() {
        return manualinit;
    }
    
    private Runnable dispatch_widget_initialize_request_runnable = new Runnable() {
        @Override 
        public void run() {
            InterfaceAdapter adapter = getAdapter();
            if(adapter!=null) adapter.jsapi_requestWidgetInitialize();
        }
    };
    
    public void initialize() {
        // Clears the web view's lifecycle initialization timeout first, but only when the view is
        // a ChameleonHTMLWidgetWebView.
        if(webview instanceof ChameleonHTMLWidgetWebView) 
            ((ChameleonHTMLWidgetWebView)webview).clearLifecycleInitializationTimeout();
        // With both null checks, a call after destroy does nothing instead of throwing; otherwise
        // the adapter's initialize request runs on the handler's thread.
        if(jshandler!=null) if(dispatch_widget_initialize_request_runnable!=null) jshandler.post(dispatch_widget_initialize_request_runnable);
    }
    
    private static String buildLifeCycleCallString(String methodname) {
        return buildLifeCycleCallString(methodname,"");
    }
    
    private static String buildLifeCycleCallString(String methodname,String args) {
        // For example, methodname onConnectionAvailableChanged with args true yields a guarded
        // statement that ends in window.chameleon.settings.onConnectionAvailableChanged(true);, so
        // a page without that hook ignores it. args is inserted without escaping, so it must
        // already be valid JavaScript.
        String func = 
            "javascript:" +
            "if((window.chameleon!=null) && (window.chameleon.settings!=null) && (typeof window.chameleon.settings."+methodname+" != 'undefined'))" +
            "window.chameleon.settings."+methodname+"("+args+");";
        return func;
    }
    
    public static void onDestroy(WebView webview) {
        try {
            // Any exception from loadUrl is printed and swallowed so the caller can go on; the
            // other senders do the same, except onLoad.
            webview.loadUrl(buildLifeCycleCallString("onDestroy"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onCreate(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onCreate"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Empty body, so no onStart hook ever reaches the page.
     */
    public static void onStart(WebView webview) {
    }
    
    public static void onStop(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onStop"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onPause(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onPause"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onResumeImmediate(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onResumeImmediate"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onResume(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onResume"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onLoad(WebView webview) {
        // Unlike the other senders, this has no try block, so exceptions from loadUrl reach the
        // caller.
        webview.loadUrl(buildLifeCycleCallString("onLoad"));
    }
    
    public static void onConnectionAvailableChanged(WebView webview,boolean value) {
        // The boolean becomes the bare JavaScript literal true or false inside the call.
        String value_str = "false";
        if(value) value_str = "true";
        try {
            webview.loadUrl(buildLifeCycleCallString("onConnectionAvailableChanged",value_str));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean connectionIsAvailable() {
        InterfaceAdapter adapter = getAdapter();
        if(adapter!=null) return adapter.jsapi_getConnectionAvailable();
        // With no lifecycle adapter, the connection is reported as available; isInLayoutMode below
        // reports false in the same case.
        return true;
    }
    
    public boolean isInLayoutMode() {
        InterfaceAdapter adapter = getAdapter();
        if(adapter!=null) return adapter.jsapi_isInLayoutMode();
        return false;
    }
    
    public static void onLayoutEditStart(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onLayoutEditStart"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onLayoutEditComplete(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onLayoutEditComplete"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onLayoutModeStart(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onLayoutModeStart"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onLayoutModeComplete(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onLayoutModeComplete"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onRefresh(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onRefresh"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onAction(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onAction"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onScrollTop(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onScrollTop"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onScrollElsewhere(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onScrollElsewhere"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onConfigure(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onConfigure"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private Runnable force_refresh_runnable = new Runnable() {
        @Override 
        public void run() {
            InterfaceAdapter adapter = getAdapter();
            if(adapter!=null) adapter.jsapi_forceRefresh();
        }
     };
    
    public void refresh(boolean force) {
        if(force) {
            // Only a forced refresh posts anything, so refresh(false) does nothing.
            jshandler.post(force_refresh_runnable);
        }
    }
    
    public static void onTitleBar(WebView webview) {
        try {
            webview.loadUrl(buildLifeCycleCallString("onTitleBar"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Empty body, so no locale hook is sent to the page.
     */
    public static void onLocaleChanged(WebView webview) {
    }
    
    /**
     * These pending_onlayout fields hold the values from the latest onLayout call;
     * delay_onlayout_runnable reads them when it fires.
     */
    private int pending_onlayout_width = 0;
    private int pending_onlayout_height = 0;
    private int pending_onlayout_grid_width = 0;
    private int pending_onlayout_grid_height = 0;
    private String pending_onlayout_orientation = "";
    /**
     * True while a delayed onLayout send is queued; the Runnable clears it only when it reaches
     * loadUrl with a non-null webview.
     */
    private boolean pending_layout = false;
    
    private Runnable delay_onlayout_runnable = new Runnable() {
        @Override
        public void run() {
            // Builds the body of an object literal. For example, 320 by 240 pixels on a 2 by 1
            // grid in portrait gives
            // width:320,height:240,grid_width:2,grid_height:1,orientation:'portrait', with a
            // trailing comma.
            String options_str = "";
            options_str+="width:"+pending_onlayout_width+",";
            options_str+="height:"+pending_onlayout_height+",";
            options_str+="grid_width:"+pending_onlayout_grid_width+",";
            options_str+="grid_height:"+pending_onlayout_grid_height+",";
            options_str+="orientation:'"+pending_onlayout_orientation+"',";
            // This is the inherited webview field, not the parameter passed to onLayout; when it
            // is null, nothing is sent and pending_layout stays true.
            if(webview!=null) {
                String func = 
                    "javascript:" +
                    "if((window.chameleon!=null) && (window.chameleon.settings!=null) && (typeof window.chameleon.settings.onLayout != 'undefined'))" +
                    "window.chameleon.settings.onLayout({"+options_str+"});";
                try {
                    webview.loadUrl(func);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                pending_layout = false;
            }
        }
    };
    
    public void onLayout(WebView webview,int width,int height) {
        InterfaceAdapter adapter = getAdapter();
        // Cancels the queued send so only the newest values go out. For example, calls at 0 ms and
        // 60 ms produce a single onLayout at about 160 ms, carrying the second call's sizes.
        if(pending_layout) jshandler.removeCallbacks(delay_onlayout_runnable);
        // The adapter and its widget instance must be non-null here; the grid size comes from the
        // instance's layout, fetched once for width and once for height.
        pending_onlayout_grid_width = adapter.jsapi_getWidgetInstance().getLayout().width;
        pending_onlayout_grid_height = adapter.jsapi_getWidgetInstance().getLayout().height;
        // Orientation is read from the passed view's configuration; any value other than landscape
        // is reported as portrait.
        if(webview.getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            pending_onlayout_orientation = "landscape";
        } else {
            pending_onlayout_orientation = "portrait";
        }
        pending_onlayout_width = width;
        pending_onlayout_height = height;
        // Coalesce rapid layout changes into a single onLayout call
        jshandler.postDelayed(delay_onlayout_runnable,100);
        // Set after posting so the next onLayout knows there is a queued send to cancel.
        pending_layout = true;
    }
}
