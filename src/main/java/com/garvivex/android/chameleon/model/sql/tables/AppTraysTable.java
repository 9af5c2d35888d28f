/*
 * Defines the SQLite table of app-tray entries per dashboard, seeds three default entries, and
 * turns one row into an App. A row with a positive folder id belongs to a folder and yields no
 * App. Otherwise the row lists candidate components as comma-separated package/class pairs, or
 * else falls back to a single activity name, and its limit is copied onto the App. COLUMN_INDEX
 * mirrors both COLUMNS and the CREATE TABLE order, so cursors read here must use that projection.
 */
package com.garvivex.android.chameleon.model.sql.tables;

import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.App;

import java.util.HashMap;

public class AppTraysTable extends BaseTable
{

    public static final String NAME = "appTrays";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DASHBOARD_ID = "dashboard_id";
    public static final String COLUMN_APP_POSITION = "app_position";
    public static final String COLUMN_FOLDER_ID = "app_folder_id";
    public static final String COLUMN_APP_COMPONENTS = "app_components";
    public static final String COLUMN_APP_ACTIVITY_NAME = "app_activity_name";
    public static final String COLUMN_APP_LIMIT = "app_limit";

    public static final String[] COLUMNS = new String[]
            {
                    COLUMN_ID,
                    COLUMN_DASHBOARD_ID,
                    COLUMN_APP_POSITION,
                    COLUMN_FOLDER_ID,
                    COLUMN_APP_ACTIVITY_NAME,
                    COLUMN_APP_COMPONENTS,
                    COLUMN_APP_LIMIT
            };

    /**
     * Indexes follow the COLUMNS order, which also matches the order of the CREATE TABLE
     * statement.
     */
    public static final HashMap<String, Integer> COLUMN_INDEX;

    static
    {
        COLUMN_INDEX = new HashMap<String, Integer>();
        COLUMN_INDEX.put(COLUMN_ID, 0);
        COLUMN_INDEX.put(COLUMN_DASHBOARD_ID, 1);
        COLUMN_INDEX.put(COLUMN_APP_POSITION, 2);
        COLUMN_INDEX.put(COLUMN_FOLDER_ID, 3);
        COLUMN_INDEX.put(COLUMN_APP_ACTIVITY_NAME, 4);
        COLUMN_INDEX.put(COLUMN_APP_COMPONENTS, 5);
        COLUMN_INDEX.put(COLUMN_APP_LIMIT, 6);
    }

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE " + NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_DASHBOARD_ID + " INTEGER," +
                COLUMN_APP_POSITION + " INTEGER," +
                COLUMN_FOLDER_ID + " INTEGER," +
                COLUMN_APP_ACTIVITY_NAME + " TEXT," +
                COLUMN_APP_COMPONENTS + " TEXT," +
                COLUMN_APP_LIMIT + " INTEGER" +
                ");");
    }

    /**
     * Drops and recreates the table empty on any version change, so existing tray rows are not
     * carried over.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }

    /**
     * Inserts three rows at positions 0, 1 and 2, each with limit 1 and no folder id or activity
     * name. The first row lists two components as alternatives in a single comma-separated string.
     * insert returns -1 for a row it could not add, and these ids are only logged.
     */
    public static void addDefaultAppsForDashboard(long dashboardId, SQLiteDatabase database)
    {
        ContentValues values;

        values = new ContentValues();
        values.put(COLUMN_DASHBOARD_ID, dashboardId);
        values.put(COLUMN_APP_POSITION, 0);
        values.put(COLUMN_APP_COMPONENTS, "com.android.chrome/com.google.android.apps.chrome.Main,com.android.browser/com.android.browser.BrowserActivity");
        values.put(COLUMN_APP_LIMIT, 1);
        long insert_id1 = database.insert(NAME, null, values);

        values = new ContentValues();
        values.put(COLUMN_DASHBOARD_ID, dashboardId);
        values.put(COLUMN_APP_POSITION, 1);
        values.put(COLUMN_APP_COMPONENTS, "com.android.settings/com.android.settings.Settings");
        values.put(COLUMN_APP_LIMIT, 1);
        long insert_id2 = database.insert(NAME, null, values);

        values = new ContentValues();
        values.put(COLUMN_DASHBOARD_ID, dashboardId);
        values.put(COLUMN_APP_POSITION, 2);
        values.put(COLUMN_APP_COMPONENTS, "com.android.vending/com.android.vending.AssetBrowserActivity");
        values.put(COLUMN_APP_LIMIT, 1);
        long insert_id3 = database.insert(NAME, null, values);

        ChameleonActivity.log("SQL", NAME + "[" + insert_id1 + ", " + insert_id2 + ", " + insert_id3 + "] Inserted Default Apps For Dashboard: " + dashboardId);
    }

    /**
     * Returns null for folder rows and when the cursor is not on a row.
     */
    public static App getAppFromCursor(Cursor cursor)
    {
        App app = null;

        // Rows that belong to a folder are not plain apps
        try
        {
            // This read happens before the cursor position check below. A null cursor throws here,
            // the exception is printed, and the later check then returns null.
            int folderId = cursor.getInt(indexOf(COLUMN_FOLDER_ID));
            if (folderId > 0)
            {
                return null;
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }

        if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst())
        {
            int limit = cursor.getInt(indexOf(COLUMN_APP_LIMIT));
            String components = cursor.getString(indexOf(COLUMN_APP_COMPONENTS));
            String activityName = cursor.getString(indexOf(COLUMN_APP_ACTIVITY_NAME));

            app = new App();

            app.limit = limit;

            // When components are present they take precedence and activityName stays unset; only
            // a null or empty component string falls back to the activity name. Example:
            // "p/p.A,q/q.B" adds the components p/p.A and q/q.B.
            if (components != null && !components.equals(""))
            {
                String[] componentsArray = components.split(",");
                for (int i = 0; i < componentsArray.length; i++)
                {
                    String componentsString = componentsArray[i];
                    if (componentsString != null && !componentsString.equals(""))
                    {
                        String[] componentArray = componentsString.split("/");
                        ComponentName component = new ComponentName(componentArray[0], componentArray[1]);
                        app.addComponent(component);
                    }
                }
            } else
            {
                app.activityName = activityName;
            }
        }

        return app;
    }

    public static int indexOf(String column)
    {
        return COLUMN_INDEX.containsKey(column) ? COLUMN_INDEX.get(column) : -1;
    }

    public static void dump()
    {
        dump(NAME);
    }

}
