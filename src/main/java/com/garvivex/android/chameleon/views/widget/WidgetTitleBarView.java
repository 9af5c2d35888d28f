package com.garvivex.android.chameleon.views.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.widgets.WidgetManifest;
import com.garvivex.android.utils.TextPaintUtils;

/**
 * Draws a widget title bar: a tinted background, an optional square icon, the title fading out
 * when it does not fit, and three stacked squares on the right. Sizes come from onLayout, so draws
 * before layout use zero paddings.
 */
public class WidgetTitleBarView extends View
{
    public static interface Listener
    {
    }
    
    //Only 16% of the titlebar height
    public static float MORE_SIZE_PERCENTAGE = 0.16f;
    //Relative to the size of the content box
    public static float TEXT_SIZE_PERCENTAGE = 0.75f;
    
    //region Variables
    private Listener listener;
    //Widget display properties
    private String title = Resources.getString(R.string.widget);
    //Paints
    private Paint backgroundPaint;
    private Paint iconPaint;
    private Paint titlePaint;
    private Paint whiteFillPaint;
    //Icon
    private Bitmap sourceIconBitmap;
    private Bitmap sizedIconBitmap;
    //Variables
    private int moreSquareSize = 0;
    private int moreSquareVerticalPadding = 0;
    private int horizontalPadding = 0;
    
    private float textSize = 0f;
    private float textWidth = 0f;
    //Animators
    private ValueAnimator iconAlphaAnimator;
    //endregion
    
    //region Constructors
    public WidgetTitleBarView(Context context)
    {
        super(context);
        init();
    }
    //endregion
    
    //region Public methods
    public void setListener(Listener value)
    {
        listener = value;
    }
    //endregion

    //region Overridden methods
    @Override
    public void onDraw(Canvas canvas)
    {
        //Cache height
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        //half height
        float halfHeight = ((float) (canvas.getHeight())) * 0.5f;

        //left position
        int leftTitlePosition = horizontalPadding;
        int topTitlePosition = horizontalPadding;

        //Draw title background (the size of the view)
        canvas.drawRect(0, 0, width, height, backgroundPaint);

        //If we have a bitmap, draw it!
        if (sizedIconBitmap != null)
        {
            // The icon sits at (padding, padding) and its size is height minus two paddings, so it
            // is centred vertically.
            canvas.drawBitmap(sizedIconBitmap, leftTitlePosition, topTitlePosition, iconPaint);
            //Move horizontal position forward by the same as the edge gap and the width of the icon
            leftTitlePosition += (sizedIconBitmap.getWidth() + horizontalPadding);
        }

        //3 little white squares on the right for more button
        int sqLeft = width - (horizontalPadding * 2) - moreSquareSize;
        int sqTop = horizontalPadding;
        canvas.drawRect(sqLeft, sqTop, sqLeft + moreSquareSize, sqTop + moreSquareSize, whiteFillPaint);
        sqTop += (moreSquareVerticalPadding + moreSquareSize);
        canvas.drawRect(sqLeft, sqTop, sqLeft + moreSquareSize, sqTop + moreSquareSize, whiteFillPaint);
        sqTop += (moreSquareVerticalPadding + moreSquareSize);
        canvas.drawRect(sqLeft, sqTop, sqLeft + moreSquareSize, sqTop + moreSquareSize, whiteFillPaint);

        float showTextWidth = titlePaint.measureText(title);

        float rightLimit = sqLeft - (horizontalPadding * 2);
        float maxTextWidth = rightLimit - leftTitlePosition;

        // The shader is set or cleared on every draw, so a gradient from a longer title never
        // lingers.
        if (showTextWidth > maxTextWidth )
        {
            //The text doesn't fit, so fade it out towards the right with a horizontal gradient
            int gradientColors[] = {Color.WHITE, Color.WHITE, Color.WHITE & 0x00ffffff};

            // With padding 9 and maxTextWidth 180 this gives 0.1: solid white up to 90%, then
            // fading.
            float percentageStop =  (horizontalPadding * 2) / maxTextWidth;
            //Solid white, then blend to transparent over the last two paddings' width
            float gradientLimits[] = {0f, 1.0f - percentageStop, 1.0f};

            //Create the gradient
            LinearGradient gradient = new LinearGradient(leftTitlePosition, 0f, rightLimit, 0f, gradientColors, gradientLimits, Shader.TileMode.CLAMP);
            // Color.WHITE & 0x00ffffff keeps the RGB and zeroes the alpha, so only opacity fades.
            // CLAMP keeps text beyond rightLimit transparent.
            titlePaint.setShader(gradient);
        }
        else
            titlePaint.setShader(null);

        //Draw the title
        canvas.drawText(title, leftTitlePosition, TextPaintUtils.getAlignCenter(titlePaint, halfHeight), titlePaint);

        //Remember the final width
        textWidth = Math.min(showTextWidth, maxTextWidth);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Sizes are recomputed only when the bounds change, so changes to the static percentages
        // take effect at the next resize.
        if (changed)
        {
            //Get the height of the title bar
            int height = bottom - top;
            //Get the size of the more squares
            moreSquareSize = (int)(Math.floor(((float)(height)) * MORE_SIZE_PERCENTAGE));
            //Get the 3 squares and the 2 gaps between them, half the height to get space above and below
            moreSquareVerticalPadding = (int)(Math.ceil(((float)(moreSquareSize)) * 0.5f));
            // For height 50: squares 8, gaps 4, total 32, padding 9, text size 24, icon 32. The
            // squares sit at 9, 21 and 33 and end at 41, so the padding also centres them
            // vertically.
            int total = moreSquareSize * 3;
            total += (moreSquareVerticalPadding * 2);
            //Get the horizontal and vertical padding for the text and icon (half the difference between the height of the view and the total of the more buttons
            horizontalPadding = Math.round((height - total) * 0.5f);
            //Work out the text size
            textSize = (height - (horizontalPadding * 2)) * TEXT_SIZE_PERCENTAGE;
            titlePaint.setTextSize(textSize);

            // getHeight() already reflects the new bounds inside onLayout, so the icon is sized
            // for this layout.
            resizeIcon();
        }
    }
    //endregion

