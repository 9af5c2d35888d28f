/*
 * Builds one dashboard selector tile: a FrameLayout that stacks a wallpaper bitmap view under a
 * custom-drawn thumb view and fades the two with animators. The inner view draws either the
 * dashboard title with delete, edit-context and rename buttons, or a single plus button when no
 * dashboard is set. It hit-tests touches against rectangles it computes in onLayout and reports
 * clicks through its listener, and the outer layout forwards those clicks to its own listener with
 * itself as the argument. The static pixel sizes are read when the inner view builds its paints
 * and lays itself out, so they must be assigned before tiles are created. destroy nulls the
 * animators and child views, so it must be the last call on an instance.
 */
package com.garvivex.android.chameleon.views.dashboards;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.views.BitmapDisplayView;
import com.garvivex.android.utils.TextPaintUtils;

public class DashboardSelectorThumbLayout extends FrameLayout {

    /**
     * Opaque fill shown behind the children until transitionOut clears it to transparent;
     * transitionIn does not restore it.
     */
    public static final int BACKGROUND_COLOUR = 0xFF2F333C;

    private DashboardSelectorThumbView thumbView;
    private BitmapDisplayView wallpaperBackgroundView;
	private Dashboard dashboard;
	/**
	 * Drives the wallpaper and the thumb view together from one animated value, for transitionIn
	 * and transitionOut.
	 */
	private ValueAnimator alphaAnimator;
    /**
     * Fades only the thumb view, for transitionOutUI, and leaves the wallpaper as it is.
     */
    private ObjectAnimator viewAlphaAnimator;
    /**
     * Fades only the wallpaper, for fadeInBitmap.
     */
    private ObjectAnimator wallpaperAlphaAnimator;

    public static final long TRANSITION_IN_DURATION = 350L;
    public static final long TRANSITION_OUT_DURATION = 250L;

    public static final float TITLE_TEXT_SIZE_TABLET_DIP = 32f;
    public static final float TITLE_TEXT_SIZE_PHONE_DIP = 24f;
    /**
     * Runtime pixel size with no assignment in this class; the thumb view copies it into its title
     * paint in init, so a later change does not reach views that already exist.
     */
    public static float TITLE_TEXT_SIZE;

    public static final int BUTTON_SIZE_TABLET_DIP = 60;
    public static final int BUTTON_SIZE_PHONE_DIP = 40;
    /**
     * Side of every square button in pixels; it also sets the label padding, the title's upward
     * offset and the width reserved when the title is trimmed.
     */
    public static int BUTTON_SIZE;

    public static final float BUTTON_TEXT_SIZE_TABLET_DIP = 18f;
    public static final float BUTTON_TEXT_SIZE_PHONE_DIP = 14f;
    public static float BUTTON_TEXT_SIZE;

    public static final float DELETE_STROKE_WIDTH_TABLET_DIP = 5f;
    public static final float DELETE_STROKE_WIDTH_PHONE_DIP = 4f;
    /**
     * Copied into the stroke paint when a thumb view is constructed, and is zero if it was never
     * assigned.
     */
    public static float DELETE_STROKE_WIDTH;

    public static final float DELETE_STROKE_LENGTH_TABLET_DIP = 24f;
    public static final float DELETE_STROKE_LENGTH_PHONE_DIP = 18f;
    /**
     * Length of each cross arm along one axis; the plus arms are derived from it in onLayout.
     */
    public static float DELETE_STROKE_LENGTH;


    /**
     * Each callback receives the tile itself, so one listener can serve many tiles and find the
     * dashboard through getDashboard.
     */
    public static interface Listener{
    	public void onDashboardClicked(DashboardSelectorThumbLayout view);
    	public void onEditContextClicked(DashboardSelectorThumbLayout view);
    	public void onEditNameClicked(DashboardSelectorThumbLayout view);
        public void onDeleteClicked(DashboardSelectorThumbLayout view);
    }

