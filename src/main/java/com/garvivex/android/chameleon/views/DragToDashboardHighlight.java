/*
 * Shows a "drag item here" banner: a radial gradient spreading down from the top middle of the
 * view, with a white circled plus sign and a text label centred at mid-height. A ValueAnimator
 * drives scale_factor.y between 0 and 1. onDraw scales the gradient by that value and sets the
 * alpha of the icon and label from it, so one number both grows and fades the whole banner.
 * showHighlight starts the animation toward shown or hidden, onLayout rebuilds the gradient for
 * the new size, and destroy cancels the animator.
 */
package com.garvivex.android.chameleon.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velretia.R;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.drawer.TabbedHeader;
import com.garvivex.android.utils.TextPaintUtils;

/**
 * <p>A view to dispay the "Drag item here" UI element</p>
 * Contains an animating radial gradient.
 * 
 *
 */
public class DragToDashboardHighlight extends View {
	
	/**
	 * Duration of animation for the radial gradient
	 */
	public static final long HIGHLIGHT_FADE_DURATION = 400L;

	private String label = null;
	
	private Paint highlight_paint;
	private Paint text_paint;
	private Paint circ_paint;
	
	/**
	 * Used to animate the gradient
	 */
	private ValueAnimator highlight_animator;
	
	/**
	 * x is the horizontal stretch of the gradient, fixed at layout; y is the animated value, 0
	 * hidden and 1 fully shown. Both start at 0, so nothing is visible before showHighlight(true).
	 */
	protected PointF scale_factor;
	/**
	 * -1 means not yet measured; onDraw measures the label once and then reuses that width.
	 */
	private int measured_text_width = -1;
	/**
	 * Pivot for the gradient's scaling, the horizontal middle of the top edge.
	 */
	protected PointF center_point;
	
	public DragToDashboardHighlight(Context context) {
		super(context);
		
		init();
	}
	
