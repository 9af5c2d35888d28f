/*
 * Base class for objects that WebView pages call as named JavaScript globals. The constructor
 * registers the instance under api_name, unbind removes that name, and destroy drops the handler
 * and the adapter. Subclasses cast the shared adapter to their own nested adapter interfaces.
 */
package com.garvivex.android.chameleon.html.jsapi.interfaces;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

public class ChameleonJSAPIInterface {
    protected WebView webview;
    /**
     * Bound to the Looper of the thread that constructs the object, so work posted here runs on
     * that thread. destroy sets it to null, after which posts are skipped.
     */
    protected Handler jshandler = new Handler();
    protected InterfaceAdapter application_adapter;
    private String api_name = "";

    public ChameleonJSAPIInterface(InterfaceAdapter app_adapter, WebView view, String api_name)
    {
        this.application_adapter = app_adapter;
        this.webview = view;
        this.api_name = api_name;

        view.addJavascriptInterface(this, api_name);
    }

    public void unbind() {
        webview.removeJavascriptInterface(api_name);
    }

    public void destroy() {
        jshandler = null;
        application_adapter = null;
    }

    public static interface InterfaceAdapter {
        public Context getContext();
    }
}
