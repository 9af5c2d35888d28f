/*
 * Creates and opens the cache.db file used by CacheDatabase, building its single cache table and
 * three indexes when the file is first created.
 */
package com.garvivex.android.chameleon.webcache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class CacheSQLHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "cache.db";
	private static final int DATABASE_VERSION = 1;
	
	public CacheSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Because path is the key and ON CONFLICT REPLACE is set, a repeated insert overwrites the
		// old row. time is indexed for the age query.
		String sql = "CREATE TABLE cache ( time INTEGER, baseurl TEXT NOT NULL, path TEXT NOT NULL PRIMARY KEY ON CONFLICT REPLACE );";
		db.execSQL(sql);

		sql = "CREATE INDEX time_index ON cache(time)";
		db.execSQL(sql);
		
		sql = "CREATE INDEX baseurl_index ON cache(baseurl)";
		db.execSQL(sql);
		
		sql = "CREATE INDEX path_index ON cache(path)";
		db.execSQL(sql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
