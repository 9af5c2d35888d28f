/*
 * Collects the per-type scores of one rule set and keeps their sum as the final score. It mirrors
 * them in a JSON object keyed by type name, with the sum stored under "All". Instances sort by
 * final score, highest first, and can be rebuilt from the JSON text that toString returns.
 */
package com.garvivex.android.chameleon.contextualization;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextRuleSetScore implements Comparable<ContextRuleSetScore>
{
	private ArrayList<ContextRuleScore> contextScores;
	private JSONObject 					jsonObject;
	
	private String guid;
	private float  finalScore;
	
	public ContextRuleSetScore(String guid)
	{
		contextScores 	= new ArrayList<ContextRuleScore>();
		jsonObject    	= new JSONObject();
		
		this.guid 	  	= guid;
		this.finalScore = 0;
	}
	
	@Override
	public String toString()
	{
		return this.jsonObject.toString();
	}
	
	public String getGUID()
	{
		return this.guid;
	}
	
	public float getFinalScore()
	{
		return this.finalScore;
	}
	
	/**
	 * True when any single type scored at least 0.9, whatever the sum.
	 */
	public boolean hasHighConfidenceScore()
	{
		boolean hasHighConfidenceScore = false;
		
		for(ContextRuleScore score : contextScores)
		{
			if(score.score >= 0.9f)
			{
				hasHighConfidenceScore = true;
				break;
			}
		}
		
		return hasHighConfidenceScore;
	}
	
	public void addScore(ContextRuleScore score)
	{
		contextScores.add(score);
		updateFinalScore();
		
		try
		{		
			// The key is the comma-joined type name. Two scores of the same type share one key, so
			// the later value wins there while both count in the sum.
			String type = ContextType.valueOf(score.type);
			
			jsonObject.put(type, score.score);
			jsonObject.put(ContextType.Strings.ALL, finalScore);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the scores with those in the given JSON string; the "All" entry is skipped.
	 * 
	 * @param jsonString
	 */
	public void populate(String jsonString)
	{
		contextScores = new ArrayList<ContextRuleScore>();
		jsonObject    = new JSONObject();
		finalScore 	  = 0;
		
		try
		{
			JSONObject fromJsonObject = new JSONObject(jsonString);
			
			Iterator<String> keys = fromJsonObject.keys();
			
			while(keys.hasNext())
			{
				String keyString = keys.next();
				// Names are matched one at a time; an unknown name maps to NONE and is still
				// added.
				int keyValue  = ContextType.valueOf(keyString);
				
				// The "All" entry is skipped because addScore recomputes the total from the other
				// scores.
				if(keyValue != ContextType.ALL)
				{
					ContextRuleScore score = new ContextRuleScore();	
					score.type  = keyValue;
					score.score = (float) fromJsonObject.getDouble(keyString);			
					
					addScore(score);
				}
			}			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public int compareTo(ContextRuleSetScore obj)
	{
		int returnValue  = 0;
		
		// Higher scores sort first: 1.5 against 0.8 gives -1.
		float difference = this.finalScore - obj.finalScore;
		
		if(difference < 0) returnValue = 1;
		else if(difference > 0) returnValue = -1;
		
		return returnValue;
	}	
	
	private void updateFinalScore()
	{
		// The final score is a plain sum of the scores; the weights are not applied.
		if(contextScores.size() > 0)
		{
			this.finalScore = 0;
			
			for(ContextRuleScore score : contextScores)
			{
				this.finalScore += score.score;
			}		
		}
		else
		{
			finalScore = 0;
		}
	}
}
