/*
 * Wraps a RuleType and title with a type-specific IRuleData payload and acts as an item in an icon
 * grid. The constructors that take a type pick the payload class from the type's name (schedule,
 * wifi or location). Any other type leaves the payload null. toContextRule maps the type to a
 * numeric id and lets the payload write its own fields, so it needs both a type and a payload. A
 * rule with a null type reports isNone and draws the new-rule drawable instead of a type icon.
 */
package com.garvivex.android.chameleon.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.contextualization.ContextRule;
import com.garvivex.android.chameleon.views.drawer.IconGrid;

import org.json.JSONObject;

public class Rule implements IconGrid.ListItem {

	public RuleType type;
	public String title = "";

	private int id = -1;
	private int dashboardId = -1;
	private Bitmap icon = null;
	private IRuleData data = null;

	public Rule() {}

	public Rule(RuleType type) {
		this.type = type;
		initDataForType();
	}

	public Rule(String type, String title) {
		this.type = RuleType.getTypeByName(type);
		this.title = title;

		initDataForType();
	}

	/**
	 * Types other than these three leave data null, so a later toContextRule call would have no
	 * payload to populate from.
	 */
	private void initDataForType() {
		if(type.isType("schedule")) {
			this.setData(new RuleDataTime());
		} else if (type.isType("wifi")) {
			this.setData(new RuleDataNetwork());
		} else if (type.isType("location")) {
			this.setData(new RuleDataLocation());
		}
	}

	public void setData(IRuleData data) { this.data = data; }
	public IRuleData getData() { return this.data; }

	public RuleType getType() { return this.type; }
	public int getId() { return this.id; }
	public void setId(int id) { this.id = id; }
	public int getDashboardId() { return this.dashboardId; }
	public void setDashboardId(int id) { this.dashboardId = id; }

	public boolean isType(String type) {
		boolean r = false;
		// Compares by the type's name string and dereferences this.type, so it cannot be used on a
		// null-type rule.
		if(this.type.getType().contentEquals(type)) r = true;
		return r;
	}

	public boolean isType(RuleType type) {
		boolean r = false;
		// Reference comparison, so it only matches the same RuleType instance.
		if(type == this.type) r = true;
		return r;
	}

	public boolean getEnabled() { return true; }

	public boolean isValid() {
		return false;
	}

	public boolean isNone() {
		boolean r = false;
		if(this.type == null) r = true;
		return r;
	}

	public Bitmap getSizedIcon(Context context, int width, int height) {
		int item_width = width;
		int item_height = height;
		if(this.type == null) {
			Bitmap addIcon = Resources.getBitmap(context,R.drawable.context_new_rule);
			addIcon = Bitmap.createScaledBitmap(addIcon, item_width, item_height, true);
			this.icon = addIcon;
		} else {
			// The icon is rebuilt on every call and the field only holds the latest result; the
			// label is passed so the type can render it.
			this.icon = this.type.getIconForRule(context, getLabel(), item_width, item_height);
		}
		return this.icon;
	}
	
	@Override
	public String getLabel() { 
		String r = this.title;
		// A non-empty title wins; an empty one falls back to the type's own title when there is a
		// type.
		if(r.contentEquals("") && this.type != null) r = this.type.getTitle(); 
		return r; 
	}
	
	public void setTitle(String title) { this.title = title; }

    public ContextRule toContextRule() {
        // Needs a non-null type, because the mapping calls isType on it, and a non-null payload.
        ContextRule r = new ContextRule(getRuleTypeToContextType(this.getType()));
        this.getData().populateContextRule(r);
        return r;
    }

    // Maps the rule type onto the context service's type id
    private static int getRuleTypeToContextType(RuleType from) {
        // Unrecognised types map to 0; for example a wifi rule yields a ContextRule created with
        // 4.
        int r = 0;
        if(from.isType("schedule")) {
            r = 8;
        } else if(from.isType("wifi")) {
            r = 4;
        } else if (from.isType("location")) {
            r = 2;
        }
        return r;
    }

	public void destroy() { 
		// Only drops the cached bitmap reference; type, title and data stay intact.
		this.icon = null;
	}

	@Override
	public JSONObject toJSON() {
		return null;
	}

	@Override
	public Bitmap getSizedIcon(Context context, int width, int height,
			boolean usecache) {
		// The cache flag is ignored and the icon is always rebuilt.
		return getSizedIcon(context,width,height);
	}

	
}
