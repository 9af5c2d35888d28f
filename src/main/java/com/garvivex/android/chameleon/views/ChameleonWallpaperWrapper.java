/*
 * Stacks two ChameleonWallpaperView layers to switch wallpapers by name. transitionTo loads the
 * bitmap on an AsyncTask, then fades the front layer from alpha 0 to 1 over one second and swaps
 * the layer references at the end. showWallpaper loads a bitmap and puts it straight into the
 * current layer with no fade. After either load, per-tile contrast ratios are worked out on a
 * ThreadPool worker for the dashboard grid, cached by name in one map per orientation, and
 * reported to the Listener on the UI thread. destroy nulls the animator and both layers, so the
 * other methods expect it not to have run.
 */
package com.garvivex.android.chameleon.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.bugsense.trace.BugSenseHandler;
import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.utils.BitmapUtils;
import com.garvivex.android.utils.ContrastRatioResult;
import com.garvivex.android.utils.ContrastRatioUtil;
import com.garvivex.android.utils.LayoutParamUtils;
import com.garvivex.android.utils.ThreadPool;
import com.garvivex.android.utils.WallpaperUtils;

import java.util.HashMap;

/**
 * This wrapper allows to transition between two bitmaps.
 */
public class ChameleonWallpaperWrapper extends FrameLayout  {
    public static final String TAG = "ChameleonDebug.ChameleonWallpaperWrapper";

    /**
     * onWallpaperChanged fires in three cases: when a fade finishes, after a direct update, or at
     * once when the requested name is already the current one. onContrastRatiosUpdated fires after
     * ratios are cached or found in the cache.
     */
    public static interface Listener {
        public void onWallpaperChanged();
        public void onContrastRatiosUpdated();
    }

    private Listener listener;

    private Handler handler;

    private ValueAnimator animator;

    private BitmapTransitionTask transitionTask;
    private BitmapUpdateTask updateTask;

    private ChameleonWallpaperView currentWallpaper;
    private ChameleonWallpaperView nextWallpaper;

    /**
     * Keyed by wallpaper name. Landscape and portrait are kept apart because the crop uses the
     * wrapper's width and height at the time of calculation.
     */
    private HashMap<String, ContrastRatioResult[][]> savedLandscapeWallpaperContrastRatios;
    private HashMap<String, ContrastRatioResult[][]> savedPortraitWallpaperContrastRatios;

    private int width = 0;
    private int height = 0;

    /**
     * candidateWallpaperString holds the name most recently requested. currentWallpaperString is
     * set only when a load finishes successfully in onPostExecute.
     */
    private String candidateWallpaperString = "";
    private String currentWallpaperString = "";

    public ChameleonWallpaperWrapper(Context context) {
        super(context);

        init();
    }

    public ChameleonWallpaperWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ChameleonWallpaperWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    protected void dispatchOnWallpaperChanged(){
        if(null != listener){
            listener.onWallpaperChanged();
        }
    }

    protected void dispatchOnContrastRatiosUpdated(){
        if(null != listener){
            listener.onContrastRatiosUpdated();
        }
    }

    @Override
    protected void onLayout(boolean is_changed, int left, int top, int right, int bottom){
        // Bounds only change here. The calculation needs a non-zero width and height, so this is
        // where ratios first become possible, and a name that is already cached only triggers the
        // notification.
        if(is_changed){
            calculateContrastRatiosForBitmap(getCurrentWallpaperBitmap(), getCurrentBitmapString());
        }

        super.onLayout(is_changed, left, top, right, bottom);
    }

    @Override
    public void setVisibility(int visibility){
        super.setVisibility(visibility);

        // end() jumps the fade to fraction 1, so the update listener still swaps the layers. That
        // is why preventTransition is set only afterwards; setting it first would make the final
        // update cancel instead of swap.
        if(visibility == View.INVISIBLE){
            //finish any in progress transitions so the shown layer matches the committed name
            if(animator.isStarted()){
                animator.end();
            } else {
                animator.cancel();
            }
            // Stays true until the next BitmapTransitionTask posts its result, so any later
            // animation frame cancels itself.
            preventTransition = true;

            //cancel any running tasks.
            cancelTasks();
        }
    }

    public void showWallpaper(String wallpaper){
        // The comparison uses getCurrentBitmapString, which falls back to the candidate. So before
        // any load has finished, asking again for the pending name only notifies and does not
        // start a second load.
        if(!wallpaper.equals(getCurrentBitmapString())) {
            candidateWallpaperString = wallpaper;

            // A cancelled AsyncTask does not run onPostExecute, so an older load cannot overwrite
            // the newer candidate.
            cancelTasks();

            //execute the task to load the bitmap
            updateTask = new BitmapUpdateTask();
            updateTask.execute(wallpaper);
        } else {
            dispatchOnWallpaperChanged();
        }
    }

