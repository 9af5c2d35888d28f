/*
 * Renders album art into bitmaps, either as a plain cropped rectangle or clipped to a circle with
 * an optional white ring. Except for the variant that takes a backing bitmap, each method draws
 * into the one static generatedArt bitmap and returns it, so each call overwrites the previous
 * result. The shorter overloads fill in defaults and forward to the four-argument circular
 * version.
 */
package com.garvivex.android.chameleon.widgets.views.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.garvivex.android.chameleon.GlobalDimensions;
import com.garvivex.android.utils.BitmapUtils;

import java.util.HashMap;

public class MusicArtGenerator {

    private static HashMap<Integer, Bitmap> cachedArt;

    /**
     * Shared output for every method without a backing bitmap. It is reallocated only when the
     * requested size changes or after it has been recycled.
     */
    private static Bitmap generatedArt = null;

    public static Bitmap generateAlbumArt(Bitmap art){
        return generateAlbumArt(0, art);
    }

    public static Bitmap generateAlbumArt(int albumId, Bitmap art){
        return generateAlbumArt(albumId, art, true);
    }

    public static Bitmap generateAlbumArt(Bitmap art, boolean stroke){
        return generateAlbumArt(0, art, stroke);
    }

    /**
     * Uses the art's own dimensions as the target, so nothing is cropped. Returns null when art is
     * null, rather than the shared buffer.
     */
    public static Bitmap generateAlbumArt(int albumId, Bitmap art, boolean stroke){
        Bitmap b = null;


        if(art != null){
            Rect size = new Rect(0, 0, art.getWidth(), art.getHeight());
            b = generateAlbumArt(albumId, art, stroke, size);
        }


        return b;
    }

    /**
     * Handles the buffer the same way as the circular version but adds no clip or ring. Art is
     * copied straight in when it already matches the size, and otherwise cropped and scaled to
     * fill.
     */
    public static Bitmap generateStandardAlbumArt(Bitmap art, Rect size){
        if(art != null && size != null){

            if(generatedArt == null || generatedArt.getWidth() != size.width() || generatedArt.getHeight() != size.height()){
                if(generatedArt != null){
                }
                generatedArt = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);

            }

            try {
                if(!generatedArt.isRecycled()) {
                    generatedArt.eraseColor(Color.TRANSPARENT);
                }
                else{
                    generatedArt = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);
                }
            } catch (IllegalStateException e) {
                e.getMessage();
            }

            Canvas canvas = new Canvas(generatedArt);



            if(art.getWidth() == size.width() && art.getHeight() == size.height())
                canvas.drawBitmap(art,0,0,null);
            else {
                Rect destRect = new Rect(0, 0, size.width(), size.height());
                Rect sourceRect = BitmapUtils.getSourceRectCenteredCrop(art.getWidth(), art.getHeight(), size.width(), size.height());
                canvas.drawBitmap(art, sourceRect, destRect, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
        }


        return generatedArt;

    }

    public static Bitmap generateAlbumArt(Bitmap art, boolean stroke, Rect size){
        return generateAlbumArt(0, art, stroke, size);
    }

    public static Bitmap generateAlbumArt(int albumId, Bitmap art, boolean stroke, Rect size){
        // When art or size is null, nothing is drawn and the buffer comes back as it stands, which
        // may be null or the previous image.
        if(art != null && size != null){

            // A 200 by 200 request after a 100 by 100 one allocates a new ARGB_8888 bitmap. A
            // same-sized request reuses the old one after clearing it.
            if(generatedArt == null || generatedArt.getWidth() != size.width() || generatedArt.getHeight() != size.height()){
                if(generatedArt != null){
                }
                generatedArt = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);

            }

            try {
                // Clearing matters because the corners outside the circle are never painted, so
                // old pixels there would otherwise remain.
                if(!generatedArt.isRecycled()) {
                    generatedArt.eraseColor(Color.TRANSPARENT);
                }
                else{
                    generatedArt = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);
                }
            } catch (IllegalStateException e) {
                e.getMessage();
            }




            Canvas canvas = new Canvas(generatedArt);

            float cx = size.width() * 0.5f;
            float cy = size.height() * 0.5f;
            // The stroke scales with output width relative to a dial's inner diameter. If
            // RADIAL_DIAL_INNER_RADIUS were 50 and the width 200, scale would be 2 and the stroke
            // twice DEFAULT_STROKE_WIDTH.
            float scale = size.width() / (GlobalDimensions.RADIAL_DIAL_INNER_RADIUS * 2f);
            float strokeWidth = GlobalDimensions.DEFAULT_STROKE_WIDTH * scale;
            // Insetting by the full stroke width keeps the ring inside the bitmap. The radius
            // comes from the width alone, even when the height differs.
            float radius = cx - strokeWidth;

            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(strokeWidth);

            // Clip the art to a circle
            Path clipPath = new Path();
            clipPath.addCircle(cx,cy,radius, Path.Direction.CW);
            // save and restore confine the clip to the art, so the ring drawn afterwards is not
            // cut by it.
            canvas.save();
            canvas.clipPath(clipPath);

            if(art.getWidth() == size.width() && art.getHeight() == size.height())
                canvas.drawBitmap(art,0,0,null);
            else {
                Rect destRect = new Rect(0, 0, size.width(), size.height());
                // When sizes differ, the rectangle from BitmapUtils.getSourceRectCenteredCrop is
                // scaled onto the whole target with bitmap filtering.
                Rect sourceRect = BitmapUtils.getSourceRectCenteredCrop(art.getWidth(), art.getHeight(), size.width(), size.height());
                canvas.drawBitmap(art, sourceRect, destRect, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            canvas.restore();

            if(stroke){
                canvas.drawCircle(cx,cy,radius,strokePaint);
            }
        }

        return generatedArt;
    }

    /**
     * Draws the same circular image into a caller-supplied bitmap, so results from separate calls
     * can coexist. backingBitmap must be mutable and size must be non-null, as only art is
     * checked. backingBitmap comes back untouched when art is null.
     */
    public static Bitmap generateAlbumArt(int albumId, Bitmap art, boolean stroke, Rect size, Bitmap backingBitmap){
        if(art != null){

            backingBitmap.eraseColor(Color.TRANSPARENT);

            Canvas canvas = new Canvas(backingBitmap);

            float cx = size.width() * 0.5f;
            float cy = size.height() * 0.5f;
            float scale = size.width() / (GlobalDimensions.RADIAL_DIAL_INNER_RADIUS * 2f);
            float strokeWidth = GlobalDimensions.DEFAULT_STROKE_WIDTH * scale;
            float radius = cx - strokeWidth;

            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(strokeWidth);

            // Clip the art to a circle
            Path clipPath = new Path();
            clipPath.addCircle(cx,cy,radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clipPath);

            if(art.getWidth() == size.width() && art.getHeight() == size.height())
                canvas.drawBitmap(art,0,0,null);
            else {
                Rect destRect = new Rect(0, 0, size.width(), size.height());
                Rect sourceRect = BitmapUtils.getSourceRectCenteredCrop(art.getWidth(), art.getHeight(), size.width(), size.height());
                canvas.drawBitmap(art, sourceRect, destRect, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            canvas.restore();

            if(stroke){
                canvas.drawCircle(cx,cy,radius,strokePaint);
            }
        }

        return backingBitmap;
    }

}
