/*
 * Shows a downloaded map picture stacked over a background image, plus a progress dialog that its
 * owner shows and hides around lookups. Setting a map makes the background fully transparent, and
 * clearing the map makes it opaque again. The dialog is created once during setup and reused.
 * destroy dismisses it and nulls the views, after which the other methods would throw on the null
 * fields.
 */
package com.garvivex.android.chameleon.views.contextualization;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velretia.R;

import java.lang.ref.WeakReference;

public class MapViewLayout extends FrameLayout {
    public static final String TAG = "ChameleonDebug.MapViewLayout";

    /**
     * The background shows through only while no map is set; callers can fill it through
     * getBackgroundImageView.
     */
    private ImageView backgroundImage = null;
    private ImageView mapImage = null;
    private ProgressDialog dialog = null;

    public MapViewLayout(Context context) {
        super(context);
        initLayout();
    }

    public MapViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public MapViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    protected void initLayout() {
        backgroundImage = new ImageView(getContext());
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
        backgroundImage.setX(0);
        backgroundImage.setY(0);

        mapImage = new ImageView(getContext());
        mapImage.setX(0);
        mapImage.setY(0);
        mapImage.setScaleType(ImageView.ScaleType.CENTER);

        // Added second, the map image draws above the background.
        addView(backgroundImage);
        addView(mapImage);

        createProgressDialog();
    }

    public ImageView getBackgroundImageView() {
        return backgroundImage;
    }

    public ImageView getMapImageView() {
        return mapImage;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Both images get the same bounds, starting 70 px above the top, which shifts their
        // content up. This runs on every pass, because super.onLayout puts them back each time.
        mapImage.layout(0, -70, r - l, b - t);
        backgroundImage.layout(0, -70, r - l, b - t);
    }

    /**
     * Unwraps the reference, which is empty if the bitmap has already been collected, and hides
     * the background with alpha 0.
     */
    public void setMapImageBitmap(WeakReference<Bitmap> bm) {
        mapImage.setImageBitmap(bm.get());
        backgroundImage.setAlpha(0);
    }

    public void clearMapImage() {
        mapImage.setImageDrawable(null);
        mapImage.setBackgroundColor(Color.argb(0, 0, 0, 0));
        backgroundImage.setAlpha(255);
    }

    public void createProgressDialog() {
        // Repeated calls reuse the existing dialog instead of creating another one.
        if(dialog == null) {
            dialog = new ProgressDialog(getContext());
            dialog.setTitle(getResources().getString(R.string.location_prompt_title));
            dialog.setMessage(getResources().getString(R.string.retrieving_map_data));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
        }
    }

    public void setProgressDialogMessage(String message) {
        dialog.setMessage(message);
    }

    public void showProgressDialog() {
        dialog.show();
    }

    public void hideProgressDialog() {
        // hide keeps the dialog for the next show; only destroy dismisses it.
        dialog.hide();
    }
    
    public void destroy() {
        Log.d(TAG, "destroy");
        removeAllViews();
        mapImage.setImageBitmap(null);
        mapImage = null;
        backgroundImage.setImageResource(0);
        backgroundImage = null;
        dialog.dismiss();
        dialog = null;
    }
}
