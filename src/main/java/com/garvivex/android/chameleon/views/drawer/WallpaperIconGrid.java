/*
 * Shows wallpaper entries as an untitled grid of square slots and reports taps on them. Each
 * constructor runs init, which builds the grid settings from ICON_DRAW_SIZE, so that static must
 * be set beforehand. A tap on a CatalogueWallpaperInfo plays the shared click, marks it selected
 * and passes it to the listener. The selected item gets a filled rounded background the size of a
 * slot.
 */
package com.garvivex.android.chameleon.views.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.UniversalClick;
import com.garvivex.android.chameleon.wallpaper.CatalogueWallpaperInfo;

public class WallpaperIconGrid extends IconGrid {

    /**
     * Icon size in pixels read by init; as a non-final static it is 0 until assigned, which would
     * give zero-sized slots.
     */
    public static int ICON_DRAW_SIZE;

    public static final int ICON_DRAW_SIZE_LARGE_DIP = 112;
    public static final int ICON_DRAW_SIZE_SMALL_DIP = 112;
    public static final int ICON_DRAW_SIZE_PHONE_DIP = 86;

    private Paint selectedOverlayPaint;

    /**
     * Receives the wallpaper the user tapped; setListener holds one listener, and with a null
     * listener taps only change the selection.
     */
    public interface Listener {
        public void onRequestWallpaperSelect(CatalogueWallpaperInfo wallpaper);
    }

    private Listener listener;

    public void setListener(Listener listener){
        this.listener = listener;
    }
    private void dispatchOnRequestWallpaperSelect(CatalogueWallpaperInfo wallpaper){
        if (listener != null)
            listener.onRequestWallpaperSelect(wallpaper);
    }

    //<editor-fold desc="Constructors">
    public WallpaperIconGrid(Context context) {
        super(context);
        init();
    }
    public WallpaperIconGrid(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }
    public WallpaperIconGrid(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    private void init(){

        // The paint is built only when absent, so repeated init calls keep the first instance.
        if (this.selectedOverlayPaint == null) {
            this.selectedOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.selectedOverlayPaint.setStyle(Paint.Style.STROKE);
            this.selectedOverlayPaint.setColor(Color.rgb(51,181,229));
            this.selectedOverlayPaint.setStrokeWidth(WidgetIconGrid.SELECTED_STROKE_WIDTH);
        }

        IconGrid.GridLayoutSettings grid_layout_settings = new IconGrid.GridLayoutSettings();
        grid_layout_settings.display_titles = false;
        grid_layout_settings.icon_draw_width = ICON_DRAW_SIZE;
        grid_layout_settings.icon_draw_height = ICON_DRAW_SIZE;
        // Slots are 10% larger than the icon, truncated: a 112 px icon gives (int)123.2 = 123 px
        // square slots.
        grid_layout_settings.slot_width = (int)(ICON_DRAW_SIZE * 1.1f);
        grid_layout_settings.slot_height = grid_layout_settings.slot_width;
        grid_layout_settings.slot_padding_horizontal = ChameleonActivity.convertFromDipToPixels(0);
        grid_layout_settings.slot_padding_vertical = ChameleonActivity.convertFromDipToPixels(0);
        this.setGridLayoutSettings(grid_layout_settings);
    }
    //</editor-fold>

    //<editor-fold desc="Event: ListItem Clicked">
    @Override
    protected void onListItemClicked(ListItem item, Point grid_coordinates, Rect icon_draw_bounds) {
        // Items of any other type are ignored entirely: no sound, selection or callback.
        if (item instanceof CatalogueWallpaperInfo){
            UniversalClick.get().click();

            CatalogueWallpaperInfo wallpaper = (CatalogueWallpaperInfo)item;
            // Selection is set before the callback fires.
            this.setSelectedItem(wallpaper);
            dispatchOnRequestWallpaperSelect(wallpaper);
        }
    }
    //</editor-fold>

    //<editor-fold desc="OnDrawIcon">
    @Override
    protected void onDrawDefaultIcon(Canvas canvas, ListItem item, Bitmap icon, Rect icon_pos, Paint paint) {
        // Draws the bitmap at its own pixel size with its top-left at the canvas origin; icon_pos
        // is not used, so placement comes from how the canvas is positioned when this is called.
        Rect icon_rect = new Rect(0,0,icon.getWidth(),icon.getHeight());
        canvas.drawBitmap(icon,null,icon_rect,paint);
    }
    //</editor-fold>

    //<editor-fold desc="Before Draw Icon">
    @Override
    protected void onBeforeDrawDefaultIcon(Canvas canvas, ListItem item, Rect icon_rect, DefaultIconDrawDetails details) {
        super.onBeforeDrawDefaultIcon(canvas,item,icon_rect,details);

        // Compared by reference, so only the exact selected object is highlighted, not an equal
        // copy.
        if (item == this.getSelectedItem()){
            //Draw a background.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);
            p.setColor(-13388315);
            // Background spans one whole slot with 10 px corner radii; a new Paint is made on
            // every call for the selected item.
            canvas.drawRoundRect(new RectF(0,0,this.getGridLayoutSettings().slot_width,this.getGridLayoutSettings().slot_height),10,10,p);
        }
    }
    //</editor-fold>
}
