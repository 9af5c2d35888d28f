/*
 * Manages the seven JavaScript bridge objects for an HTML widget's web view, all backed by one
 * adapter. bind destroys any earlier set and builds a fresh one typed "widget". unbind detaches
 * all seven but keeps the objects, and destroy tears them down for good.
 * sendJSONMessageFromWindowOnClose passes a window's closing result on to the widget's UI
 * interface, so it needs a bound or previously bound instance.
 */
package com.garvivex.android.chameleon.html.jsapi;

import android.webkit.WebView;

import com.garvivex.android.chameleon.html.jsapi.interfaces.DataInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.InfoInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.IntentInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.LocationInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.RenderInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.UIInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.WidgetLifeCycleInterface;
import com.garvivex.android.chameleon.html.view.ChameleonHTMLWidgetWebView;

public class WidgetJSAPI {

    static public final String TAG = "ChameleonDebug.WidgetJSAPI";

    /**
     * A single adapter type that lets one object serve the UI, lifecycle, render, data, intent and
     * info interfaces.
     */
    public static interface WidgetJSAPIAdapter extends UIInterface.InterfaceAdapter, WidgetLifeCycleInterface.InterfaceAdapter, RenderInterface.InterfaceAdapter, DataInterface.InterfaceAdapter, IntentInterface.InterfaceAdapter, InfoInterface.InterfaceAdapter{}

    public InfoInterface infointerface;
    public RenderInterface renderinterface;
    public WidgetLifeCycleInterface lifecycleinterface;
    public UIInterface uiinterface;
    public DataInterface datainterface;
    public IntentInterface intentinterface;
    public LocationInterface locationinterface;
    /**
     * The field is typed as a plain WebView, but the constructor accepts only the widget web view
     * subclass.
     */
    protected WebView webview;
    private WidgetJSAPIAdapter adapter;
    private boolean isbound = false;

    public WidgetJSAPI(WidgetJSAPIAdapter adapter, ChameleonHTMLWidgetWebView webview){
        this.adapter = adapter;
        this.webview = webview;
    }

    /**
     * Calls destroy on all seven without null checks, so bind() must have run at least once. The
     * adapter is cleared, so the instance should not be bound again afterwards.
     */
    public void destroy(){

        infointerface.destroy();
        infointerface = null;

        renderinterface.destroy();
        renderinterface = null;

        lifecycleinterface.destroy();
        lifecycleinterface = null;

        uiinterface.destroy();
        uiinterface = null;

        datainterface.destroy();
        datainterface = null;

        intentinterface.destroy();
        intentinterface = null;

        locationinterface.destroy();
        locationinterface = null;

        adapter = null;
    }

    public boolean isBound(){
        return isbound;
    }

    /**
     * Each interface survives unbind() and is destroyed and created anew on rebinding, so its JS
     * name is registered again. The "widget" type marks these as widget APIs, not window APIs.
     */
    public void bind(){
        if(!isBound()) {
            if (infointerface != null) {
                infointerface.destroy();
            }
            infointerface = new InfoInterface(adapter, webview);
            infointerface.setType("widget");
            if(intentinterface != null){
                intentinterface.destroy();
            }
            intentinterface = new IntentInterface(adapter, webview);
            if(lifecycleinterface != null){
                lifecycleinterface.destroy();
            }
            lifecycleinterface = new WidgetLifeCycleInterface(adapter, webview);
            if(renderinterface != null){
                renderinterface.destroy();
            }
            renderinterface = new RenderInterface(adapter,webview);
            if(locationinterface != null){
                locationinterface.destroy();
            }
            locationinterface = new LocationInterface(adapter, webview);
            if(uiinterface != null){
                uiinterface.destroy();
            }
            uiinterface = new UIInterface(adapter,webview);
            if(datainterface != null){
                datainterface.destroy();
            }
            datainterface = new DataInterface(adapter, webview);

            // The flag is raised only after all seven are assigned, which is what lets unbind()
            // and destroy() call them without checks.
            isbound = true;
        }
    }

    /**
     * The objects are kept after unbinding. The next bind() destroys and replaces them rather than
     * reusing them.
     */
    public void unbind(){
        if(isBound()) {
            infointerface.unbind();
            renderinterface.unbind();
            lifecycleinterface.unbind();
            uiinterface.unbind();
            datainterface.unbind();
            intentinterface.unbind();
            locationinterface.unbind();
            isbound = false;
        }
    }

    public void sendJSONMessageFromWindowOnClose(boolean success, String data){
        // uiinterface is null before the first bind() and after destroy(), so this is valid only
        // between them.
        uiinterface.sendJSONMessageFromWindowOnClose(success,data);
    }

}
