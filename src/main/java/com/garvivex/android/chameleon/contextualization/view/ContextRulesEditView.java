/*
 * Shows the dashboard's rules in an icon grid, with a leading placeholder rule that stands for
 * adding a new one. Grid taps become listener requests: the placeholder asks for a new rule, a
 * delete tap asks to remove that rule, and a plain tap selects the rule and opens the edit page
 * for its type. The title follows the dashboard's label and falls back to a default text when
 * there is no dashboard.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.ArrayList;

public class ContextRulesEditView extends ContextEditView {
	//************************************************************
	//**********************STATIC MEMBERS************************
	//************************************************************
	public static final String TAG = "ChameleonDebug.ContextRulesEditView";
	
	//************************************************************
	//***********************PUBLIC CLASSES***********************
	//************************************************************
	public static interface Listener extends ContextEditView.Listener {
		public void onRequestNewRule(Rule rule);
		public void onRequestDeleteRule(Rule rule);
	}

	//************************************************************
	//********************PRIVATE/PROTECT MEMBERS*****************
	//************************************************************
	private static final String default_title = Resources.getString(Resources.getContext(), 
			R.string.edit_dashboard_default_title);
	
	private ContextRulesIconGrid grid_view;
	
	//************************************************************
	//**********************PUBLIC METHODS************************
	//************************************************************
	
	public void setListener(ContextRulesEditView.Listener listener) {
		super.setListener(listener);
	}
	
	private void dispatchRequestNewRule(Rule rule) {
		ContextRulesEditView.Listener listener = (ContextRulesEditView.Listener)getListener();
		if (listener != null) {
			listener.onRequestNewRule(rule);
		}
	}
	
	private void dispatchRequestDeleteRule(Rule rule) {
		ContextRulesEditView.Listener listener = (ContextRulesEditView.Listener)getListener();
		if (listener != null) {
			listener.onRequestDeleteRule(rule);
		}
	}
	
	public ContextRulesEditView(Context context) {
		super(context);
		
		setTitle(default_title);
	}
	
	public ContextRulesEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setTitle(default_title);
	}
	
	public ContextRulesEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setTitle(default_title);
	}
	
	public ContextRulesIconGrid getGridView() {
		return grid_view;
	}
	
	@Override
	protected void handleViewActivatedChanged() {
		Log.d(TAG, "handleViewActivatedChanged" + ":" + getViewActivated());
		
		// Assumes initLayout has already built grid_view.
		grid_view.invalidate();
	}
	
	@Override
	protected void handleDashboardChanged() {
		Dashboard dashboard = getDashboard();
		String title = default_title;
		
		if (dashboard != null) {
			// The prefix text, a space, then the dashboard's label.
			title = Resources.getString(getContext(), R.string.edit_rules_for_prefix) + " " + dashboard.label;
		}
		
		setTitle(title);
	}

	@Override
	public String getTitle() {
		return super.getTitle();
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		
		grid_view = new ContextRulesIconGrid(getContext());
		grid_view.setLayoutParams(LayoutParamUtils.matchParent());
		grid_view.setListener(new ContextRulesIconGrid.Listener() {
			@Override
			public void onRuleSelect(Rule rule, boolean delete) {
				// isNone marks the placeholder that updateGridForRules puts first.
				if (rule.isNone()) {
					dispatchRequestNewRule(rule);
				} else {
					if (delete) {
						dispatchRequestDeleteRule(rule);
					} else {
						Log.d(TAG, "Selected Type:" + rule.getType().getType());
						selectRule(rule);
						
						// Rule types other than these three stay on this page after selection.
						if (rule.isType("schedule")) {
							goToView(ContextOverlayWindowView.EditView.TIME);
						} else if (rule.isType("wifi")) {
							goToView(ContextOverlayWindowView.EditView.NETWORK);
						} else if (rule.isType("location")) {
							goToView(ContextOverlayWindowView.EditView.LOCATION);
						}
					}
				}
			}
		});
		
		addView(grid_view);
	}

	@Override
	protected void onDestroy() {
		removeAllViews();
		
		if (grid_view != null) {
			grid_view.destroy();
			grid_view = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Same padding scheme as the type picker: the grid sits below the title inside
		// CONTENT_PADDING on every side.
		l += ContextOverlayWindowView.CONTENT_PADDING;
		r -= ContextOverlayWindowView.CONTENT_PADDING;
		t += ContextOverlayWindowView.CONTENT_PADDING;
		b -= ContextOverlayWindowView.CONTENT_PADDING;
		
		super.onLayout(changed, l, t, r, b);
		
		if (grid_view != null) {
			grid_view.layout(l, t + TITLE_HEIGHT, r, b);
		}
	}	
	
	
	@Override
	protected void handleRulesUpdated() {
		// Called when the rule list is pushed, which rebuilds the grid contents.
		updateGridForRules();
	}
	
	private void updateGridForRules() {
		// A fresh list, so the placeholder never lands in the dashboard's own list; two dashboard
		// rules give three grid items, and a null list gives only the placeholder.
		ArrayList<Rule> rules = new ArrayList<Rule>();
		ArrayList<Rule> dashboard_rules = getRules();
		
		rules.add(new Rule());
		if (dashboard_rules != null) {
			rules.addAll(dashboard_rules);
		}

		grid_view.setListItems(rules);
	}
	
	@Override
	public ContextOverlayWindowView.WindowButton[] getWindowButtons() {
		// Only DONE is offered, and it closes the window.
		return new ContextOverlayWindowView.WindowButton[] {
				ContextOverlayWindowView.WindowButton.getButtonForType(ContextOverlayWindowView.WindowButton.Type.DONE)
				};
	}
}
