/*
 * Shows a vertical, scrollable column of images fetched from a JSON feed. Construction builds a
 * ScrollView holding a vertical LinearLayout and requests the feed. When the feed arrives, its
 * "data" array is stored and images are requested one at a time. Each completed bitmap appends an
 * ImageView and advances position so the next one is requested. The array and position are the
 * state that chains these callbacks, and onDestroy clears the views and drops the references
 * before the base class tears down.
 */
package com.garvivex.android.chameleon.views.widget.instagram;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garvivex.android.chameleon.views.widget.NativeWidgetLayout;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class NativeInstagramWidgetLayout extends NativeWidgetLayout
{
	private ScrollView scroller;
	private LinearLayout layout;
	private JSONArray array;
	private int position = 0;
	
	public NativeInstagramWidgetLayout(Context context)
	{
		super(context);
		
		init();
	}

	@Override
	protected void onLoadJSONComplete(LoadedJSONObject result)
	{
		if(result.json != null)
		{
			try {
				array =  result.json.getJSONArray("data");
				// Restarting at zero means a newly loaded feed is walked from its first entry.
				position = 0;
				loadNextBitmap();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onLoadBitmapComplete(LoadedBitmap result)
	{
		if(result.bitmap != null)
		{
			ImageView imageView = new ImageView(getContext());
			imageView.setLayoutParams(LayoutParamUtils.wrapContent());
			imageView.setImageBitmap(result.bitmap);
			imageView.setPadding(0, 0, 0, 15);
			layout.addView(imageView);
			// Position advances only after a non-null bitmap, so a failed image ends the chain and
			// later entries are not requested.
			position++;
			loadNextBitmap();
		}
	}
	
	@Override
	protected void onDestroy(boolean permanently)
	{
		layout.removeAllViews();
		scroller.removeAllViews();
		removeAllViews();
		
		// Nulling the array also turns any later loadNextBitmap call into a no-op, because that
		// method checks for null first.
		layout = null;
		scroller = null;
		array = null;
		
		super.onDestroy(permanently);
	}

	private void init()
	{
		scroller = new ScrollView(getContext());
		scroller.setLayoutParams(LayoutParamUtils.matchParent());
		scroller.setHorizontalFadingEdgeEnabled(false);
		scroller.setVerticalFadingEdgeEnabled(true);
		scroller.setFadingEdgeLength(20);
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.setVerticalScrollBarEnabled(false);
		addView(scroller);
		
		layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);
		layout.setPadding(15, 0, 15, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		scroller.addView(layout);

		HashMap<String, String> queryParameters = new HashMap<String, String>();
		queryParameters.put("client_id", "YOUR_CLIENT_ID");
		loadJSON("https://api.instagram.com/v1/media/popular", queryParameters);
	}

	private void loadNextBitmap()
	{
		// Stops once position reaches the array length; with 3 entries, for example, it requests
		// indices 0, 1 and 2 only.
		if(array != null && array.length() > position)
		{
			try
			{
				String image_url = array.getJSONObject(position).getJSONObject("images").getJSONObject("low_resolution").getString("url").toString();
				loadBitmap(image_url);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
