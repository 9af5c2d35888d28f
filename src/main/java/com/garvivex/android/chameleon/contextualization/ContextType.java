/*
 * Defines context types as single-bit flags, so they can be combined with bitwise OR, and converts
 * between flags and display names. Names are converted for Any, All, Location, Wi-Fi and Schedule.
 * Network, Power, Bluetooth, Motion and Idle have no names.
 */
package com.garvivex.android.chameleon.contextualization;

import java.util.ArrayList;

public class ContextType
{
	public static final int NONE  	 = 0x0;
	public static final int ANY   	 = 0x1;
	public static final int LOCATION = 0x2;
	public static final int WIFI  	 = 0x4;
	public static final int SCHEDULE = 0x8;
	public static final int NETWORK  = 0x10;
	public static final int POWER 	 = 0x20;
	public static final int BLUETOOTH = 0x40;
	public static final int MOTION   = 0x80;
	public static final int IDLE     = 0x100;
	
	public static final int ALL = 0x200;
	
	public static final class Strings
	{
		public static final String NONE  	 = "None",
								   ANY   	 = "Any",
								   LOCATION = "Location",
								   WIFI  	 = "Wi-Fi",
								   SCHEDULE = "Schedule",
								   ALL		 = "All";
	}
	
	/**
	 * Returns the comma-separated names of the type flags set in the value.
	 * 
	 * @param value
	 * @return
	 */
	public static String valueOf(int value)
	{
		// Names are joined in a fixed order, Any, All, Location, Wi-Fi, Schedule, whatever the bit
		// order. LOCATION | WIFI = 0x6 gives "Location,Wi-Fi", and a value with only unnamed flags
		// gives an empty string.
		ArrayList<String> values = new ArrayList<String>();
		String returnValue = "";
		
		if((value & ContextType.NONE) > 0)
		{
			values.add(ContextType.Strings.NONE);
		}
		
		if((value & ContextType.ANY) > 0)
		{
			values.add(ContextType.Strings.ANY);			
		}
		
		if((value & ContextType.ALL) > 0)
		{
			values.add(ContextType.Strings.ALL);			
		}
		
		if((value & ContextType.LOCATION) > 0)
		{
			values.add(ContextType.Strings.LOCATION);			
		}
		
		if((value & ContextType.WIFI) > 0)
		{
			values.add(ContextType.Strings.WIFI);			
		}
		
		if((value & ContextType.SCHEDULE) > 0)
		{
			values.add(ContextType.Strings.SCHEDULE);			
		}
		
		int size = values.size();
		
		for(int i = 0; i < size; i++)
		{		
			String stringValue = values.get(i);
			
			returnValue += stringValue;
			
			if(i < (size - 1))
			{
				returnValue += ",";
			}
		}
		
		return returnValue;
	}
	
	public static int valueOf(String value)
	{
		// Matches the whole string against one name, ignoring case, so "wi-fi" gives 0x4. A comma
		// list such as "Location,Wi-Fi", or an unknown name, gives NONE.
		int returnValue = ContextType.NONE;
		
		if(value.equalsIgnoreCase(ContextType.Strings.ANY) == true)
		{
			returnValue |= ContextType.ANY;
		}
		
		if(value.equalsIgnoreCase(ContextType.Strings.ALL) == true)
		{
			returnValue |= ContextType.ALL;
		}
		
		if(value.equalsIgnoreCase(ContextType.Strings.LOCATION) == true)
		{
			returnValue |= ContextType.LOCATION;
		}
		
		if(value.equalsIgnoreCase(ContextType.Strings.WIFI) == true)
		{
			returnValue |= ContextType.WIFI;
		}
		
		if(value.equalsIgnoreCase(ContextType.Strings.SCHEDULE) == true)
		{
			returnValue |= ContextType.SCHEDULE;
		}
		
		return returnValue;
	}
}
