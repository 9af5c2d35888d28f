/*
 * Draws a bold title line and a faint subtitle line at one shared text size. When either line is
 * wider than the view, that line's band fades out towards the right edge. onLayout sets the layer
 * bounds, shrinks both paints until a fixed sample string fits, and builds the horizontal gradient
 * on maskPaint. onDraw draws both lines into an offscreen layer. When a line overflows, it
 * composites a DST_IN mask layer over the text: the gradient over each overflowing band and an
 * opaque rectangle over the other.
 */
package com.garvivex.android.chameleon.views.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.utils.TextPaintUtils;

/**
 * Displays a title and a subtitle. When a line is wider than the view, it is
 * faded out towards the right edge with a gradient mask.
 */
public class TitleSubtitleView extends View {

	/**
	 * Sample string measured in onLayout instead of the real title, so the chosen size does not
	 * depend on the current text.
	 */
	private static final String TESTER_TEXT = "xxxxxxxxxxxxxxxxxxx";
	public static final int HORIZONTAL_TEXT_PADDING_DIP = 5;
	/**
	 * Pixels removed from the text size on each pass of the fitting loop in onLayout.
	 */
	private static final float TEXT_ADJUSTMENT_INCREMENTS = 0.5f;

	private String title = "TITLE";
	private String subtitle = "SUBTITLE";

	private Paint titleTextPaint;
	private Paint subtitleTextPaint;
	private Paint maskPaint;
	private Paint solidPaint;
	private PorterDuffXfermode mode;
	private RectF saveRect;
	/**
	 * Raw pixels, not dip, kept clear on each side when fitting the sample string.
	 */
	private int labelPadding = 15;

	public static float MAX_TEXT_SIZE_DIP = 28;
	public static float MIN_TEXT_SIZE_DIP = 14;

	public static final int FADING_EDGE_LENGTH_DIP = 20;

	/**
	 * Converted to pixels once, when the class is initialised.
	 */
	public static final int FADING_EDGE_LENGTH = ChameleonActivity
			.convertFromDipToPixels(FADING_EDGE_LENGTH_DIP);
	public static final int HORIZONTAL_TEXT_PADDING = ChameleonActivity
			.convertFromDipToPixels(HORIZONTAL_TEXT_PADDING_DIP);

	/**
	 * Starting size for both paints in init and at the start of every fitting pass in onLayout.
	 */
	public static float MAX_TEXT_SIZE = ChameleonActivity
			.convertTextSizeFromDipToPixels(MAX_TEXT_SIZE_DIP);
	public static float MIN_TEXT_SIZE = ChameleonActivity
			.convertTextSizeFromDipToPixels(MIN_TEXT_SIZE_DIP);

	public TitleSubtitleView(Context context) {
		super(context);
		init();
	}

	private void init() {
		saveRect = new RectF();
		// DST_IN keeps the destination scaled by the source alpha: opaque source keeps the text,
		// transparent source erases it.
		mode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		solidPaint = new Paint();
		// Only alpha matters under DST_IN, so this fully opaque paint leaves a band that does not
		// overflow untouched.
		solidPaint.setColor(0xffffffff);

		titleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titleTextPaint.setTypeface(Typefaces.get("roboto/roboto-bold.ttf",
				getContext()));
		titleTextPaint.setColor(0xffffffff);
		titleTextPaint.setTextSize(MAX_TEXT_SIZE);

		subtitleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		subtitleTextPaint.setTypeface(Typefaces.get("roboto/roboto-regular.ttf",
				getContext()));
		subtitleTextPaint.setColor(0xffffffff);
		subtitleTextPaint.setTextSize(MAX_TEXT_SIZE);
		// Alpha 80 of 255 makes the subtitle much fainter than the title.
		subtitleTextPaint.setAlpha(80);

	}

