/*
 * Draws one bitmap icon scaled to fit a fixed square area, at full opacity when linked and at
 * reduced opacity when not. The on and off bitmaps are static, so they are decoded once and shared
 * by every instance. setIsLinked stores the state and invalidates, and onDraw then chooses the
 * bitmap and alpha from that state.
 */
package com.garvivex.android.chameleon.views.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velretia.R;
import com.garvivex.android.utils.RectUtils;

public class LinkedFolderToggleView extends View
{
    public static int SUGGESTED_SIZE_DIP = 20;
    /**
     * Read by each constructor to size available_area_rect, so a new value only affects views
     * constructed after it is set.
     */
    public static int SUGGESTED_SIZE = 0;

    /**
     * Fixed at construction and never updated on layout, so the icon is fitted into this square
     * whatever the view's measured size.
     */
    private Rect available_area_rect;

    /**
     * Built lazily from start_on's size on first draw and reused for start_off, so both states are
     * fitted with the same bounds.
     */
    private Rect img_rect;

    private Paint paint;

    public LinkedFolderToggleView(Context context) {
        super(context);
        available_area_rect = new Rect(0,0,SUGGESTED_SIZE,SUGGESTED_SIZE);
        initBitmaps();
    }


    public LinkedFolderToggleView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        available_area_rect = new Rect(0,0,SUGGESTED_SIZE,SUGGESTED_SIZE);
        initBitmaps();
    }

    public LinkedFolderToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        available_area_rect = new Rect(0,0,SUGGESTED_SIZE,SUGGESTED_SIZE);
        initBitmaps();
    }

    public static Bitmap start_on = null;
    public static Bitmap start_off = null;

    /**
     * Decodes each bitmap only while its static field is null, so only the first constructed view
     * pays the decode cost.
     */
    private void initBitmaps()
    {
        if (start_on == null)
        {
            start_on = BitmapFactory.decodeResource(getResources(), R.drawable.linked_folder);
        }
        if (start_off == null)
        {
            start_off = BitmapFactory.decodeResource(getResources(), R.drawable.linked_folder);

        }
    }


    private boolean islinked = false;

    public void setIsLinked(boolean link)
    {
        Log.d("test","set is linked:" + link);
        islinked = link;
        invalidate();
    }


    @Override
    public void onDraw(Canvas canvas)
    {
        if (paint == null)
            paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

        Log.d("test","draw is linked:" + islinked);


        if (img_rect == null)
            img_rect = new Rect(0,0,start_on.getWidth(),start_on.getHeight());

        Rect target_draw_rect = RectUtils.getRectThatFitsInside(available_area_rect,img_rect);

        if (islinked)
        {
            paint.setAlpha(255);
            canvas.drawBitmap(start_on,null,target_draw_rect,paint);
        }
        else
        {
            // 125 of 255 draws the unlinked icon at roughly 49% opacity.
            paint.setAlpha(125);
            canvas.drawBitmap(start_off,null,target_draw_rect,paint);
        }
    }
}
