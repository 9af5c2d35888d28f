/*
 * Converts track durations between integer values and "m:ss" text.
 */
package com.garvivex.android.utils;

public class MusicUtils
{
	/**
	 * Values above 1000 are taken as milliseconds and others as seconds: 125000 gives "2:05",
	 * while 900 gives "15:00".
	 */
	public static String parseTime(int duration) {
		if (duration > 1000) {
			duration = duration / 1000;
		}
		
		int minutes = duration / 60;
		int seconds = duration - (minutes * 60);
		return "" + minutes + ":" + ((seconds < 10) ? "0"+seconds : seconds);
	}
	
	/**
	 * "3:07" gives 187 seconds; text without a colon, or with non-numeric parts, gives 0.
	 */
	public static int parseTime(String duration) {
		int seconds = 0;
		int separator = duration.indexOf(":");
		if (separator > -1) {			
			String minutes = duration.substring(0,separator);
			String secs = duration.substring(separator+1);
			try {
				int m = Integer.valueOf(minutes).intValue();
				m = m * 60;
				seconds = Integer.valueOf(secs).intValue() + m;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	
		return seconds;
	}
	
}
