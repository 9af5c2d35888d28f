/*
 * Lets widget JavaScript read and write three stores of JSON text kept by the WidgetInstance that
 * the adapter supplies: per-instance data, shared data and local data by id. Each method first
 * resolves the adapter through getAdapter. If the adapter doesn't implement this class's
 * InterfaceAdapter, getters return their defaults and setters do nothing. In dev mode the shared
 * and local calls also pass the widget's URL; otherwise they use the overloads without it.
 */
package com.garvivex.android.chameleon.html.jsapi.interfaces;

import android.webkit.WebView;

import com.garvivex.android.chameleon.model.WidgetInstance;

public class DataInterface extends ChameleonJSAPIInterface {
    public static final String APINAME = "Chameleon.Widget.Data";
    public static final String TAG = "ChameleonDebug.DataInterface";

    public DataInterface(ChameleonJSAPIInterface.InterfaceAdapter application_adapter, WebView webview) {
        super(application_adapter, webview, APINAME);
    }

    /**
     * Returns null when the adapter given to the constructor lacks the jsapi_ methods, and every
     * caller then treats the call as having no widget.
     */
    private InterfaceAdapter getAdapter()
    {
        InterfaceAdapter result = null;
        if(application_adapter instanceof InterfaceAdapter) {
            result = (InterfaceAdapter) application_adapter;
        }
        return result;
    }

    public String getInstanceData() {
        // Stays empty when there is no adapter or no widget instance.
        String result = "";
        InterfaceAdapter adapter = getAdapter();
        if(adapter != null) {
            WidgetInstance inst = adapter.jsapi_getWidgetInstance();
            if(inst != null) {
                result = adapter.jsapi_getWidgetInstance().getDataAsString();
            }
        }

        return result;
    }
    public void setInstanceData(String json) {
        try {
            InterfaceAdapter adapter = getAdapter();
            if(adapter != null) {
                adapter.jsapi_getWidgetInstance().setData(json);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public String getSharedData() {
        // Shared data defaults to an empty JSON object, unlike the empty strings returned by the
        // instance and local getters.
        String result = "{}";
        InterfaceAdapter adapter = getAdapter();
        if(adapter != null) {
            if(adapter.jsapi_getWidgetInstance() != null) {
                // In dev mode the widget URL from getWidgetInfo goes to the two-argument overload.
                if(adapter.jsapi_IsDevMode()) {
                    result = adapter.jsapi_getWidgetInstance().getSharedDataAsString(adapter.jsapi_getWidgetInstance().getWidgetInfo().getURL());
                } else {
                    result = adapter.jsapi_getWidgetInstance().getSharedDataAsString();
                }
            }
        }
        return result;
    }
    public void setSharedData(String json) {
        try {
            InterfaceAdapter adapter = getAdapter();
            if(adapter != null) {
                // Mirrors getSharedData, so reads and writes in the same mode use the same
                // overload.
                if(adapter.jsapi_IsDevMode()) {
                    adapter.jsapi_getWidgetInstance().setSharedData(adapter.jsapi_getWidgetInstance().getWidgetInfo().getURL(),json);
                } else {
                    adapter.jsapi_getWidgetInstance().setSharedData(json);
                }

            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public String getLocalData(String id) {
        String result = "";
        // Any exception, such as a missing widget instance, is printed and the empty default is
        // returned.
        try {
            InterfaceAdapter adapter = getAdapter();
            if(adapter != null) {
                if (adapter.jsapi_IsDevMode()) {
                    result =  adapter.jsapi_getWidgetInstance().getLocalData(webview.getContext(), id, adapter.jsapi_getWidgetInstance().getWidgetInfo().getURL());
                } else {
                    result = adapter.jsapi_getWidgetInstance().getLocalData(webview.getContext(), id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public void setLocalData(String id, String json) {
        InterfaceAdapter adapter = getAdapter();
        if(adapter != null) {
            WidgetInstance inst = adapter.jsapi_getWidgetInstance();
            if(inst != null) {
                if (adapter.jsapi_IsDevMode()) {
                    // In dev mode the write is skipped when there is no widget info, since the URL
                    // comes from it. Outside dev mode the write goes ahead without widget info.
                    if(inst.getWidgetInfo() != null) {
                        inst.setLocalData(webview.getContext(), id, json, inst.getWidgetInfo().getURL());
                    }
                } else {
                    inst.setLocalData(webview.getContext(), id, json);
                }
            }
        }
    }

    /**
     * Adds the dev-mode flag and the current widget instance to the base adapter. The host must
     * pass an object implementing this interface for any getter or setter here to reach the data.
     */
    public static interface InterfaceAdapter extends ChameleonJSAPIInterface.InterfaceAdapter {
        boolean jsapi_IsDevMode();
        WidgetInstance jsapi_getWidgetInstance();
    }
}
