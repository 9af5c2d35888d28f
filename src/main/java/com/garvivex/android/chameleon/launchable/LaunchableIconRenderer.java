/*
 * Draws launcher icons onto a Canvas: plain app icons, folder icons, widget icons, and the
 * animated frames shown while something is dropped onto an app or into a folder. Folder drawing
 * asks LaunchableFolder.getFolderIconLayout for a background rect, three icon slots and a
 * linked-folder badge rect sized to a target rect. It then paints the background, then the later
 * slots, then the first app last so that app sits on top. The animated variants take
 * animation_index as a progress value and move rects between start and end positions with
 * RectUtils.getRectTransitionFrom. Every method is static and shares one filtered Paint. Widget
 * drawing also builds a second, tinted paint the first time it is needed.
 */
package com.garvivex.android.chameleon.launchable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import com.garvivex.android.chameleon.widgets.AndroidAppWidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.utils.RectUtils;

import java.util.ArrayList;

public class LaunchableIconRenderer {

    /**
     * A single bitmap-filtering Paint shared by every static draw call here. None of these methods
     * change it, so any change to it would alter every icon drawn.
     */
    private static Paint bmp_paint = new Paint(Paint.FILTER_BITMAP_FLAG); // Used by a lot of things...

    public static void renderBasicAppIcon(Context context, Canvas canvas, LaunchableApp app, Rect rect) {

        // The icon is requested already sized to the target rect, with the cache flag set. If no
        // icon comes back, nothing is drawn and the rect stays blank.
        final Bitmap icon = app.getSizedIcon(context, rect.width(), rect.height(), true);
        if(icon != null)
            canvas.drawBitmap(icon, null, rect, bmp_paint);

    }

    /**
     * Animates an app turning into a folder while another bitmap is dropped onto it. The layout is
     * computed for rect grown by 1.5. The folder background grows out of its own centre, the app's
     * icon moves from rect to slot img_1, and the dropped bitmap moves from its start rect to slot
     * img_2.
     */
    public static void renderAppToFolderIcon(Context context, Canvas canvas, LaunchableApp app, Rect rect, float animation_index, Bitmap bmp_to_add, Rect bmp_to_add_start_rect) {

        // Scales up from 1.0 to 1.5 larger then the actual icon.

        Rect scaled_up_folder_rect = RectUtils.getScaledRect(rect, 1.5f);
        final LaunchableFolder.FolderIconLayout folder_icon_layout = LaunchableFolder.getFolderIconLayout(context, scaled_up_folder_rect);
        final Rect f_rect =  new Rect(folder_icon_layout.background);
        // The inset is half the size times (1 - animation_index). For a 100 px wide background at
        // index 0.5, 100 / 2 = 50 (integer division), times 0.5 gives 25 px off each side, leaving
        // 50 px. At index 0 the rect collapses to nothing, and at index 1 it is full size.
        final float scale_folder = 1 - animation_index;
        f_rect.inset((int)(f_rect.width() / 2 * scale_folder), (int)(f_rect.height() / 2 * scale_folder));

        // Render the folder
        canvas.drawBitmap(LaunchableFolder.FOLDER_BG, null, f_rect, bmp_paint);

        // render the actual icon
        Rect img_rect = RectUtils.getRectTransitionFrom(rect, folder_icon_layout.img_1, animation_index);

        // now the add bitmap

        if(bmp_to_add != null) {

            // The dropped bitmap is drawn before the app icon, so the app icon, drawn last, covers
            // it where the two overlap.
            Rect bmp_to_add_current_rect = RectUtils.getRectTransitionFrom(bmp_to_add_start_rect, folder_icon_layout.img_2, animation_index);

            canvas.drawBitmap(bmp_to_add, null, bmp_to_add_current_rect, bmp_paint);

        }

        // The icon is fetched at the original rect's size, and drawBitmap stretches it into
        // img_rect. The null paint means this draw gets no bitmap filtering.
        final Bitmap icon = app.getSizedIcon(context, rect.width(), rect.height(), true);
        if(icon != null)
            canvas.drawBitmap(icon, null, img_rect, null);

    }

    /**
     * Delegates to the full version with allow_bleed set to true.
     */
    public static void renderBasicFolderIcon(Context context, Canvas canvas, LaunchableFolder folder, Rect rect) {
        renderBasicFolderIcon(context, canvas, folder, rect, true);
    }

