/*
 * A grid layout that places child views in equal-sized cells and lets the user press, hold and
 * drag a cell to a new position, with other cells sliding aside in staggered animations. The
 * logical order lives in mGridChildren, and index i maps row-major to column i % nColumns and row
 * i / nColumns. On touch down a translucent snapshot ImageView covers the pressed view; after
 * nHoldToDragAmount ms startDrag enlarges it, moves schedule updateOrder, and release flies the
 * snapshot back to its cell or removes the item. A drag can also be handed to connected consumer
 * grids, and updateDimensions wraps the cell container in a scroll view whenever the cells need
 * more room than the view has.
 */
package com.garvivex.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvivex.android.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Direct children are the cell container at index 0 (or the scroll view that wraps it) and the
 * drag snapshot added last, so the snapshot draws above the cells.
 */
public class GarvivexGridView extends FrameLayout {

	/**
	 * Column and row counts are kept at 1 or more by their setters; dynamic mode recomputes one of
	 * them from the child count on each add or remove.
	 */
	protected int nColumns = 1;
	protected int nRows = 1;
	
	/**
	 * Values accepted by setReorderSetting; updateOrder handles SWAP with swapViews and FILL with
	 * reorderViews.
	 */
	public static final int SWAP = 0;
	public static final int FILL = 1;
	public static final int GAP = 2;
	
	/**
	 * Rectangle the cells are laid out from: set by onLayout, then grown to the room the cells
	 * need or reset by updateDimensions. Every cell rect is offset from its left and top, and
	 * internalOnLayout does nothing while it is empty.
	 */
	protected Rect mGridViewBounds = null;
	/**
	 * Insets applied inside each cell by getLayoutForGridAt when padding is requested; setPadding
	 * clamps negative values to 0.
	 */
	protected Rect mPadding = null;
	
	/**
	 * Screen-pixel distance from the dragged view's top-left to the finger, so the snapshot keeps
	 * the grab point under the finger instead of jumping; stopDrag resets it to (0,0).
	 */
	protected Point mActiveDragViewOffset = null;
	/**
	 * Raw screen position of the touch down, used for the cancel distance check before the hold
	 * timer fires.
	 */
	protected Point mFirstTouchPosition = null;
	/**
	 * Latest raw screen touch position, updated in place on every event and replaced by the copied
	 * point when a drag is received from another grid.
	 */
	protected Point mCurrentTouchPosition = null;
	
	/**
	 * Cell size in pixels, computed by calculateGridDimensions from the bounds and the min/max
	 * cell size.
	 */
	protected int mGridWidth = 0;
	protected int mGridHeight = 0;
	
	protected boolean mIsScrolling = false;
	
	
	/**
	 * Set by updateOrder and cleared once the drop animation ends and onItemsChanged has been
	 * dispatched, so listeners hear once per drag.
	 */
	protected boolean bItemsChanged = false;
	
	/**
	 * True from startDrag or transferFrom until stopDrag; getIsDragging also requires a candidate
	 * view.
	 */
	protected boolean bIsDragging = false;
	/**
	 * Index the dragged view should move to; -1 means none, and updateOrder ignores negative
	 * values.
	 */
	protected int nDraggedViewCandidateIndex = -1;
	
	/**
	 * Reused animator that flies the snapshot back to its cell on release; its end listener
	 * restores the real view.
	 */
	protected ObjectAnimator mActiveDragViewAnimator = null;
	/**
	 * Scale-up pop played when a drag starts; startDrag replaces it with a new animator on each
	 * drag.
	 */
	protected ObjectAnimator mPreActiveDragViewAnimator = null;
	protected ObjectAnimator mCenterGridInLayoutAnimator = null;
	/**
	 * Layout animators still running on children, kept so one can be cancelled before a new one
	 * starts on the same child; each is removed by mReorderViewListener when it ends.
	 */
	protected ArrayList<ObjectAnimator> mRunningReorderAnimators = null;
	
	protected boolean bReorderingIsAllowed = true;
	protected boolean bReorderAnimation = true;
	protected boolean bCenterAnimation = false;
	
	protected boolean bDynamicColumns = false;
	protected boolean bDynamicRows = false;
	
	protected boolean bDragAwayToRemove = false;
	protected boolean bCenterViewInLayout = false;
	
	/**
	 * Factor the snapshot grows to when the hold timer fires.
	 */
	protected float nScaleAmount = 1.15f;
	protected int mReorderType = FILL;
	/**
	 * Milliseconds added to the start delay of each successive animated child during a relayout.
	 */
	protected int nReorderAnimationStaggerAmount = 25;
	/**
	 * Milliseconds a press must be held before dragging begins.
	 */
	protected int nHoldToDragAmount = 300;
	/**
	 * Reorder moves whose computed duration is at or below this value are laid out at once instead
	 * of animated.
	 */
	protected int nMinAnimationDuration = 0;
	
	/**
	 * Milliseconds the finger must stay over a new cell before the order changes; 0 or less
	 * reorders on the move itself.
	 */
	protected int nReorderDelay = 300;
	
	/**
	 * Only width and height are read; a value of 0 disables that bound. The rects are stored by
	 * reference.
	 */
	protected Rect mMinGridSize = null;
	protected Rect mMaxGridSize = null;
	
	/**
	 * Holds all grid children, so child layout coordinates are relative to it; updateDimensions
	 * can move it into and out of the scroll view.
	 */
	protected FrameLayout mGridContainer = null;
	/**
	 * Logical order of the children. The container's own child order follows it only after
	 * relayerViews runs.
	 */
	protected ArrayList<View> mGridChildren = null;
	
	/**
	 * View being pressed or dragged, hidden while its snapshot is shown; null when no press is
	 * active.
	 */
	protected View mActiveDragView = null;
	protected ImageView mActiveDragImageView = null;
	
	/**
	 * Non-null only while the cells need more room than this view has.
	 */
	protected GarvivexScrollView mScrollView = null;
	
	/**
	 * Group the snapshot lives in, so the snapshot's x/y are relative to it; defaults to this
	 * grid, and setDragContainer can move it elsewhere.
	 */
	protected ViewGroup mDragContainer = null;
	
	/**
	 * Grid that took over the current drag; while set, onTouchEvent forwards every event to it
	 * until the finger lifts.
	 */
	protected GarvivexGridView mActiveExternalGridView = null;
	
	protected Handler mHandler = null;
	protected ArrayList<GarvivexGridViewListener> mListeners = null;
	
	/**
	 * Consumers receive drags from this grid and feeders send drags to it; the add methods keep
	 * both sides linked.
	 */
	protected ArrayList<GarvivexGridView> mConsumerGrids = null;
	protected ArrayList<GarvivexGridView> mFeederGrids = null;
	
	public GarvivexGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GarvivexGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GarvivexGridView(Context context) {
		super(context);
		init();
	}

