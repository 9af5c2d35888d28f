/*
 * Answers the page's location request with the best last known fix among enabled providers, as
 * JSON text with latitude and longitude. It requests no new fix and keeps no state between calls,
 * and the LocationManager comes from the adapter's context.
 */
package com.garvivex.android.chameleon.html.jsapi.interfaces;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.garvivex.android.chameleon.html.jsapi.WidgetJSAPI;
import com.garvivex.android.utils.MapUtils;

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
        // The best last known fix of the enabled providers; with none, the NaN values leave {}.
        LocationManager locationManager = (LocationManager) application_adapter.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers. A provider without a cached fix is
        // skipped, and MapUtils.isBetterLocation decides between each fix and the best one so far.
        for (String provider : locationManager.getProviders(true)) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && MapUtils.isBetterLocation(fix, best)) {
                best = fix;
            }
        }
        if (best != null) {
            latitude = best.getLatitude();
            longitude = best.getLongitude();
        }

        // E.g. a fix at 52.1, 4.3 gives {"latitude":52.1,"longitude":4.3}. Without a fix,
        // org.json's put throws on the first NaN, so the object stays empty.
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
