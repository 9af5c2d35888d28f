/*
 * Defines the rule kinds schedule, wifi and location as a lazily built shared list, and draws an
 * icon for each kind: a scaled background with the kind's symbol centred above a title. getTypes
 * and getTypeByName hand out the same instances, so every caller shares each instance's icon
 * cache. The kind is matched by reference against the string constants, and an unmatched kind
 * gives an empty title and a null icon. The non-final pixel size fields start at 0 and are read by
 * getIconForRule, so they must be assigned before icons are drawn.
 */
package com.garvivex.android.chameleon.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;

import java.util.ArrayList;

public class RuleType {
	public static final String NONE = "none";
	public static final String SCHEDULE = "schedule";
	public static final String LOCATION = "location";
	public static final String WIFI = "wifi";

    /**
     * Each measure comes as a dip value and a _PHONE_ dip value, followed by a non-final field
     * holding the pixel size that drawing actually uses; that field stays 0 until assigned.
     */
    public static final int TYPE_ICON_SIZE_DIP = 60;
    public static final int TYPE_ICON_SIZE_PHONE_DIP = 30;
    public static int TYPE_ICON_SIZE = 0;
    public static final int LABEL_VERTICAL_SPACING_DIP = 15;
    public static final int LABEL_VERTICAL_SPACING_PHONE_DIP = 10;
    public static int LABEL_VERTICAL_SPACING = 0;
    public static final int LABEL_PADDING_DIP = 10;
    public static final int LABEL_PADDING_PHONE_DIP = 5;
    public static int LABEL_PADDING = 0;
    public static final int DELETE_BUTTON_SIZE_DIP = 40;
    public static final int DELETE_BUTTON_SIZE_PHONE_DIP = 20;
    public static int DELETE_BUTTON_SIZE = 0;
    public static final float TEXT_SIZE_DIP = 12;
    public static final float TEXT_SIZE_PHONE_DIP = 8;
    public static float TEXT_SIZE = 0;
	
	private String type = NONE;
	
	/**
	 * Built on the first getTypes call in the order schedule, wifi, location, then returned as the
	 * same list object, so any change a caller makes to it shows up in later lookups.
	 */
	private static ArrayList<RuleType> TYPES = null;
	
	public static ArrayList<RuleType> getTypes() {
		if(TYPES == null){
			TYPES = new ArrayList<RuleType>();
			TYPES.add(new RuleType(SCHEDULE));
			TYPES.add(new RuleType(WIFI));
			TYPES.add(new RuleType(LOCATION));
		}
		return TYPES;
	}
	
	/**
	 * Scans the shared list with contentEquals and returns the first match, or null when no kind
	 * has that name, as for NONE; a null name throws inside contentEquals.
	 */
	public static RuleType getTypeByName(String name){
		RuleType r = null;
		ArrayList<RuleType> types = getTypes();
		for(RuleType type:types){
			if(type.getType().contentEquals(name)){
				r = type;
				break;
			}
		}
		return r;
	}
	
	public RuleType(String type){
		this.type = type;
	}
	public boolean isType(String type) {
		return (this.type == type);
	}
	public String getType() {
		return this.type;
	}
	public String getTitle() {
		String r = "";
		if(this.type == SCHEDULE)
			r = Resources.getString(Resources.getContext(), R.string.context_rule_schedule);
		else if(this.type == LOCATION)
			r = Resources.getString(Resources.getContext(), R.string.context_rule_location);
		else if(this.type == WIFI)
			r = Resources.getString(Resources.getContext(), R.string.context_rule_wifi);
		return r;
	}
	
	private Bitmap cached_icon = null;
	/**
	 * Builds the icon once, with the given size and the kind's own title; later calls return that
	 * same bitmap whatever width and height they pass.
	 */
	public Bitmap getIcon(Context context, int width, int height) {
		if(cached_icon == null){
			cached_icon = getIconForRule(context, "", width, height);
		}
		return cached_icon;
	}
	
