/*
 * Sleeps the calling thread, ignoring any exception Thread.sleep throws.
 */
package com.garvivex.android.utils;

public class ThreadUtils 
{
	private ThreadUtils()
	{		
	}
	
	public static void wait(int msec)
	{
		try
		{
			Thread.sleep(msec);
		} catch(Exception ex)
		{
			
		}
	}
}