	private Listener listener;
	/**
	 * A null listener is allowed; each dispatch method checks for it and then does nothing.
	 */
	public void setListener(Listener value){
		listener = value;
	}
	private void dispatchOnDeleteClicked(){
		if (listener != null){
			listener.onDeleteClicked(this);
		}
	}
	private void dispatchOnEditContextClicked(){
		if (listener != null){
			listener.onEditContextClicked(this);
		}
	}
	private void dispatchOnEditNameClicked(){
		if (listener != null){
			listener.onEditNameClicked(this);
		}
	}

    //-----------------------------------------
	// Constructors & Setup
	//-----------------------------------------
	
	public DashboardSelectorThumbLayout(Context context) {
		super(context);
		init();	
	}
	/**
	 * The wallpaper is added first so that it draws beneath the thumb view, and both start at
	 * alpha 0, so the tile shows only its background colour until transitionIn or fadeInBitmap
	 * runs.
	 */
	private void init(){

        this.setBackgroundColor(BACKGROUND_COLOUR);

        wallpaperBackgroundView = new BitmapDisplayView(getContext());
        wallpaperBackgroundView.fill_canvas = true;
        wallpaperBackgroundView.setAlpha(0f);
        this.addView(wallpaperBackgroundView);

        thumbView = new DashboardSelectorThumbView(getContext());
        thumbView.setListener(thumbViewListener);
        thumbView.setAlpha(0f);
        addView(thumbView);

		// Alpha animator
		alphaAnimator = new ValueAnimator();
		alphaAnimator.setInterpolator(new DecelerateInterpolator());
		// Copies one animated value to both children so that they fade in step.
		alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The value is a Float because transitionIn and transitionOut only ever call
				// setFloatValues on this animator.
				float alpha = (Float)animation.getAnimatedValue();
                wallpaperBackgroundView.setAlpha(alpha);
				thumbView.setAlpha(alpha);
			}
		});

        viewAlphaAnimator = new ObjectAnimator();
        viewAlphaAnimator.setTarget(thumbView);
        viewAlphaAnimator.setPropertyName("alpha");
        viewAlphaAnimator.setInterpolator(new DecelerateInterpolator());

        wallpaperAlphaAnimator = new ObjectAnimator();
        wallpaperAlphaAnimator.setTarget(wallpaperBackgroundView);
        wallpaperAlphaAnimator.setPropertyName("alpha");
        wallpaperAlphaAnimator.setInterpolator(new DecelerateInterpolator());
        // Only this animator keeps a fixed duration; the other two get theirs on each call.
        wallpaperAlphaAnimator.setDuration(TRANSITION_IN_DURATION);

	}

	
	//-----------------------------------------
	// Lifecycle
	//-----------------------------------------
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Both children are stretched over the whole tile, in coordinates relative to the tile's
		// own origin, which replaces FrameLayout's gravity and padding placement.
		int width = r - l;
		int height = b - t;
        wallpaperBackgroundView.layout(0,0,width,height);
		thumbView.layout(0, 0, width, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns the inner view's result, and that method returns false on every path.
		return thumbView.onTouchEvent(event);
	}
	
	public void setDashboard(Dashboard value){
		// Identity check that skips the inner view's redraw when the same dashboard is passed
		// again.
		if (dashboard != value){
			dashboard = value;
			thumbView.setDashboard(dashboard);
		}
	}
	
	public Dashboard getDashboard(){
		return dashboard;
	}
	
	public void allowDelete(boolean value){
		thumbView.allowDelete(value);
	}
	
	public void setBitmap(Bitmap bitmap){
		// A null bitmap is ignored and the previous bitmap stays; the view check guards calls made
		// after destroy.
		if (bitmap != null && wallpaperBackgroundView != null){
            wallpaperBackgroundView.setBitmap(bitmap);
		}
	}

    /**
     * Resets the wallpaper to alpha 0 and then animates it to 1 over TRANSITION_IN_DURATION. With
     * a single target value the animator starts from the current alpha, which is the 0 just set,
     * and cancelling first stops an earlier fade from continuing.
     */
    public void fadeInBitmap(Bitmap bitmap){
        if (bitmap != null){
            wallpaperBackgroundView.setAlpha(0f);
            wallpaperBackgroundView.setBitmap(bitmap);
            wallpaperAlphaAnimator.cancel();
            wallpaperAlphaAnimator.setFloatValues(1f);
            wallpaperAlphaAnimator.start();
        }
    }

	/**
	 * Returns how long the fade takes, or 0 when both children are shown at once, so callers can
	 * time follow-up work.
	 */
	public long transitionIn(boolean animate){
		alphaAnimator.cancel();
		if (animate){
			return transitionIn(TRANSITION_IN_DURATION);
		}else{
            wallpaperBackgroundView.setAlpha(1f);
            thumbView.setAlpha(1f);
            return 0L;
		}
	}

    public long transitionIn(long duration){
        alphaAnimator.cancel();
        // Starts from the thumb view's current alpha, so an interrupted fade-out at 0.4 continues
        // from 0.4 up to 1 rather than jumping back to 0.
        alphaAnimator.setFloatValues(thumbView.getAlpha(), 1f);
        alphaAnimator.setDuration(duration);
        alphaAnimator.start();
        // Returns the duration that was just set, e.g. 350 when called from transitionIn(true).
        long out = alphaAnimator.getDuration();
        return out;
    }

    /**
     * Clears the background first, so that only the fading children remain visible. Returns 250,
     * or -1 once destroy has nulled the animator or the thumb view.
     */
    public long transitionOut(){
        this.setBackgroundColor(0x00000000);
        long out = -1L;
        if (alphaAnimator != null && thumbView != null){
            alphaAnimator.cancel();
            alphaAnimator.setFloatValues(thumbView.getAlpha(), 0f);
            alphaAnimator.setDuration(TRANSITION_OUT_DURATION);
            alphaAnimator.start();
            out = alphaAnimator.getDuration();
        }
        return out;
    }

    /**
     * Fades only the thumb view to 0 after startDelay and leaves the wallpaper visible; the single
     * value means it fades from whatever alpha the view has.
     */
    public void transitionOutUI(long startDelay, long duration){
        viewAlphaAnimator.cancel();
        viewAlphaAnimator.setFloatValues(0f);
        viewAlphaAnimator.setStartDelay(startDelay);
        viewAlphaAnimator.setDuration(duration);
        viewAlphaAnimator.start();
    }
	
	public void cancelTouch(){
		thumbView.cancelTouch();
	}
	
	/**
	 * Each animator is cancelled before its listeners are removed, so no further update reaches
	 * the children, and then the children are destroyed and released.
	 */
	public void destroy(){		
		listener = null;
		dashboard = null;

        if (alphaAnimator != null){
            alphaAnimator.cancel();
            alphaAnimator.removeAllListeners();
            alphaAnimator.removeAllUpdateListeners();
            alphaAnimator = null;
        }

        if (viewAlphaAnimator != null){
            viewAlphaAnimator.cancel();
            viewAlphaAnimator.removeAllListeners();
            viewAlphaAnimator.removeAllUpdateListeners();
            viewAlphaAnimator = null;
        }

        if (wallpaperAlphaAnimator != null){
            wallpaperAlphaAnimator.cancel();
            wallpaperAlphaAnimator.removeAllListeners();
            wallpaperAlphaAnimator.removeAllUpdateListeners();
            wallpaperAlphaAnimator = null;
        }

        if (wallpaperBackgroundView != null){
            wallpaperBackgroundView.destroy();
            wallpaperBackgroundView = null;
        }

        if (thumbView != null){
		    thumbView.destroy();
            thumbView = null;
        }
	}
	


	/**
	 * Turns the inner view's argument-free callbacks into calls that pass this tile. A field
	 * initializer runs after super(context) and before init, so it is already set when init hands
	 * it to the thumb view.
	 */
	private DashboardSelectorThumbView.Listener thumbViewListener = new DashboardSelectorThumbView.Listener() {

		@Override
		public void onEditNameClicked() {
			dispatchOnEditNameClicked();
		}
		
		@Override
		public void onEditContextClicked() {
			dispatchOnEditContextClicked();
		}

		@Override
		public void onDeleteClicked() {
			dispatchOnDeleteClicked();
		}

		@Override
		public void onDashboardClicked() {
			dispatchOnDashboardClicked();
		}
	};


    private void dispatchOnDashboardClicked(){
        if (listener != null){
            listener.onDashboardClicked(this);
        }
    }
	
	
	//-----------------------------------------
	// Thumb View
	//-----------------------------------------
	
	public static class DashboardSelectorThumbView extends View{

		//-----------------------------------------
		// Listener
		//-----------------------------------------

		public static interface Listener{
			/**
			 * Callbacks carry no arguments; the owning tile adds itself before passing them on.
			 */
			public void onEditContextClicked();
			public void onEditNameClicked();
			public void onDeleteClicked();
            public void onDashboardClicked();
		}

		private Listener listener;
		public void setListener(Listener value){
			listener = value;
		}
		private void dispatchOnDeleteClicked(){
			if (listener != null){
				listener.onDeleteClicked();
			}
		}
		private void dispatchOnEditContextClicked(){
			if (listener != null){
				listener.onEditContextClicked();
			}
		}
		private void dispatchOnEditNameClicked(){
			if (listener != null){
				listener.onEditNameClicked();
			}
		}
        private void dispatchOnDashboardClicked(){
            if (listener != null){
                listener.onDashboardClicked();
            }
        }

        /**
         * Highlight flags, one per button; a true flag draws that button with selectedFillPaint.
         * All are cleared on ACTION_DOWN and by cancelTouch.
         */
        private boolean plusButtonOver = false;
        private boolean deleteButtonOver = false;
        private boolean editContextButtonOver = false;
        private boolean renameButtonOver = false;
        /**
         * Set by cancelTouch; the rest of the gesture is ignored until the next ACTION_DOWN clears
         * it.
         */
        private boolean touchCancelled = false;
        /**
         * The delete button is drawn and hit-tested only when this is true and a dashboard is set.
         */
        private boolean allowDelete = false;

        private String editContextLabel = "";
        private String renameLabel = "";

		private Dashboard dashboard;

        /**
         * Rebuilt from dashboard.label on every draw by trimTitleText, and also set by
         * setDashboard.
         */
        private String titleText = "";

        private Paint strokePaint;
        private Paint fillPaint;
        private Paint selectedFillPaint;
        private Paint titleTextPaint;
        private Paint buttonLabelPaint;

        /**
         * All the rectangles and paths are filled in onLayout, and only when the bounds change.
         */
        private Rect deleteButtonRect;
        private Path crossPath;

        private Rect editContextButtonRect;
        private Rect renameButtonRect;
        private Rect plusButtonRect;
        private Path plusPath;

		public DashboardSelectorThumbView(Context context) {
			super(context);
			init();
		}
		private void init(){

            // Labels are upper-cased once here; onLayout measures these exact strings to fit them.
            editContextLabel = Resources.getString(R.string.edit_context).toUpperCase();
            renameLabel = Resources.getString(R.string.rename).toUpperCase();

            deleteButtonRect = new Rect();
            editContextButtonRect = new Rect();
            renameButtonRect = new Rect();
            plusButtonRect = new Rect();

            fillPaint = new Paint();
            fillPaint.setColor(0xFF000000);
            // The alpha must be set after setColor, because setColor replaces the alpha too; 100
            // of 255 gives a translucent black.
            fillPaint.setAlpha(100);
            fillPaint.setStyle(Paint.Style.FILL);

            selectedFillPaint = new Paint();
            selectedFillPaint.setColor(0xFF33B5E5);
            selectedFillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(0xFFFFFFFF);
            strokePaint.setStyle(Paint.Style.STROKE);
            // The stroke width is fixed at construction from the static value.
            strokePaint.setStrokeWidth(DELETE_STROKE_WIDTH);

            titleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            titleTextPaint.setColor(0xFFFFFFFF);
            titleTextPaint.setTextSize(TITLE_TEXT_SIZE);
            titleTextPaint.setTypeface(Typefaces.get("roboto/roboto-bold.ttf", getContext()));

            buttonLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            buttonLabelPaint.setColor(0xFFFFFFFF);
            buttonLabelPaint.setTextSize(BUTTON_TEXT_SIZE);
            buttonLabelPaint.setTypeface(Typefaces.get("roboto/roboto-regular.ttf", getContext()));

            crossPath = new Path();
            plusPath = new Path();
		}

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // When the bounds are unchanged, the rectangles, the paths and the shrunken label size
            // from the last pass stay as they are.
            if (changed){
                int width = r - l;
                int height = b - t;

                // The delete button is a BUTTON_SIZE square in the top-right corner.
                deleteButtonRect.left = width - BUTTON_SIZE;
                deleteButtonRect.top = 0;
                deleteButtonRect.right = width;
                deleteButtonRect.bottom = BUTTON_SIZE;

                float contextLabelWidth = buttonLabelPaint.measureText(editContextLabel);
                float renameLabelWidth = buttonLabelPaint.measureText(renameLabel);
                float totalButtonsWidth = contextLabelWidth + renameLabelWidth;
                float popuplationEditContxtButtonWidth = contextLabelWidth / totalButtonsWidth;

                // The bottom row is split into halves, with edit-context on the left and rename
                // starting one pixel past the midpoint. Rect.contains excludes the right edge, so
                // for width 301 edit-context covers x 0 to 149, rename covers 151 to 300, and
                // column 150 is in neither.
                int editContxtButtonWidth = width / 2;

                editContextButtonRect.left = 0;
                editContextButtonRect.top = height - BUTTON_SIZE;
                editContextButtonRect.right = editContxtButtonWidth;
                editContextButtonRect.bottom = height;

                renameButtonRect.left = editContxtButtonWidth + 1;
                renameButtonRect.top = height - BUTTON_SIZE;
                renameButtonRect.right = width;
                renameButtonRect.bottom = height;

                boolean contxtLabelOk = false;
                boolean renameLabelOk = false;
                boolean done = false;
                boolean firstrun = true;
                // Margin each label must leave inside its button, e.g. 40 minus 18 gives 22
                // pixels.
                int btnPadding = Math.round(BUTTON_SIZE - DELETE_STROKE_LENGTH);
                // Resets to the full size, so each layout pass starts fresh rather than from the
                // size a previous pass shrank to.
                buttonLabelPaint.setTextSize(BUTTON_TEXT_SIZE);

                // shrink the label text until both labels fit their buttons
                while(done == false){
                    // Every pass after the first lowers the size by 0.5. Starting from 14, a label
                    // that never fits runs through 14, 13.5 and so on down to 10, then reaches
                    // 9.5, breaks, and is left at 9.5 even though it does not fit.
                    if (firstrun == false){
                        buttonLabelPaint.setTextSize(buttonLabelPaint.getTextSize() - 0.5f);
                        if (buttonLabelPaint.getTextSize() < 10){
                            break;
                        }
                    }
                    firstrun = false;

                    contextLabelWidth = buttonLabelPaint.measureText(editContextLabel);
                    if (contextLabelWidth < editContextButtonRect.width() - btnPadding){
                        // Once set, a flag stays true, so a label that fitted at a larger size is
                        // not measured against its button again.
                        contxtLabelOk = true;
                    }

                    renameLabelWidth = buttonLabelPaint.measureText(renameLabel);

                    if (renameLabelWidth < renameButtonRect.width() - btnPadding){
                        renameLabelOk = true;
                    }

                    if (contxtLabelOk && renameLabelOk){
                        done = true;
                    }
                }

                // The plus button is a BUTTON_SIZE square centred in the view.
                plusButtonRect.left = Math.round((width - BUTTON_SIZE) * 0.5f);
                plusButtonRect.top = Math.round((height - BUTTON_SIZE) * 0.5f);
                plusButtonRect.right = plusButtonRect.left + BUTTON_SIZE;
                plusButtonRect.bottom = plusButtonRect.top + BUTTON_SIZE;

                crossPath.rewind();

                // Inset that makes each cross arm span DELETE_STROKE_LENGTH on each axis. With a
                // button of 40 and a length of 18, pad is 11, so the first diagonal runs from
                // (left+11, 11) to (right-11, 29).
                float pad = (BUTTON_SIZE - DELETE_STROKE_LENGTH) * 0.5f;

                crossPath.moveTo(deleteButtonRect.left + pad, deleteButtonRect.top + pad);
                crossPath.lineTo(deleteButtonRect.right - pad, deleteButtonRect.bottom - pad);
                crossPath.moveTo(deleteButtonRect.right - pad, deleteButtonRect.top + pad);
                crossPath.lineTo(deleteButtonRect.left + pad, deleteButtonRect.bottom - pad);

                plusPath.rewind();

                // The plus arm length is the diagonal of a DELETE_STROKE_LENGTH square, so the
                // plus strokes are as long as the cross's diagonals. With 18 that is about 25.46;
                // pad becomes round(7.27) = 7, so each arm spans 26 pixels in a 40 button.
                float plucrosswidth = (float)Math.sqrt(2 * Math.pow(DELETE_STROKE_LENGTH, 2));
                pad = Math.round((BUTTON_SIZE - plucrosswidth) * 0.5f);
                float plucrosscenterx = Math.round(plusButtonRect.centerX());
                float plucrosscentery = Math.round(plusButtonRect.centerY());

                // The vertical stroke is drawn first, then the horizontal one, both through the
                // rounded centre.
                plusPath.moveTo(plucrosscenterx, plusButtonRect.top + pad);
                plusPath.lineTo(plucrosscenterx, plusButtonRect.bottom - pad);
                plusPath.moveTo(plusButtonRect.right - pad, plucrosscentery);
                plusPath.lineTo(plusButtonRect.left + pad, plucrosscentery);
            }
        }

		@Override
		public void onDraw(Canvas canvas) {
			// Two modes: a set dashboard gets its buttons and title, and an empty tile gets only
			// the plus button.
			if (dashboard != null){
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                if (allowDelete){
                    if (deleteButtonOver){
                        canvas.drawRect(deleteButtonRect, selectedFillPaint);
                    }else{
                        canvas.drawRect(deleteButtonRect, fillPaint);
                    }
                    // Each path and text is drawn twice, first in black offset by one pixel as a
                    // shadow and then in white in place. The translate is undone and the colour
                    // restored before the white pass, because the paints and the canvas are
                    // shared.
                    canvas.translate(1,1);
                    strokePaint.setColor(0xFF000000);
                    canvas.drawPath(crossPath, strokePaint);
                    canvas.translate(-1,-1);
                    strokePaint.setColor(0xFFFFFFFF);
                    canvas.drawPath(crossPath, strokePaint);
                }

                if (editContextButtonOver){
                    canvas.drawRect(editContextButtonRect, selectedFillPaint);
                }else{
                    canvas.drawRect(editContextButtonRect, fillPaint);
                }


                // The edit-context button starts at x 0, so centring needs no left offset, while
                // rename below adds its left edge. labelcy is computed once and reused, because
                // both buttons sit in the same row.
                float labelWidth = buttonLabelPaint.measureText(editContextLabel);
                float labelcx = (editContextButtonRect.width() - labelWidth) * 0.5f;
                float labelcy = editContextButtonRect.exactCenterY();
                // Passes the row's centre through TextPaintUtils.getAlignCenter, and the result is
                // used as the drawText baseline.
                labelcy = TextPaintUtils.getAlignCenter(buttonLabelPaint, labelcy);

                canvas.translate(1,1);
                buttonLabelPaint.setColor(0xFF000000);
                canvas.drawText(editContextLabel, labelcx, labelcy, buttonLabelPaint);
                canvas.translate(-1,-1);
                buttonLabelPaint.setColor(0xFFFFFFFF);
                canvas.drawText(editContextLabel, labelcx, labelcy, buttonLabelPaint);

                if (renameButtonOver){
                    canvas.drawRect(renameButtonRect, selectedFillPaint);
                }else{
                    canvas.drawRect(renameButtonRect, fillPaint);
                }

                labelWidth = buttonLabelPaint.measureText(renameLabel);
                labelcx = renameButtonRect.left + ((renameButtonRect.width() - labelWidth) * 0.5f);

                canvas.translate(1,1);
                buttonLabelPaint.setColor(0xFF000000);
                canvas.drawText(renameLabel, labelcx, labelcy, buttonLabelPaint);
                canvas.translate(-1,-1);
                buttonLabelPaint.setColor(0xFFFFFFFF);
                canvas.drawText(renameLabel, labelcx, labelcy, buttonLabelPaint);

                // Trimmed on every draw, because the view width and the dashboard label can both
                // change between draws.
                trimTitleText();
                float titlecx = (width - titleTextPaint.measureText(titleText)) * 0.5f;
                // The title is centred horizontally and raised a quarter button above the vertical
                // middle.
                float titlecy = (height * 0.5f) - (BUTTON_SIZE * 0.25f);
                titlecy = TextPaintUtils.getAlignCenter(titleTextPaint, titlecy);
                canvas.translate(1,1);
                titleTextPaint.setColor(0xFF000000);
                canvas.drawText(titleText, titlecx, titlecy, titleTextPaint);
                canvas.translate(-1,-1);
                titleTextPaint.setColor(0xFFFFFFFF);
                canvas.drawText(titleText, titlecx, titlecy, titleTextPaint);
			}else{
                if (plusButtonOver){
                    canvas.drawRect(plusButtonRect, selectedFillPaint);
                }else{
                    canvas.drawRect(plusButtonRect, fillPaint);
                }
                canvas.translate(1,1);
                strokePaint.setColor(0xFF000000);
                canvas.drawPath(plusPath, strokePaint);
                canvas.translate(-1,-1);
                strokePaint.setColor(0xFFFFFFFF);
                canvas.drawPath(plusPath, strokePaint);
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int actionEvent = event.getAction();
			
			// ACTION_MASK strips the pointer-index bits, so multi-touch variants compare equal to
			// the base actions.
			int dashboardAction = actionEvent & MotionEvent.ACTION_MASK;
			
			// A new gesture clears any cancellation and every highlight left from the previous
			// one.
			if (dashboardAction == MotionEvent.ACTION_DOWN){
				touchCancelled = false;
                deleteButtonOver = false;
				plusButtonOver = false;
				editContextButtonOver = false;
				renameButtonOver = false;
			}
			
			if (touchCancelled == false){
				// On an empty tile, the first event of a gesture anywhere in the view highlights
				// the plus button without testing plusButtonRect. That event returns early, while
				// the later ACTION_UP falls through to the branch that reports the click.
				if (dashboard == null && plusButtonOver == false){
                	plusButtonOver = true;
                	this.invalidate();
					if (dashboardAction != MotionEvent.ACTION_UP){
						return false;
					}
				}
				
				int x = (int) event.getX();
				int y = (int) event.getY();
				
                //delete button
                boolean isOverDelete = false;
                // The delete button is tested only when deletion is allowed and a dashboard is
                // set, so isOverDelete stays false otherwise.
                if (allowDelete && dashboard != null){
                    isOverDelete = deleteButtonRect.contains(x, y);
                    if (isOverDelete && deleteButtonOver == false){
                        deleteButtonOver = true;
                        invalidate();
                    }else if (isOverDelete == false && deleteButtonOver){
                        deleteButtonOver = false;
                        invalidate();
                    }
                }
				
                //edit context button
                boolean contains = dashboard != null && editContextButtonRect.contains(x, y);
               	// contains is false without a dashboard, so any edit-context highlight is cleared.
               	if (contains && editContextButtonOver == false){
               		editContextButtonOver = true;
               		invalidate();
               	}else if (contains == false && editContextButtonOver){
               		editContextButtonOver = false;
               		invalidate();
               	}
                
                //rename button
                boolean isOverRename = dashboard != null && renameButtonRect.contains(x, y);
               	if (isOverRename && renameButtonOver == false){
               		renameButtonOver = true;
               		invalidate();
               	}else if (isOverRename == false && renameButtonOver){
               		renameButtonOver = false;
               		invalidate();
               	}
				
				// The release position decides the action, with edit-context first, then rename,
				// then delete, then plus. Releasing anywhere else on a filled tile, including
				// after pressing a button and sliding off it, reports a dashboard click. Each flag
				// is cleared after dispatch so that the button is not left highlighted.
				if (dashboardAction == MotionEvent.ACTION_UP){
					if (contains && dashboard != null){
						dispatchOnEditContextClicked();
						editContextButtonOver = false;
						invalidate();
					}else if (isOverRename && dashboard != null){
						dispatchOnEditNameClicked();
						renameButtonOver = false;
						invalidate();
					}else if (isOverDelete && dashboard != null){
						dispatchOnDeleteClicked();
						deleteButtonOver = false;
						invalidate();
					}else if (plusButtonOver && dashboard == null){
						dispatchOnDashboardClicked();
						plusButtonOver = false;
						invalidate();
					}else{
					    dispatchOnDashboardClicked();
                    }
				}
			}
			
			return false;
		}
		
		public void setDashboard(Dashboard value){
			if (dashboard != value){
				dashboard = value;
  		        // The title falls back to an empty string when there is no dashboard.
  		        titleText = dashboard != null ? dashboard.label : "";
				invalidate();
			}
		}
		
		public void allowDelete(boolean value){
			if (allowDelete != value){
				allowDelete = value;
				invalidate();	
			}

		}
		
		/**
		 * Blocks the rest of the current gesture, and redraws only if some highlight was showing.
		 */
		public void cancelTouch(){
			touchCancelled = true;
			if (deleteButtonOver || editContextButtonOver || plusButtonOver || renameButtonOver){
                deleteButtonOver = false;
				editContextButtonOver = false;
				renameButtonOver = false;
				plusButtonOver = false;
				invalidate();
			}
		}
		/**
		 * Drops the listener and the dashboard; the paints, rectangles and paths stay allocated.
		 */
		public void destroy(){		
			listener = null;
			dashboard = null;
		}

        /**
         * Expects a set dashboard, and is only called from onDraw's dashboard branch. Before
         * layout, the width is 0 and the label is used whole. Trimming starts only when the full
         * label is wider than the whole view, so a label between getWidth() minus BUTTON_SIZE and
         * getWidth() is kept whole.
         */
        private void trimTitleText(){
            titleText = dashboard.label;
            if (this.getWidth() != 0){
                int widthToUse = getWidth() - BUTTON_SIZE;
                float mwidth = titleTextPaint.measureText(titleText);
                if (mwidth > getWidth()){
                    // Each cut drops four characters and adds three dots, a net one shorter, so a
                    // 20-character label becomes 19 and then 18 characters. The loop runs until
                    // the text fits within getWidth() minus BUTTON_SIZE or is no longer than 5
                    // characters.
                    titleText = titleText.substring(0, titleText.length() - 4) + "...";
                    mwidth = titleTextPaint.measureText(titleText);
                    while(mwidth > widthToUse && titleText.length() > 5){
                        titleText = titleText.substring(0, titleText.length() - 4) + "...";
                        mwidth = titleTextPaint.measureText(titleText);
                    }
                }
            }
        }
	}
}
