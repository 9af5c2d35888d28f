/*
 * A View that draws a pill-shaped outline in a chosen colour with a centred label and an optional
 * square icon inside the left end. onLayout derives all geometry from the laid-out size: the
 * radius is half the height, the outline path is inset by half the stroke, and the icon is scaled
 * to the radius. onDraw only reads what onLayout built, so before the first layout the path is
 * empty and there is no icon. The setters store a value and redraw but do not rebuild the path or
 * icon.
 */
package com.garvivex.android.chameleon.interactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;

public class RoundedButton extends View
{

    public static final int    DEFAULT_WIDTH_DIP               = 220;
    public static final int    DEFAULT_HEIGHT_DIP              = 60;
    public static final int    DEFAULT_VERTICAL_PADDING_DIP    = 50;
    public static final int    DEFAULT_HORIZONTAL_PADDING_DIP  = 160;

    /**
     * Pixel versions are computed once, when the class is initialised.
     */
    public static final int    DEFAULT_WIDTH                   = ChameleonActivity
                                                                       .convertFromDipToPixels( DEFAULT_WIDTH_DIP );
    public static final int    DEFAULT_HEIGHT                  = ChameleonActivity
                                                                       .convertFromDipToPixels( DEFAULT_HEIGHT_DIP );
    public static final int    DEFAULT_VERTICAL_PADDING        = ChameleonActivity
                                                                       .convertFromDipToPixels( DEFAULT_VERTICAL_PADDING_DIP );
    public static final int    DEFAULT_HORIZONTAL_PADDING      = ChameleonActivity
                                                                       .convertFromDipToPixels( DEFAULT_HORIZONTAL_PADDING_DIP );

    /**
     * Holds dip until init converts it to pixels.
     */
    private int                defaultWidth                    = DEFAULT_WIDTH_DIP;
    private int                defaultHeight                   = DEFAULT_HEIGHT_DIP;

    /**
     * All three start in dip; init converts the stroke width with the general conversion and the
     * text sizes with the text-size one.
     */
    private float              buttonOutlineStrokeWidth        = 3f;
    private float              buttonLabelTextSize             = 18f;
    private float              buttonLabelNoIconTextSize       = 22f;
    /**
     * Half the view height, set in onLayout; 0 until the first layout.
     */
    private float              buttonRadius                    = 0;

    private Path               buttonOutlinePath;
    private PointF             buttonRadiusCenterPoint;
    private RectF              buttonRadiusRect;

    private Paint              buttonLabelPaint;
    private Paint              buttonOutlinePaint;
    private Paint              buttonFillPaint;

    private int                colour                          = Color.WHITE;
    private String             label                           = "Button";
    /**
     * Zero means no icon; it also selects the larger text size in init.
     */
    private int                iconResource                    = 0;
    private Bitmap             icon;

    public RoundedButton(Context context)
    {
        super( context );
        init();
    }

    /**
     * Fields are set before init so the paints pick up the colour and icon choice.
     */
    public RoundedButton(Context context, int colour, String label)
    {
        super( context );

        this.colour = colour;
        this.label = label;
        init();
    }

    public RoundedButton(Context context, int colour, String label, int iconResource)
    {
        super( context );

        this.colour = colour;
        this.label = label;
        this.iconResource = iconResource;
        init();
    }

