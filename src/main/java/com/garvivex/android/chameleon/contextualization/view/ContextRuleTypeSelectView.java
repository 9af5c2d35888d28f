/*
 * Lets the user pick the type for a new rule. It places a RuleTypeSelectorView below the title
 * inside the shared content padding and relays the chosen type to its listener. Its only window
 * button is CANCEL, which the hosting window turns into a return to the rules page.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.model.RuleType;
import com.garvivex.android.utils.LayoutParamUtils;

public class ContextRuleTypeSelectView extends ContextEditView {

	//************************************************************
	//***********************PUBLIC CLASSES***********************
	//************************************************************
	public static interface Listener extends ContextEditView.Listener {
		public void onRequestSelectRuleType(RuleType rule);
	}

	//************************************************************
	//********************PRIVATE/PROTECT MEMBERS*****************
	//************************************************************
	private RuleTypeSelectorView rule_type_selector;
	
	//************************************************************
	//*******************PUBLIC/PROTECT METHODS * *****************
	//************************************************************
	
	public void setListener(ContextRuleTypeSelectView.Listener listener) {
		// Accepting only this subtype keeps the cast in dispatchRequestSelectRuleType valid for
		// listeners set through here.
		super.setListener(listener);
	}
	
	private void dispatchRequestSelectRuleType(RuleType ruletype) {
		// The base class stores the listener as its own type, so it is cast back to reach
		// onRequestSelectRuleType.
		ContextRuleTypeSelectView.Listener listener = (ContextRuleTypeSelectView.Listener) getListener();
		if (listener != null) {
			listener.onRequestSelectRuleType(ruletype); 
		}
	}
	
	public ContextRuleTypeSelectView(Context context) {
		super(context);
	}


	@Override
	protected void initLayout() {
		super.initLayout();
		
        // Built in initLayout; the selector's choices go up through dispatchRequestSelectRuleType.
        rule_type_selector = new RuleTypeSelectorView(getContext());
        rule_type_selector.setLayoutParams(LayoutParamUtils.matchParent());
        rule_type_selector.setListener(new RuleTypeSelectorView.Listener() {
			@Override
			public void onRequestSelectRuleType(RuleType ruletype) {
				dispatchRequestSelectRuleType(ruletype);
			}
        });
        addView(rule_type_selector);
	}

	@Override
	protected void onDestroy() {
		// Children are detached before the selector is destroyed, and base cleanup runs last.
		removeAllViews();
		
		if (rule_type_selector != null) {
			rule_type_selector.destroy();
			rule_type_selector = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The bounds shrink by CONTENT_PADDING on each side; with padding 12 and TITLE_HEIGHT 40,
		// a page at 0,0,300,500 puts the selector at 12,52,288,488.
		l += ContextOverlayWindowView.CONTENT_PADDING;
		t += ContextOverlayWindowView.CONTENT_PADDING;
		r -= ContextOverlayWindowView.CONTENT_PADDING;
		b -= ContextOverlayWindowView.CONTENT_PADDING;
		
		super.onLayout(changed, l, t, r, b);
		
		if (rule_type_selector != null) {
			rule_type_selector.layout(l, t + TITLE_HEIGHT, r, b);
		}
	}

	@Override
	public String getTitle() {
		return Resources
				.getString(getContext(),
						R.string.context_select_rule_type);
	}

	@Override
	public ContextOverlayWindowView.WindowButton[] getWindowButtons() {
		// A new array on each call, holding the shared CANCEL button.
		return new ContextOverlayWindowView.WindowButton[] {
                ContextOverlayWindowView.WindowButton
                    .getButtonForType(ContextOverlayWindowView.WindowButton.Type.CANCEL) };
	}

}
