/*
 * Defines the SQLite table of dashboards and turns a cursor row back into a Dashboard; each row
 * holds an owning user id, a name, a position and a wallpaper name. onCreate builds the table,
 * seeds two dashboards and passes each one's id to AppTraysTable so it gets default apps.
 * onUpgrade drops the table and reruns onCreate. Reads go through COLUMN_INDEX, which assumes the
 * cursor was queried with COLUMNS in their declared order.
 */
package com.garvivex.android.chameleon.model.sql.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Wallpaper;

import java.util.HashMap;

public class DashboardsTable extends BaseTable{
	public static final String NAME					= "dashboards";
	public static final String COLUMN_ID			= BaseColumns._ID;
	public static final String COLUMN_USER_ID		= "user_id";
	public static final String COLUMN_NAME			= "dashboard_name";
	public static final String COLUMN_POSITION			= "dashboard_position";
	public static final String COLUMN_WALLPAPER		= "dashboard_wallpaper";
	
	/**
	 * Projection for queries; getDashboardFromCursor reads by these fixed positions, so this order
	 * must stay in step with COLUMN_INDEX.
	 */
	public static final String[] COLUMNS =  { COLUMN_ID,COLUMN_USER_ID,COLUMN_NAME,COLUMN_POSITION,COLUMN_WALLPAPER};
	/**
	 * Maps each column name to its position in COLUMNS, for example dashboard_wallpaper to 4;
	 * indexOf uses it instead of asking the cursor.
	 */
	public static final HashMap<String, Integer> COLUMN_INDEX;
	
	static{
		COLUMN_INDEX = new HashMap<String, Integer>();
		COLUMN_INDEX.put(COLUMN_ID, 0);
		COLUMN_INDEX.put(COLUMN_USER_ID, 1);
		COLUMN_INDEX.put(COLUMN_NAME, 2);
		COLUMN_INDEX.put(COLUMN_POSITION, 3);
		COLUMN_INDEX.put(COLUMN_WALLPAPER, 4);
	}
	
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "+NAME+" (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +COLUMN_USER_ID+" INTEGER,"
				+COLUMN_NAME+ " TEXT,"+COLUMN_POSITION+ " INTEGER,"+COLUMN_WALLPAPER+ " TEXT" +");");
		
	
		ContentValues cv1 = new ContentValues();
		cv1.put(COLUMN_USER_ID, 1);
		cv1.put(COLUMN_NAME, "Home");
		cv1.put(COLUMN_POSITION, 0);
		cv1.put(COLUMN_WALLPAPER, "wallpaper1");
		long row_id = db.insert(NAME, null,cv1);
		ChameleonActivity.log("SQL", "dashboards["+row_id+"] Inserted: "+cv1.getAsString(DashboardsTable.COLUMN_NAME));
		
		// This is the first insert into a newly created AUTOINCREMENT table, so the row gets id 1,
		// which the hard-coded 1L depends on; the second dashboard likewise gets 2.
		AppTraysTable.addDefaultAppsForDashboard(1L,db);
		
		ContentValues cv2 = new ContentValues();
		cv2.put(COLUMN_USER_ID, 1);
		cv2.put(COLUMN_NAME, "Work");
		cv2.put(COLUMN_POSITION, 1);
		cv2.put(COLUMN_WALLPAPER, "wallpaper2");
		row_id = db.insert(NAME, null,cv2);
		ChameleonActivity.log("SQL", "dashboards["+row_id+"] Inserted: "+cv2.getAsString(DashboardsTable.COLUMN_NAME));
		
		AppTraysTable.addDefaultAppsForDashboard(2L,db);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Dropping and recreating discards every stored dashboard and reseeds the two defaults,
		// whatever the version numbers are.
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);
	}	
	
	/**
	 * Returns null when the cursor is null or not on a row. Otherwise it builds a Dashboard from
	 * the id and name and wraps the stored wallpaper name in a Wallpaper.
	 */
	public static Dashboard getDashboardFromCursor(Cursor c){
		Dashboard dashboard = null;
		if(c != null && !c.isAfterLast() && !c.isBeforeFirst()){
			int id = 		c.getInt(indexOf(COLUMN_ID));
			c.getInt(indexOf(COLUMN_USER_ID));
			String name = 	c.getString(indexOf(COLUMN_NAME));
			
			String wallpaper = 	c.getString(indexOf(COLUMN_WALLPAPER));
			dashboard = new Dashboard(id, name);
			dashboard.setWallpaper(new Wallpaper(wallpaper));
			
			ChameleonActivity.log("SQL", "dashboards["+id+"] "+name+", "+wallpaper);
		}
		return dashboard;
	}
	
	/**
	 * Gives the column's position from COLUMN_INDEX, or -1 for a name that is not a column of this
	 * table.
	 */
	public static int indexOf(String column){
		return (COLUMN_INDEX.containsKey(column))?COLUMN_INDEX.get(column):-1;
	}
	
	public static void dump(){
		dump(NAME);
	}
}
