/*
 * Holds the single SQLiteOpenHelper shared by all table classes and prints any table's rows to the
 * app log. setHelper must be called before dump, and after destroy clears the helper, dump does
 * nothing.
 */
package com.garvivex.android.chameleon.model.sql.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvivex.android.chameleon.activities.ChameleonActivity;

public class BaseTable
{

    /**
     * This is static, so every subclass shares it; it is set and cleared only through setHelper
     * and destroy.
     */
    private static SQLiteOpenHelper helper;

    public static void setHelper(SQLiteOpenHelper value)
    {
        helper = value;
    }

    public static void destroy()
    {
        helper = null;
    }

    /**
     * Queries every column of every row and logs a header, a divider of equals signs, then one
     * line per row. Cells are joined by a tab followed by a pipe.
     */
    protected static void dump(String tableName)
    {
        if (helper != null && tableName != null && !tableName.equals(""))
        {
            ChameleonActivity.log("SQL", "DUMPING: " + tableName);
            SQLiteDatabase database = helper.getReadableDatabase();
            Cursor cursor = database.query(tableName, null, null, null, null, null, null);

            // On an empty table the cursor ends up after the last row, so the loop below does not
            // run and only the header and divider are logged.
            cursor.moveToFirst();

            String values = "";
            String[] columns = cursor.getColumnNames();

            String header = "";
            for (int i = 0; i < columns.length; i++)
            {
                header += columns[i];
                if (i < columns.length - 1)
                {
                    header += "\t | ";
                }
            }

            ChameleonActivity.log("SQL", header);
            String divider = "";

            // The divider is as long as the header in characters, so each tab in the header adds
            // one equals sign.
            while (divider.length() < header.length())
            {
                divider += "=";
            }

            ChameleonActivity.log("SQL", divider);

            while (!cursor.isAfterLast())
            {
                values = "";
                for (int i = 0; i < columns.length; i++)
                {
                    int type = cursor.getType(i);
                    switch (type)
                    {
                        case Cursor.FIELD_TYPE_NULL:
                            // When getString gives null here, string concatenation appends the
                            // text null.
                            values += cursor.getString(i);
                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            values += cursor.getInt(i);
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            values += cursor.getFloat(i);
                            break;

                        case Cursor.FIELD_TYPE_STRING:
                            values += cursor.getString(i);
                            break;

                        case Cursor.FIELD_TYPE_BLOB:
                            values += cursor.getBlob(i);
                            break;

                        default:
                            break;

                    }
                    if (i < columns.length - 1)
                    {
                        values += "\t | ";
                    }
                }
                ChameleonActivity.log("SQL", values);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }
}
