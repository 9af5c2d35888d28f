/*
 * Edits the schedule condition of the selected rule, with a time and day picker placed under the
 * inherited title strip. Selecting an existing schedule rule copies its stored hours, minutes and
 * days into the picker. Apply copies the picker's values back into the rule data before the base
 * class requests apply and navigation. Activation changes are forwarded straight to the picker.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.util.AttributeSet;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView.WindowButton;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.RuleDataTime;
import com.garvivex.android.chameleon.views.contextualization.ScheduleSettingsView;
import com.garvivex.android.utils.LayoutParamUtils;

public class ContextEditTimeView extends ContextEditView {

	public static final String TAG = "ChameleonDebug.ContextEditTimeView";
	private static final String default_title = Resources.getString(Resources.getContext(),R.string.context_schedule_add_time);
	
	/**
	 * Assigned in initLayout during the base constructor. Having no initializer here keeps that
	 * value in place.
	 */
	private ScheduleSettingsView timeView;
	
	public ContextEditTimeView(Context context) {
        super(context);
        setTitle(default_title);
    }

    public ContextEditTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(default_title);
    }

    public ContextEditTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTitle(default_title);
    }
    
    /**
     * Forwards the flag without a null check. This relies on initLayout having run first in the
     * base constructor, so it must not run after onDestroy.
     */
    @Override
    protected void handleViewActivatedChanged() {
        timeView.handleViewActivatedChanged(getViewActivated());
    }
    
    private RuleDataTime getRuleDataTime() {
        RuleDataTime r = null;
        Rule sel_rule = getSelectedRule();
        if(sel_rule != null && sel_rule.isType("schedule")) {
            r = (RuleDataTime) sel_rule.getData();
        }
        return r;
    }
    
    @Override
    protected void handleSelectedRuleChanged() {
        Rule sel_rule = getSelectedRule();
        String title = default_title;
        if(sel_rule != null && !sel_rule.isNone()) {
            String editString = Resources.getString(getContext(),R.string.context_edit_title);
            title = editString + " " + getSelectedRule().getLabel();
        }
        setTitle(title);
        updateTimeViewFromData();
    }
    
    /**
     * Only existing schedule rules fill the picker with their stored hours, minutes and day flags.
     * A new rule leaves whatever the picker currently shows.
     */
    private void updateTimeViewFromData() {
        RuleDataTime data = getRuleDataTime();
        if(data != null && timeView != null && !data.isNew()) {
            timeView.setUITime(data.getHours(),data.getMinutes());
            timeView.setSelectedDays(data.getDaysAsInt());
        }
    }
    
    @Override
    protected void handleApply() {
        // With a schedule rule selected, the picker's time, days and 24-hour flag are copied in. A
        // null day array keeps the previous days. Apply and navigation happen even when no
        // schedule rule is selected.
        RuleDataTime data = getRuleDataTime();
        if(data != null) {
        	data.setTime(timeView.getUIHours(),timeView.getUIMinutes());
        	int[] days = timeView.getSelectedDays();
        	if(days != null) {
        		data.setDays(days);
        	}
        	data.setIs24Hourformat(timeView.is24HourFormat);
        	data.decorateRuleTitle(getSelectedRule());
        }
        
        super.handleApply();
    }

	@Override
	protected void initLayout() {
		super.initLayout();
		timeView = new ScheduleSettingsView(getContext());
		timeView.setLayoutParams(LayoutParamUtils.matchParent());
		addView(timeView);
		// No rule is selected yet during construction, so this call changes nothing then.
		updateTimeViewFromData();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if(timeView != null) {
            timeView.destroy();
        }
        timeView = null;
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// Only left, top and right are inset by the content padding. The schedule panel therefore
		// reaches the bottom edge b, and it starts directly under the title with no extra gap.
		l += ContextOverlayWindowView.CONTENT_PADDING;
		t += ContextOverlayWindowView.CONTENT_PADDING;
		r -= ContextOverlayWindowView.CONTENT_PADDING;
		
		super.onLayout(changed, l, t, r, b);
		
		if(timeView!=null) timeView.layout(l,t + TITLE_HEIGHT,r,b);
		
	}
	@Override
	public WindowButton[] getWindowButtons() {
		return new WindowButton[] {
		        WindowButton.getButtonForType(WindowButton.Type.CANCEL),
		        WindowButton.getButtonForType(WindowButton.Type.APPLY)
		};
	}
}