    public static void renderBasicFolderIcon(Context context, Canvas canvas, LaunchableFolder folder, Rect rect, boolean allow_bleed) {

        Rect bleed_rect = new Rect(rect);

        // A scale factor of 1 keeps the folder layout at the rect's own size.
        Rect folder_target_rect = RectUtils.getScaledRect(bleed_rect, 1);
        final LaunchableFolder.FolderIconLayout folder_icon_layout = LaunchableFolder.getFolderIconLayout(context, folder_target_rect);

        canvas.drawBitmap(folder.getFolderBackgroundImage(), null, folder_icon_layout.background, bmp_paint);

        final ArrayList<LaunchableApp> apps = folder.getApps();
        if(apps != null && apps.size() > 0) {

            // Apps 1 and 2 are drawn into img_2 and img_3 before app 0 is drawn into img_1, so the
            // first app paints over the others. Recycled bitmaps are skipped because Canvas throws
            // when asked to draw one.
            if(apps.size() > 1) {
                final Bitmap app_1_icon = apps.get(1).getSizedIcon(context, bleed_rect.width(), bleed_rect.height(), true);
                if(app_1_icon != null && !app_1_icon.isRecycled())
                    canvas.drawBitmap(app_1_icon, null, folder_icon_layout.img_2, bmp_paint);
            }

            if(apps.size() > 2) {
                final Bitmap app_2_icon = apps.get(2).getSizedIcon(context, bleed_rect.width(), bleed_rect.height(), true);
                if(app_2_icon != null && !app_2_icon.isRecycled())
                    canvas.drawBitmap(app_2_icon, null, folder_icon_layout.img_3, bmp_paint);
            }

            // Only the first three apps are ever drawn. A folder of five apps shows apps 0, 1 and
            // 2.
            final Bitmap app_0_icon = apps.get(0).getSizedIcon(context, bleed_rect.width(), bleed_rect.height(), true);
            if(app_0_icon != null && !app_0_icon.isRecycled())
                canvas.drawBitmap(app_0_icon, null, folder_icon_layout.img_1, null);

        }

        // The linked-folder badge is drawn after the app icons so it stays on top of them.
        final Bitmap linked_folder_icon = folder.getLinkedFolderImage();
        if(linked_folder_icon != null)
            canvas.drawBitmap(linked_folder_icon, null, folder_icon_layout.linked_icon, null);

    }

    /**
     * Animates a dragged bitmap going into an existing folder while the folder grows from rect
     * size to 1.5 times that size. Two layouts are used. The target layout, fixed at 1.5x, is
     * where the dragged bitmap ends up. The second layout is recomputed every frame and is used
     * for the background and the existing icons.
     */
    public static void renderInsertingIntoFolderIcon(Context context, Canvas canvas, LaunchableFolder folder, Rect rect, float animation_index, Bitmap bmp_to_add, Rect bmp_to_add_start_rect) {

        final ArrayList<LaunchableApp> apps = folder.getApps();

        final Rect scaled_up_folder_rect = RectUtils.getScaledRect(rect, 1.5f);
        final Rect folder_target_rect = RectUtils.getScaledRect(rect, 1.0f);

        final LaunchableFolder.FolderIconLayout target_folder_icon_layout;

        target_folder_icon_layout = LaunchableFolder.getFolderIconLayout(context, scaled_up_folder_rect);

        // The per-frame layout is built from a rect that animation_index places between the 1x and
        // 1.5x rects.
        final LaunchableFolder.FolderIconLayout scale_up_folder_layout_rect = LaunchableFolder.getFolderIconLayout(context, RectUtils.getRectTransitionFrom(folder_target_rect, scaled_up_folder_rect, animation_index));

        canvas.drawBitmap(folder.getFolderBackgroundImage(), null, scale_up_folder_layout_rect.background, bmp_paint);

        if(apps != null) {

            // The dragged bitmap takes the first empty slot. With two apps it goes to img_3, and
            // with one app it goes to img_2. With three or more apps, or with none, it is not
            // drawn.
            if (apps.size() > 2) {

                final Bitmap app_2_icon = apps.get(2).getSizedIcon(context, rect.width(), rect.height(), true);
                if (app_2_icon != null)
                    canvas.drawBitmap(app_2_icon, null, scale_up_folder_layout_rect.img_3, bmp_paint);

            } else if (apps.size() > 1 && bmp_to_add != null) {

                // The dragged bitmap heads for the slot in the final 1.5x layout rather than the
                // per-frame one, so it arrives where that slot will be once the folder has
                // finished growing.
                final Rect drag_img_rect = RectUtils.getRectTransitionFrom(bmp_to_add_start_rect, target_folder_icon_layout.img_3, animation_index);
                canvas.drawBitmap(bmp_to_add, null, drag_img_rect, bmp_paint);

            }

            if (apps.size() > 1) {

                final Bitmap app_1_icon = apps.get(1).getSizedIcon(context, rect.width(), rect.height(), true);
                if (app_1_icon != null)
                    canvas.drawBitmap(app_1_icon, null, scale_up_folder_layout_rect.img_2, bmp_paint);

            } else if (apps.size() > 0 && bmp_to_add != null) {

                final Rect drag_img_rect = RectUtils.getRectTransitionFrom(bmp_to_add_start_rect, target_folder_icon_layout.img_2, animation_index);
                canvas.drawBitmap(bmp_to_add, null, drag_img_rect, bmp_paint);

            }

            Bitmap app_0_icon = null;
            if (apps != null && apps.size() > 0)
                app_0_icon = apps.get(0).getSizedIcon(context, rect.width(), rect.height(), true);

            if (app_0_icon != null)
                canvas.drawBitmap(app_0_icon, null, scale_up_folder_layout_rect.img_1, bmp_paint);

        }

        final Bitmap linked_folder_icon = folder.getLinkedFolderImage();
        if(linked_folder_icon != null)
            canvas.drawBitmap(linked_folder_icon, null, scale_up_folder_layout_rect.linked_icon, null);

    }

