/*
 * Stand-in for the BugSense crash-reporting client, which is not served by any package registry.
 * It keeps the calls that the app makes and sends nothing anywhere: the session's start and close,
 * breadcrumbs and exceptions only go to the log.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler
{
	private static final String TAG = "BugSenseHandler";

	public static void initAndStartSession(Context context, String apiKey)
	{
		Log.d(TAG, "session started");
	}

	public static void leaveBreadcrumb(String breadcrumb)
	{
		Log.d(TAG, "breadcrumb: " + breadcrumb);
	}

	public static void closeSession(Context context)
	{
		Log.d(TAG, "session closed");
	}

	public static void sendException(Exception exception)
	{
		Log.w(TAG, "exception not sent", exception);
	}
}
