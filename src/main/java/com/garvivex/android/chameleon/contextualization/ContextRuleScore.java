/*
 * Holds one provider's score and weight for a rule type.
 */
package com.garvivex.android.chameleon.contextualization;

public class ContextRuleScore
{
	public int	   type  = ContextType.NONE;
	public float   weight = 1.0f;
	public float   score  = 0.0f;
}
