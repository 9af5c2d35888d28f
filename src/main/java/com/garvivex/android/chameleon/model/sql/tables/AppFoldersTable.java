/*
 * Defines the SQLite table of app folders and turns one of its rows into an AppFolder. Each row
 * keeps a label and a comma-separated list of app components. COLUMN_INDEX gives each column's
 * position in the COLUMNS projection, so cursors read here must be queried with that projection.
 */
package com.garvivex.android.chameleon.model.sql.tables;

import android.content.ComponentName;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvivex.android.chameleon.model.AppFolder;

import java.util.HashMap;

public class AppFoldersTable extends BaseTable
{

    public static final String NAME = "appFolders";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FOLDER_NAME = "folder_name";
    public static final String COLUMN_APP_COMPONENTS = "app_components";

    public static final String[] COLUMNS = new String[]
            {
                    COLUMN_ID,
                    COLUMN_FOLDER_NAME,
                    COLUMN_APP_COMPONENTS
            };

    /**
     * Positions must match the order of COLUMNS; indexOf returns -1 for a name that is not in the
     * map.
     */
    public static final HashMap<String, Integer> COLUMN_INDEX;

    static
    {
        COLUMN_INDEX = new HashMap<String, Integer>();
        COLUMN_INDEX.put(COLUMN_ID, 0);
        COLUMN_INDEX.put(COLUMN_FOLDER_NAME, 1);
        COLUMN_INDEX.put(COLUMN_APP_COMPONENTS, 2);
    }

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE " + NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_FOLDER_NAME + " TEXT," +
                COLUMN_APP_COMPONENTS + " TEXT" +
                ");");
    }

    /**
     * Upgrading drops the table and recreates it empty, so all stored folders are lost whatever
     * the versions.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }

    public static AppFolder getFolderFromCursor(Cursor cursor)
    {
        AppFolder folder = null;

        // Returns null unless the cursor is positioned on a row.
        if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst())
        {
            int id = cursor.getInt(indexOf(COLUMN_ID));
            String name = cursor.getString(indexOf(COLUMN_FOLDER_NAME));
            String components = cursor.getString(indexOf(COLUMN_APP_COMPONENTS));

            folder = new AppFolder();
            folder.setLabel(name);
            folder.setId(id);

            // Components are stored as comma-separated "package/class" entries
            if (components != null && !components.equals(""))
            {
                // Example: "a/a.Main,,b/b.X" gives two components, because the empty middle entry
                // is skipped. In each entry, the text before the slash is the package and the text
                // after it is the class.
                String[] componentsArray = components.split(",");
                for (int i = 0; i < componentsArray.length; i++)
                {
                    String componentsString = componentsArray[i];
                    if (componentsString != null && !componentsString.equals(""))
                    {
                        String[] componentArray = componentsString.split("/");
                        ComponentName component = new ComponentName(componentArray[0], componentArray[1]);
                        folder.addComponent(component);
                    }
                }
            }
        }

        return folder;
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
