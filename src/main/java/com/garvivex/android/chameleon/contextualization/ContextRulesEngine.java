/*
 * Scores rules against a list of context providers. For a rule set, each provider is asked once to
 * score all rules of its type, and providers with no such rules are skipped. A single rule goes to
 * the first provider of its type.
 */
package com.garvivex.android.chameleon.contextualization;

import android.util.Log;

import com.garvivex.android.chameleon.contextualization.interfaces.IContextProvider;

import java.util.ArrayList;

public class ContextRulesEngine
{	
	public ContextRulesEngine()
	{
		init();
	}
	
	public ContextRuleSetScore getContextualScoreForRuleSet(ContextRuleSet ruleSet, ArrayList<IContextProvider> contextTypeList)
	{
		// A null set yields an empty score with an empty GUID instead of null.
		ContextRuleSetScore scoreList = new ContextRuleSetScore(ruleSet != null ? ruleSet.getGUID() : "");		
		
		if(ruleSet != null)
		{			
			for(IContextProvider contextType : contextTypeList)
			{
				ArrayList<ContextRule> rules = ruleSet.getRulesWithType(contextType.getType());
				
				if(rules.size() > 0)
				{
					ContextRuleScore ruleScore = contextType.getContextualScore(rules);		
					
					scoreList.addScore(ruleScore);
				}
			}
		}
		
		return scoreList;
	}
	
	public ContextRuleScore getContextualScoreForRule(ContextRule rule, ArrayList<IContextProvider> contextTypeList)
	{
		// If no provider matches, this default with type NONE and score 0 is returned.
		ContextRuleScore ruleScore = new ContextRuleScore();
				
		if(rule != null)
		{			
			for(IContextProvider contextType : contextTypeList)
			{
				if(contextType.getType() == rule.getType())
				{
					ruleScore = contextType.getContextualScore(rule);					
					break;
				}
			}
		}
		
		return ruleScore;
	}
	
	private void init()
	{
		
	}
	
	protected void log(String message)
	{
		Log.d("RULES", "[CONTEXT] "+message);
	}
}
