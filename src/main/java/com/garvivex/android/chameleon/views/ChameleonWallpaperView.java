/*
 * Draws one bitmap scaled to fill the view, using a centred source rectangle from WallpaperUtils,
 * or opaque black when it has no bitmap. The view tracks whether it is attached so it redraws only
 * when it can be seen. It owns the bitmap it is given and recycles it on replace or destroy,
 * except while usingThumb is set.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garvivex.android.utils.WallpaperUtils;

/**
 * This class is given a bitmap and takes care of drawing it centered
 * and scaled correctly for the the size of the view.
 */
public class ChameleonWallpaperView extends View {
    /**
     * While true, setBitmap, clear and destroy leave the held bitmap alone, so it is neither
     * recycled nor dropped by clear or destroy.
     */
    public boolean usingThumb = false;
    private Paint filterPaint;
    private Bitmap image = null;
    /**
     * True only between attach and detach. Redraw requests made while detached are deferred to
     * onAttachedToWindow.
     */
    private boolean canDraw = false;

    public ChameleonWallpaperView(Context context) {
        super(context);

        init();
    }

    public ChameleonWallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ChameleonWallpaperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null != image) {
            Rect to_draw = new Rect(0, 0, getWidth(), getHeight());
            // The source rectangle is chosen for the view's size and then stretched onto the full
            // view bounds.
            Rect source = WallpaperUtils.getAspectRatioCenteredCrop(image.getWidth(), image.getHeight(), to_draw.width(), to_draw.height());

            canvas.drawBitmap(image, source, to_draw, filterPaint);
        } else {
            canvas.drawARGB(255, 0, 0, 0);
        }
    }

    @Override
    protected void onAttachedToWindow(){
        canDraw = true;

        if(image != null){
            // Picks up a bitmap that was set while the view was detached.
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow(){
        canDraw = false;
    }

    public void setBitmap(Bitmap bitmap) {
        // The old bitmap is recycled only when it is a different object. Passing in the bitmap
        // already held keeps it usable.
        if(null != image && !usingThumb && image != bitmap) {
            image.recycle();
        }

        image = bitmap;

        if(canDraw) {
            invalidate();
        }
    }

    public Bitmap getBitmap(){
        return image;
    }

    public void clear(){
        // Drops the reference without recycling, so the bitmap object itself stays usable.
        if(null != image && !usingThumb) {
            image = null;
        }
    }

    public void destroy(){
        if(null != image && !usingThumb) {
            image.recycle();
            image = null;
        }
    }

    private void init(){
        // Bitmap filtering smooths the image when drawBitmap scales it between the source and
        // target rectangles.
        filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        filterPaint.setFilterBitmap(true);
    }
}
