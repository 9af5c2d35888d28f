/*
 * Exposes the app's SQLite database to content resolvers: a static URI matcher maps each content
 * URI to an integer code, and query, insert, update and delete switch on that code to pick a table
 * and a WHERE clause, usually built from the URI's last path segment. The provider creates one
 * ChameleonDatabaseHelper in onCreate and passes it to BaseTable.setHelper before any data call
 * can arrive. The four data methods are synchronized, so calls on one provider instance run one at
 * a time. Each write posts a change notification on the URI it was given, and cursors returned by
 * query listen on the URI they were queried with.
 */
package com.garvivex.android.chameleon.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.garvivex.android.chameleon.model.sql.tables.AppFoldersTable;
import com.garvivex.android.chameleon.model.sql.tables.AppTraysTable;
import com.garvivex.android.chameleon.model.sql.tables.BaseTable;
import com.garvivex.android.chameleon.model.sql.tables.ContextRulesTable;
import com.garvivex.android.chameleon.model.sql.tables.DashboardsTable;
import com.garvivex.android.chameleon.model.sql.tables.UsersTable;
import com.garvivex.android.chameleon.model.sql.tables.WidgetDataTable;
import com.garvivex.android.chameleon.model.sql.tables.WidgetsTable;

/**
 * Content provider responsible for all communication with the Database
 */
public class ChameleonProvider extends ContentProvider {

    /**
     * Created in onCreate and never replaced; each data method opens its writable database through
     * it, so the first call may create or upgrade the schema.
     */
    private ChameleonDatabaseHelper database;

    /**
     * Starts with NO_MATCH, so any URI not registered in the static block gets that code and falls
     * to the default branch of each switch, which throws IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    /**
     * Match codes returned by sURIMatcher; each pattern maps to a distinct value from 1 to 16, and
     * the switch statements below branch on them.
     */
    public static final int USERS = 1;
    public static final int USER_ID = 2;
    public static final int USER_DASHBOARDS_ID = 3;

    public static final int DASHBOARDS = 4;
    public static final int DASHBOARD_ID = 5;
    public static final int DASHBOARD_WIDGETS_ID = 6;

    public final static int WIDGETS = 7;
    public static final int WIDGET_ID = 8;
    public final static int WIDGET_DATA_SRC = 9;

    public final static int DASHBOARD_TRAY_APPS = 10;
    public final static int DASHBOARD_TRAY_APPS_ID = 11;

    public final static int FOLDERS = 12;
    public final static int FOLDER_ID = 13;

    public final static int DASHBOARD_CONTEXT_RULES_ID = 14;

    public final static int CONTEXT_RULES = 15;
    public final static int CONTEXT_RULE_ID = 16;


    /**
     * Content URIs reach this provider only when their authority matches the one it is registered
     * under; every path below is added under this authority.
     */
    private static final String AUTHORITY = "com.garvivex.android.chameleon";
    private static final String CONTENT = "content://" + AUTHORITY;

    /**
     * Singular paths such as user, dashboard, widget, folder and contextRule are registered only
     * with a trailing numeric segment, so their base URIs need an id appended before they match.
     */
    public static final String USERS_PATH = "users";
    public static final String USER_PATH = "user";
    public static final String DASHBOARDS_USER_PATH = "dashboards/user";
    public static final String DASHBOARDS_PATH = "dashboards";
    public static final String DASHBOARD_PATH = "dashboard";
    public static final String WIDGETS_DASHBOARD_PATH = "widgets/dashboard";
    public static final String WIDGETS_PATH = "widgets";
    public static final String WIDGET_PATH = "widget";
    public static final String WIDGET_DATA_PATH = "widgetData";
    public static final String DASHBOARD_TRAY_APPS_PATH = "trayApps/dashboard";
    public static final String FOLDERS_PATH = "folders";
    public static final String FOLDER_PATH = "folder";
    public static final String CONTEXT_RULES_PATH = "contextRules";
    public static final String CONTEXT_RULE_PATH = "contextRule";
    public static final String DASHBOARD_CONTEXT_RULES_PATH = "contextRules/dashboard";

