/*
 * A mutable record of a titled URL, its selected flag, whether it points to an HTML page or a
 * video, and an aspect ratio; each constructor sets more fields than the last and leaves the rest
 * at HTML_URL and 1.0.
 */
package com.garvivex.android.chameleon.model;

public class UrlItem {
	public String title = "";
	public String url = "";
	public boolean selected = false;
	public Type type = Type.HTML_URL;
	public float aspectRatio = 1.0f;
	
	public enum Type {HTML_URL,VIDEO_URL};
	
	public UrlItem(){}
	
	public UrlItem(String title, String url, boolean selected) {
		this.title = title;
		this.url = url;
		this.selected = selected;
	}
	
	public UrlItem(String title, String url, boolean selected, Type type) {
		this.title = title;
		this.url = url;
		this.selected = selected;
		this.type = type;
	}
	
	public UrlItem(String title, String url, boolean selected, Type type, float aspectRatio) {
		this.title = title;
		this.url = url;
		this.selected = selected;
		this.type = type;
		this.aspectRatio = aspectRatio;
	}
	
	
	
	
}
