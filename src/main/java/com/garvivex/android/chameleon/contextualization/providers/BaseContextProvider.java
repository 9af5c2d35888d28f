package com.garvivex.android.chameleon.contextualization.providers;

import android.view.View;

import com.garvivex.android.chameleon.contextualization.ContextAgent;
import com.garvivex.android.chameleon.contextualization.ContextAssistant;
import com.garvivex.android.chameleon.contextualization.ContextRule;
import com.garvivex.android.chameleon.contextualization.ContextRuleScore;
import com.garvivex.android.chameleon.contextualization.interfaces.IContextProvider;

import java.util.ArrayList;

/**
 * Base class for the context providers, which calculate a score for a list of rules.
 * It handles enabling and disabling the provider.
 */
public class BaseContextProvider extends ContextAssistant implements IContextProvider{
	
	// Whether or not this provider is enabled
	protected boolean enabled = false;
	
	/**
	 * See {@link IContextProvider#getType()}
	 */
	protected int type = 0;
	
	/**
	 * See {@link IContextProvider#isProviderSynchronous()}
	 */
	protected boolean synchronous = true;
	
	/**
	 * Class constructor
	 * @param agent	Owner agent
	 */
	public BaseContextProvider(ContextAgent agent) {
		// Subclasses set type and synchronous in their own init after this constructor returns,
		// which overrides these defaults.
		super(agent);
		
		this.init();
	}

	@Override
	public boolean isProviderEnabled() {
		return this.enabled;
	}

	@Override
	public boolean isProviderSynchronous(){
		return this.synchronous;
	}

	@Override
	public void enable(boolean enable) {
		// The hooks run only on a change of state, so repeated enable(true) or enable(false) calls
		// do nothing.
		if (enable && !this.enabled){
			this.enabled = true;
			this.enableProvider();
		} else if (!enable && this.enabled){
			this.enabled = false;
			this.disableProvider();
		}
	}
	
	@Override
	public int getType(){
		return this.type;
	}
	
	@Override
	public void destroy(){
		// Only an enabled provider is disabled, and this happens before the base class is
		// destroyed.
		if (this.enabled){
			this.disableProvider();
		}
		super.destroy();
	}
	
	/**
	 * See {@link IContextProvider#getContextConfigurationView()}
	 */
	public View getContextConfigurationView(){
		// Returns null unless a subclass supplies a configuration view.
		return null;
	}
	
	/**
	 * See {@link IContextProvider#getRulesKeyList()}
	 */
	public ArrayList<String> getRulesKeyList(){
		// A new empty list on each call, so callers may modify it.
		return new ArrayList<String>();
	}
	
	/**
	 * See {@link IContextProvider#getContextualScore(ArrayList)}
	 */
	public ContextRuleScore getContextualScore(ArrayList<ContextRule> rules){
		// Returns null; callers must handle null from providers that don't override this.
		return null;
	}
	
	/**
	 * See {@link IContextProvider#getContextualScore(ContextRule)}
	 */
	public ContextRuleScore getContextualScore(ContextRule rule){
		// Wraps the single rule so subclasses only need to override the list version.
		ArrayList<ContextRule> rules = new ArrayList<ContextRule>();
		rules.add(rule);
		
		return this.getContextualScore(rules);
	}
	
	/**
    *  Initializes the class
    */
    private void init(){

	}
	
    /**
     * Enables the provider. Overridden by sub-classes
     */
	protected void enableProvider(){
		// Nothing to do here
		this.log("enabled");
	}
	
	/**
     * Disables the provider. Overridden by sub-classes
     */
	protected void disableProvider(){
		// Nothing to do here
		this.log("disabled");
	}
}
