/*
 * Holds a Wi-Fi rule's SSID, converts it to and from a JSON string, and copies it into a
 * ContextRule. isValid accepts either a non-empty SSID or a non-empty BSSID array.
 */
package com.garvivex.android.chameleon.model;

import com.garvivex.android.chameleon.contextualization.ContextRule;

import org.json.JSONObject;

public class RuleDataNetwork implements IRuleData {
	
	public static final String TAG = "ChameleonDebug.RuleDataNetwork";
	
	private String SSID = "";
	private String[] BSSID;

	/**
	 * Calls contentEquals on SSID, so it expects SSID to be non-null.
	 */
	public boolean isNew() { return this.SSID.contentEquals(""); }

	public void setSSID(String value) {
		this.SSID = value;
	}

	public String getSSID() { return this.SSID; }

	public boolean isValid() {
		boolean r = false;
		if((this.SSID != null && !this.SSID.equals("")) || (this.BSSID != null && this.BSSID.length > 0))
			r = true;
		return r;
	}

	public void decorateRuleTitle(Rule rule) {
		rule.setTitle(this.getSSID());
	}

	public String toJSONString() {
		JSONObject object = new JSONObject();
		try {
			// Only the SSID is written; BSSID values are not part of the JSON.
			object.put("ssid", this.getSSID());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	
	public static RuleDataNetwork fromJSONString(String jsonString) {
		RuleDataNetwork r = new RuleDataNetwork();
		try {
			JSONObject object = new JSONObject(jsonString);
			String ssidString = object.getString("ssid");
			// A missing "ssid" key throws before this line, leaving the empty SSID so isNew stays
			// true.
			r.setSSID(ssidString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public void populateContextRule(ContextRule rule) {
		// A null or empty SSID adds nothing to the context rule.
		if(this.getSSID() != null && !this.getSSID().equals("")) {
			rule.put("ruleWifiSsid",this.getSSID());
		}
	}
	
}