    private static Paint bmp_black_paint;

    public static void renderBasicWidgetInfoIcon(Context context, Canvas canvas, WidgetInfo widget_info, Rect rect) {

        if(widget_info instanceof AndroidAppWidgetInfo) {
            canvas.drawBitmap(widget_info.getWidgetManifest().icon, null, rect, bmp_paint);
        } else {

            // The integer width is halved before being widened to float, so a 101 px rect gives a
            // radius of 50.0. The height is ignored, so in a non-square rect the circle is sized
            // by width alone.
            float circleRadius = rect.width() / 2;

            // Draw the main default background circle of the appropriate color.
            Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setColor(widget_info.getWidgetManifest().color);
            canvas.drawCircle(rect.centerX(), rect.centerY(), circleRadius, circlePaint);

            // Now draw the highlighting background of the circle.
            Paint circleHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient is centred on the rect's top-right corner (centre plus r in x, centre
            // minus r in y) with radius 2r. It fades from white at alpha 0x55 to fully
            // transparent, and CLAMP keeps everything beyond that radius transparent.
            RadialGradient circleHighlightGradient = new RadialGradient(rect.centerX() + circleRadius, rect.centerY() - circleRadius, 2 * circleRadius,
                    0x55ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
            circleHighlightPaint.setShader(circleHighlightGradient);
            canvas.drawCircle(rect.centerX(), rect.centerY(), circleRadius, circleHighlightPaint);

            // Now our icon...
            final int i = (int) Math.round(Math.sqrt(Math.pow(2 * circleRadius, 2) * 0.5));
            Rect icon_draw_rect = RectUtils.getCenteredRectOver(rect, RectUtils.getScaledRect(rect, 0.5f));

            Bitmap sourceIcon = null;
            if(widget_info.getWidgetManifest() != null)
                sourceIcon = widget_info.getWidgetManifest().icon;

            if(sourceIcon != null) {

                // This paint is built once, on first use, and then reused. The LightingColorFilter
                // multiplies the RGB channels by zero and adds 1 to blue, which turns the icon
                // into a near-black silhouette that keeps the icon's own alpha. setAlpha(80) then
                // makes that silhouette translucent.
                if(bmp_black_paint == null) {
                    bmp_black_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    ColorFilter filter = new LightingColorFilter(0xFF000000, 1);
                    bmp_black_paint.setColorFilter(filter);
                    bmp_black_paint.setAlpha(80);
                }

                // The shadow copy is shifted 1 px upward and drawn first. The real icon drawn over
                // it leaves a thin dark edge showing along the top.
                Rect shadow_rect = new Rect(icon_draw_rect);
                shadow_rect.offset(0, -1);

                canvas.drawBitmap(sourceIcon, null, shadow_rect, bmp_black_paint);
                canvas.drawBitmap(sourceIcon, null, icon_draw_rect, bmp_paint);
            }

        }


    }

}
