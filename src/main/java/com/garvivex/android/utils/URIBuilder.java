/*
 * Builds a URL string from a base URL plus name=value query pairs, kept in the order added and
 * appended exactly as given when toString runs.
 */
package com.garvivex.android.utils;

import java.util.ArrayList;

public class URIBuilder
{
	public String base_url = "";
	
	/**
	 * Stays null until the first argument is added; toString treats null and empty alike and
	 * returns the bare base URL.
	 */
	private ArrayList<NameValuePair> args = null;
	
	public URIBuilder(String base_url)
	{
		this.base_url = base_url;
	}
	
	public String toString()
	{
		String r = base_url;
		
		// A base that already contains ? is extended with &, so a?x=1 plus b=2 gives a?x=1&b=2,
		// while a plain base a gives a?b=2.
		if (args != null && args.size() > 0)
		{
	    	//Does the base url have a ? yet. If not add one.
	    	if (!r.contains("?"))
	    	{
	    		r += "?";
	    	} else
	    	{
	     		r += "&";
	    	}
			
			for (int i=0;i<args.size();i++)
			{
				NameValuePair pair = args.get(i);
				if (i > 0) 
				{
					r += "&";
				}
				// String concatenation turns a null name or value into the text null.
				r += pair.name + "=" + pair.value;
			}
		}
		
		return r;
	}
	
	public void addQueryArgument(String name, String value)
	{
		if (args == null)
		{
			args = new ArrayList<NameValuePair>();
		}
		args.add(new NameValuePair(name,value));
		return;		
	}
	
	public void addQueryArgument(NameValuePair namevaluepair)
	{
		if (args == null)
		{
			args = new ArrayList<NameValuePair>();
		}
		args.add(namevaluepair);
		return;		
	}
	
	/**
	 * A null list is ignored; the given pairs are appended after any existing ones, and duplicates
	 * are kept.
	 */
	public void addQueryArguments(ArrayList<NameValuePair> namevaluepairs)
	{
		if (namevaluepairs != null)
		{
			if (args == null)
			{
				args = new ArrayList<NameValuePair>();
			}
			args.addAll(namevaluepairs);
		}
		return;
	}
}
