package com.garvivex.android.chameleon.verify;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored "verified" flag of the account activation. Only VerifyActivity sets it, when the
 * activation server accepts the device.
 */
public class Verify
{
	public static final String PREFS_NAME = "verify";
	public static final String PREF_VERIFIED = "verified";

	public static boolean isVerified(Context context)
	{
		return getPreferences(context).getBoolean(PREF_VERIFIED, false);
	}

	public static void clearVerified(Context context)
	{
		getPreferences(context).edit().remove(PREF_VERIFIED).commit();
	}

	static void setVerified(Context context)
	{
		getPreferences(context).edit().putBoolean(PREF_VERIFIED, true).commit();
	}

	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
