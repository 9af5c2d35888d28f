package com.garvivex.android.chameleon.html.jsapi.interfaces;

import android.webkit.WebView;

import com.garvivex.android.chameleon.html.jsapi.WidgetJSAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInterface extends ChameleonJSAPIInterface {
    public static final String APINAME = "Chameleon.Widget.Location";
    protected WidgetJSAPI.WidgetJSAPIAdapter widget = null;

    public LocationInterface(InterfaceAdapter application_adapter, WebView webview) {
        super(application_adapter, webview, APINAME);
    }

    public String getLocation() {
        double latitude = Double.NaN;
        double longitude = Double.NaN;

        final JSONObject location = new JSONObject();
        try {
            location.put("latitude", Double.valueOf(latitude));
            location.put("longitude", Double.valueOf(longitude));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return location.toString();
    }
}
