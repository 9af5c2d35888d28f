/*
 * Shows rules as a grid of icons on top of IconGrid, each slot with a background and, for typed
 * rules, a delete badge in its top-right corner. init turns ICON_DRAW_SIZE and SLOT_PADDING into
 * fixed, centred grid settings when the view is built. onDrawSlot and getIconBackgroundBitmap
 * paint a cached slot background. onAfterDrawDefaultIcon and onListItemClicked both place the
 * badge with getDeleteButtonRect, so the tap area matches where the badge is drawn. A tap is
 * passed to the Listener as a select or a delete.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.RuleType;
import com.garvivex.android.chameleon.views.drawer.IconGrid;

/**
 * Grid used to display rules in the context overlay
 */
public class ContextRulesIconGrid extends IconGrid {
    
    /**
     * Sizes in dip for three screen classes: large, small and phone. The non-final statics below
     * hold the values in use; ICON_DRAW_SIZE and SLOT_PADDING are read by init here and by
     * NetworksIconGrid.init.
     */
    public static final int ICON_PADDING_LARGE_DIP   = 30;
    public static final int ICON_PADDING_SMALL_DIP   = 20;
    public static final int ICON_PADDING_PHONE_DIP   = 15;
    
    public static final int SLOT_PADDING_SIZE_LARGE_DIP   = 20;
    public static final int SLOT_PADDING_SIZE_SMALL_DIP   = 20;
    public static final int SLOT_PADDING_SIZE_PHONE_DIP   = 10;
    
    public static final int ICON_DRAW_SIZE_LARGE_DIP = 135;
    public static final int ICON_DRAW_SIZE_SMALL_DIP = 135;
    public static final int ICON_DRAW_SIZE_PHONE_DIP    = 90;
    
    public static final int ICON_SIZE_DIP            = 135;
    public static final int ICON_SIZE_PHONE_DIP      = 70;
    
    public static final int ICON_BACKGROUND_SIZE_DIP = 150;
    public static final int ICON_BACKGROUND_SIZE_PHONE_DIP = 80;
    
    public static final int DELETE_HIT_AREA_DIP = 60;
    public static final int DELETE_HIT_AREA_PHONE_DIP = 30;
    
    
    /**
     * These values are read only when a grid is built, so changing them later does not resize
     * grids that already exist.
     */
    public static int ICON_PADDING;
    public static int SLOT_PADDING;
    public static int ICON_DRAW_SIZE;
    public static int ICON_SIZE;
    public static int ICON_BACKGROUND_SIZE;
    public static int DELETE_HIT_AREA;
    
    /**
     * delete_selected is true only when the tap fell inside the delete badge's rectangle.
     */
    public interface Listener{
    	public void onRuleSelect(Rule rule,boolean delete_selected);
    }
    
    private Listener listener;
    public void setListener(Listener value){
    	this.listener = value;
    }
    /**
     * With no listener set, taps are dropped without any notice.
     */
    private void dispatchRuleSelect(Rule applied_rule,boolean delete_selected){
    	if(listener != null){
    		listener.onRuleSelect(applied_rule, delete_selected);
    	}
    }
    
    public ContextRulesIconGrid(Context context) {
        super(context);
        init();
    }
    
