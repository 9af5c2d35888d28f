/*
 * Loads wallpaper thumbnails sized to a quarter of the largest screen dimension, and computes
 * centered crop rectangles that match a destination aspect ratio. The static context must be
 * assigned before getDashboardWallpaperThumbnail is called, otherwise that method returns null.
 */
package com.garvivex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.garvivex.android.chameleon.activities.ChameleonActivity;

import java.io.File;

public class WallpaperUtils {

    /**
     * Shared by all callers; while it is null, no thumbnail is loaded.
     */
    public static Context context = null;


    /**
     * A value containing "local:" names a file in the root folder's wallpapers directory, and the
     * whole value is used as the file name. Any other value is looked up as a drawable under the
     * fixed package name given. A missing file, an unknown resource, or a null or empty value
     * gives null.
     */
    public static Bitmap getDashboardWallpaperThumbnail(String value) {
        Bitmap bitmapToReturn = null;

        int minDimension = Math.round(ChameleonActivity.getMaxScreenDimension() * 0.25f);

        if (value != null && value.length() > 0 && context != null) {

            int resourceId = -1;

            if (value.indexOf("local:") != -1) {
                File folder = FileUtils.getRootFolder(context);
                File wallpaperFile = new File(folder + "/wallpapers" + "/" + value);
                if (wallpaperFile.exists()) {
                    bitmapToReturn = BitmapUtils.loadScaledBitmapFromFile(wallpaperFile, minDimension);
                }
            } else {
                resourceId = context.getResources().getIdentifier(value, "drawable", "com.velretia");
                if (resourceId > 0) {
                    bitmapToReturn = BitmapUtils.loadScaledBitmapFromResource(value, minDimension);
                }
            }
        }

        // Scales only when both sides exceed minDimension, shrinking the bitmap so its shorter
        // side equals minDimension. Example with minDimension 480: 1200x800 scales by 0.6 to
        // 720x480, while 1200x400 is returned as loaded.
        if (bitmapToReturn != null && (bitmapToReturn.getWidth() > minDimension && bitmapToReturn.getHeight() > minDimension)) {
            float scaleFactor = (float)minDimension / (float)Math.min(bitmapToReturn.getWidth(), bitmapToReturn.getHeight());

            int targetWidth =  Math.round(bitmapToReturn.getWidth() * scaleFactor);
            int targetHeight = Math.round(bitmapToReturn.getHeight() * scaleFactor);

            ChameleonActivity.log("WALLPAPER", "Scaled from: " + bitmapToReturn.getWidth() + " by " + bitmapToReturn.getHeight() + ", to: " + targetWidth + " by " + targetHeight);

            bitmapToReturn = Bitmap.createScaledBitmap(bitmapToReturn, targetWidth, targetHeight, true);
        }
        return bitmapToReturn;
    }


    /**
     * Finds the largest rectangle with the destination's aspect ratio that fits in the source,
     * centered in it. Example: a 1000x800 source and a 500x500 destination give factors 2 and 1.6.
     * The smaller factor yields an 800x800 crop offset 100 to the right, so the result is
     * Rect(100, 0, 900, 800).
     */
    public static Rect getAspectRatioCenteredCrop(int source_width, int source_height, int dest_width, int dest_height) {

        float width_factor = (float) source_width / (float) dest_width;
        float height_factor = (float) source_height / (float) dest_height;
        float crop_factor = Math.min(width_factor, height_factor);

        int source_rect_width = Math.round(dest_width * crop_factor);
        int source_rect_height = Math.round(dest_height * crop_factor);

        int x_offset = (source_width - source_rect_width) / 2;
        int y_offset = (source_height - source_rect_height) / 2;

        Rect source_rect = new Rect();
        source_rect.left = x_offset;
        source_rect.top = y_offset;

        source_rect.right = x_offset + source_rect_width;
        source_rect.bottom = y_offset + source_rect_height;

        ChameleonActivity.log("WALLPAPER", "Destination: " + dest_width + ", " + dest_height + ", Source: " + source_rect + " (" + source_width + ", " + source_height + ")");
        return source_rect;
    }
}
