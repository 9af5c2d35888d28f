/*
 * Manages the JavaScript bridge objects for an overlay window's web view. bind creates an info
 * interface typed "window" and a window interface on the window's current WebView, and unbind
 * releases them. Prompt and OAuth requests reach the listener through the dispatch methods, which
 * do nothing while no listener is set.
 */
package com.garvivex.android.chameleon.html.jsapi;

import android.webkit.WebView;

import com.garvivex.android.chameleon.html.jsapi.interfaces.DataInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.InfoInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.UIInterface;
import com.garvivex.android.chameleon.html.jsapi.interfaces.WindowInterface;
import com.garvivex.android.chameleon.oauth.OAuthOptions;
import com.garvivex.android.chameleon.views.window.OverlayWindow;

public class OAuthJSAPI {

    static public final String TAG = "ChameleonDebug.SettingsJSAPI";

    public InfoInterface infoInterface;

    public UIInterface uiInterface;

    private WidgetJSAPI.WidgetJSAPIAdapter widgetlayout;
    private DataInterface dataInterface;
    private WindowInterface windowInterface;

    private OverlayWindow window;
    /**
     * Set only after bind has created both interfaces, so while this is true, infoInterface and
     * windowInterface are non-null.
     */
    private boolean isbound = false;

    public static interface Listener{
        public void onPrompt(OverlayWindow.Options options);

        public void onOauth(OAuthOptions options);
    }

    private Listener listener;

    public void setListener(Listener listener){
        this.listener = listener;
    }

    protected void dispatchOnPrompt(OverlayWindow.Options options){
        if(listener!=null){
            listener.onPrompt(options);
        }
    }
    protected void dispatchOnOauth(OAuthOptions options){
        if(listener != null){
            listener.onOauth(options);
        }
    }

    /**
     * The window is asked for its WebView at bind time, not here, so a rebind picks up whatever
     * view it holds then.
     */
    public OAuthJSAPI(OverlayWindow w, WidgetJSAPI.WidgetJSAPIAdapter widgetlayout){
        this.window = w;
        this.widgetlayout = widgetlayout;
    }

    public boolean isBound(){
        return isbound;
    }

    /**
     * Each interface is created on bind and released on unbind. The isbound flag
     * makes repeated calls do nothing.
     */
    public void bind(){
        if(!isBound()) {
            WebView webview = window.getWebView();
            if (infoInterface == null) {
                infoInterface = new InfoInterface(widgetlayout, webview);
                infoInterface.setType("window");
            }
            if (windowInterface == null) {
                windowInterface = new WindowInterface(window, widgetlayout, webview);
            }
            isbound = true;
        }
    }

    /**
     * Does nothing unless bound. The info and window interfaces are released so that a later
     * bind() creates and registers them again.
     */
    public void unbind(){
        if(isBound()) {
            // These cannot be null here, because bind assigns both before raising the flag.
            infoInterface.unbind();
            windowInterface.unbind();
            infoInterface = null;
            windowInterface = null;
            // bind() never creates a data interface
            if (dataInterface != null) {
                dataInterface.unbind();
            }
            isbound = false;
        }
    }

}