	/**
	 * The container goes in at index 0 and the snapshot at the end so the snapshot draws on top.
	 * Animators are built once and reused, and the centring animator always targets the
	 * container's x.
	 */
	protected void init(){
		mGridContainer = new FrameLayout(getContext());
		mGridContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		super.addView(mGridContainer, 0);
		
		mActiveDragImageView = new ImageView(getContext());
		mActiveDragImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		super.addView(mActiveDragImageView, getChildCount());
		
		mDragContainer = this;
		
		mGridViewBounds 			= new Rect();
		mPadding 					= new Rect();
		mMinGridSize 				= new Rect();
		mMaxGridSize 				= new Rect();
		
		mActiveDragViewOffset 		= new Point();
		mFirstTouchPosition 		= new Point();		
		mCurrentTouchPosition 		= new Point();
		
		mRunningReorderAnimators 	= new ArrayList<ObjectAnimator>();
		
		mGridChildren 				= new ArrayList<View>();		
		
		mActiveDragViewAnimator = new ObjectAnimator();
		mActiveDragViewAnimator.setInterpolator(new DecelerateInterpolator());
		mActiveDragViewAnimator.addListener(mDragViewListener);
		mActiveDragViewAnimator.addUpdateListener(mDragViewUpdateListener);
		
		mPreActiveDragViewAnimator = new ObjectAnimator();
		mPreActiveDragViewAnimator.setInterpolator(new OvershootInterpolator());	
		
		mCenterGridInLayoutAnimator = new ObjectAnimator();
		mCenterGridInLayoutAnimator.setInterpolator(new DecelerateInterpolator());
		mCenterGridInLayoutAnimator.setTarget(mGridContainer);
		mCenterGridInLayoutAnimator.addListener(mCenterViewListener);
		mCenterGridInLayoutAnimator.setPropertyName("x");
		
		mHandler = new Handler();
		
		mConsumerGrids = new ArrayList<GarvivexGridView>();
		mFeederGrids = new ArrayList<GarvivexGridView>();
		mListeners = new ArrayList<GarvivexGridView.GarvivexGridViewListener>();
	}
	
	public int getColumns(){
		return nColumns;
	}
	
	/**
	 * Clamped to at least 1, then the cell size is recomputed from the current bounds and the
	 * children are re-placed without animation.
	 */
	public void setColumns(int value){
		nColumns = Math.max(1, value);
		calculateGridDimensions();
		internalOnLayout();
	}
	
	public int getRows(){
		return nRows;
	}
	
	public void setRows(int value){
		nRows = Math.max(1, value);
		calculateGridDimensions();
		internalOnLayout();
	}
	
	public void setDynamicColumns(boolean value){
		bDynamicColumns = value;
	}
	
	public void setDynamicRows(boolean value){
		bDynamicRows = value;
	}
	
	public int getHoldToDragAmount(){
		return nHoldToDragAmount;
	}
	
	/**
	 * Negative values become 0, so the drag starts on the next handler turn after the press.
	 */
	public void setHoldToDragAmount(int value){
		nHoldToDragAmount = Math.max(0, value);
	}
	
	public Rect getPadding(){
		return mPadding;
	}
	
	@Override
	public void setPadding(int l, int t, int r, int b){
		// Stored as per-cell insets only; the value is not passed to super, so the view's own
		// padding stays as it was.
		mPadding = new Rect(Math.max(0, l), Math.max(0, t), Math.max(0, r), Math.max(0, b));
		internalOnLayout();
	}
	
	public boolean getReorderingAllowed(){
		return bReorderingIsAllowed;
	}
	
	public void setReorderingAllowed(boolean value){
		bReorderingIsAllowed = value;
	}
	
	public boolean getIsReorderingAnimated(){
		return bReorderAnimation;
	}
	
	public void setIsReorderingAnimated(boolean value){
		bReorderAnimation = value;
	}
	
	public boolean getIsCenteringAnimated(){
		return bCenterAnimation;
	}
	
	public void setIsCenteringAnimated(boolean value){
		bCenterAnimation = value;
	}
	
	public int getMinAnimationDuration(){
		return nMinAnimationDuration;
	}
	
	public void setMinAnimationDuration(int value){
		nMinAnimationDuration = value;
	}
	
	public int getReorderAnimationStaggerAmount(){
		return nReorderAnimationStaggerAmount;
	}
	
	public void setReorderAnimationStaggerAmount(int value){
		nReorderAnimationStaggerAmount = Math.max(0, value);
	}
	
	/**
	 * Any value other than the three constants is ignored and the current type is kept.
	 */
	public void setReorderSetting(int value){
		switch(value){
		case SWAP:
			mReorderType = SWAP;
			break;
		case FILL:
			mReorderType = FILL;
			break;
		case GAP:
			mReorderType = GAP;
			break;
		}
	}
	
	public int getReorderDelay(){
		return nReorderDelay;
	}
	
	/**
	 * No clamp here; 0 or a negative value makes onTouchEvent reorder immediately instead of
	 * posting mUpdateOrderRunnable.
	 */
	public void setReorderDelay(int value){
		nReorderDelay = value;
	}
	
	public boolean getDragAwayToRemove(){
		return bDragAwayToRemove;
	}
	
	public void setDragAwayToRemove(boolean value){
		bDragAwayToRemove = value;
	}
	
	public boolean getIsViewCenteredInlayout(){
		return bCenterViewInLayout;
	}
	
	public void setIsViewCenteredInLayout(boolean value){
		bCenterViewInLayout = value;
	}
	
	public boolean getIsDragging(){
		return bIsDragging && mActiveDragView != null;
	}
	
	public void setMinGridSize(Rect value){
		mMinGridSize = value;
	}
	
	public void setMaxGridSize(Rect value){		
		mMaxGridSize = value;
	}
	
	/**
	 * Both bounds get their own copy of the same rect, which fixes the cell size whenever the
	 * bounds are non-zero.
	 */
	public void setExplicitGridSize(Rect value){
		mMinGridSize = new Rect(value);
		mMaxGridSize = new Rect(value);
	}
	
	public void addListener(GarvivexGridViewListener listener){
		if(!mListeners.contains(listener)){
			mListeners.add(listener);
		}
	}
	
	public GarvivexScrollView getScroller(){
		return mScrollView;
	}
	
	/**
	 * A grid refuses a view it already holds.
	 */
	public boolean transferAllowed(View view){
		boolean allowed = true;
		
		if(mGridChildren.contains(view)){
			allowed = false;
		}
		
		return allowed;
	}
	
