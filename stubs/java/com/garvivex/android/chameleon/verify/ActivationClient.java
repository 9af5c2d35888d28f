/*
 * Stand-in for the client of the outside licence (activation) server, which can't be had here.
 * It makes no network call and ALWAYS refuses: activate returns the refusal code "1", never the
 * "0" that means the activation is OK.
 */
package com.garvivex.android.chameleon.verify;

public class ActivationClient
{
	public static final String RESULT_REFUSED = "1";

	public static String activate(String deviceId)
	{
		return RESULT_REFUSED;
	}
}
