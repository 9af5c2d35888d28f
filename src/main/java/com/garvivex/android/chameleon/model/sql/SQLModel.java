/*
 * Persists the launcher's model (dashboards, widgets, widget data, tray apps, folders, context
 * rules) through a ContentResolver and rebuilds it on load. Each write goes to a ChameleonProvider
 * URI. An id of -1 marks an object that has not been stored yet. Add and update methods hand off
 * to each other based on that id, and a successful insert copies the new row id back onto the
 * model object. Loading starts at getDefaultUser and descends through dashboards into their
 * widgets, tray items and rules. Failures inside the try blocks are not rethrown: they go to
 * caughtException, and the method returns its default value (null, 0 or an empty list).
 */
package com.garvivex.android.chameleon.model.sql;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.model.App;
import com.garvivex.android.chameleon.model.AppFolder;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Modelable;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.User;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.model.sql.tables.AppFoldersTable;
import com.garvivex.android.chameleon.model.sql.tables.AppTraysTable;
import com.garvivex.android.chameleon.model.sql.tables.ContextRulesTable;
import com.garvivex.android.chameleon.model.sql.tables.DashboardsTable;
import com.garvivex.android.chameleon.model.sql.tables.UsersTable;
import com.garvivex.android.chameleon.model.sql.tables.WidgetDataTable;
import com.garvivex.android.chameleon.model.sql.tables.WidgetsTable;
import com.garvivex.android.chameleon.providers.ChameleonProvider;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.utils.StringUtils;

import java.util.ArrayList;

public class SQLModel {

    /**
     * Shared instance. It is created lazily by get(Context) and read by get(), so get() must not
     * be used before get(Context) has run once.
     */
    private static SQLModel instance = null;
    /**
     * Kept for the object's whole life. It is used to build LaunchableFolder wrappers and, when it
     * is an Activity, to show error toasts.
     */
    private Context context = null;
    /**
     * Obtained once in the constructor and used for every query, insert, update and delete.
     * destroy() sets it to null.
     */
    private ContentResolver resolver;

    /**
     * Only the first call's context is used. Later calls ignore their argument and return the
     * instance already built.
     */
    public static SQLModel get(Context context) {
        if (instance == null) {
            instance = new SQLModel(context);
        }
        return instance;
    }

    /**
     * Returns null until get(Context) has created the instance.
     */
    public static SQLModel get() {
        return instance;
    }

    public SQLModel(Context context) {
        this.context = context;
        resolver = this.context.getContentResolver();
    }

    /**
     * Inserts a new dashboard row and gives the model its row id. Returns the provider's insert
     * Uri, or null when the dashboard was already stored, is missing, or the insert failed.
     */
    public Uri addDashboard(DashboardLayout dashboardLayout) {
        Uri addedId = null;
        Dashboard dashboard = null;
        if (dashboardLayout != null) {
            dashboard = dashboardLayout.getDashboard();
        }
        if (dashboard != null) {
            // -1 means this dashboard has no row yet. Any other id takes the update path instead.
            if (dashboard.getId() == -1) {
                try {
                    ContentValues values = new ContentValues();
                    // The owner is always user 1, the same row getDefaultUser loads, so new
                    // dashboards show up on the next load.
                    values.put("user_id", 1);
                    values.put("dashboard_name", dashboard.label);
                    values.put("dashboard_wallpaper", dashboard.getWallpaper().src);

                    // The provider returns a Uri ending in the new row id. For example,
                    // ".../dashboards/7" gives setId(7), so the next save of this dashboard goes
                    // to updateDashboard. A null Uri or a non-numeric segment throws and is
                    // reported through caughtException.
                    addedId = resolver.insert(ChameleonProvider.DASHBOARDS_URI, values);

                    String addedIdString = addedId.getLastPathSegment();
                    int idInt = Integer.valueOf(addedIdString);
                    dashboard.setId(idInt);

                    ChameleonActivity.log("SQL", "dashboards[" + idInt + "] Added: " + dashboard.label);
                } catch (Exception e) {
                    caughtException(e);
                }
            } else {
                // updateDashboard only calls back into addDashboard for id -1, so the two methods
                // cannot loop on a stored dashboard.
                updateDashboard(dashboardLayout);
            }
        }

        return addedId;
    }

