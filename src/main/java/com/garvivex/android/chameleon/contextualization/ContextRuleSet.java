/*
 * Groups context rules under a GUID string in an ordered list, which each constructor creates.
 * Rules can be added, removed, updated in place or filtered by type. The whole set round-trips
 * through JSON as the GUID plus an array of serialized rules. getRules hands out the live list, so
 * changes made to it change the set.
 */
package com.garvivex.android.chameleon.contextualization;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContextRuleSet 
{
	public static final String PARAM_GUID = "guid",
			   				   PARAM_RULES = "rules";
	
	private String 							guid = "";
	protected ArrayList<ContextRule> 		contextRuleSet;
	
	public ContextRuleSet()
	{
		init();
	}
	
	public ContextRuleSet(String guid)
	{
		this.setGUID(guid);
		init();
	}
	

	public void setGUID(String value)
	{
		this.guid = value;
	}
	
	public String getGUID()
	{
		return this.guid;
	}
	
	public void addRule(ContextRule rule)
	{
		contextRuleSet.add(rule);
	}
	
	public void removeRule(ContextRule rule)
	{
		// List removal uses the rule's equality. It removes the first rule of the same type with
		// the same entries.
		contextRuleSet.remove(rule);
	}
	
	/**
	 * Updates the first rule equal to oldRule with the values from newRule.
	 * 
	 * @param oldRule
	 * @param newRule
	 * @return whether a rule was updated
	 */
	public boolean updateRule(ContextRule oldRule, ContextRule newRule)
	{
		// Matching uses ContextRule.equals, so the old rule must have the same type and entries.
		// Only the first match is changed, and it keeps its own key set.
		boolean updated = false;
		
		for(ContextRule rule : contextRuleSet)
		{
			if(rule.equals(oldRule))
			{
				rule.updateValues(newRule);
				updated = true;
				break;
			}
		}		
		
		return updated;
	}
	
	/**
	 * Returns all rules that match the specified type
	 * 
	 * @param type
	 * @return
	 */
	public ArrayList<ContextRule> getRulesWithType(int type)
	{
		ArrayList<ContextRule> rules = new ArrayList<ContextRule>();
		
		for(ContextRule rule : contextRuleSet)
		{
			if(rule.getType() == type)
			{
				rules.add(rule);
			}
		}
		
		return rules;
	}
	
	public ArrayList<ContextRule> getRules()
	{
		return contextRuleSet;
	}
	
	public void reset()
	{
		contextRuleSet.clear();
	}
	
	public void destroy()
	{
		// After this the list reference is null, so the set cannot hold rules again.
		reset();
		
		contextRuleSet = null;
	}
	
	public JSONObject toJSONObject()
	{
		JSONObject jruleset = new JSONObject();
		
		try
		{
			JSONArray jrules = new JSONArray();			
					
			for(ContextRule rule : contextRuleSet)
			{
				JSONObject jrule  = rule.toJSONObject();
				
				jrules.put(jrule);
			}
			
			jruleset.put(PARAM_GUID , this.guid);
			jruleset.put(PARAM_RULES, jrules);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return jruleset;
	}
	
	public static ContextRuleSet fromJSONObject(JSONObject jobj)
	{
		ContextRuleSet ruleset = null;
		
		try
		{
			// A null argument or a missing GUID returns null. A missing rules array returns the
			// set with its GUID and no rules. An element that is not an object stops the loop but
			// keeps the rules read so far.
			if(jobj != null)
			{
				String guid = jobj.getString(PARAM_GUID);
				
				ruleset = new ContextRuleSet(guid);
				
				JSONArray jrules = jobj.getJSONArray(PARAM_RULES);
				
				if(jrules != null)
				{
					int rulesLength = jrules.length();
					
					for(int i = 0; i < rulesLength; i++)
					{
						JSONObject jrule = jrules.getJSONObject(i);
						
						ContextRule rule = ContextRule.fromJSONObject(jrule);
						
						// Elements whose type cannot be read come back null and are skipped.
						if(rule != null)
						{
							ruleset.addRule(rule);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ruleset;
	}
	
	
	private void init()
	{
		this.contextRuleSet = new ArrayList<ContextRule>();
	}
}
