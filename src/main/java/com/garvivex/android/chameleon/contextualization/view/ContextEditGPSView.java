/*
 * Edits the location condition of the selected rule inside the overlay window, with a location
 * settings panel under the inherited title strip. When a rule is selected, its stored point and
 * address fill the panel, or the panel is reset for a new rule. On Apply, the marker point and
 * place name are written back into the rule data. The base class then requests apply and
 * navigation back to the rules panel.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView.WindowButton;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.RuleDataLocation;
import com.garvivex.android.chameleon.views.contextualization.LocationSettingsView;
import com.garvivex.android.utils.GeoPoint;
import com.garvivex.android.utils.LayoutParamUtils;

public class ContextEditGPSView extends ContextEditView {
	
	public static final String TAG = "ChameleonDebug.ContextEditGPSView";
	private static final String default_title = Resources.getString(Resources.getContext(),R.string.context_add_location);
	
	/**
	 * Assigned in initLayout, which the base constructor runs. Because this field has no
	 * initializer, that assignment is not reset to null when the subclass fields initialize.
	 */
	private LocationSettingsView locationView;
	
	/**
	 * Pixel gap that onLayout adds between the title strip and the location panel.
	 */
	public static int TOP_PADDING;
	public static final int TOP_PADDING_DIP = 12;
	
	public ContextEditGPSView(Context context) {
        super(context);
        setTitle(default_title);
    }

    public ContextEditGPSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(default_title);
    }

    public ContextEditGPSView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTitle(default_title);
    }
    
    /**
     * Returns the selected rule's data cast to location data, but only when the rule has type
     * location. With no rule, or a rule of another type, it returns null, and both callers treat
     * that as nothing to edit.
     */
    private RuleDataLocation getRuleDataLocation() {
        RuleDataLocation r = null;
        Rule sel_rule = getSelectedRule();
        if(sel_rule != null && sel_rule.isType("location")) {
            r = (RuleDataLocation) sel_rule.getData();
        }
        return r;
    }
    
    @Override
    protected void handleApply() {
        RuleDataLocation data = getRuleDataLocation();
        GeoPoint point = locationView.getMarkerGeoPoint();
        String name = locationView.getMarkedLocationName();
        
        // Writes back when a location rule exists and the user marked a point, a non-empty name,
        // or both. Whichever one is missing is still written, as null or an empty string. The rule
        // title is then redecorated from the new data, and the base applies and returns to the
        // rules list.
        if(data != null && (point != null || !name.equals(""))) {
            data.setGeoPoint(point);
            data.setAddress(name);
            data.decorateRuleTitle(getSelectedRule());
            super.handleApply();
        } else if (data != null && !data.isNew()) {
            super.handleApply();
        } else {
            
            String title = Resources.getString(getContext(), R.string.context_location_title);
            String message = Resources.getString(getContext(), R.string.context_location_message);
            String ok = Resources.getString(getContext(), R.string.context_location_ok);
            
            
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setNeutralButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            alert.show();
        }
    }
	
	@Override
	protected void handleViewActivatedChanged() {
		Log.d(TAG,"handleViewActivatedChanged:" + getViewActivated());	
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
        
        // Existing rules load their stored point and address into the panel, and new ones reset
        // it. Other rule types leave the panel as it was.
        RuleDataLocation data = getRuleDataLocation();
        if(data != null && !data.isNew()) {
            GeoPoint point = data.getGeoPoint();
            String address = data.getAddress();
            
            if(locationView != null) {
                locationView.setUIValues(point, address);
            }
        } else if (data != null && data.isNew()) {
            if(locationView != null) {
                locationView.resetUIValues(true);
            }
        }
	}
	
	@Override
	protected void initLayout() {
		super.initLayout();
		locationView = new LocationSettingsView(getContext());
		locationView.setLayoutParams(LayoutParamUtils.matchParent());
		addView(locationView);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// Every edge is inset by the overlay content padding before the base places the title.
		// Example with padding 10, bounds 0,0,400,600, TITLE_HEIGHT 35 and TOP_PADDING 12: the
		// title spans 10,10 to 390,45 and the location panel spans 10,57 to 390,590.
		l += ContextOverlayWindowView.CONTENT_PADDING;
		t += ContextOverlayWindowView.CONTENT_PADDING;
		r -= ContextOverlayWindowView.CONTENT_PADDING;
		b -= ContextOverlayWindowView.CONTENT_PADDING;
		
		super.onLayout(changed, l, t, r, b);
		
		if(locationView!=null) locationView.layout(l,t + TITLE_HEIGHT + TOP_PADDING,r,b);
		
	}
	
	@Override
	protected void onDestroy() {
		removeAllViews();
		if(locationView!=null) {
			locationView.destroy();
			locationView = null;
		}
		super.onDestroy();
	}
	
	
    @Override
    public WindowButton[] getWindowButtons() {
        return new WindowButton[] {
                WindowButton.getButtonForType(WindowButton.Type.CANCEL),
                WindowButton.getButtonForType(WindowButton.Type.APPLY)
        };
    }

}
