/*
 * Base panel for the overlay's edit views. It keeps a listener, an activation flag, a dashboard, a
 * rule list, the selected rule and a title shown in a title strip. Each setter stores its value
 * and then calls a hook that subclasses override to refresh their own content. Requests to
 * navigate, select a rule or apply the current rule go out through the listener. Apply-button
 * clicks route through handleApply, which subclasses extend after writing their UI values into the
 * rule data.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView.EditView;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView.WindowButton;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView.WindowButton.Type;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.ArrayList;

public class ContextEditView extends FrameLayout {
	
	public static final String TAG = "ChameleonDebug.ContextEditView";
	
	/**
	 * Receives the navigate, rule-select and apply requests. Every dispatch is silently skipped
	 * while it is null.
	 */
	private Listener listener;
	private boolean activated = false;
	private Dashboard dashboard;
	private ArrayList<Rule> rules;
	private Rule selectedrule;
	private ContextEditTitle title_view;
	private String title = "";
	
	public static final int TITLE_HEIGHT_DIP = 35;
	public static final int TITLE_HEIGHT_PHONE_DIP = 25;
	/**
	 * Pixel height of the title strip. The base layout and the subclasses use it to place content
	 * below the title.
	 */
	public static int TITLE_HEIGHT;
	

	public ContextEditView(Context context) {
        super(context);
        // initLayout runs before the activation hook, so overrides of handleViewActivatedChanged
        // can use views built there. Both run before any subclass field initializers and subclass
        // constructor bodies.
        initLayout();
        handleViewActivatedChanged();
    }
    
    public ContextEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
        handleViewActivatedChanged();
    }
    
    public ContextEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
        handleViewActivatedChanged();
    }
    
    public interface Listener {
    	public void onRequestNavigate(EditView view);
    	public void onRequestRuleSelect(Rule rule);
    	public void onRequestApplyCurrentRule();
    }
    
    public void setListener(Listener value) {
    	listener = value;
    }
    
    public Listener getListener() {
    	return listener;
    }
    
    private void dispatchRequestNavigate(EditView view) {
    	if(listener != null) {
    		listener.onRequestNavigate(view);
    	}
    }
    
    private void dispatchRequestruleSelect(Rule rule) {
    	if(listener != null) {
    		listener.onRequestRuleSelect(rule);
    	}
    }
    
    protected void dispatchRequestApplyCurrentRule() {
        if(listener != null) {
            listener.onRequestApplyCurrentRule();
        }
    }
    
    
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the title is placed, spanning the given width and TITLE_HEIGHT down from t.
		// FrameLayout's own child layout is not invoked, so subclasses must place their other
		// children themselves.
		if(title_view != null) {
			title_view.layout(l, t, r, t+TITLE_HEIGHT);
		}
	}
    
    
    public void setViewActivated(boolean value) {
    	activated = value;
    	handleViewActivatedChanged();
	}
    
    /**
     * The base declares no window buttons by returning null, and subclasses return their own
     * array.
     */
    public WindowButton[] getWindowButtons() {
    	return null;
    }
	
	public boolean getViewActivated() {
		return activated;
	}
	
	public void setDashboard(Dashboard dashboard) {
		this.dashboard = dashboard;
		handleDashboardChanged();
	}
	
	public Dashboard getDashboard() {
		return dashboard;
	}
	
	
	public void setRules(ArrayList<Rule> rules) {
		this.rules = rules;
		handleRulesUpdated();
	}
	
	public ArrayList<Rule> getRules() {
		return rules;
	}
	
	public void setSelectedRule(Rule rule) {
		this.selectedrule = rule;
		handleSelectedRuleChanged();
	}
	
	public Rule getSelectedRule() {
		return selectedrule;
	}
	
	public void selectRule(Rule rule) {
		dispatchRequestruleSelect(rule);
	}
	
	public void goToView(EditView view) {
		Log.d(TAG,"goToView:" + view);
		dispatchRequestNavigate(view);
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		if(title_view != null) {
			title_view.setTitle(title);
		}
	}
	
	/**
	 * References are cleared before onDestroy runs, so subclass cleanup sees a null selected rule
	 * and a null listener.
	 */
	public void destroy() {
	    removeAllViews();
	    dashboard = null;
	    listener = null;
	    rules = null;
	    selectedrule = null;
	    onDestroy();
	}
	
	protected void onDestroy() {}
	
	protected void initLayout() {
		title_view = new ContextEditTitle(getContext());
		title_view.setLayoutParams(LayoutParamUtils.matchParent());
		title_view.setTitle(getTitle());
		addView(title_view);
	}
	
	// Hooks for subclasses; no-op by default.
	protected void handleViewActivatedChanged() {
	}
	
	protected void handleDashboardChanged() {
	}
	
	protected void handleRulesUpdated() {
	}
	
	protected void handleSelectedRuleChanged() {
	}
	
	/**
	 * Only APPLY is handled here; other button types are ignored.
	 */
	public void handleWindowButtonClicked(Type type) {
	    if(type == Type.APPLY) {
	        handleApply();
	    }
	}
	
	protected void handleApply() {
	    // Subclasses write the UI values into the rule data before calling this, so the listener
	    // applies the updated data. The view then asks to return to the rules panel.
	    dispatchRequestApplyCurrentRule();
	    goToView(EditView.RULES);
	}
	
}
