/*
 * Extends the assistant contract for providers: enabled and synchronous queries, a configuration
 * view, the list of rule keys, and scoring of one rule or a list of rules into a ContextRuleScore.
 */
package com.garvivex.android.chameleon.contextualization.interfaces;

import android.view.View;

import com.garvivex.android.chameleon.contextualization.ContextRule;
import com.garvivex.android.chameleon.contextualization.ContextRuleScore;

import java.util.ArrayList;

public interface IContextProvider extends IContextAssistant {

    public boolean isProviderEnabled();
    public boolean isProviderSynchronous();

    public View getContextConfigurationView();

    public ArrayList<String> getRulesKeyList();

    public ContextRuleScore getContextualScore(ContextRule rule);
    public ContextRuleScore getContextualScore(ArrayList<ContextRule> rules);
}
