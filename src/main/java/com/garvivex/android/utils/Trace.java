/*
 * Records call traces as strings in two static in-memory lists and, optionally, to logcat. enter,
 * note and leave track synchronous nesting through a shared depth counter and must be called in
 * matched pairs. enterAsync returns an id string that noteAsync and leaveAsync take to tag entries
 * from other threads. Each entry is built from an Arguments object's string form, with a
 * timestamp, a type and optionally /proc/meminfo figures. Nothing is recorded until enable is
 * called, and get returns all sync entries, then all async entries, one per line.
 */
package com.garvivex.android.utils;

import android.util.Log;

import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.json.JSONObject;

public class Trace 
{
	/**
	 * Every recording method checks this first, so while false they do nothing and enterAsync
	 * returns its initial empty id.
	 */
	private static boolean enabled = false;
	
	/**
	 * LOG_SYNC and LOG_ASYNC gate only the logcat output, since entries are added to the lists
	 * either way; LOG_MEMORY adds a /proc/meminfo read to every entry.
	 */
	private static boolean LOG_SYNC = true;
	private static boolean LOG_ASYNC = true;
	private static boolean LOG_MEMORY = false;
	private static int INDENT_SIZE = 2;
	
	/**
	 * Indentation is a prefix cut from this string, so the depth times INDENT_SIZE must stay
	 * within its length or substring throws; only leave catches that.
	 */
	private static String BLANKS = "                                                                                    ";
	
	/**
	 * Only enter and leave change it, with no lock; an unmatched enter or leave shifts the
	 * recorded depth and indentation of every later sync entry.
	 */
	private static int syncCallDepth = 0;
	private static int asyncCallId = 0;
	
	/**
	 * The sync list is used without locking, while the async list and asyncCallId are guarded by
	 * synchronizing on the async list itself.
	 */
	private static ArrayList<String> sync = new ArrayList<String>();
	private static ArrayList<String> async = new ArrayList<String>();
	
	public static long start()
	{
		return System.currentTimeMillis();
	}

	public static long end(long start)
	{
		return (System.currentTimeMillis() - start);
	}
	
	/**
	 * Neither list is ever cleared, so each call returns everything recorded since the process
	 * started.
	 */
	public static String get()
	{
		String s = "";
		if (sync.size() > 0)
		{
			for (int i = 0; i < sync.size(); i++)
			{
				s = s + sync.get(i) + "\n"; 
			}
		}
		synchronized (async)
		{
		if (async.size() > 0)
		{
			for (int i = 0; i < async.size(); i++)
			{
				s = s + async.get(i) + "\n";
			}
		}
		}
		return s;
	}
	
	public static void enable()
	{
		enabled = true;
	}
	
	public static void disable()
	{
		enabled = false;
	}

	public static void enter()
	{
		if (enabled)
		{
			syncCallDepth++;
			// The frame at index 3 is taken as the traced method, so enter must be called directly
			// from that method; calling it through a helper records a different frame.
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			String className = st[3].getClassName();
			// Strips the package, e.g. com.x.Foo with method bar gives Foo::bar; without a dot,
			// lastIndexOf returns -1 and the whole name is kept.
			int i = className.lastIndexOf(".");
			String method = className.substring(i + 1) + "::" + st[3].getMethodName();
			Arguments a = new Arguments();
			a.add("timestamp", System.currentTimeMillis());
			a.add("calldepth", syncCallDepth);
			a.add("type", "enter");
			a.add("method", method);
			// If getMemoryInfo returns null or lacks a key, the resulting exception is swallowed,
			// and the entry keeps whichever memory fields were added before it.
			if (LOG_MEMORY)
			{
				try
				{
					JSONObject obj = getMemoryInfo();
					a.add("memtotal", obj.get("memtotal"));
					a.add("memfree", obj.get("memfree"));
					a.add("vmalloctotal", obj.get("vmalloctotal"));
					a.add("vmallocused", obj.get("vmallocused"));
				} catch(Exception ex) { }
			}
			sync.add(a.toString());
			if (LOG_SYNC)
			{
				// The depth was already incremented, so depth minus one leaves a top-level enter
				// unindented; notes use the full depth and print one level deeper.
				Log.d("TRACE-SYNC", BLANKS.substring(0, (syncCallDepth - 1) * INDENT_SIZE) + "> " + method);
			}
		}
	}
	
	public static void note(String note)
	{
		if (enabled)
		{
			Arguments a = new Arguments();
			a.add("timestamp", System.currentTimeMillis());
			a.add("calldepth", syncCallDepth);
			a.add("type", "note");
			a.add("note", note);
			if (LOG_MEMORY)
			{
				try
				{
					JSONObject obj = getMemoryInfo();
					a.add("memtotal", obj.get("memtotal"));
					a.add("memfree", obj.get("memfree"));
					a.add("vmalloctotal", obj.get("vmalloctotal"));
					a.add("vmallocused", obj.get("vmallocused"));
				} catch(Exception ex) { }
			}
			sync.add(a.toString());
			if (LOG_SYNC)
			{
				Log.d("TRACE-SYNC", BLANKS.substring(0, syncCallDepth * INDENT_SIZE) + "| " + note);
			}
		}
	}
	