    public void transitionTo(String wallpaper){
        if(!wallpaper.equals(getCurrentBitmapString())) {
            ChameleonActivity.log("WALLPAPER", "transitionTo: "+wallpaper);

            candidateWallpaperString = wallpaper;

            // Also cancels a pending showWallpaper load, so only the latest request of either kind
            // can commit its name.
            cancelTasks();

            //execute the task to load the bitmap, when its done it will fire off the animation
            transitionTask = new BitmapTransitionTask();
            transitionTask.execute(wallpaper);
        } else {
            dispatchOnWallpaperChanged();
        }
    }

    /**
     * Returns null until the ratios for the current name and orientation are stored. The lock is
     * shared with the worker's store step.
     */
    public synchronized ContrastRatioResult[][] getContrastRatios(){
        if(ChameleonActivity.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE){
            return savedLandscapeWallpaperContrastRatios.get(getCurrentBitmapString());
        } else {
            return savedPortraitWallpaperContrastRatios.get(getCurrentBitmapString());
        }
    }

    public synchronized boolean hasSavedContrastRatio(String name){
        if(ChameleonActivity.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE){
            return (savedLandscapeWallpaperContrastRatios.get(name) != null);
        } else {
            return (savedPortraitWallpaperContrastRatios.get(name) != null);
        }

    }

    public Bitmap getCurrentWallpaperBitmap(){
        return currentWallpaper.getBitmap();
    }

    public String getCurrentBitmapString(){
        // For example, with current "" and candidate "b" this returns "b". Once current is "a", it
        // returns "a" even while "b" is loading.
        return currentWallpaperString.equals("") ? candidateWallpaperString : currentWallpaperString;
    }

    public void destroy(){
        removeAllViews();

        // Cancelling before the layers are nulled keeps a finishing load's onPostExecute from
        // running against the nulled fields.
        cancelTasks();

        transitionTask = null;
        updateTask = null;

        animator.cancel();
        animator.removeAllListeners();
        animator.removeAllUpdateListeners();
        animator = null;

        // Each layer recycles its bitmap unless its usingThumb flag is set.
        currentWallpaper.destroy();
        currentWallpaper = null;

        nextWallpaper.destroy();
        nextWallpaper = null;
    }

    //-- INTERNALS --

    //posted to the UI thread once the contrast ratios have been calculated
    private Runnable wallpaperContrastRatiosCalculatedRunnable = new Runnable(){
        @Override
        public void run(){
            dispatchOnContrastRatiosUpdated();
        }
    };

    private void calculateContrastRatiosForBitmap(Bitmap bitmap, String name){
        // A null bitmap does nothing, with no notification. A cached name notifies at once on the
        // calling thread.
        if(null != bitmap) {
            if(hasSavedContrastRatio(name)){
                dispatchOnContrastRatiosUpdated();
            } else {
                // Captures the orientation at submit time. The bitmap reference is shared with the
                // layer that may recycle it later.
                ThreadPool.get().submit(new CalculateContrastRatioRunnable(name, bitmap, ChameleonActivity.ORIENTATION));
            }
        }
    }

    public class CalculateContrastRatioRunnable implements Runnable {

        private Bitmap wallpaperBitmap;
        private String wallpaperName = "";
        /**
         * Used only in the log message. The cache map is chosen from ChameleonActivity.ORIENTATION
         * at the moment of storing.
         */
        private int orientation = 0;

        public CalculateContrastRatioRunnable(String name, Bitmap bitmap, int orientation){
            this.wallpaperName = name;
            this.wallpaperBitmap = bitmap;
            this.orientation = orientation;
        }


