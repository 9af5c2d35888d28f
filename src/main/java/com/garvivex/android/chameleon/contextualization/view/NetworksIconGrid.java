/*
 * Shows ContextNetworkEditView.Network items as a grid of icons on IconGrid. It copies its icon
 * and slot sizes from ContextRulesIconGrid's statics when built, and paints the same cached slot
 * background in each slot. Tapping a network reports it to the Listener with delete_selected
 * always false. This grid draws no delete badge and has no tap test for one.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.drawer.IconGrid;

public class NetworksIconGrid extends IconGrid{

    /**
     * A separate constant, with the same 150 dip value as ContextRulesIconGrid's slot background.
     */
    public static final int ICON_BACKGROUND_SIZE_DIP = 150;

    /**
     * delete_selected is always false for calls that come from this grid.
     */
    public interface Listener{
        public void onNetworkSelect(ContextNetworkEditView.Network network, boolean delete_selected);
    }

    private Listener listener;
    public void setListener(Listener listener){
        this.listener = listener;
    }
    /**
     * With no listener set, taps are dropped without any notice.
     */
    private void dispatchNetworkSelect(ContextNetworkEditView.Network network, boolean delete_selected){
        if(listener != null){
            listener.onNetworkSelect(network, delete_selected);
        }
    }

    public NetworksIconGrid(Context context) {
        super(context);
        init();
    }

    public NetworksIconGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NetworksIconGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){

        // Reads ContextRulesIconGrid.ICON_DRAW_SIZE and SLOT_PADDING only when built, so both
        // grids share a layout only if those values do not change between constructions. As there,
        // the slot is 10/9 of the icon size: 135 gives 150.
        GridLayoutSettings layout_settings = new GridLayoutSettings();
        layout_settings.display_titles = false;
        layout_settings.icon_draw_width = ContextRulesIconGrid.ICON_DRAW_SIZE;
        layout_settings.icon_draw_height = ContextRulesIconGrid.ICON_DRAW_SIZE;
        layout_settings.slot_width = (int)(layout_settings.icon_draw_width*(1+2/18f));
        layout_settings.slot_height = layout_settings.slot_width;
        layout_settings.slot_padding_horizontal = ContextRulesIconGrid.SLOT_PADDING;
        layout_settings.slot_padding_vertical = ContextRulesIconGrid.SLOT_PADDING;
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

        Bitmap slot_bg = getIconBackgroundBitmap();

        // grid_position is not used. The background is stretched to a slot_width square from the
        // canvas origin.
        canvas.drawBitmap(slot_bg,null,new Rect(0,0,getGridLayoutSettings().slot_width,getGridLayoutSettings().slot_width),null);
    }
    
    @Override
    protected void onListItemClicked(ListItem item, Point touch_point, Rect icon_rect) {

        // Null items and items that are not a Network are ignored without telling the listener.
        if(item instanceof ContextNetworkEditView.Network){
            ContextNetworkEditView.Network network = (ContextNetworkEditView.Network)item;
            boolean delete = false;

            dispatchNetworkSelect(network,delete);
        }
    }

    /**
     * Cached per instance. It is loaded and scaled to ICON_BACKGROUND_SIZE_DIP in pixels on the
     * first slot drawn, then reused for every slot.
     */
    private Bitmap slot_bmp;
    public Bitmap getIconBackgroundBitmap(){
        if(slot_bmp == null){

            int bg_size = ChameleonActivity.convertFromDipToPixels(ICON_BACKGROUND_SIZE_DIP);
            slot_bmp = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(),R.drawable.context_rule_grid_slot), bg_size, bg_size, true);
        }
        return slot_bmp;
    }

}
