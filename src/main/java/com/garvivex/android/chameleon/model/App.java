/*
 * Describes one tray entry for an application in one of three forms: a list of candidate
 * ComponentNames, a bare activity name, or a query array. A display limit can cap how many
 * components are handed out. Components arrive only through addComponent, which creates the list
 * on first use, so components stays null until a non-null name is added. Static helpers convert to
 * and from JSON objects with type, packagename and name keys, and check "|" separated requirement
 * strings.
 */
package com.garvivex.android.chameleon.model;

import android.content.ComponentName;
import android.content.Context;

import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.utils.TelephonyUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class App implements Modelable {

    public final static String TAG = "ChameleonDebug.App";
    public String activityName;
    public String[] query;
    public ArrayList<ComponentName> components;

    public static int DISPLAY_ALL = 0;
    /**
     * Zero (DISPLAY_ALL) means no cap. A positive value caps getComponents(true); the default tray
     * entries use 1.
     */
    public int limit = DISPLAY_ALL;

    public App()
    {

    }

    public App(ComponentName componentName)
    {
        addComponent(componentName);
    }

    public App(LaunchableApp appInfo)
    {
        ComponentName componentName = new ComponentName(appInfo.getPackageName(), appInfo.getName());
        addComponent(componentName);
    }

    public App(String activityName)
    {
        this.activityName = activityName;
    }

    public App(String[] query)
    {
        this.query = query;
    }

    public boolean isQuery()
    {
        return (query != null && query.length > 0);
    }

    public boolean isDynamic()
    {
        // True for query entries and for entries built from components; an App made only from an
        // activity name is not dynamic.
        return isQuery() || components != null;
    }

    public void addComponent(ComponentName cn)
    {
        if(cn!=null)
        {
            if(components == null) components = new ArrayList<ComponentName>();
            components.add(cn);
        }
    }

    public ArrayList<ComponentName> getComponents()
    {
        return components;
    }

    public ArrayList<ComponentName> getComponents(boolean uselimit)
    {
        ArrayList<ComponentName> limited = null;

        if(components!=null)
        {
            limited = new ArrayList<>();

            // With uselimit set and a limit other than DISPLAY_ALL, copies the first min(limit, size)
            // components; otherwise copies all. For example, limit 1 with two
            // components gives just the first. Returns null when no component was ever added.
            int min = (uselimit && limit != DISPLAY_ALL) ? Math.min(limit, components.size()) : components.size();

            for(int i = 0; i < min; i++)
            {
                limited.add(components.get(i));
            }
        }

        return limited;
    }

    // requires is a "|" separated list of rules; only "phone" is checked here
    public static boolean requiresRulesSatisfied(String requires, Context context)
    {
        // Starts as true, so an empty or unrecognised rule list passes. Any "phone" entry makes
        // the result depend on telephony; for example "wifi|phone" on a device without telephony
        // gives false.
        boolean r = true;

        String[] requires_arr = requires.split("\\|");

        for(String s : requires_arr)
        {
            if(s.contentEquals("phone"))
            {
                r = TelephonyUtils.hasTelephony(context);
            }
        }

        return r;
    }

    public static App fromJSON(JSONObject json)
    {
        App app = null;

        try
        {
            boolean hastype = json.has("type");
            boolean haspackagename = json.has("packagename");
            boolean hasname = json.has("name");

            // All three keys must be present, otherwise null is returned. The type value is read
            // but never compared, so any type is accepted.
            if(hastype && haspackagename && hasname)
            {
                json.getString("type");
                String packagename = json.getString("packagename");
                String name = json.getString("name");

                app = new App(new ComponentName(packagename, name));
            }
        }
        catch (Exception e)
        {
            // Any JSON error is logged and null is returned.
            e.printStackTrace();
        }

        return app;
    }

    public static JSONObject toJSON(LaunchableApp appinfo)
    {
        JSONObject r = null;

        try
        {
            r = new JSONObject();
            // Always writes type "app"; fromJSON needs this key to be present.
            r.put("type", "app");
            r.put("packagename", appinfo.getPackageName());
            r.put("name", appinfo.getName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return r;
    }
}
