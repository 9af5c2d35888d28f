/*
 * Models a folder in the app tray: an ordered list that mixes ComponentName and ShortcutInstance
 * objects, plus a label, numeric id, parent id and linked id. It is filled either from a runtime
 * LaunchableFolder or from JSON, and toJSON writes the JSON form that fromJSON reads back. A
 * linked folder carries only a linkedid pointing at another folder, and in both directions it
 * keeps no label or contents of its own. The label defaults to the localized folder string and the
 * type to NORMAL.
 */
package com.garvivex.android.chameleon.model;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.launchable.LaunchableShortcutInstance;
import com.garvivex.android.chameleon.model.io.DeltaModelIO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppFolder implements Modelable {

    public static final String TAG = "ChameleonDebug.AppFolder";

    public enum Type
    {
        NORMAL,
        RECENT_USED,
        RECENT_ADDED,
        SMART
    }

    private Type type = Type.NORMAL;

    private String label = Resources.getString(R.string.folder);
    /**
     * Holds ComponentName or ShortcutInstance entries in display order; null until the first
     * addComponent.
     */
    public ArrayList<Object> orderedComponents;

    /**
     * Stays -1 until set from a LaunchableFolder or through setId.
     */
    private int id = -1;
    private String parentid = "";
    private String linkedid = "";
    private DeltaModelIO io;

    public AppFolder()
    {

    }



    public AppFolder(LaunchableFolder folderInfo)
    {
        // Only a non-linked folder with at least one app copies contents. Shortcut instances are
        // wrapped as ShortcutInstance, and other apps are stored as their ComponentName.
        if (folderInfo != null && !folderInfo.isLinked() && folderInfo.getApps()!=null && folderInfo.getApps().size()>0)
        {
            for (int i = 0; i < folderInfo.getApps().size(); i++)
            {
                LaunchableApp appInfo = folderInfo.getApps().get(i);

                if(appInfo instanceof LaunchableShortcutInstance)
                {
                    addComponent(new ShortcutInstance((LaunchableShortcutInstance) appInfo));
                }
                else
                {
                    addComponent(appInfo.getComponentName());
                }
            }
        }

        id = folderInfo.getId();

        if(!folderInfo.isLinked())
        {
            label = folderInfo.getLabel();
        }

        // The parent id is copied only for parent folders. The linked id comes from the parent
        // folder's own parent id, which is the same value toJSON writes as linkedid.
        if (folderInfo.isParent())
        {
            parentid = folderInfo.getParentId();
        }

        if(folderInfo.isLinked() && folderInfo.getParentFolder()!=null)
        {
            linkedid = folderInfo.getParentFolder().getParentId();
        }
    }

    protected void setModelIO(DeltaModelIO io) {
        this.io = io;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String value)
    {
        // Null or empty labels are ignored, keeping the current or default label.
        if(value!=null && !value.equals(""))
            label = value;
    }

    public String getLinkedId()
    {
        return linkedid;
    }

    public void setLinkedId(String value)
    {
        linkedid = value;
    }

    public String getParentId()
    {
        return parentid;
    }

    public void setParentId(String value)
    {
        parentid = value;
    }

    public ArrayList<Object> getComponents()
    {
        return orderedComponents;
    }

    public void setComponents(ArrayList<Object> value)
    {
        if(value != null)
        {
            // Stores the caller's list itself rather than a copy; null is ignored.
            orderedComponents = value;
        }
    }

    public void addComponent(Object value)
    {
        if(value != null)
        {
            if(orderedComponents == null) orderedComponents = new ArrayList<Object>();
            orderedComponents.add(value);
        }
    }

    public int getId()
    {
        return this.id;
    }

    public void setId(int value)
    {
        this.id = value;
    }


    public static AppFolder fromJSON(JSONObject json)
    {
        AppFolder folder = new AppFolder();

        try
        {
            // A linkedid key takes precedence, and label and contents are then not read at all.
            if(json.has("linkedid"))
            {
                folder.setLinkedId(json.getString("linkedid"));
            }
            else
            {
                if(json.has("label"))
                {
                    folder.setLabel(json.getString("label"));
                }

                if(json.has("contents"))
                {
                    JSONArray contents = json.getJSONArray("contents");

                    for(int i = 0; i < contents.length(); i++)
                    {
                        JSONObject app_json = contents.getJSONObject(i);

                        App app = App.fromJSON(app_json);

                        // App.fromJSON returns null for entries lacking type, packagename or name,
                        // and those entries are skipped. Otherwise the single component such an
                        // App holds is added.
                        if(app!=null && app.getComponents().size()>0)
                        {
                            folder.addComponent(app.getComponents().get(0));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On a JSON error the folder built so far is still returned, never null.
            e.printStackTrace();
        }

        return folder;
    }

    public static JSONObject toJSON(LaunchableFolder folder)
    {
        JSONObject r = null;

        try
        {
            r = new JSONObject();
            r.put("type", "folder");

            // Linked folders write only type and linkedid, mirroring fromJSON.
            if(folder.isLinked())
            {
                r.put("linkedid", folder.getParentFolder().getParentId());
            }
            else
            {
                r.put("label", folder.getLabel());

                ArrayList<LaunchableApp> apps = folder.getApps();

                if(apps!=null)
                {
                    JSONArray apps_json = new JSONArray();

                    for(LaunchableApp app : apps)
                    {
                        JSONObject app_json = app.toJSON();

                        // Items whose toJSON gives null are left out, so contents can be shorter
                        // than the app list.
                        if(app_json!=null)
                        {
                            apps_json.put(app_json);
                        }
                    }

                    r.put("contents", apps_json);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return r;
    }

}
