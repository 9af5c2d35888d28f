/*
 * Stores one context rule as a map of named settings, plus an integer type and a float weight. The
 * typed getters read an entry through its string form and fall back to 0, NaN or an empty string.
 * Equality and hashing combine the map entries with the type, while equalsType compares only the
 * type and the key names. A rule serializes to a JSON object holding its type and an object of its
 * entries; the weight is not written, so a rule read back has weight 1.
 */
package com.garvivex.android.chameleon.contextualization;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ContextRule extends HashMap<String, Object>
{
	public static final String PARAM_TYPE = "type",
							   PARAM_RULE = "rule";
	
	private static final long serialVersionUID = -6280273987451228412L;
	
	private int			type = ContextType.NONE;
	private float		weight = 1;	
	
	public ContextRule(int type)
	{
		this.type = type;
	
		init();
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public void setWeight(float weight)
	{
		this.weight = weight;
	}
	
	public float getWeight()
	{
		return this.weight;
	}
	
	
	/**
	 * A missing key gives 0; text Integer cannot parse, such as "2.5", prints a stack trace and
	 * also gives 0.
	 */
	public int getInt(Object key)
	{
		int value = 0;
		
		String string = getString(key);
		
		if(string != "")
		{
			try
			{
				value = Integer.valueOf(string);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		return value;
	}
	
	public float getFloat(Object key)
	{
		float value = Float.NaN;
		
		String string = getString(key);
		
		if(string != "")
		{
			try
			{
				value = Float.valueOf(string);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		return value;
	}
	
	/**
	 * Returns the entry's toString, so a stored Integer 5 reads as "5". An absent key, or a key
	 * mapped to null (which throws inside the try), gives the empty string.
	 */
	public String getString(Object key)
	{
		String value = "";
		
		if(this.containsKey(key) == true)
		{
			try 
			{
				value = this.get(key).toString();	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	/**
	 * Overwrites the values of this rule's keys with those of the given rule.
	 * 
	 * @param rule
	 */
	public void updateValues(ContextRule rule)
	{
		// Only keys this rule already has are written, so no new keys appear; a key the given rule
		// lacks is set to null.
		for(String key : this.keySet())
		{			
			this.put(key, rule.get(key));
		}
	}
	
	/**
	 * True only for a non-null rule with the same type and exactly the same key names; the values
	 * are not compared.
	 */
	public boolean equalsType(ContextRule rule)
	{
		boolean equals = false;
					
		if(rule != null)
		{
			if(rule.getType() == type)
			{
				if(rule.keySet().size() == this.keySet().size())
				{
					equals = true;
					
					for(String key : this.keySet())
					{						
						if(rule.containsKey(key) == false)
						{
							equals = false;
							break;
						}
					}
				}
				else
				{					
					equals = false;
				}
			}
		}
		
		return equals;
	}
	
	public JSONObject toJSONObject()
	{
		JSONObject jrule = new JSONObject();
		JSONObject jvalues = new JSONObject();
		
		try
		{
			jrule.put(PARAM_TYPE, this.getType());
			
			for(String key : this.keySet())
			{
				jvalues.put(key, this.get(key));
			}			
			
			jrule.put(PARAM_RULE, jvalues);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return jrule;
	}
	
	public static ContextRule fromJSONObject(JSONObject jobj)
	{
		ContextRule rule = null;
		
		try
		{
			// A null argument, or a missing or non-integer type, leaves the result null. A missing
			// rule object throws after the rule is built, so a typed rule with no entries is
			// returned.
			if(jobj != null)
			{
				int type = jobj.getInt(PARAM_TYPE);
				
				rule = new ContextRule(type);
				
				JSONObject jvalues = jobj.getJSONObject(PARAM_RULE);
			
				if(jvalues != null)
				{
					Iterator<String> keys = jvalues.keys();
					
					while(keys.hasNext())
					{
						String key = keys.next();
						Object value = jvalues.get(key);
												
						rule.put(key, value);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return rule;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
        // Mixes the map's entry hash with the type; an empty rule of type LOCATION hashes to 0 *
        // 31 + 2 = 2.
        int result = super.hashCode();
        
        result = (prime * result) + type;        
        
        return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Rules of different types are never equal; otherwise the entry maps decide, and the
		// weight plays no part.
		if(obj instanceof ContextRule && ((ContextRule) obj).getType() != type)
		{
			return false;
		}
		
		return super.equals(obj);
	}
	
	private void init()
	{	
		
	}
}