    /**
     * Base URIs built from CONTENT and a path; for example USER_URI with /3 appended matches
     * USER_ID and selects the user whose _id is 3.
     */
    public static final Uri USERS_URI = Uri.parse(CONTENT + "/" + USERS_PATH);
    public static final Uri USER_URI = Uri.parse(CONTENT + "/" + USER_PATH);
    public static final Uri USER_DASHBOARDS_URI = Uri.parse(CONTENT + "/"
            + DASHBOARDS_USER_PATH);
    public static final Uri DASHBOARDS_URI = Uri.parse(CONTENT + "/"
            + DASHBOARDS_PATH);
    public static final Uri DASHBOARD_URI = Uri.parse(CONTENT + "/"
            + DASHBOARD_PATH);
    public static final Uri DASHBOARD_WIDGETS_URI = Uri.parse(CONTENT + "/"
            + WIDGETS_DASHBOARD_PATH);
    public static final Uri WIDGETS_URI = Uri
            .parse(CONTENT + "/" + WIDGETS_PATH);
    public static final Uri WIDGET_URI = Uri
            .parse(CONTENT + "/" + WIDGET_PATH);
    public static final Uri WIDGET_DATA_URI = Uri.parse(CONTENT + "/"
            + WIDGET_DATA_PATH);
    public static final Uri DASHBOARD_TRAY_APPS_URI = Uri.parse(CONTENT + "/"
            + DASHBOARD_TRAY_APPS_PATH);
    public static final Uri FOLDERS_URI = Uri.parse(CONTENT + "/" + FOLDERS_PATH);
    public static final Uri FOLDER_URI = Uri.parse(CONTENT + "/" + FOLDER_PATH);
    public static final Uri DASHBOARD_CONTEXT_RULES_URI = Uri.parse(CONTENT + "/" + DASHBOARD_CONTEXT_RULES_PATH);
    public static final Uri CONTEXT_RULES_URI = Uri.parse(CONTENT + "/" + CONTEXT_RULES_PATH);
    public static final Uri CONTEXT_RULE_URI = Uri.parse(CONTENT + "/" + CONTEXT_RULE_PATH);

    static {
        // In these patterns # matches one segment of digits and * any single segment, so
        // widgetData/weather matches WIDGET_DATA_SRC while dashboard/abc matches nothing.
        sURIMatcher.addURI(AUTHORITY, USERS_PATH, USERS);
        sURIMatcher.addURI(AUTHORITY, USER_PATH + "/#", USER_ID);
        sURIMatcher.addURI(AUTHORITY, DASHBOARDS_USER_PATH + "/#",
                USER_DASHBOARDS_ID);
        sURIMatcher.addURI(AUTHORITY, DASHBOARDS_PATH, DASHBOARDS);
        sURIMatcher.addURI(AUTHORITY, DASHBOARD_PATH + "/#", DASHBOARD_ID);
        // trayApps/dashboard is registered both bare and with an id; the bare form serves inserts
        // and full-table queries, the numbered form selects by dashboard_id.
        sURIMatcher.addURI(AUTHORITY, DASHBOARD_TRAY_APPS_PATH, DASHBOARD_TRAY_APPS);
        sURIMatcher.addURI(AUTHORITY, DASHBOARD_TRAY_APPS_PATH + "/#", DASHBOARD_TRAY_APPS_ID);
        sURIMatcher.addURI(AUTHORITY, WIDGETS_DASHBOARD_PATH + "/#",
                DASHBOARD_WIDGETS_ID);
        sURIMatcher.addURI(AUTHORITY, WIDGETS_PATH, WIDGETS);
        sURIMatcher.addURI(AUTHORITY, WIDGET_PATH + "/#", WIDGET_ID);
        sURIMatcher.addURI(AUTHORITY, WIDGET_DATA_PATH + "/*", WIDGET_DATA_SRC);

        sURIMatcher.addURI(AUTHORITY, FOLDERS_PATH, FOLDERS);
        sURIMatcher.addURI(AUTHORITY, FOLDER_PATH + "/#", FOLDER_ID);

        sURIMatcher.addURI(AUTHORITY, DASHBOARD_CONTEXT_RULES_PATH + "/#", DASHBOARD_CONTEXT_RULES_ID);
        sURIMatcher.addURI(AUTHORITY, CONTEXT_RULES_PATH, CONTEXT_RULES);
        sURIMatcher.addURI(AUTHORITY, CONTEXT_RULE_PATH + "/#", CONTEXT_RULE_ID);

    }