	@Override
	public void onDraw(Canvas canvas) {

		// Top of the subtitle line, which is also the boundary between the two mask rectangles
		// below.
		float subtitleYOffset = TextPaintUtils.getLineHeight(titleTextPaint)
				- subtitleTextPaint.descent();

		// Offscreen layer so the mask later erases only this view's text, not what lies behind the
		// view; saveRect is sized in onLayout.
		canvas.saveLayer(saveRect, null, Canvas.ALL_SAVE_FLAG);

		float x = 0;
		float y = 0;

		// The baseline comes from TextPaintUtils.getAlignTop rather than from y itself.
		y = TextPaintUtils.getAlignTop(titleTextPaint, y);

		boolean titleOverflow = false;
		// Overflow is judged against the canvas width; the text is still drawn from x = 0 and cut
		// off at the edge.
		float fw = titleTextPaint.measureText(title);
		if (fw > canvas.getWidth())
			titleOverflow = true;

		canvas.drawText(title, x, y, titleTextPaint);

		x = 0;
		y = subtitleYOffset;

		y = TextPaintUtils.getAlignTop(subtitleTextPaint, y);

		boolean subtitleOverflow = false;
		fw = subtitleTextPaint.measureText(subtitle);
		if (fw > canvas.getWidth())
			subtitleOverflow = true;

		canvas.drawText(subtitle, x, y, subtitleTextPaint);

		if (titleOverflow || subtitleOverflow) {
			// The xfermode is on maskPaint only while this layer is created, so the whole layer
			// composites with DST_IN when restored. It is cleared so the rectangles below paint
			// normally inside it.
			maskPaint.setXfermode(mode);
			canvas.saveLayer(saveRect, maskPaint, Canvas.ALL_SAVE_FLAG);
			maskPaint.setXfermode(null);

			// Title band: gradient if the title overflows, else solid so the title stays fully
			// visible.
			canvas.drawRect(0, 0, canvas.getWidth(), subtitleYOffset,
					(titleOverflow ? maskPaint : solidPaint));
			canvas.drawRect(0, subtitleYOffset, canvas.getWidth(),
					canvas.getHeight(), (subtitleOverflow ? maskPaint
							: solidPaint));
			// Restoring the mask layer applies DST_IN to the text layer; the outer restore then
			// puts the result on screen, so the saves and restores must stay paired.
			canvas.restore();
		}

		canvas.restore();
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Size and shader are recomputed only when the bounds change.
		if (changed) {
			int h = bottom - top;
			int w = right - left;

			saveRect.right = w;
			saveRect.bottom = h;

			/**
			 * Try to dynamically size text that it fits within the width of the
			 * label view. Try going through iteratively.
			 */
			titleTextPaint.setTextSize(MAX_TEXT_SIZE);
			// Both paints get the same size, but only the title paint is measured.
			subtitleTextPaint.setTextSize(MAX_TEXT_SIZE);

			float measured = titleTextPaint.measureText(TESTER_TEXT);
			float current_size = titleTextPaint.getTextSize();

			/**
			 * While the measured text width is larger than the padded width of
			 * the container, step the text size down until it fits or the
			 * minimum text size is reached.
			 */
			while (measured > w - (labelPadding * 2)) {
				// Example: a 200 px wide view allows 170 px. If the sample measures 190 px, the
				// size steps down by 0.5 px until it measures 170 px or less.
				current_size -= TEXT_ADJUSTMENT_INCREMENTS;
				titleTextPaint.setTextSize(current_size);
				subtitleTextPaint.setTextSize(current_size);
				measured = titleTextPaint.measureText(TESTER_TEXT);
				// Checked after the new size is set, so the loop stops at or just below
				// MIN_TEXT_SIZE even if the sample still does not fit.
				if (current_size <= MIN_TEXT_SIZE) {
					break;
				}
			}

			int[] gradient_colors = { 0xff000000, 0xff000000, 0x00000000,
					0x00000000 };
			// Opaque to 75% of the width, fading to transparent by 95%. Example: at w = 400, text
			// is fully visible to x = 300 and gone from x = 380.
			float[] gradient_positions = { 0.00f, 0.75f, 0.95f, 1.00f };

			// The gradient spans 0..w in pixels, so it must be rebuilt whenever the width changes.
			Shader shader = new LinearGradient(0, 0, w, 0, gradient_colors,
					gradient_positions, Shader.TileMode.CLAMP);
			maskPaint.setShader(shader);
		}
	}

	/**
	 * Only redraws; the text size is not refitted for the new string.
	 */
	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		invalidate();
	}

	/**
	 * Reapplies the two typefaces to the existing paints and redraws; sizes are unchanged.
	 */
	public void updateFontByTheme() {
		titleTextPaint.setTypeface(Typefaces.get(
				"roboto/roboto-bold.ttf",
				getContext()));
		subtitleTextPaint.setTypeface(Typefaces.get(
				"roboto/roboto-regular.ttf",
				getContext()));
		invalidate();
	}

	public void destroy() {
		
	}
}
