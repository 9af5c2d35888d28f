/*
 * Handles a widget request that may ask to change device settings: it applies each requested
 * change, reads back the live state of the settings it did not just change, and answers with a
 * JSON object describing every setting. The fields cache the last known value of each setting and
 * persist between requests on this instance. The change step writes them from the request, and the
 * refresh step overwrites them from the system, so a reply mixes requested values with values read
 * from the system. The time format is read on every request.
 */
package com.garvivex.android.chameleon.settingsswitchservice;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.velretia.R;
import com.garvivex.android.chameleon.intent.ChameleonWidgetRequest;
import com.garvivex.android.chameleon.intent.ChameleonWidgetService;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsService extends ChameleonWidgetService {
    /**
     * Cached values that start the reply and are overwritten by a change or a refresh;
     * airplanemode_enabled is only assigned from change_airplanemode, so otherwise it keeps its
     * last requested value or false.
     */
    private boolean gps_enabled = true;
    private boolean rotation_enabled = false;
    private boolean wifi_enabled = false;
    private boolean bluetooth_enabled = true;
    private boolean airplanemode_enabled = false;
    private int brightness_level = 255;
    /**
     * Holds a Settings brightness-mode constant, which the reply turns into a boolean automode.
     */
    private int brightness_mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL; //system default is 0
    /**
     * Holds the raw TIME_12_24 value that was read, or 24 when that read fails.
     */
    private int time_format = 24;

    public SettingsService() {
        super("SettingsService");
    }

    @Override
    public void onWidgetIntent(ChameleonWidgetRequest request) {
        JSONObject data = request.data;
        // Each flag starts true and is cleared by the matching change. The refresh step then skips
        // that setting, so the reply carries the requested value rather than a fresh read.
        boolean do_wifi_update = true, do_bluetooth_update = true, do_rotation_update = true, do_gps_update = true, do_brightness_update = true;

        if(data != null) {
            try {
                // Airplane mode forces wifi and bluetooth to the opposite state and suppresses
                // their refresh. For example, true sets both to false. A change_wifi or
                // change_bluetooth key in the same request still wins, because those blocks run
                // afterwards.
                if(data.has("change_airplanemode")) {
                    airplanemode_enabled = data.getBoolean("change_airplanemode");
                    wifi_enabled =  !airplanemode_enabled;
                    bluetooth_enabled = !airplanemode_enabled;
                    do_bluetooth_update = false;
                    do_wifi_update = false;
                    setAirplaneModeEnabled(airplanemode_enabled);
                }

                if(data.has("change_wifi")) {
                    wifi_enabled = data.getBoolean("change_wifi");
                    setWifiEnabled(wifi_enabled);
                    do_wifi_update = false;
                }

                if(data.has("change_bluetooth")) {
                    bluetooth_enabled = data.getBoolean("change_bluetooth");
                    setBluetoothEnabled(bluetooth_enabled);
                    do_bluetooth_update = false;
                }

                if(data.has("change_rotation")) {
                    rotation_enabled = data.getBoolean("change_rotation");
                    setRotationEnabled(rotation_enabled);
                    do_rotation_update = false;
                }

                if(data.has("change_gps")) {
                    gps_enabled = data.getBoolean("change_gps");
                    setGPSEnabled(gps_enabled);
                    do_gps_update = false;
                }

                // If only one key is present, the other value comes from the live system value.
                if(data.has("change_brightness_auto") || data.has("change_brightness_level")) {
                   updateBrightness();
                   // Example: {"change_brightness_level":100} keeps the mode that was just read
                   // and writes level 100. {"change_brightness_auto":true} keeps the level that
                   // was read and switches the mode to automatic.
                   if(data.has("change_brightness_level"))  {
                       brightness_level = data.getInt("change_brightness_level");
                   }
                   if(data.has("change_brightness_auto")) {
                       brightness_mode = data.getBoolean("change_brightness_auto") ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
                   }
                    setBrightness(brightness_mode, brightness_level);
                    do_brightness_update = false;
                }

            } catch (JSONException e) {
                // A wrong-typed value abandons the remaining changes, but the refresh and the
                // reply still run. Settings whose keys came later keep their flags, so they are
                // read back from the system.
                e.printStackTrace();
            }
        }

        try {
            //Update All Changes. So it can retrieve the real values and pass it back to the widget.
            if(do_wifi_update)
                updateWifiEnabled();
            if(do_bluetooth_update)
                updateBluetoothEnabled();
            if(do_rotation_update)
                updateRotationEnabled();
            if(do_gps_update)
                updateGPSEnabled();
            if(do_brightness_update)
                updateBrightness();

            //Always update time format
            updateTimeFormat();

            // The reply has one object per setting name, each with an "exists" flag, and the
            // supported ones also carry their current value.
            JSONObject response_json = new JSONObject();

            JSONObject time_json = new JSONObject();
            time_json.put("exists", true);
            // Carries the raw value read by updateTimeFormat, for example 12 or 24.
            time_json.put("format", time_format);
            response_json.put("time", time_json);

            JSONObject airplanemode_json = new JSONObject();
            // Airplane mode is reported as not existing, yet it still carries the cached flag.
            airplanemode_json.put("exists", false);
            airplanemode_json.put("enabled", airplanemode_enabled);
            response_json.put("airplanemode", airplanemode_json);

            JSONObject bluetooth_json = new JSONObject();
            bluetooth_json.put("exists", true);
            bluetooth_json.put("enabled", bluetooth_enabled);
            response_json.put("bluetooth", bluetooth_json);

            JSONObject brightness_json = new JSONObject();
            brightness_json.put("exists", true);
            // Only the automatic constant yields true, and any other stored mode is reported as
            // manual.
            brightness_json.put("automode", brightness_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            brightness_json.put("level", brightness_level);
            response_json.put("brightness", brightness_json);

            JSONObject gps_json = new JSONObject();
            gps_json.put("exists", true);
            gps_json.put("enabled", gps_enabled);
            response_json.put("gps", gps_json);

            //Unsupported settings are reported as not existing.
            JSONObject lock_json = new JSONObject();
            lock_json.put("exists", false);
            lock_json.put("enabled", false);
            response_json.put("lock", lock_json);

            JSONObject network_json = new JSONObject();
            network_json.put("exists", false);
            network_json.put("enabled", false);
            response_json.put("network", network_json);

            JSONObject ringer_json = new JSONObject();
            ringer_json.put("exists", false);
            ringer_json.put("enabled", false);
            response_json.put("ringer", ringer_json);

            JSONObject rotation_json = new JSONObject();
            rotation_json.put("exists", true);
            rotation_json.put("enabled", rotation_enabled);
            response_json.put("rotation", rotation_json);

            JSONObject sync_json = new JSONObject();
            sync_json.put("exists", false);
            sync_json.put("enabled", false);
            response_json.put("sync", sync_json);

            JSONObject timeout_json = new JSONObject();
            timeout_json.put("exists", false);
            timeout_json.put("enabled", false);
            response_json.put("timeout", timeout_json);

            JSONObject vibrate_json = new JSONObject();
            vibrate_json.put("exists", false);
            vibrate_json.put("enabled", false);
            response_json.put("vibrate", vibrate_json);

            JSONObject wifi_json = new JSONObject();
            wifi_json.put("exists", true);
            wifi_json.put("enabled", wifi_enabled);
            response_json.put("wifi", wifi_json);

            respondTo(request, response_json);

        } catch (Exception e) {
            // An exception from a refresh or while building the reply skips respondTo, so no
            // answer is sent for this request.
            e.printStackTrace();
        }
    }

    private void updateBrightness() {
        // If a setting is absent, the mode falls back to manual and the level to 0.
        brightness_mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        brightness_level = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    private void setBrightness(int automode, int level) {
        // Writes the level before the mode, using values the caller has already merged from the
        // request and the live settings.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, automode);
    }


    private void updateGPSEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // Reports whether the GPS location provider is enabled, not location services in general.
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void setGPSEnabled(boolean enabled) {
        // Only sends a broadcast. The caller has already stored the requested value in
        // gps_enabled, and that value is not read back for this reply.
        Intent onRIntent = new Intent("android.location.GPS_ENABLED_CHANGE");
        onRIntent.putExtra("enabled", enabled);
        sendBroadcast(onRIntent);
    }

    private void updateRotationEnabled() {
        // A nonzero value counts as auto-rotation on, and a missing setting reads as 0, which
        // means off.
        rotation_enabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
    }

    private void setRotationEnabled(boolean enabled) {
        // Stores 1 for on and 0 for off, matching the nonzero test in updateRotationEnabled.
        Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    private void updateAirplaneModeEnabled() {
        // Treats any nonzero AIRPLANE_MODE_ON value as on, and a missing setting as off.
        airplanemode_enabled = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    private void updateTimeFormat() {
        try {
            // getInt without a default throws when the setting is absent, and the catch then falls
            // back to 24.
            time_format = Settings.System.getInt(getContentResolver(), Settings.System.TIME_12_24);
        } catch (Exception e) {
            e.printStackTrace();
            time_format = 24;
        }
    }

    private void setAirplaneModeEnabled(boolean enabled) {
        // The setting is written before the broadcast. If the broadcast throws a
        // SecurityException, it is only logged and the written setting stays.
        Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enabled ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabled);
        try {
            // Sends a broadcast whose "state" extra holds the new airplane-mode value.
            sendBroadcast(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void updateWifiEnabled() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // When no WifiManager is available, wifi_enabled keeps its cached or requested value.
        if(wifiManager != null)
            wifi_enabled = wifiManager.isWifiEnabled();
    }

    private void setWifiEnabled(boolean enabled) {
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null) {
            try {
                // If this throws, a short toast reports the failure, but wifi_enabled still holds
                // the requested value that the caller already stored.
                wifiManager.setWifiEnabled(enabled);
            }catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.settings_service_cant_change_wifi), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateBluetoothEnabled() {
        // When the device has no Bluetooth adapter, Bluetooth is reported as off.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            bluetooth_enabled = mBluetoothAdapter.isEnabled();
        }else{
            bluetooth_enabled = false;
        }
    }

    private void setBluetoothEnabled(boolean enable) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // With no adapter, the requested value the caller stored is replaced by false, so the
            // reply reports off.
            bluetooth_enabled = false;
        }else{
            // Asks the adapter to enable or disable. The state is not read back, so the reply
            // shows the requested value.
            if(enable)
                mBluetoothAdapter.enable();
            else
                mBluetoothAdapter.disable();
        }
    }
}
