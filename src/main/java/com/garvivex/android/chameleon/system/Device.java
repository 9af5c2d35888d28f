package com.garvivex.android.chameleon.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * A stable id for this device, with no phone permission: the ANDROID_ID, or else a UUID made once
 * and kept in the preferences.
 */
public class Device
{
	public static String getUniqueId(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (id == null)
		{
			SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = preferences.getString("uniqueid", null);

			if (id == null)
			{
				id = UUID.randomUUID().toString();
				preferences.edit().putString("uniqueid", id).commit();
			}
		}

		return id;
	}
}