	/**
	 * Takes over a drag begun in another grid. It copies the sender's snapshot appearance and
	 * hides the sender's image, places its own snapshot at the touch using the sender's grab
	 * offset, then inserts the view at the cell under the finger and reports onItemAdded.
	 */
	public void transferFrom(DragTransferData data){
		bIsDragging = true;

		mActiveDragView = data.activeDragView;
		mActiveDragImageView.setImageDrawable(data.activeDragImageView.getDrawable());
		mActiveDragImageView.setScaleX(data.activeDragImageView.getScaleX());
		mActiveDragImageView.setScaleY(data.activeDragImageView.getScaleY());
		mActiveDragImageView.setAlpha(data.activeDragImageView.getAlpha());
		mActiveDragImageView.setVisibility(View.VISIBLE);
		mActiveDragImageView.bringToFront();
		data.activeDragImageView.setVisibility(View.INVISIBLE);

		mCurrentTouchPosition = data.currentTouchPosition;
		mActiveDragViewOffset = data.activeDragViewOffset;
		
		// Converted from screen coordinates to this grid's drag container coordinates.
		mActiveDragImageView.setX(mCurrentTouchPosition.x - mActiveDragViewOffset.x - getLocationOnScreen(mDragContainer).x);
		mActiveDragImageView.setY(mCurrentTouchPosition.y - mActiveDragViewOffset.y - getLocationOnScreen(mDragContainer).y);

		int index = getIndexForLocation(mCurrentTouchPosition.x, mCurrentTouchPosition.y);
		// A touch outside every cell gives -1, which becomes 0, and an index past the end is
		// clamped to the count; with 5 children, a touch over cell 7 inserts at 5, the end.
		index = Math.max(0, Math.min(mGridChildren.size(), index));
		nDraggedViewCandidateIndex = index;

		addView(mActiveDragView, index);
		dispatchItemAdded(mActiveDragView);
	}
	
	/**
	 * Moves the snapshot under the given group so it can be drawn above other views; null is
	 * ignored.
	 */
	public void setDragContainer(ViewGroup view){
		if(view != null){
			mDragContainer = view;
			super.removeView(mActiveDragImageView);
			mDragContainer.addView(mActiveDragImageView);
		}
	}
	
	public void clearDragContainer(){
		if(mDragContainer != this){
			mDragContainer.removeView(mActiveDragImageView);
			super.addView(mActiveDragImageView, getChildCount());
			mDragContainer = this;
		}
	}
	
	/**
	 * Also registers this grid as a feeder of the other; the contains checks on both sides stop
	 * the mutual calls from recursing, and a grid cannot consume itself.
	 */
	public void addConsumerGrid(GarvivexGridView gridView){
		if(!mConsumerGrids.contains(gridView) && gridView != this){
			mConsumerGrids.add(gridView);
			gridView.addFeederGrid(this);
		}
	}
	
	/**
	 * Removes only this side of the link; the other grid's feeder list is unchanged.
	 */
	public void removeConsumerGrid(GarvivexGridView gridView){		
		mConsumerGrids.remove(gridView);	
	}
	
	public void addFeederGrid(GarvivexGridView gridView){
		if(!mFeederGrids.contains(gridView) && gridView != this){
			mFeederGrids.add(gridView);
			gridView.addConsumerGrid(this);
		}
	}
	
	public void removeFeederGrid(GarvivexGridView gridView){		
		mFeederGrids.remove(gridView);	
	}
	
	/**
	 * Calls onLayout directly with the stored bounds and changed set to true, forcing a full
	 * recalculation; the annotation silences the lint warning about calling onLayout directly.
	 */
	@SuppressLint("WrongCall")
	public void forceOnLayout(){
		onLayout(true, mGridViewBounds.left, mGridViewBounds.top, mGridViewBounds.right, mGridViewBounds.bottom);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Work happens only on a size or position change; the bounds then come straight from the
		// arguments and the cell size is derived from them.
		if(changed){
			mGridViewBounds = new Rect(l, t, r, b);
			calculateGridDimensions();			
			
			mGridContainer.layout(l, t, r, b);
			
			internalOnLayout();
		}
	}
	
	@Override
	public void addView(View child) {
		internalAddView(child, mGridChildren.size());
	}
	
	@Override
	public void addView(View child, int index) {
		internalAddView(child, index);
	}
	
	@Override
	public void addView(View child, int row, int column) {
		// Row-major: row 2, column 1 with 4 columns gives index 9, and the index must not exceed
		// the current child count for the list insert.
		int index = (nColumns * row) + column;
		internalAddView(child, index);
	}
	
	@Override
	public void removeView(View child) {
		internalRemoveView(child);
	}
	
	@Override
	public void removeViewAt(int index) {
		// Indexes at or past the child count are ignored.
		if(index < mGridChildren.size()){
			View viewToRemove = mGridChildren.get(index);
			internalRemoveView(viewToRemove);
		}
	}
	
