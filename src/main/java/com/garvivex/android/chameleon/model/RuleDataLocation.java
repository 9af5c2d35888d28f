/*
 * Holds a location rule's point and address, converts them to and from a JSON string, and copies
 * the coordinates into a ContextRule. Coordinates are integer E6 values from GeoPoint. The isnew
 * flag stays true until a setter runs after construction.
 */
package com.garvivex.android.chameleon.model;

import com.garvivex.android.chameleon.contextualization.ContextRule;
import com.garvivex.android.utils.GeoPoint;

import org.json.JSONObject;

public class RuleDataLocation implements IRuleData {
	
	public static final String TAG = "ChameleonDebug.RuleDataLocation";
	
	private GeoPoint point;
	private String address = "";
	private boolean isnew = true;

	public RuleDataLocation() {
		initEmptyPoint();
	}

	public void setAddress(String value) {
		this.address = value;
		this.isnew = false;
	}

	public String getAddress() { return this.address; }

	private void initEmptyPoint() {
		GeoPoint point = new GeoPoint(0,0);
		// setGeoPoint clears isnew, so the flag is reset right after placing the zero point.
		this.setGeoPoint(point);
		this.isnew = true;
	}

	public void setGeoPoint(GeoPoint point) { 
		this.point = point;
		this.isnew = false;
	}
	
	public GeoPoint getGeoPoint() {	return this.point; }
	public boolean isNew() { return this.isnew; }
	
	public boolean isValid() {
		boolean r = false;
		// A latitude or longitude of exactly 0 counts as invalid even after a point has been set,
		// so the equator and prime meridian are rejected.
		if(!isNew() &&
		   this.getGeoPoint() != null &&
		   this.getGeoPoint().getLatitudeE6() != 0 &&
		   this.getGeoPoint().getLongitudeE6() != 0)
			r = true;
		return r;
	}

	public void decorateRuleTitle(Rule rule) {
		// An empty address falls back to the fixed "My Location" title.
		if(!getAddress().contentEquals(""))
			rule.setTitle(getAddress());
		else
			rule.setTitle("My Location");
	}

	public String toJSONString() {
		JSONObject object = new JSONObject();
		try {
			GeoPoint p = this.getGeoPoint();
			// Writes E6 integers under the same keys that fromJSONString reads back.
			object.put("latitude", p.getLatitudeE6());
			object.put("longitude", p.getLongitudeE6());
			object.put("address", this.getAddress());

		} catch (Exception e) {
			// Errors are only printed and whatever was already put is still returned.
			e.printStackTrace();
		}
		return object.toString();
	}
	
	public static RuleDataLocation fromJSONString(String jsonString) {
		RuleDataLocation r = new RuleDataLocation();
		try {
			JSONObject object = new JSONObject(jsonString);
			int latitudeInt = object.getInt("latitude");
			// If either coordinate is missing the point stays (0,0) and isNew stays true; if only
			// the address is missing, the point set above is kept.
			int longitudeInt = object.getInt("longitude");
			r.setGeoPoint(new GeoPoint(latitudeInt,longitudeInt));
			String addressString = object.getString("address");
			r.setAddress(addressString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public void populateContextRule(ContextRule rule) {
		GeoPoint p = this.getGeoPoint();
		// A null point writes no coordinates at all.
		if(p != null) {
			rule.put("ruleLocationLatitude",p.getLatitudeE6());
			rule.put("ruleLocationLongitude",p.getLongitudeE6());
		}
	}
	
}
