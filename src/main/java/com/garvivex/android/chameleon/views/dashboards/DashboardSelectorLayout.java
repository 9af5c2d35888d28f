/*
 * Shows the dashboards as a vertically scrolling stack of equal-height cards, each showing a crop
 * of its dashboard's wallpaper, plus a last card with no dashboard that asks the listener to add
 * one. transitionIn rebuilds the cards from the dashboards list, shrinks a full-view cover to the
 * first card slot and slides the other cards up, then loads wallpaper crops one card at a time
 * through a chain of background tasks. Vertical drags feed a scroller that only scrolls on x, and
 * that x becomes topY, the offset from which positionThumbs stacks every card. Selecting, adding
 * and deleting run animators, then post follow-up runnables on one shared Handler, delayed by the
 * animation length plus a small offset, and report to the Listener; transitionOut grows the cover
 * back to full size. setDashboards must be called before transitionIn or addDashboard, because
 * card creation reads the list's size.
 */
package com.garvivex.android.chameleon.views.dashboards;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.velretia.R;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.utils.BitmapUtils;
import com.garvivex.android.utils.RectUtils;
import com.garvivex.android.utils.WallpaperUtils;
import com.garvivex.android.view.GarvivexViewScroller;

import java.util.ArrayList;

/**
 * The children are the transition cover, added first in init, and one view per entry of thumbs;
 * the cover is laid out at full size, while cards are laid out at the target size and moved only
 * through setX and setY.
 */
public class DashboardSelectorLayout extends FrameLayout
{
    /***************************
     * CONSTANTS *
     ***************************/
    public static final long TRANSITION_PADDING = 50;
    public static final long THUMB_TRANSITION_OUT_OFFSET = 50;
    /**
     * Used both as the per-card stagger in the slide-in and slide-out animations and as extra
     * slack added to the delays of posted completion runnables, so they run after the animations
     * they follow have ended.
     */
    public static final long THUMB_TRANSITION_IN_OFFSET = 100;
    public static final int MAX_DASHBOARD_THUMB_WIDTH_DIP = 700;
    /**
     * onLayout caps the card width at this value, using the smaller of it and the container width.
     */
    public static int MAX_DASHBOARD_THUMB_WIDTH = 0;
    public static final int DASHBOARD_THUMB_HEIGHT_PHONE_DIP = 130;
    public static final int DASHBOARD_THUMB_HEIGHT_TABLET_DIP = 200;
    public static final int DASHBOARD_THUMB_SPACING_DIP = 10;
    /**
     * Every stacking step adds DASHBOARD_THUMB_HEIGHT + DASHBOARD_THUMB_SPACING, so one card slot
     * is their sum; positionThumbs, updateScroller and the add and delete slides all use this
     * step.
     */
    public static int DASHBOARD_THUMB_SPACING = 0;
    public static int DASHBOARD_THUMB_HEIGHT = 0;
    /**
     * Floor for the cover animation length computed by TransitionCoverView.getDuration.
     */
    public static final long MIN_DURATION = 250;
    /**
     * Length of the add, delete and multi-card slide animations, the floor in
     * getDurationForDistance, and the wait after the delete dialog's confirm button.
     */
    public static final long DEFAULT_DURATION = 350;

    private static Bitmap reusableBitmap = null;

    /***************************
     * MEMBERS *
     ***************************/
    private boolean isTransitioningIn = false;
    /**
     * Set by addDashboard until the add animation ends; while set, a finished bitmap load is taken
     * to be the new card's and starts the insert animation instead of a fade.
     */
    private boolean isAddingThumb = false;
    private boolean isRemovingThumb = false;
    /**
     * Y of the first card: 0 when the stack is at its top and negative when scrolled down, down to
     * the minimum set in updateScroller.
     */
    private float topY = 0;
    private TransitionCoverView transitionCover;
    private ArrayList<Dashboard> dashboards;
    private ArrayList<DashboardSelectorThumbLayout> thumbs;
    /**
     * Cards below an inserted or removed card; moveMultipleThumbsListener restacks them from its
     * animated value, and the add and delete completion runnables clear the list.
     */
    private ArrayList<DashboardSelectorThumbLayout> thumbsToMove;
    private GarvivexViewScroller scroller;
    /**
     * Animates topY when a card is selected, so the whole stack scrolls until that card reaches
     * the top.
     */
    private ValueAnimator moveThumbAnimator;
    private ValueAnimator moveMultipleThumbsAnimator;
    /**
     * Card chosen by handleDashboardSelected; transitionOut leaves it where it is and slides only
     * the cards below it away.
     */
    private DashboardSelectorThumbLayout selectedThumb;
    /**
     * Card being shrunk away; it has already left thumbs but stays a child until
     * onDeleteThumbAnimationCompleteRunnable removes and destroys it.
     */
    private DashboardSelectorThumbLayout deletedThumb;
    private ObjectAnimator deleteThumbAnimator;
    private ObjectAnimator addThumbAnimator;
    /**
     * Full-view rect; it and transitionCoverFinishRect, the first card slot at the top, are the
     * two ends of the cover animation, and onLayout fills them in when the layout changes.
     */
    private RectF transitionCoverStartRect;
    private RectF transitionCoverFinishRect;
    private Handler handler;
    private Listener listener;
    private LoadThumbWallpaperBitmapTask task;
    /**
     * Index into thumbs of the card whose wallpaper the current task loads; loadNextBitmap ends
     * the chain once this reaches thumbs.size().
     */
    private int bitmapLoadingIndex = 0;
    private float targetThumbX = 0;
    private int targetThumbWidth = 0;
    private int targetThumbHeight = 0;
    /**
     * Width from the previous layout pass, compared in onLayout to decide whether the wallpaper
     * crops must be reloaded.
     */
    private int previousWidth = 0;

