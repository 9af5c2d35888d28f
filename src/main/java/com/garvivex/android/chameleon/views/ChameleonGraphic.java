/*
 * Draws a single bitmap, loaded from a resource and scaled to a size fixed at construction,
 * centered in the view. Only the constructor taking width and height sets that size, so with the
 * other constructors setImageResource does nothing and the view stays empty.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.garvivex.android.chameleon.Resources;

public class ChameleonGraphic extends View {
    private Bitmap image;

    private int image_width = 0;
    private int image_height = 0;

    private boolean center_horizontal = true;
    private boolean center_vertical = true;

    public ChameleonGraphic(Context context)
    {
         super(context);
    }

    public ChameleonGraphic(Context context, int width, int height)
    {
        super(context);
        image_width = width;
        image_height = height;
    }

    public ChameleonGraphic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChameleonGraphic(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setImageResource(int resourceid)
    {
        // Both sizes must be non-zero because the bitmap is scaled to them; the new copy replaces
        // any earlier image without requesting a redraw.
        if(image_width != 0 && image_height != 0)
        {
            image = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), resourceid), image_width, image_height, true);
        }
    }

    public Bitmap getImage()
    {
        return image;
    }

    public int getImageWidth()
    {
        return image_width;
    }

    public int getImageHeight()
    {
        return image_height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Requests a redraw after each layout pass so the centered position follows the new size.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int y_offset = 0;

        image = getImage();

        if(image != null)
        {
            int x_pos = 0;
            int y_pos = 0;

            // Centering uses the stored target size, not the bitmap's own; a 60-pixel image in a
            // 100-pixel view lands at 20.
            if(center_horizontal)
                x_pos =  Math.round((width - image_width) * 0.5f);

            if(center_vertical)
                y_pos =  Math.round((height - image_height) * 0.5f);

            y_pos -= Math.abs(y_offset);
            canvas.drawBitmap(image, (float) x_pos, (float) y_pos, null);
        }
    }

}