    /**
     * Rewrites the owner, name and wallpaper source of an existing dashboard row, addressed as
     * DASHBOARD_URI plus "/" plus the id. Returns the number of rows the provider reports as
     * changed.
     */
    public int updateDashboard(DashboardLayout dashboardLayout) {
        Dashboard dashboard = null;
        if (dashboardLayout != null) {
            dashboard = dashboardLayout.getDashboard();
        }

        int updateCount = 0;
        if (dashboard != null) {
            if (dashboard.getId() != -1) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("user_id", 1);
                    values.put("dashboard_name", dashboard.label);
                    values.put("dashboard_wallpaper", dashboard.getWallpaper().src);

                    String dashId = String.valueOf(dashboard.getId());

                    Uri uri = Uri.parse(ChameleonProvider.DASHBOARD_URI + "/" + dashId);

                    updateCount = resolver.update(uri, values, null, null);

                    ChameleonActivity.log("SQL", "dashboards[" + dashId + "] Updated: " + dashboard.label);
                } catch (Exception e) {
                    caughtException(e);
                }
            } else {
                // An unsaved dashboard is inserted instead. The insert Uri is dropped here, so
                // this path returns 0.
                addDashboard(dashboardLayout);
            }
        }

        return updateCount;
    }

    /**
     * Deletes a stored dashboard together with its widget rows and tray rows. Returns the sum of
     * the three delete counts. Unsaved or null dashboards return 0 without touching the provider.
     */
    public int deleteDashboard(DashboardLayout dashboardLayout) {
        Dashboard dashboard = null;
        if (dashboardLayout != null) {
            dashboard = dashboardLayout.getDashboard();
        }

        int delCount = 0;
        if (dashboard != null) {
            String idString = String.valueOf(dashboard.getId());
            if (dashboard.getId() != -1) {
                try {
                    // Widget rows go first, then tray rows, and the dashboard row last. Each
                    // delete is keyed by the same dashboard id string.
                    Uri uri = Uri.parse(ChameleonProvider.DASHBOARD_WIDGETS_URI + "/" + idString);
                    delCount = resolver.delete(uri, null, null);

                    uri = Uri.parse(ChameleonProvider.DASHBOARD_TRAY_APPS_URI + "/" + idString);
                    delCount += resolver.delete(uri, null, null);

                    uri = Uri.parse(ChameleonProvider.DASHBOARD_URI + "/" + idString);
                    delCount += resolver.delete(uri, null, null);

                    ChameleonActivity.log("SQL", "dashboards[" + idString + "] Deleted: " + dashboard.label + " with " + (delCount - 1) + " widgets.");
                } catch (Exception e) {
                    caughtException(e);

                }
            }
        }

        return delCount;
    }

    /**
     * Inserts a widget row from the widget instance together with its current grid placement from
     * the layout. Returns the insert Uri, or null when the widget is missing, already stored or
     * the insert failed.
     */
    public Uri addWidget(WidgetLayout widgetLayout) {
        Uri addedId = null;
        WidgetInstance widget = null;
        if (widgetLayout != null) {
            widget = widgetLayout.getWidgetInstance();
        }
        if (widget != null) {
            if (widget.getId() == -1) {
                try {
                    ContentValues values = new ContentValues();
                    // The dashboard id comes from the widget's back reference. This requires
                    // getDashboard() to be non-null, otherwise the resulting exception is sent to
                    // caughtException.
                    values.put("dashboard_id", widget.getDashboard().getId());
                    values.put("app_widget_id", widget.getAppWidgetId());
                    values.put("source", widget.getSRC());
                    // Grid column is stored as x and row as y. Width, height and orientation come
                    // from the same layout params.
                    values.put("x", widgetLayout.getGridLayoutParams().column);
                    values.put("y", widgetLayout.getGridLayoutParams().row);
                    values.put("width", widgetLayout.getGridLayoutParams().width);
                    values.put("height", widgetLayout.getGridLayoutParams().height);
                    values.put("orientation", widgetLayout.getGridLayoutParams().orientation);
                    // The widget's string form is encrypted with StringUtils.encrypt before
                    // storage. Readers must decrypt it with the same key string.
                    values.put("data", StringUtils.encrypt(widget.getDataAsString(),"WIDGET_ENCRYPTION_KEY_PLACEHOLDER"));
                    // tag is written as an empty string on every save.
                    values.put("tag", "");

                    addedId = resolver.insert(ChameleonProvider.WIDGETS_URI, values);

                    // The last path segment of the returned Uri is the new row id. For example,
                    // ".../widgets/12" stores id 12 on the widget, so later saves update that row.
                    String idString = addedId.getLastPathSegment();
                    int idInt = Integer.valueOf(idString);
                    widget.setId(idInt);

                    ChameleonActivity.log("SQL", "widgets[" + idInt + "] Added: " + widget.getSRC() + ", " + widget.getAppWidgetId());
                } catch (Exception e) {
                    caughtException(e);
                }
            } else {
                updateWidget(widgetLayout);
            }
        }

        return addedId;
    }

    /**
     * Writes the same full column set as addWidget. A move or resize overwrites position, size and
     * data together. Returns the provider's changed-row count.
     */
    public int updateWidget(WidgetLayout widgetLayout) {
        WidgetInstance widget = null;
        if (widgetLayout != null) {
            widget = widgetLayout.getWidgetInstance();
        }

        int updateCount = 0;
        if (widget != null) {
            if (widget.getId() != -1) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("dashboard_id", widget.getDashboard().getId());
                    values.put("app_widget_id", widget.getAppWidgetId());
                    values.put("source", widget.getSRC());
                    values.put("x", widgetLayout.getGridLayoutParams().column);
                    values.put("y", widgetLayout.getGridLayoutParams().row);
                    values.put("width", widgetLayout.getGridLayoutParams().width);
                    values.put("height", widgetLayout.getGridLayoutParams().height);
                    values.put("orientation", widgetLayout.getGridLayoutParams().orientation);
                    values.put("data", StringUtils.encrypt(widget.getDataAsString(),"WIDGET_ENCRYPTION_KEY_PLACEHOLDER"));
                    values.put("tag", "");

                    String widgetId = String.valueOf(widget.getId());

                    Uri uri = Uri.parse(ChameleonProvider.WIDGET_URI + "/" + widgetId);

                    updateCount = resolver.update(uri, values, null, null);

                    ChameleonActivity.log("SQL", "widgets[" + widgetId + "] Updated: " + widget.getSRC() + ", " + widget.getAppWidgetId());
                } catch (Exception e) {
                    caughtException(e);
                }
            } else {
                // An unsaved widget is inserted instead, and this path returns 0.
                addWidget(widgetLayout);
            }
        }

        return updateCount;
    }

    /**
     * Removes the single row at WIDGET_URI plus "/" plus the widget id. Returns the provider's
     * delete count, or 0 for an unsaved or null widget.
     */
    public int deleteWidget(WidgetLayout widgetLayout) {
        WidgetInstance widget = null;
        if (widgetLayout != null) {
            widget = widgetLayout.getWidgetInstance();
        }

        int deleteCount = 0;
        if (widget != null) {
            if (widget.getId() != -1) {
                try {
                    String widgetId = String.valueOf(widget.getId());

                    Uri uri = Uri.parse(ChameleonProvider.WIDGET_URI + "/" + widgetId);
                    deleteCount += resolver.delete(uri, null, null);

                    ChameleonActivity.log("SQL", "widgets[" + widgetId + "] Deleted: " + widget.getSRC() + ", " + widget.getAppWidgetId());
                } catch (Exception e) {
                    caughtException(e);
                }

            }
        }

        return deleteCount;
    }

    /**
     * Upserts the data rows for a widget source, keyed by its GUID. The method reads the existing
     * rows for that GUID once, then for each piece of data either updates the matching row or
     * inserts a new one. Returns the count from an update call, or 0 when only inserts happened.
     */
    public int updateWidgetData(WidgetInfo widgetInfo) {
        int updateCount = 0;
        if (widgetInfo != null) {
            try {
                String widgetGUID = widgetInfo.getGUID();

                Uri uri = Uri.parse(ChameleonProvider.WIDGET_DATA_URI + "/" + widgetGUID);

                //SELECT query
                Cursor cur = resolver.query(uri, null, null, null, null);

                // Composite widgets keep one row per data part, identified by the part's suffix in
                // widget_data_src.
                if (widgetInfo.usesCompositeData()) {

                    ArrayList<WidgetInfo.CatalogueWidgetCompositeData> compositeDataArrayList = widgetInfo.getCompositeData();

                    // The same cursor is rewound with moveToFirst for every part, so each part
                    // gets a full scan of the rows read before the loop.
                    for (WidgetInfo.CatalogueWidgetCompositeData data : compositeDataArrayList) {
                        boolean updating = false;
                        if ((cur != null) && (cur.getCount() > 0)) {
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                String compareGUID = cur.getString(WidgetDataTable.indexOf("widget_src"));
                                String compareSuffix = cur.getString(WidgetDataTable.indexOf("widget_data_src"));
                                // A row matches only when both the GUID and this part's suffix
                                // match. A row with the same GUID but another suffix leads to an
                                // insert.
                                if ((compareGUID.equals(widgetInfo.getGUID())) && (data.suffix.equals(compareSuffix))) {
                                    updating = true;
                                    break;
                                }
                                cur.moveToNext();
                            }
                        }

                        ContentValues dataValues = new ContentValues();

                        // Each part's data is encrypted before it is stored, the same way as
                        // non-composite data below.
                        dataValues.put("widget_data", StringUtils.encrypt(data.getDataAsString(),"WIDGET_DATA_ENCRYPTION_KEY_PLACEHOLDER"));

                        if (updating) {
                            // The where clause limits the update to this part's row, so sibling
                            // parts under the same GUID are left unchanged.
                            final String where = "widget_src = ? AND widget_data_src = ?";
                            final String[] whereArgs = new String[]{widgetInfo.getGUID(), data.suffix};
                            updateCount = resolver.update(uri, dataValues, where, whereArgs);

                            ChameleonActivity.log("SQL", "widgetData[" + widgetInfo.getGUID() + "/" + data.suffix + "] Updated");
                        } else {
                            // New rows carry both keys so that the next call's scan can find them
                            // and take the update path.
                            dataValues.put("widget_src", widgetInfo.getGUID());
                            dataValues.put("widget_data_src", data.suffix);
                            resolver.insert(uri, dataValues);

                            ChameleonActivity.log("SQL", "widgetData[" + widgetInfo.getGUID() + "/" + data.suffix + "] Inserted");
                        }

                    }

                } else {
                    //Check for existing entry
                    boolean updating = false;
                    // Non-composite widgets keep a single row. Any row with this GUID means an
                    // update is needed.
                    if ((cur != null) && (cur.getCount() > 0)) {
                        cur.moveToFirst();
                        while (!cur.isAfterLast()) {
                            String compareGUID = cur.getString(WidgetDataTable.indexOf("widget_src"));
                            if (compareGUID.equals(widgetInfo.getGUID())) {
                                updating = true;
                                break;
                            }
                            cur.moveToNext();
                        }
                    }

                    ContentValues dataValues = new ContentValues();

                    dataValues.put("widget_data", StringUtils.encrypt(widgetInfo.getDataAsString(),"WIDGET_DATA_ENCRYPTION_KEY_PLACEHOLDER"));

                    if (updating) {
                        // No where clause is passed, so the update covers whatever rows the GUID
                        // Uri addresses.
                        updateCount = resolver.update(uri, dataValues, null, null);

                        ChameleonActivity.log("SQL", "widgetData[" + widgetInfo.getGUID() + "] Updated");
                    } else {
                        dataValues.put("widget_src", widgetInfo.getGUID());
                        resolver.insert(uri, dataValues);

                        ChameleonActivity.log("SQL", "widgetData[" + widgetInfo.getGUID() + "] Inserted");
                    }
                }

                // The cursor is closed after either branch finishes. Rows inserted during this
                // call are not in it.
                if (cur != null) {
                    cur.close();
                }

            } catch (Exception e) {
                caughtException(e);
            }
        }

        return updateCount;
    }

    /**
     * Writes one tray row per item in dashboard.getApps(), in list order. Unsaved folders are
     * inserted first so their ids can be referenced. Returns the dashboard's tray Uri, or null for
     * an unsaved or null dashboard or when an exception occurs.
     */
    public Uri addAppsForDashboard(Dashboard dashboard) {
        Uri addedId = null;
        if (dashboard != null) {
            if (dashboard.getId() != -1) {
                try {
                    // The cached tray items are read as parallel to apps by index. This is what
                    // lets an id assigned to a new folder be copied onto the LaunchableFolder
                    // shown at the same position.
                    ArrayList<IconGrid.ListItem> cachedScreen = dashboard.getCachedAppTrayItems();
                    ArrayList<Modelable> apps = dashboard.getApps();
                    for (int i = 0; i < apps.size(); i++) {
                        App app = null;
                        AppFolder folder = null;
                        Modelable modelable = apps.get(i);
                        if (modelable instanceof App) {
                            app = (App) modelable;
                        } else if (modelable instanceof AppFolder) {
                            folder = (AppFolder) modelable;
                        }

                        ContentValues values = new ContentValues();
                        values.put("dashboard_id", dashboard.getId());
                        // The list index i is stored as app_position, which getAppsForDashboard
                        // uses as its sort order on load.
                        values.put("app_position", i);

                        if (app != null) {

                            values.put("app_limit", app.limit);

                            // An app with a non-empty activity name stores only that name.
                            // Component names are written only when the name is empty.
                            if (!app.activityName.equals("")) {
                                values.put("app_activity_name", app.activityName);
                            } else {
                                if (app.components != null) {
                                    // Components are joined as package/class pairs separated by
                                    // commas. For example, two components give
                                    // "a.pkg/a.pkg.Main,b.pkg/b.pkg.Start" with no trailing comma.
                                    StringBuilder componentsBuilder = new StringBuilder();
                                    for (int c = 0; c < app.components.size(); c++) {
                                        ComponentName cn = app.components.get(c);
                                        String componentString = cn.getPackageName() + "/" + cn.getClassName();
                                        componentsBuilder.append(componentString);
                                        if (c < app.components.size() - 1) {
                                            componentsBuilder.append(",");
                                        }
                                    }
                                    values.put("app_components", componentsBuilder.toString());
                                }
                            }

                        } else if (folder != null) {
                            // addFolder(AppFolder) inserts the folder and sets its id. The id is
                            // then also pushed onto the cached LaunchableFolder at index i, if the
                            // cache reaches that far and holds a folder there.
                            if (folder.getId() == -1) {
                                Uri uri = addFolder(folder);
                                int id = Integer.valueOf(uri.getLastPathSegment());
                                folder.setId(id);
                                if ((cachedScreen != null) && (cachedScreen.size() > i)) {
                                    IconGrid.ListItem item = cachedScreen.get(i);
                                    if (item instanceof LaunchableFolder) {
                                        LaunchableFolder launchableFolder = (LaunchableFolder) item;
                                        launchableFolder.setId(id);
                                    }
                                }
                            } else {
                                // Already-stored folders have their name and contents rewritten
                                // before the tray row is written.
                                updateFolder(folder);
                            }

                            // app_folder_id is written only when the folder ended up with a real
                            // id. getAppsForDashboard needs this column to find the folder again.
                            if (folder.getId() != -1) {
                                values.put("app_folder_id", folder.getId());
                            }
                        }

                        // One insert per tray item. The returned Uri is overwritten on each pass
                        // and replaced after the loop.
                        addedId = resolver.insert(ChameleonProvider.DASHBOARD_TRAY_APPS_URI, values);
                    }

                    // The return value is the tray Uri for the whole dashboard, not the last
                    // inserted row.
                    addedId = Uri.parse(ChameleonProvider.DASHBOARD_TRAY_APPS_URI + "/" + dashboard.getId());

                    ChameleonActivity.log("SQL", "appTrays[" + dashboard.label + "] Added: " + apps.size() + " apps");
                } catch (Exception e) {
                    caughtException(e);
                }
            }
        }

        return addedId;
    }

    /**
     * Replaces a dashboard's tray on a new background thread by deleting all its tray rows and
     * then re-adding them from the current list. The returned count is dashboard.getApps().size()
     * read at call time, so the rows may not be written yet when the method returns.
     */
    public int updateAppsForDashboard(final Dashboard dashboard) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the class object keeps two tray rewrites from interleaving. Without
                // it, one thread's inserts could be removed by another thread's delete, or the
                // rows could be written twice.
                synchronized (SQLModel.class) {
                    long startTime = System.currentTimeMillis();
                    deleteAppsForDashboard(dashboard);
                    ChameleonActivity.log("SQL", "Deleting apps took: " + (System.currentTimeMillis() - startTime) + " ms");

                    startTime = System.currentTimeMillis();
                    addAppsForDashboard(dashboard);
                    ChameleonActivity.log("SQL", "Adding apps took: " + (System.currentTimeMillis() - startTime) + " ms");
                }
            }
        });
        thread.start();

        return dashboard.getApps().size();
    }

    /**
     * Removes every tray row for the dashboard in one delete and returns the provider's count.
     * Unsaved or null dashboards return 0.
     */
    public int deleteAppsForDashboard(Dashboard dashboard) {
        int delCount = 0;
        if (dashboard != null) {
            if (dashboard.getId() != -1) {
                try {
                    Uri uri = Uri.parse(ChameleonProvider.DASHBOARD_TRAY_APPS_URI + "/" + dashboard.getId());
                    delCount = resolver.delete(uri, null, null);
                    ChameleonActivity.log("SQL", "appTrays[" + dashboard.label + "] Deleted: " + delCount + " apps");
                } catch (Exception e) {
                    caughtException(e);
                }
            }
        }
        return delCount;
    }

    /**
     * Wraps the model folder in a LaunchableFolder, inserts it, and copies the new id back onto
     * the AppFolder. It reads the id from the returned Uri, so it depends on the insert path
     * returning a non-null Uri.
     */
    public Uri addFolder(AppFolder folder) {
        Uri uri = addFolder(new LaunchableFolder(context, folder));
        int id = Integer.valueOf(uri.getLastPathSegment());
        folder.setId(id);
        return uri;
    }

    /**
     * Inserts a folder row holding its label and member components. Returns FOLDER_URI plus "/"
     * plus the new id. Returns null when the folder is already stored (the update path), is null,
     * or the insert fails.
     */
    public Uri addFolder(LaunchableFolder folder) {
        Uri addedId = null;
        if (folder != null) {
            if (folder.getId() == -1) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("folder_name", folder.getLabel());

                    StringBuilder componentsBuilder = new StringBuilder();
                    ArrayList<LaunchableApp> launchableApps = folder.getApps();
                    // A folder with no apps is stored without an app_components column.
                    if ((launchableApps != null) && (launchableApps.size() > 0)) {
                        for (int c = 0; c < launchableApps.size(); c++) {
                            LaunchableApp launchableApp = launchableApps.get(c);
                            String packageName = launchableApp.getPackageName();
                            String className = launchableApp.getName();
                            // Each member is encoded as package/class, with commas between
                            // members, the same format used for tray app components.
                            String componentString = packageName + "/" + className;
                            componentsBuilder.append(componentString);
                            if (c < launchableApps.size() - 1) {
                                componentsBuilder.append(",");
                            }
                        }
                        values.put("app_components", componentsBuilder.toString());
                    }

                    addedId = resolver.insert(ChameleonProvider.FOLDERS_URI, values);

                    String addedIdString = addedId.getLastPathSegment();
                    int id = Integer.valueOf(addedIdString);
                    folder.setId(id);

                    // The result is rebuilt on FOLDER_URI rather than taken from the insert Uri,
                    // so callers always get the single-folder form.
                    addedId = Uri.parse(ChameleonProvider.FOLDER_URI + "/" + id);

                    ChameleonActivity.log("SQL", "appFolders[" + id + "] Added: " + launchableApps.size() + " apps");
                } catch (Exception e) {
                    caughtException(e);
                }

            } else {
                // A stored folder is updated instead, and this path returns null.
                updateFolder(folder);
            }
        }

        return addedId;
    }

    /**
     * Builds a LaunchableFolder wrapper from the model folder so the update reads the label and
     * apps through the same getters as the insert.
     */
    public int updateFolder(AppFolder folder) {
        return updateFolder(new LaunchableFolder(context, folder));
    }

    /**
     * Rewrites the name and components of an existing folder row. Returns the provider's
     * changed-row count.
     */
    public int updateFolder(LaunchableFolder folder) {
        int updateCount = 0;
        if (folder != null) {
            if (folder.getId() != -1) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("folder_name", folder.getLabel());
                    StringBuilder componentsBuilder = new StringBuilder();
                    ArrayList<LaunchableApp> folderLaunchableApps = folder.getApps();
                    if ((folderLaunchableApps != null) && (folderLaunchableApps.size() > 0)) {
                        for (int c = 0; c < folderLaunchableApps.size(); c++) {
                            LaunchableApp launchableApp = folderLaunchableApps.get(c);
                            String packageName = launchableApp.getPackageName();
                            String className = launchableApp.getName();
                            String componentString = packageName + "/" + className;
                            componentsBuilder.append(componentString);
                            if (c < folderLaunchableApps.size() - 1) {
                                componentsBuilder.append(",");
                            }
                        }
                        // When the folder is now empty, app_components is left out of the values,
                        // so the update does not change the stored component list.
                        values.put("app_components", componentsBuilder.toString());
                    }

                    Uri uri = Uri.parse(ChameleonProvider.FOLDER_URI + "/" + folder.getId());
                    updateCount = resolver.update(uri, values, null, null);

                    ChameleonActivity.log("SQL", "appFolders[" + folder.getId() + "] Updated with : " + folderLaunchableApps.size() + " apps");
                } catch (Exception e) {
                    caughtException(e);
                }
            } else {
                // An unsaved folder is inserted instead, and this path returns 0.
                addFolder(folder);
            }
        }

        return updateCount;
    }

    /**
     * Both public overloads skip null or unsaved folders and share the private id-based delete.
     */
    public int deleteFolder(AppFolder folder) {
        int delCount = 0;
        if (folder != null) {
            if (folder.getId() != -1) {
                delCount = deleteFolder(folder.getId());
            }
        }
        return delCount;

    }

    public int deleteFolder(LaunchableFolder folder) {
        int delCount = 0;
        if (folder != null) {
            if (folder.getId() != -1) {
                delCount = deleteFolder(folder.getId());
            }
        }
        return delCount;

    }

    /**
     * Deletes the folder row at FOLDER_URI plus "/" plus the id. Tray rows that reference this
     * folder are not touched here.
     */
    private int deleteFolder(int id) {
        int delCount = 0;
        try {
            Uri uri = Uri.parse(ChameleonProvider.FOLDER_URI + "/" + id);
            delCount = resolver.delete(uri, null, null);

            ChameleonActivity.log("SQL", "appFolders[" + id + "] Deleted");
        } catch (Exception e) {
            caughtException(e);
        }

        return delCount;
    }

    /**
     * Inserts a context rule linked to a dashboard, storing its title, its JSON data and a numeric
     * type code. On success returns CONTEXT_RULE_URI plus "/" plus the new id. Returns null on the
     * update path or on failure.
     */
    public Uri addContextRule(Rule rule) {
        Uri addedId = null;
        if (rule != null) {
            if (rule.getId() == -1) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("dashboard_id", rule.getDashboardId());
                    values.put("rule_title", rule.getLabel());
                    values.put("rules_json", rule.getData().toJSONString());

                    // Type names map to codes: location is 2, wifi is 4, schedule is 8. Any other
                    // type is stored as -1.
                    int rule_type = -1;
                    if (rule.getType().isType("location")) {
                        rule_type = 2;
                    } else if (rule.getType().isType("wifi")) {
                        rule_type = 4;
                    } else if (rule.getType().isType("schedule")) {
                        rule_type = 8;
                    }
                    values.put("rule_type", rule_type);

                    addedId = resolver.insert(ChameleonProvider.CONTEXT_RULES_URI, values);

                    // The new row id is parsed from the insert Uri and set on the rule, so the
                    // rule's next save goes to updateContextRule.
                    String addedIdString = addedId.getLastPathSegment();
                    int id = Integer.valueOf(addedIdString);
                    rule.setId(id);

                    addedId = Uri.parse(ChameleonProvider.CONTEXT_RULE_URI + "/" + id);

                    ChameleonActivity.log("SQL", "contextRules[" + id + "] Added: " + rule.getLabel());
                } catch (Exception e) {
                    caughtException(e);
                }
            } else {
                updateContextRule(rule);
            }
        }

        return addedId;
    }

    /**
     * Rewrites all columns of an existing rule, using the same type mapping as addContextRule.
     * Returns the changed-row count, or 0 when it falls back to an insert.
     */
    public int updateContextRule(Rule rule) {
        int updateCount = 0;
        if (rule != null) {
            if (rule.getId() != -1) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("dashboard_id", rule.getDashboardId());
                    values.put("rule_title", rule.getLabel());
                    values.put("rules_json", rule.getData().toJSONString());
                    int rule_type = -1;
                    if (rule.getType().isType("location")) {
                        rule_type = 2;
                    } else if (rule.getType().isType("wifi")) {
                        rule_type = 4;
                    } else if (rule.getType().isType("schedule")) {
                        rule_type = 8;
                    }
                    values.put("rule_type", rule_type);

                    Uri uri = Uri.parse(ChameleonProvider.CONTEXT_RULE_URI + "/" + rule.getId());
                    updateCount = resolver.update(uri, values, null, null);

                    ChameleonActivity.log("SQL", "contextRules[" + rule.getId() + "] Updated : " + rule.getLabel());
                } catch (Exception e) {
                    caughtException(e);
                }

            } else {
                addContextRule(rule);
            }
        }

        return updateCount;
    }

    /**
     * Deletes a stored rule by id and returns the provider's count. Unsaved or null rules return
     * 0.
     */
    public int deleteContextRule(Rule rule) {
        int delCount = 0;
        if (rule != null) {
            if (rule.getId() != -1) {
                try {
                    Uri uri = Uri.parse(ChameleonProvider.CONTEXT_RULE_URI + "/" + rule.getId());
                    delCount = resolver.delete(uri, null, null);

                    ChameleonActivity.log("SQL", "contextRules[" + rule.getId() + "] Deleted");
                } catch (Exception e) {
                    caughtException(e);
                }
            }
        }

        return delCount;
    }

    /**
     * Loads user 1 and, through getDashboardsForUser, every dashboard with its widgets, tray and
     * rules. Returns null when the row is missing or the query fails.
     */
    public User getDefaultUser() {
        User user = null;
        try {
            // Id 1 is the same fixed user_id that addDashboard and updateDashboard write.
            Uri uri = Uri.parse(ChameleonProvider.USER_URI + "/" + "1");
            Cursor cur = resolver.query(uri, UsersTable.COLUMNS, null, null, null);

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    user = UsersTable.getUserFromCursor(cur);
                    ArrayList<Dashboard> dashboards = getDashboardsForUser(user.id);
                    user.setDashboards(dashboards);
                }
                cur.close();
            }
        } catch (Exception e) {
            caughtException(e);
        }

        // The table dumps run after every load attempt, whether it succeeded or not.
        dumpAll();

        return user;
    }

    /**
     * Builds the full dashboard list for a user, ordered by dashboard_position. For each dashboard
     * it runs three more queries: widgets, tray and rules. A failure partway through returns the
     * dashboards collected so far.
     */
    public ArrayList<Dashboard> getDashboardsForUser(int id) {
        ArrayList<Dashboard> dashboards = new ArrayList<Dashboard>();
        try {
            Uri uri = Uri.parse(ChameleonProvider.USER_DASHBOARDS_URI + "/" + id);
            // The sort column is handed to the provider as the sortOrder argument.
            Cursor cur = resolver.query(uri, DashboardsTable.COLUMNS, null, null, "dashboard_position");

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        // Rows for which getDashboardFromCursor returns null are skipped, and the
                        // child queries are not run for them.
                        Dashboard dashboard = DashboardsTable.getDashboardFromCursor(cur);
                        if (dashboard != null) {
                            ArrayList<WidgetInstance> widgets = getWidgetsForDashboard(dashboard);
                            dashboard.setWidgets(widgets);
                            ArrayList<Modelable> tray = getAppsForDashboard(dashboard);
                            dashboard.setAppTray(tray);
                            ArrayList<Rule> rules = getRulesForDashboard(dashboard);
                            dashboard.setRules(rules);
                            dashboards.add(dashboard);
                        }
                        cur.moveToNext();
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            caughtException(e);
        }
        return dashboards;
    }


    /**
     * Reads a dashboard's widget rows. A null dashboard is still queried, using id -1.
     */
    public ArrayList<WidgetInstance> getWidgetsForDashboard(Dashboard dashboard) {
        ArrayList<WidgetInstance> widgets = new ArrayList<WidgetInstance>();

        int id = -1;
        if (dashboard != null) {
            id = dashboard.getId();
        }

        try {
            Uri uri = Uri.parse(ChameleonProvider.DASHBOARD_WIDGETS_URI + "/" + id);
            Cursor cur = resolver.query(uri, WidgetsTable.COLUMNS, null, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        WidgetInstance widget = WidgetsTable.getWidgetFromCursor(cur);
                        if (widget != null) {
                            // Each loaded widget gets a back reference to its dashboard, which
                            // addWidget and updateWidget read to fill dashboard_id.
                            widget.setDashboard(dashboard);
                            widgets.add(widget);
                        }
                        cur.moveToNext();
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            caughtException(e);
        }

        return widgets;
    }

    /**
     * Reads every data row stored under a widget source key. Rows for which
     * getWidgetDataFromCursor returns null are left out of the result.
     */
    public ArrayList<WidgetInfo.CatalogueWidgetCompositeData> getWidgetDataForSource(String src) {
        ArrayList<WidgetInfo.CatalogueWidgetCompositeData> dataList = new ArrayList<WidgetInfo.CatalogueWidgetCompositeData>();
        try {
            Uri uri = Uri.parse(ChameleonProvider.WIDGET_DATA_URI + "/" + src);
            Cursor cur = resolver.query(uri, WidgetDataTable.COLUMNS, null, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        WidgetInfo.CatalogueWidgetCompositeData data = WidgetDataTable.getWidgetDataFromCursor(cur);
                        if (data != null) {
                            dataList.add(data);
                        }
                        cur.moveToNext();
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            caughtException(e);
        }
        return dataList;
    }

    /**
     * Rebuilds a dashboard's tray in app_position order, mixing App and AppFolder items the same
     * way addAppsForDashboard wrote them.
     */
    public ArrayList<Modelable> getAppsForDashboard(Dashboard dashboard) {
        ArrayList<Modelable> apps = new ArrayList<Modelable>();
        if (dashboard != null) {
            if (dashboard.getId() != -1) {
                String id = String.valueOf(dashboard.getId());
                try {
                    Uri uri = Uri.parse(ChameleonProvider.DASHBOARD_TRAY_APPS_URI + "/" + id);
                    Cursor cur = resolver.query(uri, AppTraysTable.COLUMNS, null, null, "app_position");
                    if (cur != null) {
                        if (cur.getCount() > 0) {
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                // A null from getAppFromCursor means the row is a folder entry, so
                                // the folder is resolved through app_folder_id.
                                App app = AppTraysTable.getAppFromCursor(cur);
                                if (app != null) {
                                    apps.add(app);
                                } else {
                                    //Look for and load an app folder
                                    int folderId = cur.getInt(AppTraysTable.indexOf("app_folder_id"));
                                    // Folder ids of 0 or less, and folders that can no longer be
                                    // loaded, are dropped from the tray without an error.
                                    if (folderId > 0) {
                                        AppFolder folder = getAppFolder(folderId);
                                        if (folder != null) {
                                            apps.add(folder);
                                        }
                                    }
                                }
                                cur.moveToNext();
                            }
                        }
                        cur.close();
                    }
                } catch (Exception e) {
                    caughtException(e);
                }
            }
        }

        return apps;
    }

    /**
     * Loads one folder by id, using the first row only. Returns null for ids of 0 or less, with no
     * query made, and for missing rows.
     */
    public AppFolder getAppFolder(int id) {
        AppFolder folder = null;
        if (id > 0) {
            try {
                Uri uri = Uri.parse(ChameleonProvider.FOLDER_URI + "/" + id);
                Cursor cur = resolver.query(uri, AppFoldersTable.COLUMNS, null, null, null);
                if ((cur != null) && (cur.getCount() > 0)) {
                    cur.moveToFirst();
                    folder = AppFoldersTable.getFolderFromCursor(cur);
                }
                if (cur != null) {
                    cur.close();
                }
            } catch (Exception e) {
                caughtException(e);
            }
        }
        return folder;
    }

    /**
     * Reads all context rules for a stored dashboard. Unsaved or null dashboards give an empty
     * list without a query.
     */
    public ArrayList<Rule> getRulesForDashboard(Dashboard dashboard) {
        ArrayList<Rule> rules = new ArrayList<Rule>();
        if (dashboard != null) {
            if (dashboard.getId() != -1) {
                String id = String.valueOf(dashboard.getId());
                try {
                    Uri uri = Uri.parse(ChameleonProvider.DASHBOARD_CONTEXT_RULES_URI + "/" + id);
                    Cursor cur = resolver.query(uri, ContextRulesTable.COLUMNS, null, null, null);
                    if (cur != null) {
                        if (cur.getCount() > 0) {
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                Rule rule = ContextRulesTable.getRuleFromCursor(cur);
                                if (rule != null) {
                                    rules.add(rule);
                                }
                                cur.moveToNext();
                            }
                        }
                        cur.close();
                    }
                } catch (Exception e) {
                    caughtException(e);
                }
            }
        }

        return rules;
    }

    /**
     * Calls dump() on each table helper. getDefaultUser calls this after every load.
     */
    public void dumpAll() {
        UsersTable.dump();
        DashboardsTable.dump();
        WidgetsTable.dump();
        WidgetDataTable.dump();
        ContextRulesTable.dump();
        AppTraysTable.dump();
        AppFoldersTable.dump();
    }

    /**
     * Drops the resolver, but the singleton keeps this instance. Later calls hit a null resolver
     * inside their try blocks, and the exception is sent to caughtException.
     */
    public void destroy() {
        resolver = null;
    }

    /**
     * Prints the stack trace and, only when the context is an Activity, shows the exception
     * message as a long toast. Other contexts get only the stack trace.
     */
    private void caughtException(Exception e) {
        e.printStackTrace();
        // The message is read here because the toast runs later on the UI thread, not on the
        // calling thread.
        final String message = e.getMessage();
        if (context != null) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
