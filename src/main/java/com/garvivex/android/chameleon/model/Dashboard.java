/*
 * Models one dashboard: its wallpaper, widgets, context rules and app tray entries, keyed by a
 * GUID or a numeric id. Each mutator first changes the in-memory state and then reports the change
 * to the DeltaModelIO, if one was attached through setModelIO. Without an io the object is a plain
 * in-memory holder. The app tray exists in two forms: apptray holds model entries, and
 * cached_app_tray holds the items the LaunchableCatalogue resolved from them, rebuilt on demand.
 * Rules are turned into a ContextRuleSet, and files live in a per-dashboard folder under the model
 * folder.
 */
package com.garvivex.android.chameleon.model;

import android.content.ComponentName;
import android.content.Context;

import com.garvivex.android.chameleon.contextualization.ContextRuleSet;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.launchable.LaunchableShortcutInstance;
import com.garvivex.android.chameleon.model.io.DeltaModelIO;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.utils.ChameleonGUID;
import com.garvivex.android.utils.FileSystemUtil;
import com.garvivex.android.utils.TelephonyUtils;

import java.io.File;
import java.util.ArrayList;

public class Dashboard {

    public static final String TAG = "ChameleonDebug.Dashboard";

    private Wallpaper wallpaper;
    private ArrayList<WidgetInstance> widgets;
    private ArrayList<Modelable> apptray;
    private ArrayList<Rule> rules;
    /**
     * Resolved form of apptray; null until getAppTrayApps runs while the catalogue has apps.
     */
    private ArrayList<IconGrid.ListItem> cached_app_tray;

    /**
     * A generated local GUID unless one is passed in; getGUID prefers id once id is non-negative.
     */
    private String guid = "";
    public String label = "";
    private int id = -1;

    private DeltaModelIO io;

    public Dashboard(int id, String label)
    {
        guid = generateGUID();

        this.id = id;

        setGUID(guid);

        this.label = label;
        widgets = new ArrayList<WidgetInstance>();
        apptray = new ArrayList<Modelable>();
        rules = new ArrayList<Rule>();
    }

    public Dashboard(String label)
    {
        setGUID(generateGUID());
        this.label = label;
        widgets = new ArrayList<WidgetInstance>();
        apptray = new ArrayList<Modelable>();
        rules = new ArrayList<Rule>();
    }

    public Dashboard(String guid, String label)
    {
        setGUID(guid==null||guid.contentEquals("")?generateGUID():guid);
        this.label = label;
        widgets = new ArrayList<WidgetInstance>();
        apptray = new ArrayList<Modelable>();
        rules = new ArrayList<Rule>();
    }

    /**
     * Passes the io down to the wallpaper and to every current widget; rules and tray entries are
     * not given it here. Later additions receive it in setWallpaper, addWidget and setWidgets.
     */
    protected void setModelIO(DeltaModelIO io) {
        this.io = io;

        if(wallpaper!=null) wallpaper.setModelIO(io);
        if(widgets!=null)
        {
            for(WidgetInstance widget : widgets)
            {
                widget.setModelIO(io);
            }
        }
    }

    public void setWallpaper(Wallpaper wallpaper) {
        this.wallpaper = wallpaper;

        if(io!=null)
        {
            wallpaper.setModelIO(io);
            io.Dashboard_onSetWallpaper(this, wallpaper);
        }
    }

    public Wallpaper getWallpaper()
    {
        return this.wallpaper;
    }

    public synchronized ArrayList<WidgetInstance> getWidgets()
    {
        return this.widgets;
    }

    public void addWidget(WidgetInstance widget)
    {
        widgets.add(widget);

        if(io!=null)
        {
            widget.setModelIO(io);
            io.Dashboard_onAddWidget(this, widget);
        }
    }

    public void removeWidget(WidgetInstance widget)
    {
        widgets.remove(widget);

        if(io!=null)
        {
            io.Dashboard_onRemoveWidget(this, widget);
        }
    }

    public void setWidgets(ArrayList<WidgetInstance> widgets)
    {
        // The old list is kept so the io callback receives both lists. With an io attached, the
        // new list must not be null because it is iterated.
        ArrayList<WidgetInstance> prev_widgets = this.widgets;
        this.widgets = widgets;

        if(io!=null)
        {
            for (WidgetInstance widget : widgets)
            {
                widget.setModelIO(io);
            }

            io.Dashboard_onSetWidgets(this, prev_widgets, widgets);
        }
    }

