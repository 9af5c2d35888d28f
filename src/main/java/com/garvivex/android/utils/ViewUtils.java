/*
 * Static helpers that capture views as bitmaps and move rectangles and points between a view's
 * local frame and screen coordinates. The single-view capture feeds the multi-view capture, which
 * stitches the snapshots side by side or top to bottom into one ARGB_8888 bitmap. The coordinate
 * methods use View.getLocationOnScreen as the offset between frames. translateCoordinates chains
 * localToGlobal and then globalToLocal to carry a shape from one view's frame into another's.
 */
package com.garvivex.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewUtils {

    /**
     * Orientation values for the multi-view getBitmapFor; any value other than HORIZONTAL is
     * stacked vertically.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static Matrix IDENTITY_MATRIX = new Matrix();

    /**
     * Returns null for a null view, or when the view produces no drawing cache.
     */
    public static Bitmap getBitmapFor(View view) {
        Bitmap bitmap = null;
        if (view != null) {
            // Remembers whether the cache was already on, so that destroyDrawingCache below runs
            // only when the cache was turned on here.
            boolean cache_was_enabled = true;
            if (!view.isDrawingCacheEnabled()) {
                view.setDrawingCacheEnabled(true);
                cache_was_enabled = false;
            }
            view.buildDrawingCache();
            bitmap = view.getDrawingCache();

            if (bitmap != null) {
                // The caller receives the result of Bitmap.createBitmap rather than the cache
                // bitmap itself, which destroyDrawingCache below frees when the cache was enabled
                // here.
                bitmap = Bitmap.createBitmap(bitmap);
            }

            if (!cache_was_enabled) {
                view.destroyDrawingCache();
            }
        }
        return bitmap;
    }

    /**
     * Null entries, and views that give no bitmap, are skipped without leaving a gap. Example:
     * snapshots of 100x40 and 60x80 give a 160x80 bitmap horizontally, drawn at x 0 and 100, or a
     * 100x120 bitmap vertically, drawn at y 0 and 40. Smaller images sit against the top or left
     * edge.
     */
    public static Bitmap getBitmapFor(View[] view, int orientation) {
        Bitmap bitmap = null;
        if (view != null) {
            Bitmap[] bmps = new Bitmap[view.length];

            int total_width = 0;
            int total_height = 0;

            for (int i = 0; i < view.length; i++) {
                bmps[i] = getBitmapFor(view[i]);
                if (bmps[i] == null) {
                    continue;
                }
                int uwidth = bmps[i].getWidth();
                int uheight = bmps[i].getHeight();

                if (orientation == HORIZONTAL) {
                    total_width += uwidth;
                    if (uheight > total_height) {
                        total_height = uheight;
                    }
                } else {
                    total_height += uheight;
                    if (uwidth > total_width) {
                        total_width = uwidth;
                    }
                }
            }

            // Returns null when nothing was captured, including for an empty array, because a
            // bitmap cannot have a zero dimension.
            if (total_width == 0 || total_height == 0) {
                return null;
            }
            bitmap = Bitmap.createBitmap(total_width, total_height, Bitmap.Config.ARGB_8888);

            Canvas combiner_canvas = new Canvas();
            combiner_canvas.setBitmap(bitmap);

            int x_cursor = 0;
            int y_cursor = 0;
            for (int i = 0; i < bmps.length; i++) {
                if (bmps[i] == null) {
                    continue;
                }
                // The cursor advances only along the stacking axis, so each image starts at the
                // previous one's far edge.
                combiner_canvas.drawBitmap(bmps[i], x_cursor, y_cursor, null);
                if (orientation == HORIZONTAL) {
                    x_cursor += bmps[i].getWidth();
                } else {
                    y_cursor += bmps[i].getHeight();
                }
            }
        }
        return bitmap;
    }


    /**
     * getLocationOnScreen overwrites both entries of the array, so their initial values do not
     * affect the offset. Example: a view at screen (50, 200) turns local (10, 10, 30, 30) into
     * (60, 210, 80, 230). With a null view, the same Rect object is returned rather than a copy.
     */
    public static Rect localToGlobal(Rect local_rect, View local_view) {
        Rect rect = local_rect;

        if (local_view != null) {
            int[] global_offset = new int[]{local_rect.left, local_rect.top};
            local_view.getLocationOnScreen(global_offset);
            rect = new Rect(local_rect);
            rect.offset(global_offset[0], global_offset[1]);
        }

        return rect;
    }

    /**
     * Inverse of localToGlobal: subtracts the view's screen position from a copy. For a view at
     * (50, 200), screen (60, 210, 80, 230) becomes (10, 10, 30, 30). A null view returns the
     * argument itself.
     */
    public static Rect globalToLocal(Rect global_rect, View local_view) {
        Rect rect = global_rect;

        if (local_view != null) {
            int[] global_offset = new int[]{0, 0};
            local_view.getLocationOnScreen(global_offset);

            rect = new Rect(global_rect);
            rect.offset(-global_offset[0], -global_offset[1]);
        }

        return rect;
    }

    /**
     * If either view is null, the input object is returned untranslated.
     */
    public static Rect translateCoordinates(Rect source_rect, View source, View dest) {
        Rect rect = source_rect;

        if (source != null && dest != null) {
            Rect global_rect = localToGlobal(source_rect, source);
            rect = globalToLocal(global_rect, dest);
        }

        return rect;
    }

    /**
     * Point counterpart of the Rect version; getLocationOnScreen likewise replaces the initial
     * array values.
     */
    public static Point localToGlobal(Point local_point, View local_view) {
        Point point = local_point;

        if (local_view != null) {
            int[] global_offset = new int[]{local_point.x, local_point.y};
            local_view.getLocationOnScreen(global_offset);
            point = new Point(local_point);
            point.offset(global_offset[0], global_offset[1]);
        }

        return point;
    }

    public static Point globalToLocal(Point global_point, View local_view) {
        Point point = global_point;

        if (local_view != null) {
            int[] global_offset = new int[]{0, 0};
            local_view.getLocationOnScreen(global_offset);
            point = new Point(global_point);
            point.offset(-global_offset[0], -global_offset[1]);
        }

        return point;
    }

    /**
     * Goes through screen coordinates. A point at (5, 5) in a view at screen (100, 0) becomes
     * (105, 5) on screen and lands at (55, 5) in a view at screen (50, 0).
     */
    public static Point translateCoordinates(Point source_point, View source, View dest) {
        Point point = source_point;

        if (source != null && dest != null) {
            Point global_point = localToGlobal(source_point, source);
            point = globalToLocal(global_point, dest);
        }

        return point;
    }
}
