/*
 * Gathers battery, memory and per-process CPU and memory figures by reading Linux sysfs and procfs
 * text files. Each reading comes back as a JSON string tagged with a "type" and a millisecond
 * "timestamp". Every reader catches all exceptions and then returns the literal string "null", and
 * getBatteryCount relies on that string to tell which battery sources exist. A process id for the
 * per-process readers can come from getProcessIdByName, which searches the running app processes
 * through the stored Context.
 */
package com.garvivex.android.chameleon.system;

import android.app.ActivityManager;
import android.content.Context;

import java.io.RandomAccessFile;
import java.util.List;

import org.json.JSONObject;

public class Monitor {

	Context m_context = null;

	public Monitor(Context context)
	{
		m_context = context;
	}
	
	/**
	 * Counts the battery sources, 0 to 2, by reading both and counting those that did not fall
	 * back to "null". Each call reads the files again.
	 */
	public int getBatteryCount()
	{
		int count = 0;
		
		if (!this.getBatteryInfo().equals("null"))
		{
			count++;
		}
		
		if (!this.getDockBatteryInfo().equals("null"))
		{
			count++;
		}
		
		return count;
	}
	
	public String getBatteryInfo()
	{
		String retval = null;

		try
		{
			JSONObject obj = new JSONObject();
			obj.put("type", "batteryinfo");
			obj.put("timestamp", System.currentTimeMillis());
			
			// The uevent file holds one KEY=VALUE pair per line. A missing file throws here, and
			// the catch below turns that into "null".
			RandomAccessFile reader = new RandomAccessFile("/sys/class/power_supply/battery/uevent", "r");
			reader.seek(0);
			
			String line = reader.readLine();
			
			while (line != null)
			{
				// Only the text between the first and second "=" is kept as the value, and lines
				// without "=" are skipped.
				String[] lines = line.split("=");
				
				if (lines != null && lines.length >= 2)
				{
					String key = lines[0];
					String value = lines[1].trim();
					
					// Keys match by substring, so any key containing one of these names is taken,
					// and a later matching line overwrites an earlier value under the same JSON
					// key.
					if (key.contains("POWER_SUPPLY_STATUS"))
						obj.put("staus", value);
					
					if (key.contains("POWER_SUPPLY_CAPACITY"))
						obj.put("capacity", value);

					if (key.contains("POWER_SUPPLY_VOLTAGE_NOW"))
						obj.put("voltage", value);

					if (key.contains("POWER_SUPPLY_TEMP"))
						obj.put("temperature", value);					
					
					if (key.contains("POWER_SUPPLY_CURRENT_NOW"))
						obj.put("current", value);

					if (key.contains("POWER_SUPPLY_CURRENT_AVG"))
						obj.put("currentavg", value);

				}
				
				line = reader.readLine();
				
			}
			
			reader.close();
			
			// Values stay strings exactly as read from the file, with no unit conversion.
			retval = obj.toString();
			
		}catch(Exception ex)
		{
		}
				
		if (retval == null)
			retval = "null";
		
		return retval;
	}
	
	public String getDockBatteryInfo()
	{
		String retval = null;
		
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("type", "batterydockinfo");
			obj.put("timestamp", System.currentTimeMillis());
			
			// Uses the same parsing as getBatteryInfo, but reads the dock battery's file and tags
			// the result with type "batterydockinfo".
			RandomAccessFile reader = new RandomAccessFile("/sys/class/power_supply/dock_battery/uevent", "r");
			reader.seek(0);
			
			String line = reader.readLine();
			
			while (line != null)
			{
				String[] lines = line.split("=");
				
				if (lines != null && lines.length >= 2)
				{
					String key = lines[0];
					String value = lines[1].trim();
					
					if (key.contains("POWER_SUPPLY_STATUS"))
						obj.put("staus", value);
					
					if (key.contains("POWER_SUPPLY_CAPACITY"))
						obj.put("capacity", value);

					if (key.contains("POWER_SUPPLY_VOLTAGE_NOW"))
						obj.put("voltage", value);

					if (key.contains("POWER_SUPPLY_TEMP"))
						obj.put("temperature", value);					
					
					if (key.contains("POWER_SUPPLY_CURRENT_NOW"))
						obj.put("current", value);

					if (key.contains("POWER_SUPPLY_CURRENT_AVG"))
						obj.put("currentavg", value);

				}
				
				line = reader.readLine();
				
			}
			
			reader.close();
			
			retval = obj.toString();
			
		}catch(Exception ex)
		{
		}
				
		if (retval == null)
			retval = "null";
		