    /***************************
     * INTERFACE *
     ***************************/
    public interface Listener
    {
        void onDeleteDashboard(Dashboard dashboard);
        void onEditDashboardName(Dashboard dashboard);
        void onEditDashboardContext(Dashboard dashboard);
        void onDashboardSelected(Dashboard dashboard);
        void onAddDashboard();
        /**
         * Sent with true when an add, a selection or a confirmed delete starts; sent with false
         * when the add or delete animation completes or the first card has finished its
         * transition-in.
         */
        void onBlockTouch(boolean block);
        /**
         * Sent once the cover has grown back to full size after transitionOut.
         */
        void onTransitionOutComplete();
    }
    public void setListener(Listener value)
    {
        listener = value;
    }

    /**
     * Each dispatch helper drops the event when no listener is set, as after destroy clears it.
     */
    private void dispatchOnDeleteDashboard(Dashboard dashboard)
    {
        if(listener != null)
        {
            listener.onDeleteDashboard(dashboard);
        }
    }

    private void dispatchOnEditDashboardContext(Dashboard dashboard)
    {
        if(listener != null)
        {
            listener.onEditDashboardContext(dashboard);
        }
    }

    private void dispatchOnEditDashboardName(Dashboard dashboard)
    {
        if(listener != null)
        {
            listener.onEditDashboardName(dashboard);
        }
    }

    private void dispatchOnDashboardSelected(Dashboard dashboard)
    {
        if(listener != null)
        {
            listener.onDashboardSelected(dashboard);
        }
    }

    private void dispatchOnAddDashboard()
    {
        if(listener != null)
        {
            listener.onAddDashboard();
        }
    }

    private void dispatchBlockTouch(boolean value)
    {
        if(listener != null)
        {
            listener.onBlockTouch(value);
        }
    }

    private void dispatchOnTransitionOutComplete()
    {
        if(listener != null)
        {
            listener.onTransitionOutComplete();
        }
    }

    /***************************
     * CONSTRUCTOR & INIT *
     ***************************/
    public DashboardSelectorLayout(Context context)
    {
        super(context);
        init();
    }