	public static void leave()
	{
		if (enabled)
		{
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			String className = st[3].getClassName();
			int i = className.lastIndexOf(".");
			String method = className.substring(i + 1) + "::" + st[3].getMethodName();
			Arguments a = new Arguments();
			a.add("timestamp", System.currentTimeMillis());
			a.add("calldepth", syncCallDepth);
			a.add("type", "leave");
			a.add("method", method);
			if (LOG_MEMORY)
			{
				try
				{
					JSONObject obj = getMemoryInfo();
					a.add("memtotal", obj.get("memtotal"));
					a.add("memfree", obj.get("memfree"));
					a.add("vmalloctotal", obj.get("vmalloctotal"));
					a.add("vmallocused", obj.get("vmallocused"));
				} catch(Exception ex) { }
			}
			sync.add(a.toString());
			if (LOG_SYNC)
			{
				try
				{
					Log.d("TRACE-SYNC", BLANKS.substring(0, (syncCallDepth - 1) * INDENT_SIZE) + "< " + method);
				} catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// The decrement comes after logging so the leave line is indented like its matching
			// enter.
			syncCallDepth--;
		}
	}
	
	public static String enterAsync(String name)
	{
		String threadId = "";
		if (enabled)
		{
			int id;
			// Pre-increment under the lock gives each async trace a distinct id starting at 1.
			synchronized (async) { id = ++asyncCallId; }
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			String className = st[3].getClassName();
			int i = className.lastIndexOf(".");
			String method = className.substring(i + 1) + "::" + st[3].getMethodName();
			// For example id 3, name load and method Foo::run give the id 3 load Foo::run, which
			// callers pass back to noteAsync and leaveAsync.
			threadId = "" + id + " " + name + " " + method;
			Arguments a = new Arguments();
			a.add("timestamp", System.currentTimeMillis());
			a.add("type", "enter");
			a.add("threadid", threadId);
			if (LOG_MEMORY)
			{
				try
				{
					JSONObject obj = getMemoryInfo();
					a.add("memtotal", obj.get("memtotal"));
					a.add("memfree", obj.get("memfree"));
					a.add("vmalloctotal", obj.get("vmalloctotal"));
					a.add("vmallocused", obj.get("vmallocused"));
				} catch(Exception ex) { }
			}
			synchronized (async) { async.add(a.toString()); }
			if (LOG_ASYNC)
			{
				Log.d("TRACE-ASYNC", "> " + threadId);
			}
		}
		return threadId;
	}
	
	public static void noteAsync(String threadId, String note)
	{
		if (enabled)
		{
			Arguments a = new Arguments();
			a.add("timestamp", System.currentTimeMillis());
			a.add("type", "note");
			a.add("threadid", threadId);
			a.add("note", note);
			if (LOG_MEMORY)
			{
				try
				{
					JSONObject obj = getMemoryInfo();
					a.add("memtotal", obj.get("memtotal"));
					a.add("memfree", obj.get("memfree"));
					a.add("vmalloctotal", obj.get("vmalloctotal"));
					a.add("vmallocused", obj.get("vmallocused"));
				} catch(Exception ex) { }
			}
			synchronized (async) { async.add(a.toString()); }
			if (LOG_ASYNC)
			{
				Log.d("TRACE-ASYNC", "| " + threadId + " " + note);
			}
		}
	}
	
	public static void leaveAsync(String threadId)
	{
		if (enabled)
		{
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			String className = st[3].getClassName();
			int i = className.lastIndexOf(".");
			Arguments a = new Arguments();
			a.add("timestamp", System.currentTimeMillis());
			a.add("type", "leave");
			a.add("threadid", threadId);
			if (LOG_MEMORY)
			{
				try
				{
					JSONObject obj = getMemoryInfo();
					a.add("memtotal", obj.get("memtotal"));
					a.add("memfree", obj.get("memfree"));
					a.add("vmalloctotal", obj.get("vmalloctotal"));
					a.add("vmallocused", obj.get("vmallocused"));
				} catch(Exception ex) { }
			}
			synchronized (async) { async.add(a.toString()); }
			if (LOG_ASYNC)
			{
				Log.d("TRACE-ASYNC", "< " + threadId);
			}
		}
	}
	
    /**
     * Reads /proc/meminfo line by line and keeps the first token after the colon for four fields,
     * stored as strings; e.g. MemTotal: 2048000 kB stores memtotal as 2048000. It returns null if
     * anything throws.
     */
    private static JSONObject getMemoryInfo()
    {
        String load;
        JSONObject obj = null;
        try
        {
	        obj = new JSONObject();
        	RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
	        reader.seek(0);
	        load = reader.readLine();
	        while (load != null)
	        {        
	        	String[] parts = load.split(":");
	        	if (parts != null && parts.length >= 2)
	        	{
	        		String lhs = parts[0];
	        		String rhs = parts[1].trim();
	        		// contains, not equals, is used on the label, so any line whose label includes
	        		// these words matches, and a later match overwrites an earlier one.
	        		if (lhs.contains("MemTotal")) obj.put("memtotal", rhs.split(" ")[0]);
	        		if (lhs.contains("MemFree")) obj.put("memfree", rhs.split(" ")[0]);	        		
	        		if (lhs.contains("VmallocTotal")) obj.put("vmalloctotal", rhs.split(" ")[0]);
	        		if (lhs.contains("VmallocUsed")) obj.put("vmallocused", rhs.split(" ")[0]);
	        	}
		        load = reader.readLine();
	        }
	        reader.close();
        } catch(Exception ex)
        {
        	obj = null;
        }
        return obj;
    }
}
