/*
 * Manages the JavaScript bridge objects for a settings window's web view, built from two adapters.
 * The window adapter backs the window and UI interfaces, and the widget adapter backs the info,
 * data and intent interfaces. bind creates the five objects, and unbind removes four JS names. The
 * UI interface survives unbind and is reused by the next bind, while the other four are rebuilt.
 * destroy only drops references: it leaves the web view, isbound and the registered names
 * untouched.
 */
package com.garvivex.android.chameleon.html.jsapi;

import android.webkit.WebView;

import com.garvivex.android.chameleon.html.jsapi.interfaces.ChameleonJSAPIInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.DataInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.InfoInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.IntentInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.UIInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.WindowInterface;

public class SettingsJSAPI {

    static public final String TAG = "ChameleonDebug.SettingsJSAPI";

    /**
     * A single object implementing every role listed here, so the window side can serve both the
     * window and UI interfaces.
     */
    public static interface SettingsJSAPIAdapter extends UIInterface.PromptInterfaceAdapter,
            UIInterface.LoadingInterfaceAdapter,
            WindowInterface.InterfaceAdapter,
            InfoInterface.InterfaceAdapter,
            DataInterface.InterfaceAdapter,
            IntentInterface.InterfaceAdapter
    {}

    public InfoInterface infoInterface;
    public IntentInterface intentinterface;
    public UIInterface uiInterface;

    private SettingsJSAPIAdapter window_adapter;
    private ChameleonJSAPIInterface.InterfaceAdapter widget_adapter;

    private DataInterface dataInterface;
    private WindowInterface windowInterface;

    private WebView webview;
    private boolean isbound = false;

    public SettingsJSAPI(SettingsJSAPIAdapter window_adapter, ChameleonJSAPIInterface.InterfaceAdapter widget_adapter, WebView webview){
        this.window_adapter = window_adapter;
        this.webview = webview;
        this.widget_adapter = widget_adapter;
    }

    public boolean isBound(){
        return isbound;
    }

    /**
     * If called while bound, isBound() still reports true afterwards, and a later bind() would
     * build interfaces with null adapters.
     */
    public void destroy(){
        window_adapter = null;
        widget_adapter = null;

        infoInterface = null;
        windowInterface = null;
        dataInterface = null;
        uiInterface = null;
        intentinterface = null;
    }

    /**
     * Each interface is created only when missing. The isbound flag keeps repeated calls from
     * rebuilding them.
     */
    public void bind(){
        if(!isBound()) {
            if (infoInterface == null) {
                infoInterface = new InfoInterface(widget_adapter, webview);
                infoInterface.setType("window");
            }
            if (windowInterface == null) {
                windowInterface = new WindowInterface(window_adapter, widget_adapter, webview);
            }
            // Unlike the overlay window's API, this one also exposes data and intent interfaces.
            if(dataInterface == null){
                dataInterface = new DataInterface(widget_adapter, webview);
            }
            if(intentinterface == null){
                intentinterface = new IntentInterface(widget_adapter, webview);
            }
            // The UI interface is not cleared by unbind(), so it is created once per instance
            // unless destroy() has dropped it.
            if(uiInterface == null){
                uiInterface = new UIInterface(window_adapter, webview);
            }
            isbound = true;

        }
    }

    /**
     * Removes the JS names straight from the web view rather than through each interface. The
     * objects whose names were removed are dropped, so a later bind() creates them again.
     */
    public void unbind(){
        if(isBound()) {
            // The web view is set only by the constructor, so this guard covers a null passed in
            // there.
            if (webview != null) {
                webview.removeJavascriptInterface("Chameleon.Widget.Info");
                webview.removeJavascriptInterface("Chameleon.Window");
                webview.removeJavascriptInterface("Chameleon.Widget.Data");
                webview.removeJavascriptInterface("Chameleon.Widget.Intent");
            }
            infoInterface = null;
            windowInterface = null;
            dataInterface = null;
            intentinterface = null;
            isbound = false;
        }
    }

}
