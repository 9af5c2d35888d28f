package com.garvivex.android.chameleon.views.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.utils.ViewUtils;
import com.garvivex.android.view.GarvivexViewScroller;

/**
 * Overlay that slides a WidgetLayoutMenu down over a widget, scrolls it when it is taller than the
 * widget, and closes it on an outside tap. It stays INVISIBLE until shown, and menuContainer is a
 * child only while the menu is open.
 */
public class WidgetLayoutMenuContainer extends FrameLayout
{
    //region Variables
    private Listener listener;
    //Parent layout
    private DashboardLayout dashboardLayout;
    //Widget we are drawing the menu over
    private WidgetLayout widget;
    //Views
    private FrameLayout menuContainer;
    private WidgetLayoutMenu menu;
    //Positions & Sizes
    private Rect menuHitAreaRect;
    private Rect menuContainerRect;
    private Rect widgetRect;
    //Working objects
    private ObjectAnimator animator;
    private Handler handler;
    /**
     * Runs once a hide has finished, whether animated or not. clickedButton must be read before it
     * is cleared. widget is cleared last, so hideMenu does nothing until the next show.
     */
    private Runnable onHideMenuAnimationCompleteRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            //Hide view and remove container
            setVisibility(INVISIBLE);
            // Pairs with the addView in showMenuForWidgetLayout; the INVISIBLE check there stops
            // the container being added twice.
            removeView(menuContainer);
            if (clickedButton != null)
            {
                //Button id 3 requests edit mode
                if (clickedButton.getId() == 3)
                    dispatchOnRequestEditMode();
                else if (widget != null)
                    //Tell the widget
                    widget.onWidgetButtonSelected(clickedButton);
            }
            //Clear clicked button and widget
            clickedButton = null;
            widget = null;
        }
    };
    //The scroller
    private GarvivexViewScroller scroller;
    private float currentMenuTop = 0f;

    //Flags
    private boolean isScrolling = false;
    private boolean shouldScroll = false;
    private WidgetLayoutMenuButton clickedButton;
    //endregion

    public interface Listener
    {
        public void onRequestEditMode();
    }

    //region Constructors
    public WidgetLayoutMenuContainer(Context context)
    {
        super(context);
        init();
    }
    //endregion

    //region Events
    public void setListener(Listener value)
    {
        listener = value;
    }
    //endregion

    //region Overridden methods
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        //Return true immediately so the touch events are not passed to the widget
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Masking strips the pointer index bits so the comparisons below see only the action.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;

        // Captured before the offset below, so the hit tests use this view's coordinates.
        final PointF touchPoint = new PointF(ev.getX(), ev.getY());

        if (action == MotionEvent.ACTION_DOWN && menu != null)
        {
            // Seed the scroller with the menu's current Y (as its X) so a drag carries on from
            // where the menu sits instead of jumping.
            scroller.setCurrentPositions(menu.getY(), 0f);
            //Only allow the user to scroll if the menu content is large enough
            if (isScrollable())
                shouldScroll = true;
        }

        if (isScrollable())
        {
            // A press outside the hit area turns scrolling off for the whole gesture, so its
            // ACTION_UP can close the menu.
            if (action == MotionEvent.ACTION_DOWN && ! touchesMenu(touchPoint))
                shouldScroll = false;
            else if (shouldScroll)
            {
                //Send touch event to scroller
                MotionEvent rotatedTouchEvent = MotionEvent.obtain(ev);
                // The scroller works on one axis: the vertical drag is passed as its X coordinate,
                // and the scroller listener applies its X position back as the menu's Y.
                float y = ev.getY();
                float temp = y;
                rotatedTouchEvent.setLocation(temp, 0);
                scroller.onTouchEvent(rotatedTouchEvent);
                rotatedTouchEvent.recycle();
            }
        }

        //Send the touch event to the menu if we aren't scrolling so it can process buttons
        if (! isScrolling)
        {
            //Offset so the touch event is in the menu's contents space
            ev.offsetLocation(-menuContainer.getX(), - menuContainer.getY());
            // menu is a child of menuContainer, so the offset above moves the event into the
            // menu's space. While scrolling the menu gets nothing, and onScrollStarted has already
            // cancelled its press.
            menu.onTouchEvent(ev);
        }

        //If touch event = ACTION_UP and touch point is outside the menu hit area then close the menu
        if (action == MotionEvent.ACTION_UP && menu != null)
        {
            // A gesture that turned into a scroll never closes the menu, even when it ends
            // outside.
            if (! isScrolling)
            {
                // Before the first layout the hit area is empty, and Rect.contains is false for an
                // empty rect, so any release closes the menu.
                if (! touchesMenu(touchPoint))
                {
                    hideMenu(true);
                    menu.onMenuDismissed();
                }
            }
        }

        //Consume the event
        return true;
    }

    /**
     * super is not called, so the children are positioned only here and only while a widget is
     * assigned.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (widget != null)
        {
            //Get the relative layout location
            widgetRect = widget.getLayoutRect();
            // The widget's rect is in dashboardLayout coordinates and is moved into this view's
            // space.
            Point widgetLocation = ViewUtils.translateCoordinates(new Point(widgetRect.left, widgetRect.top), dashboardLayout, this);
            widgetRect.offsetTo(widgetLocation.x, widgetLocation.y);

            int menuHeight = menu.getMenuHeight();
            //Get the rect for the hit area to close the menu
            menuHitAreaRect.left = widgetRect.left;
            menuHitAreaRect.top = widgetRect.top + WidgetLayoutChrome.TITLEBAR_HEIGHT;
            menuHitAreaRect.right = widgetRect.right;
            // The menu rests at -TITLEBAR_HEIGHT in a container that starts TITLEBAR_HEIGHT below
            // the widget top, so its bottom here is widgetRect.top + menuHeight. The hit area is
            // the visible part of the menu below the title bar.
            menuHitAreaRect.bottom = Math.min(widgetRect.top + menuHeight, widgetRect.bottom);

            //Get the rect for the menu container (this is effectively the widget bounds without the title bar)
            menuContainerRect.left = widgetRect.left;
            menuContainerRect.top = widgetRect.top + WidgetLayoutChrome.TITLEBAR_HEIGHT;
            menuContainerRect.right = widgetRect.right;
            menuContainerRect.bottom = widgetRect.bottom;

            //Move the menu container to the desired location
            menuContainer.setX(menuContainerRect.left);
            menuContainer.setY(menuContainerRect.top);
            //Resize and layout the container to the same as the menu container rectangle
            menuContainer.setLayoutParams(new FrameLayout.LayoutParams(menuContainerRect.width(), menuContainerRect.height()));
            // setLayoutParams only requests a layout, so the container is laid out directly to
            // take its size in this pass.
            menuContainer.layout(0, 0, menuContainerRect.width(), menuContainerRect.height());
            //Resize the menu to fit the container
            menu.setLayoutParams(new FrameLayout.LayoutParams(widgetRect.width(), menuHeight));
            menu.layout(0, 0, widgetRect.width(), menuHeight);
            //Ensure the menu knows its dimensions
            menu.forceLayout();

            //Update the scroller
            updateScroller();
        }
    }
    //endregion

    //region Public methods
    public void showMenuForWidgetLayout(WidgetLayout value)
    {
        //Ensure not null
        if (value != null)
            //If not already visible
            if (getVisibility() == INVISIBLE)
            {
                //Reset scroller flags
                isScrolling = false;

                //Set the widget for the menu
                widget = value;
                menu.setWidgetLayout(widget);
                //Get the menu content height
                int menuHeight = menu.getMenuHeight();
                //Move menu offscreen
                menu.setY(-menuHeight);
                //Get the duration of the animation
                long duration = getAnimationDuration(menuHeight);

                //Animate the menu up and over the title bar
                animator.cancel();
                animator.setDuration(duration);
                // -TITLEBAR_HEIGHT puts the menu top at the widget's top edge, covering the title
                // bar. updateScroller uses the same value as its upper limit.
                animator.setFloatValues(-WidgetLayoutChrome.TITLEBAR_HEIGHT);
                animator.setInterpolator(new OvershootInterpolator(0.75f));
                animator.start();

                //Darken the widget
                widget.darken(duration);

                //Show container and add to view
                setVisibility(VISIBLE);
                // Removed again by onHideMenuAnimationCompleteRunnable.
                addView(menuContainer);
            }
    }

    /**
     * Does nothing unless a widget is assigned, that is, unless the menu was shown.
     */
    public void hideMenu(boolean animate)
    {
        //Get the height of the menu
        int menuHeight = menu.getMenuHeight();
        //Ensure a widget has been assigned
        if (widget != null)
        {

                //Drop any completion still pending from an earlier hide
                handler.removeCallbacks(onHideMenuAnimationCompleteRunnable);
                if (animate)
                {
                    //Get the duration
                    long duration = getAnimationDuration(menuHeight);

                    //Animate menu offscreen
                    animator.cancel();
                    // The slide-out is 200 ms shorter than the lighten; at the 350 ms minimum it
                    // runs 150 ms. The completion runnable fires at duration + 100, which is 300
                    // ms after the slide ends.
                    animator.setDuration(duration - 200);
                    animator.setFloatValues(-menuHeight);
                    animator.setInterpolator(new AccelerateInterpolator(0.5f));
                    animator.start();

                    //Lighten the widget
                    widget.lighten(duration);

                    //Brief pause then call the reaction to the selected button
                    handler.postDelayed(onHideMenuAnimationCompleteRunnable, duration + 100);
                }
                else
                {
                    //Move menu offscreen
                    menu.setY(-menuHeight);
                    //Lighten the widget immediately, before the runnable clears it
                    widget.lighten(0L);
                    //Call animation complete runnable
                    onHideMenuAnimationCompleteRunnable.run();
                }
        }
    }

    public void setDashboardLayout(DashboardLayout value)
    {
        dashboardLayout = value;
    }

    public void destroy()
    {
        listener = null;
        menu.destroy();
        menu = null;
        widget = null;
        dashboardLayout = null;
        if (scroller != null)
        {
            scroller.destroy();
            scroller = null;
        }
    }
    //endregion

    //region Protected methods
    //Records the clicked button
    protected void setClickedButton(WidgetLayoutMenuButton button)
    {
        clickedButton = button;
    }
    /**
     * The duration scales with distance. A 600 px menu in a view whose larger side is 1200 px
     * gives 500 ms; anything under 350 ms is raised to 350.
     */
    protected long getAnimationDuration(float height)
    {
        //Use the larger measured dimension of this view as the speed in pixels per second
        float size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        //Ensure the animation is at least 350 ms
        return Math.max((long)(( height * 1000f ) / size), 350l);


    }
    //endregion

    //region Private Methods
    private void init()
    {
        //Hide view to start
        setVisibility(INVISIBLE);

        //Initialise objects
        menuHitAreaRect = new Rect();
        menuContainerRect = new Rect();
        widgetRect = new Rect();
        handler = new Handler();

        //Create the menu container and the menu
        menuContainer = new FrameLayout(getContext());
        menu = new WidgetLayoutMenu(getContext());
        //Listen for button clicks
        menu.setListener(widgetLayoutMenuListener);
        //Add menu to the container
        menuContainer.addView(menu);

        //Set up the animator to manipulate the Y value of the menu
        animator = new ObjectAnimator();
        animator.setTarget(menu);
        // "y" drives the menu's setY, the same value the scroller listener writes.
        animator.setPropertyName("y");

        //Create and initialise the scroller
        scroller = new GarvivexViewScroller();
        scroller.setContext(getContext());
        // Only the first axis is enabled; onTouchEvent feeds vertical motion to it as X.
        scroller.setScrollingDirections(true, false);
        scroller.setListener(new GarvivexViewScroller.Listener() {
            @Override
            public void onScrollPositionUpdated(float xPosition, float yPosition) {
                //Set the Y value of the menu
                menu.setY(xPosition);
            }

            @Override
            public void onScrollPositionFinal() {
                //Reset scrolling flag when the scroller comes to rest
                isScrolling = false;
            }

            @Override
            public void onScrollCancelled() {

            }

            // isScrolling stops onTouchEvent forwarding events to the menu and keeps ACTION_UP
            // from closing it.
            @Override
            public void onScrollStarted() {
                //Set scrolling flag when the scroller starts
                isScrolling = true;
                //Cancel the menu's current touch event
                menu.cancelTouchEvent();
            }
        });
    }

    /**
     * Limits are in menu Y. Take a widget 400 tall, a title bar of 50 and a menu of 600. The hit
     * area height is 350 and y2 is 250, so the menu moves between -250 (its bottom on the
     * container's 350 px bottom edge) and -50.
     */
    private void updateScroller()
    {
        //Get the height of the screen
        float screenHeight = ChameleonRootView.getViewHeight();

        //Update the scroller behaviour and required velocities and distances
        scroller.setBounceBackSpeed(screenHeight * 0.25f, 0f);
        // Speeds scale with the view height; 1600 gives 400 and velocity limits of 800 to 2400.
        scroller.setSnapToSpeeds(screenHeight * 0.25f, 0f);
        scroller.setScrollableVelocityLimits(screenHeight * 0.5f, screenHeight * 1.5f);
        //The upper limit places the menu over the title bar
        float y1 = -WidgetLayoutChrome.TITLEBAR_HEIGHT;
        float y2 = y1;
        if (isScrollable())
            //Ensure the last button is fully visible - the difference between menu height and the hit area
            y2 = menu.getMenuHeight() - menuHitAreaRect.height();
        //Update the scroller boundaries
        scroller.setScrollableLimits(-y2, y1);
    }

    //Determines if the menu is scrollable
    private boolean isScrollable()
    {
        //Check the menu is valid and its content height less one titlebar height is greater than the hit area
        return menu != null && menu.getMenuHeight() - WidgetLayoutChrome.TITLEBAR_HEIGHT > menuHitAreaRect.height();
    }

    //Returns true if the touch event coordinates touch the menu
    private boolean touchesMenu(Point value)
    {
        return menuHitAreaRect.contains(value.x, value.y);
    }

    private boolean touchesMenu(PointF value)
    {
        // The cast truncates toward zero. Rect.contains includes left and top but excludes right
        // and bottom.
        return menuHitAreaRect.contains((int) value.x, (int) value.y);
    }
    //endregion

    //region Event handlers
    private void dispatchOnRequestEditMode()
    {
        if (listener != null)
            listener.onRequestEditMode();
    }

    //Listens for menu button clicks
    private WidgetLayoutMenu.Listener widgetLayoutMenuListener = new WidgetLayoutMenu.Listener()
    {
        @Override
        public void onWidgetLayoutMenuButtonClicked(WidgetLayoutMenuButton button)
        {
            //Ensure there is a widget and a button
            if (widget != null && button != null)
            {
                //Record the clicked button
                setClickedButton(button);
            }
            //Always hide the menu
            hideMenu(true);
        }
    };
    //endregion
}