    //region Public methods
    public void setColour(int value)
    {
        backgroundPaint.setColor(value);
        // setColor replaces the alpha, so the alpha is set after it.
        backgroundPaint.setAlpha(200);
        invalidate();
    }

    public void setTitle(String value)
    {
        // A null value throws here. toUpperCase uses the default locale.
        title = value.toUpperCase();
        invalidate();
    }

    public void setIcon(Bitmap value)
    {
        sourceIconBitmap = value;
        sizedIconBitmap = null;
        // Before the first layout getHeight() is 0, so scaling waits for onLayout.
        resizeIcon();
        invalidate();
    }

    public int getHorizontalPadding()
    {
        return horizontalPadding;
    }

    public int getIconSize()
    {
        // Valid only after layout.
        return getHeight() - horizontalPadding * 2;
    }

    public float getTextSize()
    {
        return textSize;
    }

    public float getTextWidth()
    {
        // Set during onDraw: 0 before the first draw, and afterwards the last drawn width capped
        // at the space available.
        return textWidth;
    }

    public void destroy()
    {
        sourceIconBitmap = null;
        sizedIconBitmap = null;
        listener = null;
        if (iconAlphaAnimator != null)
        {
            iconAlphaAnimator.cancel();
            iconAlphaAnimator.removeAllListeners();
            iconAlphaAnimator.removeAllUpdateListeners();
            iconAlphaAnimator = null;
        }
    }

    public void showIcon(long duration)
    {
        iconAlphaAnimator.cancel();
        iconAlphaAnimator.setDuration(duration);
        // Starting from the current alpha means reversing midway does not jump.
        iconAlphaAnimator.setIntValues(iconPaint.getAlpha(), 255);
        iconAlphaAnimator.start();
    }

    public void hideIcon(long duration)
    {
        iconAlphaAnimator.cancel();
        iconAlphaAnimator.setDuration(duration);
        iconAlphaAnimator.setIntValues(iconPaint.getAlpha(), 0);
        iconAlphaAnimator.start();
    }
    //endregion

    //region Private methods
    private void dispatch()
    {
        if (listener != null)
        {
        }
    }

    private void init()
    {
        //Create background paint
        backgroundPaint = new Paint();
        backgroundPaint.setColor(WidgetManifest.DEFAULT_COLOUR);
        backgroundPaint.setAlpha(200);

        //Create icon paint
        iconPaint = new Paint();
        iconPaint.setAlpha(255);

        //Create white fill paint
        whiteFillPaint = new Paint();
        whiteFillPaint.setColor(Color.WHITE);

        //Create text paint
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTypeface(Typefaces.get("roboto/roboto-medium.ttf", getContext()));

        //Create animator to control the alpha of the icon
        iconAlphaAnimator = new ValueAnimator();
        iconAlphaAnimator.setInterpolator(new DecelerateInterpolator());
        iconAlphaAnimator.addUpdateListener(updateListener);

    }

    private void resizeIcon()
    {
        if (getHeight() > 0)
            if (sourceIconBitmap != null)
            {
                int size = getIconSize();
                if (sizedIconBitmap == null || sizedIconBitmap.getWidth() != size || sizedIconBitmap.getHeight() != size)
                {
                    sizedIconBitmap = Bitmap.createScaledBitmap(sourceIconBitmap, size, size, true);
                }
            }
    }
    //endregion

    //region Event handlers
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator)
        {
            //Update the alpha
            Integer alpha = (Integer)valueAnimator.getAnimatedValue();
            // setIntValues makes the animated value an Integer. iconPaint's alpha applies to the
            // drawBitmap call.
            iconPaint.setAlpha(alpha);
            //Invalidate the view
            invalidate();
        }
    };
    //endregion
}