    private void init()
    {

        buttonRadiusCenterPoint = new PointF();
        buttonRadiusRect = new RectF();

        buttonOutlineStrokeWidth = ChameleonActivity
                .convertFromDipToPixels( buttonOutlineStrokeWidth );

        buttonLabelTextSize = ChameleonActivity
                .convertTextSizeFromDipToPixels( buttonLabelTextSize );

        buttonLabelNoIconTextSize = ChameleonActivity
                .convertTextSizeFromDipToPixels( buttonLabelNoIconTextSize );

        defaultWidth = ChameleonActivity.convertFromDipToPixels( defaultWidth );
        defaultHeight = ChameleonActivity
                .convertFromDipToPixels( defaultHeight );

        // ----------------
        // Default button setup.
        // ----------------
        buttonOutlinePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        buttonOutlinePaint.setStyle( Paint.Style.STROKE );
        buttonOutlinePaint.setStrokeWidth( buttonOutlineStrokeWidth );
        buttonOutlinePaint.setColor( colour );

        buttonFillPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        buttonFillPaint.setStyle( Paint.Style.FILL );
        buttonFillPaint.setStrokeWidth( buttonOutlineStrokeWidth );
        buttonFillPaint.setColor( 0x1482b5d3 );

        buttonOutlinePath = new Path();

        buttonLabelPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        buttonLabelPaint.setStyle( Paint.Style.FILL );
        buttonLabelPaint.setColor( Color.WHITE );
        // Text size is fixed here, so a later setIconResource does not change it.
        buttonLabelPaint
                .setTextSize( iconResource == 0 ? buttonLabelNoIconTextSize
                        : buttonLabelTextSize );

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawPath( buttonOutlinePath,buttonOutlinePaint );

        float label_width = buttonLabelPaint.measureText( label );
        // Half of ascent plus descent centres the visible text on the midline, e.g. ascent -17 and
        // descent 5 give an offset of 6 below the middle.
        float label_y_offset = Math.abs( buttonLabelPaint.ascent()
                + buttonLabelPaint.descent() ) * 0.5f;

        float label_x = ( canvas.getWidth() - label_width ) * 0.5f;
        float label_y = canvas.getHeight() * 0.5f;

        if ( icon != null )
        {
            // The icon's left edge sits at x = radius and it is centred on the same y as the left
            // cap.
            int iconLeft = Math.round( buttonRadiusCenterPoint.x );
            int iconTop = Math.round( buttonRadiusCenterPoint.y
                    - ( icon.getHeight() * 0.5f ) );

            canvas.drawBitmap( icon,iconLeft,iconTop,null );

            // Centres the label in the space right of the icon: width 440, height 120, icon 60,
            // label 100 gives 60 + 60 + (440 - 120 - 60 - 100) / 2 = 200.
            label_x = icon.getWidth()
                    + iconLeft
                    + ( ( canvas.getWidth() - ( buttonRadius * 2f )
                            - icon.getWidth() - label_width ) * 0.5f );

        }

        canvas.drawText( label,label_x,label_y + label_y_offset, buttonLabelPaint );

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom)
    {

        float l = right - left;
        float t = bottom - top;

        float halfStroke = buttonOutlineStrokeWidth * 0.5f;
        // The corner radius is half the height, which gives fully round ends.
        buttonRadius = t * 0.5f;
        buttonRadiusCenterPoint.set( buttonRadius,buttonRadius );

        buttonRadiusRect.set( 0f,0f,l,t );
        // Insetting by half the stroke keeps the whole stroke inside the view bounds.
        buttonRadiusRect.inset( halfStroke,halfStroke );

        buttonOutlinePath.reset();
        // The corner radius shrinks by the same inset so the ends stay semicircles.
        buttonOutlinePath.addRoundRect( buttonRadiusRect,buttonRadius - halfStroke,
                buttonRadius - halfStroke,Path.Direction.CW );

        int iconSize = Math.round( buttonRadius );

        // The product is positive when both the resource id and the size are positive; the icon is
        // rebuilt on every layout.
        if ( iconResource * iconSize > 0 )
        {
            icon = Bitmap.createScaledBitmap( Resources
                    .getBitmap( iconResource ),iconSize,iconSize,true );
        }

    }

    /**
     * Changes only the outline colour; the label stays white.
     */
    public void setColour(int value)
    {
        if ( colour != value )
        {
            colour = value;
            buttonOutlinePaint.setColor( colour );
            invalidate();
        }
    }

    public void setLabel(String value)
    {
        if ( !label.equals( value ) )
        {
            label = value;
            invalidate();
        }
    }

    /**
     * Only redraws; the new icon is loaded on the next onLayout, so the old one is shown until
     * then.
     */
    public void setIconResource(int value)
    {
        if ( iconResource != value )
        {
            iconResource = value;
            invalidate();
        }
    }

    /**
     * Applies to the outline paint, so FILL draws a solid pill instead of a stroke.
     */
    public void setStyle(Paint.Style style)
    {
        if ( buttonOutlinePaint.getStyle() != style )
        {
            buttonOutlinePaint.setStyle( style );
            invalidate();
        }
    }

    public void destroy()
    {
    }

}
