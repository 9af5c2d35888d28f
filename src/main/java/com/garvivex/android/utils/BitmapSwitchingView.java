/*
 * Stacks two full-size ImageViews in a FrameLayout and crossfades between them over 250 ms,
 * swapping which view counts as top when the fade ends. The fields mTopView, mBottomView and
 * imageOnTop track the current order and change only in the animation's end callback, so a bitmap
 * set before that callback is placed according to the old order. setNewBitmapAndCrossfade fills
 * empty slots first and animates only once both views hold a drawable. crossfadeBackgroundForTheme
 * posts the same fade to the Handler created in init, and destroy removes any pending post.
 */
package com.garvivex.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BitmapSwitchingView extends FrameLayout {

    private ImageView bg1 = null;
    private ImageView bg2 = null;

    private ImageView mTopView = null;
    private ImageView mBottomView = null;

    private Handler handler;

    /**
     * These fixed view ids let the end callback tell which ImageView was on top, so the two values
     * must stay distinct.
     */
    private final int INDEX_1 = 101;
    private final int INDEX_2 = 102;

    public enum ImageOnTop{
        IMAGE_1, IMAGE_2
    }

    private ImageOnTop imageOnTop = ImageOnTop.IMAGE_1;

    public BitmapSwitchingView(Context context) {
        super(context);
        init();
    }

    public BitmapSwitchingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BitmapSwitchingView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * bg2 is added first and bg1 second, so bg1 is drawn above; bringToFront repeats that order,
     * and the tracking fields start with bg1 on top to match.
     */
    protected void init(){
        handler = new Handler();
        bg1 = new ImageView(getContext());
        bg1.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bg1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bg1.setId(INDEX_1);
        bg2 = new ImageView(getContext());
        bg2.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bg1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bg2.setId(INDEX_2);
        addView(bg2);
        addView(bg1);
        bg1.bringToFront();
        mTopView = bg1;
        mBottomView = bg2;
        imageOnTop = ImageOnTop.IMAGE_1;
    }

    public void setBitmaps(Bitmap b1, Bitmap b2){
        bg1.setImageBitmap(b1);
        bg2.setImageBitmap(b2);
    }

    public void setBitmap1(Bitmap b){
        bg1.setImageBitmap(b);
    }

    public void setBitmap2(Bitmap b){
        bg2.setImageBitmap(b);
    }

    /**
     * The new bitmap goes to the first empty slot, otherwise to the view hidden underneath; for
     * example, with IMAGE_1 on top it replaces bg2, which then fades in.
     */
    public void setNewBitmapAndCrossfade(Bitmap b){
        if(bg1.getDrawable() == null){
            bg1.setImageBitmap(b);
        }else if(bg2.getDrawable() == null){
            bg2.setImageBitmap(b);
        }else{
            if(imageOnTop == ImageOnTop.IMAGE_1){
                bg2.setImageBitmap(b);
            }else if(imageOnTop == ImageOnTop.IMAGE_2){
                bg1.setImageBitmap(b);
            }
        }

        if(bg1.getDrawable() != null && bg2.getDrawable() != null) {
            crossfadeBitmaps();
        }
    }

    /**
     * The bottom view is reset to transparent and visible before fading in, because the previous
     * swap left it GONE; the top view fades out at the same time and its end listener swaps the
     * roles.
     */
    private void crossfadeBitmaps() {
        mBottomView.setAlpha(0.0f);
        mBottomView.setVisibility(VISIBLE);
        mBottomView.animate().alpha(1.0f).setDuration(250).setListener(null);
        mTopView.animate().alpha(0.0f).setDuration(250).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mTopView.setVisibility(GONE);
                        int topViewId = mTopView.getId();
                        if (topViewId == INDEX_1) {
                            mTopView = bg2;
                            mBottomView = bg1;
                            imageOnTop = ImageOnTop.IMAGE_2;
                        } else if (topViewId == INDEX_2) {
                            mTopView = bg1;
                            mBottomView = bg2;
                            imageOnTop = ImageOnTop.IMAGE_1;
                        }
                    }
                });
    }

    /**
     * One shared Runnable instance lets destroy cancel a pending post with removeCallbacks.
     */
    private Runnable crossfadeBitmapsRunnable = new Runnable() {
        @Override
        public void run() {
            crossfadeBitmaps();
        }
    };

    public void crossfadeBackgroundForTheme(){
        Log.d("animation", "crossfadeBackgroundForTheme called");
        handler.post(crossfadeBitmapsRunnable);
    }

    public void destroy(){
        if(bg1 != null){
        }
        if(bg2 != null){
        }
        if(mBottomView != null){
        }
        if(mTopView != null){
        }
        if(handler != null){
            handler.removeCallbacks(crossfadeBitmapsRunnable);
            handler = null;
        }
    }

}