	@Override
	public void removeAllViews() {
		// Clears both lists without relayout, listener events or scroll view changes.
		mGridContainer.removeAllViews();
		mGridChildren.clear();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		boolean returnVal = true;
		
		// An invisible grid declines the event.
		if(this.getVisibility() != View.VISIBLE){
			returnVal = false;
		} else {
			int action = event.getAction();
			// The mask strips pointer-index bits so the pointer down and up actions match their
			// cases.
			int actionCode = action & MotionEvent.ACTION_MASK;			
			
			// After a transfer, the rest of the gesture belongs to the receiving grid, and lifting
			// the finger ends the forwarding.
			if(mActiveExternalGridView != null){
				returnVal = mActiveExternalGridView.dispatchTouchEvent(event);
				if(actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_POINTER_UP){
					mActiveExternalGridView = null;
				}
			} else {		
				// Raw screen coordinates, because cell hit testing compares against the
				// container's screen position.
				mCurrentTouchPosition.x = Math.round(event.getRawX());
				mCurrentTouchPosition.y = Math.round(event.getRawY());
				Point scrolledTouchPosition = new Point(mCurrentTouchPosition);
				
				switch(actionCode){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// A press on an empty cell or outside the cells starts nothing.
					View view = getViewAtLocation(scrolledTouchPosition.x, scrolledTouchPosition.y);
					if(view != null){					
						setDragCandidate(view);
						
						mFirstTouchPosition.x = Math.round(event.getRawX());
						mFirstTouchPosition.y = Math.round(event.getRawY());
						
						// dragging starts only after the view has been held long enough
						mHandler.postDelayed(mStartDragRunnable, nHoldToDragAmount);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if(getIsDragging()){
						// The snapshot follows the finger minus the grab offset, converted to drag
						// container coordinates.
						mActiveDragImageView.setX(event.getRawX() - mActiveDragViewOffset.x - getLocationOnScreen(mDragContainer).x);
						mActiveDragImageView.setY(event.getRawY() - mActiveDragViewOffset.y - getLocationOnScreen(mDragContainer).y);
						
						int newIndex = getIndexForLocation(scrolledTouchPosition.x, scrolledTouchPosition.y);
						// Dragging past the last item targets the last slot; -1 outside every cell
						// is kept, and updateOrder ignores it.
						newIndex = Math.min(newIndex, mGridChildren.size() - 1);
						
						if(bReorderingIsAllowed && newIndex != nDraggedViewCandidateIndex){
							nDraggedViewCandidateIndex = newIndex;
							
							// Each cell change restarts the timer, so only a cell held for
							// nReorderDelay ms triggers a reorder.
							if(nReorderDelay > 0){
								mHandler.removeCallbacks(mUpdateOrderRunnable);
								mHandler.postDelayed(mUpdateOrderRunnable, this.nReorderDelay);
							} else {
								updateOrder();
							}		
						}
						
						// hand the dragged view over to the first consumer grid under the touch that accepts it
						for(GarvivexGridView connectedGridView: mConsumerGrids){
							int[] location = new int [2];
							connectedGridView.getLocationOnScreen(location);
							// Bounds are in screen coordinates to match the raw touch position.
							Rect connectedGridBounds = new Rect(location[0], location[1], location[0] + connectedGridView.getWidth(), location[1] + connectedGridView.getHeight());
							if(connectedGridBounds.contains(mCurrentTouchPosition.x, mCurrentTouchPosition.y) && connectedGridView.transferAllowed(mActiveDragView)){
								transferTo(connectedGridView);
								// Returns at once, so the scroll view is not sent this event.
								return true;
							}
						}						
					} else {
						// Before the hold timer fires, moving more than 25 px from the down point
						// cancels the press; from (100,100) to (120,116) is about 25.6 px, so it
						// cancels, and stopDrag also drops the pending start.
						if((float)Math.sqrt(Math.pow(mCurrentTouchPosition.x - mFirstTouchPosition.x, 2) + Math.pow(mCurrentTouchPosition.y - mFirstTouchPosition.y, 2)) > CANCEL_DRAG_MOVE_DISTANCE){
							stopDrag();
							clearDragCandidate();
						}						
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					if(getIsDragging()){						
						// Dropping the pending reorder keeps the order from changing after
						// release.
						mHandler.removeCallbacks(mUpdateOrderRunnable);
						
						Point globalPosition = getLocationOnScreen(mGridContainer);
						Rect globalViewBounds = new Rect(globalPosition.x, globalPosition.y, globalPosition.x + mGridContainer.getWidth(), globalPosition.y + mGridContainer.getHeight());
						
						// In drag-away mode, a drop outside the container shrinks the snapshot to
						// nothing and removes the view at once, which fires onItemRemoved. The
						// candidate is cleared at the animation's end only if no new press has
						// replaced it.
						if(bDragAwayToRemove && !globalViewBounds.contains(mCurrentTouchPosition.x, mCurrentTouchPosition.y)){
							Log.d("GRID", "Removing item");
							PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", mActiveDragImageView.getScaleX(), 0);
							PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", mActiveDragImageView.getScaleY(), 0);
							PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha", mActiveDragImageView.getAlpha(), 1);
							
							ObjectAnimator dragDestroyAnimator = ObjectAnimator.ofPropertyValuesHolder(mActiveDragImageView, scaleXHolder, scaleYHolder, alphaHolder);
							dragDestroyAnimator.setInterpolator(new AnticipateInterpolator());
							dragDestroyAnimator.setDuration(250);
							final View removedView = mActiveDragView;
							dragDestroyAnimator.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									if(mActiveDragView == removedView){
										clearDragCandidate();
									}
								}
							});
							dragDestroyAnimator.start();
							
							removeView(mActiveDragView);
						} else {
							// Otherwise the snapshot flies from where it is to the cell of the
							// view's current index, with the cell rect converted from container to
							// drag container coordinates.
							int index = mGridChildren.indexOf(mActiveDragView);
							
							Point targetGrid = getGridForIndex(index);
							Rect targetLayout = getLayoutForGridAt(targetGrid.x, targetGrid.y);			
							
							int startX = Math.round(mActiveDragImageView.getX());
							int endX = targetLayout.left + getLocationOnScreen(mGridContainer).x - getLocationOnScreen(mDragContainer).x;
							int startY = Math.round(mActiveDragImageView.getY());
							int endY = targetLayout.top + getLocationOnScreen(mGridContainer).y - getLocationOnScreen(mDragContainer).y;
							
							// Duration is distance at 800 px per second, so 400 px takes 500 ms;
							// setDuration then raises anything shorter to 250 ms.
							long duration = Math.round(((float)Math.sqrt(Math.pow(endX - startX, 2) + Math.pow(endY - startY, 2)) / DRAG_PIXELS_PER_SECOND) * 1000);
							
							PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat("x", startX, endX);
							PropertyValuesHolder yHolder = PropertyValuesHolder.ofFloat("y", startY, endY);
							PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", mActiveDragImageView.getScaleX(), 1);
							PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", mActiveDragImageView.getScaleY(), 1);
							PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha", mActiveDragImageView.getAlpha(), 1);
							
							mActiveDragViewAnimator.setTarget(mActiveDragImageView);
							mActiveDragViewAnimator.setDuration(Math.max(250, duration));
							mActiveDragViewAnimator.setValues(xHolder, yHolder, scaleXHolder, scaleYHolder, alphaHolder);
							mActiveDragViewAnimator.start();
						}
						
						// Ends the drag state but keeps mActiveDragView, which the drop
						// animation's end listener still needs to make the real view visible
						// again.
						stopDrag();
						
					} else {
						// An up before the hold timer fired counts as a tap: onItemSelected fires,
						// then the press is undone.
						if(mActiveDragView != null){
							dispatchItemSelected(mActiveDragView);
						}
						stopDrag();
						clearDragCandidate();
					}		
					
					mIsScrolling = false;
					
					break;
				}
				
				// The scroll view gets events only while no view is pressed, so pressing an item
				// does not scroll the grid; once a press is cancelled by moving, later moves
				// scroll.
				if(mScrollView != null){
					switch(actionCode){
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_POINTER_DOWN:
					case MotionEvent.ACTION_POINTER_UP:
						if(mActiveDragView == null){
							mScrollView.dispatchTouchEvent(event);
						}
						break;					
					}
				}
				
				// Events are consumed only while a view is pressed or dragged; returning false on
				// a down with no view stops the rest of that gesture from arriving here.
				returnVal = mActiveDragView != null;
			}
		}
		
