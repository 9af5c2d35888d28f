/*
 * Builds a scrolling list of news entries from a JSON feed response. init places a vertical
 * LinearLayout inside a ScrollView and starts the load through NativeWidgetLayout.loadJSON. When
 * the load finishes, onLoadJSONComplete walks responseData.feed.entries. For each entry it appends
 * a divider, the title, the published date and the content snippet. New views are added after
 * whatever the layout already holds.
 */
package com.garvivex.android.chameleon.views.widget.news;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.views.widget.NativeWidgetLayout;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeNewsWidgetLayout extends NativeWidgetLayout {
	
	// Views
	private ScrollView scroller;
	private LinearLayout layout;
	
	
	public NativeNewsWidgetLayout(Context context) {
		super(context);
		init();
	}
	
	@Override
	protected void onLoadJSONComplete(NativeWidgetLayout.LoadedJSONObject lobject) {
		// A null json leaves the list as it is.
		if(lobject.json==null) return;
		try {
			JSONObject object = lobject.json.getJSONObject("responseData");
			JSONObject feed = object.getJSONObject("feed");
			JSONArray array = feed.getJSONArray("entries");
			for(int i=0;i<array.length();i++){
				JSONObject json = array.getJSONObject(i);
				
				// getString throws if a key is missing; the catch below then ends the loop,
				// keeping entries already added and skipping the rest.
				String item_title = json.getString("title").toString();
				String item_date = json.getString("publishedDate").toString();
				String item_content = json.getString("contentSnippet").toString();
				
				View divider = new View(getContext());
				// Translucent white, one pixel high, across the full width.
				divider.setBackgroundColor(0x44ffffff);
				divider.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						1));
				divider.setPadding(0, 0, 0, 15);
				layout.addView(divider);
				
				TextView av = new TextView(getContext());
				av.setLayoutParams(LayoutParamUtils.wrapContent());
				// TextView.setTextSize takes sp by default, so these sizes follow the user's font
				// scale.
				av.setTextSize(18);
				av.setTextColor(0xffffffff);
				av.setText(item_title);
				av.setTypeface(Typefaces.get("roboto/roboto-bold.ttf",getContext()));
				// 15 px top padding separates the title from the divider above it.
				av.setPadding(0, 15, 0, 0);
				layout.addView(av);
				
				TextView av_date = new TextView(getContext());
				av_date.setLayoutParams(LayoutParamUtils.wrapContent());
				av_date.setTextSize(14);
				av_date.setTextColor(0xffffffff);
				av_date.setText(item_date);
				av_date.setTypeface(Typefaces.get("roboto/roboto-regular.ttf",getContext()));
				av_date.setPadding(0, 0, 0, 15);
				layout.addView(av_date);
				
				TextView av_content = new TextView(getContext());
				av_content.setLayoutParams(LayoutParamUtils.wrapContent());
				av_content.setTextSize(14);
				av_content.setTextColor(0xffffffff);
				av_content.setText(item_content);
				av_content.setTypeface(Typefaces.get("roboto/roboto-regular.ttf",getContext()));
				av_content.setPadding(0, 0, 0, 15);
				layout.addView(av_content);
			}
		} catch (Exception e) {
			// Any parse failure is only logged; no error view is shown.
			e.printStackTrace();
		}
	}
	
	private void init() {
		scroller = new ScrollView(getContext());
		scroller.setLayoutParams(LayoutParamUtils.matchParent());
		scroller.setHorizontalFadingEdgeEnabled(false);
		scroller.setVerticalFadingEdgeEnabled(true);
		// 20 pixels of vertical fade at the top and bottom of the scroll area.
		scroller.setFadingEdgeLength(20);
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.setVerticalScrollBarEnabled(false);		
		
		addView(scroller);
		
		layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Wraps its content so the ScrollView can scroll the full list height.
		layout.setLayoutParams(params);
		layout.setPadding(15, 0, 15, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		scroller.addView(layout);
		
		HashMap<String,String> args = new HashMap<String, String>();
		args.put("v","1.0");
		args.put("num","20");
		args.put("q", "http://feeds.feedburner.com/weareembedded");
		// Called from the constructor; the response arrives later through onLoadJSONComplete.
		loadJSON("https://ajax.googleapis.com/ajax/services/feed/load",args);
	}
}
