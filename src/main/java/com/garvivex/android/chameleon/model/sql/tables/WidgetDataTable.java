/*
 * Defines the widgetData table and turns a row into a WidgetInfo.CatalogueWidgetCompositeData;
 * each row stores a widget source, a data source and an encrypted data string. onCreate creates
 * the table empty. onUpgrade drops it and recreates it empty, discarding every stored row. Reads
 * go through COLUMN_INDEX, so cursors must be queried with COLUMNS in their declared order.
 */
package com.garvivex.android.chameleon.model.sql.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.utils.StringUtils;

import java.util.HashMap;

public class WidgetDataTable extends BaseTable{

	public static final String NAME						= "widgetData";
	public static final String COLUMN_ID				= BaseColumns._ID;
	public static final String COLUMN_WIDGET_SRC		= "widget_src";
	public static final String COLUMN_WIDGET_DATA_SRC	= "widget_data_src";
	public static final String COLUMN_WIDGET_DATA		= "widget_data";
	
	
	public static final String[] COLUMNS =  { COLUMN_ID,COLUMN_WIDGET_SRC,COLUMN_WIDGET_DATA_SRC,COLUMN_WIDGET_DATA,};
	/**
	 * Column name to position in COLUMNS, for example widget_data to 3.
	 */
	public static final HashMap<String, Integer> COLUMN_INDEX;
	
	static{
		COLUMN_INDEX = new HashMap<String, Integer>();
		COLUMN_INDEX.put(COLUMN_ID, 0);
		COLUMN_INDEX.put(COLUMN_WIDGET_SRC, 1);
		COLUMN_INDEX.put(COLUMN_WIDGET_DATA_SRC, 2);
		COLUMN_INDEX.put(COLUMN_WIDGET_DATA, 3);
	}
	
	
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "+NAME+" (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+COLUMN_WIDGET_SRC+" TEXT,"
				+COLUMN_WIDGET_DATA_SRC+" TEXT,"
				+COLUMN_WIDGET_DATA+" TEXT"
				+");");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);
	}
	
	/**
	 * Returns null when the cursor is null or not on a row. Otherwise it decrypts the data column,
	 * builds the composite from the data source and the plain data, and sets its id from the row;
	 * widget_src is only logged.
	 */
	public static WidgetInfo.CatalogueWidgetCompositeData getWidgetDataFromCursor(Cursor c){
		WidgetInfo.CatalogueWidgetCompositeData data = null;
		if(c != null && !c.isAfterLast() && !c.isBeforeFirst()){
			int sqlID = c.getInt(indexOf(COLUMN_ID));
			String widgetSrc = c.getString(indexOf(COLUMN_WIDGET_SRC));
			String widgetDataSrc = 	c.getString(indexOf(COLUMN_WIDGET_DATA_SRC));
			// The key here must match the one used when the value was written, or the stored data
			// cannot be read back.
			String widgetData = StringUtils.decrypt(c.getString(indexOf(COLUMN_WIDGET_DATA)),"WIDGET_DATA_ENCRYPTION_KEY_PLACEHOLDER");
			
			// A NULL data source becomes an empty string, so the composite is never given null.
			widgetDataSrc = (widgetDataSrc == null)?"":widgetDataSrc;
			data = new WidgetInfo.CatalogueWidgetCompositeData(widgetDataSrc,widgetData);
			data.setId(sqlID);
			
			
			ChameleonActivity.log("SQL", "widgetData["+sqlID+"] "+widgetSrc+", "+widgetDataSrc);
		}
		return data;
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
