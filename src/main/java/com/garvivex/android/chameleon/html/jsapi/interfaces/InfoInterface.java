/*
 * Answers widget JavaScript's questions about its environment: a ping, a host-set type label, the
 * dev-mode flag, fixed package and domain strings, the hosting app and Android versions, the UI
 * language and the UTC offset in hours. It also forwards page messages to logcat.
 */
package com.garvivex.android.chameleon.html.jsapi.interfaces;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class InfoInterface extends ChameleonJSAPIInterface {
    public static final String  APINAME = "Chameleon.Widget.Info";
    public static final String  TAG = "ChameleonDebug.ChameleonInfoInterface";

    /**
     * Reported to the page by getType, and stays "unknown" until the host calls setType.
     */
    private String type = "unknown";

    public InfoInterface(ChameleonJSAPIInterface.InterfaceAdapter application_adapter, WebView webview) {
        super(application_adapter, webview, APINAME);
    }

    private InterfaceAdapter getAdapter()
    {
        InterfaceAdapter result = null;
        if(application_adapter instanceof InterfaceAdapter) {
            result = (InterfaceAdapter) application_adapter;
        }
        return result;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public boolean ping()
    {
        // Always true, so a page can tell that this bridge object has been registered.
        return true;
    }
    public String getType()
    {
        return type;
    }

    public boolean isInDevMode()
    {
        boolean result = false;
        InterfaceAdapter adapter = getAdapter();
        // Without an adapter implementing InfoInterface.InterfaceAdapter, the page is told it is
        // not in dev mode.
        if(adapter != null) {
            result = adapter.jsapi_IsDevMode();
        }
        return result;
    }

    public String getChameleonPackageName()
    {
        return "com.velretia";
    }

    public String getChameleonDomain()
    {
        return "http://launcher.example/";
    }

    public void log(String message) {
        Log.d(TAG, message);

    }

    public String version()
    {
        String result = "";
        try {
            Context context = webview.getContext();
            // Reads the versionName of the package that owns the WebView's context. Any failure
            // leaves the empty string.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }

    public String versionAndroid()
    {
        String result = "";
        try {
            result = android.os.Build.VERSION.RELEASE;
        } catch (Exception e) { e.printStackTrace(); }
        return  result;
    }

    public String getLanguage()
    {
        Context context = webview.getContext();
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public float getTimezoneOffset()
    {
        Calendar myCalendar = new GregorianCalendar();

        // Adds the raw offset and the daylight-saving offset of the default time zone, in
        // milliseconds, for the current moment, e.g. 3600000 + 3600000 = 7200000.
        int gmtOffset = myCalendar.get(Calendar.ZONE_OFFSET) + myCalendar.get(Calendar.DST_OFFSET);
        Log.d(TAG, "timezone: "+Float.toString(gmtOffset / (float)TimeUnit.HOURS.toMillis(1)));
        // Divides by 3600000 ms per hour, so 7200000 gives 2.0 and a 19800000 offset gives 5.5.
        // The float keeps half-hour zones.
        return gmtOffset / (float)TimeUnit.HOURS.toMillis(1);
    }


    public interface InterfaceAdapter extends ChameleonJSAPIInterface.InterfaceAdapter {
        boolean jsapi_IsDevMode();
    }
}