		return returnVal;
	}

	/**
	 * Duplicates are ignored, and the view is inserted at the same index in both lists. In dynamic
	 * mode the count is rounded up: 7 items in 2 rows gives 4 columns, and columns win when both
	 * flags are set. onItemAdded is not sent from here.
	 */
	protected void internalAddView(View child, int index){
		if(!mGridChildren.contains(child)){
			mGridChildren.add(index, child);
			mGridContainer.addView(child, index);
			
			if(bDynamicColumns){
				nColumns = (int)Math.ceil(mGridChildren.size() / (float)nRows);				
			} else if(bDynamicRows){
				nRows = (int)Math.ceil(mGridChildren.size() / (float)nColumns);	
			}
			
			internalOnLayout(bReorderAnimation);
		}
	}
	
	/**
	 * onItemRemoved fires after the relayout has started, for views that were in the grid.
	 */
	protected void internalRemoveView(View child){
		if(mGridChildren.contains(child)){
			mGridChildren.remove(child);
			mGridContainer.removeView(child);
			
			if(bDynamicColumns){
				nColumns = (int)Math.ceil(mGridChildren.size() / (float)nRows);				
			} else if(bDynamicRows){
				nRows = (int)Math.ceil(mGridChildren.size() / (float)nColumns);	
			}
			
			internalOnLayout(bReorderAnimation);
			
			dispatchItemRemoved(child);
		}
	}
	
	/**
	 * Places each child directly in its cell; cells past the child count are left empty.
	 */
	protected void internalOnLayout(){
		if(!mGridViewBounds.isEmpty()){
			updateDimensions();
			
			
			for(int x = 0; x < nColumns; x++){
				for(int y = 0; y < nRows; y++){
					int index = getIndexForGridAt(x, y);
					if(index < mGridChildren.size()){
						View child = mGridChildren.get(index);
						Rect childDimensions = getLayoutForGridAt(x, y);
						child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);	
						child.layout(childDimensions.left, childDimensions.top, childDimensions.right, childDimensions.bottom);
					}
				}
			}
		}
	}
	
	/**
	 * Snaps one child to the cell of its current index; a view not in the grid is ignored.
	 */
	protected void internalOnLayout(View child){
		int index = mGridChildren.indexOf(child);
		if(index > -1){
			Point grid = getGridForIndex(index);
			Rect childDimensions = getLayoutForGridAt(grid.x, grid.y);
			child.layout(childDimensions.left, childDimensions.top, childDimensions.right, childDimensions.bottom);
		}
	}
	
	protected void internalOnLayout(boolean animate){
		internalOnLayout(animate, false);
	}
	
	/**
	 * Animates each child from its current frame to its cell. Duration is distance at 2000 px per
	 * second, so a 300 px move takes 150 ms. Each animated child starts
	 * nReorderAnimationStaggerAmount ms after the previous one, while children that don't move add
	 * no delay. With reverse, the stagger runs from the last child back.
	 */
	protected void internalOnLayout(boolean animate, boolean reverse){
		
		if(!animate){
			internalOnLayout();
		} else {
			int totalDelay = 0;
			int currentDelay = 0;
			
			for(int i = 0; i < mGridChildren.size(); i++){
				
				int index = i;
				if(reverse){
					index = mGridChildren.size() - 1 - i;
				}
				
				View child = mGridChildren.get(index);
				Rect childTarget = getLayoutForView(child);
				
				int startX = child.getLeft();
				int endX = childTarget.left;
				int startY = child.getTop();
				int endY = childTarget.top;
				int startR = child.getRight();
				int endR = childTarget.right;
				int startB = child.getBottom();
				int endB = childTarget.bottom;
				
				long duration = Math.round(((float)Math.sqrt(Math.pow(endX - startX, 2) + Math.pow(endY - startY, 2)) / RE_ORDER_PIXELS_PER_SECOND) * 1000);
				
				// Tracks when the last animation ends, so the settle pass below runs after all of
				// them.
				totalDelay = (int)Math.max(totalDelay, currentDelay + duration);
				
				if(endX != startX || endY != startY){
					// Moves too short to be worth animating are snapped into place instead.
					if(duration > nMinAnimationDuration){
						// replace any animation still running on this child
						for(ObjectAnimator currentAnimator: mRunningReorderAnimators){
							View target = (View) currentAnimator.getTarget();
							if(child == target){
								// Listeners are removed before cancel so mReorderViewListener does
								// not also try to remove this animator from the list.
								currentAnimator.removeAllListeners();
								currentAnimator.cancel();
								mRunningReorderAnimators.remove(currentAnimator);
								break;
							}
						}
						
						PropertyValuesHolder leftHolder = PropertyValuesHolder.ofInt("left", startX, endX);
						PropertyValuesHolder topHolder = PropertyValuesHolder.ofInt("top", startY, endY);
						PropertyValuesHolder rightHolder = PropertyValuesHolder.ofInt("right", startR, endR);
						PropertyValuesHolder bottomHolder = PropertyValuesHolder.ofInt("bottom", startB, endB);
						
						ObjectAnimator layoutAnimator = ObjectAnimator.ofPropertyValuesHolder(child, leftHolder, topHolder, rightHolder, bottomHolder);
						layoutAnimator.setInterpolator(new DecelerateInterpolator());
						layoutAnimator.setDuration(duration);
						layoutAnimator.addListener(mReorderViewListener);
						layoutAnimator.setStartDelay(currentDelay);
						
						mRunningReorderAnimators.add(layoutAnimator);
						layoutAnimator.start();
						currentDelay += nReorderAnimationStaggerAmount;
					} else {
						internalOnLayout(child);
					}			
				}			
			}
			
			// 250 ms after the last animation ends, a non-animated pass places every child at its
			// cell.
			mHandler.postDelayed(mUpdateDimensionsRunnable, totalDelay + 250);
		}	
	}
	
	private Runnable mUpdateDimensionsRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			updateDimensions();
			internalOnLayout();
		}
	};
	
	/**
	 * Compares the room the cells need, cell size times count measured from this view's left/top,
	 * with the view's actual frame. If they need more room, the bounds grow and the container is
	 * wrapped in a scroll view. If they need less and fit, the bounds return to the view and the
	 * scroll view is removed. Centring is skipped during a drag so the grid doesn't slide under
	 * the finger.
	 */
	protected void updateDimensions(){
		Rect actualViewBounds = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
		Rect requiredViewBounds = new Rect(this.getLeft(), this.getTop(), this.getLeft() + (mGridWidth * nColumns), this.getTop() + (mGridHeight * nRows));
		
		if(requiredViewBounds.width() > actualViewBounds.width() || requiredViewBounds.height() > actualViewBounds.height()){
			mGridViewBounds = requiredViewBounds;
			
			// the grid no longer fits, so wrap it in a scroll view
			if(mScrollView == null){				
				// Scrolling snaps to whole cells, and only the axes that overflow scroll: a 600 px
				// wide view with 4 columns of 200 px needs 800 px, so horizontal scroll is
				// enabled.
				mScrollView = new GarvivexScrollView(getContext());
				mScrollView.setSnapToIncrements(new PointF(mGridWidth, mGridHeight));						
						
				super.removeView(mGridContainer);
				mGridContainer.layout(mGridViewBounds.left, mGridViewBounds.top, mGridViewBounds.right, mGridViewBounds.bottom);		
		
				mScrollView.layout(actualViewBounds.left, actualViewBounds.top, actualViewBounds.right, actualViewBounds.bottom);
				mScrollView.setShouldConsumeEvents(false);
				
				if(actualViewBounds.width() < mGridViewBounds.width()){
					mScrollView.setAllowHorizontalScroll(true);
				}
					
				if(actualViewBounds.height() < mGridViewBounds.height()){
					mScrollView.setAllowVerticalScroll(true);
				}				
				
				mScrollView.addView(mGridContainer);
				// Index 0 keeps the snapshot above the scroll view.
				super.addView(mScrollView, 0);
			}
			
			mGridContainer.layout(mGridViewBounds.left, mGridViewBounds.top, mGridViewBounds.right, mGridViewBounds.bottom);		
		} else {
			if(requiredViewBounds.width() < mGridViewBounds.width() || requiredViewBounds.height() < mGridViewBounds.height()){
				if(actualViewBounds.contains(requiredViewBounds)){
					mGridViewBounds = actualViewBounds;
					
					if(mScrollView != null){	
						mScrollView.removeView(mGridContainer);
						super.removeView(mScrollView);		
						mScrollView = null;
						super.addView(mGridContainer, 0);
					}
					
					
				} else {
					mGridViewBounds = requiredViewBounds;
				}
				
				mGridContainer.layout(mGridViewBounds.left, mGridViewBounds.top, mGridViewBounds.right, mGridViewBounds.bottom);		
			}		
		}
		
		if(!getIsDragging()){
			centerViewInLayout();
		}
	}
	
	/**
	 * Cell size is the bounds divided by the count, rounded down: 1000 px over 3 columns gives
	 * 333. The minimum is checked first, so when it applies the maximum is ignored, and neither
	 * applies while the bounds are empty.
	 */
	protected void calculateGridDimensions(){
		
		int l = mGridViewBounds.left;
		int t = mGridViewBounds.top;
		int r = mGridViewBounds.right;
		int b = mGridViewBounds.bottom;
		
		mGridWidth = (int)Math.floor((r - l) / (float)nColumns);
		
		if(mMinGridSize.width() > 0 && mGridViewBounds.width() > 0 && mGridWidth < mMinGridSize.width()){
			mGridWidth = mMinGridSize.width();
		} else if(mMaxGridSize.width() > 0 && mGridViewBounds.width() > 0 && mGridWidth > mMaxGridSize.width()){
			mGridWidth = mMaxGridSize.width();
		}
		
		mGridHeight = (int)Math.floor((b - t) / (float)nRows);
		
		if(mMinGridSize.height() > 0 && mGridViewBounds.height() > 0  && mGridHeight < mMinGridSize.height()){
			mGridHeight = mMinGridSize.height();
		} else if(mMaxGridSize.height() > 0 && mGridViewBounds.height() > 0 && mGridHeight > mMaxGridSize.height()){
			mGridHeight = mMaxGridSize.height();
		}
		
		mActiveDragImageView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		// The snapshot is sized to exactly one cell.
		mActiveDragImageView.layout(0, 0, mGridWidth, mGridHeight);
	}
	
	/**
	 * Moves the container horizontally so the cells sit in the middle of the view, only when
	 * enabled. A 1000 px view with 3 cells of 300 px leaves 100 px, so the target is this view's x
	 * plus 50.
	 */
	protected void centerViewInLayout(){
		Rect actualViewBounds = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
		Rect requiredViewBounds = new Rect(this.getLeft(), this.getTop(), this.getLeft() + (mGridWidth * nColumns), this.getTop() + (mGridHeight * nRows));
		
		if(bCenterViewInLayout && (requiredViewBounds.width() < actualViewBounds.width() || mGridContainer.getX() != 0)){			
			float gotoX = (float) (Math.round(this.getX() + ((actualViewBounds.width() - requiredViewBounds.width()) / 2f)));
			
			if(mCenterTargetX != gotoX){
				Log.d("APPLAUNCH", "Center");
				mCenterGridInLayoutAnimator.cancel();
				
				// The first centring, while mCenterTargetX is still -1, jumps into place; later
				// ones animate at 300 px per second when animation is on.
				if(bCenterAnimation && mCenterTargetX != -1){
					float distance = Math.abs(mGridContainer.getX() - gotoX);
					long duration = Math.round(1000 * distance / MOVE_PIXELS_PER_SECOND);
					
					mCenterGridInLayoutAnimator.setDuration(duration);
					mCenterGridInLayoutAnimator.setFloatValues(gotoX);
					mCenterGridInLayoutAnimator.start();
				} else {
					mGridContainer.setX(gotoX);
				}
				
				mCenterTargetX = gotoX;
			}
		}
	}
	
	/**
	 * Last x the container was centred to; -1 until the first centring.
	 */
	protected float mCenterTargetX = -1;
	
	/**
	 * Iterates backwards so each removal leaves the remaining indexes valid, and removes listeners
	 * before cancel so the end listener does not touch the list.
	 */
	protected void clearRunningAnimators(){
		ObjectAnimator animator;
		for(int i = mRunningReorderAnimators.size() - 1; i >= 0; i--){
			animator = mRunningReorderAnimators.remove(i); 
			animator.removeAllListeners();
			animator.cancel();
		}
	}
	
	protected Runnable mUpdateOrderRunnable = new Runnable() {
		
		@Override
		public void run() {			
			updateOrder();
		}
	};
	
	/**
	 * Moves the dragged view from its current index to the candidate index, then animates the
	 * others; when the view moves forward, the stagger runs from the end.
	 */
	protected void updateOrder(){
		if(nDraggedViewCandidateIndex >= 0){
			int currentIndex = mGridChildren.indexOf(mActiveDragView);
			
			switch(mReorderType){
			case SWAP:
				swapViews(currentIndex, nDraggedViewCandidateIndex);
				break;
			case FILL:
				reorderViews(currentIndex, nDraggedViewCandidateIndex);							
				break;
			case GAP:
				
				break;
			}
			
			
			internalOnLayout(bReorderAnimation, currentIndex < nDraggedViewCandidateIndex);
			bItemsChanged = true;
		}
		
	}
	
	/**
	 * Exchanges two entries: on [A,B,C,D] with 1 and 3, D is removed, set(1,D) hands back B, and B
	 * is added at 3, giving [A,D,C,B].
	 */
	protected void swapViews(int from, int to){
		if(from < to){
			View toView = mGridChildren.remove(to);
			View fromView = mGridChildren.set(from, toView);
			mGridChildren.add(to, fromView);
		} else {	
			View fromView = mGridChildren.remove(from);
			View toView = mGridChildren.set(to, fromView);
			mGridChildren.add(from, toView);
		}
	}
	
	/**
	 * Moves one entry and shifts the ones between. From 0 to 2 on [A,B,C,D], C is removed and
	 * shifted entries pass down the chain, giving [B,C,A,D]; from 3 to 1 gives [A,D,B,C]. Only the
	 * logical list changes here.
	 */
	protected void reorderViews(int from, int to){
		if(from < to){
			View currentView = mGridChildren.remove(to);
			
			for(int i = to; i > from; i--){
				currentView = mGridChildren.set(i - 1, currentView);
			}
			
			mGridChildren.add(to, currentView);
		} else {
			View currentView = mGridChildren.remove(from);
			
			for(int i = to; i < from; i++){
				currentView = mGridChildren.set(i, currentView);
			}
			
			mGridChildren.add(from, currentView);
		}
	}
	
	/**
	 * Order matters here: the pending reorder is cancelled, the view leaves this grid
	 * (onItemRemoved fires), then the receiving grid takes it. The receiving grid copies the drag
	 * image into its own image view and hides this one.
	 */
	protected void transferTo(GarvivexGridView gridView){
		mHandler.removeCallbacks(mUpdateOrderRunnable);
		
		removeView(mActiveDragView);		
		mActiveExternalGridView = gridView;
		
		DragTransferData data = new DragTransferData(mActiveDragView, mActiveDragImageView, mCurrentTouchPosition, mActiveDragViewOffset);		
		mActiveExternalGridView.transferFrom(data);		
		
		stopDrag();	
		// Cleared after the transfer data is built, since that object carries its own reference to
		// the view.
		mActiveDragView = null;
	}
	
	protected Runnable mRelayerViewsRunnable = new Runnable() {
		
		@Override
		public void run() {
			relayerViews();
		}
	};
	
	/**
	 * Reinserts each child into the container at its logical index, so the container's draw order
	 * matches mGridChildren after a reorder.
	 */
	protected void relayerViews(){
		for(int i = 0; i < mGridChildren.size(); i++){
			View view = mGridChildren.get(i);
			mGridContainer.removeView(view);
			mGridContainer.addView(view, i);
		}
	}
	
	protected Runnable mStartDragRunnable = new Runnable() {
		
		@Override
		public void run() {
			startDrag();
		}
	};
	
	/**
	 * Covers the pressed view with a half-transparent snapshot from ViewUtils.getBitmapFor at the
	 * same screen position, then hides the real view so only the snapshot shows.
	 */
	protected void setDragCandidate(View view){
		mActiveDragView = view;				
		nDraggedViewCandidateIndex = mGridChildren.indexOf(mActiveDragView);
		
		mActiveDragImageView.setImageBitmap(ViewUtils.getBitmapFor(mActiveDragView));
		mActiveDragImageView.setVisibility(View.VISIBLE);
		mActiveDragImageView.setAlpha(0.5f);
		mActiveDragImageView.setScaleX(1f);
		mActiveDragImageView.setScaleY(1f);	
		
		mActiveDragImageView.setX(getLocationOnScreen(mActiveDragView).x - getLocationOnScreen(mDragContainer).x);
		mActiveDragImageView.setY(getLocationOnScreen(mActiveDragView).y - getLocationOnScreen(mDragContainer).y);
		mActiveDragImageView.bringToFront();
		
		mActiveDragView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Cancels the drag-start pop and, if a view was pressed, swaps the real view back in, resets
	 * the candidate index and re-centres.
	 */
	protected void clearDragCandidate(){		
		mPreActiveDragViewAnimator.cancel();		
		
		if(mActiveDragView != null){
			mActiveDragImageView.setVisibility(View.INVISIBLE);
			
			mActiveDragView.setVisibility(View.VISIBLE);
			
			mActiveDragView = null;
			nDraggedViewCandidateIndex = -1;
			
			centerViewInLayout();
		}			
	}
	
	/**
	 * Runs when the hold timer fires; if the press was already cancelled, mActiveDragView is null
	 * and nothing happens. It records the grab offset, pins the snapshot under the finger and
	 * plays a 250 ms overshoot scale-up.
	 */
	protected void startDrag(){
		if(mActiveDragView != null){
			mActiveDragViewOffset.x = Math.round(mCurrentTouchPosition.x - getLocationOnScreen(mActiveDragView).x);
			mActiveDragViewOffset.y = Math.round(mCurrentTouchPosition.y - getLocationOnScreen(mActiveDragView).y);
			
			mActiveDragImageView.setX(mCurrentTouchPosition.x - mActiveDragViewOffset.x - getLocationOnScreen(mDragContainer).x);
			mActiveDragImageView.setY(mCurrentTouchPosition.y - mActiveDragViewOffset.y - getLocationOnScreen(mDragContainer).y);
			
			PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1, nScaleAmount);
			PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1, nScaleAmount);		
			
			mPreActiveDragViewAnimator = ObjectAnimator.ofPropertyValuesHolder(mActiveDragImageView, scaleXHolder, scaleYHolder);
			mPreActiveDragViewAnimator.setInterpolator(new OvershootInterpolator());
			mPreActiveDragViewAnimator.setDuration(250);
			mPreActiveDragViewAnimator.start();
			bIsDragging = true;
			
		}			
	}
	
	/**
	 * Also drops a pending hold timer, so a press released or cancelled early never starts a drag.
	 */
	protected void stopDrag(){
		mHandler.removeCallbacks(mStartDragRunnable);			
		bIsDragging = false;
		
		mActiveDragViewOffset = new Point();
	}
	
	protected Point getDragOffset(){
		return new Point();
	}
	
	/**
	 * Cell rect offset from the bounds' left/top. With bounds.left 0, cell width 200, left and
	 * right padding 10 and column 2, left is 410 and right is 600, so the child is 190 wide.
	 */
	public Rect getLayoutForGridAt(int column, int row, boolean applyPadding){
		int left = mGridViewBounds.left;
		int top = mGridViewBounds.top;
		int right = mGridViewBounds.right;
		int bottom = mGridViewBounds.bottom;
		
		left = left + (column * mGridWidth) + (applyPadding ? mPadding.left : 0);
		right = left + mGridWidth - (applyPadding ? mPadding.right : 0);
		top = top + (row * mGridHeight) + (applyPadding ? mPadding.top : 0);
		bottom = top + mGridHeight - (applyPadding ? mPadding.bottom : 0);
		
		Rect returnVal = new Rect(left, top, right, bottom);
		return returnVal;
	}
	
	public Rect getLayoutForGridAt(int column, int row){
		return getLayoutForGridAt(column, row, true);
	}
	
	/**
	 * Returns an empty rect for a view not in the grid.
	 */
	public Rect getLayoutForView(View child){
		Rect returnVal = new Rect();
		
		int index = mGridChildren.indexOf(child);
		if(index > -1){
			Point grid = getGridForIndex(index);
			returnVal = getLayoutForGridAt(grid.x, grid.y);
		}
		
		return returnVal;
	}
	
	public int getIndexForGridAt(int column, int row){
		return nColumns * row + column;
	}
	
	/**
	 * Inverse of getIndexForGridAt: index 9 with 4 columns gives column 1, row 2.
	 */
	public Point getGridForIndex(int index){
		Point grid = new Point(-1, -1);
		
		grid.x = index % nColumns;
		grid.y = index / nColumns;
		
		return grid;
	}
	
	/**
	 * Returns -1 when no cell contains the point.
	 */
	public int getIndexForLocation(float x, float y){
		int index = -1;
		Point grid = getGridAtLocation(x, y);
		
		if(grid.x > -1 && grid.y > -1){
			index = getIndexForGridAt(grid.x, grid.y);
		}
		
		return index;
	}
	
	/**
	 * Converts the screen point to container-local coordinates, then tests only as many cells as
	 * fit within the bounds (bounds size divided by cell size). Cells don't overlap, so at most
	 * one matches, and the result stays (-1,-1) when none does.
	 */
	public Point getGridAtLocation(float x, float y){
		Point grid = new Point(-1, -1);
		
		int l[] = new int[2];
		mGridContainer.getLocationOnScreen(l);
		float raw_x = x - l[0];
		float raw_y = y - l[1];
		
		int maxGridColumns = mGridViewBounds.width() / mGridWidth;
		int maxGridRows = mGridViewBounds.height() / mGridHeight;
		
		for(int column = 0; column < maxGridColumns; column++){
			for(int row = 0; row < maxGridRows; row++){
				Rect layout = getLayoutForGridAt(column, row, false);				
				if(layout.contains((int)raw_x, (int)raw_y)){
					grid.x = column;
					grid.y = row;
					break;
				}
			}
		}
		
		return grid;
	}
	
	/**
	 * Returns null for an empty cell or a point outside the cells.
	 */
	public View getViewAtLocation(float x, float y){
		View view = null;				
		Point gridCoordinate = getGridAtLocation(x, y);							
		int col = gridCoordinate.x;
		int row = gridCoordinate.y;
		
		if(col > -1 && row > -1){
			int index = getIndexForGridAt(col, row);
			if(index > -1 && index < mGridChildren.size()){
				view = mGridChildren.get(index);
			}
		}

		
		return view;
	}
	
	public Point getLocationOnScreen(View view){		
		int[] viewLocation = new int[2];				
		view.getLocationOnScreen(viewLocation);
		
		return new Point(viewLocation[0], viewLocation[1]);
	}
	
	/**
	 * Listeners get the view's current index with its column and row; a view not in the grid is
	 * not reported.
	 */
	protected void dispatchItemSelected(View child){
		for(GarvivexGridViewListener listener: mListeners){
			int index = mGridChildren.indexOf(child);
			if(index > -1){
				Point grid = getGridForIndex(index);
				listener.onItemSelected(child, index, grid.x, grid.y);
			}
		}
	}
	
	protected void dispatchItemAdded(View child){
		for(GarvivexGridViewListener listener: mListeners){
			int index = mGridChildren.indexOf(child);
			if(index > -1){
				Point grid = getGridForIndex(index);
				listener.onItemAdded(child, index, grid.x, grid.y);
			}
		}
	}
	
	/**
	 * Fires after the view has left both lists, so only the view is passed.
	 */
	protected void dispatchItemRemoved(View child){
		for(GarvivexGridViewListener listener: mListeners){
			listener.onItemRemoved(child);
		}
	}
	
	protected void dispatchItemsChanged(){
		for(GarvivexGridViewListener listener: mListeners){
			listener.onItemsChanged(mGridChildren);
		}
	}
	
	protected Animator.AnimatorListener mDragViewListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator arg0) {

		}
		
		@Override
		public void onAnimationRepeat(Animator arg0) {
			
		}
		
		@Override
		public void onAnimationEnd(Animator arg0) {
			clearDragCandidate();	
			
			if(bItemsChanged){
				dispatchItemsChanged();
				bItemsChanged = false;
			}
			
			mHandler.postDelayed(mRelayerViewsRunnable, 250);
		}
		
		@Override
		public void onAnimationCancel(Animator arg0) {

		}
	};
	
	protected Animator.AnimatorListener mCenterViewListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator arg0) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animator arg0) {
			
		}
		
		@Override
		public void onAnimationEnd(Animator arg0) {
			dispatchItemsChanged();
		}
		
		@Override
		public void onAnimationCancel(Animator arg0) {
			
		}
	};
	
	protected ValueAnimator.AnimatorUpdateListener mDragViewUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			
		}
	};
	
	protected Animator.AnimatorListener mReorderViewListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator arg0) {

		}
		
		@Override
		public void onAnimationRepeat(Animator arg0) {
			
		}
		
		@Override
		public void onAnimationEnd(Animator arg0) {
			int index = mRunningReorderAnimators.indexOf(arg0);
			ObjectAnimator reorderAnimator = mRunningReorderAnimators.remove(index);
			if(reorderAnimator != null){
				reorderAnimator.removeAllListeners();
			}
		}
		
		@Override
		public void onAnimationCancel(Animator arg0) {

		}
	};
	
	/**
	 * Children that implement this are destroyed along with the grid in destroy().
	 */
	public static interface IDestroyableView {
        public void destroy();
    } 
	
	/**
	 * The points are copied so the sender's later reset leaves the receiver's values alone. The
	 * view is shared; the receiver copies the image's drawable.
	 */
	protected class DragTransferData {		
		
		public View activeDragView;
		public ImageView activeDragImageView;
		
		public Point currentTouchPosition;
		public Point activeDragViewOffset;
		
		public DragTransferData(View view, ImageView imageView, Point touchPosition, Point dragOffset){
			activeDragView = view;
			activeDragImageView = imageView;
			currentTouchPosition = new Point(touchPosition);
			activeDragViewOffset = new Point(dragOffset);
		}
	}
	
	public void destroy(){
		
		mHandler.removeCallbacks(mStartDragRunnable);
		mHandler.removeCallbacks(mRelayerViewsRunnable);
		mHandler.removeCallbacks(mUpdateOrderRunnable);
		mHandler.removeCallbacks(mUpdateDimensionsRunnable);
		mHandler = null;
		
		clearRunningAnimators();
		mRunningReorderAnimators = null;
		
		// Children are destroyed before the list is cleared.
		for(View child: mGridChildren){
			if(child instanceof IDestroyableView){
				IDestroyableView destroyable = (IDestroyableView)child;
				destroyable.destroy();
			}
		}
		
		mGridChildren.clear();
		mGridChildren = null;
		
		mActiveDragViewAnimator.removeAllListeners();
		mActiveDragViewAnimator.cancel();
		mActiveDragViewAnimator.removeAllUpdateListeners();
		mActiveDragViewAnimator = null;
		
		mPreActiveDragViewAnimator.cancel();
		mPreActiveDragViewAnimator = null;
		
		mCenterGridInLayoutAnimator.removeAllListeners();
		mCenterGridInLayoutAnimator.cancel();
		mCenterGridInLayoutAnimator = null;
		
		mActiveDragView = null;
		mActiveDragImageView = null;
		
		if(mListeners != null){
			mListeners.clear();
			mListeners = null;
		}
		
		mGridContainer = null;	
		
		if(mScrollView != null){
			mScrollView.destroy();
			mScrollView = null;
		}
		
		mDragContainer = null;
		
		// Each connected grid drops only its own link back to this one, so this grid's lists are
		// not changed while being iterated.
		for(GarvivexGridView gridView: mConsumerGrids){
			gridView.removeFeederGrid(this);
		}
		
		for(GarvivexGridView gridView: mFeederGrids){
			gridView.removeConsumerGrid(this);
		}
		
		mConsumerGrids.clear();
		mConsumerGrids = null;
		
		mFeederGrids.clear();
		mFeederGrids = null;
		
		mActiveExternalGridView = null;
	}
	
	/**
	 * onItemAdded and onItemSelected give the view's index with its column and row; onItemsChanged
	 * gets the live ordered child list.
	 */
	public static interface GarvivexGridViewListener {
		public void onItemAdded(View view, int i, int col, int row);
		public void onItemRemoved(View view);
		public void onItemsChanged(ArrayList<View> views);
		public void onItemSelected(View view, int i, int col, int row);
	}
	
	/**
	 * Animation speeds in pixels per second, and the movement in pixels that cancels a press
	 * before the hold timer fires.
	 */
	protected static final float DRAG_PIXELS_PER_SECOND = 800;
	protected static final float MOVE_PIXELS_PER_SECOND = 300;
	protected static final float RE_ORDER_PIXELS_PER_SECOND = 2000;
	protected static final float CANCEL_DRAG_MOVE_DISTANCE = 25;
	
}
