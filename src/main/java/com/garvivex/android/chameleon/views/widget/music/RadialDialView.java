/*
 * Draws and drives a circular 320-degree music dial that shows either a solid arc or a row of
 * spots, takes drag input, and animates mode changes. Setters and touch handling store start and
 * sweep angles per mode, and onDraw picks which drawing routines to run from the current mode, the
 * previous mode and the transition stage. transitionTo runs an outgoing sweep on one animator and,
 * after a short delay, a two-stage incoming reveal (track, then value) on another. Each spot has
 * its own small animator whose run count and current value the spotted drawing routines read to
 * size and fade the spot.
 */
package com.garvivex.android.chameleon.views.widget.music;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.garvivex.android.chameleon.GlobalDimensions;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.widgets.views.music.RadialDialSegment;

import java.util.ArrayList;

public class RadialDialView extends View {
	/**
	 * Angles follow Canvas.drawArc: degrees clockwise from the 3 o'clock direction. Starting at
	 * 110 and sweeping 320 ends at 430, which leaves a 40-degree gap from 70 to 110, centred on
	 * the bottom (90).
	 */
	public static final float DIAL_START_ANGLE = 110f;
	public static final float DIAL_SWEEP_ANGLE = 360-40f;
	public static final int SOLID_DIVISION_ALPHA = 40;
	public static final int SPOTTED_DIVISION_ALPHA = 100;
	private Paint solidDialPaint;
	private Paint solidDivisionPaint;
	private Paint spottedDialPaint;
	private Paint spottedDivisionPaint;
	private Paint currentDialPaint;
	private Paint currentDialShadowPaint;
	private int currentDialColour = 0xFFFFFFFF;
	/**
	 * Alpha of the background track; the value arc and the spots use full opacity instead.
	 */
	private int solidDialAlphaValue = 64;
	private float dialStrokeWidth = 40;
	private float currentDialStrokeWidth = 42;
	private RectF dialRect;
	private PointF dialCenterPoint;
	/**
	 * Set in dp here and converted to pixels by init; a touch farther than this from the dial
	 * point it aims at is not taken.
	 */
	private float dialSelectionThreshold = 50;
	private float divisionMarkerRadius = 5;
	private float spottedDialSpotRadius = 13;
	/**
	 * 180 divided by pi; only its inverse is used, by getPositionOfDegree.
	 */
	private float radiansToDegrees = 57.2957795130823208767981548141052f;
	private float degreesToRadians = 1/radiansToDegrees;
	private DialMode currentDialMode = DialMode.SOLID;
	/**
	 * Differs from currentDialMode only between transitionTo and the next setDialMode; onDraw uses
	 * the difference to keep drawing the outgoing mode.
	 */
	private DialMode previousDialMode = DialMode.SOLID;
	private float currentSolidDialStartAngle = DIAL_START_ANGLE;
	/**
	 * Sweeps are stored relative to their start angle, so a sweep of 160 with start 110 ends at
	 * 270, the top of the dial.
	 */
	private float currentSolidDialSweepAngle = 10;	
	private float currentSpottedDialStartAngle = DIAL_START_ANGLE;
	private float currentSpottedDialSweepAngle = 10;
	private int numSolidDivisions = 0;
	/**
	 * Holds numSolidDivisions+1 boundary angles, including both ends of the dial; filled by
	 * divideIntoSections.
	 */
	private float[] solidDivisionAngles;
	private float solidDivisionAngle = 0;
	private int numSpottedDivisions = 0;
	private float[] spottedDivisionAngles;
	private float spottedDivisionAngle = 0;
	/**
	 * One animator per spotted boundary angle, so index i animates the spot at
	 * spottedDivisionAngles[i].
	 */
	private SpottedDialAnimator[] spottedDialAnimators;
	private boolean allowSnappingToDial = false;
	private boolean blockTouch = false;
	/**
	 * Starts at BACKGROUND, so touch is refused until a transition-in reaches NONE.
	 */
	private TransitionMode currentTransitionInMode = TransitionMode.BACKGROUND;
	private float transitionSweepAngle = 0;
	private float transitionStartAngle = 0;
	private int transitionAlpha = 0;
	private ValueAnimator transitionInAnimator;
	private ValueAnimator transitionOutAnimator;
	private boolean isTransitioning = false;
	private boolean isTransitioningOut = false;
	private boolean allowZeroValues = false;
	private boolean allowSolidDialTouch = true;
	private boolean allowSpottedDialTouch = true;
	private ArrayList<RadialDialSegment> dialSegments;
	private RadialDialSegment selectedDialSegment;
	private Listener listener;
	
	/**
	 * Called only from touch handling when the value or a segment end changes, not from the public
	 * setters.
	 */
	public static interface Listener{
		public void onDialUpdated();
	}
	
	public static enum DialMode{
		SOLID,
		SPOTTED,
	}
	
	private static enum TransitionMode{
		NONE,
		BACKGROUND,
		DIAL,
	}
	
	public RadialDialView(Context context){
		super(context);
		init();
	}
	
	/**
	 * Drives both stages of the incoming reveal: the animated value 0..1 becomes a sweep of up to
	 * 320 degrees, and alpha reaches 255 once the value is 0.4 (value 0.2 gives round(127.5) =
	 * 128).
	 */
	private ValueAnimator.AnimatorUpdateListener transitionInAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener(){
		@Override
		public void onAnimationUpdate(ValueAnimator animation){
			float value = (Float)animation.getAnimatedValue();
			transitionSweepAngle = DIAL_SWEEP_ANGLE*value;
			transitionAlpha = Math.min(255, Math.round(255*(2.5f*value)));
			// With a single arc and no segments, the DIAL stage can stop once the reveal passes
			// the value's end, since nothing further would change on screen.
			if((dialSegments == null || dialSegments.size() == 0) && currentTransitionInMode == TransitionMode.DIAL){
				float t;
				if(currentDialMode == DialMode.SOLID){
					t = currentSolidDialSweepAngle;
				}else{
					t = currentSpottedDialSweepAngle;
				}
				if(transitionSweepAngle > t){
					invalidate();
					// cancel runs onAnimationEnd while the stage is still DIAL, so the listener
					// does not restart the animator; the stage only becomes NONE afterwards.
					transitionInAnimator.cancel();
					currentTransitionInMode = TransitionMode.NONE;
					isTransitioning = false;
					return;
				}
			}
			invalidate();
			// Only the DIAL stage ends here; the end of the BACKGROUND stage is handled by the
			// animator listener.
			if(value == 1 && currentTransitionInMode == TransitionMode.DIAL){
				currentTransitionInMode = TransitionMode.NONE;
				isTransitioning = false;
			}
		}
	};
	
