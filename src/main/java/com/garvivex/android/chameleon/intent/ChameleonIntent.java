/*
 * Reads the extras of an incoming Android Intent into fields for a widget exchange, and builds a
 * reply Intent that echoes the widget instance id and request id with a JSON payload. The
 * constructor parses the intent once. isValid and getData then expose what was found, and
 * createResponse reuses the ids captured during that parse.
 */
package com.garvivex.android.chameleon.intent;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ChameleonIntent {
    public static final String EXTRA_BETASETTINGS_AUTOLOGGING  = "com.velretia.EXTRA_BETASETTINGS_AUTOLOGGING";

    /**
     * These extra keys are the ones ChameleonWidgetService reads and writes on its own intents, so
     * both classes must use the same values.
     */
    public static final String EXTRA_ACTIVITY_NAME  = "com.velretia.EXTRA_ACTIVITY_NAME";
    public static final String EXTRA_PACKAGE_NAME   = "com.velretia.EXTRA_PACKAGE_NAME";

    public static final String EXTRA_WIDGET_BASEURL     = "com.velretia.EXTRA_WIDGET_BASEURL";
    public static final String EXTRA_WIDGET_GUID        = "com.velretia.EXTRA_WIDGET_GUID";
    public static final String EXTRA_WIDGET_ID          = "com.velretia.EXTRA_WIDGET_ID";
    public static final String EXTRA_WIDGET_REQUEST_ID  = "com.velretia.EXTRA_WIDGET_REQUEST_ID";
    public static final String EXTRA_JSON_DATA          = "com.velretia.EXTRA_JSON_DATA";

    /**
     * A reply built by createResponse or by ChameleonWidgetService.respondTo carries
     * ACTION_WIDGET_RESPONSE.
     */
    public static final String ACTION_WIDGET_RESPONSE   = "com.velretia.ACTION_WIDGET_RESPONSE";
    public static final String ACTION_INSTALL_WIDGET    = "com.velretia.ACTION_INSTALL_WIDGET";

    public static final String ACTION_DISPLAY_WIDGETS   = "com.velretia.ACTION_DISPLAY_WIDGETS";


    public static final String ACTION_BETASETTINGS_RESPONSE   = "com.velretia.ACTION_BETASETTINGS_RESPONSE";
    public static final String ACTION_AUTH_RESPONSE           = "com.velretia.AUTH_RESPONSE";
    /**
     * String fields start as empty strings, so a key missing from the incoming intent leaves ""
     * rather than null, and createResponse then sends "".
     */
    private String chameleon_activity_name = "";
    private String chameleon_package_name = "";

    private String chameleon_widget_baseurl = "";
    private String chameleon_widget_guid = "";
    private String chameleon_widget_instance_id = "";
    private String chameleon_widget_request_id = "";
    /**
     * Stays null when the JSON extra is absent or does not parse.
     */
    private JSONObject data_json = null;

    /**
     * Only the presence of the activity-name extra sets this true. The other extras never affect
     * it.
     */
    private boolean isvalid = false;

    /**
     * Parsing happens here, so the intent must be non-null: fromIntent calls getExtras on it.
     */
    public ChameleonIntent(Intent i_intent)
    {
        fromIntent(i_intent);
    }

    public boolean isValid()
    {
        return isvalid;
    }

    /**
     * Each recognised key is copied only when present, so absent keys keep their defaults. A
     * Bundle with none of these keys leaves the object invalid with a null data object.
     */
    private boolean fromIntent(Intent i_intent)
    {
        boolean result = false;

        Bundle i_extras = i_intent.getExtras();

        // With no extras at all, every field keeps its default and isValid returns false.
        if (i_extras != null)
        {
            if (i_extras.containsKey(ChameleonIntent.EXTRA_ACTIVITY_NAME))
            {
                isvalid = true;
                chameleon_activity_name = i_extras.getString(ChameleonIntent.EXTRA_ACTIVITY_NAME);
            }

            if (i_extras.containsKey(ChameleonIntent.EXTRA_PACKAGE_NAME))
            {
                chameleon_package_name = i_extras.getString(ChameleonIntent.EXTRA_PACKAGE_NAME);
            }

            if (i_extras.containsKey(ChameleonIntent.EXTRA_WIDGET_BASEURL))
            {
                chameleon_widget_baseurl = i_extras.getString(ChameleonIntent.EXTRA_WIDGET_BASEURL);
            }

            if (i_extras.containsKey(ChameleonIntent.EXTRA_WIDGET_GUID))
            {
                chameleon_widget_guid = i_extras.getString(ChameleonIntent.EXTRA_WIDGET_GUID);
            }

            if (i_extras.containsKey(ChameleonIntent.EXTRA_WIDGET_ID))
            {
                chameleon_widget_instance_id = i_extras.getString(ChameleonIntent.EXTRA_WIDGET_ID);
            }

            if (i_extras.containsKey(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID))
            {
                chameleon_widget_request_id = i_extras.getString(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID);
            }

            if (i_extras.containsKey(ChameleonIntent.EXTRA_JSON_DATA))
            {
                // Malformed JSON is only printed as a stack trace. It leaves data_json null and
                // does not escape the constructor.
                try {
                    data_json = new JSONObject(i_extras.getString(ChameleonIntent.EXTRA_JSON_DATA));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * May return null, either because the extra was missing or because its text was not valid
     * JSON.
     */
    public JSONObject getData()
    {
        return data_json;
    }

    /**
     * i_data must be non-null because toString is called on it. Example: parsing an intent with
     * widget id "7" and request id "r1" yields a reply carrying "7", "r1" and i_data's JSON text.
     */
    public Intent createResponse(JSONObject i_data)
    {
        Intent intent_response = new Intent();
        intent_response.setAction(ChameleonIntent.ACTION_WIDGET_RESPONSE);
        intent_response.putExtra(ChameleonIntent.EXTRA_WIDGET_ID,chameleon_widget_instance_id);
        intent_response.putExtra(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID,chameleon_widget_request_id);
        intent_response.putExtra(ChameleonIntent.EXTRA_JSON_DATA,i_data.toString());

        return intent_response;
    }
}
