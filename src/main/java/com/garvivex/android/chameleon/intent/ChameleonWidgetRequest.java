/*
 * Mutable holder that hands one parsed widget request, with its source intent, to onWidgetIntent.
 */
package com.garvivex.android.chameleon.intent;

import android.content.Intent;

import org.json.JSONObject;

public class ChameleonWidgetRequest
{
    public String requestId = "";
    public String instanceId = "";
    public String baseurl = "";
    public JSONObject data;
    public Intent intent;
}
