/*
 * Caches built objects by string key behind SoftReferences, so the garbage collector may reclaim
 * them under memory pressure. get rebuilds a missing or cleared entry through the supplied
 * ValueBuilder and stores the result again.
 */
package com.garvivex.android.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SimpleCache 
{	
	private final HashMap<String,SoftReference<Object>> mCache = new HashMap<String,SoftReference<Object>>();
			
	public void put(String key, Object value)
	{
		mCache.put(key, new SoftReference<Object>(value));
	}
	
	public Object get(String key, ValueBuilder builder)
	{
		Object value = null;
		
		SoftReference<Object> reference = mCache.get(key);
		if (reference != null)
		{
			value = reference.get();
		}
		// Null here covers both an absent key and a reference the collector has cleared; a builder
		// returning null is stored and called again on every get.
		if (value == null)
		{
			value = builder.build(key);
			mCache.put(key, new SoftReference<Object>(value));
		}
		
		return value;		
	}	
	
	/**
	 * As a non-static inner class, each instance needs an enclosing SimpleCache instance.
	 */
	public class ValueBuilder
	{
		public Object build(String key)
		{
			return null;
		}
	}
}
