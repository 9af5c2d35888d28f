/*
 * Reports whether the device has a phone radio, asking TelephonyManager only on the first call and
 * caching the answer in a static flag.
 */
package com.garvivex.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtils 
{
	/**
	 * -1 means not yet checked, 0 no telephony, 1 telephony present.
	 */
	private static int hastelephony = -1;
	
	public static boolean hasTelephony(Context context)
	{
		boolean r = false;
		if (hastelephony > -1)
		{
			if (hastelephony > 0)
			{
				r = true;
			}
		} else
		{		
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) 
			{
				hastelephony = 0;
				r = false;
			} else
			{
				hastelephony = 1;
				r = true;
			}
		}
		return r;
	}
}
