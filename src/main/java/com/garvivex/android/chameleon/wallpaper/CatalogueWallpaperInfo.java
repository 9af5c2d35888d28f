/*
 * Describes one draggable wallpaper entry in a catalogue grid: it supplies a label and an icon
 * scaled to the requested size, and creates a Wallpaper from its resource id. It has no drop
 * intent and gives no JSON.
 */
package com.garvivex.android.chameleon.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.garvivex.android.chameleon.model.Wallpaper;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.drawer.IconGrid;

import org.json.JSONObject;

public class CatalogueWallpaperInfo implements IconGrid.ListItem, DragDropInteraction.DraggableItem {

    public String name = "Wallpaper";
    public String resid = "";
    public Bitmap icon;

    public CatalogueWallpaperInfo(String name, String resid, Bitmap icon) {
        this.name = name;
        this.resid = resid;
        this.icon = icon;
    }

    /**
     * Returns the stored icon when the size matches, otherwise a scaled copy; with no icon it
     * returns a blank transparent ARGB_8888 bitmap of the requested size, such as 64x64. context
     * is unused.
     */
    public Bitmap getSizedIcon(Context context, int width, int height) {
        if (icon != null) {
            if (width == icon.getWidth() && height == icon.getHeight()) {
                return icon;
            }
            return Bitmap.createScaledBitmap(icon, width, height, true);
        }

        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * usecache is ignored.
     */
    public Bitmap getSizedIcon(Context context, int width, int height, boolean usecache) {
        return getSizedIcon(context, width, height);
    }

    public String getLabel() {
        return name;
    }

    /**
     * Each call builds a separate Wallpaper from resid.
     */
    public Wallpaper getNewInstance() {
        return new Wallpaper(resid);
    }

    /**
     * Drops the icon reference, after which getSizedIcon returns blank bitmaps.
     */
    public void destroy() {
        icon = null;
    }

    public JSONObject toJSON() {
        return null;
    }

    public IconGrid.ListItem getDropAs() {
        return this;
    }

    public boolean hasDropIntent() {
        return false;
    }

    public Intent getDropIntent() {
        return null;
    }

    /**
     * -1 goes with hasDropIntent returning false.
     */
    public int getDropIntentRequestCode() {
        return -1;
    }

}