    @Override
    public boolean onCreate() {
        // Only the helper object is built here; the database file is opened lazily on the first
        // getWritableDatabase call.
        database = new ChameleonDatabaseHelper(getContext());
        // The platform calls onCreate before query, insert, update or delete, so the helper given
        // to BaseTable here is in place before any data call.
        BaseTable.setHelper(database);
        return false;
    }

    /**
     * Ignores the caller's projection, selection and selectionArgs: the table and WHERE clause
     * come only from the matched URI, all columns are returned, and only sortOrder is passed
     * through.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection,
                                     String selection, String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = database.getWritableDatabase();
        String tableName = null;
        String actualSelection = null;
        // Defaults to binding the URI's last segment to the single ? placeholder; list URIs reset
        // it to null because they have no WHERE clause, and an argument with no placeholder to
        // bind would make the query fail. For example, dashboards/user/4 runs user_id=? with "4"
        // against dashboards.
        String[] actualSelectionArguments = {uri.getLastPathSegment()};
        Cursor cursor = null;

        switch (sURIMatcher.match(uri)) {
            case USERS:
                tableName = "users";
                actualSelectionArguments = null;
                break;
            case USER_ID:
                tableName = "users";
                actualSelection = "_id=?";
                break;
            case USER_DASHBOARDS_ID:
                tableName = "dashboards";
                actualSelection = "user_id=?";
                break;
            case DASHBOARDS:
                tableName = "dashboards";
                actualSelectionArguments = null;
                break;
            case DASHBOARD_ID:
                tableName = "dashboards";
                actualSelection = "_id=?";
                break;
            case DASHBOARD_TRAY_APPS:
                tableName = "appTrays";
                actualSelectionArguments = null;
                break;
            case DASHBOARD_TRAY_APPS_ID:
                tableName = "appTrays";
                actualSelection = "dashboard_id=?";
                break;
            case WIDGETS:
                tableName = "widgets";
                actualSelectionArguments = null;
                break;
            case DASHBOARD_WIDGETS_ID:
                tableName = "widgets";
                actualSelection = "dashboard_id=?";
                break;
            case WIDGET_ID:
                tableName = "widgets";
                actualSelection = "_id=?";
                break;

            // The segment here is text rather than a number, so widget_src is compared with the
            // raw string, such as weather for widgetData/weather.
            case WIDGET_DATA_SRC:
                tableName = "widgetData";
                actualSelection = "widget_src=?";
                break;
            case FOLDERS:
                tableName = "appFolders";
                actualSelectionArguments = null;
                break;
            case FOLDER_ID:
                tableName = "appFolders";
                actualSelection = "_id=?";
                break;
            case DASHBOARD_CONTEXT_RULES_ID:
                tableName = "contextRules";
                actualSelection = "dashboard_id=?";
                break;
            case CONTEXT_RULES:
                tableName = "contextRules";
                actualSelectionArguments = null;
                break;
            case CONTEXT_RULE_ID:
                tableName = "contextRules";
                actualSelection = "_id=?";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (tableName != null) {
            // A null columns array returns every column; grouping and having are not used.
            cursor = db.query(tableName, null, actualSelection,
                    actualSelectionArguments, null, null, sortOrder);
            // Registers the cursor against the exact URI queried, so it is told about changes that
            // insert, update or delete post for that URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Accepts only collection URIs plus widgetData with a source segment; id URIs such as
     * dashboard/5 throw. The returned URI names the new row, built from the row id
     * SQLiteDatabase.insert returns.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = database.getWritableDatabase();
        long id;
        Uri uriToNewData;
        switch (sURIMatcher.match(uri)) {
            case DASHBOARDS:
                id = db.insert("dashboards", null, values);
                // For example, a new dashboard with row id 7 yields DASHBOARD_URI plus /7, which
                // query matches as DASHBOARD_ID.
                uriToNewData = Uri.parse(DASHBOARD_URI + "/" + id);
                // Must follow the insert because the default tray apps are keyed by the new
                // dashboard's id, and it writes through the same db handle inside this
                // synchronized call.
                AppTraysTable.addDefaultAppsForDashboard(id, db);
                break;
            case DASHBOARD_TRAY_APPS:
                id = db.insert("appTrays", null, values);
                uriToNewData = Uri.parse(DASHBOARD_TRAY_APPS_URI + "/" + id);
                break;
            case WIDGETS:
                id = db.insert("widgets", null, values);
                uriToNewData = Uri.parse(WIDGET_URI + "/" + id);
                break;
            case WIDGET_DATA_SRC:
                // The row id is discarded and the returned URI ends with the widget_src taken from
                // values, matching how query and update select widgetData rows by that column.
                db.insert("widgetData", null, values);
                uriToNewData = Uri.parse(WIDGET_DATA_URI + "/"
                        + values.getAsString("widget_src"));
                break;
            case FOLDERS:
                id = db.insert("appFolders", null, values);
                uriToNewData = Uri.parse(FOLDER_URI + "/" + id);
                break;
            case CONTEXT_RULES:
                id = db.insert("contextRules", null, values);
                uriToNewData = Uri.parse(CONTEXT_RULE_URI + "/" + id);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies the URI the caller passed, such as the dashboards collection, rather than the
        // new row's URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return uriToNewData;
    }

    /**
     * Dashboards and widgets collection URIs apply the caller's selection as given, while id URIs
     * ignore it and match one row by _id from the last segment; other collections such as users,
     * tray apps and folders throw.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values,
                                   String selection, String[] selectionArgs) {

        SQLiteDatabase db = database.getWritableDatabase();
        String[] actualSelectionArguments = {uri.getLastPathSegment()};
        int rowsUpdated;
        String actualSelection;
        switch (sURIMatcher.match(uri)) {
            case DASHBOARDS:
                // A null selection here updates every dashboard row.
                rowsUpdated = db.update("dashboards", values, selection, selectionArgs);
                break;
            case DASHBOARD_ID:
                actualSelection = "_id=?";
                rowsUpdated = db.update("dashboards", values, actualSelection, actualSelectionArguments);
                break;
            case WIDGETS:
                rowsUpdated = db.update("widgets", values, selection, selectionArgs);
                break;
            case WIDGET_ID:
                actualSelection = "_id=?";
                rowsUpdated = db.update("widgets", values, actualSelection, actualSelectionArguments);
                break;
            case WIDGET_DATA_SRC:
                // The caller's clause is used only when both selection and its arguments are
                // given; otherwise rows match widget_src equal to the URI's last segment, so
                // widgetData/weather with a null selection updates the weather rows.
                if (selection != null && selectionArgs != null) {
                    rowsUpdated = db.update("widgetData", values, selection, selectionArgs);
                } else {
                    actualSelection = "widget_src=?";
                    rowsUpdated = db.update("widgetData", values, actualSelection, actualSelectionArguments);
                }
                break;
            case FOLDER_ID:
                actualSelection = "_id=?";
                rowsUpdated = db.update("appFolders", values, actualSelection, actualSelectionArguments);
                break;
            case CONTEXT_RULE_ID:
                actualSelection = "_id=?";
                rowsUpdated = db.update("contextRules", values, actualSelection, actualSelectionArguments);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Posted even when no row changed, since rowsUpdated is not checked.
        getContext().getContentResolver().notifyChange(uri, null);

        // Number of rows SQLite changed; zero when the id or widget_src matched nothing.
        return rowsUpdated;
    }

    /**
     * Accepts only single-row or per-dashboard URIs and always builds its own WHERE clause from
     * the last segment, so the caller's selection and selectionArgs are never used; users, widget
     * data and whole tables cannot be deleted here.
     */
    @Override
    public synchronized int delete(Uri uri, String selection,
                                   String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        String[] actualSelectionArguments = {uri.getLastPathSegment()};
        int rowsUpdated;
        String actualSelection;
        switch (sURIMatcher.match(uri)) {
            case DASHBOARD_ID:
                actualSelection = "_id=?";
                // Removes only the dashboards row; its tray apps, widgets and context rules go
                // through the dashboard_id URIs below, each a separate call.
                rowsUpdated = db.delete("dashboards", actualSelection, actualSelectionArguments);
                break;
            // trayApps/dashboard/4 deletes every tray row whose dashboard_id is 4, not a tray row
            // with _id 4.
            case DASHBOARD_TRAY_APPS_ID:
                actualSelection = "dashboard_id=?";
                rowsUpdated = db.delete("appTrays", actualSelection, actualSelectionArguments);
                break;
            case DASHBOARD_WIDGETS_ID:
                actualSelection = "dashboard_id=?";
                rowsUpdated = db.delete("widgets", actualSelection, actualSelectionArguments);
                break;
            case WIDGET_ID:
                actualSelection = "_id=?";
                rowsUpdated = db.delete("widgets", actualSelection, actualSelectionArguments);
                break;
            case FOLDER_ID:
                actualSelection = "_id=?";
                rowsUpdated = db.delete("appFolders", actualSelection, actualSelectionArguments);
                break;
            case DASHBOARD_CONTEXT_RULES_ID:
                actualSelection = "dashboard_id=?";
                rowsUpdated = db.delete("contextRules", actualSelection, actualSelectionArguments);
                break;
            case CONTEXT_RULE_ID:
                actualSelection = "_id=?";
                rowsUpdated = db.delete("contextRules", actualSelection, actualSelectionArguments);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Database Helper Class that manages the database by creating and updating
     * it as the data model changes.
     *
     */
    public static class ChameleonDatabaseHelper extends SQLiteOpenHelper {
        /**
         * File name inside the app's database directory; changing it makes the helper start a new,
         * empty database.
         */
        private static final String DATABASE_NAME = "chameleon.db";
        /**
         * Version of the database. When the data model changes this version
         * must increase.
         */
        private static final int DATABASE_VERSION = 1;
        private final Context context;

        /**
         * Passing a null cursor factory gives the default cursors; nothing is opened until a
         * database is requested.
         */
        public ChameleonDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Creates the database if it does not exist.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            // Each table class creates its own schema on the same database; this runs only when
            // the file does not yet exist, inside the transaction SQLiteOpenHelper opens for it.
            AppTraysTable.onCreate(database);
            AppFoldersTable.onCreate(database);
            ContextRulesTable.onCreate(database);
            UsersTable.onCreate(database);
            DashboardsTable.onCreate(database);
            WidgetsTable.onCreate(database);
            WidgetDataTable.onCreate(database);
        }

        /**
         * Called when {@link #DATABASE_VERSION} has incremented. Updates the
         * database to reflect the new model.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion,
                              int newVersion) {
            // Every table class receives the same version pair and decides its own migration; with
            // DATABASE_VERSION at 1 this runs only once the constant is raised above the stored
            // version.
            AppTraysTable.onUpgrade(database, oldVersion, newVersion);
            AppFoldersTable.onUpgrade(database, oldVersion, newVersion);
            ContextRulesTable.onUpgrade(database, oldVersion, newVersion);
            UsersTable.onUpgrade(database, oldVersion, newVersion);
            DashboardsTable.onUpgrade(database, oldVersion, newVersion);
            WidgetsTable.onUpgrade(database, oldVersion, newVersion);
            WidgetDataTable.onUpgrade(database, oldVersion, newVersion);
        }
    }
}