        @Override
        public void run() {
            try {
                //calculate contrast ratios for this wallpaper
                ContrastRatioResult[][] contrast_ratios = null;

                // If any of these checks fail, contrast_ratios stays null, so nothing is cached or
                // posted. The log line below still runs.
                if(null != wallpaperBitmap && !wallpaperBitmap.isRecycled() && null != wallpaperName && wallpaperName.length() > 0 && getWidth() > 0 && getHeight() > 0){

                    final Point num_columns_rows = DashboardLayout.getNumColumnsRows();
                    final int num_columns = num_columns_rows.x;
                    final int num_rows = num_columns_rows.y;

                    // Indexed [row][column], matching contrast_ratios[y][x] below.
                    contrast_ratios = new ContrastRatioResult[num_rows][num_columns];

                    //calculate the actual portion of the wallpaper (in pixels) that represents the grid of tiles we have on the screen.
                    //take the width of the bitmap and scale the height down by the same ratio.
                    //this will give us a rect to crop the bitmap down to the area that matches the actual screen ratio.
                    //we can then simply divide by the dimensions by our no of columns and rows to get the size of each tile to calculate the contrast around.

                    //make full size rect that mimics the actual screen
                    final Rect wallpaper_crop_rect = new Rect(0, 0, getWidth(), getHeight());
                    //crop the rect
                    final Rect wallpaper_actual_tile_area = WallpaperUtils.getAspectRatioCenteredCrop(wallpaperBitmap.getWidth(), wallpaperBitmap.getHeight(), wallpaper_crop_rect.width(), wallpaper_crop_rect.height());

                    //get the ratio to scale the shelf height according to the resized bitmap
                    final float scale_ratio = (float)wallpaper_actual_tile_area.width() / wallpaper_crop_rect.width();

                    //resize the the height so only the part above the shelf is taken into account
                    final int scaled_shelf_height = (int)FloatMath.ceil(ChameleonRootView.SHELF_HEIGHT * scale_ratio);
                    wallpaper_actual_tile_area.bottom -= scaled_shelf_height;

                    //calculate width and height of grid tiles in the source image (wallpaper)
                    final int tile_width_in_source_image = (int)FloatMath.floor((float)wallpaper_actual_tile_area.width() / num_columns);
                    final int tile_height_in_source_image = (int)FloatMath.floor((float)wallpaper_actual_tile_area.height() / num_rows);

                    //work out how many pixels we want to lose to "resize" the tile pixels
                    int optimization_skip = 8;
                    // The buffer holds exactly one tile and is reused for every tile. getPixels
                    // uses the tile width as its stride, so it fills the buffer row by row.
                    int optimization_portion_per_tile = (tile_height_in_source_image * tile_width_in_source_image);

                    int total_pixel_count_to_calculate = Math.max(0, optimization_portion_per_tile);

                    int[] pixels = new int[total_pixel_count_to_calculate];

                    // Each tile has its own try, so one failed tile leaves only its cell null and
                    // the rest are still calculated.
                    for(int x = 0; x < num_columns; ++x){
                        for(int y = 0; y < num_rows; ++y){
                            final int src_x = (wallpaper_actual_tile_area.left + (x * tile_width_in_source_image));
                            final int src_y = (wallpaper_actual_tile_area.top + (y * tile_height_in_source_image));

                            //check that the bitmap is valid, race condition
                            try{
                                // The UI thread can recycle this bitmap through setBitmap or
                                // destroy while this loop runs. A tile read after that point is
                                // left null.
                                if(!wallpaperBitmap.isRecycled()) {
                                    wallpaperBitmap.getPixels(pixels, 0, tile_width_in_source_image, src_x, src_y, tile_width_in_source_image, tile_height_in_source_image);

                                    contrast_ratios[y][x] = ContrastRatioUtil.getInstance().getBitmapContrastRatios(pixels, Color.WHITE, optimization_skip);
                                }
                            } catch (Exception err){
                                err.printStackTrace();
                            }
                        }
                    }
                }

                ChameleonActivity.log("CONTRAST", "Got contrast ratios for '"+wallpaperName+"' in '"+orientation+"' orientation");

                if(null != contrast_ratios){
                    //cache the results
                    synchronized(ChameleonWallpaperWrapper.this) {
                        if(ChameleonActivity.ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
                            savedPortraitWallpaperContrastRatios.put(wallpaperName, contrast_ratios);
                        } else {
                            savedLandscapeWallpaperContrastRatios.put(wallpaperName, contrast_ratios);
                        }
                    }

                    // The handler was created on the constructing thread, so the listener runs
                    // there and not on the worker.
                    handler.post(wallpaperContrastRatiosCalculatedRunnable);
                }

            } catch (Exception err){
                err.printStackTrace();
                
                // Remote reporting happens only when this feature flag is on. Otherwise the error
                // is only printed.
                if(Feature.ALLOW_REMOTE_BUG_TRACKING){
                    BugSenseHandler.sendException(err);
                }
            }
        }
    }