    public ArrayList<Rule> getRules()
    {
        return this.rules;
    }

    public void setRules(ArrayList<Rule> rules)
    {
        ArrayList<Rule> prev_rules = this.rules;
        this.rules = rules;

        if(io!=null)
        {
            io.Dashboard_onSetRules(this,prev_rules,rules);
        }
    }

    public void addRule(Rule rule)
    {
        rules.add(rule);

        // The add is reported before the order change, so the io sees the new rule first and then
        // the full list in its new order.
        if(io!=null)
        {
            io.Dashboard_onAddRule(this, rule);
            io.Dashboard_onRuleOrderChanged(this, rules);
        }
    }

    public void addRule(Rule rule, int index)
    {
        // index must lie between 0 and the list size, otherwise ArrayList throws before any io
        // call.
        rules.add(index, rule);

        if(io!=null)
        {
            io.Dashboard_onAddRule(this, rule);
            io.Dashboard_onRuleOrderChanged(this, rules);
        }


    }

    public void removeRule(Rule rule)
    {
        rules.remove(rule);

        if(io!=null)
        {
            io.Dashboard_onRemoveRule(this, rule);

            io.Dashboard_onRuleOrderChanged(this, rules);
        }
    }

    public ArrayList<Modelable> getAppTray()
    {
        return this.apptray;
    }

    public void setAppTray(ArrayList<Modelable> trayitems)
    {
        // Replaces the list without notifying the io and leaves the cached tray untouched.
        this.apptray = trayitems;
    }

    public void addToAppTray(Modelable item)
    {
        if(item!=null)
        {
            this.apptray.add(item);
        }

        // The io is told even when item is null; only the list change is skipped.
        if(io!=null)
        {
            io.Dashboard_onAddAppTray(this, item);
        }
    }

    public void updateFolder(Modelable item)
    {
        if(io!=null)
        {
            io.Dashboard_onUpdateFolder(this, item);
        }
    }

    public void removeFromAppTray(Modelable item)
    {
        if(item!=null)
        {
            this.apptray.remove(item);
        }

        if(io!=null)
        {
            io.Dashboard_onRemoveAppTray(this, item);
        }
    }

    public void reorderAppTray()
    {
        if(io!=null)
        {
            io.Dashboard_onAppTrayOrderChanged(this, this.apptray);
        }
    }

    public boolean hasAppTrayItems()
    {
        // An existing cache counts even if it is empty, so this can be true while apptray is
        // empty.
        return getAppTray().size() > 0 || cached_app_tray!=null;
    }

