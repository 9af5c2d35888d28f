/*
 * Runs a drag-and-drop session inside a view placed under a ChameleonRootView. First comes a
 * pickup phase: a Handler waits DRAG_PICKUP_TIME, then tells the drag source that its item was
 * picked up. startDrag then caches the enabled drop targets that accept the interaction, with
 * their receive rects converted into this view's coordinates. While a drag is active, each touch
 * move builds a rect the size of the picked icon, placed so the finger keeps its grip point, and
 * tests it against the cached targets to fire drag-over enter, move and exit callbacks. On release
 * the best overlapping drop target gets onDrop, the interaction goes into a finishing list that is
 * still drawn until finishInteraction removes it, and the per-drag state is reset.
 */
package com.garvivex.android.chameleon.views.dragging2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.utils.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class DragRenderer extends View
{
	/**
	 * Set by startDrag and cleared by chameleonroot_stopDrag; while it is false, onTouchEvent
	 * declines touches.
	 */
	private boolean active = false;
	/**
	 * Drag rect in this view's coordinates, reused and rebuilt on every move and on release.
	 */
	private Rect global_move_rect;
	/**
	 * Targets that were enabled and accepted the interaction when last primed, with their rects
	 * cached in this view's coordinates.
	 */
	private CopyOnWriteArrayList<DropTargetCached> cached_active_drop_targets;

	private DragDropInteractionCached current_interaction;
	/**
	 * Interactions already dropped that onDraw keeps drawing until finishInteraction removes them.
	 */
	private ArrayList<DragDropInteractionCached> finishing_interactions;

	private ArrayList<DragDropInteraction.DropTarget> drop_targets;

	private Point touch_point;
	private Handler handler;
	private PickupToken current_pickup_token;
	/**
	 * Fires DRAG_PICKUP_TIME after startCurrentPickup unless clearCurrentPickup removes it first;
	 * it marks the token complete, tells its source, then drops the token.
	 */
	private Runnable pickup_runnable = new Runnable()
	{

		@Override
		public void run()
		{
			handleCurrentPickupComplete();
			clearCurrentPickup();
		}
	};
	/**
	 * Pickup delay in milliseconds, as passed to Handler.postDelayed.
	 */
	public static int DRAG_PICKUP_TIME = 500;

	public DragRenderer(Context context)
	{
		super(context);
		init();
	}

	public DragRenderer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DragRenderer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// A no-argument Handler binds to the Looper of the constructing thread, so the pickup
		// runnable runs on that thread.
		handler = new Handler();
	}

	/**
	 * A target that is not yet listed is added without refreshing a running drag's cache.
	 * Registering an already listed target during a drag re-primes the cache, which recomputes
	 * every cached rect.
	 */
	public void registerDropTarget(DragDropInteraction.DropTarget drop_target)
	{
		if (drop_targets == null)
		{
			drop_targets = new ArrayList<DragDropInteraction.DropTarget>();
		}
		if (!drop_targets.contains(drop_target))
		{
			Log.d("test", "Register Drop Target:" + drop_target);
			drop_targets.add(drop_target);
		}
		else
		{
			if (current_interaction != null)
			{
				primeDropTargetsForDrag(current_interaction.interaction);
			}
		}
	}

	/**
	 * A running drag is re-primed even when the target was not listed, so cached rects and accept
	 * checks are refreshed.
	 */
	public void unregisterDropTarget(DragDropInteraction.DropTarget drop_target)
	{
		if (drop_targets != null && drop_targets.contains(drop_target))
		{
			drop_targets.remove(drop_target);
		}
		if (current_interaction != null)
		{
			primeDropTargetsForDrag(current_interaction.interaction);
		}
	}

	/**
	 * Pairs a drop target with its receive area in the renderer's coordinates, and tracks whether
	 * a drag-over is in progress for it.
	 */
	private class DropTargetCached
	{
		private Rect cached_global_rect;
		private ArrayList<Rect> cached_global_rects;
		public boolean dragging_over = false;
		private DragRenderer renderer;

		public DropTargetCached(DragRenderer renderer, DragDropInteraction.DropTarget drop_target)
		{
			this.renderer = renderer;
			this.drop_target = drop_target;

			updateRect();
		}

		/**
		 * When the target returns a list of receive rects, each one is translated and the list is
		 * used; otherwise its single receive rect is translated. Rects are read only at priming,
		 * so a target that moves during a drag keeps its old area until it is re-primed.
		 */
		public void updateRect()
		{
			if (cached_global_rects != null)
			{
				cached_global_rects = null;
			}

			ArrayList<Rect> rects = drop_target.droptarget_getRecieveRects();
			if (rects != null)
			{
				if (cached_global_rects == null)
				{
					cached_global_rects = new ArrayList<Rect>();
				}

				for (Rect rect : rects)
				{
					cached_global_rects.add(ViewUtils.translateCoordinates(rect, (View) drop_target, renderer));
				}
			}
			else
			{
				cached_global_rect = ViewUtils.translateCoordinates(drop_target.droptarget_getRecieveRect(), (View) drop_target, renderer);
				Log.d("test", "Cached Rect for:" + cached_global_rect.left + ":" + cached_global_rect.top + ":" + cached_global_rect.right + ":" + cached_global_rect.bottom + " " + drop_target);
			}
		}

		/**
		 * Returns the first cached rect that overlaps the drag rect, not the overlap itself, or
		 * null. The list is checked in place of the single rect whenever it exists.
		 */
		public Rect intersects(Rect global_drag_rect)
		{
			Rect r = null;
			if (cached_global_rects != null)
			{
				boolean does_intersect = false;
				for (Rect check_rect : cached_global_rects)
				{
					does_intersect = Rect.intersects(check_rect, global_drag_rect);
					if (does_intersect)
					{
						r = check_rect;
						break;
					}
				}
			}
			else if (cached_global_rect != null)
			{
				if (Rect.intersects(cached_global_rect, global_drag_rect))
				{
					r = cached_global_rect;
				}
			}
			return r;
		}

		public DragDropInteraction.DropTarget drop_target;
	}

	public void updateDropTargets()
	{
		if (current_interaction != null)
		{
			primeDropTargetsForDrag(current_interaction.interaction);
		}
	}

	private void printDropTargets()
	{
		if (drop_targets != null)
		{
			for (DragDropInteraction.DropTarget drop_target : drop_targets)
			{
				ViewUtils.localToGlobal(drop_target.droptarget_getRecieveRect(), (View) drop_target);
			}
		}
	}

	/**
	 * Clearing and refilling happen under a lock on the list, the same lock that onStartDragging
	 * and processDragStop take.
	 */
	private void primeDropTargetsForDrag(DragDropInteraction interaction)
	{
		if (cached_active_drop_targets == null)
		{
			cached_active_drop_targets = new CopyOnWriteArrayList<DropTargetCached>();
		}

		synchronized (cached_active_drop_targets)
		{

			// Cache global rectangles when dragstarts
			cached_active_drop_targets.clear();

			if (drop_targets != null)
			for (DragDropInteraction.DropTarget drop_target : drop_targets)
			{
				if (drop_target.droptarget_IsEnabled() && drop_target.droptarget_canAccept(interaction))
				{
					cached_active_drop_targets.add(new DropTargetCached(this, drop_target));
				}
			}
		}
	}

	/**
	 * Scratch list that processDragMove reuses on every move.
	 */
	private ArrayList<DropTargetCached> temp_drop_targets;
	/**
	 * Stays false until the first ACTION_MOVE; until then, drawing and callbacks use the pickup
	 * touch point instead of touch_point.
	 */
	private boolean interaction_has_touchmoved = false;

	/**
	 * Fixes the geometry of a drag at its start, in the renderer's coordinates.
	 */
	public static class DragDropInteractionCached
	{
		private DragRenderer renderer;
		protected DragDropInteraction interaction;
		public Rect source_icon_rect;
		public Point pickup_touch_point;
		public Point pickup_offset;

		public DragDropInteractionCached(DragRenderer renderer, DragDropInteraction interaction)
		{
			this.renderer = renderer;
			this.interaction = interaction;

			source_icon_rect = ViewUtils.translateCoordinates(interaction.getLocalPickupRect(), (View) interaction.getDragSource(), renderer);

			pickup_touch_point = ViewUtils.translateCoordinates(interaction.getLocalTouchStartPoint(), (View) interaction.getDragSource(), renderer);
			// Offset from the icon's top-left corner to the finger. A touch at (120,80) on an icon
			// whose rect starts at (100,60) gives (20,20), so the icon keeps the same grip as it
			// follows the finger.
			pickup_offset = new Point(pickup_touch_point.x - source_icon_rect.left, pickup_touch_point.y - source_icon_rect.top);

			// Both hooks run after the geometry fields are set, so the interaction can read them
			// through this object.
			interaction.onPreCalculations(this);
			interaction.onPrepareForDrag(renderer.getContext());
		}

		public View getRendererView()
		{
			return renderer;
		}
	}

	/**
	 * Starts a delayed pickup of the item; the source is told when the pickup
	 * completes or is cancelled.
	 */
	public PickupToken requestPickupToken(DragDropInteraction.DraggableItem item, DragDropInteraction.DragSource source)
	{
		// Any pending pickup is cancelled first, so its source gets
		// dragsource_handlePickupCancelled before the new timer starts; only one pickup is pending
		// at a time.
		cancelCurrentPickup();
		current_pickup_token = new PickupToken(this, item, source);
		startCurrentPickup();
		return current_pickup_token;
	}

	protected void cancelCurrentPickup()
	{
		if (current_pickup_token != null)
		{
			handleCurrentPickupCancelled();
			clearCurrentPickup();
		}
	}

	/**
	 * Removing the callback stops a pending pickup from firing. Nulling the token turns later
	 * cancel and complete handlers into no-ops.
	 */
	protected void clearCurrentPickup()
	{
		if (current_pickup_token != null)
		{
			handler.removeCallbacks(pickup_runnable);
			current_pickup_token = null;
		}
	}

	protected void startCurrentPickup()
	{
		handler.postDelayed(pickup_runnable, DRAG_PICKUP_TIME);
	}

	protected void handleCurrentPickupCancelled()
	{
		if (current_pickup_token != null)
		{
			// A cancelled token also counts as complete, so calling cancel on it again does
			// nothing.
			current_pickup_token.iscancelled = true;
			current_pickup_token.iscomplete = true;
			current_pickup_token.source.dragsource_handlePickupCancelled(current_pickup_token.item);
		}
	}

	protected void handleCurrentPickupComplete()
	{
		if (current_pickup_token != null)
		{
			current_pickup_token.iscomplete = true;
			current_pickup_token.source.dragsource_handlePickup(current_pickup_token.item);
		}
	}

	/**
	 * Handle returned by requestPickupToken, used to watch or abort a pending pickup.
	 */
	public static class PickupToken
	{
		public DragRenderer renderer;
		public DragDropInteraction.DraggableItem item;
		public DragDropInteraction.DragSource source;

		protected boolean iscomplete = false;
		protected boolean iscancelled = false;

		protected PickupToken(DragRenderer renderer, DragDropInteraction.DraggableItem item, DragDropInteraction.DragSource source)
		{
			this.renderer = renderer;
			this.item = item;
			this.source = source;
		}

		public void cancel()
		{
			// Only a pending token passes this check, because a token that was replaced, fired or
			// cancelled already has iscomplete set. That pending token is always the renderer's
			// current one, which is what gets cancelled.
			if (!iscancelled && !iscomplete)
			{
				renderer.cancelCurrentPickup();
			}
		}

		public boolean isComplete()
		{
			return iscomplete;
		}

		public boolean isCancelled()
		{
			return iscancelled;
		}

	}

	/**
	 * The order matters. Targets are primed first, then the cached interaction computes its
	 * geometry and runs the preparation hooks, and only then is the drag marked active and the
	 * root told.
	 */
	public void startDrag(DragDropInteraction interaction)
	{
		// Cache the rects of the drop targets for easy intersection comparisons later
		primeDropTargetsForDrag(interaction);

		interaction.attachDragRenderer(this);

		current_interaction = new DragDropInteractionCached(this, interaction);
		active = true;
		getChameleonRoot().dragrenderer_startedDrag();

		onStartDragging();
		// A first move at the pickup point fires drag-over callbacks for targets already under the
		// icon, before the finger moves at all.
		processDragMove(current_interaction.pickup_touch_point);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{

		if (touch_point == null)
		{
			touch_point = new Point();
		}
		// While no drag is active the event is declined so other views can handle it; during a
		// drag every event is consumed.
		if (!active)
		{
			return false;
		}
		else
		{
			int x = (int) e.getX();
			int y = (int) e.getY();
			touch_point.x = x;
			touch_point.y = y;

			int motionEventType = e.getAction() & MotionEvent.ACTION_MASK;
			switch (motionEventType)
			{
				case MotionEvent.ACTION_UP:
					// Lifting the finger ends the drag through the same path the root uses, which
					// processes the drop.
					chameleonroot_stopDrag();
					break;
				case MotionEvent.ACTION_MOVE:
					interaction_has_touchmoved = true;

					processDragMove(touch_point);
					break;
			}
		}
		return true;
	}

	/**
	 * Rebuilds the drag rect and updates hover state. Targets that are both drag-over and drop
	 * targets compete, and only the winner gets drag-over callbacks. A target that is only a
	 * drag-over target gets them whenever the rect touches it.
	 */
	private void processDragMove(Point point)
	{
		// With no cached targets, only a redraw is needed for the icon to follow the finger.
		if (cached_active_drop_targets == null || cached_active_drop_targets.size() <= 0)
		{
			invalidate();
			return;
		}

		// For a touch at (300,200), an offset of (20,20) and a 40x40 icon, the rect is
		// (280,180)-(320,220).
		int l_convert = point.x - current_interaction.pickup_offset.x;
		int t_convert = point.y - current_interaction.pickup_offset.y;
		int r_convert = l_convert + current_interaction.source_icon_rect.width();
		int b_convert = t_convert + current_interaction.source_icon_rect.height();

		if (global_move_rect == null)
		{
			global_move_rect = new Rect();
		}
		global_move_rect.set(l_convert, t_convert, r_convert, b_convert);

		Rect most_likely_drop_target_intersect = null;
		DropTargetCached most_likely_drop_target = null;

		try
		{
			/* Check for dragover first */

			if (temp_drop_targets == null)
			{
				temp_drop_targets = new ArrayList<DropTargetCached>();
			}
			temp_drop_targets.clear();
			// The loop runs over a copy, so register or unregister calls made from callbacks,
			// which clear and refill the cached list, don't change this pass.
			temp_drop_targets.addAll(cached_active_drop_targets);

			for (DropTargetCached dt : temp_drop_targets)
			{
				if (dt.drop_target instanceof DragDropInteraction.DropTarget_DragOver)
				{
					Rect does_intersect_rect = dt.intersects(global_move_rect);
					if (does_intersect_rect != null)
					{
						if (dt.drop_target instanceof DragDropInteraction.DropTarget_Drop)
						{
							Rect intersect = new Rect(does_intersect_rect);
							intersect.intersect(global_move_rect);

							if (most_likely_drop_target == null)
							{
								most_likely_drop_target = dt;
								most_likely_drop_target_intersect = intersect;
							}
							else
							{
								// Overlap size is width plus height, so a 30x10 overlap counts as
								// 40.
								int most_likely_size = (most_likely_drop_target_intersect.width() + most_likely_drop_target_intersect.height());
								int candidate_size = (intersect.width() + intersect.height());

								// The candidate takes over whenever the current choice's
								// droptarget_willConcedeTo returns true for it. Whichever one
								// loses gets a drag-out if it was being dragged over.
								if (most_likely_drop_target.drop_target.droptarget_willConcedeTo(dt.drop_target) || candidate_size < most_likely_size && most_likely_drop_target.drop_target.droptarget_willConcedeTo(dt.drop_target))
								{
									if (most_likely_drop_target.dragging_over)
									{
										onDraggedOutFromDropTarget(most_likely_drop_target, null);
										most_likely_drop_target.dragging_over = false;
									}
									most_likely_drop_target = dt;
									most_likely_drop_target_intersect = intersect;
								}
								else
								{
									if (dt.dragging_over)
									{
										onDraggedOutFromDropTarget(dt, null);
										dt.dragging_over = false;
									}
								}
							}
						}
						else
						{

							Rect convert_local_rect = ViewUtils.translateCoordinates(global_move_rect, this, (View) dt.drop_target);
							if (!dt.dragging_over)
							{
								onStartDraggingOverDropTarget(dt, convert_local_rect);
							}
							onDraggingOverDropTarget(dt, convert_local_rect);
							dt.dragging_over = true;
						}
					}
					else
					{
						if (dt.dragging_over)
						{
							onDraggedOutFromDropTarget(dt, null);
							dt.dragging_over = false;
						}
					}

				}
			}

			// The winner gets the start callback only on the first move it wins, then a
			// dragging-over callback with the drag rect in its own coordinates.
			if (most_likely_drop_target != null)
			{
				Rect convert_local_rect = ViewUtils.translateCoordinates(global_move_rect, this, (View) most_likely_drop_target.drop_target);
				if (!most_likely_drop_target.dragging_over)
				{
					onStartDraggingOverDropTarget(most_likely_drop_target, convert_local_rect);
				}

				onDraggingOverDropTarget(most_likely_drop_target, convert_local_rect);
				most_likely_drop_target.dragging_over = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		invalidate();
	}

	/**
	 * Picks the drop target by the same rules as processDragMove, but only among drop-capable
	 * targets, delivers the drop, then moves the interaction to the finishing list and resets
	 * per-drag state.
	 */
	private void processDragStop()
	{
		if (touch_point == null || current_interaction == null)
		{
			return;
		}

		DragDropInteraction.DropTargetResult drop_result = null;

		synchronized (cached_active_drop_targets)
		{

			int l_convert = touch_point.x - current_interaction.pickup_offset.x;
			int t_convert = touch_point.y - current_interaction.pickup_offset.y;
			int r_convert = l_convert + current_interaction.source_icon_rect.width();
			int b_convert = t_convert + current_interaction.source_icon_rect.height();

			if (global_move_rect == null)
			{
				global_move_rect = new Rect();
			}
			global_move_rect.set(l_convert, t_convert, r_convert, b_convert);

			Rect most_likely_drop_target_intersect = null;
			DropTargetCached most_likely_drop_target = null;

			if (cached_active_drop_targets != null && cached_active_drop_targets.size() > 0)
			{
				for (DropTargetCached dt : cached_active_drop_targets)
				{
					if (dt.drop_target instanceof DragDropInteraction.DropTarget_Drop)
					{
						Rect does_intersect_rect = dt.intersects(global_move_rect);
						if (does_intersect_rect != null)
						{
							Rect intersect = new Rect(does_intersect_rect);
							intersect.intersect(global_move_rect);

							if (most_likely_drop_target == null)
							{
								most_likely_drop_target = dt;
								most_likely_drop_target_intersect = intersect;
							}
							else
							{
								int most_likely_size = (most_likely_drop_target_intersect.width() + most_likely_drop_target_intersect.height());
								int candidate_size = (intersect.width() + intersect.height());

								if (most_likely_drop_target.drop_target.droptarget_willConcedeTo(dt.drop_target) || candidate_size < most_likely_size && most_likely_drop_target.drop_target.droptarget_willConcedeTo(dt.drop_target))
								{

									most_likely_drop_target = dt;
									most_likely_drop_target_intersect = intersect;
								}
							}
						}
					}
				}

				if (most_likely_drop_target != null)
				{
					DragDropInteraction.DropTarget_Drop dt_do = (DragDropInteraction.DropTarget_Drop) most_likely_drop_target.drop_target;
					Rect convert_local_rect = ViewUtils.translateCoordinates(global_move_rect, this, (View) dt_do);
					DragDropInteraction.DropTargetResult message = onDrop(most_likely_drop_target, convert_local_rect);

					if (message != null)
					{
						// The destination the target reports is in the target's own coordinates;
						// it is converted back into this view's coordinates before being passed
						// on.
						if (message.getDropDestinationRect() != null)
							message.setDropDestination(ViewUtils.translateCoordinates(message.getDropDestinationRect(), (View) dt_do, this));

						drop_result = message;
					}
				}

			}
		}
		invalidate();

		/*
		 * we've notified drop targets, then we need to cleanup the interaction
		 */

		if (finishing_interactions == null)
		{
			finishing_interactions = new ArrayList<DragDropInteractionCached>();
		}

		// Kept here for drawing until finishInteraction is called for it, because onStopDragging
		// nulls current_interaction.
		finishing_interactions.add(current_interaction);

		onStopDragging(drop_result);
		invalidate();

	}

	/**
	 * Matches by identity, first against the current interaction and then against the finishing
	 * list. The loop breaks right after the removal, so it never keeps iterating a list it has
	 * changed.
	 */
	public void finishInteraction(DragDropInteraction interaction)
	{
		if( current_interaction != null && interaction == current_interaction.interaction)
		{
			current_interaction = null;
		}
		else if (finishing_interactions != null)
		{
			for (DragDropInteractionCached c_interaction : finishing_interactions)
			{
				if (c_interaction != null && c_interaction.interaction == interaction)
				{
					finishing_interactions.remove(c_interaction);
					break;
				}
			}
		}
		invalidate();
	}

	/**
	 * Before any move, the pickup point stands in for the touch point.
	 */
	protected void onStartDragging()
	{
		if (current_interaction != null)
		{
			Point tp = touch_point;
			if (!interaction_has_touchmoved)
			{
				tp = current_interaction.pickup_touch_point;
			}
			current_interaction.interaction.onDragStart(tp);
			synchronized (cached_active_drop_targets)
			{
				for (DropTargetCached dts : cached_active_drop_targets)
				{
					dts.drop_target.droptarget_onDragStart(current_interaction.interaction);
				}
			}
		}
	}

	/**
	 * Tells the interaction where it was dropped and tells each cached target that the drag
	 * stopped. It then clears the current interaction, the target cache, the moved flag and the
	 * touch point for the next drag.
	 */
	protected void onStopDragging(DragDropInteraction.DropTargetResult result)
	{
		if (current_interaction != null)
		{
			Point tp = touch_point;
			if (!interaction_has_touchmoved)
			{
				tp = current_interaction.pickup_touch_point;
			}
			current_interaction.interaction.onDrop(tp, result);

			for (DropTargetCached dts : cached_active_drop_targets)
			{
				dts.drop_target.droptarget_onDragStop(current_interaction.interaction);
			}
		}
	
		current_interaction = null;

		if (cached_active_drop_targets != null)
			cached_active_drop_targets.clear();

		interaction_has_touchmoved = false;
		if (touch_point != null)
			touch_point.set(0, 0);
	}

	/**
	 * Only called with targets already checked to implement DropTarget_Drop, so the cast holds;
	 * the rect is in the target's coordinates.
	 */
	protected DragDropInteraction.DropTargetResult onDrop(DropTargetCached dt, Rect point)
	{
		DragDropInteraction.DropTarget_Drop dt_do = (DragDropInteraction.DropTarget_Drop) dt.drop_target;
		return dt_do.droptarget_onDrop(current_interaction.interaction, point);
	}

	protected void onStartDraggingOverDropTarget(DropTargetCached dt, Rect point)
	{
		DragDropInteraction.DropTarget_DragOver dt_do = (DragDropInteraction.DropTarget_DragOver) dt.drop_target;
		dt_do.droptarget_onStartDragOver(current_interaction.interaction, point);
	}

	protected void onDraggingOverDropTarget(DropTargetCached dt, Rect point)
	{
		DragDropInteraction.DropTarget_DragOver dt_do = (DragDropInteraction.DropTarget_DragOver) dt.drop_target;
		dt_do.droptarget_onDraggingOver(current_interaction.interaction, point);
	}

	/**
	 * Every call shown here passes null for the rect.
	 */
	protected void onDraggedOutFromDropTarget(DropTargetCached dt, Rect point)
	{
		DragDropInteraction.DropTarget_DragOver dt_do = (DragDropInteraction.DropTarget_DragOver) dt.drop_target;
		dt_do.droptarget_onStopDragOver(current_interaction.interaction, point);
	}

	/**
	 * Because active is cleared before the drop is processed, a repeated call, from the root or
	 * from a second ACTION_UP, does nothing.
	 */
	public void chameleonroot_stopDrag()
	{
		if (active)
		{
			active = false;
			getChameleonRoot().dragrenderer_stoppedDrag();

			Log.d("tag", "DragRenderStop:");
			processDragStop();
		}
	}

	/**
	 * Walks up the parent chain and returns the nearest ChameleonRootView, or null if no ancestor
	 * is one.
	 */
	protected ChameleonRootView getChameleonRoot()
	{
		ViewParent root = getParent();
		ChameleonRootView r = null;

		while (root != null)
		{
			if (root instanceof ChameleonRootView)
			{
				r = (ChameleonRootView) root;
				break;
			}
			else
			{
				root = root.getParent();
			}
		}
		return r;
	}

	/**
	 * Draws the live drag at the finger, or at the pickup point before any move, then each
	 * finishing interaction at its own drop point.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (current_interaction != null)
		{
			Point tp = touch_point;
			if (!interaction_has_touchmoved)
			{
				tp = current_interaction.pickup_touch_point;
			}

			current_interaction.interaction.draw(canvas, tp);
		}
		if (finishing_interactions != null)
		{

			for (DragDropInteractionCached cached_interaction : finishing_interactions)
			{
				if (cached_interaction != null && cached_interaction.interaction != null)
				{
					cached_interaction.interaction.draw(canvas, cached_interaction.interaction.getDropPoint());
				}
			}
		}

	}
}
