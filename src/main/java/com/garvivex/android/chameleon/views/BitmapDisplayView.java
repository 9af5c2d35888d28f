/*
 * Draws one held bitmap in one of three layouts: centered (at natural size or scaled to fit with
 * its proportions kept), stretched over the whole canvas, or placed unscaled at the top-left
 * corner. An optional solid fill colour is painted underneath first. The public flags fill_canvas,
 * center_in_canvas and y_offset_image are read at draw time, while the setters here request a
 * redraw at once; destroy releases the bitmap's memory.
 */
package com.garvivex.android.chameleon.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BitmapDisplayView extends View {
    private Paint paint;
    private Bitmap bitmap;
    public boolean fill_canvas = false;
    public boolean center_in_canvas = false;
    /**
     * Added to the view height before halving, so 20 moves a centered image down by 10 pixels; it
     * has no effect outside centered mode.
     */
    public int y_offset_image = 0;

    private boolean use_fill_color = false;
    private int  fill_color = 0;

    public BitmapDisplayView(Context context) {
        super(context);
        init();
    }

    public BitmapDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BitmapDisplayView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas)
    {
        // A recycled bitmap can no longer be drawn, so it is skipped just like a missing one.
        if(bitmap != null && bitmap.isRecycled() == false)
        {
            float scale;
            int widthToUse;
            int heightToUse;
            Rect sourceRect;
            Rect destinationRect;
            int l;
            int t;
            int r;
            int b;

            if(use_fill_color)
            {
                canvas.drawColor(fill_color);
            }

            if(center_in_canvas)
            {
                sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                scale = 1.0f;
                if(fill_canvas)
                {
                    final float scaleX = (float) canvas.getWidth() / bitmap.getWidth();
                    final float scaleY = (float) canvas.getHeight() / bitmap.getHeight();
                    // The smaller ratio keeps the whole image inside: a 200x100 bitmap on a
                    // 400x300 canvas gives ratios 2 and 3, so scale 2, a 400x200 result, left 0
                    // and top 50.
                    scale = Math.min(scaleX, scaleY);
                }
                widthToUse = Math.round(bitmap.getWidth() * scale);
                heightToUse = Math.round(bitmap.getHeight() * scale);

                l = Math.round((getWidth() - widthToUse) * 0.5f);
                t = Math.round((getHeight() + y_offset_image - heightToUse) * 0.5f);
                r = l + widthToUse;
                b = t + heightToUse;

                destinationRect = new Rect(l, t, r, b);
                canvas.drawBitmap(bitmap, sourceRect, destinationRect, paint);
            }else{
                if(fill_canvas)
                {
                    sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    // Stretched to the full canvas on both axes, so the aspect ratio is not kept.
                    destinationRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                    canvas.drawBitmap(bitmap, sourceRect, destinationRect, paint);
                 }else{
                    // Drawn at its own size with no paint, so the bitmap filtering set in init
                    // does not apply here.
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
            }
        }
    }

    public void setBitmap(Bitmap bmp)
    {
        bitmap = bmp;
        invalidate();
    }

    public void centerBitmap(boolean value)
    {
        center_in_canvas = value;
        invalidate();
    }

    public void useFillColor(boolean value)
    {
        use_fill_color = value;
        invalidate();
    }

    public void useFillColor(boolean value, int color)
    {
        use_fill_color = value;
        fill_color = color;
        invalidate();
    }

    public void clearBitmap()
    {
         // Only drops the reference; no redraw is requested and the bitmap is not recycled.
         bitmap = null;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void destroy(boolean recycle)
    {
        if(recycle)
        {
            destroy();
        }else{
            bitmap = null;
        }
    }

    public void destroy()
    {
        // The field is cleared after recycling so onDraw sees null rather than a recycled bitmap.
        if(bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void init()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setFilterBitmap(true);
    }
 
}
