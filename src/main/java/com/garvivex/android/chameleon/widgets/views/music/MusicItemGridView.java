/*
 * Builds one music grid cell: a square album-art area at the top, with a stroked overlay view over
 * it, and a two-line title/subtitle label below. Art comes from a resource id, a file or a given
 * bitmap and is passed through MusicArtGenerator at the size of artBitmapRect. That rect only
 * exists after the first layout whose bounds changed, so art setters called before that just store
 * the source. When built to render on the UI thread, onLayout makes the art itself if the art view
 * holds no live bitmap. Art fades run on an ObjectAnimator whose end notifies the Listener, and
 * text fades run on a ValueAnimator.
 */
package com.garvivex.android.chameleon.widgets.views.music;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.BitmapDisplayView;
import com.garvivex.android.chameleon.views.widget.music.StrokedRadiusView;
import com.garvivex.android.utils.TextPaintUtils;

import java.io.File;

/**
 * Children are added in init as art, then overlay, then label, and FrameLayout draws them in that
 * order, so the overlay sits on top of the art.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class MusicItemGridView extends FrameLayout {

    // Not final, but they are turned into pixels only once, in the static block, so later changes
    // to these dip values do not change MAX_TEXT_SIZE or MIN_TEXT_SIZE.
    public static float MIN_TEXT_SIZE_DIP = 8;
    public static float MAX_TEXT_SIZE_DIP = 30;

    public static final int FADING_EDGE_LENGTH_DIP = 40;
    public static final int HORIZONTAL_TEXT_PADDING_DIP = 5;

    public static final int FADING_EDGE_LENGTH;
    public static final int HORIZONTAL_TEXT_PADDING;

    public static float MAX_TEXT_SIZE;
    public static float MIN_TEXT_SIZE;

    static {
        // Runs once, when the class is first loaded.
        FADING_EDGE_LENGTH = ChameleonActivity.convertFromDipToPixels(FADING_EDGE_LENGTH_DIP);
        HORIZONTAL_TEXT_PADDING = ChameleonActivity.convertFromDipToPixels(HORIZONTAL_TEXT_PADDING_DIP);

        MAX_TEXT_SIZE = ChameleonActivity.convertTextSizeFromDipToPixels(MAX_TEXT_SIZE_DIP);
        MIN_TEXT_SIZE = ChameleonActivity.convertTextSizeFromDipToPixels(MIN_TEXT_SIZE_DIP);
    }

    // A fixed 19-character sample whose measured width sets the label font size, so the size
    // depends on the view width and not on the actual title.
    private static final String TESTER_TEXT = "xxxxxxxxxxxxxxxxxxx";
    // Pixels taken off the text size on each pass of the shrink loop in
    // TitleSubtitleView.onLayout.
    private static final float TEXT_ADJUSTMENT_INCREMENTS = 0.5f;

    private BitmapDisplayView artBitmapView;
    private StrokedRadiusView radiusView;
    private TitleSubtitleView textView;
    // Square (0, 0, width, width) set by onLayout; it stays null until the first layout with
    // changed bounds.
    private Rect artBitmapRect;

    // Zero means none; onLayout only renders a resource when the id is greater than zero.
    private int sourceArtBitmapResourceId = 0;
    private File sourceArtBitmapFile = null;
    private boolean renderOnUI = false;

    // Vertical gap between the art square and the top of the label.
    private int labelPadding = 0;

    private String itemTitle = "";
    private String itemSubtitle = "";

    private Listener listener = null;

    public MusicItemGridView(Context context) {
        super(context);
        init();
    }

    public MusicItemGridView(Context context, boolean renderArtOnUiThread) {
        super(context);
        renderOnUI = renderArtOnUiThread;
        init();
    }

    public void setListener(Listener value) {
        listener = value;
    }

    private void dispatchOnRequestBitmap() {
        if (listener != null) {
            listener.onRequestBitmap(this);
        }
    }

    private void dispatchOnBitmapRendered() {
        if (listener != null) {
            listener.onBitmapRendered(this);
        }
    }

    // The art view starts at alpha 0, so no art shows until a fade runs or onLayout sets alpha to
    // 1.
    private void init() {
        artBitmapView = new BitmapDisplayView(getContext());
        artBitmapView.fill_canvas = true;
        artBitmapView.setAlpha(0);

        addView(artBitmapView);

        radiusView = new StrokedRadiusView(getContext());
        addView(radiusView);

        textView = new TitleSubtitleView(getContext());
        addView(textView);

        // Fades the art view's alpha from 0 to 1 over 500 ms; the listener below reports the end
        // to the Listener.
        bitmapAnimator = ObjectAnimator.ofFloat(artBitmapView, "alpha", 0f, 1f);
        bitmapAnimator.setInterpolator(new DecelerateInterpolator());
        bitmapAnimator.setDuration(500);
        bitmapAnimator.addListener(bitmapAnimatorListener);

        // Has no values until fadeInText or fadeOutText sets them before each start.
        textAnimator = new ValueAnimator();
        textAnimator.setInterpolator(new DecelerateInterpolator());
        textAnimator.setDuration(150);
        textAnimator.addUpdateListener(textAnimatorUpdateListener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // Children are only placed again when the frame's bounds change. For example, with width
        // 200 and labelPadding 10, the art spans y 0 to 200 and the label starts at y 210.
        if (changed) {

            // Stored in a field, so the width of the last changed layout stays available to the
            // rest of the class.
            width = (right - left);
            final int height = (bottom - top);

            int t = 0;
            int b = width;

            int offset = (int) Math.floor(0.5f * (height - width - labelPadding));

            if (artBitmapView != null) {

                radiusView.layout(0, t, width, b);
                artBitmapView.layout(0, t, width, b);

                artBitmapRect = new Rect(0, t, width, b);

                // A positive resource id wins over a file when both are set. Art made here is
                // shown at full alpha at once, with no fade and no onBitmapRendered call.
                if (sourceArtBitmapResourceId > 0 && renderOnUI && needsBitmap()) {

                    Bitmap sourceArtBitmap = com.garvivex.android.chameleon.Resources.getBitmap(sourceArtBitmapResourceId);

                    //generate new bitmap and set as source
                    Bitmap artBitmap = MusicArtGenerator.generateAlbumArt(sourceArtBitmapResourceId, sourceArtBitmap, false, artBitmapRect);
                    artBitmapView.setBitmap(artBitmap);
                    artBitmapView.setAlpha(1.f);


                } else if (sourceArtBitmapFile != null && renderOnUI && needsBitmap()) {

                    // decodeFile returns null if the file can't be decoded; the art view is then
                    // left unchanged.
                    Bitmap sourceArtBitmap = BitmapFactory.decodeFile(sourceArtBitmapFile.getAbsolutePath());
                    if (sourceArtBitmap != null) {
                        Bitmap artBitmap = MusicArtGenerator.generateAlbumArt(sourceArtBitmap, false, artBitmapRect);
                        artBitmapView.setBitmap(artBitmap);
                        artBitmapView.setAlpha(1.f);
                    }

                }

                t = t + width + labelPadding;
                b = bottom;

                textView.layout(0, t, width, b);

            }
        }
    }

    public String getTitle() {
        return itemTitle;
    }

    public String getSubtitle() {
        return itemSubtitle;
    }

    public int getArtResourceId() {
        return sourceArtBitmapResourceId;
    }

    public File getArtFile() {
        return sourceArtBitmapFile;
    }

    public Bitmap getArtBitmap() {
        return artBitmapView.getBitmap();
    }

    public Rect getArtBitmapRect() {
        return artBitmapRect;
    }

    // Null text becomes "" and all text is stored in upper case. The id is only stored. With
    // renderOnUI, the art is made in onLayout, and only on a layout whose bounds changed.
    public void setDetails(String title, String subtitle, int artResourceId) {

        if (subtitle == null) {
            subtitle = "";
        }
        if (title == null) {
            title = "";
        }

        itemTitle = title.toUpperCase();
        itemSubtitle = subtitle.toUpperCase();

        textView.setTitle(itemTitle);
        textView.setSubtitle(itemSubtitle);

        trimText();

        sourceArtBitmapResourceId = artResourceId;
        if (renderOnUI) {
            invalidate();
        }
    }

    // Does not reset the resource id, so a positive id set earlier still wins over this file in
    // onLayout.
    public void setDetails(String title, String subtitle, File artFile) {

        if (subtitle == null) {
            subtitle = "";
        }
        if (title == null) {
            title = "";
        }

        itemTitle = title.toUpperCase();
        itemSubtitle = subtitle.toUpperCase();

        textView.setTitle(itemTitle);
        textView.setSubtitle(itemSubtitle);

        trimText();

        sourceArtBitmapFile = artFile;
        if (renderOnUI) {
            invalidate();
        }
    }

    public void setArtResourceId(int resourceId) {
        setArtResourceId(resourceId, true);
    }

    public void setArtFile(File file) {
        setArtFile(file, true);
    }

    public void setTitle(String value) {
        itemTitle = (value == null ? "" : value).toUpperCase();
        textView.setTitle(itemTitle);
        trimText();
    }

    public void setSubtitle(String value) {
        itemSubtitle = (value == null ? "" : value).toUpperCase();
        textView.setSubtitle(itemSubtitle);
        trimText();
    }

    // Does nothing if the id is the same, even if the current bitmap was recycled. Before the
    // first layout it only stores the id. With animate set to false, the bitmap is swapped without
    // changing alpha or notifying the listener.
    public void setArtResourceId(int resourceId, boolean animate) {

        if (sourceArtBitmapResourceId != resourceId) {

            sourceArtBitmapResourceId = resourceId;

            if (artBitmapRect != null && !artBitmapRect.isEmpty()) {

                Bitmap sourceBitmap = com.garvivex.android.chameleon.Resources.getBitmap(resourceId);
                Bitmap artBitmap = MusicArtGenerator.generateAlbumArt(sourceArtBitmapResourceId, sourceBitmap, false, artBitmapRect);

                if (animate) {
                    setArtBitmap(artBitmap);
                } else {
                    artBitmapView.setBitmap(artBitmap);
                }
            }
        }

    }

    // Files are compared by reference, so an equal but separate File object still counts as a
    // change. Null is ignored, so this method can't clear the file.
    public void setArtFile(File file, boolean animate) {
        if (sourceArtBitmapFile != file && file != null) {
            sourceArtBitmapFile = file;
            if (artBitmapRect != null && !artBitmapRect.isEmpty()) {
                Bitmap sourceBitmap = BitmapFactory.decodeFile(sourceArtBitmapFile.getAbsolutePath());
                if (sourceBitmap != null) {
                    Bitmap artBitmap = MusicArtGenerator.generateAlbumArt(sourceBitmap, false, artBitmapRect);
                    if (animate) {
                        setArtBitmap(artBitmap);
                    } else {
                        artBitmapView.setBitmap(artBitmap);
                    }
                }
            }
        }
    }

    // Renders the given bitmap at the current artBitmapRect, with no fade, no alpha change and no
    // listener call.
    public void setArtSourceBitmap(Bitmap value) {

        artBitmapView.setBitmap(
            MusicArtGenerator.generateAlbumArt(value, false, artBitmapRect)
        );

    }

    // Sets alpha to 0 first so the 500 ms fade always starts from invisible; the Listener is told
    // when the fade ends.
    public void setArtBitmap(Bitmap value) {
        artBitmapView.setBitmap(value);
        artBitmapView.setAlpha(0.f);
        bitmapAnimator.start();
    }

    // Only asks for layout when the value changes.
    public void setLabelPadding(int value) {
        if (labelPadding != value) {
            labelPadding = value;
            requestLayout();
        }
    }

    private void trimText() {
    }

    private Animator.AnimatorListener bitmapAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        // On Android, cancelling a running animator also reaches onAnimationEnd, so a cancel still
        // sends onBitmapRendered.
        @Override
        public void onAnimationEnd(Animator animator) {
            dispatchOnBitmapRendered();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    // True when the art view holds no bitmap or a recycled one; false if the art view is null.
    public boolean needsBitmap() {

        Boolean needsBitmap = false;

        if (artBitmapView != null) {
            Bitmap bitmap = artBitmapView.getBitmap();
            needsBitmap = bitmap == null || bitmap.isRecycled();
        }

        return needsBitmap;
    }

    // Sets alpha at once without cancelling bitmapAnimator, so a running art fade keeps writing
    // alpha after this.
    public void hideArt() {
        artBitmapView.setAlpha(0);
        radiusView.setAlpha(0);
    }

    public void showArt() {
        artBitmapView.setAlpha(1);
        radiusView.setAlpha(1);
    }

    public void hideText() {
        textView.setAlpha(0);
    }

    public void showText() {
        textView.setAlpha(1);
    }

    private ValueAnimator textAnimator;

    int width = 0;

    // Writes each animated value straight to the label's alpha.
    private ValueAnimator.AnimatorUpdateListener textAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float) animation.getAnimatedValue();

            textView.setAlpha(value);

        }
    };

    // Cancelling first stops a running fade-out. The fade always restarts from 0, so a label at
    // alpha 0.6 drops to 0 and then rises over 150 ms. Nothing runs if alpha is already 1.
    public void fadeInText() {
        textAnimator.cancel();
        if (textView.getAlpha() != 1) {
            textAnimator.setFloatValues(0, 1);
            textAnimator.start();
        }
    }

    // Mirrors fadeInText: it always restarts from 1 and skips when alpha is already 0.
    public void fadeOutText() {
        textAnimator.cancel();
        if (textView.getAlpha() != 0) {
            textAnimator.setFloatValues(1, 0);
            textAnimator.start();
        }
    }

    private ObjectAnimator bitmapAnimator;

    // Readies the cell for new content: it clears the text and the bitmap, makes both views fully
    // opaque and drops the listener. The stored resource id and file are kept, so setting the same
    // id again afterwards does nothing.
    public void resetUI() {
        if (bitmapAnimator != null) {
            bitmapAnimator.cancel();
        }

        if (textAnimator != null) {
            textAnimator.cancel();
        }

        itemTitle = "";
        textView.setTitle(itemTitle);

        itemSubtitle = "";
        textView.setSubtitle(itemSubtitle);

        textView.setAlpha(1);
        artBitmapView.setAlpha(1);
        artBitmapView.clearBitmap();

        listener = null;
    }

    // bitmapAnimator is null afterwards, so setArtBitmap and the animated art setters must not be
    // called after destroy.
    public void destroy() {

        this.removeAllViews();

        if (artBitmapView != null) {
            artBitmapView.destroy();
        }

        if (bitmapAnimator != null) {
            bitmapAnimator.cancel();
            bitmapAnimator.removeAllListeners();
            bitmapAnimator.removeAllUpdateListeners();
            bitmapAnimator = null;
        }

        listener = null;
    }

    // onBitmapRendered fires when the art fade animator ends.
    public interface Listener {
        public void onBitmapRendered(MusicItemGridView source);
        public void onRequestBitmap(MusicItemGridView source);
    }

    // Draws the title and subtitle centred. A line wider than the view is drawn from the left edge
    // instead, and its right end is faded out with a DST_IN gradient mask.
    public static class TitleSubtitleView extends View {

        /**
         * DST_IN keeps what is already drawn only where the source has alpha, scaled by that
         * alpha.
         */
        private PorterDuffXfermode mode;

        private Paint maskPaint;
        private Paint solidPaint;
        private Paint titleTextPaint;
        private Paint subtitleTextPaint;

        /**
         * Placeholders shown until setTitle or setSubtitle is called.
         */
        private String title = "TITLE";
        private String subtitle = "SUBTITLE";
        private int labelPadding = 0;

        /**
         * Bounds of the offscreen layers. Right and bottom are set in onLayout, so the rect is
         * empty before the first changed layout.
         */
        private RectF saveRect;

        public TitleSubtitleView(Context context) {
            super(context);
            init();
        }

        private void init() {

            saveRect = new RectF();

            mode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            solidPaint = new Paint();
            solidPaint.setColor(0xFFFFFFFF);

            titleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            titleTextPaint.setTypeface(com.garvivex.android.chameleon.Typefaces.get("roboto/roboto-regular.ttf", getContext()));
            titleTextPaint.setColor(0xFFFFFFFF);
            titleTextPaint.setTextSize(MusicItemGridView.MAX_TEXT_SIZE);

            subtitleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            subtitleTextPaint.setTypeface(com.garvivex.android.chameleon.Typefaces.get("roboto/roboto-thin.ttf", getContext()));
            subtitleTextPaint.setColor(0xFFFFFFFF);
            subtitleTextPaint.setTextSize(MusicItemGridView.MAX_TEXT_SIZE);
            // 0x50 is 80 of 255, about 31% opacity for the subtitle.
            subtitleTextPaint.setAlpha(0x50);

        }

        @Override
        public void onDraw(Canvas canvas) {

            boolean clampTitle = false;
            boolean clampSubtitle = false;

            // Used both as the start for placing the subtitle and as the y that splits the title
            // mask band from the subtitle band.
            float line_space = TextPaintUtils.getLineHeight(titleTextPaint) - subtitleTextPaint.descent();

            //save initial layer
            canvas.saveLayer(saveRect, null, Canvas.ALL_SAVE_FLAG);

            float ty = TextPaintUtils.getAlignTop(titleTextPaint, 0);
            // Negative when the text is wider than the canvas. For example, with width 200 and
            // text 260 wide, tx is -30, so it is clamped to 0 and the line is marked for masking.
            float tx = (canvas.getWidth() - titleTextPaint.measureText(title)) * .5f;
            if (tx < 0) {
                clampTitle = true;
                tx = 0;
            }

            canvas.drawText(title, tx, ty, titleTextPaint);

            ty = line_space;
            ty = TextPaintUtils.getAlignTop(subtitleTextPaint, ty);
            tx = (canvas.getWidth() - subtitleTextPaint.measureText(subtitle)) * .5f;
            if (tx < 0) {
                clampSubtitle = true;
                tx = 0;
            }

            canvas.drawText(subtitle, tx, ty, subtitleTextPaint);

            //apply mask
            if (clampTitle || clampSubtitle) {

                // The mode is set while saving so this layer is merged through DST_IN on restore.
                // It is then cleared so the rects drawn inside paint normally and carry only the
                // gradient's alpha.
                maskPaint.setXfermode(mode);
                canvas.saveLayer(saveRect, maskPaint, Canvas.ALL_SAVE_FLAG);
                maskPaint.setXfermode(null);
                // A band drawn with the gradient fades its line out. With width 200, alpha is full
                // up to x 150 and reaches zero at x 190. Opaque solidPaint keeps an unclamped line
                // whole.
                canvas.drawRect(0, 0, canvas.getWidth(), line_space, clampTitle ? maskPaint : solidPaint);
                canvas.drawRect(0, line_space, canvas.getWidth(), canvas.getHeight(), clampSubtitle ? maskPaint : solidPaint); // remaining area
                canvas.restore();
            }

            //restore
            canvas.restore();
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {

            // The shrink loop starts from the current size, so the text only ever gets smaller; a
            // later, wider layout does not grow it again. The loop stops when the sample fits
            // within the width minus twice labelPadding, or at the first size at or below
            // MIN_TEXT_SIZE, which can be up to 0.5 px under it.
            if (changed) {

                final int height = (bottom - top);
                final int width = (right - left);

                saveRect.right = width;
                saveRect.bottom = height;


                float current_size = titleTextPaint.measureText(TESTER_TEXT);
                float desired_size = titleTextPaint.getTextSize();

                while (current_size > (width - labelPadding * 2)) {

                    desired_size -= TEXT_ADJUSTMENT_INCREMENTS;

                    // Both paints share one size so the two lines stay in proportion.
                    titleTextPaint.setTextSize(desired_size);
                    subtitleTextPaint.setTextSize(desired_size);

                    current_size = titleTextPaint.measureText(TESTER_TEXT);
                    if (desired_size <= MIN_TEXT_SIZE) {
                        break;
                    }
                }

                //apply gradient
                int[] colors = new int[4];
                // Under DST_IN only alpha matters: opaque from 0 to 0.75 of the width, fading to
                // clear by 0.95. The gradient runs along x only.
                colors[0] = 0xFF000000;
                colors[1] = 0xFF000000;
                colors[2] = 0x00000000;
                colors[3] = 0x00000000;

                float[] positions = new float[4];
                positions[0] = 0.0f;
                positions[1] = 0.75f;
                positions[2] = 0.95f;
                positions[3] = 1.0f;


                LinearGradient shader = new LinearGradient(0, 0, width, 0, colors, positions, Shader.TileMode.CLAMP);

                maskPaint.setShader(shader);

            }
        }

        /**
         * Only redraws. The font size does not depend on the title, so no new layout is needed.
         */
        public void setTitle(String title) {
            this.title = title;
            invalidate();
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            invalidate();
        }

        public void destroy() {

        }

    }
}