    /**
     * Runs on every animation frame. The next layer is in front, so raising its alpha covers the
     * current layer.
     */
    private ValueAnimator.AnimatorUpdateListener animationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            if(preventTransition){
                //the transition was stopped, make sure the animator stops too
                animation.cancel();
            } else {
                Float value = (Float) animation.getAnimatedValue();

                nextWallpaper.setAlpha(value);

                // When the fade ends, the references swap so currentWallpaper always names the
                // fully shown layer and nextWallpaper the spare one.
                if (animation.getAnimatedFraction() == 1f) {
                    //swap the views
                    ChameleonWallpaperView temp = currentWallpaper;
                    currentWallpaper = nextWallpaper;
                    nextWallpaper = temp;

                    //reset the next view
                    nextWallpaper.setVisibility(View.INVISIBLE);
                    nextWallpaper.setAlpha(0f);
                    // Drops the old bitmap reference without recycling it.
                    nextWallpaper.clear();

                    // Keeps the spare layer at the top of the child order. It is invisible, so the
                    // shown layer underneath stays visible.
                    bringChildToFront(nextWallpaper);

                    dispatchOnWallpaperChanged();
                }
            }
        }
    };

    /**
     * Set by setVisibility(INVISIBLE) and cleared when a new transition begins. While it is true,
     * animation frames cancel the animator.
     */
    private boolean preventTransition = false;

    private void init(){
        // Created on the constructing thread, which is where the contrast notifications are
        // posted.
        handler = new Handler();

        //Cache for contrast ratios
        savedLandscapeWallpaperContrastRatios = new HashMap<String, ContrastRatioResult[][]>();
        savedPortraitWallpaperContrastRatios = new HashMap<String, ContrastRatioResult[][]>();

        //configure the two wallpaper layers
        currentWallpaper = new ChameleonWallpaperView(getContext());
        currentWallpaper.setLayoutParams(LayoutParamUtils.matchParent());

        nextWallpaper = new ChameleonWallpaperView(getContext());
        nextWallpaper.setLayoutParams(LayoutParamUtils.matchParent());

        addView(currentWallpaper);
        // Added second, so nextWallpaper draws above currentWallpaper.
        addView(nextWallpaper);

        //create the animator that will blend the two views
        animator = new ValueAnimator();
        // A one-second fade of alpha from 0 to 1 that slows as it nears the end.
        animator.setDuration(1000);
        animator.setFloatValues(0f, 1f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animationListener);
    }

    private void cancelTasks(){
        //cancel any pending tasks.
        if(null != transitionTask){
            transitionTask.cancel(true);
        }

        if(null != updateTask){
            updateTask.cancel(true);
        }
    }

    private class BitmapTransitionTask extends AsyncTask<String, Void, Bitmap> {
        private String wallpaperName = "";

        @Override
        protected void onPostExecute(final Bitmap result) {
            // A failed load leaves the current name and layers untouched and sends no
            // notification. The candidate keeps the failed name.
            if(null == result){
                return;
            }
            currentWallpaperString = candidateWallpaperString;
            // Cancelling does not reach fraction 1, so a fade still in progress is dropped without
            // swapping layers.
            animator.cancel();
            preventTransition = false;

            nextWallpaper.setVisibility(View.VISIBLE);
            nextWallpaper.setAlpha(0f);
            // If the spare layer still holds a bitmap, for example from a dropped fade, setBitmap
            // recycles it unless usingThumb is set.
            nextWallpaper.setBitmap(result);
            nextWallpaper.usingThumb = false;

            bringChildToFront(nextWallpaper);

            animator.start();

            // getCurrentBitmapString already returns the new name here, even though the old layer
            // is still shown until the fade ends.
            calculateContrastRatiosForBitmap(result, wallpaperName);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs on a worker thread. The name is kept so onPostExecute can key the contrast
            // cache.
            wallpaperName = params[0];

            return BitmapUtils.loadBitmapFromString(wallpaperName);
        }
    }

    private class BitmapUpdateTask extends AsyncTask<String, Void, Bitmap> {
        private String wallpaperName = "";

        @Override
        protected void onPostExecute(final Bitmap result) {
            //only update while the view exists and the bitmap was loaded
            if(null != currentWallpaper && result != null) {
                //just update the bg
                animator.cancel();
                currentWallpaperString = candidateWallpaperString;
                // Recycles the bitmap this layer held before, unless usingThumb is set.
                currentWallpaper.setBitmap(result);
                currentWallpaper.usingThumb = false;
                currentWallpaper.setAlpha(1f);

                //make sure it's at the front
                removeView(currentWallpaper);
                addView(currentWallpaper);

                dispatchOnWallpaperChanged();

                //cache contrast
                calculateContrastRatiosForBitmap(result, wallpaperName);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            wallpaperName = params[0];

            Bitmap bitmap = null;

            try {
                // Load errors are printed and turned into a null result, which onPostExecute
                // ignores.
                bitmap = BitmapUtils.loadBitmapFromString(wallpaperName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }
    }
}