	private Animator.AnimatorListener transitionInAnimatorListener = new Animator.AnimatorListener(){
		@Override
		public void onAnimationEnd(Animator animation){
			// When the track reveal finishes, the same animator is reused for the value reveal,
			// after 250 ms for spots so their grow animations can settle, or at once for the solid
			// dial.
			if(currentTransitionInMode == TransitionMode.BACKGROUND){
				long delay = 0;
				if(currentDialMode == DialMode.SPOTTED){
					delay = 250;
				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run(){
						// destroy nulls the animator, so a runnable still queued after destroy
						// does nothing.
						if(transitionInAnimator == null){
							return;
						}
						currentTransitionInMode = TransitionMode.DIAL;
						transitionInAnimator.setInterpolator(new DecelerateInterpolator());
						transitionInAnimator.start();						
					}
				}, delay);
			}
		}
		@Override
		public void onAnimationStart(Animator animation){}
		@Override
		public void onAnimationRepeat(Animator animation){}
		@Override
		public void onAnimationCancel(Animator animation){}
	};
	
	private ValueAnimator.AnimatorUpdateListener transitionOutAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener(){
		@Override
		public void onAnimationUpdate(ValueAnimator animation){
			float value = (Float)animation.getAnimatedValue();
			// Moves the start of what remains from 110 to 430 as the value goes 0..1, so the
			// outgoing drawing is erased clockwise from its beginning.
			transitionStartAngle = DIAL_START_ANGLE+(DIAL_SWEEP_ANGLE*value);
			invalidate();
		}
	};
	
	private Animator.AnimatorListener transitionOutAnimatorListener = new Animator.AnimatorListener(){
		@Override
		public void onAnimationEnd(Animator animation){}
		@Override
		public void onAnimationStart(Animator animation){}
		@Override
		public void onAnimationRepeat(Animator animation){}
		@Override
		public void onAnimationCancel(Animator animation){}
	};

	public void setListener(Listener value){
		this.listener = value;
	}
	
	public void dispatchOnDialUpdated(){
		if(listener != null){
			listener.onDialUpdated();
		}
	}
	
	/**
	 * The dp defaults of the size fields are converted to pixels here, once per instance, so those
	 * fields hold pixels from then on.
	 */
	private void init(){
		dialRect = new RectF();
		dialCenterPoint = new PointF();
		dialStrokeWidth = ChameleonActivity.convertFromDipToPixels(dialStrokeWidth);
		currentDialStrokeWidth = ChameleonActivity.convertFromDipToPixels(currentDialStrokeWidth);
		dialSelectionThreshold = ChameleonActivity.convertFromDipToPixels(dialSelectionThreshold);
		divisionMarkerRadius = ChameleonActivity.convertFromDipToPixels(divisionMarkerRadius);
		spottedDialSpotRadius = ChameleonActivity.convertFromDipToPixels(spottedDialSpotRadius);
		solidDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		solidDialPaint.setColor(0xFFFFFFFF);
		solidDialPaint.setStyle(Paint.Style.STROKE);
		solidDialPaint.setStrokeWidth(dialStrokeWidth);
		solidDialPaint.setStrokeCap(Paint.Cap.ROUND);
		solidDialPaint.setAlpha(solidDialAlphaValue);
		currentDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		currentDialPaint.setColor(currentDialColour);
		currentDialPaint.setStyle(Paint.Style.STROKE);
		currentDialPaint.setStrokeWidth(currentDialStrokeWidth);
		currentDialPaint.setStrokeCap(Paint.Cap.ROUND);
		// Dithering smooths the radial gradient used for the shadows between segments.
		currentDialShadowPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
		currentDialShadowPaint.setStyle(Paint.Style.STROKE);
		currentDialShadowPaint.setColor(0xFF000000);
		currentDialShadowPaint.setStrokeWidth(currentDialStrokeWidth);
		currentDialShadowPaint.setStrokeCap(Paint.Cap.ROUND);
		solidDivisionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		solidDivisionPaint.setColor(0xFF000000);
		solidDivisionPaint.setAlpha(SOLID_DIVISION_ALPHA);
		solidDivisionPaint.setStyle(Paint.Style.FILL);
		spottedDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		spottedDialPaint.setColor(currentDialColour);
		spottedDialPaint.setStyle(Paint.Style.FILL);
		spottedDivisionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		spottedDivisionPaint.setColor(0xFFCCCCCC);
		spottedDivisionPaint.setAlpha(SPOTTED_DIVISION_ALPHA);
		spottedDivisionPaint.setStyle(Paint.Style.FILL);
		// Both transition animators run 0..1 over 750 ms; interpolators are set each time they are
		// started.
		transitionInAnimator = new ValueAnimator();
		transitionInAnimator.setDuration(750);
		transitionInAnimator.addUpdateListener(transitionInAnimatorUpdateListener);
		transitionInAnimator.addListener(transitionInAnimatorListener);
		transitionInAnimator.setFloatValues(0, 1);
		transitionOutAnimator = new ValueAnimator();
		transitionOutAnimator.setDuration(750);
		transitionOutAnimator.addUpdateListener(transitionOutAnimatorUpdateListener);
		transitionOutAnimator.addListener(transitionOutAnimatorListener);
		transitionOutAnimator.setFloatValues(0, 1);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		boolean handled = false;
		float x;
		float y;
		// All touch is refused while any incoming stage is running.
		if(currentTransitionInMode != TransitionMode.NONE){
			return false;
		}
		// A gesture that began during a transition stays blocked until its ACTION_UP, even if the
		// transition ends mid-gesture.
		if(isTransitioning){
			blockTouch = true;
		}
		if(blockTouch){
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if(action == MotionEvent.ACTION_UP){
				blockTouch = false;
				return false;
			}
		}
		// When touch is disabled for the shown mode, events are consumed by nothing and handled
		// stays false.
		if(currentDialMode == DialMode.SOLID && !allowSolidDialTouch){
			handled = false;
		}else if(currentDialMode == DialMode.SPOTTED && !allowSpottedDialTouch){
			handled = false;
		}else{
			x = event.getX();
			y = event.getY();
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch(action){
				case MotionEvent.ACTION_DOWN:
					// With segments, the nearest enabled segment end is picked; it becomes
					// selected only when it lies within the selection threshold.
					if(dialSegments != null){
						float d;
						float cd = Float.MAX_VALUE;
						RadialDialSegment cs = null;
						for(RadialDialSegment section : dialSegments){
							d = getDistanceToDialSegmentFromPosition(x, y, section);
							if(d < cd && section.getEnabled()){
								cd = d;
								cs = section;
							}
						}
						// Returning false here means the view gets no further events for this
						// gesture, so a miss ends the drag.
						if(cd > dialSelectionThreshold){
							ChameleonActivity.log("DIAL", "Selected None");
							selectedDialSegment = null;
						}else{
							handled = true;
							selectedDialSegment = cs;
							ChameleonActivity.log("DIAL", "Selected: "+selectedDialSegment.getLabel());
						}
					}else{
						// With snapping on, a press near any point of the dial jumps the value
						// there; otherwise the press must land near the value's current end point
						// to start a drag.
						if(allowSnappingToDial){
							float a;
							a = getClosestDialAngleToPosition(x, y);
							float d;
							d = getDistanceToDialAngleFromPosition(x, y, a);
							if(d < dialSelectionThreshold){
								handled = true;
								switch(currentDialMode){
									case SOLID:
										// The closest angle is absolute, so the sweep is it minus
										// the start; with start 110 and a press at the top,
										// 270-110 gives 160.
										currentSolidDialSweepAngle = a-currentSolidDialStartAngle;
										break;
									case SPOTTED:
										currentSpottedDialSweepAngle = a-currentSpottedDialStartAngle;
										break;
								}
								dispatchOnDialUpdated();
								invalidate();
							}
						}else{
							// Falls back to the dial start if the mode matches neither case.
							float a = DIAL_START_ANGLE;
							switch(currentDialMode){
								case SOLID:
									a = currentSolidDialStartAngle+currentSolidDialSweepAngle;
									break;
								case SPOTTED:
									a = currentSpottedDialStartAngle+currentSpottedDialSweepAngle;
									break;
							}
							float d = getDistanceToDialAngleFromPosition(x, y, a);
							if(d <= dialSelectionThreshold){
								handled = true;
							}
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					boolean hasChanged = false;
					if(dialSegments != null){
						if(selectedDialSegment != null){
							int selectedIndex = dialSegments.indexOf(selectedDialSegment);
							// With divisions, the dragged end snaps to boundary indexes; otherwise
							// it follows whole degrees.
							if(numSolidDivisions > 0){
								int ei = getClosestDialDivisionToPosition(x, y);
								int es = ei-selectedDialSegment.getStartDivision();
								boolean isEnoughSpace = false;
								// The first segment only needs its minimum sweep counted from its
								// own start division.
								if(selectedIndex == 0){
									if(es >= selectedDialSegment.getMinSweepDivisions()){
										isEnoughSpace = true;
									}
								}else if(selectedIndex > 0){
									RadialDialSegment prevSection = dialSegments.get(selectedIndex-1);
									int minEndIndex = prevSection.getEndDivision();
									if(ei-minEndIndex >= selectedDialSegment.getMinSweepDivisions()){
										isEnoughSpace = true;
									}else if(ei < minEndIndex){
										ei = minEndIndex+1;
										isEnoughSpace = true;
									}
								}
								if(isEnoughSpace){
									if(selectedIndex < dialSegments.size()-1){
										RadialDialSegment nextSection = dialSegments.get(selectedIndex+1);
										int maxEndIndex = nextSection.getEndDivision();
										// The end may not reach the next segment's end; it is held
										// one division short of it.
										if(maxEndIndex <= ei){
											ei = maxEndIndex-1;
										}
									}
									// Always true at this point, since the outer test already
									// required it.
									if(isEnoughSpace){
										// setEndDivision's result decides whether listeners are
										// told.
										hasChanged = selectedDialSegment.setEndDivision(ei);
									}
								}
							}else{
								float ea = getClosestDialAngleToPosition(x, y);
								float es = ea-selectedDialSegment.getStartAngle();
								boolean isEnoughSpace = false;
								if(selectedIndex == 0){
									if(es >= selectedDialSegment.getMinSweepAngle()){
										isEnoughSpace = true;
									}
								}else if(selectedIndex > 0){
									RadialDialSegment prevSection = dialSegments.get(selectedIndex-1);
									float minEndAngle = prevSection.getEndAngle();
									if(ea-minEndAngle >= selectedDialSegment.getMinSweepAngle()){
										isEnoughSpace = true;
									}else if(ea < minEndAngle){
										// The angle-based form keeps the same rules as the
										// division form, using 10 degrees where that uses one
										// division.
										ea = minEndAngle+10;
										isEnoughSpace = true;
									}
								}
								if(isEnoughSpace){
									if(selectedIndex < dialSegments.size()-1){
										RadialDialSegment nextSection = dialSegments.get(selectedIndex+1);
										float maxEndAngle = nextSection.getEndAngle();
										if(maxEndAngle <= ea){
											ea = maxEndAngle-10;
										}
									}
									if(isEnoughSpace){
										hasChanged = selectedDialSegment.setEndAngle(ea);
									}
								}
							}
						}
					}else{
						// Without segments, the drag sets the shown mode's sweep to the nearest
						// whole degree, relative to that mode's start.
						float a;
						a = getClosestDialAngleToPosition(x, y);
						float ca;
						if(currentDialMode == DialMode.SOLID){
							ca = currentSolidDialStartAngle;
						}else{
							ca = currentSpottedDialStartAngle;
						}
						float csa = a-ca;
						switch(currentDialMode){
							case SOLID:
								if(csa != currentSolidDialSweepAngle){
									currentSolidDialSweepAngle = csa;
									hasChanged = true;
								}
								break;
							case SPOTTED:
								if(csa != currentSpottedDialSweepAngle){
									currentSpottedDialSweepAngle = csa;
									hasChanged = true;
								}
								break;
						}
						if(hasChanged){
							invalidate();
						}
					}
					if(hasChanged){
						dispatchOnDialUpdated();
					}
					break;
				case MotionEvent.ACTION_UP:
					// Clears the selection so the next press picks a segment afresh.
					selectedDialSegment = null;
					break;
			}
		}
		return handled;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		int width = right-left;
		int height = bottom-top;
		// Centres a square of side twice the dial radius in the view; the arcs are drawn on this
		// square and the stroke extends half its width either side of it.
		dialRect.left = (width-(GlobalDimensions.RADIAL_DIAL_RADIUS*2))*0.5f;
		dialRect.top = (height-(GlobalDimensions.RADIAL_DIAL_RADIUS*2))*0.5f;
		dialRect.right = dialRect.left+(GlobalDimensions.RADIAL_DIAL_RADIUS*2);
		dialRect.bottom = dialRect.top+(GlobalDimensions.RADIAL_DIAL_RADIUS*2);
		dialCenterPoint.x = dialRect.left+GlobalDimensions.RADIAL_DIAL_RADIUS;
		dialCenterPoint.y = dialRect.top+GlobalDimensions.RADIAL_DIAL_RADIUS;
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		long s = System.currentTimeMillis();
		// The outgoing mode is drawn first, beneath the incoming one, while modes differ or a
		// plain transition-out runs.
		if(currentDialMode != previousDialMode || isTransitioningOut){
			switch(previousDialMode){
				case SOLID:
					onDrawSolidDialTransitionOut(canvas);
					break;
				case SPOTTED:
					onDrawSpottedDialTransitionOut(canvas);
					break;
			}
		}
		// During transitionOut only the outgoing drawing is shown; the current mode stays hidden
		// until transitionIn clears the flag.
		if(!isTransitioningOut){
			switch(currentDialMode){
				case SOLID:
					// The transition stage chooses between the full drawing, the track reveal
					// only, or the full track plus the value reveal.
					switch(currentTransitionInMode){
						case NONE:
							onDrawSolidBackground(canvas);
							if(dialSegments != null && dialSegments.size() > 0){
								onDrawSolidDialSegments(canvas);
							}else{
								onDrawSolidDial(canvas);
							}
							onDrawSolidDividers(canvas);
							break;
						case BACKGROUND:
							onDrawSolidBackgroundTransitionIn(canvas);
							onDrawSolidDividersBackgroundTransitionIn(canvas);
							break;
						case DIAL:
							onDrawSolidBackground(canvas);
							if(dialSegments != null && dialSegments.size() > 0){
								onDrawSolidDialSegmentsTransitionIn(canvas);
							}else{
								onDrawSolidDialTransitionIn(canvas);
							}
							onDrawSolidDividersDialTransitionIn(canvas);
							break;
					}
					break;
				case SPOTTED:
					switch(currentTransitionInMode){
						case NONE:
							onDrawSpottedBackground(canvas);
							onDrawSpottedDial(canvas);
							break;
						case BACKGROUND:
							onDrawSpottedBackgroundTransitionIn(canvas);
							break;
						case DIAL:
							onDrawSpottedBackground(canvas);
							onDrawSpottedDialTransitionIn(canvas);
							break;
					}
					break;
			}
			ChameleonActivity.log("DRAW", "RadialDialView took: "+(System.currentTimeMillis()-s)+" ms");
		}
	}
	
	protected void onDrawSolidBackgroundTransitionIn(Canvas canvas){
		solidDialPaint.setAlpha(solidDialAlphaValue);
		canvas.drawArc(dialRect, DIAL_START_ANGLE, transitionSweepAngle, false, solidDialPaint);
	}

	protected void onDrawSolidBackground(Canvas canvas){
		solidDialPaint.setAlpha(solidDialAlphaValue);
		canvas.drawArc(dialRect, DIAL_START_ANGLE, DIAL_SWEEP_ANGLE, false, solidDialPaint);
	}
	
	/**
	 * The value arc grows with the reveal but never past its own sweep.
	 */
	protected void onDrawSolidDialTransitionIn(Canvas canvas){
		currentDialPaint.setColor(currentDialColour);
		currentDialPaint.setAlpha(transitionAlpha);
		float currentDialSweepAngle = currentSolidDialSweepAngle;
		currentDialSweepAngle = Math.min(currentDialSweepAngle, transitionSweepAngle);
		// Unless zero is allowed, a zero sweep is drawn as 0.1 degree so the round caps still show
		// a dot at the start.
		if(currentDialSweepAngle == 0 && !allowZeroValues){
			currentDialSweepAngle = 0.1f;
		}
		canvas.drawArc(dialRect, currentSolidDialStartAngle, currentDialSweepAngle, false, currentDialPaint);
	}
	
	protected void onDrawSolidDial(Canvas canvas){
		currentDialPaint.setAlpha(255);
		currentDialPaint.setColor(currentDialColour);
		float currentDialSweepAngle = currentSolidDialSweepAngle;
		if(currentDialSweepAngle == 0 && !allowZeroValues){
			currentDialSweepAngle = 0.1f;
		}
		canvas.drawArc(dialRect, currentSolidDialStartAngle, currentDialSweepAngle, false, currentDialPaint);
	}
	
	protected void onDrawSolidDialTransitionOut(Canvas canvas){
		// Track that remains from the moving start to the dial end (430); at start 270 it is 160
		// degrees.
		float transitionSweepAngle = (DIAL_START_ANGLE+DIAL_SWEEP_ANGLE)-transitionStartAngle;
		solidDialPaint.setAlpha(solidDialAlphaValue);
		canvas.drawArc(dialRect, transitionStartAngle, transitionSweepAngle, false, solidDialPaint);
		currentDialPaint.setAlpha(255);
		currentDialPaint.setColor(currentDialColour);
		// The value arc shrinks the same way and disappears once the moving start passes its end;
		// with the end at 270 and start at 270 the sweep is 0 and nothing is drawn.
		transitionSweepAngle = (currentSolidDialStartAngle+currentSolidDialSweepAngle)-transitionStartAngle;
		if(transitionSweepAngle > 0){
			canvas.drawArc(dialRect, transitionStartAngle, transitionSweepAngle, false, currentDialPaint);
		}
	}
	
	/**
	 * Same drawing as onDrawSolidDialSegments, but each segment is clipped to the reveal sweep and
	 * held back until the reveal reaches the previous segment's end.
	 */
	protected void onDrawSolidDialSegmentsTransitionIn(Canvas canvas){
		int dc, i;
		RadialDialSegment currentSection;
		float sa;
		float sw;
		PointF p;
		int[] gc;
		float[] gp;
		RadialGradient dialSectionShadowGradient;
		Bitmap bm;
		RadialDialSegment prevSection;
		float psw;
		currentDialShadowPaint.setAlpha(255);
		currentDialPaint.setAlpha(255);
		if(dialSegments != null && dialSegments.size() > 0){
			for(i = dialSegments.size()-1; i >= 0; i--){
				currentSection = dialSegments.get(i);
				dc = currentSection.getColour();
				currentDialPaint.setColor(dc);
				if(numSolidDivisions > 0){
					sa = getAngleOfDivision(currentSection.getStartDivision());
					sw = getSweepAngleOfDivisions(currentSection.getSweepDivisions());
				}else{
					sa = currentSection.getStartAngle();
					sw = currentSection.getSweepAngle();
				}
				// A floor of 0.1 degree keeps the first segment visible as a dot when the reveal
				// has just begun.
				float tw = Math.max(transitionSweepAngle, 0.1f);
				sw = Math.min(sw, tw);
				// A segment waits until the reveal has reached the previous segment's end, so
				// segments appear one after another.
				if(i > 0){
					prevSection = dialSegments.get(i-1);
					if(numSolidDivisions > 0){
						// With divisions, the previous end's offset from the dial start is its
						// division count times the division size, e.g. end division 2 of 4 gives
						// 160.
						psw = getSweepAngleOfDivisions(prevSection.getEndDivision());
					}else{
						psw = prevSection.getEndAngle()-DIAL_START_ANGLE;
					}
					if(psw > tw){
						continue;
					}
				}
				p = getPositionOfDegree(sa+sw);
				if(i < dialSegments.size()-1){
					gc = new int[2];
					gc[0] = 0xAA000000;
					gc[1] = 0x00000000;
					gp = new float[2];
					gp[0] = 0;
					gp[1] = 1;
					dialSectionShadowGradient = new RadialGradient(p.x, p.y, dialStrokeWidth, gc, gp, Shader.TileMode.CLAMP);
					currentDialShadowPaint.setShader(dialSectionShadowGradient);
					canvas.drawArc(dialRect, sa+sw-10, 20, false, currentDialShadowPaint);
				}
				canvas.drawArc(dialRect, sa, sw, false, currentDialPaint);
				bm = currentSection.getIcon();
				if(bm != null){
					p.x = p.x-(bm.getWidth()*0.5f);
					p.y = p.y-(bm.getHeight()*0.5f);
					canvas.drawBitmap(bm, p.x, p.y, null);
				}
			}
		}
	}
	
	/**
	 * Segments are drawn from last to first, so each earlier segment lies over the one after it.
	 */
	protected void onDrawSolidDialSegments(Canvas canvas){
		int dc, i;
		RadialDialSegment currentSection;
		float sa;
		float sw;
		PointF p;
		int[] gc;
		float[] gp;
		RadialGradient dialSectionShadowGradient;
		Bitmap bm;
		currentDialShadowPaint.setAlpha(255);
		currentDialPaint.setAlpha(255);
		if(dialSegments != null && dialSegments.size() > 0){
			for(i = dialSegments.size()-1; i >= 0; i--){
				currentSection = dialSegments.get(i);
				dc = currentSection.getColour();
				currentDialPaint.setColor(dc);
				if(numSolidDivisions > 0){
					sa = getAngleOfDivision(currentSection.getStartDivision());
					sw = getSweepAngleOfDivisions(currentSection.getSweepDivisions());
				}else{
					sa = currentSection.getStartAngle();
					sw = currentSection.getSweepAngle();
				}
				// Each segment's end point anchors both its shadow and its icon.
				p = getPositionOfDegree(sa+sw);
				// Every segment but the last gets a 20-degree shadow centred on its end, fading
				// from dark to clear over one stroke width; it is drawn before the segment itself,
				// so it shades the start of the following segment.
				if(i < dialSegments.size()-1){
					gc = new int[2];
					gc[0] = 0xAA000000;
					gc[1] = 0x00000000;
					gp = new float[2];
					gp[0] = 0;
					gp[1] = 1;
					dialSectionShadowGradient = new RadialGradient(p.x, p.y, dialStrokeWidth, gc, gp, Shader.TileMode.CLAMP);
					currentDialShadowPaint.setShader(dialSectionShadowGradient);
					canvas.drawArc(dialRect, sa+sw-10, 20, false, currentDialShadowPaint);
				}
				canvas.drawArc(dialRect, sa, sw, false, currentDialPaint);
				bm = currentSection.getIcon();
				// The icon is centred on the segment's end point; the same point is used to hide
				// the division marker there.
				if(bm != null){
					p.x = p.x-(bm.getWidth()*0.5f);
					p.y = p.y-(bm.getHeight()*0.5f);
					canvas.drawBitmap(bm, p.x, p.y, null);
				}
			}
		}
	}
	
	/**
	 * Markers appear one by one as the reveal passes them; with 4 sections the marker at 270
	 * appears once the sweep reaches 160, at value 0.5.
	 */
	protected void onDrawSolidDividersBackgroundTransitionIn(Canvas canvas){
		// The marker alpha fades in with the track but never exceeds its normal alpha of 40.
		solidDivisionPaint.setAlpha(Math.min(SOLID_DIVISION_ALPHA, transitionAlpha));
		PointF p;
		int i;
		float d;
		if(solidDivisionAngles != null && solidDivisionAngles.length > 0){
			for(i = 0; i < solidDivisionAngles.length; i++){
				// Boundary angles ascend, so the first marker not yet reached ends the loop.
				if(transitionSweepAngle < solidDivisionAngles[i]-DIAL_START_ANGLE){
					break;
				}
				d = solidDivisionAngles[i];
				p = getPositionOfDegree(d);
				canvas.drawCircle(p.x, p.y, divisionMarkerRadius, solidDivisionPaint);
			}
		}
	}
	
	protected void onDrawSolidDividersDialTransitionIn(Canvas canvas){
		PointF p;
		int i;
		float d;
		boolean b;
		if(solidDivisionAngles != null && solidDivisionAngles.length > 0){
			for(i = 0; i < solidDivisionAngles.length; i++){
				b = false;
				// skip markers covered by a segment's icon once the transition has reached it
				if(dialSegments != null){
					for(RadialDialSegment ts : dialSegments){
						// A marker under a segment's icon is hidden only once the reveal has
						// reached that segment's end, so it shows until the icon appears.
						if(i == ts.getEndDivision() && ts.getIcon() != null && transitionSweepAngle >= getSweepAngleOfDivisions(ts.getEndDivision())){
							b = true;
							break;
						}
					}
				}
				if(b){
					continue;
				}
				d = solidDivisionAngles[i];
				p = getPositionOfDegree(d);
				canvas.drawCircle(p.x, p.y, divisionMarkerRadius, solidDivisionPaint);
			}
		}
	}
	
	protected void onDrawSolidDividers(Canvas canvas){
		PointF p;
		int i;
		float d;
		boolean b;
		if(solidDivisionAngles != null && solidDivisionAngles.length > 0){
			for(i = 0; i < solidDivisionAngles.length; i++){
				b = false;
				// skip markers covered by a segment's icon
				if(dialSegments != null){
					for(RadialDialSegment ts : dialSegments){
						// A segment's end division index doubles as a marker index here, so the
						// icon replaces that marker.
						if(i == ts.getEndDivision() && ts.getIcon() != null){
							b = true;
							break;
						}
					}
				}
				if(b){
					continue;
				}
				d = solidDivisionAngles[i];
				p = getPositionOfDegree(d);
				canvas.drawCircle(p.x, p.y, divisionMarkerRadius, solidDivisionPaint);
			}
		}
	}
	
	/**
	 * As the reveal passes each spot, its animator is started once; from then on the spot is
	 * drawn, growing with its first run.
	 */
	protected void onDrawSpottedBackgroundTransitionIn(Canvas canvas){
		float r;
		PointF p;
		int i;
		float d;
		if(spottedDivisionAngles != null && spottedDivisionAngles.length > 0){
			float ta = DIAL_START_ANGLE+transitionSweepAngle;
			for(i = 0; i < spottedDivisionAngles.length; i++){
				d = spottedDivisionAngles[i];
				if(d <= ta){
					SpottedDialAnimator sda;
					// The length check guards angle and animator arrays of different sizes.
					if(spottedDialAnimators.length > i){
						sda = spottedDialAnimators[i];
						if(sda != null){
							if(!sda.hasStarted){
								sda.start();
							}else{
								float v = 1;
								// Only during the first run does the radius follow the animator;
								// later runs are reused for the value fade, so the background spot
								// then stays full size.
								if(sda.getRunCount() == 1){
									v = sda.currentValue;
								}
								r = spottedDialSpotRadius*v;
								p = getPositionOfDegree(d);
								canvas.drawCircle(p.x, p.y, r, spottedDivisionPaint);
							}
						}
					}
				}else{
					break;
				}
			}
		}
	}
	
	/**
	 * Draws every background spot; a spot in its first run is sized by its animator, any other at
	 * full radius.
	 */
	protected void onDrawSpottedBackground(Canvas canvas){
		float r;
		PointF p;
		int i;
		float d;
		if(spottedDivisionAngles != null && spottedDivisionAngles.length > 0){
			for(i = 0; i < spottedDivisionAngles.length; i++){
				d = spottedDivisionAngles[i];
				float v = 1;
				SpottedDialAnimator sda;
				sda = spottedDialAnimators[i];
				if(sda != null && sda.getRunCount() == 1){
					v = sda.currentValue;
				}
				r = spottedDialSpotRadius*v;
				p = getPositionOfDegree(d);
				canvas.drawCircle(p.x, p.y, r, spottedDivisionPaint);
			}
		}
	}
	
	protected void onDrawSpottedDialTransitionIn(Canvas canvas){
		float r;
		PointF p;
		int i;
		float d;
		if(spottedDivisionAngles != null && spottedDivisionAngles.length > 0){
			// Reveal limit: the smaller of how far the reveal has gone and where the value ends.
			r = DIAL_START_ANGLE+transitionSweepAngle;
			r = Math.min(r, currentSpottedDialStartAngle+currentSpottedDialSweepAngle);
			for(i = 0; i < spottedDivisionAngles.length; i++){
				d = spottedDivisionAngles[i];
				// Spots up to one division past that limit are considered, so the spot just beyond
				// the value end can be shown partly faded.
				if(d <= r+spottedDivisionAngle){
					SpottedDialAnimator sda;
					if(spottedDialAnimators.length > i){
						sda = spottedDialAnimators[i];
						if(sda != null){
							// A spot's animator is started until its run count reaches 2; the
							// second run fades its value colour in.
							if(sda.getRunCount() < 2){
								sda.start();
							}else{
								float v;
								v = sda.currentValue;
								// A spot past the value end fades with its distance: with
								// divisions of 80, the value ending at 300 and a spot at 350,
								// alpha scales by 1-50/80 = 0.375.
								if(r < d){
									float sa;
									sa = d-(currentSpottedDialStartAngle+currentSpottedDialSweepAngle);
									float rv;
									rv = 1-(sa/spottedDivisionAngle);
									v *= rv;
								}
								spottedDialPaint.setColor(currentDialColour);
								spottedDialPaint.setAlpha(Math.round(255*v));
								p = getPositionOfDegree(d);
								canvas.drawCircle(p.x, p.y, spottedDialSpotRadius, spottedDialPaint);
							}
						}
					}
				}else{
					break;
				}
			}
		}
	}
	
	/**
	 * Draws the value spots at full radius, each with alpha from its animator's current value,
	 * fading the one spot that lies less than one division past the value end.
	 */
	protected void onDrawSpottedDial(Canvas canvas){
		PointF p;
		int i;
		float d;
		float v;
		if(spottedDivisionAngles != null && spottedDivisionAngles.length > 0){
			for(i = 0; i < spottedDivisionAngles.length; i++){
				d = spottedDivisionAngles[i];
				// Spots at or beyond one division past the value end are skipped; the boundary
				// angles ascend, so these are the trailing ones.
				if(!(d < ((currentSpottedDialStartAngle+currentSpottedDialSweepAngle)+spottedDivisionAngle))){
					continue;
				}
				v = 1;
				SpottedDialAnimator sda;
				sda = spottedDialAnimators[i];
				if(sda != null){
					v = sda.currentValue;
				}
				if(currentSpottedDialStartAngle+currentSpottedDialSweepAngle < d){
					float sa;
					sa = d-(currentSpottedDialStartAngle+currentSpottedDialSweepAngle);
					float rv;
					rv = 1-(sa/spottedDivisionAngle);
					v *= rv;
				}
				spottedDialPaint.setColor(currentDialColour);
				spottedDialPaint.setAlpha(Math.round(255*v));
				p = getPositionOfDegree(d);
				canvas.drawCircle(p.x, p.y, spottedDialSpotRadius, spottedDialPaint);
			}
		}
	}
	
	protected void onDrawSpottedDialTransitionOut(Canvas canvas){
		float r;
		PointF p;
		int i;
		float d;
		float v;
		if(spottedDivisionAngles != null && spottedDivisionAngles.length > 0){
			// Uses the dial start rather than the spotted start to find the value end being
			// erased.
			r = DIAL_START_ANGLE+currentSpottedDialSweepAngle;
			for(i = 0; i < spottedDivisionAngles.length; i++){
				d = spottedDivisionAngles[i];
				SpottedDialAnimator sda;
				if(spottedDialAnimators.length > i){
					sda = spottedDialAnimators[i];
					if(sda != null){
						// As the moving start passes each spot, its animator is started once;
						// transitionTo resets the animators first, so each begins at full size.
						if(!sda.hasStarted && d <= transitionStartAngle){
							sda.start();
						}
						// The spot shrinks as its animator runs, and is no longer drawn once it
						// reaches zero radius.
						v = 1-sda.currentValue;
						if(v > 0){
							spottedDialPaint.setColor(currentDialColour);
							// Fill alpha: full up to the value end, a linear fade within one
							// division past it, and nothing beyond.
							if(r > d-spottedDivisionAngle && r < d){
								float sa;
								sa = d-r;
								float rv;
								rv = 1-(sa/spottedDivisionAngle);
								spottedDialPaint.setAlpha(Math.round(255*rv));
							}else if(d <= r){
								spottedDialPaint.setAlpha(255);
							}else{
								spottedDialPaint.setAlpha(0);
							}
							float sr = spottedDialSpotRadius*v;
							p = getPositionOfDegree(d);
							// Both the background spot and the value spot are drawn at the
							// shrinking radius so they vanish together.
							canvas.drawCircle(p.x, p.y, sr, spottedDivisionPaint);
							canvas.drawCircle(p.x, p.y, sr, spottedDialPaint);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Switches mode at once with no animation; previous mode is set too, so onDraw draws no
	 * outgoing mode.
	 */
	public void setDialMode(DialMode value){
		if(currentDialMode != value){
			currentDialMode = value;
			previousDialMode = value;
			invalidate();
		}
	}
	
	public void setDialColour(int colour){
		if(colour != currentDialColour){
			currentDialColour = colour;
			currentDialPaint.setColor(currentDialColour);
			spottedDialPaint.setColor(currentDialColour);
			invalidate();
		}
	}
	
	public void setAllowZeroValues(boolean value){
		allowZeroValues = value;
	}
	
	public void setAllowDialTouch(DialMode dialMode, boolean value){
		if(dialMode == DialMode.SPOTTED){
			allowSpottedDialTouch = value;
		}else if(dialMode == DialMode.SOLID){
			allowSolidDialTouch = value;
		}
	}
	
	/**
	 * Values above 1 are read as percentages, so 50 becomes 0.5; a value of exactly 1 stays a full
	 * dial. The fraction is then scaled to the 320-degree sweep (0.5 gives 160).
	 */
	public void setDialPercent(float value, DialMode dialMode){
		if(value > 1){
			value = value/100;
		}
		value = DIAL_SWEEP_ANGLE*value;
		setDialSweepAngle(value, dialMode);
	}
	
	/**
	 * Values for the mode not shown are stored silently and appear when that mode is shown.
	 */
	public void setDialStartAngle(float angle, DialMode dialMode){
		switch(dialMode){
			case SOLID:
				if(currentSolidDialStartAngle != angle){
					currentSolidDialStartAngle = angle;
					invalidateIf(dialMode);
				}
				break;
			case SPOTTED:
				if(currentSpottedDialStartAngle != angle){
					currentSpottedDialStartAngle = angle;
					invalidateIf(dialMode);
				}
				break;
		}
	}
	
	public void setDialSweepAngle(float angle, DialMode dialMode){
		switch(dialMode){
			case SOLID:
				if(currentSolidDialSweepAngle != angle){
					currentSolidDialSweepAngle = angle;
					invalidateIf(dialMode);
				}
				break;
			case SPOTTED:
				if(currentSpottedDialSweepAngle != angle){
					currentSpottedDialSweepAngle = angle;
					invalidateIf(dialMode);
				}
				break;
		}
	}
	
	/**
	 * Replaces the segment list; with a non-null list touch edits segments instead of the single
	 * value.
	 */
	public void setSolidDialSections(ArrayList<RadialDialSegment> sections){
		dialSegments = sections;
		invalidateIf(DialMode.SOLID);
	}
	
	public DialMode getDialMode(){
		return currentDialMode;
	}
	
	public float getCurrentDialPercent(){
		return getCurrentDialPercent(currentDialMode);
	}
	
	/**
	 * For the solid mode with segments there is no single value, so 0 is returned.
	 */
	public float getCurrentDialPercent(DialMode dialMode){
		float p = 0;
		switch(dialMode){
			case SOLID:
				if(dialSegments == null){
					p = currentSolidDialSweepAngle/DIAL_SWEEP_ANGLE;
				}
				break;
			case SPOTTED:
				p = currentSpottedDialSweepAngle/DIAL_SWEEP_ANGLE;
				break;
		}
		return p;
	}
	
	public RectF getDialRect(){
		return dialRect;
	}
	
	/**
	 * The stroke is centred on the dial path, so half its width is added on every side to bound
	 * the drawn track.
	 */
	public RectF getDialRectWithStroke(){
		float sw = dialStrokeWidth*0.5f;
		return new RectF(dialRect.left-sw, dialRect.top-sw, dialRect.right+sw, dialRect.bottom+sw);
	}
	
	/**
	 * Puts the view in the empty first stage before an animation starts, so only the unrevealed
	 * state is drawn.
	 */
	public void preTransitionIn(){
		currentTransitionInMode = TransitionMode.BACKGROUND;
		transitionSweepAngle = 0;
		invalidate();
	}
	
	/**
	 * Begins the incoming reveal from its track stage; the animator listener chains the value
	 * stage after it.
	 */
	public void transitionIn(){
		isTransitioning = true;
		isTransitioningOut = false;
		currentTransitionInMode = TransitionMode.BACKGROUND;
		if(currentDialMode == DialMode.SOLID){
			transitionInAnimator.setInterpolator(new LinearInterpolator());
		}else if(currentDialMode == DialMode.SPOTTED){
			transitionInAnimator.setInterpolator(new LinearInterpolator());
		}
		transitionInAnimator.start();
	}

	/**
	 * Erases the current mode clockwise; isTransitioningOut keeps the incoming drawing hidden
	 * until transitionIn runs.
	 */
	public void transitionOut(){
		isTransitioningOut = true;
		previousDialMode = currentDialMode;
		transitionOutAnimator.cancel();
		transitionOutAnimator.setInterpolator(new AccelerateInterpolator());
		transitionOutAnimator.start();
	}
	
	public void transitionTo(DialMode dialMode){
		// Ignored while a transition runs or when the mode is unchanged, so repeated calls cannot
		// stack animations.
		if(isTransitioning){
			return;
		}
		if(currentDialMode == dialMode){
			return;
		}
		isTransitioning = true;
		previousDialMode = currentDialMode;
		currentDialMode = dialMode;
		transitionInAnimator.cancel();
		// Spot animators are reset so the outgoing spots start at full size and the incoming spots
		// can run again from their first run.
		resetDialSpotAnimators();
		transitionSweepAngle = 0;
		transitionStartAngle = DIAL_START_ANGLE;
		currentTransitionInMode = TransitionMode.BACKGROUND;
		transitionOutAnimator.cancel();
		if(currentDialMode == DialMode.SOLID){
			transitionOutAnimator.setInterpolator(new LinearInterpolator());
		}else if(currentDialMode == DialMode.SPOTTED){
			transitionOutAnimator.setInterpolator(new LinearInterpolator());
		}
		transitionOutAnimator.start();
		
		// Leaving the spotted mode delays the incoming reveal by 250 ms, giving the outgoing spots
		// time to shrink before the new mode starts overlapping them.
		long delay = 0;
		if(previousDialMode == DialMode.SPOTTED){
			delay = 250;
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				if(transitionInAnimator != null){
					transitionIn();
				}
			}
		}, delay);
	}
	
	public void toggleMode(){
		if(currentDialMode == DialMode.SOLID){
			transitionTo(DialMode.SPOTTED);
		}else if(currentDialMode == DialMode.SPOTTED){
			transitionTo(DialMode.SOLID);
		}
	}
	
	public void setSnapingAllowed(boolean value){
		allowSnappingToDial = value;
	}
	
	public void divideIntoSections(int sections){
		divideIntoSections(sections, DialMode.SOLID);
	}
	
	/**
	 * Builds sections+1 boundary angles from 110 to 430; 4 sections give steps of 80: 110, 190,
	 * 270, 350, 430. The result is kept only if the count for that mode changes.
	 */
	public void divideIntoSections(int sections, DialMode dialMode){
		if(sections < 0){
			return;
		}
		float div = DIAL_SWEEP_ANGLE/sections;
		float[] newSolidAngles = new float[sections+1];
		float a = DIAL_START_ANGLE;
		int i;
		for(i = 0; i < sections+1; i++){
			newSolidAngles[i] = a;
			a += div;
		}
		if(dialMode == DialMode.SOLID && numSolidDivisions != sections){
			numSolidDivisions = sections;
			solidDivisionAngles = newSolidAngles;
			solidDivisionAngle = div;
			invalidateIf(dialMode);
		}else if(dialMode == DialMode.SPOTTED && numSpottedDivisions != sections){
			numSpottedDivisions = sections;
			spottedDivisionAngles = newSolidAngles;
			spottedDivisionAngle = div;
			// Old spot animators are detached from the view before being replaced, so they stop
			// invalidating it.
			if(spottedDialAnimators != null){
				for(SpottedDialAnimator sda : spottedDialAnimators){
					sda.destroy();
				}
			}
			// One animator per boundary angle, each growing 0..1 over 250 ms with deceleration.
			spottedDialAnimators = new SpottedDialAnimator[numSpottedDivisions+1];
			SpottedDialAnimator sda;
			int i2;
			for(i2 = 0; i2 < spottedDialAnimators.length; i2++){
				sda = new SpottedDialAnimator(this);
				sda.setInterpolator(new DecelerateInterpolator());
				sda.setFloatValues(0, 1);
				sda.setDuration(250);
				spottedDialAnimators[i2] = sda;
			}
			invalidateIf(dialMode);
		}
	}
	
	/**
	 * Only the spotted mode keeps per-spot state to reset.
	 */
	public void reset(){
		switch(currentDialMode){
			case SPOTTED:
				resetDialSpotAnimators();
				break;
		}
	}
	
	/**
	 * Nulls the incoming animator so delayed runnables from transitions find it null and do
	 * nothing.
	 */
	public void destroy(){
		listener = null;
		if(transitionInAnimator != null){
			transitionInAnimator.cancel();
			transitionInAnimator.removeAllListeners();
			transitionInAnimator.removeAllUpdateListeners();
			transitionInAnimator = null;
		}
		if(spottedDialAnimators != null){
			for(SpottedDialAnimator sda : spottedDialAnimators){
				sda.destroy();
			}
			spottedDialAnimators = null;
		}
	}
	
	/**
	 * Scans whole degrees from 110 to 430 and returns the one whose point on the circle is nearest
	 * the touch, so results are integers within the dial and never fall in the gap.
	 */
	private float getClosestDialAngleToPosition(float x, float y){
		int i;
		float d;
		float cd = Float.MAX_VALUE;
		float a = -1;
		for(i = (int) DIAL_START_ANGLE; i <= (int) (DIAL_START_ANGLE+DIAL_SWEEP_ANGLE); i += 1){
			d = getDistanceToDialAngleFromPosition(x, y, i);
			if(d < cd){
				cd = d;
				a = i;
			}
		}
		return a;
	}
	
	/**
	 * Returns the index of the nearest boundary angle; callers use it only when solid divisions
	 * exist.
	 */
	private int getClosestDialDivisionToPosition(float x, float y){
		int i;
		float d;
		float z;
		float cd = Float.MAX_VALUE;
		int ei = 0;
		for(i = 0; i < solidDivisionAngles.length; i += 1){
			z = solidDivisionAngles[i];
			d = getDistanceToDialAngleFromPosition(x, y, z);
			if(d < cd){
				cd = d;
				ei = i;
			}
		}
		return ei;
	}
	
	/**
	 * A segment is measured by its end only, since the end is the part that gets dragged.
	 */
	private float getDistanceToDialSegmentFromPosition(float x, float y, RadialDialSegment section){
		float a;
		if(numSolidDivisions > 0){
			a = getAngleOfDivision(section.getEndDivision());
		}else{
			a = section.getEndAngle();
		}
		return getDistanceToDialAngleFromPosition(x, y, a);
	}
	
	private float getDistanceToDialAngleFromPosition(float x, float y, float angle){
		float d;
		// Angles past 360 (up to 430) are folded back; the point on the circle is the same either
		// way.
		PointF p = getPositionOfDegree(angle%360);
		d = (float) Math.sqrt(Math.pow(p.x-x, 2)+Math.pow(p.y-y, 2));
		return d;
	}
	
	private PointF getPositionOfDegree(float degree){
		float a = degree*degreesToRadians;
		return getPositionOfRadian(a);
	}
	
	private PointF getPositionOfRadian(float radian){
		PointF p = new PointF();
		// Screen y grows downward, so positive sine places angles 0 to 180 on the lower half,
		// matching drawArc.
		p.x = dialCenterPoint.x+(GlobalDimensions.RADIAL_DIAL_RADIUS*FloatMath.cos(radian));
		p.y = dialCenterPoint.y+(GlobalDimensions.RADIAL_DIAL_RADIUS*FloatMath.sin(radian));
		return p;
	}
	
	private float getAngleOfDivision(int division){
		// An out-of-range division or missing angles falls back to the dial start.
		if(solidDivisionAngles == null || division >= solidDivisionAngles.length){
			return DIAL_START_ANGLE;
		}
		return solidDivisionAngles[division];
	}
	
	private float getSweepAngleOfDivisions(int divisions){
		// Division count times division size; with 4 divisions, 2 divisions span 160 degrees.
		return (DIAL_SWEEP_ANGLE/numSolidDivisions)*divisions;
	}
	
	private void resetDialSpotAnimators(){
		for(SpottedDialAnimator sda : spottedDialAnimators){
			sda.reset();
		}
	}
	
	/**
	 * Redraws only when the changed mode is the one on screen.
	 */
	private void invalidateIf(DialMode dialMode){
		if(currentDialMode == dialMode){
			invalidate();
		}
	}
	
	/**
	 * A value animator that counts how often it was started and exposes its latest value and run
	 * flags, so drawing code can read a spot's progress without listeners of its own.
	 */
	private static class SpottedDialAnimator extends ValueAnimator{
		
		private RadialDialView dial;
		private int runCount = 0;
		public float currentValue = 0;
		public boolean hasStarted = false;
		public boolean hasStopped = false;
		
		private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener(){
			@Override
			public void onAnimationUpdate(ValueAnimator animation){
				// Each frame stores the value and redraws the owning dial while it is attached.
				currentValue = (Float)animation.getAnimatedValue();
				if(dial != null){
					dial.invalidate();
				}
			}
		};
		
		private Animator.AnimatorListener listener = new Animator.AnimatorListener(){
			@Override
			public void onAnimationStart(Animator animation){
				hasStarted = true;
				hasStopped = false;
			}
			@Override
			public void onAnimationEnd(Animator animation){
				hasStopped = true;
			}
			@Override
			public void onAnimationRepeat(Animator animation){}
			@Override
			public void onAnimationCancel(Animator animation){}
		};
		
		public SpottedDialAnimator(RadialDialView dialObject){
			super();
			dial = dialObject;
			addUpdateListener(updateListener);
			addListener(listener);
		}
		
		/**
		 * Counts every start, including restarts, so the first run (growth) and second run
		 * (fade-in) can be told apart.
		 */
		@Override
		public void start(){
			runCount++;
			super.start();
		}
		
		public int getRunCount(){
			return runCount;
		}
		
		/**
		 * Cancels any run and returns the spot to its unstarted state, so the next transition
		 * starts it from run one.
		 */
		public void reset(){
			cancel();
			runCount = 0;
			currentValue = 0;
			hasStarted = false;
			hasStopped = false;
		}
		
		/**
		 * Detaches from the dial so late frames no longer redraw it.
		 */
		public void destroy(){
			removeAllListeners();
			removeAllUpdateListeners();
			dial = null;
		}
	}
}
