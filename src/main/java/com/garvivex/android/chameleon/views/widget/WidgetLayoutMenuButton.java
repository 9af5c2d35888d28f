/*
 * Draws one menu row: an icon on the left, the label beside it, an optional checkmark on the right
 * and a one-pixel divider along the bottom. Nothing is drawn until icon size, horizontal padding
 * and text size are all positive, the label is non-empty and an icon bitmap is set, so the setters
 * must run before the row shows. Each setter stores its value and invalidates, and setTextSize
 * also pushes the size into the label Paint. A label too wide for its space fades out through a
 * gradient shader.
 */
package com.garvivex.android.chameleon.views.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.utils.BitmapUtils;
import com.garvivex.android.utils.TextPaintUtils;

public class WidgetLayoutMenuButton extends View {

    /**
     * Identifiers callers can use to tell rows apart; this class does not read them itself.
     */
    public static final int INSTALL_ACTION_ID = 6;
    public static final int CUSTOM_ACTION_ID = 5;
    public static final int REMOVE_ID = 4;
    public static final int LAYOUT_ID = 3;
    public static final int CONFIGURE_ID = 2;
    public static final int REFRESH_ID = 1;

    private String label;
    private Bitmap iconBitmap;
    private Rect iconDestinationRect;
    private int horizontalPadding;
    private int iconSize;
    private float textSize;
    private boolean isChecked;
    private Bitmap checkIcon;
    private Paint linePaint,labelPaint;

    public WidgetLayoutMenuButton (Context context, String aLabel, Object aIcon) {

        super(context);

        label = aLabel;

        // The icon is chosen by runtime type: a Bitmap is used as is, a String is loaded through
        // BitmapUtils, and an Integer is taken as a resource id. Any other type, or null, leaves
        // no icon, so the row draws nothing.
        if (aIcon instanceof Bitmap)
            setIcon((Bitmap)aIcon);
        else
        if (aIcon instanceof String)
            setIcon((String)aIcon);
        else
        if (aIcon instanceof Integer)
            setIcon((int)aIcon);

        init();

    }

    public WidgetLayoutMenuButton (Context context) {

        super(context);

        label = "";
        horizontalPadding = 0;
        iconSize = 0;
        textSize = 0;
        isChecked = false;

        init();

    }

    private void init () {

        // The checkmark bitmap is loaded once per button, and its width reserves label space while
        // the row is checked.
        checkIcon = Resources.getBitmap(R.drawable.menu_checkmark_normal);

        iconDestinationRect = new Rect ();

        // setup what we can outside of onDraw

        linePaint = new Paint ();
        linePaint.setColor(0x20ffffff);
        linePaint.setStyle(Paint.Style.FILL);

        // note: text properties set below in setTextSize(float)
        labelPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(0xffffffff);
        // The text size is not set here; setTextSize applies it.
        labelPaint.setTypeface(Typefaces.get("roboto/roboto-medium.ttf", getContext()));

    }

    /**
     * Lint's allocation warning is suppressed because the fade gradient is created during drawing
     * whenever the label overflows.
     */
    @SuppressLint("DrawAllocation")
    public void onDraw (Canvas canvas) {



    if (iconSize > 0 && horizontalPadding > 0 && textSize > 0.0f && label != null && label.length() > 0 && iconBitmap != null) {

        int w = canvas.getWidth(), h = canvas.getHeight();

        int x = horizontalPadding;

        float y = h * 0.5f;

        // draw icon
        iconDestinationRect.left = horizontalPadding;
        // The icon square is centred vertically: a height of 45 with iconSize 24 gives a top of
        // round(10.5) = 11.
        iconDestinationRect.top = Math.round ((h - iconSize) * 0.5f);
        iconDestinationRect.right = iconDestinationRect.left + iconSize;
        iconDestinationRect.bottom = iconDestinationRect.top + iconSize;
        canvas.drawBitmap(iconBitmap, null, iconDestinationRect, null);


        // The label starts after the icon, with padding on both sides of it: padding 10 and icon
        // 24 give x = 44.
        x += iconSize + horizontalPadding;

        int textWidth = Math.round(labelPaint.measureText(label));
        // The space left for the label keeps the right padding free: a width of 300 gives 246, or
        // 212 when checked with a checkmark 24 pixels wide.
        int maxTextWidth = w - horizontalPadding - x;
        if (isChecked)
            maxTextWidth = maxTextWidth - horizontalPadding - checkIcon.getWidth();

        if (isChecked) {

            // The same Rect is reused for the checkmark, which is drawn in an iconSize square
            // inside the right padding.
            iconDestinationRect.left = w - getIconSize() - getHorizontalPadding();
            iconDestinationRect.top = Math.round ((h - getIconSize()) * 0.5f);
            iconDestinationRect.right = iconDestinationRect.left + getIconSize();
            iconDestinationRect.bottom = iconDestinationRect.top + getIconSize();
            canvas.drawBitmap(checkIcon, null, iconDestinationRect, null);

        }
        // if the text is overflowing
        if (textWidth > maxTextWidth) {
            // The fade is opaque white over the first 80% of its run and turns fully transparent
            // at its end.
            int[] colors = new int[] {0xffffffff, 0xffffffff, 0x00ffffff };
            float[] locations = new float[] {0.0f, 0.8f, 1.0f};
            // The fade ends where the label space ends: 290 for a width of 300 and padding 10, or
            // 256 when checked.
            int maxX = w - horizontalPadding;
            if (isChecked)
                maxX = maxX - horizontalPadding - checkIcon.getWidth(); // icon
            LinearGradient textFade = new LinearGradient(x, 0, maxX, 0, colors, locations, Shader.TileMode.CLAMP);
            labelPaint.setShader(textFade);

        } else {
            // Clears any fade left from an earlier draw that overflowed.
            labelPaint.setShader(null);

        }

        canvas.drawText(label, x, TextPaintUtils.getAlignCenter(labelPaint, y), labelPaint);

        // The divider is the last pixel row of the button.
        canvas.drawRect(0,h-1, w, h, linePaint);

        }

    }

    public void setLabel (String aValue) {

        label = aValue;

        invalidate();

    }

    public void setIcon (Bitmap aValue) {

        iconBitmap = aValue;

        invalidate();

    }

    public void setIcon (String aValue) {

        iconBitmap = BitmapUtils.loadBitmapFromString(aValue);

        invalidate();

    }

    public void setIcon (int aResId) {

        iconBitmap = Resources.getBitmap(aResId);

        invalidate();

    }

    public void setHorizontalPadding (int aValue) {

        horizontalPadding = aValue;

        invalidate();

    }

    public int getHorizontalPadding () {

        return horizontalPadding;

    }

    public void setIconSize (int aValue) {

        iconSize = aValue;

        invalidate();

    }

    public int getIconSize () {

        return iconSize;

    }

    public void setTextSize (float aValue) {

        textSize = aValue;

        labelPaint.setTextSize(textSize);

        invalidate();

    }

    public boolean getChecked () {

        return isChecked;

    }

    public void setChecked (boolean aValue) {

        isChecked = aValue;

        invalidate();

    }



}
