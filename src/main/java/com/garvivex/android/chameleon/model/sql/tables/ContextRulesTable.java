/*
 * Defines the SQLite table of context rules per dashboard and rebuilds a Rule from one row. The
 * integer rule type selects both the rule's type name and the parser for its JSON data. Rows with
 * an unknown type, or whose data the parser returns as null, yield null. COLUMN_INDEX mirrors both
 * COLUMNS and the CREATE TABLE order.
 */
package com.garvivex.android.chameleon.model.sql.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvivex.android.chameleon.model.IRuleData;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.RuleDataLocation;
import com.garvivex.android.chameleon.model.RuleDataNetwork;
import com.garvivex.android.chameleon.model.RuleDataTime;

import java.util.HashMap;

public class ContextRulesTable extends BaseTable
{

    public static final String NAME = "contextRules";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DASHBOARD_ID = "dashboard_id";
    public static final String COLUMN_RULE_TITLE = "rule_title";
    public static final String COLUMN_RULES_JSON = "rules_json";
    public static final String COLUMN_RULE_TYPE = "rule_type";

    public static final String[] COLUMNS =
            new String[]
                    {
                            COLUMN_ID,
                            COLUMN_DASHBOARD_ID,
                            COLUMN_RULE_TYPE,
                            COLUMN_RULE_TITLE,
                            COLUMN_RULES_JSON
                    };

    /**
     * Positions follow COLUMNS, so cursors read here must be queried with that projection; indexOf
     * gives -1 for an unknown name.
     */
    public static final HashMap<String, Integer> COLUMN_INDEX;

    static
    {
        COLUMN_INDEX = new HashMap<String, Integer>();
        COLUMN_INDEX.put(COLUMN_ID, 0);
        COLUMN_INDEX.put(COLUMN_DASHBOARD_ID, 1);
        COLUMN_INDEX.put(COLUMN_RULE_TYPE, 2);
        COLUMN_INDEX.put(COLUMN_RULE_TITLE, 3);
        COLUMN_INDEX.put(COLUMN_RULES_JSON, 4);
    }

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE " + NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_DASHBOARD_ID + " INTEGER," +
                COLUMN_RULE_TYPE + " INTEGER," +
                COLUMN_RULE_TITLE + " TEXT," +
                COLUMN_RULES_JSON + " TEXT" +
                ");");
    }

    /**
     * Drops and recreates the table empty on any version change, so stored rules are lost.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }

    public static Rule getRuleFromCursor(Cursor cursor)
    {
        Rule rule = null;

        // Returns null unless the cursor is positioned on a row.
        if (cursor != null && !cursor.isAfterLast() && !cursor.isBeforeFirst())
        {
            int id = cursor.getInt(indexOf(COLUMN_ID));
            int dashboard_id = cursor.getInt(indexOf(COLUMN_DASHBOARD_ID));
            int rule_type = cursor.getInt(indexOf(COLUMN_RULE_TYPE));
            String rule_title = cursor.getString(indexOf(COLUMN_RULE_TITLE));
            String rule_json = cursor.getString(indexOf(COLUMN_RULES_JSON));

            String type = "";

            IRuleData data_object = null;

            // Codes 2, 4 and 8 map to location, wifi and schedule, and any other code leaves the
            // type empty and the data null. Example: rule_type 4 with its JSON gives Rule("wifi",
            // title) holding a RuleDataNetwork.
            switch (rule_type)
            {
                case 2:
                    type = "location";
                    data_object = RuleDataLocation.fromJSONString(rule_json);
                    break;

                case 4:
                    type = "wifi";
                    data_object = RuleDataNetwork.fromJSONString(rule_json);
                    break;

                case 8:
                    type = "schedule";
                    data_object = RuleDataTime.fromJSONString(rule_json);
                    break;

                default:
                    break;

            }
            // Both must be set, so a recognised type whose JSON yields no data object is dropped
            // as well.
            if (!type.equals("") && data_object != null)
            {
                rule = new Rule(type, rule_title);
                rule.setData(data_object);
                // The dashboard and row ids are copied from the row, so the Rule can be matched
                // back to its stored record.
                rule.setDashboardId(dashboard_id);
                rule.setId(id);
            }
        }
        return rule;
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
