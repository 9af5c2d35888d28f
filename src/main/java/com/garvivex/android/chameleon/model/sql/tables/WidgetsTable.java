/*
 * Defines the widgets table and rebuilds a WidgetInstance from a row; each row records a widget's
 * dashboard, its position, size and orientation, and its encrypted data. getWidgetFromCursor takes
 * the instance from AppWidgetCatalogue when the row has an app widget id, or else builds one from
 * the source string. It then attaches the row id, a WidgetInstanceLayout and the decrypted data.
 * onUpgrade drops the table and recreates it empty, and column positions come from COLUMN_INDEX,
 * so cursors must be queried with COLUMNS.
 */
package com.garvivex.android.chameleon.model.sql.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.model.WidgetInstanceLayout;
import com.garvivex.android.chameleon.widgets.AppWidgetCatalogue;
import com.garvivex.android.utils.StringUtils;

import java.util.HashMap;

public class WidgetsTable extends BaseTable{
	public static final String NAME				= "widgets";
	public static final String COLUMN_ID		= BaseColumns._ID;
	public static final String COLUMN_DASHBOARD_ID= "dashboard_id";
	public static final String COLUMN_APP_WIDGET_ID	= "app_widget_id";
	public static final String COLUMN_SOURCE	= "source";
	public static final String COLUMN_X	= "x";
	public static final String COLUMN_Y	= "y";
	public static final String COLUMN_WIDTH	= "width";
	public static final String COLUMN_HEIGHT= "height";
	public static final String COLUMN_ORIENTATION	= "orientation";
	public static final String COLUMN_DATA = "data";
	public static final String COLUMN_TAG = "tag";
	
	
	/**
	 * COLUMN_INDEX mirrors this order, so a new column has to be added in both places at the same
	 * position.
	 */
	public static final String[] COLUMNS =  { COLUMN_ID,COLUMN_DASHBOARD_ID,COLUMN_APP_WIDGET_ID,
		COLUMN_SOURCE,
		COLUMN_X,COLUMN_Y,COLUMN_WIDTH,COLUMN_HEIGHT,
		COLUMN_ORIENTATION,COLUMN_DATA,COLUMN_TAG};
	/**
	 * Column name to position in COLUMNS, for example tag to 10.
	 */
	public static final HashMap<String, Integer> COLUMN_INDEX;
	
	static{
		COLUMN_INDEX = new HashMap<String, Integer>();
		COLUMN_INDEX.put(COLUMN_ID, 0);
		COLUMN_INDEX.put(COLUMN_DASHBOARD_ID, 1);
		COLUMN_INDEX.put(COLUMN_APP_WIDGET_ID, 2);
		COLUMN_INDEX.put(COLUMN_SOURCE, 3);
		COLUMN_INDEX.put(COLUMN_X, 4);
		COLUMN_INDEX.put(COLUMN_Y, 5);
		COLUMN_INDEX.put(COLUMN_WIDTH, 6);
		COLUMN_INDEX.put(COLUMN_HEIGHT, 7);
		COLUMN_INDEX.put(COLUMN_ORIENTATION, 8);
		COLUMN_INDEX.put(COLUMN_DATA, 9);
		COLUMN_INDEX.put(COLUMN_TAG, 10);
	}
	
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "+NAME+" (" 
				+COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
				+COLUMN_DASHBOARD_ID +" INTEGER,"
				+COLUMN_APP_WIDGET_ID +" INTEGER," 
				+COLUMN_SOURCE+ " TEXT," 
				+COLUMN_X + " INTEGER," 
				+COLUMN_Y + " INTEGER," 
				+COLUMN_WIDTH + " INTEGER," 
				+COLUMN_HEIGHT + " INTEGER," 
				+COLUMN_ORIENTATION + " INTEGER," 
				+COLUMN_DATA + " TEXT,"
				+COLUMN_TAG + " TEXT" 
				+");");
	}

	/**
	 * Drops every saved widget; the recreated table starts empty.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);
	}

	/**
	 * Returns null when the cursor is null or not positioned on a row.
	 */
	public static WidgetInstance getWidgetFromCursor(Cursor c){
		WidgetInstance widget_instance = null;
		if(c != null && !c.isAfterLast() && !c.isBeforeFirst()){
			int widget_id = 		c.getInt(indexOf(COLUMN_ID));
			int app_widget_id =  	c.getInt(indexOf(COLUMN_APP_WIDGET_ID));
			String widget_src = 	c.getString(indexOf(COLUMN_SOURCE));
			int x = 	c.getInt(indexOf(COLUMN_X));
			int y = 	c.getInt(indexOf(COLUMN_Y));
			int width = 	c.getInt(indexOf(COLUMN_WIDTH));
			int height = 	c.getInt(indexOf(COLUMN_HEIGHT));
			int orientation = 	c.getInt(indexOf(COLUMN_ORIENTATION));
			String _data = 	c.getString(indexOf(COLUMN_DATA));
			String _tag = 	c.getString(indexOf(COLUMN_TAG));
			
			// An app_widget_id of 0 or more selects the catalogue's instance for that id, and any
			// negative value means a widget built from its source string. For example, 12 leads to
			// AppWidgetCatalogue.get().getWidgetInstance(12), while -1 leads to new
			// WidgetInstance(widget_src).
			if(app_widget_id > -1){
				widget_instance = AppWidgetCatalogue.get().getWidgetInstance(app_widget_id);
			}else{
				widget_instance = new WidgetInstance(widget_src);
			}
			// The row id is set after either branch, so both kinds of instance carry it.
			widget_instance.setId(widget_id);
			WidgetInstanceLayout wcl = new WidgetInstanceLayout(x,y,width,height,orientation);
			widget_instance.setLayout(wcl);
			
			// The stored data is decrypted with this table's own key before it is attached; the
			// tag column is read only for the log line.
			String decryptedData = StringUtils.decrypt(_data, "WIDGET_ENCRYPTION_KEY_PLACEHOLDER");
			widget_instance.setData(decryptedData);
			ChameleonActivity.log("SQL", "widgets["+widget_id+"] "+widget_src+", "+app_widget_id+", "+x+", "+y+", "+width+", "+height+", "+orientation+", "+_tag);
		}
		return widget_instance;
	}
	
	/**
	 * Returns -1 for a name outside COLUMN_INDEX.
	 */
	public static int indexOf(String column){
		return (COLUMN_INDEX.containsKey(column))?COLUMN_INDEX.get(column):-1;
	}
	
	public static void dump(){
		dump(NAME);
	}
}
