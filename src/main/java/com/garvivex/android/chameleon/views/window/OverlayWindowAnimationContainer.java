/*
 * Draws one bitmap centered in the view and scaled by an animation value set from outside, for a
 * grow-in effect. animateBitmap hands over the bitmap, setAnimValue moves the scale and redraws,
 * and clearBitmap or destroy recycle it.
 */
package com.garvivex.android.chameleon.views.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

public class OverlayWindowAnimationContainer extends View {

    public static enum AnimationStyle{
        NONE,SCALEUP
    }

    private AnimationStyle style;
    /**
     * Owned once passed in: clearBitmap and destroy recycle it, so callers must not draw it
     * afterwards.
     */
    private Bitmap bmp;
    private float anim_value = 0;

    public OverlayWindowAnimationContainer(Context context) {
        super(context);
    }

    public OverlayWindowAnimationContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayWindowAnimationContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    private void setBitmap(Bitmap bmp){
        this.bmp = bmp;
    }

    public void clearBitmap(){
        if(bmp != null){
            bmp.recycle();
        }
        bmp = null;
        invalidate();
    }

    public void animateBitmap(Bitmap bmp,AnimationStyle style){
        setBitmap(bmp);
        this.style = style;
    }

    /**
     * A value of 0 draws at 75 percent and 1 at full size; each call redraws.
     */
    public void setAnimValue(float val){
        this.anim_value = val;
        invalidate();
    }

    public void destroy(){
        if(bmp != null){
            bmp.recycle();
            bmp = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas){

        if(bmp != null){
            int width = getWidth();
            int height = getHeight();
            // Integer division happens before the float conversion, so an odd width loses half a
            // pixel.
            float half_width = width / 2;
            float half_height = height / 2;

            // Scale runs linearly from 0.75 at anim_value 0 to 1.0 at 1; a 400 by 300 bitmap at
            // 0.5 is drawn 350 by 262.5, offset from the view's midpoint by half that size.
            float u_val = 0.75f + 0.25f * anim_value;
            float u_bmp_width = bmp.getWidth() * u_val;
            float u_bmp_height = bmp.getHeight() * u_val;
            float bmp_x = half_width - u_bmp_width / 2;
            float bmp_y = half_height - u_bmp_height / 2;

            Matrix m = new Matrix();
            m.postScale(u_val,u_val);

            // Save and restore keep the translation from affecting later drawing.
            canvas.save();
            canvas.translate(bmp_x,bmp_y);
            canvas.drawBitmap(bmp,m,null);
            canvas.restore();

        }

    }

    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b){
        super.onLayout(changed,l,t,r,b);


    }
}