    /**
     * Builds the scroller, the animators and the cover once per view; the cover is added before
     * any card, so it is child 0 and the cards draw above it.
     */
    private void init()
    {
        if(reusableBitmap == null)
        {
        }

        handler = new Handler();
        thumbs = new ArrayList<DashboardSelectorThumbLayout>();
        thumbsToMove = new ArrayList<DashboardSelectorThumbLayout>();
        transitionCoverStartRect = new RectF();
        transitionCoverFinishRect = new RectF();
        transitionCover = new TransitionCoverView(getContext());
        addView(transitionCover);

        scroller = new GarvivexViewScroller();
        scroller.setContext(getContext());
        // Only the x axis scrolls: onTouchEvent hands the vertical touch coordinate to the
        // scroller as x, so x in these callbacks is the vertical stack offset.
        scroller.setScrollingDirections(true, false);
        scroller.setListener(new GarvivexViewScroller.Listener()
        {
            @Override
            public void onScrollPositionUpdated(float x, float y)
            {
                topY = x;
                positionThumbs(topY);
            }

            @Override
            public void onScrollStarted()
            {
                // Once a drag becomes a scroll, every card's pending press is cancelled so
                // releasing does not count as a tap.
                cancelThumbTouches();
            }

            @Override
            public void onScrollPositionFinal() { }

            @Override
            public void onScrollCancelled() { }
        });

        moveThumbAnimator = new ValueAnimator();
        moveThumbAnimator.setInterpolator(new DecelerateInterpolator(2f));
        // Placeholder value only; handleDashboardSelected sets the real start and end before each
        // run.
        moveThumbAnimator.setFloatValues(0);
        moveThumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float value = (Float)animation.getAnimatedValue();
                topY = value;
                positionThumbs(topY);
            }
        });

        moveMultipleThumbsAnimator = new ValueAnimator();
        moveMultipleThumbsAnimator.setInterpolator(new DecelerateInterpolator());
        // Duration is fixed here, and each removal sets it again; the start and end values are set
        // per add or remove.
        moveMultipleThumbsAnimator.addUpdateListener(moveMultipleThumbsListener);
        moveMultipleThumbsAnimator.setDuration(DEFAULT_DURATION);

        // A single value means the delete animator runs from the target's current scale and alpha
        // down to zero.
        PropertyValuesHolder deleteScaleXProperty = PropertyValuesHolder.ofFloat("scaleX", 0f);
        PropertyValuesHolder deleteScaleYProperty = PropertyValuesHolder.ofFloat("scaleY", 0f);
        PropertyValuesHolder deleteAlphaProperty = PropertyValuesHolder.ofFloat("alpha", 0f);

        deleteThumbAnimator = new ObjectAnimator();
        deleteThumbAnimator.setValues(deleteScaleXProperty, deleteScaleYProperty, deleteAlphaProperty);
        deleteThumbAnimator.setInterpolator(new DecelerateInterpolator());
        deleteThumbAnimator.setDuration(DEFAULT_DURATION);

        // The add animator runs from 0 to 1, so a new card grows and fades in from nothing.
        PropertyValuesHolder addScaleXProperty = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
        PropertyValuesHolder addScaleYProperty = PropertyValuesHolder.ofFloat("scaleY", 0, 1);
        PropertyValuesHolder addAlphaProperty = PropertyValuesHolder.ofFloat("alpha", 0, 1);

        addThumbAnimator = new ObjectAnimator();
        addThumbAnimator.setValues(addScaleXProperty, addScaleYProperty, addAlphaProperty);
        addThumbAnimator.setInterpolator(new DecelerateInterpolator());
        addThumbAnimator.setDuration(DEFAULT_DURATION);

    }

    /***************************
     * OVERRIDES *
     ***************************/
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Container size comes from the layout bounds, so it is valid even before the cards have
        // been sized.
        int containerHeight = b - t;
        int containerWidth = r - l;

        // With a 1080-wide container and a cap of 700, the card is 700 wide and targetThumbX is
        // round(380 * 0.5) = 190, centring it.
        targetThumbWidth = Math.min(containerWidth, MAX_DASHBOARD_THUMB_WIDTH);
        targetThumbHeight = DASHBOARD_THUMB_HEIGHT;
        targetThumbX = Math.round((containerWidth - targetThumbWidth) * 0.5f);

        // The cover always spans the whole view so its fill can hide everything outside its hole.
        transitionCover.layout(0, 0, containerWidth, containerHeight);

        // The cover ends, scroll limits and card sizes are only recomputed when the bounds
        // actually change.
        if (changed)
        {
            transitionCoverStartRect.right = containerWidth;
            transitionCoverStartRect.bottom = containerHeight;
            // The finish rect is the first card slot: centred horizontally at the top, one card
            // high.
            transitionCoverFinishRect.left = Math.round((getMeasuredWidth() - targetThumbWidth) * 0.5f);
            transitionCoverFinishRect.top = 0;
            transitionCoverFinishRect.right = transitionCoverFinishRect.left + targetThumbWidth;
            transitionCoverFinishRect.bottom = targetThumbHeight;
            // Called before the cards are re-laid so the scroll limits use the new height.
            updateScroller();

            for(DashboardSelectorThumbLayout thumb : thumbs)
            {
                layoutThumb(thumb);
            }

            // Crops depend on the view width, so they are reloaded only when the width changed and
            // no transition-in chain is running; loadBitmaps resets the index to 0, which would
            // restart such a chain.
            if (!isTransitioningIn && containerWidth!=previousWidth)
            {
                loadBitmaps();
            }
        }

        // Stored on every pass, changed or not, so the next comparison is against the latest
        // width.
        previousWidth = containerWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // ACTION_MASK strips the pointer index bits so ACTION_DOWN is recognised for any pointer.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN)
        {
            // On press the scroller is set to the current topY, so a new drag continues from
            // wherever the stack is, including offsets set by moveThumbAnimator.
            scroller.setCurrentPositions(topY, 0);
        }

        // The scroller works horizontally, so vertical movement is fed to it as x
        MotionEvent flippedEvent = MotionEvent.obtain(event);
        // A copy is moved and then recycled, leaving the original event untouched for the card hit
        // test below.
        float flippedX = event.getY();
        flippedEvent.setLocation(flippedX,0);
        boolean is_scrolling = scroller.onTouchEvent(flippedEvent);
        flippedEvent.recycle();

        // Touches that do not scroll go to the first card whose slot contains the point.
        if(!is_scrolling)
        {
            for (DashboardSelectorThumbLayout thumb : thumbs)
            {
                // The hit rect uses the target card size, not the view's current scale, so a card
                // that is shrinking still receives touches over its full slot.
                RectF thumbRect = new RectF();
                thumbRect.left = thumb.getX();
                thumbRect.top = thumb.getY();
                thumbRect.right = thumbRect.left + targetThumbWidth;
                thumbRect.bottom = thumbRect.top + targetThumbHeight;

                if(thumbRect.contains(event.getX(),event.getY()))
                {
                    // The event is shifted into the card's own coordinates; with the card at (190,
                    // 280) a touch at (300, 330) arrives as (110, 50).
                    event.offsetLocation(-thumbRect.left, -thumbRect.top);
                    thumb.onTouchEvent(event);
                    break;
                }
            }
        }

        // Returning true keeps this view receiving the rest of every gesture it sees.
        return true;
    }

    /***************************
     * PUBLIC *
     ***************************/
    public void setDashboards(ArrayList<Dashboard> value)
    {
        // The list is kept by reference, so later changes to it are seen by allowDelete checks and
        // by the next transitionIn.
        dashboards = value;
    }

    /**
     * Inserts a card for the new dashboard, blocks touch, and loads its wallpaper; the slide and
     * grow animation starts only once that bitmap arrives.
     */
    public void addDashboard(Dashboard dashboard)
    {
        isAddingThumb = true;
        dispatchBlockTouch(true);
        // The new card goes just before the last card, the one with no dashboard; with three
        // dashboards thumbs holds four cards and addIndex is 3.
        int addIndex = thumbs.size() - 1;
        // addToBack puts the view low in drawing order so the neighbouring cards draw over it
        // while it grows.
        DashboardSelectorThumbLayout newThumb = createThumbForDashboard(dashboard, true);
        newThumb.setVisibility(VISIBLE);
        thumbs.add(addIndex, newThumb);
        // The slot is computed from topY directly; the cards below are not moved yet but slide
        // down in handleNewThumbCreated.
        float y = topY + (DASHBOARD_THUMB_HEIGHT + DASHBOARD_THUMB_SPACING) * addIndex;
        newThumb.setY(y);

        // Starts the load chain at the new card; onPostExecute returns early while isAddingThumb
        // is set, so only this one card loads.
        bitmapLoadingIndex = addIndex;
        loadNextBitmap();
    }

    /**
     * Finds the card by identity of its Dashboard, searching from the end, and does nothing if no
     * card matches.
     */
    public void removeThumbForDashboard(Dashboard dashboard)
    {
        int index = -1;

        for(int i = thumbs.size()-1; i>=0;i--)
        {
            DashboardSelectorThumbLayout thumb = thumbs.get(i);

            if(thumb.getDashboard() == dashboard)
            {
                index = i;
                break;
            }
        }

        if(index > -1)
        {
            isRemovingThumb = true;
            deletedThumb = thumbs.remove(index);

            if(deletedThumb != null)
            {
                // Re-adding the card at child index 0 moves it to the bottom of the drawing order,
                // so the cards sliding up pass over it as it shrinks.
                removeView(deletedThumb);
                addView(deletedThumb,0);

                // Delete buttons are re-enabled or disabled against the current size of the shared
                // dashboards list.
                updateDeleteThumbPermissions();

                thumbsToMove.clear();

                // After the removal, the cards that were below the deleted one start at the same
                // index.
                for(int i = index; i < thumbs.size(); i++)
                {
                    thumbsToMove.add(thumbs.get(i));
                }

                if(thumbsToMove.size()>0)
                {
                    // Those cards slide up by one slot; with a slot of 140 a card at y 280 ends at
                    // 140, and the ones after it follow 140 apart.
                    float startY = thumbsToMove.get(0).getY();
                    float endY = startY - (DASHBOARD_THUMB_HEIGHT + DASHBOARD_THUMB_SPACING);

                    moveMultipleThumbsAnimator.cancel();
                    moveMultipleThumbsAnimator.setDuration(DEFAULT_DURATION);
                    moveMultipleThumbsAnimator.setFloatValues(startY,endY);
                    moveMultipleThumbsAnimator.start();
                }

                deleteThumbAnimator.cancel();
                deleteThumbAnimator.setDuration(DEFAULT_DURATION);
                deleteThumbAnimator.setTarget(deletedThumb);
                deleteThumbAnimator.start();

                // Cleanup runs 100 ms after the shrink ends, at 450 ms with the default duration.
                handler.postDelayed(onDeleteThumbAnimationCompleteRunnable, THUMB_TRANSITION_IN_OFFSET + deleteThumbAnimator.getDuration());

            }
        }
    }

    /**
     * Redraws every card whose Dashboard is this object, leaving positions and bitmaps as they
     * are.
     */
    public void invalidateThumbForDashboard(Dashboard dashboard)
    {
        for(DashboardSelectorThumbLayout thumb : thumbs)
        {
            if(thumb.getDashboard() == dashboard)
            {
                thumb.invalidate();
            }
        }
    }

    /**
     * Rebuilds all cards, shrinks the cover onto the first slot and slides the visible cards up;
     * bitmap loading starts only after the last slide ends.
     */
    public void transitionIn()
    {
        isTransitioningIn = true;
        selectedThumb = null;
        // The new stack always starts scrolled to the top.
        topY = 0;

        // Old cards are removed and destroyed before new ones are made, so no card from an earlier
        // opening survives.
        for(DashboardSelectorThumbLayout thumb : thumbs)
        {
            removeView(thumb);
            thumb.destroy();
        }

        thumbs.clear();

        for(Dashboard dashboard : dashboards)
        {
            thumbs.add(createThumbForDashboard(dashboard));
        }

        // The trailing card has no dashboard; a tap on it reaches onAddDashboard, and it also
        // makes thumbs non-empty for the get(0) below.
        thumbs.add(createThumbForDashboard(null));

        updateScroller();
        positionThumbs(0);

        // The cover runs from the full view to the first card slot, and its duration also sets the
        // length of each card slide.
        long transitionDuration = transitionCover.transitionFromTo(transitionCoverStartRect, transitionCoverFinishRect);
        transitionCover.setVisibility(VISIBLE);
        long totalDuration = transitionDuration;

        thumbs.get(0).setBackgroundColor(0);

        // The first card is skipped: it stays invisible until its bitmap loads and then runs its
        // own transitionIn.
        for(int i = 1; i<thumbs.size(); i++)
        {
            DashboardSelectorThumbLayout thumb = thumbs.get(i);

            // Only cards already inside the view slide; cards below it simply become visible at
            // their place.
            if(thumb.getY() < getMeasuredHeight())
            {
                float finalY = thumb.getY();
                float startY = finalY + getMeasuredHeight();
                thumb.setY(startY);
                ObjectAnimator thumbAnimator = ObjectAnimator.ofFloat(thumb, "y", new float[]{startY, finalY});
                thumbAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
                // Each card starts 100 ms after the one above it, so the card at index 3 waits 200
                // ms.
                thumbAnimator.setStartDelay(THUMB_TRANSITION_IN_OFFSET * (i - 1));
                thumbAnimator.setDuration(transitionDuration);
                thumbAnimator.start();
                // totalDuration ends as the delay plus length of the last card that slid, which,
                // with increasing delays, is the latest to finish.
                totalDuration = thumbAnimator.getStartDelay() + thumbAnimator.getDuration();
            }

            thumb.setVisibility(VISIBLE);
        }

        setBackgroundColor(0);
        setVisibility(VISIBLE);

        // If no card slid, totalDuration stays the cover's duration, so loading still waits for
        // the cover.
        handler.postDelayed(onTransitionInCompleteRunnable, THUMB_TRANSITION_IN_OFFSET + totalDuration);
    }

    /**
     * Grows the cover from the first card slot back to full size, after first sliding the cards
     * below the selected one off the bottom.
     */
    public void transitionOut()
    {
        setBackgroundColor(0);
        // The cover is shown as a hole exactly over the first slot, where the selected card has
        // been scrolled to.
        transitionCover.setCurrentRect(transitionCoverFinishRect);
        transitionCover.setVisibility(VISIBLE);
        long duration = transitionCover.getDuration(transitionCoverFinishRect, transitionCoverStartRect);
        long delay = 0;

        if(selectedThumb != null)
        {
            int lastHiddenIndex = -1;
            int selectedThumbIndex = thumbs.indexOf(selectedThumb);

            // Walks from the last card up to just below the selected one, so the lowest visible
            // card moves first.
            for(int i = thumbs.size()-1; i>selectedThumbIndex; i--)
            {
                DashboardSelectorThumbLayout thumb = thumbs.get(i);

                if(thumb.getY() < getMeasuredHeight())
                {
                    if(lastHiddenIndex == -1)
                    {
                        lastHiddenIndex = i;
                    }

                    float startY = thumb.getY();
                    float endY = startY + getMeasuredHeight();
                    ObjectAnimator thumbAnimator = ObjectAnimator.ofFloat(thumb, "y", new float[]{startY, endY});
                    thumbAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
                    // The stagger counts up from the first visible card found: if cards 4, 3 and 2
                    // are visible they wait 0, 100 and 200 ms.
                    thumbAnimator.setStartDelay(THUMB_TRANSITION_IN_OFFSET * (lastHiddenIndex - i));
                    thumbAnimator.setDuration(duration);
                    thumbAnimator.start();
                    delay = Math.max(delay,thumbAnimator.getStartDelay());
                }
            }

            // The selected card runs its own transition out, and the longer of it and the cover
            // run is used.
            long thumbDuration = selectedThumb.transitionOut();
            duration = Math.max(duration, thumbDuration);
            // The cover starts growing 100 ms after the last card begins sliding; with the example
            // above that is 300 ms.
            delay += THUMB_TRANSITION_IN_OFFSET;
        }

        transitionCover.transitionFromTo(transitionCoverFinishRect, transitionCoverStartRect, delay);
        // The completion callback waits for the cover duration plus its delay plus 100 ms.
        handler.postDelayed(onTransitionCoverTransitionOutCompleteRunnable, duration + delay + THUMB_TRANSITION_IN_OFFSET);
    }

    /**
     * Back is handled by selecting the first card, which scrolls it to the top and reports it to
     * the listener; it is only unhandled when no cards exist.
     */
    public boolean handleBackPressed()
    {
        boolean handled = false;

        if(thumbs.size()>0)
        {
            DashboardSelectorThumbLayout thumb = thumbs.get(0);
            handleDashboardSelected(thumb);
            handled = true;
        }

        return handled;
    }

    /**
     * Stops callbacks, pending runnables, the load chain and the scroller, and destroys every
     * card; the view is not usable afterwards.
     */
    public void destroy()
    {
        listener = null;
        dashboards = null;
        // Removing every pending runnable keeps the delayed completions from firing after
        // teardown.
        handler.removeCallbacksAndMessages(null);

        if(task!=null)
        {
            task.cancel(true);
            task = null;
            // The index is pushed past any list size so the loadNextBitmap check does not start
            // another task.
            bitmapLoadingIndex = Integer.MAX_VALUE;
        }

        if(thumbs != null)
        {
            for (DashboardSelectorThumbLayout thumb : thumbs)
            {
                removeView(thumb);
                thumb.destroy();
            }
            thumbs.clear();
            thumbs = null;
        }

        if(scroller!=null)
        {
            scroller.destroy();
            scroller = null;
        }
    }

    /***************************
     * PRIVATE *
     ***************************/
    private void handleDashboardSelected(DashboardSelectorThumbLayout userSelectedThumb)
    {
        // Scrolls the chosen card to the top, then reports it; touch stays blocked from here on.
        if(userSelectedThumb != null)
        {
            dispatchBlockTouch(true);
            selectedThumb = userSelectedThumb;
            int thumbIndex = thumbs.indexOf(selectedThumb);
            // A card at index 3 with a 130 height and 10 spacing needs topY = -420 to sit at the
            // top.
            float finalTopY = (targetThumbHeight + DASHBOARD_THUMB_SPACING) * thumbIndex * -1;
            long duration = getDurationForDistance(Math.abs(finalTopY - topY));
            // getDurationForDistance gives at least 350 ms; here the floor is 500, so a 420 move
            // in a 1400-high view takes 500 ms, not 300.
            duration = Math.max(500,duration);
            moveThumbAnimator.cancel();
            moveThumbAnimator.setDuration(duration);
            moveThumbAnimator.setFloatValues(topY,finalTopY);
            moveThumbAnimator.start();
            // The listener hears of the selection only after the scroll has finished plus 100 ms.
            handler.postDelayed(onMoveSelectedThumbToTopCompleteRunnable, THUMB_TRANSITION_IN_OFFSET + duration);
        }
    }

    /**
     * Runs once the new card's bitmap is set: it slides the cards below down one slot and grows
     * the new card into place.
     */
    private void handleNewThumbCreated(DashboardSelectorThumbLayout thumb)
    {
        updateDeleteThumbPermissions();

        int thumbIndex = thumbs.indexOf(thumb);

        thumbsToMove.clear();

        // Only the cards after the new one move; the new card already sits at its slot.
        for(int i = thumbIndex + 1; i < thumbs.size(); i++)
        {
            thumbsToMove.add(thumbs.get(i));
        }

        if(thumbsToMove.size()>0)
        {
            float startY = thumbsToMove.get(0).getY();
            // The cards below move down by exactly one slot, making room for the new card.
            float endY = startY + (DASHBOARD_THUMB_HEIGHT + DASHBOARD_THUMB_SPACING);

            moveMultipleThumbsAnimator.cancel();
            moveMultipleThumbsAnimator.setFloatValues(startY,endY);
            moveMultipleThumbsAnimator.start();
        }

        addThumbAnimator.cancel();
        // The shared animator is retargeted, so it only ever animates the most recent new card.
        addThumbAnimator.setTarget(thumb);
        addThumbAnimator.start();

        // Cleanup fires 100 ms after the grow animation ends.
        handler.postDelayed(onAddThumbAnimationCompleteRunnable, THUMB_TRANSITION_IN_OFFSET + addThumbAnimator.getDuration());
    }
    /***************************
     * PRIVATE METHODS *
     ***************************/
    private void layoutThumb(DashboardSelectorThumbLayout thumb)
    {
        // Every card is laid out at the origin and placed with setX; its y comes from setY in
        // positionThumbs or the animators.
        thumb.layout(0,0,targetThumbWidth,targetThumbHeight);
        thumb.setX(targetThumbX);
    }

    private DashboardSelectorThumbLayout createThumbForDashboard(Dashboard dashboard)
    {
        return createThumbForDashboard(dashboard, false);
    }

    private DashboardSelectorThumbLayout createThumbForDashboard(Dashboard dashboard, boolean addToBack)
    {
        DashboardSelectorThumbLayout thumb = new DashboardSelectorThumbLayout(getContext());
        thumb.setDashboard(dashboard);
        thumb.setListener(thumbListener);
        // Deleting is allowed only while more than one dashboard exists, so the last dashboard
        // cannot be removed.
        thumb.allowDelete(dashboards.size() > 1);
        thumb.setVisibility(INVISIBLE);
        layoutThumb(thumb);

        if(addToBack)
        {
            // Index 1 places the card just above the first child, below the other cards in drawing
            // order.
            addView(thumb,1);
        }
        else
        {
            addView(thumb);
        }

        return thumb;
    }

    private void updateDeleteThumbPermissions()
    {
        for(DashboardSelectorThumbLayout thumb : thumbs)
        {
            thumb.allowDelete(dashboards.size() > 1);
        }
    }

    /**
     * Restarts the chain at the first card; each task's onPostExecute loads the next one.
     */
    private void loadBitmaps()
    {
        bitmapLoadingIndex = 0;
        loadNextBitmap();
    }

    /**
     * One task runs at a time: a task is started only here, and the next one only from the
     * previous task's onPostExecute.
     */
    private void loadNextBitmap()
    {
        if(thumbs != null && bitmapLoadingIndex < thumbs.size())
        {
            DashboardSelectorThumbLayout dashboardThumb = thumbs.get(bitmapLoadingIndex);
            task = new LoadThumbWallpaperBitmapTask();
            task.execute(new DashboardSelectorThumbLayout[]{dashboardThumb});
        }
        else
        {
            doneLoadingBitmaps();
        }
    }

    private void doneLoadingBitmaps()
    {
        // The end of the chain is what ends a transition-in, so onLayout reloads on width changes
        // again after this.
        isTransitioningIn = false;
    }

    /**
     * Stacks every card one slot apart from y; with y = -100 and a slot of 140 they land at -100,
     * 40, 180 and so on.
     */
    private void positionThumbs(float y)
    {
        for(int i = 0; i<thumbs.size(); i++)
        {
            DashboardSelectorThumbLayout thumb = thumbs.get(i);
            thumb.setY(y);
            y += DASHBOARD_THUMB_HEIGHT + DASHBOARD_THUMB_SPACING;
        }
    }

    private void updateScroller()
    {
        // Speeds and velocity limits scale with the root view height, so the scroll feels the same
        // on any screen size.
        float bounceSpeed = ChameleonRootView.getViewHeight()*0.25f;
        scroller.setBounceBackSpeed(bounceSpeed, 0);
        scroller.setSnapToSpeeds(bounceSpeed, 0);
        scroller.setScrollableVelocityLimits(ChameleonRootView.getViewHeight() * 0.5f, ChameleonRootView.getViewHeight()*4.0f);

        float minTopY = 0;
        float maxTopY = 0;

        if(thumbs.size()>0)
        {
            // n cards take n heights and n - 1 gaps: 5 cards of 130 with 10 spacing need 690, so
            // in a 500-high view minTopY is -190.
            float thumbContainerHeight = ((thumbs.size() * DASHBOARD_THUMB_HEIGHT) + (thumbs.size() - 1) * DASHBOARD_THUMB_SPACING);

            if(thumbContainerHeight > getHeight())
            {
                minTopY = getHeight() - thumbContainerHeight;
            }
        }

        scroller.setScrollableLimits(minTopY, maxTopY);

        // If the stack has shrunk, as after a delete, the scroller is moved back inside the new
        // limit.
        if(topY < minTopY)
        {
            scroller.scrollToX(minTopY);
        }
    }

    private void cancelThumbTouches()
    {
        for(DashboardSelectorThumbLayout thumb : thumbs)
        {
            thumb.cancelTouch();
        }
    }

    /**
     * Moves at one view height per second with a 350 ms floor; a 2800 distance in a 1400-high view
     * takes 2000 ms.
     */
    private long getDurationForDistance(float distance)
    {
        return (long)Math.max(DEFAULT_DURATION, 1000f * distance / getMeasuredHeight());
    }

    /***************************
     * RUNNABLES *
     ***************************/
    private Runnable onTransitionInCompleteRunnable = new Runnable()
    {
        // Posted by transitionIn after the last slide; loads bitmaps from the first card while
        // isTransitioningIn is still set.
        @Override
        public void run()
        {
            loadBitmaps();
        }
    };

    private Runnable onFirstThumbTransitionInCompleteRunnable = new Runnable()
    {
        // Runs after the first card's transition-in: it hides the cover, gives the view the same
        // colour as the cover fill and unblocks touch.
        @Override
        public void run()
        {
            transitionCover.setVisibility(INVISIBLE);
            setBackgroundColor(0xff1c222b);
            dispatchBlockTouch(false);
        }
    };

    private Runnable onMoveSelectedThumbToTopCompleteRunnable = new Runnable()
    {
        // The null check covers a selection cleared by a later transitionIn before this runs.
        @Override
        public void run()
        {
            if(selectedThumb != null)
            {
                dispatchOnDashboardSelected(selectedThumb.getDashboard());
            }
        }
    };

    private Runnable onTransitionCoverTransitionOutCompleteRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            dispatchOnTransitionOutComplete();
        }
    };

    private Runnable onDeleteThumbAnimationCompleteRunnable = new Runnable()
    {
        // Ends a delete: the shrunk card is removed and destroyed, then limits and positions are
        // recomputed from the shortened list.
        @Override
        public void run()
        {
            isRemovingThumb = false;
            if(deletedThumb!=null)
            {
                removeView(deletedThumb);
                deletedThumb.destroy();
                deletedThumb = null;
            }

            thumbsToMove.clear();
            updateScroller();
            // Restacks from topY so the moved cards land exactly on their slots whatever the slide
            // left them at.
            positionThumbs(topY);
            dispatchBlockTouch(false);
        }
    };

    private Runnable onAddThumbAnimationCompleteRunnable = new Runnable()
    {
        // Ends an add: limits grow for the extra card and all cards snap to their slots.
        @Override
        public void run()
        {
            thumbsToMove.clear();
            updateScroller();
            positionThumbs(topY);
            isAddingThumb = false;
            dispatchBlockTouch(false);
        }
    };

    /***************************
     * LISTENERS *
     ***************************/
    private DashboardSelectorThumbLayout.Listener thumbListener = new DashboardSelectorThumbLayout.Listener()
    {
        // Holds the dashboard between the delete tap and the confirm; it is cleared once handled,
        // so the runnable acts at most once per confirm.
        Dashboard dashboardToDelete;

        private Runnable onAlertClosedRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(dashboardToDelete!=null)
                {
                    // The listener is told first, so any change it makes to the shared dashboards
                    // list is already seen when removal recomputes delete permissions.
                    dispatchOnDeleteDashboard(dashboardToDelete);
                    removeThumbForDashboard(dashboardToDelete);
                    dashboardToDelete = null;
                }
            }
        };

        @Override
        public void onEditNameClicked(DashboardSelectorThumbLayout thumb)
        {
            dispatchOnEditDashboardName(thumb.getDashboard());
        }

        @Override
        public void onEditContextClicked(DashboardSelectorThumbLayout thumb)
        {
            dispatchOnEditDashboardContext(thumb.getDashboard());
        }

        @Override
        public void onDeleteClicked(DashboardSelectorThumbLayout thumb)
        {
            // The dashboard is captured before the dialog opens, since the card could be destroyed
            // before the user answers.
            dashboardToDelete = thumb.getDashboard();
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(com.garvivex.android.chameleon.Resources.getString(getContext(), R.string.delete_dashboard_title));
            String titlePrefix = com.garvivex.android.chameleon.Resources.getString(getContext(), R.string.delete_dashboard_message_prefix);
            String titleSuffix = com.garvivex.android.chameleon.Resources.getString(getContext(), R.string.delete_dashboard_message_suffix);
            // The message joins the prefix, a space, the dashboard label and the suffix.
            alert.setMessage(titlePrefix + " " + dashboardToDelete.label + titleSuffix);
            alert.setNegativeButton(com.garvivex.android.chameleon.Resources.getString(getContext(), R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton) { }
            });
            alert.setPositiveButton(com.garvivex.android.chameleon.Resources.getString(getContext(), R.string.delete), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Touch is blocked at confirm and the removal waits 350 ms after the dialog's
                    // confirm button before it starts.
                    dispatchBlockTouch(true);
                    handler.postDelayed(onAlertClosedRunnable, DEFAULT_DURATION);
                }
            });
            alert.show();
        }

        @Override
        public void onDashboardClicked(DashboardSelectorThumbLayout thumb)
        {
            if (thumb != null)
            {
                // A card with no dashboard is the add card; any other card is selected.
                if (thumb.getDashboard() == null)
                {
                    dispatchOnAddDashboard();
                }
                else
                {
                    handleDashboardSelected(thumb);
                }
            }
        }
    };

    /**
     * Stacks thumbsToMove one slot apart starting from the animated value, so the whole group
     * moves as one block.
     */
    private ValueAnimator.AnimatorUpdateListener moveMultipleThumbsListener = new ValueAnimator.AnimatorUpdateListener()
    {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            float currentY = (Float)animation.getAnimatedValue();

            for(int i=0; i< thumbsToMove.size(); i++)
            {
                DashboardSelectorThumbLayout thumb = thumbsToMove.get(i);
                thumb.setY(currentY);
                currentY += DASHBOARD_THUMB_HEIGHT + DASHBOARD_THUMB_SPACING;
            }
        }
    };

    /***************************
     * ASYNC TASKS *
     ***************************/
    private class LoadThumbWallpaperBitmapTask extends AsyncTask<DashboardSelectorThumbLayout, Void, Bitmap>
    {
        /**
         * Set in doInBackground and read in onPostExecute, so each task handles exactly one card.
         */
        DashboardSelectorThumbLayout dashboardThumb;

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // Results for cards that are no longer children, or for cancelled tasks, are dropped,
            // but the chain still advances.
            if (dashboardThumb != null && indexOfChild(dashboardThumb) > -1 && !isCancelled())
            {
                if(isTransitioningIn)
                {
                    dashboardThumb.setBitmap(result);

                    // Only the first card gets the long 700 ms reveal, which also schedules hiding
                    // the cover and unblocking touch.
                    if(bitmapLoadingIndex == 0)
                    {
                        long duration = dashboardThumb.transitionIn(DEFAULT_DURATION * 2);
                        handler.postDelayed(onFirstThumbTransitionInCompleteRunnable, THUMB_TRANSITION_IN_OFFSET + duration);
                    }
                    else
                    {
                        dashboardThumb.transitionIn(true);
                    }
                }
                else
                {
                    if (isAddingThumb)
                    {
                        dashboardThumb.setBitmap(result);
                        dashboardThumb.transitionIn(false);
                        handleNewThumbCreated(dashboardThumb);
                        // Returning skips the index increment, which ends the chain after the new
                        // card.
                        return;
                    }

                    // Reloads outside a transition, such as after a width change, fade the new
                    // crop over the old one.
                    dashboardThumb.fadeInBitmap(result);
                }
                dashboardThumb.setVisibility(VISIBLE);
            }

            // The next card is loaded only after this one is applied, so cards fill in top to
            // bottom.
            bitmapLoadingIndex++;
            loadNextBitmap();
        }

        @Override
        protected Bitmap doInBackground(DashboardSelectorThumbLayout... params)
        {
            // The add card has no dashboard and gets a null bitmap.
            dashboardThumb = params[0];

            Bitmap wallpaperBitmap = null;

            if (dashboardThumb != null && dashboardThumb.getDashboard() != null)
            {
                Dashboard dashboard = dashboardThumb.getDashboard();
                String wallpaperURI = dashboard.getWallpaper().src;
                Rect dimensions = BitmapUtils.getBitmapDimensionsFromString(wallpaperURI);
                Rect targetRect = new Rect(0, 0, getWidth(), getHeight());
                // The crop is a region of the wallpaper with the view's aspect ratio, computed
                // from the wallpaper size read from its URI.
                Rect wallpaperCrop = WallpaperUtils.getAspectRatioCenteredCrop(dimensions.width(), dimensions.height(), targetRect.width(), targetRect.height());
                // scaleFactor converts view pixels into wallpaper pixels; a 2000-wide crop for a
                // 1000-wide view gives 2.
                float scaleFactor = (float) wallpaperCrop.width() / targetRect.width();
                int thumbWidth = Math.round(targetThumbWidth * scaleFactor);
                // Scaled to wallpaper pixels, a 700 by 130 card becomes a 1400 by 260 region.
                int thumbHeight = Math.round(targetThumbHeight * scaleFactor);

                Rect cropRect = new Rect();
                // The region is centred horizontally in the crop and aligned to its top: with the
                // numbers above its left is crop.left + 300.
                cropRect.left = wallpaperCrop.left + Math.round((wallpaperCrop.width() - thumbWidth) * 0.5f);
                cropRect.top = wallpaperCrop.top;
                cropRect.right = cropRect.left + thumbWidth;
                cropRect.bottom = cropRect.top + thumbHeight;

                // Only that region is loaded, matching the strip of wallpaper the card covers at
                // the top of a full-view dashboard.
                wallpaperBitmap = BitmapUtils.loadCroppedBitmapFromString(dashboard.getWallpaper().src, cropRect);
            }

            return wallpaperBitmap;
        }
    }

    /***************************
     * HELPER CLASS: TRANSITION_COVER *
     ***************************/
    public static class TransitionCoverView extends View
    {
        /**
         * The rects the current cover animation interpolates between; animatorListener reads both
         * on every frame.
         */
        private RectF startRect;
        private RectF targetRect;
        private RectF currentRect;
        /**
         * Layer bounds for onDraw; onLayout sets its right and bottom to the view size.
         */
        private RectF saveRect;
        private ValueAnimator animator;
        private PorterDuffXfermode mode;
        private Paint maskPaint;
        private Paint fillPaint;
        /**
         * Start delay for the next transition; transitionFromTo without a delay resets it to 0.
         */
        private long transitionDelay = 0;

        public TransitionCoverView(Context context)
        {
            super(context);
            init();
        }

        private void init()
        {
            currentRect = new RectF();
            saveRect = new RectF();

            // XOR compositing makes the mask rect transparent wherever it overlaps the opaque
            // fill.
            mode = new PorterDuffXfermode(PorterDuff.Mode.XOR);

            fillPaint = new Paint();
            // Same colour the selector takes as background once the cover is hidden.
            fillPaint.setColor(0xff1c222b);
            fillPaint.setStyle(Paint.Style.FILL);

            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(0xffffffff);
            maskPaint.setStyle(Paint.Style.FILL);

            animator = new ValueAnimator();
            animator.setInterpolator(new DecelerateInterpolator(1.5f));
            animator.setFloatValues(0f,1f);
            animator.addUpdateListener(animatorListener);
        }

        /**
         * Draws the fill with a hole at currentRect, so whatever lies under the hole shows through
         * it.
         */
        @Override
        public void onDraw(Canvas canvas)
        {
            // Fill the view, then cut the current rect out of it with an XOR layer
            canvas.saveLayer(saveRect, null, Canvas.ALL_SAVE_FLAG);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), fillPaint);
            maskPaint.setXfermode(mode);
            // The mask layer is composited onto the fill layer with XOR when it is restored.
            canvas.saveLayer(saveRect, maskPaint, Canvas.ALL_SAVE_FLAG);
            // The mode is cleared before drawing the rect, so the rect draws normally into the
            // mask layer.
            maskPaint.setXfermode(null);
            canvas.drawRect(currentRect, maskPaint);
            // The inner restore cuts the hole; the outer one then draws the result onto the view.
            canvas.restore();
            canvas.restore();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            // Only the right and bottom edges change; left and top stay 0.
            if(changed)
            {
                int viewHeight = bottom - top;
                int viewWidth = right - left;
                saveRect.right = viewWidth;
                saveRect.bottom = viewHeight;
            }
        }

        /**
         * The given object is stored as is, not copied; the next animation frame replaces it with
         * a newly interpolated rect.
         */
        public void setCurrentRect(RectF value)
        {
            currentRect = value;
            invalidate();
        }

        public long transitionFromTo(RectF from, RectF to)
        {
            return transitionFromTo(from, to, 0);
        }

        /**
         * Sets the ends and the delay and starts the animation, returning its duration without the
         * delay.
         */
        public long transitionFromTo(RectF from, RectF to, long delay)
        {
            startRect = from;
            targetRect = to;
            transitionDelay = delay;
            return transition();
        }

        /**
         * Speed is the smaller root dimension per second: from a 1080 by 1920 rect centred at
         * (540, 960) to the 700 by 130 slot centred at (540, 65) is 895 pixels, about 828 ms.
         */
        public long getDuration(RectF from, RectF to)
        {
            float pixelsPerSecond = Math.min(ChameleonRootView.getViewWidth(), ChameleonRootView.getViewHeight());
            float distance = (float)Math.sqrt(Math.pow(from.centerX() - to.centerX(), 2) + Math.pow(from.centerY() - to.centerY(), 2));
            long duration = (long)Math.max(MIN_DURATION, (distance / pixelsPerSecond) * 1000);

            return duration;
        }

        /**
         * Returns 0 and starts nothing unless both ends are set.
         */
        private long transition()
        {
            long duration = 0;

            if(startRect!=null && targetRect!=null)
            {
                duration = getDuration(startRect, targetRect);

                // Cancelling first lets a new transition replace one still in progress.
                animator.cancel();
                animator.setStartDelay(transitionDelay);
                animator.setDuration(duration);
                animator.start();
            }

            return duration;
        }

        private ValueAnimator.AnimatorUpdateListener animatorListener = new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float value = (Float)animation.getAnimatedValue();
                // Each frame builds the current rect between the two ends at the eased fraction,
                // then redraws.
                currentRect = RectUtils.interpolateRect(startRect, targetRect, value);
                invalidate();
            }
        };
    }
}
