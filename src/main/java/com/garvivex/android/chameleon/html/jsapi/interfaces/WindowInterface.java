package com.garvivex.android.chameleon.html.jsapi.interfaces;

import android.webkit.WebView;

import com.garvivex.android.chameleon.html.jsapi.WidgetJSAPI;
import com.garvivex.android.chameleon.oauth.OAuthOptions;

/**
 * Interface to the <b>Window</b> js api.
 */
public class WindowInterface extends ChameleonJSAPIInterface  {
    public static final String TAG = "ChameleonDebug.ChameleonInfoInterface";
    public static final String APINAME = "Chameleon.Window";
    
    /**
     * Kept apart from application_adapter. It receives the close request, while
     * application_adapter receives the message.
     */
    private ChameleonJSAPIInterface.InterfaceAdapter window;
    
    /**
     * Defines the expected api for a window that wants to use the window interface.
     */
    public interface InterfaceAdapter extends ChameleonJSAPIInterface.InterfaceAdapter {
    	void jsapi_onOauth(OAuthOptions options);
        void jsapi_closeWindow();
    }
    
    /**
     * Constructor. Builds the window interface for use in a webview.
     * @param window The window adapter
     * @param application_adapter The application adapter
     * @param webview The webview.
     */
    public WindowInterface(final ChameleonJSAPIInterface.InterfaceAdapter window,final ChameleonJSAPIInterface.InterfaceAdapter application_adapter,WebView webview) {
        super(application_adapter,webview,APINAME);
        this.window = window;
    }
    
    /**
     * Casts the adapter to a widget js api adapter. 
     * @return Null if cast fails, otherwise the WidgetJSAPIAdapter
     */
    private WidgetJSAPI.WidgetJSAPIAdapter getWidgetAdapter() {
        WidgetJSAPI.WidgetJSAPIAdapter r = null;
        if(application_adapter instanceof WidgetJSAPI.WidgetJSAPIAdapter) r = (WidgetJSAPI.WidgetJSAPIAdapter)application_adapter;
        return r;
    }
    
    /**
     * Casts the window to a window interface adapter. 
     * @return Null if cast fails, otherwise the InterfaceAdapter
     */
    private InterfaceAdapter getWindowAdapter() {
        InterfaceAdapter r = null;
        if(window instanceof InterfaceAdapter) r = (InterfaceAdapter)window;
        return r;
    }
    
    /**
     * Closes the page
     */
    public void closeWindow(final boolean success,final String jsondata) {
    	final boolean send_success = success;
    	final String send_json = jsondata;
    	if(window!=null) {
        	Runnable js_thread_bridge = new Runnable() {
                @Override
                public void run() {
                	getWidgetAdapter().jsapi_sendJSONMessageFromWindowOnClose(send_success, send_json);
                    getWindowAdapter().jsapi_closeWindow();
                }
            };
            jshandler.post(js_thread_bridge);
    	}
    }
}