    public void populateWithDefaultApps(Context context)
    {
        // The phone entry is added only on devices with telephony.
        if(TelephonyUtils.hasTelephony(context))
        {
            App phone = new App();
            // A limit of 1 makes getComponents(true) hand out only the first component listed; for
            // the browser that is the first of its two candidates.
            phone.limit = 1;
            phone.addComponent(new ComponentName("com.android.contacts","com.android.contacts.activities.DialtactsActivity"));
            this.apptray.add(phone);
        }

        App browser = new App();
        browser.limit = 1;
        browser.addComponent(new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"));
        browser.addComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
        this.apptray.add(browser);
        App settings = new App();
        settings.limit = 1;
        settings.addComponent(new ComponentName("com.android.settings","com.android.settings.Settings"));
        this.apptray.add(settings);
    }

    private String generateGUID()
    {
        return ChameleonGUID.generateLocalGUID();
    }

    public void setGUID(String guid)
    {
        this.guid = guid;
    }

    public String getGUID()
    {
        // For example, id 4 gives "4", while id -1 falls back to the GUID string.
        return id > -1 ? String.valueOf(id) : this.guid;
    }

    public void setId(int value)
    {
        id = value;
    }

    public int getId()
    {
        return this.id;
    }

    public ArrayList<IconGrid.ListItem> getAppTrayApps()
    {
        return getAppTrayApps(false);
    }

    public ArrayList<IconGrid.ListItem> getAppTrayApps(boolean refreshCache)
    {
        LaunchableCatalogue appCatalogue = LaunchableCatalogue.get();

        // Rebuilds only when the catalogue has apps and either no cache exists or a refresh is
        // requested. Otherwise it returns the old cache, which is null if the catalogue had no
        // apps yet.
        if(appCatalogue.hasApps() && (cached_app_tray == null || refreshCache))
        {
            cached_app_tray = new ArrayList<IconGrid.ListItem>();

            for(Modelable app : apptray)
            {
                // Each tray entry is resolved by the catalogue into the new list, in apptray
                // order.
                appCatalogue.resolveApplications(app, cached_app_tray);
            }

        }

        return cached_app_tray;
    }

    public ArrayList<Modelable> getLaunchableAppsAsApps(ArrayList<IconGrid.ListItem> launchableapps)
    {
        ArrayList<Modelable> r = new ArrayList<Modelable>();
        App app;
        LaunchableShortcutInstance shortcutInfo;
        LaunchableApp appInfo;
        LaunchableFolder folderInfo;
        AppFolder folder;
        ShortcutInstance inst;

        if(launchableapps !=null)
        {
            // Iterates over a copy, so the loop's size stays fixed even if the caller's list
            // changes in the meantime.
            ArrayList<IconGrid.ListItem> u_launchableapps = new ArrayList<IconGrid.ListItem>(launchableapps);

            for(int i = 0; i < u_launchableapps.size(); i++)
            {
                IconGrid.ListItem item = u_launchableapps.get(i);

                // Shortcut instances are tested before LaunchableApp, because a LaunchableApp can
                // itself be a shortcut instance and would otherwise take the app branch.
                if (item instanceof LaunchableShortcutInstance)
                {
                    shortcutInfo = (LaunchableShortcutInstance) item;
                    inst = new ShortcutInstance(shortcutInfo);

                    r.add(inst);
                }
                else if (item instanceof LaunchableApp)
                {
                    appInfo = (LaunchableApp) item;

                    // Only the activity class name is kept; the package name is dropped.
                    app = new App(appInfo.getComponentName().getClassName());
                    r.add(app);
                }
                else if(item instanceof LaunchableFolder)
                {
                    folderInfo = (LaunchableFolder)item;

                    folder = new AppFolder(folderInfo);
                    r.add(folder);
                }
            }
        }

        return r;
    }

    public void gotoSleep()
    {

    }

    public void wakeUp()
    {

    }

    public ArrayList<Modelable> getApps()
    {
        // With a cache, returns fresh model objects rebuilt from the resolved items. Without one,
        // it returns the apptray list itself.
        ArrayList<Modelable> list = cached_app_tray == null ? null : getLaunchableAppsAsApps(cached_app_tray);
        if(list == null) list = this.apptray;
        return list;
    }

    public ArrayList<IconGrid.ListItem> getCachedAppTrayItems()
    {
        return cached_app_tray;
    }

    public ContextRuleSet getContextRuleSet()
    {
        ContextRuleSet r = new ContextRuleSet(getGUID());

        for(Rule rule : rules)
        {
            // Null rules and rules with missing or invalid data are skipped, so the set can hold
            // fewer rules than the dashboard.
            if(rule!=null && rule.getData()!=null && rule.getData().isValid())
            {
                r.addRule(rule.toContextRule());
            }
        }

        return r;
    }

    public File getStorageFolder(Context context)
    {
        File model_dir = Model.getModelFolder(context);

        // Named from the guid field rather than getGUID, so setting an id later does not change
        // the folder. It is created one level deep if missing.
        File dashboard_dir = new File(model_dir, guid);

        if(!dashboard_dir.exists())
        {
            dashboard_dir.mkdir();
        }

        return dashboard_dir;
    }

    public void deleteStorageFolder(Context context)
    {
        File folder = getStorageFolder(context);

        if(folder!=null)
        {
            // getStorageFolder creates the folder first if it is absent, so the delete always has
            // a target path.
            FileSystemUtil.deleteFolder(folder);
        }
    }

    public void save()
    {
        // Without an io, nothing is saved.
        if(io!=null) io.Dashboard_onSave(this);
    }

}
