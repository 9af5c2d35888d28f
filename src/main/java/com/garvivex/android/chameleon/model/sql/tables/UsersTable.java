/*
 * Defines the users table, with an id, a name and a device, and maps a cursor row to a User.
 * onCreate creates the table and inserts one default user, and onUpgrade drops it and recreates
 * it. getUserFromCursor reads columns by the fixed positions in COLUMN_INDEX, so cursors must be
 * queried with COLUMNS.
 */
package com.garvivex.android.chameleon.model.sql.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.User;

import java.util.HashMap;

public class UsersTable extends BaseTable{
	public static final String NAME					= "users";
	public static final String COLUMN_ID			= BaseColumns._ID;
	public static final String COLUMN_NAME			= "name";
	public static final String COLUMN_DEVICE		= "device";
	
	public static final String[] COLUMNS =  { COLUMN_ID,COLUMN_NAME,COLUMN_DEVICE};
	public static final HashMap<String, Integer> COLUMN_INDEX;
	
	static{
		COLUMN_INDEX = new HashMap<String, Integer>();
		COLUMN_INDEX.put(COLUMN_ID, 0);
		COLUMN_INDEX.put(COLUMN_NAME, 1);
		COLUMN_INDEX.put(COLUMN_DEVICE, 2);
	}
	
	
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "+NAME+" (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
				+COLUMN_NAME+ " TEXT,"+COLUMN_DEVICE+ " TEXT" +");");
		ContentValues cv1 = new ContentValues();
		cv1.put(COLUMN_NAME, "User");
		cv1.put(COLUMN_DEVICE, "Device");
		// On a new AUTOINCREMENT table this row gets id 1, the same user id that DashboardsTable
		// gives its seeded dashboards.
		long row_id = db.insert(NAME, null,cv1);
		ChameleonActivity.log("SQL", "users["+row_id+"] Inserted: "+cv1.getAsString(COLUMN_NAME));
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// All stored users are lost, and only the default user comes back.
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);
	}

	/**
	 * Returns null for a null cursor or one not on a row. Otherwise it returns a User holding the
	 * id and name; the device is only written to the log.
	 */
	public static User getUserFromCursor(Cursor c){
		User u = null;
		if(c != null && !c.isAfterLast() && !c.isBeforeFirst()){
			int id = 		c.getInt(indexOf(COLUMN_ID));
			String name= 	c.getString(indexOf(COLUMN_NAME));
			String device = c.getString(indexOf(COLUMN_DEVICE));
			
			u = new User(id);
			u.name = name;
			ChameleonActivity.log("SQL", "users["+id+"] "+name+", "+device);
		}
		return u;
	}

	/**
	 * Returns -1 when the column is not in the map.
	 */
	public static int indexOf(String column) {
		return (COLUMN_INDEX.containsKey(column))?COLUMN_INDEX.get(column):-1;
	}
	
	public static void dump(){
		dump(NAME);
	}
}
