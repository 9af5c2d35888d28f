/*
 * Bridge through which widget JavaScript starts Android activities and services, installs APKs and
 * launches catalogued apps, and through which the host hands results back to the page. intent
 * returns a request id at once and posts the JSON-described launch to jshandler, where dointent
 * builds the Intent, tags it with the widget's identity and starts it. Results flow the other way:
 * the host either applies them directly or queues them with queueWidgetIntentResponse and flushes
 * them with executeWidgetIntentQueue. Applying a result stores its JSON and calls
 * window.chameleon.handleIntentResponse(id), after which the page pulls the data once with
 * collectJSONResponse.
 */
package com.garvivex.android.chameleon.html.jsapi.interfaces;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.garvivex.android.chameleon.intent.RegisteredRemoteServices;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.webcache.WidgetCache;
import com.garvivex.android.utils.ChameleonGUID;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.WebUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentInterface extends ChameleonJSAPIInterface {
    public static final String APINAME = "Chameleon.Widget.Intent";
    /**
     * queued_responses holds results not yet announced to the page, and collect_responses holds
     * announced results until the page collects them. Both are created on their first add and set
     * to null by destroy.
     */
    private ArrayList<QueuedWidgetIntentResponse> queued_responses, collect_responses;

    public static final String TAG = "ChameleonDebug.IntentInterface";

    public IntentInterface(ChameleonJSAPIInterface.InterfaceAdapter application_adapter, WebView webview) {
        super(application_adapter, webview, APINAME);
    }

    private InterfaceAdapter getAdapter() {
        InterfaceAdapter result = null;
        if (application_adapter instanceof InterfaceAdapter) {
            result = (InterfaceAdapter) application_adapter;
        }
        return result;
    }

    /**
     * Empties and drops both response lists before the base class clears the handler and the
     * adapter. A response added afterwards starts a fresh list.
     */
    public void destroy() {
        if (collect_responses != null) {
            collect_responses.clear();
            collect_responses = null;
        }

        if (queued_responses != null) {
            queued_responses.clear();
            queued_responses = null;
        }

        super.destroy();
    }

    /**
     * Stores the result before notifying the page, so a collectJSONResponse call made from the
     * page's handler finds it. The injected script does nothing when window.chameleon or its
     * handler is missing, and the stored response then stays until it is collected or destroy
     * runs.
     */
    public void applyWidgetIntentResponse(String request_id, String json_data) {
        if (collect_responses == null) collect_responses = new ArrayList<QueuedWidgetIntentResponse>();
        collect_responses.add(new QueuedWidgetIntentResponse(request_id, json_data));
        String call_str = "javascript:if((window.chameleon!=null) && (typeof window.chameleon.handleIntentResponse != 'undefined'))window.chameleon.handleIntentResponse('" + request_id + "')";
        webview.loadUrl(call_str);
    }

    /**
     * Returns the JSON of the first stored response with a matching id and removes it, so each
     * response can be collected once. A second call with the same id, an unknown id, a null id or
     * an empty list gives "{}".
     */
    public String collectJSONResponse(String request_id) {
        String result = "{}";
        if (request_id != null && collect_responses != null && collect_responses.size() > 0) {
            try {

                int size = collect_responses.size();
                for (int i = 0; i < size; i++) {

                    QueuedWidgetIntentResponse response = collect_responses.get(i);
                    if (response != null && response.request_id != null) {
                        if (response.request_id.contentEquals(request_id)) {
                            result = response.json_data;
                            // The removal happens right before break, so the shifted indices are
                            // never read.
                            collect_responses.remove(response);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void queueWidgetIntentResponse(String request_id, String json_data) {
        if (queued_responses == null) queued_responses = new ArrayList<QueuedWidgetIntentResponse>();
        queued_responses.add(new QueuedWidgetIntentResponse(request_id, json_data));
    }

    /**
     * Announces every queued response in order through applyWidgetIntentResponse, which moves it
     * into collect_responses, then empties the queue. Only collect_responses changes inside the
     * loop, so iterating queued_responses is not disturbed.
     */
    public void executeWidgetIntentQueue() {
        if (queued_responses != null && queued_responses.size() > 0) {
            for (QueuedWidgetIntentResponse response : queued_responses) {
                applyWidgetIntentResponse(response.request_id, response.json_data);
            }
            queued_responses.clear();
        }
    }

    /**
     * Starts an activity from an action string and an optional URI, without the widget extras or
     * the allow check used by dointent. An empty uri leaves the Intent without data, and a null
     * uri throws before the try. On API 16 and later the launch scales up from the WebView's
     * bounds. Any failure inside the try, including a context that isn't an Activity, is printed
     * and ignored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void launchIntent(String intent, String uri) {
        Intent launch = new Intent(intent);
        if (!uri.contentEquals("")) {
            launch.setData(Uri.parse(uri));
        }
        try {
            Activity root_activity = (Activity) application_adapter.getContext();
            // The rectangle spans the whole WebView in its own coordinates, e.g. 0,0 with 480x320,
            // so the new activity grows from the WebView's full area.
            Rect webview_rect = new Rect(0, 0, webview.getWidth(), webview.getHeight());

            if (android.os.Build.VERSION.SDK_INT >= 16) {
                //ActivityOptions is reached through reflection
                Class activtyOptionsClass = Class.forName("android.app.ActivityOptions");
                Method makeScaleUpAnimation = activtyOptionsClass.getMethod("makeScaleUpAnimation", new Class[]{View.class, int.class, int.class, int.class, int.class});

                // makeScaleUpAnimation is static, so Method.invoke ignores the class object passed
                // as its receiver.
                Object options_result = makeScaleUpAnimation.invoke(activtyOptionsClass, webview, webview_rect.left, webview_rect.top, webview_rect.width(), webview_rect.height());
                Method toBundle = activtyOptionsClass.getMethod("toBundle");
                Object bundle_result = toBundle.invoke(options_result);

                root_activity.startActivity(launch, (android.os.Bundle) bundle_result);
            } else {
                root_activity.startActivity(launch);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether package pckg is installed and, when name is given, whether that package
     * declares an activity or a service with exactly that class name, checking activities first. A
     * missing package makes getPackageInfo throw, which is caught and yields false.
     */
    public boolean componentExists(String pckg, String name)
    {
        boolean result = false;
        PackageManager packageManager = webview.getContext().getPackageManager();

        try {
            PackageInfo info;
            // The activity and service flags are what fill info.activities and info.services;
            // without them both arrays would be null.
            info = packageManager.getPackageInfo(pckg, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
            if(name == null || name.contentEquals("")) {
                if(info != null ) {
                    //no name passed, so an installed package counts as a match
                    result = true;
                }
            } else {
                if(info.activities != null) {
                    for (ActivityInfo activityinfo : info.activities) {
                        // ActivityInfo.name holds the fully qualified class name, so name must
                        // match it in full, e.g. "p.Main" rather than "Main".
                        if(activityinfo.name.contentEquals(name)) {
                            result = true;
                            break;
                        }
                    }
                }
                if(!result && info.services != null) {
                    for (ServiceInfo serviceinfo : info.services) {
                        if(serviceinfo.name.contentEquals(name)) {
                            result = true;
                            break;
                        }
                    }

                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns a fresh local GUID as the request id at once. The launch itself runs later on
     * jshandler's thread rather than on the WebView thread that delivers the page's call. After
     * destroy the handler is null, so an id is still returned but nothing is launched.
     */
    public String intent(final String optionsJSON) {
        final String requestid = ChameleonGUID.generateLocalGUID();
        final String json = optionsJSON;

        Runnable js_thread_bridge = new Runnable() {
            @Override
            public void run() {
                dointent(json, requestid);
            }
        };

        if (jshandler != null) {
            jshandler.post(js_thread_bridge);
        }
        return requestid;
    }

    /**
     * Parses optionsJSON and launches what it describes, attaching requestid as an extra so that a
     * later result can name the request. Invalid JSON, a malformed extra or any launch failure
     * ends in the outer catch, so nothing starts and the page receives no error.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void dointent(String optionsJSON, String requestid) {
        try {
            // Launch kind, taken from component.type. Only "activity", "service" and
            // "chameleonservice" lead to a launch; any other value starts nothing.
            String type = "activity";
            Intent intent = new Intent();

            JSONObject json_request_data = null;

            JSONObject options = new JSONObject(optionsJSON);
            if (options.has("component")) {
                JSONObject component = options.getJSONObject("component");
                String name = "";
                String pckg = "";
                if (component.has("type")) {
                    type = component.getString("type");
                }
                if (component.has("name")) {
                    name = component.getString("name");
                }
                if (component.has("package")) {
                    pckg = component.getString("package");
                }
                // Package and class together give an explicit component. A package alone swaps in
                // that package's launcher intent, and if the package has none, the empty Intent is
                // kept. E.g. {"package":"p","name":"p.Main"} targets p.Main directly.
                if (!name.contentEquals("") && !pckg.contentEquals("")) {
                    ComponentName component_name = new ComponentName(pckg, name);
                    intent.setComponent(component_name);

                } else if (!pckg.contentEquals("")) {
                    Intent launch_intent = webview.getContext().getPackageManager().getLaunchIntentForPackage(pckg);
                    if (launch_intent != null) {
                        intent = launch_intent;
                    }
                }
            }

            boolean requires_chameleon_contract = false;
            // A chameleonservice launch always requires the contract, while other kinds read the
            // optional chameleon_contract boolean, which defaults to false. The flag only matters
            // for service launches.
            if (type.contentEquals("chameleonservice")) {
                requires_chameleon_contract = true;
            } else {
                if (options.has("chameleon_contract")) {
                    requires_chameleon_contract = options.getBoolean("chameleon_contract");
                }
            }

            String action = "";
            if (options.has("action")) {
                action = options.getString("action");
            }
            if (!action.contentEquals("")) {
                intent.setAction(action);
            }

            // An object under data becomes the JSON extra attached below; anything else is read as
            // a string and, if non-empty, set as the Intent's URI. E.g. "data":{"q":1} goes into
            // the JSON extra, while "data":"tel:123" becomes the data URI.
            if (options.has("data")) {
                boolean isjson = false;
                try {
                    json_request_data = options.getJSONObject("data");
                    isjson = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!isjson) {
                    String data = options.getString("data");
                    if (!data.contentEquals("")) {
                        intent.setData(Uri.parse(data));
                    }
                }
            }
            String data_type = "";
            // This top-level type is the Intent's MIME type, separate from component.type, which
            // picks the launch kind.
            if (options.has("type")) {
                data_type = options.getString("type");
            }
            if (!data_type.contentEquals("")) {
                intent.setType(data_type);
            }

            // Each entry must be an object with name and value fields, and both are added as
            // strings. A missing field throws and aborts the whole launch.
            if (options.has("extras")) {
                JSONArray extras = options.getJSONArray("extras");
                for (int i = 0; i < extras.length(); i++) {
                    JSONObject extra = extras.getJSONObject(i);
                    intent.putExtra(extra.getString("name"), extra.getString("value"));
                }
            }

            if (options.has("expectingResult")) {
                //not used here
            }

            // A context that isn't an Activity fails this cast and ends in the outer catch.
            Activity root_activity = (Activity) application_adapter.getContext();
            if (root_activity == null) {

                //not in an activity, nothing to do
            } else {
                InterfaceAdapter adapter = getAdapter();

                // These extras identify the sending activity and package, the widget and its
                // instance, the widget's base URL and the request id that intent returned.
                intent.putExtra("com.velretia.EXTRA_ACTIVITY_NAME", root_activity.getLocalClassName());
                intent.putExtra("com.velretia.EXTRA_PACKAGE_NAME", root_activity.getPackageName());
                // These lines need an adapter implementing IntentInterface.InterfaceAdapter and a
                // widget instance with widget info. Without them the resulting exception stops the
                // launch.
                intent.putExtra("com.velretia.EXTRA_WIDGET_GUID", adapter.jsapi_getWidgetInstance().getWidgetInfo().getGUID());
                intent.putExtra("com.velretia.EXTRA_WIDGET_BASEURL", adapter.jsapi_getWidgetInstance().getBaseURL());
                if (json_request_data != null) {
                    intent.putExtra("com.velretia.EXTRA_JSON_DATA", json_request_data.toString());
                }
                intent.putExtra("com.velretia.EXTRA_WIDGET_ID", adapter.jsapi_getWidgetInstance().getGUID());
                intent.putExtra("com.velretia.EXTRA_WIDGET_REQUEST_ID", requestid);

                if (type.contentEquals("activity")) {
                    // NEW_TASK starts the activity in its own task, and GRANT_READ_URI_PERMISSION
                    // passes read access to the data URI. setFlags replaces any flags a package
                    // launch intent already carried.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Rect webview_rect = new Rect(0, 0, webview.getWidth(), webview.getHeight());
                    // An intent refused by allowActivityIntent is reported with a Toast and not
                    // started.
                    if (allowActivityIntent(intent)) {
                        if (android.os.Build.VERSION.SDK_INT >= 16) {
                            //ActivityOptions is reached through reflection
                            Class activtyOptionsClass = Class.forName("android.app.ActivityOptions");
                            Method makeScaleUpAnimation = activtyOptionsClass.getMethod("makeScaleUpAnimation", new Class[]{View.class, int.class, int.class, int.class, int.class});

                            Object options_result = makeScaleUpAnimation.invoke(activtyOptionsClass, webview, webview_rect.left, webview_rect.top, webview_rect.width(), webview_rect.height());
                            Method toBundle = activtyOptionsClass.getMethod("toBundle");
                            Object bundle_result = toBundle.invoke(options_result);
                            root_activity.startActivity(intent, (android.os.Bundle) bundle_result);
                        } else {
                            root_activity.startActivity(intent);
                        }
                    } else {
                        //this intent is not allowed
                        Toast.makeText(root_activity, "The action " + intent.getAction() + " is not allowed from Chameleon widgets", Toast.LENGTH_LONG).show();
                    }
                } else if (type.contentEquals("service") || type.contentEquals("chameleonservice")) {
                    // With the contract, the Intent goes to RegisteredRemoteServices.signIntent
                    // instead of startService here. Without it, the sender-package extra is added
                    // and the service is started directly.
                    if (requires_chameleon_contract) {
                        Log.d(TAG, "Demands Service Contract:" + adapter.jsapi_getWidgetInstance().getGUID());
                        RegisteredRemoteServices.get(root_activity).signIntent(intent, true, true);
                    } else {
                        Log.d(TAG, "Start as Service: sent from:" + adapter.jsapi_getWidgetInstance().getGUID());
                        intent.putExtra("com.velretia.registerservice.EXTRA_REQUEST_SENTFROM", root_activity.getApplicationInfo().packageName);
                        root_activity.startService(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ACTION_CALL is refused; every other action, including no action, is allowed.
     */
    private boolean allowActivityIntent(Intent intent) {
        boolean result = true;

        if (Intent.ACTION_CALL.equals(intent.getAction())) {
            result = false;
        }

        return result;
    }

    /**
     * Reads the unknown-sources install setting with a default of 0, and any positive value counts
     * as allowed.
     */
    @SuppressWarnings("deprecation")
    public boolean allowsNonMarketInstalls() {
        int result = Settings.System.getInt(webview.getContext().getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        return (result > 0);
    }

    /**
     * Resolves url_str and picks a target file in the public Downloads directory. It then either
     * downloads the APK there and installs it when the download completes, or installs a local
     * copy at once. Requires an adapter implementing this class's InterfaceAdapter.
     */
    public void install(String url_str) {
        final InterfaceAdapter adapter = getAdapter();

        Uri apk_uri = Uri.parse(url_str);
        // Resolution is plain string concatenation, so the widget URL needs its trailing slash:
        // ".../w/" plus "app.apk" gives ".../w/app.apk".
        if (!apk_uri.isAbsolute()) {
            //relative paths are resolved against the widget URL
            apk_uri = Uri.parse(adapter.jsapi_getWidgetInstance().getWidgetInfo().getURL() + url_str);
        }

        // Stays true unless the cache branch below finds a local copy of the APK.
        boolean do_download = true;
        String apk_name = apk_uri.getLastPathSegment();
        // getName keeps only the last name element, and empty, "." and ".." names end the call
        // silently. The target file therefore sits directly in Downloads.
        if (apk_name != null) apk_name = new File(apk_name).getName();
        if (apk_name == null || apk_name.length() == 0 || apk_name.equals(".") || apk_name.equals("..")) {
            return;
        }
        File apk_file_temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apk_name);

        if (!adapter.jsapi_IsDevMode()) {
            //check the cache!
            WidgetCache cache = null;
            if (cache != null) {
                //we have a cache, try the file
                String path = cache.getLocalFilePath(apk_uri.toString(), true);
                if (!path.contentEquals("")) {
                    do_download = false;
                    FileUtils.copy(path, apk_file_temp.getAbsolutePath());
                }
            }
        }

        if (do_download) {
            downloadAndInstall(apk_uri, apk_file_temp);

        } else {
            doInstall(apk_file_temp);
        }
    }

    /**
     * WebUtils.asyncDownload saves to local_file and, on completion, passes the path it reports on
     * to doInstall. A failed download leaves nothing to install.
     */
    private void downloadAndInstall(Uri uri, File local_file) {
        String uri_str = uri.toString();
        String local_file_str = local_file.getAbsolutePath();

        WebUtils.asyncDownload(uri_str, local_file_str, new WebUtils.Listener() {
            @Override
            public void onDownloadComplete(String pathToFile) {
                doInstall(new File(pathToFile));
            }

            @Override
            public void onDownloadError() {

            }
        });
    }

    /**
     * An ACTION_VIEW on the file URI with the APK MIME type hands the file to the system package
     * installer.
     */
    private void doInstall(File apkfile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        webview.getContext().startActivity(intent);
    }

    /**
     * Launches the first app the catalogue finds for the query, animated from the centre of the
     * WebView; with no catalogue or no match it does nothing. E.g. a 400x300 WebView launches from
     * (200, 150).
     */
    public void launchApp(String query) {

        LaunchableCatalogue app_cat = LaunchableCatalogue.get();
        if (app_cat != null) {
            ArrayList<LaunchableApp> potential_apps = app_cat.findApplicationsByName(new String[]{query});
            if (potential_apps != null && potential_apps.size() > 0) {
                LaunchableApp app = potential_apps.get(0);
                //launch from the mid point of the webview
                Rect webview_rect = new Rect(0, 0, webview.getWidth(), webview.getHeight());
                app_cat.launch(app, webview, new Point(webview_rect.centerX(), webview_rect.centerY()), webview_rect);
            }
        }
    }

    public String findComponents(String query) {
        //component search is not implemented; always an empty list
        return "[]";
    }

    /**
     * One result: the id returned by intent for the request, and the JSON text the page collects.
     */
    private class QueuedWidgetIntentResponse {
        public String request_id = "";
        public String json_data = "";

        public QueuedWidgetIntentResponse(String request_id, String json_data) {
            this.request_id = request_id;
            this.json_data = json_data;
        }
    }

    /**
     * The host supplies the dev-mode flag used by install and the widget instance whose ids and
     * base URL tag every Intent that dointent launches.
     */
    public static interface InterfaceAdapter extends ChameleonJSAPIInterface.InterfaceAdapter {
        public boolean jsapi_IsDevMode();

        public WidgetInstance jsapi_getWidgetInstance();
    }
}
