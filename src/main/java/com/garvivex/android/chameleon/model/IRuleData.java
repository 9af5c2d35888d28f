package com.garvivex.android.chameleon.model;

import com.garvivex.android.chameleon.contextualization.ContextRule;

/**
 * Contract for rule payloads: validity check, rule title decoration, ContextRule filling and JSON
 * string output.
 */
public interface IRuleData {

    public boolean isValid();

    public void decorateRuleTitle(Rule rule);

    public void populateContextRule(ContextRule contextRule);

    public String toJSONString();
}
