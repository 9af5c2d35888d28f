/*
 * Keeps a SQLite record of cached files, where each row holds the time the file was added, the
 * base URL it came from and its local path. open must be called first: it builds the helper and a
 * writable database, and every query method checks that database and silently does nothing when it
 * is null. close releases both. Rows are written by add and listed by age through
 * getEntriesOlderThan. remove drops a row only once its file is gone. The date helpers convert
 * between epoch milliseconds and the HTTP date format in GMT.
 */
package com.garvivex.android.chameleon.webcache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvivex.android.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CacheDatabase 
{
	private CacheSQLHelper helper = null;
	private SQLiteDatabase db = null;
	private Context m_context = null;
	
	public void dump() {
		
		if(db != null) {
			// Selecting all columns returns them in table order, so index 0 is time, 1 is baseurl
			// and 2 is path, matching the schema built in CacheSQLHelper.
			Cursor c = db.query("cache", null, null, null, null, null, null);
			while(c.moveToNext()) {
				long time = c.getLong(0);
				String root = FileUtils.getRootFolderPath(m_context);
				String baseurl = c.getString(1);
				String local = c.getString(2).replace(root,"");
				String timestring = MillisToHTTPDate(time);
				String entry = timestring + " : " + local;
				Log.d("CACHE",entry);
			}
			c.close();
		}
		
	}
		
	// wraps a value in single quotes for use as an SQL string literal, escaping embedded quotes
	private String QUOTE(String s){ return "'" + String.valueOf(s).replace("'", "''") + "'"; }
		
	public long DaysToMillis(long days) {
		// The constant is milliseconds per day. Because days is a long, the product is computed in
		// long arithmetic; for example, 7 days gives 604800000.
		return (86400000 * days);
	}
	
	public long HTTPDateToMillis(String date) {
		
		//EEE, dd MMM yyyy HH:mm:ss 'GMT'
		final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Any parse failure is swallowed, so a return of 0 means the text did not match the
		// pattern.
		long result = 0;
		try {
		    Date parsed = sdf.parse(date);
		    result = parsed.getTime();
		}
		catch (Exception e) {};
		return result;
		
		
	}
	
	public String MillisToHTTPDate(long millis) {
		final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return sdf.format(cal.getTime());
	}
	
	public void clear() {
		String sql = "delete from cache;";
		if(db != null)
			db.execSQL(sql);
	}
	public void open(Context context)  {
		
		m_context = context;
		helper = new CacheSQLHelper(context);
		try {
			db = helper.getWritableDatabase();
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	public void close() {
		if(helper != null) {
			helper.close();
			helper = null;
		}
		if(db != null) {
			db.close();
			db = null;
		}
	}
	
	public ArrayList<String> getEntriesOlderThan(long days,long millis) {
		
		ArrayList<String> result = new ArrayList<String>();
		
		if(db != null) {
			// When both arguments are positive, millis wins because it is assigned last. When
			// neither is positive the cutoff stays 0 and an empty list is returned. Example: days
			// = 2 sets the cutoff to now minus 172800000 ms and returns the paths of rows stored
			// before it.
			long time = 0;
			if(days > 0) {
				time =  System.currentTimeMillis() - DaysToMillis(days);
			}
			if(millis > 0) {
				time =  System.currentTimeMillis() - millis;
			}
			
			Log.d("CACHE", "** DELETE OLDER THAN ** " + MillisToHTTPDate(time));
			
			if(time > 0) {					
				String sql = "SELECT time,baseurl,path FROM cache WHERE time < " + time;
				Cursor c = db.rawQuery(sql, null);
				while(c.moveToNext()) {
					String path = c.getString(2);
					result.add(path);
				}
				c.close();
			}
			
			Log.d("CACHE",result.size() + " items to remove");
		}
		
		return result;
	}
	
	public void add(String baseurl,String pathToFile) {
		if(db != null) {
			
			String sql = "";
			
			// Each row is stamped with the current time. Because path is the primary key with ON
			// CONFLICT REPLACE, adding the same path again replaces its row and refreshes its
			// time. SQL errors are ignored.
			sql = "INSERT INTO cache (time, baseurl, path) " + 
					"VALUES ( " + System.currentTimeMillis() + ", " + QUOTE(baseurl) + "," + QUOTE(pathToFile) + ");";
			
			try { db.execSQL(sql); } catch(Exception e) { };
		}
	}
	
	public void remove(String pathToFile) {
		FileUtils.deleteFile(pathToFile);
		
		// The row is dropped only if the file is really gone, so a file that could not be deleted
		// stays listed and will be offered again by the age query.
		if(!FileUtils.fileExists(pathToFile)) {
				
			if(db != null) {
				String sql = "";
				
				sql = "DELETE FROM cache WHERE path = " +  QUOTE(pathToFile) + ";";
				
				try { db.execSQL(sql); } catch(Exception e) { };
			}
		}
		
	}

}
