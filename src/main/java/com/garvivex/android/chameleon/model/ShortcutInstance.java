/*
 * Holds a shortcut's id and converts it to and from a JSON object carrying "type": "shortcut" and
 * the id.
 */
package com.garvivex.android.chameleon.model;

import com.garvivex.android.chameleon.launchable.LaunchableShortcutInstance;

import org.json.JSONObject;

public class ShortcutInstance implements Modelable {
	public String id = "";
	
	public ShortcutInstance() {}
	public ShortcutInstance(LaunchableShortcutInstance inst){
		this.id = inst.id;
	}
	
	public ShortcutInstance(String id){
		this.id = id;
	}
	
	/**
	 * Returns null unless both the "type" and "id" keys are present; any exception while reading
	 * is printed and also yields null.
	 */
	public static ShortcutInstance fromJSON(JSONObject json) {
		ShortcutInstance app = null;
		try {
			boolean hastype = json.has("type");
			boolean hasid = json.has("id");
			if(hastype && hasid){
				json.getString("type");
				String id = json.getString("id");
				app = new ShortcutInstance(id);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return app;
	}
	
	public static JSONObject toJSON(LaunchableShortcutInstance appinfo){
		JSONObject r = null;
		
		try {
			r = new JSONObject();
			r.put("type", "shortcut");
			r.put("id", appinfo.id);
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return r;
	}
	
	
}