	public DragToDashboardHighlight(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public DragToDashboardHighlight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	/**
	 * Cancel the animator and remove the listeners
	 */
	public void destroy() {
		// Listeners are removed so the animator keeps no reference to this view. The animator is
		// then null, so showHighlight must not be called afterwards.
		if(highlight_animator != null) {
			highlight_animator.cancel();
			highlight_animator.removeAllListeners();
			highlight_animator.removeAllUpdateListeners();
			highlight_animator = null;
		}
	}
	
	/**
	 * Init the view
	 */
	private void init() {
		highlight_paint = new Paint(Paint.DITHER_FLAG);
		scale_factor = new PointF();
		center_point = new PointF();
		
		//We use a value animator to gradually fade the gradient on or off depending on the direction
		highlight_animator = new ValueAnimator();
		highlight_animator.setInterpolator(new DecelerateInterpolator());
		highlight_animator.setDuration(DragToDashboardHighlight.HIGHLIGHT_FADE_DURATION);
		highlight_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame stores the value and invalidates, so onDraw repaints at the new scale
				// and alpha.
				float value = (Float) animation.getAnimatedValue();
				scale_factor.y = value;
				invalidate();
			}
			
		});

	}
	
	/**
	 * Rebuilds the gradient; only called from onLayout
	 */
	private void updatePaint() {
		float front_y = getHeight();
		float front_x = getWidth();

		// Example: a 400x200 view gives 400/200 * 0.65 = 1.3, so at full show the gradient of
		// radius 200 spreads 260 pixels sideways but only 200 downward.
		scale_factor.x = ((front_x / front_y) * .65f);

		center_point.x = getWidth() * 0.5f;
		center_point.y = 0f;
		
		// Alpha falls from the first colour to a zero-alpha copy by 80% of the radius and stays
		// transparent out to the edge.
		int colors[] = {0x8833B5E5, 0x4433B5E5, 0x33B5E5, 0x33B5E5 };
		float stops[] = {0f, .4f, .8f, 1f };
		// The radius is the view height, so at scale 1 the gradient reaches the bottom edge
		// straight below its centre.
		RadialGradient theme_grad = new RadialGradient(center_point.x , center_point.y, front_y, colors, stops, Shader.TileMode.CLAMP);	
		highlight_paint.setShader(theme_grad);
	}
	
	/**
	 * Set the "highlighted" state, which determined the show/hide state animation of the view
	 */
	public void showHighlight(boolean value) {
		// Cancelling first lets the new run start from the current scale_factor.y, so a show
		// interrupted at 0.5 fades out from 0.5 instead of jumping.
		highlight_animator.cancel();
		
		if(value) {
			highlight_animator.setFloatValues(scale_factor.y, 1f);
		}
		else {
			highlight_animator.setFloatValues(scale_factor.y, 0f);
		}
		
		highlight_animator.start();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		updatePaint();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		if(label == null) {
			label = getContext().getResources().getString(R.string.dashboard_drag_item_to_label);
		}
		
		int w = getWidth();
		int half_w =  (w / 2);

		int h = getHeight();
		float half_h = h * 0.5f;
		int half_th = (int) (TabbedHeader.TEXT_SIZE / 2);
		int icon_padding = ChameleonActivity.convertFromDipToPixels(8);
		
		canvas.save();
		// Scaling about the top-middle pivot grows the gradient downward and outward from there;
		// with y at 0 the rectangle collapses to nothing.
		canvas.scale((scale_factor.x  * scale_factor.y), scale_factor.y, center_point.x, center_point.y);
		canvas.drawRect(0, 0, w, getHeight(), highlight_paint);
		canvas.restore();
		
		if(text_paint == null) {
			text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			text_paint.setColor(0xFFFFFFFF);
			text_paint.setTextSize(TabbedHeader.TEXT_SIZE);
			text_paint.setTypeface(Typefaces.get("roboto/roboto-bold.ttf", getContext()));
		}
		
		// Measured only once, so the label width stays fixed after the first draw.
		if(measured_text_width == -1)
			measured_text_width = (int) text_paint.measureText(label);

		// The label and icon follow the gradient's progress: y of 0.5 gives alpha 127.
		text_paint.setAlpha((int)(255f*scale_factor.y));
		
		// Puts the icon centre at half_w - measured_text_width / 2 and shifts the text right by
		// the icon radius plus padding. For example, width 400 and text width 100 put the icon
		// centre at 150 and the text start at 150 + half_th + icon_padding.
		float text_x = half_w + half_th + icon_padding - (measured_text_width / 2);
		float text_y = TextPaintUtils.getAlignCenter(text_paint, half_h);
		
		float text_a = text_paint.ascent();
		
		if(circ_paint == null) {
			circ_paint = new Paint(Paint.ANTI_ALIAS_FLAG);	
			circ_paint.setColor(0xFFFFFFFF);
		}
		circ_paint.setAlpha((int)(255f*scale_factor.y));
		
		Path circ = new Path();
		float circ_center_x = text_x - half_th - icon_padding;
		float circ_center_y = half_h;
		
		
		int circ_width = ChameleonActivity.convertFromDipToPixels(2);
		int plus_width = circ_width;
		// Integer halving: if 2 dp converts to an odd pixel count such as 3, each bar of the plus
		// is 2 pixels thick.
		int plus_width_half = (plus_width / 2);
		
		circ.setFillType(Path.FillType.EVEN_ODD);
		// Outer radius half_th and inner radius half_th minus 2 dp; the EVEN_ODD fill leaves only
		// the ring between them.
		circ.addCircle(circ_center_x, circ_center_y, half_th, Path.Direction.CW);
		circ.addCircle(circ_center_x, circ_center_y, half_th - circ_width, Path.Direction.CW);
		
		
		// Shortens each arm by 1 dp plus the ring and bar widths, which leaves a 3 dp gap between
		// each arm tip and the ring's inner edge.
		int icon_icon_reduction = ChameleonActivity.convertFromDipToPixels(1) + circ_width + plus_width;
		
		Path plus_sign = new Path();
		plus_sign.addRect(circ_center_x - plus_width_half, circ_center_y - (half_th-icon_icon_reduction), plus_width_half + circ_center_x, (half_th-icon_icon_reduction) + circ_center_y, Path.Direction.CW);
		plus_sign.addRect(circ_center_x - (half_th-icon_icon_reduction), circ_center_y - plus_width_half, (half_th-icon_icon_reduction) + circ_center_x, plus_width_half + circ_center_y, Path.Direction.CW);

		canvas.drawPath(circ, circ_paint);
		canvas.drawPath(plus_sign, circ_paint);
		
		canvas.drawText(label, text_x, text_y, text_paint);
	}
}
