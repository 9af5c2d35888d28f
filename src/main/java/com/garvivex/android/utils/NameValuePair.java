/*
 * A mutable public pair of strings; the constructor may store nulls.
 */
package com.garvivex.android.utils;

public class NameValuePair
{
	public String name = "";
	public String value = "";
	
	public NameValuePair(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