		return retval;
	}
	
	public String getMemoryInfo()
	{
		String retval = null;

		try
		{
			JSONObject obj = new JSONObject();
			obj.put("type", "memoryinfo");
			obj.put("timestamp", System.currentTimeMillis());
			
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			reader.seek(0);
			
			String line = reader.readLine();
			
			while (line != null)
			{			
				// meminfo lines look like "MemTotal:  2048000 kB". After the colon split and trim,
				// the first space-separated token is the number, here 2048000, and the unit is
				// dropped.
				String[] lines = line.split(":");
				
				if (lines != null && lines.length >= 2)
				{
					String key = lines[0];
					String value = lines[1].trim();
					
					if (key.contains("MemTotal"))
					{
						String[] more = value.split(" ");
						obj.put("memtotal", more[0]);
					}
					
					if (key.contains("MemFree"))
					{
						String[] more = value.split(" ");						
						obj.put("memfree", more[0]);
					}
					
					if (key.contains("VmallocTotal"))
					{
						String[] more = value.split(" ");						
						obj.put("vmalloctotal", more[0]);
					}
					
					if (key.contains("VmallocUsed"))
					{
						String[] more = value.split(" ");						
						obj.put("vmallocused", more[0]);
					}
					
				}
				
				line = reader.readLine();
				
			}
			
			reader.close();
			
			retval = obj.toString();
			
		}catch(Exception ex)
		{
		}
				
		if (retval == null)
			retval = "null";
		
		return retval;
	}
	
	/**
	 * Returns the pid of the first running app process whose name equals the argument exactly, or
	 * -1 when none does.
	 */
	public int getProcessIdByName(String process)
	{
		int retval = -1;
		ActivityManager mgr = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningAppProcessInfo> pids = mgr.getRunningAppProcesses();
		
		for (ActivityManager.RunningAppProcessInfo info: pids) 
		{
			if (info.processName.equals(process))
			{
			    retval = info.pid;
			    break;
			}
		}
 
		return retval;
	}
	
	public String getProcessCPUInfo(int pid)
	{
		String retval = null;
		
		try
		{
			// The stat file is a single line of space-separated fields. After splitting, index 2
			// is the state, indexes 13 to 16 are utime, stime, cutime and cstime in clock ticks,
			// and index 38 is the CPU the process last ran on. A line with fewer fields throws,
			// which also ends in "null".
			RandomAccessFile reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
			reader.seek(0);		
			String values = reader.readLine();		
			reader.close();
			String[] lines = values.split(" ");
			
			if (lines != null)
			{
				JSONObject obj = new JSONObject();
				obj.put("type", "cpuinfo");
				obj.put("timestamp", System.currentTimeMillis());
				obj.put("state", lines[2]);
				obj.put("utime", lines[13]);
				obj.put("stime", lines[14]);
				obj.put("cutime", lines[15]);
				obj.put("cstime", lines[16]);
				obj.put("processor", lines[38]);
				retval = obj.toString();
			}
						
		}catch(Exception ex)
		{
		}
		
		if (retval == null)
			retval = "null";
			
		return retval;
		
	}
	
	
	public String getProcessMemoryInfo(int pid)
	{
		
		String retval = null;

		try
		{
			JSONObject obj = new JSONObject();
			obj.put("type", "processmemoryinfo");
			obj.put("timestamp", System.currentTimeMillis());
			
			// status lines use the same "Name:  value kB" form as meminfo, so each Vm field keeps
			// only its number.
			RandomAccessFile reader = new RandomAccessFile("/proc/" + pid + "/status", "r");
			reader.seek(0);
			
			String line = reader.readLine();
			
			while (line != null)
			{			
				String[] lines = line.split(":");
				
				if (lines != null && lines.length >= 2)
				{
					String key = lines[0];
					String value = lines[1].trim();
					
					if (key.contains("VmPeak"))
					{
						String[] more = value.split(" ");
						obj.put("vmpeak", more[0]);
					}
					
					if (key.contains("VmSize"))
					{
						String[] more = value.split(" ");						
						obj.put("vmsize", more[0]);
					}
					
					if (key.contains("VmRSS"))
					{
						String[] more = value.split(" ");						
						obj.put("vmrss", more[0]);
					}
					
					if (key.contains("VmHWM"))
					{
						String[] more = value.split(" ");						
						obj.put("vmhwm", more[0]);
					}
					
					if (key.contains("VmData"))
					{
						String[] more = value.split(" ");						
						obj.put("vmdata", more[0]);
					}
					
					if (key.contains("VmStk"))
					{
						String[] more = value.split(" ");						
						obj.put("vmstk", more[0]);
					}
					
					if (key.contains("VmExe"))
					{
						String[] more = value.split(" ");						
						obj.put("vmexe", more[0]);
					}
					
					if (key.contains("VmLib"))
					{
						String[] more = value.split(" ");						
						obj.put("vmlib", more[0]);
					}
					
				}
				
				line = reader.readLine();
				
			}
			
			reader.close();
			retval = obj.toString();
			
		}catch(Exception ex)
		{
		}
				
		if (retval == null)
			retval = "null";
		
		return retval;
	}
	
}