	/**
	 * Returns a new bitmap of width by height, or null when the kind matches none of the three
	 * constants; an empty ititle falls back to the kind's title.
	 */
	public Bitmap getIconForRule(Context context, String ititle, int width, int height) {
        Bitmap r = null;
        Bitmap bg = Bitmap.createScaledBitmap(Resources.getBitmap(context,R.drawable.context_rule_chicklet_bg), width, height, true);
        Canvas c2 = null;
        Bitmap overlay_symbol = null;
        String type_title = "";
        String title = "";
		
        if(this.type == SCHEDULE) {
            type_title = Resources.getString(context, R.string.context_rule_schedule);
            overlay_symbol = Bitmap.createScaledBitmap(Resources.getBitmap(context, R.drawable.context_rule_type_time_icon), TYPE_ICON_SIZE, TYPE_ICON_SIZE, true);
        } else if(this.type == LOCATION) {
            type_title = Resources.getString(context, R.string.context_rule_location);
            overlay_symbol = Bitmap.createScaledBitmap(Resources.getBitmap(context, R.drawable.context_rule_type_location_icon), TYPE_ICON_SIZE, TYPE_ICON_SIZE, true);
        } else if(this.type == WIFI) {
            type_title = Resources.getString(context, R.string.context_rule_wifi);
            overlay_symbol = Bitmap.createScaledBitmap(Resources.getBitmap(context, R.drawable.context_rule_type_network_icon), TYPE_ICON_SIZE, TYPE_ICON_SIZE, true);
        }
		
        if(ititle.contentEquals("")) {
            title = type_title;
        } else {
            title = ititle;
        }
		
        if(overlay_symbol != null) {
            r = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
            c2 = new Canvas(r);
            
            c2.drawBitmap(bg, 0, 0, null);
            

            int title_height = 0;
            float title_width = 0;
			Paint title_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Typeface tf = Typefaces.get("roboto/roboto-regular.ttf", context);
			title_paint.setTypeface(tf);
			title_paint.setTextSize(TEXT_SIZE);
			title_paint.setColor(Color.BLACK);
			
			// Text height is minus the ascent plus the descent, each cut to int first: an ascent
			// of -11.6 and a descent of 3.2 give 11 + 3 = 14.
			title_height = (int)title_paint.ascent()*-1 + (int)title_paint.descent();


			title_width = title_paint.measureText(title);

            // With a 60 px symbol, a 14 px title and 15 px spacing, the block is 89 px tall; on a
            // 120 px background the symbol's top lands at round(31 * 0.5) = 16.
            int combined_height = overlay_symbol.getHeight() + title_height + LABEL_VERTICAL_SPACING;

            // center the symbol and title block within the background
            int center_symbol_x = Math.round((bg.getWidth() - overlay_symbol.getWidth()) * 0.5f);
            int center_symbol_y = Math.round((bg.getHeight() - combined_height) * 0.5f);
            
            c2.drawBitmap(overlay_symbol, center_symbol_x, center_symbol_y, null);

            
            float title_x = Math.round((bg.getWidth() - title_width) * 0.5f);
            // The baseline sits one spacing plus one text height below the symbol: 16 + 60 + 15 +
            // 14 = 105 in the example above.
            float title_y = overlay_symbol.getHeight() + center_symbol_y + title_height + LABEL_VERTICAL_SPACING;
            // Centring is dropped once it would put the text left of LABEL_PADDING: a 96 px title
            // on a 100 px background centres at 2, so it starts at the padding instead and runs
            // past the right edge.
            if(title_x < LABEL_PADDING) {
                title_x = LABEL_PADDING;
                // a title too wide to fit fades out to transparent towards the right edge
                LinearGradient grad = new LinearGradient(0,0,bg.getWidth(),0,new int[]{Color.BLACK,Color.BLACK,0x00FFFFFF},new float[]{0.0f,0.8f,1.0f},Shader.TileMode.CLAMP);
                title_paint.setShader(grad);
            } else {
                title_paint.setShader(null);
            }
            
            c2.drawText(title, title_x, title_y, title_paint);
        }
		
		return r;
    }
	



}