    public ContextRulesIconGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ContextRulesIconGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        
        // The slot is the icon draw size plus 2/18 of it, so it is 10/9 as wide. For example, an
        // ICON_DRAW_SIZE of 135 gives a 150 by 150 slot. Padding is fixed, with no optimisation,
        // and the whole grid is centred both ways.
        GridLayoutSettings layout_settings = new GridLayoutSettings();
        layout_settings.display_titles = false;
        layout_settings.icon_draw_width = ICON_DRAW_SIZE;
        layout_settings.icon_draw_height = ICON_DRAW_SIZE;
        layout_settings.slot_width = (int)(layout_settings.icon_draw_width*(1+2/18f));
        layout_settings.slot_height = layout_settings.slot_width;
        layout_settings.slot_padding_horizontal = SLOT_PADDING;
        layout_settings.slot_padding_vertical = SLOT_PADDING;
        layout_settings.optimize_padding_horizontal = false;
        layout_settings.optimize_padding_vertical = false;
        layout_settings.center_grid_padding_horizontal = true;
        layout_settings.center_grid_padding_vertical = true;
        layout_settings.grid_padding_horizontal = 0;
        layout_settings.grid_padding_vertical = 0;
        setGridLayoutSettings(layout_settings);
    }

    @Override
    protected void onDrawSlot(Canvas canvas,Rect grid_position){
        
        // The background is cached, so only the first slot drawn pays the cost of loading and
        // scaling it.
        Bitmap slot_bg = getIconBackgroundBitmap();
        
        // grid_position is not used here. The background is stretched to a slot_width square that
        // starts at the canvas origin.
        canvas.drawBitmap(slot_bg,null,new Rect(0,0,getGridLayoutSettings().slot_width,getGridLayoutSettings().slot_width),null);
    }
    
    /**
     * Static, so it is shared by every instance. It is scaled once, on the first badge drawn, to
     * that badge's size.
     */
    private static Bitmap delete_icon = null;
    /**
     * Only the width of grid_position is used, so the result is relative to the slot's top-left
     * corner. For example, with width 150 and a side of 40, the result is (108, 2, 148, 42). Any
     * point tested against it must use the same local coordinates.
     */
    private Rect getDeleteButtonRect(Rect grid_position){
        int side_size = RuleType.DELETE_BUTTON_SIZE;
        
        Rect r =  new Rect(0,0,side_size,side_size);
        int margin = 2;
        
        r.offset(grid_position.width()-margin-side_size, margin);
        
        return r;
    }
    
    @Override
    protected void onAfterDrawDefaultIcon(Canvas canvas,
            ListItem item, Rect grid_position, DefaultIconDrawDetails draw_details) {
        
        // A null item passes the cast and the check below. An item that is not a Rule would throw
        // ClassCastException here.
        Rule applied_rule = (Rule)item;
        
        // The badge is drawn only when the rule has a type whose own getType() is non-null. Rules
        // without one show no delete badge.
        if(applied_rule != null && applied_rule.getType() != null && applied_rule.getType().getType() != null){
            Rect delete_button_rect = getDeleteButtonRect(grid_position);
            if(delete_icon == null){
                delete_icon = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(),R.drawable.dashboardmanager_delete_dashboard_btn), delete_button_rect.width(), delete_button_rect.height(), true);
            }
            
            canvas.drawBitmap(delete_icon,null,delete_button_rect,null);
        }
        
    }
    
    /**
     * instanceof already rejects null, so applied_rule is never null below.
     */
    @Override
    protected void onListItemClicked(ListItem item, Point touch_point,
            Rect icon_rect) {
        
        if(item instanceof Rule){
            Rule applied_rule = (Rule)item;
            boolean delete = false;
            
            // Rules for which isNone() is true never report delete, even if the tap lands in the
            // badge's corner.
            if(applied_rule != null && !applied_rule.isNone()){
                Rect delete_button_rect = getDeleteButtonRect(icon_rect);
                // touch_point is tested against the rectangle that was built from icon_rect's
                // width alone, so it must be relative to the icon's top-left corner.
                if(delete_button_rect.contains(touch_point.x, touch_point.y)){
                    delete = true;
                }
            }
            Log.d("test","Rule select:"+applied_rule.getLabel()+":"+delete);
            dispatchRuleSelect(applied_rule,delete);
            
            
        }
    }
    
    private Bitmap slot_bmp;
    /**
     * Loaded once per instance, at ICON_BACKGROUND_SIZE_DIP converted to pixels. onDrawSlot then
     * rescales it again to slot_width.
     */
    public Bitmap getIconBackgroundBitmap(){
        if(slot_bmp == null){
            
            int bg_size = ChameleonActivity.convertFromDipToPixels(ICON_BACKGROUND_SIZE_DIP);
            slot_bmp = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(),R.drawable.context_rule_grid_slot), bg_size, bg_size, true);
        }
        return slot_bmp;
    }
}
