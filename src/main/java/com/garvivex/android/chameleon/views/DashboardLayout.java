/*
 * Shows a Dashboard model's widgets on a row of DashboardPage views that the user swipes sideways,
 * and layers over them a darkening overlay, a hold-to-add prompt, edit hints, a growing circle
 * under the finger, left and right page-flipper indicators, and a WidgetLayoutConfigurator used
 * while editing. The layout claims every touch: onTouchEvent arms a hold-to-edit timer, sends
 * sideways drags to a GarvivexViewScroller, handles widget button taps, and passes what remains to
 * the current page or the configurator, depending on current_mode. The scroller's callbacks move
 * all pages together through updatePositionOfPages, and when a scroll settles, the page nearest x
 * = 0 becomes currentPage. Widgets start page by page: transitionIn starts the current page, and
 * each page that finishes starts the one after it. Results leave through one Listener via the
 * dispatch methods. After onDestroy most fields are null, so the instance must not be used again.
 */
package com.garvivex.android.chameleon.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.velretia.R;
import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.contextualization.ContextRuleSet;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.model.Wallpaper;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.views.dashboards.DasboardEditTeachPromptView;
import com.garvivex.android.chameleon.views.dashboards.DashboardPage;
import com.garvivex.android.chameleon.views.dashboards.DashboardPageFlipperIndicatorView;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutConfigurator;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutDropTargetView;
import com.garvivex.android.chameleon.wallpaper.CatalogueWallpaperInfo;
import com.garvivex.android.chameleon.wallpaper.WallpaperCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.utils.ContrastRatioResult;
import com.garvivex.android.utils.LayoutParamUtils;
import com.garvivex.android.view.GarvivexViewScroller;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * FrameLayout draws later children on top, so the order of addView calls in init sets what covers
 * what. onTouchEvent decides where each touch goes, and onInterceptTouchEvent keeps children from
 * seeing touches first.
 */
public class DashboardLayout extends FrameLayout {

    public final static String TAG = "ChameleonDebug.DashboardsWrapper";

    /**
     * Sizes in dip. The code reads the matching pixel fields below, not these.
     */
    public final static int HOLD_TO_EDIT_THRESHOLD_DIP = 10;
    public final static int BEZEL_SWIPE_PIXEL_THRESHOLD_DIP = 40;
    public final static int HOLD_TO_EDIT_CIRCLE_GROW_SIZE_DIP = 200;
    public final static int HOLD_TO_EDIT_CIRCLE_SHRINK_SIZE_DIP = 80;
    public final static int PAGE_FLIPPER_INDICATOR_WIDTH_DIP = 5;
    public final static int DASHBOARD_SLIDE_PADDING_DIP = 60;
    public final static float MIN_DASHBOARD_SLIDE_DISTANCE_DIP = 10.0f;

    /**
     * Pixel counterparts of the _DIP constants. This class reads them but never assigns them, so
     * they must hold real pixel values before touches or circle animations use them.
     */
    public static int HOLD_TO_EDIT_THRESHOLD;
    public static int BEZEL_SWIPE_PIXEL_THRESHOLD;
    public static int HOLD_TO_EDIT_CIRCLE_GROW_SIZE;
    public static int HOLD_TO_EDIT_CIRCLE_SHRINK_SIZE;
    public static int PAGE_FLIPPER_INDICATOR_WIDTH;
    public static int DASHBOARD_SLIDE_PADDING;
    public static float MIN_DASHBOARD_SLIDE_DISTANCE;

    /**
     * Grid size in landscape. getNumColumnsRows swaps the two values in portrait, so with both set
     * to 3 the grid is 3 by 3 either way.
     */
    public static int GRID_COLUMNS_LANDSCAPE = 3;
    public static int GRID_ROWS_LANDSCAPE = 3;

    /**
     * Largest rotationY, in degrees, that updatePositionOfPages gives a page halfway through a
     * swipe. It is smaller in landscape.
     */
    public static float MAX_TRANSITION_ANGLE_PORTRAIT = 3.0f;
    public static float MAX_TRANSITION_ANGLE_LANDSCAPE = 1.5f;
    public static float MAX_TRANSITION_SCALE_OFFSET = 0.05f;

    /**
     * Fade duration in ms. The prompt and hints animators use this plus 250 ms.
     */
    public final static long EDIT_MODE_ANIMS_DURATION = 300;

    /**
     * Hold-to-edit timeline from a finger down, in ms: the circle appears at 200 (UI delay), the
     * circle hides at 650 (750 - 100), and edit mode fires at 750. The circle grows for 150 ms,
     * shrinks for 300 ms and fades for 200 ms.
     */
    public final static long CIRCLE_GROW_DURATION = 150;
    public final static long CIRCLE_SHRINK_DURATION = 300;
    public final static long HIDE_CIRCLE_DURATION = 200;
    public final static long HOLD_TO_EDIT_DURATION = 750;
    public final static long HOLD_TO_EDIT_DURATION_FAST = 100;
    public final static long HOLD_TO_EDIT_UI_DELAY = 200;
    public final static long HIDE_PROMPTS_DURATION = 200;
    public final static long HOLD_TO_EDIT_PROMPT_DELAY = 500;
    public final static long EDIT_HINTS_DELAY = 500;

    public final static float HOLD_TO_EDIT_TEXT_SIZE_PHONE = 18.0f;
    public static float HOLD_TO_EDIT_TEXT_SIZE = 24.0f;
    private String select_message;
    private String hold_message;

    /**
     * Created on the thread that builds the view. Every delayed runnable below is posted to it,
     * and onDestroy removes them all before setting it to null.
     */
    private Handler handler;

    /**
     * Reusable alpha animators. Each caller cancels one and resets its values before starting it
     * again, so a new fade never runs against an old one.
     */
    private ObjectAnimator darkenOverlayAnimator;
    private ObjectAnimator dashboardAlphaAnimator;
    private ValueAnimator widgetEditModeAnimator;
    private ObjectAnimator holdToEditPromptAnimator;
    private ObjectAnimator hintsAnimator;

    /**
     * Together these drive the circle under the finger: the scale animator sets its size through a
     * layout call, and the fade animator takes its alpha down to 0.
     */
    private ValueAnimator circleScaleAnimator;
    private ObjectAnimator circleFadeAnimator;

    /**
     * Works only horizontally. Its position is the x of page 0, so it runs from 0 down to -(width
     * * (pages - 1)).
     */
    private GarvivexViewScroller scroller;

    /**
     * The last non-null array passed to setContrastRatios. addWidget hands it to every new widget,
     * and it is null until the first call.
     */
    private ContrastRatioResult[][] currentContrastRatios;

    private View darkenOverlay;
    private DasboardEditTeachPromptView holdToEditPromptView;
    private DashboardEditShelfHintsView editHeaderHintsView;

    /**
     * Added in init but never measured or laid out by onMeasure or onLayout, so its size comes
     * from elsewhere.
     */
    protected WidgetLayoutDropTargetView dropTargetIndicatorView;

    private WidgetLayoutConfigurator widgetLayoutConfigurator;

    /**
     * Shown and hidden only through the configurator's onUpdatePageFlipperIndicator callback.
     */
    protected DashboardPageFlipperIndicatorView leftPageFlipperIndicatorView;
    protected DashboardPageFlipperIndicatorView rightPageFlipperIndicatorView;

    /**
     * A fixed pool of MAX_DASHBOARD_PAGES canvases made invisible in init. onLayout lays out
     * pageViews.get(i) for each page index i, which relies on addPage never going past the same
     * cap.
     */
    private ArrayList<FlatCanvasView> pageViews;

    /**
     * Ordered left to right. Each page's id equals its index: addPage sets the id to the size
     * before adding, and the sweep renumbers after removals. Set to null by detachDashboardLayouts
     * and onDestroy.
     */
    private ArrayList<DashboardPage> pages;
    /**
     * Every widget on every page. add, remove and clearDashboard lock on the list itself.
     */
    private ArrayList<WidgetLayout> widgets;

    /**
     * The page whose x is closest to 0, picked by updateCurrentPage. Most touch and overlay logic
     * acts on this page only.
     */
    private DashboardPage currentPage;

    private Dashboard dashboard;

    /**
     * When false, both touch methods return false, so touches go to views behind this one. Toggled
     * by disableIntercept and enableIntercept.
     */
    private boolean touchEnabled = true;

    private boolean netConnectionAvailable = false;

    private ChameleonWallpaperWrapper wallpaperWrapper;

    /**
     * Only one listener is kept, and each dispatch method skips the call when it is null.
     */
    private Listener listener;

    /**
     * Direction locks for the current gesture, cleared on every ACTION_DOWN. Once one is set, the
     * other cannot be taken in the same gesture.
     */
    private boolean scrollingHorizontally = false;
    private boolean scrollingVertically = false;

    /**
     * A copy of the latest ACTION_DOWN. The 10 px tap tests and the vertical-lock test measure
     * against it.
     */
    private MotionEvent cachedMotionDownEvent = null;

    /**
     * Index of the page that last crossed x = 0. updatePositionOfPages tilts it and its
     * neighbours.
     */
    private int pivotPageIndex = 0;

    /**
     * A copy of the down event that armed the hold timer. The circle is centred on it, and
     * cancelTouchEvent builds its ACTION_CANCEL from it.
     */
    private MotionEvent firstMotionDown = null;
    /**
     * Set once hold-to-edit fires. onTouchEvent then swallows the rest of that gesture and clears
     * the flag on ACTION_UP.
     */
    private boolean ignoreTouchEvents = false;

    private PointerCircleView holdToEditCircle = null;

    /**
     * Lets cancelHoldToEdit do its work only once for each armed gesture. It is reset to false
     * each time a down arms the timer.
     */
    private boolean hold_to_edit_cancelled = false;
    /**
     * False from the start of a scroll until it settles. This blocks arming a new hold, and also
     * blocks reporting a hold that was already armed.
     */
    private boolean allow_hold_to_edit = true;

    /**
     * The animated value is the circle's side in pixels. The circle is laid out as an s-by-s
     * square centred on the first down point, for example s = 200 at a touch of (500, 800) places
     * it at (400, 700). s / 2 is integer division.
     */
    private ValueAnimator.AnimatorUpdateListener circleScaleAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Integer s = (Integer) animation.getAnimatedValue();
            holdToEditCircle.layout(0, 0, s, s);
            holdToEditCircle.setX(firstMotionDown.getX() - s / 2);
            holdToEditCircle.setY(firstMotionDown.getY() - s / 2);
        }
    };

    /**
     * Makes a two-step pulse. showCircle grows the circle from the shrink size to the grow size,
     * and when that ends this listener starts a shrink back. When the shrink ends, the circle is
     * hidden and, on an empty page, the prompt text fades out.
     */
    private Animator.AnimatorListener circleScaleAnimatorListener = new Animator.AnimatorListener() {
        public boolean stopped = false;

        // Restores full alpha because a previous hideCircle fade may have left the circle at 0.
        public void onAnimationStart(Animator animation) {
            stopped = false;
            holdToEditCircle.setAlpha(1.0f);
            holdToEditCircle.setVisibility(View.VISIBLE);
        }

        public void onAnimationEnd(Animator animation) {
            if (!stopped) {
                // The update listener lays the circle out at the final animated value, so a
                // finished run leaves its width at exactly one of the two sizes. cancel() also
                // ends the animator, so a cancelled run arrives here with a width in between,
                // matches neither branch, and chains nothing.
                int size = holdToEditCircle.getWidth();
                if (size == HOLD_TO_EDIT_CIRCLE_GROW_SIZE) {
                    circleScaleAnimator.cancel();
                    // The interpolator is switched to decelerate for the shrink. showCircle does
                    // not reset it, so grows after the first one also decelerate.
                    circleScaleAnimator.setInterpolator(new DecelerateInterpolator());
                    circleScaleAnimator.setIntValues(HOLD_TO_EDIT_CIRCLE_GROW_SIZE,
                            HOLD_TO_EDIT_CIRCLE_SHRINK_SIZE);
                    circleScaleAnimator.setDuration(CIRCLE_SHRINK_DURATION);
                    circleScaleAnimator.start();
                } else if (size == HOLD_TO_EDIT_CIRCLE_SHRINK_SIZE) {
                    holdToEditCircle.setVisibility(INVISIBLE);
                    if (currentPage == null || currentPage.getWidgets().size() == 0) {
                        fadeOutHoldToAddWidgetText();
                    }
                }
            }
        }

        public void onAnimationCancel(Animator animation) {

        }

        public void onAnimationRepeat(Animator animation) {

        }

    };
    /**
     * Once the fade to alpha 0 ends, the circle is also made INVISIBLE so it stops drawing. The
     * scale listener's onAnimationStart brings alpha back to 1.
     */
    private Animator.AnimatorListener circleFadeAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            holdToEditCircle.setVisibility(INVISIBLE);

        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Connects the scroller's lifecycle to the pages, the configurator and the widgets.
     */
    private GarvivexViewScroller.Listener scrollerListener = new GarvivexViewScroller.Listener() {
        @Override
        public void onScrollStarted() {
            // Hold-to-edit is blocked while scrolling, and prompts and hints use the fast hide,
            // which halves the hide duration.
            allow_hold_to_edit = false;
            hideHoldToAddWidgetUI(true);
            hideHintsView(true);
            // Empty neighbour pages show their grid while a widget layout is being edited, so the
            // user can see where a dragged widget could land. Otherwise the grid is hidden without
            // animation.
            if (hasPreviousPage() && !getPreviousPage().hasWidgets()) {
                if (widgetLayoutConfigurator.isEditingAWidgetsLayout()) {
                    getPreviousPage().showGridsView(false, true);
                } else {
                    getPreviousPage().hideGridsView(false);
                }
            }
            if (hasNextPage() && !getNextPage().hasWidgets()) {
                if (widgetLayoutConfigurator.isEditingAWidgetsLayout()) {
                    getNextPage().showGridsView(false, true);
                } else {
                    getNextPage().hideGridsView(false);
                }
            }

            widgetLayoutConfigurator.onDashboardScrollStarted();

            notifyWidgetsDashboardScrollStarted();
        }

        @Override
        public void onScrollPositionUpdated(float x, float y) {
            // x is the new position of page 0. The other pages follow at whole view widths to its
            // right.
            updatePositionOfPages(x);
            widgetLayoutConfigurator.onDashboardScrollPositionUpdated(x);
            dispatchOnDashboardScrolling();
        }

        @Override
        public void onScrollPositionFinal() {
            // Re-allows hold-to-edit, picks the page nearest 0 and starts its widgets, then clears
            // the tilt so a settled page sits flat.
            allow_hold_to_edit = true;
            updateCurrentPage(true);

            widgetLayoutConfigurator.onDashboardScrollPositionFinal();

            notifyWidgetsDashboardScrollEnded();

            for (DashboardPage page : pages) {
                page.setRotationY(0.0f);
            }
        }

        @Override
        public void onScrollCancelled() {
            // Only tells the widgets the scroll ended. The current page and the hold-to-edit flag
            // stay as they are.
            notifyWidgetsDashboardScrollEnded();
        }
    };

    /**
     * Receives callbacks from every widget that addWidget registers.
     */
    private WidgetLayout.Listener widgetLayoutListener = new WidgetLayout.Listener() {
        @Override
        public void onWidgetTitleChanged(WidgetLayout widget) {
            currentPage.dashboardChanged(false);
        }

        @Override
        public void onWidgetRequestLaunchableLaunch(WidgetLayout widget, IconGrid.ListItem launchable, Point source_coordinates, Rect icon_rect) {
            // Turns the icon rect from widget-local to layout coordinates by shifting it by the
            // widget's top-left. Example: a widget at (100, 300) with an icon at (10, 20, 74, 84)
            // gives (110, 320, 174, 384). Only folders are passed on.
            Rect rect = currentPage.getWidgetLayoutRect(widget);
            Rect new_icon_rect = new Rect(
                    rect.left + icon_rect.left, rect.top + icon_rect.top,
                    rect.left + icon_rect.right, rect.top + icon_rect.bottom);
            if (launchable instanceof LaunchableFolder) {
                dispatchOnFolderOpened((LaunchableFolder) launchable, source_coordinates,
                        new_icon_rect);
            }
        }

        @Override
        public void onWidgetLayoutUpdated(WidgetLayout widget) {
            // The page is found by membership, so a widget that is not on any page is ignored.
            DashboardPage page = getPageForWidget(widget);
            if (page != null) {
                page.layoutWidget(widget);
            }
        }

        @Override
        public void onWidgetInitialized(WidgetLayout widget) {
            DashboardPage page = getPageForWidget(widget);
            if (page != null) {
                page.layoutWidget(widget);
                if (getCurrentPage() != page) {
                    widget.pause();
                }
                if (currentPage != null) {
                    currentPage.initializeNextWidget();
                }
            }
        }

        @Override
        public void onWidgetEdited(WidgetLayout widget) {
            // Both adding and editing go to dashboardPageListener.onWidgetAddedOrEdited, which has
            // an empty body here.
            dashboardPageListener.onWidgetAddedOrEdited(widget);
        }

        @Override
        public void onWidgetAdded(WidgetLayout widget) {
            dashboardPageListener.onWidgetAddedOrEdited(widget);
        }

        @Override
        public void onRequestRemove(WidgetLayout widget) {
            // Removes the widget from its page, from the widget list and from the model, then
            // sweeps away spare empty pages.
            removeWidget(widget, true);
        }
    };

    /**
     * Runs after the delay given to transitionIn. The page's own transitionIn returns its
     * animation length, and widget start-up is posted 100 ms after that. Example: a 300 ms page
     * animation starts the widgets at 400 ms.
     */
    private Runnable onTransitionInDelayCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            final long delay;
            if (currentPage != null) {
                delay = currentPage.transitionIn();
            } else {
                delay = 0;
            }
            handler.postDelayed(onTransitionInCompleteRunnable, 100 + delay);
            updateHoldToAddWidgetUI();
        }
    };

    /**
     * Passes most configurator events on to the outer listener, and handles flipper indicators,
     * page slides and the claim on touch events here.
     */
    private WidgetLayoutConfigurator.Listener widgetLayoutConfiguratorListener = new WidgetLayoutConfigurator.Listener() {
        @Override
        public void onWidgetLayoutEditingStart(WidgetLayout widget) {
            dispatchOnWidgetLayoutEditingStart(widget);
        }

        @Override
        public void onWidgetLayoutEditingComplete(WidgetLayout widget) {
            dispatchOnWidgetLayoutEditingComplete(widget);
        }

        @Override
        public void onShowWidgetLayoutMenu(WidgetLayout widget) {
            dispatchOnShowWidgetLayoutMenu(widget);
        }

        @Override
        public void onBlockTouch(boolean shouldBlock) {
            dispatchOnBlockTouch(shouldBlock);
        }

        @Override
        public void onUpdatePageFlipperIndicator(boolean left, boolean show) {
            // The four branches cover each pairing of side and visibility.
            if (left && show) {
                leftPageFlipperIndicatorView.show();
            } else if (left && !show) {
                leftPageFlipperIndicatorView.hide();
            } else if (!left && show) {
                rightPageFlipperIndicatorView.show();
            } else if (!left && !show) {
                rightPageFlipperIndicatorView.hide();
            }
        }

        @Override
        public void onSlideToPreviousPage() {
            slideToPreviousPage();
        }

        @Override
        public void onSlideToNextPage() {
            slideToNextPage();
        }

        @Override
        public void onInterceptTouchEvents(boolean intercept) {
            // While true, onTouchEvent hands each event straight to the configurator. ACTION_DOWN
            // resets it before the check, so the configurator can only claim the rest of a gesture
            // that has already begun.
            widgetLayoutConfiguratorShouldInterceptTouchEvents = intercept;
        }
    };

    private boolean widgetLayoutConfiguratorShouldInterceptTouchEvents = false;

    /**
     * Callbacks from each DashboardPage. addPage registers it, and removePage detaches it.
     */
    private DashboardPage.Listener dashboardPageListener = new DashboardPage.Listener() {
        @Override
        public void onDashboardEmpty(DashboardPage dashboard) {
            updateHoldToAddWidgetUI();
        }

        @Override
        public void onDashboardChanged(DashboardPage dashboard) {
            // In EDITING, a page that has widgets clears the hints and overlay at once, with no
            // animation, while an empty page fades them in. NORMAL re-evaluates the hold prompt.
            // Other modes do nothing.
            if (current_mode == ChameleonRootView.Mode.EDITING) {
                if (currentPage.getWidgets().size() > 0) {
                    editHeaderHintsView.setAlpha(0.0f);
                    darkenOverlay.setAlpha(0.0f);
                } else {
                    showDarkenedOverlay();
                    showHintsView();
                }
            } else if (current_mode == ChameleonRootView.Mode.NORMAL) {
                updateHoldToAddWidgetUI();
            }
        }

        @Override
        public void onWidgetAddedOrEdited(WidgetLayout widget) {
        }

        @Override
        public void onBlockTouch(boolean shouldBlock) {
            dispatchOnBlockTouch(shouldBlock);
        }

        @Override
        public void onWidgetRequestLaunchableLaunch(WidgetLayout widget, IconGrid.ListItem launchable, Point source_coordinates, Rect icon_rect) {

        }

        @Override
        public void onAllWidgetsInitialized(DashboardPage page) {
            // Only the current page's completion is reported. Any finished page still starts the
            // page after it, so start-up spreads rightward from the page where it began, and pages
            // to its left are not reached by this chain.
            Log.d(TAG, "Page Initialized:" + page + "");
            if (page == currentPage) {
                dispatchOnPageWidgetsInitialized(page);
            }

            DashboardPage next_page = getPageAfter(page);
            if (next_page != null) {
                next_page.initializeWidgets();
            }

        }
    };

    /**
     * Outgoing events. Each one is sent through a dispatch method that checks for null.
     */
    public interface Listener {
        void onWidgetLayoutEditingStart(WidgetLayout widgetLayout);

        void onWidgetLayoutEditingComplete(WidgetLayout widgetLayout);

        void onFolderOpened(LaunchableFolder folder, Point source_coordinates, Rect icon_rect);

        void onDashboardScrolling(float position);

        void onShowWidgetLayoutMenu(WidgetLayout widget);

        void onBlockTouch(boolean shouldBlock);

        /**
         * Sent only when updateCurrentPage picks a different page.
         */
        void onCurrentPageUpdated(DashboardPage page);

        void onPageAddedRemoved(DashboardPage page, boolean added);

        void onPageWidgetsInitialized(DashboardPage page_widgets_initialized);

        /**
         * Sent when the hold timer finishes while hold-to-edit is still allowed.
         */
        void onHoldToEditDashboardComplete();
    }

    /**
     * Changed only by gotoMode. It decides where onTouchEvent and cancelTouchEvent send events,
     * and which overlays the page callbacks show.
     */
    private ChameleonRootView.Mode current_mode = ChameleonRootView.Mode.NORMAL;

    /**
     * The last step of transitionIn: the current page starts initialising its widgets.
     */
    protected Runnable onTransitionInCompleteRunnable = new Runnable() {
        public void run() {
            if (currentPage != null) {
                currentPage.initializeWidgets();
            }
        }
    };

    /**
     * Fires 750 ms after an armed down. A cancel goes to the children so the press is not also
     * taken as a tap, the rest of the gesture is swallowed, the outer listener is told, and the
     * edit hints fade in 500 ms later. The swallowing happens even when dispatch is blocked by
     * allow_hold_to_edit.
     */
    protected Runnable holdToEditWidgetsRunnable = new Runnable() {
        public void run() {
            cancelTouchEvent();
            ignoreTouchEvents = true;
            dispatchOnHoldToEditDashboardComplete();
            handler.postDelayed(fadeInHintsViewRunnable, EDIT_HINTS_DELAY);
        }
    };

    /**
     * Delayed 200 ms so quick taps never flash the circle.
     */
    protected Runnable holdToEditWidgetsDelayedUIRunnable = new Runnable() {
        @Override
        public void run() {
            showCircle();
        }
    };

    protected Runnable updateHoldToAddWidgetUIRunnable = new Runnable() {
        @Override
        public void run() {
            updateHoldToAddWidgetUI();
        }
    };

    protected Runnable fadeInHoldToEditPromptRunnable = new Runnable() {
        @Override
        public void run() {
            fadeInHoldToAddWidgetText();
        }
    };

    /**
     * Hides the circle straight away, with no fade, 100 ms before hold-to-edit fires.
     */
    protected Runnable hideCircleRunnable = new Runnable() {
        @Override
        public void run() {
            holdToEditCircle.setVisibility(INVISIBLE);
        }
    };

    protected Runnable fadeInHintsViewRunnable = new Runnable() {
        @Override
        public void run() {
            showHintsView();
        }
    };

    /**
     * init builds all children and animators, so the layout is complete when construction returns.
     */
    public DashboardLayout(Context context, ChameleonWallpaperWrapper wallpaper_wrapper) {
        super(context);
        wallpaperWrapper = wallpaper_wrapper;
        init();
    }

    public void setListener(Listener listener_) {
        listener = listener_;
    }

    protected void dispatchOnHoldToEditDashboardComplete() {
        // Also requires allow_hold_to_edit, so a hold whose timer ends after a scroll has started
        // is dropped.
        if (listener != null && allow_hold_to_edit) {
            listener.onHoldToEditDashboardComplete();
        }
    }

    protected void dispatchOnWidgetLayoutEditingStart(WidgetLayout widgetLayout) {
        if (listener != null) {
            listener.onWidgetLayoutEditingStart(widgetLayout);
        }
    }

    protected void dispatchOnWidgetLayoutEditingComplete(WidgetLayout widgetLayout) {
        if (listener != null) {
            listener.onWidgetLayoutEditingComplete(widgetLayout);
        }
    }

    protected void dispatchOnFolderOpened(LaunchableFolder folder, Point source_coordinates, Rect icon_rect) {
        if (listener != null) {
            listener.onFolderOpened(folder, source_coordinates, icon_rect);
        }
    }

    protected void dispatchOnDashboardScrolling() {
        if (listener != null && pages.size() > 0) {
            // Reports page 0's x: 0 on the first page and -width * n on page n. For example, -2160
            // on page 2 at 1080 px wide.
            listener.onDashboardScrolling(pages.get(0).getX());
        }
    }

    protected void dispatchOnCurrentPageUpdated() {
        if (listener != null && currentPage != null) {
            listener.onCurrentPageUpdated(currentPage);
        }
    }

    protected void dispatchOnShowWidgetLayoutMenu(WidgetLayout widget) {
        if (listener != null) {
            listener.onShowWidgetLayoutMenu(widget);
        }
    }

    protected void dispatchOnBlockTouch(boolean block) {
        if (listener != null) {
            listener.onBlockTouch(block);
        }
    }

    protected void dispatchOnPageAddedRemoved(DashboardPage page, boolean added) {
        if (listener != null) {
            listener.onPageAddedRemoved(page, added);
        }
    }

    protected void dispatchOnPageWidgetsInitialized(DashboardPage page) {
        if (listener != null) {
            listener.onPageWidgetsInitialized(page);
        }
    }

    /**
     * left and top stay 0, so width() and height() give column c's width and row r's height.
     */
    public static Rect getGridSize(int c, int r) {
        Rect grid_size = new Rect();
        grid_size.right = getColumnWidth(c);
        grid_size.bottom = getRowHeight(r);
        return grid_size;
    }

    /**
     * The base cell size. Usable height is the view height minus the shelf, the page indicator and
     * 1 px, shared by the rows; the width is shared by the columns; both are rounded. Example:
     * 1080 x 1920 with a 200 px shelf, a 40 px indicator and 3 rows gives cells 360 wide and
     * round(1679 / 3) = 560 high.
     */
    public static Rect getGridSize() {
        Point p = getNumColumnsRows();
        int grid_cols = p.x;
        int grid_rows = p.y;

        Rect grid_size = new Rect();
        grid_size.bottom = Math.round((float) (ChameleonRootView.getViewHeight() - ChameleonRootView.SHELF_HEIGHT - ChameleonRootView.PAGE_INDICATOR_HEIGHT - 1) / grid_rows);
        grid_size.right = Math.round((float) ChameleonRootView.getViewWidth() / grid_cols);
        return grid_size;
    }

    /**
     * The last column takes the rounding remainder so the columns add up to the view width.
     * Example: a width of 1000 with 3 columns gives 333, 333 and 334.
     */
    public static int getColumnWidth(int c) {
        Rect grid_size = getGridSize();
        int cols = getNumColumnsRows().x;
        int remaining = ChameleonRootView.getViewWidth() - (grid_size.width() * cols);
        return grid_size.width() + (c == cols - 1 ? remaining : 0);
    }

    /**
     * The last row takes the remainder, which can be negative. Using the 1679 px usable height
     * above, 3 * 560 = 1680 leaves -1, so the last row is 559.
     */
    public static int getRowHeight(int r) {
        Rect grid_size = getGridSize();
        int rows = getNumColumnsRows().y;
        int remaining = ChameleonRootView.getViewHeight() - ChameleonRootView.SHELF_HEIGHT - ChameleonRootView.PAGE_INDICATOR_HEIGHT - 1 - (grid_size.height() * rows);
        return grid_size.height() + (r == rows - 1 ? remaining : 0);
    }
    /**
     * x is columns and y is rows. Landscape uses the landscape constants as given, and portrait
     * swaps them.
     */
    public static Point getNumColumnsRows() {
        Point num = new Point();
        num.x = ChameleonActivity.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE ? GRID_COLUMNS_LANDSCAPE : GRID_ROWS_LANDSCAPE;
        num.y = ChameleonActivity.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE ? GRID_ROWS_LANDSCAPE : GRID_COLUMNS_LANDSCAPE;
        return num;
    }

    private void init() {

        handler = new Handler();

        // Only select_message is loaded here.
        select_message = Resources.getString(getContext(), R.string.select_message);

        widgets = new ArrayList<WidgetLayout>();
        pages = new ArrayList<DashboardPage>();
        pageViews = new ArrayList<FlatCanvasView>();

        // Pool canvases are added first and stay invisible until something shows them.
        for (int i = 0; i < Feature.MAX_DASHBOARD_PAGES; i++) {
            FlatCanvasView page_view = new FlatCanvasView(getContext());
            page_view.setVisibility(INVISIBLE);
            pageViews.add(page_view);
            addView(page_view);
        }

        // The drop-target indicator starts fully transparent.
        dropTargetIndicatorView = new WidgetLayoutDropTargetView(getContext());
        dropTargetIndicatorView.setAlpha(0.0f);
        addView(dropTargetIndicatorView);

        // Every dashboard starts with a used page and a spare empty one after it. getMeasuredWidth
        // is still 0 here, so these pages get real sizes only at the next onMeasure.
        addPage();
        addPage();

        darkenOverlay = new View(getContext());
        // Solid black. The overlay's alpha, animated between 0 and 0.5, controls how dark the
        // pages look.
        darkenOverlay.setBackgroundColor(0xff000000);
        darkenOverlay.setLayoutParams(LayoutParamUtils.matchParent());
        darkenOverlay.setAlpha(0.0f);
        addView(darkenOverlay);

        widgetLayoutConfigurator = new WidgetLayoutConfigurator(getContext(), this);
        widgetLayoutConfigurator.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        widgetLayoutConfigurator.setListener(widgetLayoutConfiguratorListener);
        // Added above the overlay so the configurator's editing controls are not darkened.
        addView(widgetLayoutConfigurator);

        leftPageFlipperIndicatorView = new DashboardPageFlipperIndicatorView(getContext(), true);
        addView(leftPageFlipperIndicatorView);

        rightPageFlipperIndicatorView = new DashboardPageFlipperIndicatorView(getContext(), false);
        addView(rightPageFlipperIndicatorView);

        holdToEditPromptView = new DasboardEditTeachPromptView(getContext());
        holdToEditPromptView.setLayoutParams(LayoutParamUtils.matchParent());
        holdToEditPromptView.setAlpha(0.0f);
        addView(holdToEditPromptView);

        editHeaderHintsView = new DashboardEditShelfHintsView(getContext());
        editHeaderHintsView.setLayoutParams(LayoutParamUtils.matchParent());
        editHeaderHintsView.setAlpha(0.0f);
        addView(editHeaderHintsView);

        holdToEditCircle = new PointerCircleView(getContext());
        holdToEditCircle.setLayoutParams(LayoutParamUtils.wrapContent());
        holdToEditCircle.setVisibility(INVISIBLE);
        // Sized by hand because onMeasure and onLayout never handle the circle. From here on only
        // the scale animator's layout calls change its size.
        holdToEditCircle.layout(0, 0, HOLD_TO_EDIT_CIRCLE_SHRINK_SIZE,
                HOLD_TO_EDIT_CIRCLE_SHRINK_SIZE);
        addView(holdToEditCircle);

        widgetEditModeAnimator = new ValueAnimator();
        widgetEditModeAnimator.setInterpolator(new DecelerateInterpolator());
        widgetEditModeAnimator.setDuration(EDIT_MODE_ANIMS_DURATION);
        widgetEditModeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
            }
        });

        // Horizontal scrolling only, and its listener is scrollerListener.
        scroller = new GarvivexViewScroller();
        scroller.setContext(getContext());
        scroller.setScrollingDirections(true, false);
        scroller.setAllowIncrementSkipping(false);
        scroller.setListener(scrollerListener);

        darkenOverlayAnimator = new ObjectAnimator();
        darkenOverlayAnimator.setInterpolator(new DecelerateInterpolator());
        darkenOverlayAnimator.setPropertyName("alpha");
        darkenOverlayAnimator.setDuration(EDIT_MODE_ANIMS_DURATION);
        darkenOverlayAnimator.setTarget(darkenOverlay);

        // Has no target until fadeInCurrentPage or fadeOutCurrentPage points it at the current
        // page.
        dashboardAlphaAnimator = new ObjectAnimator();
        dashboardAlphaAnimator.setInterpolator(new DecelerateInterpolator());
        dashboardAlphaAnimator.setPropertyName("alpha");
        dashboardAlphaAnimator.setDuration(EDIT_MODE_ANIMS_DURATION);

        holdToEditPromptAnimator = new ObjectAnimator();
        holdToEditPromptAnimator.setInterpolator(new DecelerateInterpolator());
        holdToEditPromptAnimator.setPropertyName("alpha");
        holdToEditPromptAnimator.setDuration(EDIT_MODE_ANIMS_DURATION + 250);
        holdToEditPromptAnimator.setTarget(holdToEditPromptView);

        hintsAnimator = new ObjectAnimator();
        hintsAnimator.setInterpolator(new DecelerateInterpolator());
        hintsAnimator.setPropertyName("alpha");
        hintsAnimator.setDuration(EDIT_MODE_ANIMS_DURATION + 250);
        hintsAnimator.setTarget(editHeaderHintsView);

        circleScaleAnimator = new ValueAnimator();
        circleScaleAnimator.addUpdateListener(circleScaleAnimatorUpdateListener);
        circleScaleAnimator.addListener(circleScaleAnimatorListener);

        circleFadeAnimator = new ObjectAnimator();
        circleFadeAnimator.setTarget(holdToEditCircle);
        circleFadeAnimator.setPropertyName("alpha");
        circleFadeAnimator.addListener(circleFadeAnimatorListener);

        // Puts page 0 at x = 0 and page 1 one width to the right, then picks the page nearest 0.
        // Ties go to the lower index, so page 0 wins even when the width is still 0.
        updatePositionOfPages(0);
        updateCurrentPage();
    }

    /**
     * Claims every event while enabled and visible, so children only get what onTouchEvent passes
     * to them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchEnabled && getVisibility() == VISIBLE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled && getVisibility() == VISIBLE) {
            boolean widget_intercepted_event = false;

            int action = event.getAction();
            int actionCode = action & MotionEvent.ACTION_MASK;

            if (actionCode == MotionEvent.ACTION_DOWN) {
                // A copy, because the framework reuses MotionEvent objects after dispatch.
                cachedMotionDownEvent = MotionEvent.obtain(event);
                setPivotPointOfPages(event.getX(), event.getY());
            }

            // The ACTION_DOWN has already been cached above, so a new gesture still gets a fresh
            // reference point even while events are being swallowed.
            if (actionCode == MotionEvent.ACTION_UP && ignoreTouchEvents) {
                ignoreTouchEvents = false;
                return true;
            } else if (ignoreTouchEvents) {
                return true;
            }

            if (current_mode == ChameleonRootView.Mode.NORMAL) {
                if (actionCode == MotionEvent.ACTION_DOWN) {
                    // The touch is made widget-local by subtracting the widget rect's top-left, so
                    // the widget can decide whether to claim the press for editing.
                    Point touch_point = new Point((int) event.getX(), (int) event.getY());
                    WidgetLayout touched_widget = currentPage.getWidgetAt(event.getX(), event.getY());
                    if (touched_widget != null) {
                        Rect widget_rect = touched_widget.getLayoutRect();
                        Point widget_adjusted_point = new Point(
                                touch_point.x - widget_rect.left,
                                touch_point.y - widget_rect.top);
                        if (touched_widget.interceptTouchToEdit(widget_adjusted_point)) {
                            widget_intercepted_event = true;
                        }
                    }
                    // If no widget claimed it, three timers are armed: the circle at 200 ms, the
                    // circle hidden at 650 ms and edit mode at 750 ms.
                    if (!widget_intercepted_event && allow_hold_to_edit) {
                        firstMotionDown = MotionEvent.obtain(event);
                        hold_to_edit_cancelled = false;
                        handler.postDelayed(holdToEditWidgetsRunnable, HOLD_TO_EDIT_DURATION);
                        handler.postDelayed(hideCircleRunnable,
                                HOLD_TO_EDIT_DURATION - HOLD_TO_EDIT_DURATION_FAST);
                        handler.postDelayed(holdToEditWidgetsDelayedUIRunnable, HOLD_TO_EDIT_UI_DELAY);
                    }
                }

                if (actionCode == MotionEvent.ACTION_MOVE && firstMotionDown != null) {
                    // Moving more than HOLD_TO_EDIT_THRESHOLD on either axis cancels the hold and
                    // clears widget touch states. With a 30 px threshold, a 31 px drift cancels
                    // it.
                    if (Math.abs(event.getX() - firstMotionDown.getX()) > HOLD_TO_EDIT_THRESHOLD || Math.abs(event.getY() - firstMotionDown.getY()) > HOLD_TO_EDIT_THRESHOLD) {
                        cancelHoldToEdit();
                        clearAllTouchStates();
                    }
                }

                // A second finger or lifting the finger also ends the hold.
                if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_UP) {
                    cancelHoldToEdit();
                }
            }

            if (actionCode == MotionEvent.ACTION_DOWN) {
                scrollingVertically = false;
                scrollingHorizontally = false;
                widgetLayoutConfiguratorShouldInterceptTouchEvents = false;

                // Syncs the scroller to where page 0 is now, so a drag that catches a moving page
                // starts from its current x.
                DashboardPage page = pages.get(0);
                scroller.setCurrentPositions(page.getX(), 0.0f);
            }

            if (widgetLayoutConfiguratorShouldInterceptTouchEvents) {
                // If dispatch throws, the trace is printed and the event falls through to the
                // normal path below.
                try {
                    widgetLayoutConfigurator.dispatchTouchEvent(event);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The old lock values let the code notice the exact event on which a lock begins.
            boolean was_scrolling_horizontally = scrollingHorizontally;
            boolean was_scrolling_vertically = scrollingVertically;

            // Locks vertical when the finger has moved more than twice the scroller's default
            // threshold up or down from the down point, unless horizontal is already locked. A
            // threshold of 8 gives 16 px.
            if (!scrollingHorizontally && Math.abs(cachedMotionDownEvent.getY() - event.getY()) > GarvivexViewScroller.DEFAULT_SCROLL_THRESHOLD * 2.0f) {
                scrollingVertically = true;
            }

            if (!scrollingVertically && !shouldPreventSwipe()) {
                // The scroller reports whether it is now scrolling horizontally. Its return value
                // updates the lock on every event until vertical takes over.
                scrollingHorizontally = scroller.onTouchEvent(event);
            }

            if (!scrollingHorizontally) {
                // Events on a more button or title-bar icon are used here and never reach the
                // page. A tap acts only on ACTION_UP within 10 px of the down point on both axes.
                // Example: down at (200, 300) and up at (206, 305) opens the menu, but up at (215,
                // 300) does nothing.
                WidgetLayout widget_layout = widgetMoreButtonThatWasTouched(event);
                if (widget_layout != null) {
                    if (Math.abs(cachedMotionDownEvent.getX() - event.getX()) < 10 && Math.abs(cachedMotionDownEvent.getY() - event.getY()) < 10) {
                        if (actionCode == MotionEvent.ACTION_UP) {
                            dispatchOnShowWidgetLayoutMenu(widget_layout);
                        }
                    }
                    return true;
                }
                widget_layout = widgetTitleBarThatWasTouched(event);
                if (widget_layout != null) {
                    if (Math.abs(cachedMotionDownEvent.getX() - event.getX()) < 10 && Math.abs(cachedMotionDownEvent.getY() - event.getY()) < 10) {
                        if (actionCode == MotionEvent.ACTION_UP) {
                            widget_layout.executeTitleBarAction();
                        }
                    }
                    return true;
                }

                // All other events go to the page in NORMAL or to the configurator in EDITING. In
                // any other mode they go nowhere.
                if (currentPage != null && current_mode == ChameleonRootView.Mode.NORMAL) {
                    try {
                        currentPage.dispatchTouchEvent(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (current_mode == ChameleonRootView.Mode.EDITING) {
                    try {
                        widgetLayoutConfigurator.dispatchTouchEvent(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // On the first event of a horizontal scroll, children get a cancel so a press that
                // turns into a swipe does not fire.
                if (!was_scrolling_horizontally) {
                    cancelTouchEvent();
                }
            }
            if (current_mode == ChameleonRootView.Mode.EDITING) {
                // In EDITING, the first event of a vertical lock also cancels the children's
                // gesture.
                if (scrollingVertically && !was_scrolling_vertically) {
                    cancelTouchEvent();
                }
            }
            return true;

        } else {
            return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is the larger of the spec size and the suggested minimum, and the spec mode is
        // ignored.
        int width_size = MeasureSpec.getSize(widthMeasureSpec);
        int height_size = MeasureSpec.getSize(heightMeasureSpec);

        int width = width_size;
        int height = height_size;

        width = getSuggestedMinimumWidth();
        height = getSuggestedMinimumHeight();

        width = Math.max(width_size, width);
        height = Math.max(height_size, height);
        setMeasuredDimension(width, height);
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int page_indicator_w = MeasureSpec.makeMeasureSpec(ChameleonRootView.PAGE_INDICATOR_HEIGHT, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // The usable height leaves out the shelf, the page indicator and 1 px, matching
        // getGridSize.
        int view_h = MeasureSpec.makeMeasureSpec(height - ChameleonRootView.SHELF_HEIGHT - ChameleonRootView.PAGE_INDICATOR_HEIGHT - 1, MeasureSpec.EXACTLY);

        int c = getChildCount();
        for (int i = 0; i < c; ++i) {
            View v = getChildAt(i);
            // Pages and pool canvases fill the whole view. Overlays and the configurator fill only
            // the usable height. The flipper indicators use PAGE_INDICATOR_HEIGHT as their width.
            // Other children are not measured here.
            if (v instanceof DashboardPage || v instanceof FlatCanvasView) {
                v.measure(w, h);
            } else if (v == darkenOverlay || v == widgetLayoutConfigurator || v == editHeaderHintsView
                    || v == holdToEditPromptView) {
                v.measure(w, view_h);
            } else if (v == leftPageFlipperIndicatorView || v == rightPageFlipperIndicatorView) {
                v.measure(page_indicator_w, h);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Every page and pool canvas is laid out on the same full bounds. Pages are placed
        // sideways only through setX in updatePositionOfPages.
        if (pages != null) {
            int w = right - left;
            // Computed from bottom, so it equals the usable height when this view's top is 0.
            int view_h = bottom - ChameleonRootView.SHELF_HEIGHT - ChameleonRootView.PAGE_INDICATOR_HEIGHT - 1;

            int s = pages.size();
            for (int i = 0; i < s; i++) {
                DashboardPage page = pages.get(i);
                if (page != null) {
                    page.layout(left, top, right, bottom);
                }
                FlatCanvasView page_view = pageViews.get(i);
                if (page_view != null) {
                    page_view.layout(left, top, right, bottom);
                }
            }

            darkenOverlay.layout(left, top, right, view_h);

            widgetLayoutConfigurator.layout(left, top, right, view_h);

            editHeaderHintsView.layout(left, top, right, view_h);
            holdToEditPromptView.layout(left, top, right, view_h);

            leftPageFlipperIndicatorView.layout(left, top, left + ChameleonRootView.PAGE_INDICATOR_HEIGHT, view_h);
            rightPageFlipperIndicatorView.layout(w - ChameleonRootView.PAGE_INDICATOR_HEIGHT, 0, w, view_h);
        }

        // After a size change, pages go back to the current page's offset and the scroller limits
        // are rebuilt for the new width.
        if (changed) {
            updatePositionOfPages();
            updateScroller();
        }
    }

    /**
     * EDITING hides the prompt text and fades hints in after 500 ms. NORMAL re-evaluates the
     * prompt after 500 ms, and hideHoldToAddWidgetUI can still drop that pending check. Other
     * modes only record the mode.
     */
    public void gotoMode(ChameleonRootView.Mode new_mode) {
        current_mode = new_mode;
        switch (current_mode) {
            case EDITING:
                fadeOutHoldToAddWidgetText();
                handler.postDelayed(fadeInHintsViewRunnable, EDIT_HINTS_DELAY);
                break;
            case NORMAL:
                handler.postDelayed(updateHoldToAddWidgetUIRunnable, EDIT_HINTS_DELAY);
                break;
            default:
                break;
        }
    }

    /**
     * Destroys all pages and widgets, then rebuilds the starting pair of empty pages at position 0
     * and picks a new current page. dashboard is cleared last, and setDashboard assigns the new
     * one right after.
     */
    private void clearDashboard() {
        for (DashboardPage layout : pages) {
            removeView(layout);
            layout.destroy();
        }
        pages.clear();
        synchronized (widgets) {
            for (Iterator<WidgetLayout> itr = widgets.iterator(); itr.hasNext(); ) {
                WidgetLayout widget = itr.next();
                widget.checkAndCleanup();
                widget.destroy();
                itr.remove();
            }
        }
        System.gc();
        addPage();
        addPage();
        updatePositionOfPages(0.0f);
        updateCurrentPage();
        dashboard = null;
    }

    public void setDashboard(Dashboard value, boolean init_now) {
        // Clears only when replacing one non-null dashboard with a different one. Going from null
        // to a dashboard adds to the pages as they are.
        boolean was_dashboard_changed = dashboard != null && dashboard != value;

        if (was_dashboard_changed) {
            clearDashboard();
        }
        dashboard = value;
        if (dashboard != null) {
            for (int i = 0; i < dashboard.getWidgets().size(); i++) {
                WidgetInstance widgetinstance = dashboard.getWidgets().get(i);
                WidgetLayout widget_layout = WidgetLayout.getWidgetFromWidgetInstance(widgetinstance,
                        getContext(), false);
                if (widget_layout != null) {
                    // When start-up is deferred, page 0's widgets start hidden.
                    if (!init_now && widget_layout.getGridLayoutParams().page == 0) {
                        widget_layout.setVisibility(INVISIBLE);
                    }

                    widget_layout.setListener(widgetLayoutListener);
                    // false places the widget on its stored page number, creating pages up to it,
                    // and leaves the model alone.
                    addWidget(widget_layout, false);
                }
            }

            updateHoldToAddWidgetUI();

            if (dashboard.getWallpaper() != null) {
                // Passes the model's own src back in, so setWallpaper can swap an id the catalogue
                // lacks for the default and make sure the wrapper shows it.
                setWallpaper(dashboard.getWallpaper().src);
            }

            // The label equals itself, so this call never saves.
            setTitle(dashboard.label);

            if (init_now && currentPage != null) {
                currentPage.initializeWidgets();
            }
        }
    }

    /**
     * Returns "" when no dashboard is set.
     */
    public String getGUID() {
        return getDashboard() != null ? getDashboard().getGUID() : "";
    }

    public Dashboard getDashboard() {
        return dashboard;
    }

    /**
     * Needs a dashboard to be set. It saves only when the label really changes.
     */
    public void setTitle(String value) {

        if (!dashboard.label.equals(value)) {
            dashboard.label = value;
            dashboard.save();
        }
    }

    public String getTitle() {
        String title = "???";
        if (dashboard != null) {
            title = dashboard.label;
        }
        return title;
    }

    public void setWallpaper(String value) {

        if (dashboard != null) {
            // The model is updated when there is no wallpaper, its src is empty, or it differs
            // from value. If the catalogue lacks the id, the catalogue default is used instead,
            // when there is one.
            if (dashboard.getWallpaper() == null || dashboard.getWallpaper().src.contentEquals("") ||
                    !dashboard.getWallpaper().src.contentEquals(value)) {
                if (!WallpaperCatalogue.get().wallpaperExists(value)) {
                    CatalogueWallpaperInfo default_wallpaper = WallpaperCatalogue.get().getDefaultWallpaper();
                    if (default_wallpaper != null) {
                        value = default_wallpaper.resid;
                    }
                }

                if (dashboard.getWallpaper() == null) {
                    dashboard.setWallpaper(new Wallpaper(value));
                } else {
                    // An existing wallpaper record is changed in place and saved.
                    dashboard.getWallpaper().src = value;
                    dashboard.getWallpaper().save();
                }
            }

            // Redraws only when the wrapper shows something else, even if the model was not
            // changed above.
            if (!wallpaperWrapper.getCurrentBitmapString().equals(value)) {
                wallpaperWrapper.showWallpaper(value);
            }
        }
    }

    public String getWallpaper() {
        String wallpaper = "";
        if (dashboard != null && dashboard.getWallpaper() != null) {
            wallpaper = dashboard.getWallpaper().src;
        }
        return wallpaper;
    }

    public boolean hasRuleForContextType(int context_type_id) {
        Dashboard dashboard = getDashboard();
        if (dashboard != null) {
            ContextRuleSet rule_set = dashboard.getContextRuleSet();
            // True only when a rule set exists with at least one rule of the given type.
            if (rule_set != null && rule_set.getRulesWithType(context_type_id).size() > 0) {
                return true;
            }
        }
        return false;
    }

    public void createWidget() {
        if (widgetLayoutConfigurator != null) {
            widgetLayoutConfigurator.createWidget();
        }
    }

    public void disableIntercept() {
        touchEnabled = false;
    }

    public void enableIntercept() {
        touchEnabled = true;
    }

    /**
     * Takes the pages out of the view tree and drops the list without destroying them. Afterwards,
     * methods that check for a null pages list, such as onPause, onResume and getPageForWidget, do
     * nothing.
     */
    public void detachDashboardLayouts() {
        if (pages != null && pages.size() > 0) {
            Log.d(TAG, "detachDashboardLayouts: clearing dashboard views: " + pages.size());

            for (DashboardPage dashboard_layout : pages) {
                removeView(dashboard_layout);
            }

            pages = null;
        }
    }

    public void saveDashboards(boolean onuithread) {
        // Each page writes its state into the model first, then the model is saved.
        updateForSave();
        Model.get(getContext()).save();
    }

    public void applyWidgetIntentResponse(String widget_id, String request_id, String json_data) {
        // Stops at the first page that reports it handled the response.
        for (DashboardPage layout : pages) {
            if (layout.applyWidgetIntentResponse(widget_id, request_id, json_data)) {
                break;
            }
        }
    }

    public void addWidget(WidgetLayout widget, boolean add_to_dashboard) {
        // New widgets (add_to_dashboard true) go on the current page. Restored widgets go on their
        // stored page number.
        DashboardPage page = currentPage;
        if (!add_to_dashboard) {
            int p = widget.getGridLayoutParams().page;
            if (p < pages.size()) {
                page = pages.get(p);
            } else {
                //Create this page!
                int n = (p + 1) - pages.size();
                for (int i = 0; i < n; i++) {
                    addPage();
                }
                if (p < pages.size()) {
                    page = pages.get(p);
                } else {
                    page = pages.get(0);
                }
            }
        }

        // Keeps a spare empty page after the last one, up to the cap. A widget placed on page 1 of
        // 2 adds page 2.
        if (page.getId() == pages.size() - 1 && pages.size() < Feature.MAX_DASHBOARD_PAGES) {
            addPage();
        }

        addWidget(widget, page, add_to_dashboard);
    }

    /**
     * Registers the widget and gives it the current connection state and contrast ratios. Only
     * user-added widgets, with a dashboard set, go into the model. In EDITING they start in layout
     * mode.
     */
    private void addWidget(WidgetLayout widget, DashboardPage page, boolean add_to_dashboard) {
        synchronized (widgets) {
            widgets.add(widget);
        }

        widget.setConnectionAvailable(getConnectionAvailable());

        widget.setListener(widgetLayoutListener);
        widget.setContrastRatios(currentContrastRatios, false);

        if (add_to_dashboard && dashboard != null) {
            if (current_mode == ChameleonRootView.Mode.EDITING) {
                widget.layoutModeStart(false);
            }
            WidgetInstance instance = widget.getWidgetInstance();
            Log.d(TAG, "Adding new Widget to dashboard:" + instance.getGUID());
            instance.setDashboard(dashboard);
            dashboard.addWidget(instance);
        }

        page.addWidget(widget);
    }

    /**
     * The page gets its index as id and is inserted at child index 1, below the overlays added in
     * init. It is measured at the current size, then page positions, scroller limits and the
     * listener are updated.
     */
    private void addPage() {
        if (pages.size() < Feature.MAX_DASHBOARD_PAGES) {
            DashboardPage view = new DashboardPage(getContext());
            view.setListener(dashboardPageListener);
            view.setId(pages.size());
            addView(view, 1);

            int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
            view.measure(w, h);

            pages.add(view);
            updatePositionOfPages();
            updateScroller();
            dispatchOnPageAddedRemoved(view, true);
        }
    }

    private void sweepAndRemoveEmptyPages() {
        boolean removedpages = false;
        // Runs only past two pages. From the last index down to 2, page i is removed when both it
        // and page i-1 are empty, so each run of empty pages shrinks to its first page and pages 0
        // and 1 always stay. Removing index i shifts only pages already visited.
        if (pages != null && pages.size() > 2) {
            int inc = pages.size() - 1;
            for (int i = inc; i > 1; i--) {
                DashboardPage prev_page = pages.get(i - 1);
                DashboardPage page = pages.get(i);
                if (prev_page.getWidgets().size() == 0 && page.getWidgets().size() == 0) {
                    removePage(page);
                    removedpages = true;
                }
            }

            if (removedpages) {
                // Renumbers page ids and each widget's stored page to the new indices. Example:
                // [A, B (empty), C (empty), D (widget)] loses C, D becomes page 2, and so do its
                // widgets.
                for (int j = 0; j < pages.size(); j++) {
                    pages.get(j).setId(j);
                    for (WidgetLayout widget : pages.get(j).getWidgets()) {
                        widget.getGridLayoutParams().page = j;
                    }
                }
                if (currentPage != null) {
                    // If the current page was removed, the last page becomes current.
                    if (pages.indexOf(currentPage) == -1) {
                        currentPage = pages.get(pages.size() - 1);
                    }
                } else {
                    currentPage = pages.get(pages.size() - 1);
                }
                updatePositionOfPages();
                updateScroller();
            }
        }
    }

    private void removePage(DashboardPage page) {
        if (page != null) {
            // The listener is cleared before destroy, so the page no longer calls back into this
            // layout. Ids are not renumbered here; the sweep does that.
            page.setListener(null);
            if (indexOfChild(page) > -1) {
                removeView(page);
            }

            pages.remove(page);

            page.destroy();

            updatePositionOfPages();
            updateScroller();
            dispatchOnPageAddedRemoved(page, false);
        }
    }

    private DashboardPage getPageAfter(DashboardPage page) {
        DashboardPage next_page = null;
        if (pages != null) {
            int index = pages.indexOf(page);
            // Null for the last page or for a page not in the list.
            if (index >= 0 && index + 1 < pages.size()) {
                next_page = pages.get(index + 1);
            }
        }
        return next_page;
    }

    private void removeWidget(WidgetLayout widget, boolean remove_from_dashboard) {
        // Uses the widget's stored page number. If it is out of range, the page step is skipped,
        // but the widget still leaves the list and, if asked, the model.
        int page_id = widget.getGridLayoutParams().page;
        if (page_id < pages.size()) {
            DashboardPage page = pages.get(page_id);
            widget.prepareRemoveFromDashboard();
            page.removeWidget(widget);
        }

        synchronized (widgets) {
            widgets.remove(widget);
        }

        if (remove_from_dashboard && dashboard != null) {
            dashboard.removeWidget(widget.getWidgetInstance());
        }

        // A removal can empty a page, so spare pages are swept.
        sweepAndRemoveEmptyPages();

    }

    public DashboardPage getPageForWidget(WidgetLayout widget) {
        DashboardPage page_for_widget = null;

        if (pages != null) {
            for (DashboardPage page : pages) {
                if (page != null && page.getWidgets() != null) {
                    if (page.getWidgets().contains(widget)) {
                        page_for_widget = page;
                        break;
                    }
                }
            }
        }

        return page_for_widget;
    }

    public void onRequestRemove(WidgetLayout widget) {
        removeWidget(widget, true);
    }

    private void convertPagesToBitmaps() {
        currentPageBitmapIndex = 0;
    }

    int currentPageBitmapIndex = 0;

    public void notifyWidgetsDashboardScrollStarted() {
        if (widgets != null) {
            for (WidgetLayout widget : widgets) {
                widget.dashboardScrollStarted();
            }
        }
    }

    public void notifyWidgetsDashboardScrollEnded() {
        if (widgets != null) {
            for (WidgetLayout widget : widgets) {
                widget.dashboardScrollEnded();
            }
        }
    }

    public int getTotalDashboards() {
        return pages.size();
    }

    public DashboardPage getCurrentPage() {
        return currentPage;
    }

    public WidgetLayoutDropTargetView getDropTargetIndicator() {
        return dropTargetIndicatorView;
    }

    /**
     * Returns the live list, so callers see and affect this layout's pages.
     */
    public ArrayList<DashboardPage> getPages() {
        return pages;
    }

    public DashboardPage getPage(int position) {
        DashboardPage page = null;
        // Null for an index outside 0 to size - 1.
        if (position < pages.size() && position >= 0) {
            page = pages.get(position);
        }
        return page;
    }

    public WidgetLayoutConfigurator getWidgetLayoutConfigurationView() {
        return widgetLayoutConfigurator;
    }

    public boolean getConnectionAvailable() {
        return netConnectionAvailable;
    }

    public ArrayList<WidgetLayout> getWidgets() {
        return widgets;
    }

    public boolean hasPreviousPage() {
        // Page ids equal their indices, so this compares positions.
        return currentPage.getId() > 0;
    }

    public boolean hasNextPage() {
        return currentPage.getId() < pages.size() - 1;
    }

    public DashboardPage getPreviousPage() {
        DashboardPage previous = null;
        if (hasPreviousPage()) {
            // hasPreviousPage ensures the id is at least 1, so this index is at least 0.
            int select_index = currentPage.getId() - 1;
            if (select_index < 0) {
                select_index = pages.size() - 1;
            }
            previous = pages.get(select_index);
        }
        return previous;
    }

    public DashboardPage getNextPage() {
        DashboardPage next = null;
        if (hasNextPage()) {
            next = pages.get(currentPage.getId() + 1);
        }
        return next;
    }

    public void setDefaultWidgetInfo(WidgetInfo widgetinfo) {
        if (widgetLayoutConfigurator != null) {
            widgetLayoutConfigurator.setNewWidgetInfo(widgetinfo);
        }
    }

    public void setConnectionAvailable(boolean is_available) {
        // Only a real change is passed on to every page. New widgets read the current value in
        // addWidget.
        if (is_available != netConnectionAvailable) {
            netConnectionAvailable = is_available;
            onConnectionAvailableChanged(netConnectionAvailable);
        }
    }

    public void setContrastRatios(ContrastRatioResult[][] color_contrast_ratios) {
        // A null argument is ignored, and the last ratios stay. Widgets on the current page
        // animate to the new ratios, and the rest change instantly.
        if (color_contrast_ratios != null) {
            currentContrastRatios = color_contrast_ratios;
            for (Iterator<WidgetLayout> itr = widgets.iterator(); itr.hasNext(); ) {
                WidgetLayout widget = itr.next();
                boolean animate = currentPage.hasWidget(widget);
                widget.setContrastRatios(currentContrastRatios, animate);
            }
        }
    }

    /**
     * Returns the page's exit animation length so the caller can wait for it.
     */
    public long transitionOut() {
        long delay = 0;
        if (currentPage != null) {
            delay = currentPage.transitionOut();
        }
        hideHoldToAddWidgetUI();
        return delay;
    }

    public void transitionIn() {
        transitionIn(0);
    }

    public void transitionIn(long delay) {
        // The current page's transition starts 100 ms after the given delay, then widget start-up
        // follows.
        handler.postDelayed(onTransitionInDelayCompleteRunnable, 100 + delay);
    }

    public void pause() {
        onPause();
    }

    public void resume(boolean from_activity) {
        onResume(from_activity);
    }

    public void destroy() {
        onDestroy();
    }

    public void onOrientationChanged(int new_orientation) {
        // Layout editing is cancelled before the pages and widgets change orientation.
        if (widgetLayoutConfigurator.isEditingAWidgetsLayout()) {
            widgetLayoutConfigurator.cancelEditingLayout(false);
        }
        for (DashboardPage page : pages) {
            page.onOrientationChanged(new_orientation);
        }
        for (Iterator<WidgetLayout> itr = widgets.iterator(); itr.hasNext(); ) {
            WidgetLayout widget = itr.next();
            widget.orientationChange(new_orientation);
        }
    }

    public void onEditingWidgets(boolean is_transition) {
        ChameleonActivity.log("OVERLAY", "onEditingWidgets");
        widgetLayoutConfigurator.activate(true);
        // Only the current page may show its grid, and only during a transition. Every other page
        // is set up in place.
        for (DashboardPage page : pages) {
            boolean show_grid = page == currentPage;
            boolean in_place = page != currentPage;
            page.editingWidgetsStart(is_transition && show_grid, in_place);
        }
        fadeInCurrentPage();
    }

    public void onEditingWallpapers(boolean is_transition) {
        ChameleonActivity.log("OVERLAY", "onEditingWallpapersStart");
        // Without a transition the page is set to 0.25 alpha straight away; otherwise it fades
        // there.
        if (!is_transition) {
            currentPage.setAlpha(0.25f);
        } else {
            fadeOutCurrentPage();
        }

    }

    public void onEditingComplete(boolean is_transition) {
        ChameleonActivity.log("OVERLAY", "onEditingComplete");
        widgetLayoutConfigurator.activate(false);
        fadeInCurrentPage();
        for (DashboardPage page : pages) {
            boolean show_grid = page == currentPage;
            page.editingWidgetsComplete(is_transition && show_grid);
        }
        // With widgets, the hold prompt is hidden. On an empty page, the hints are hidden.
        if (currentPage.hasWidgets()) {
            hideHoldToAddWidgetUI();
        } else {
            hideHintsView();
        }

    }

    private void fadeInCurrentPage() {
        // Given only an end value, the shared animator starts from the page's current alpha. The
        // check skips a page that is already at 1.
        if (currentPage.getAlpha() != 1.0f) {
            dashboardAlphaAnimator.cancel();
            dashboardAlphaAnimator.setDuration(EDIT_MODE_ANIMS_DURATION);
            dashboardAlphaAnimator.setFloatValues(1.0f);
            dashboardAlphaAnimator.setTarget(currentPage);
            dashboardAlphaAnimator.start();
        }
    }

    private void fadeOutCurrentPage() {
        if (currentPage.getAlpha() != 0.25f) {
            dashboardAlphaAnimator.cancel();
            dashboardAlphaAnimator.setDuration(EDIT_MODE_ANIMS_DURATION);
            dashboardAlphaAnimator.setFloatValues(0.25f);
            dashboardAlphaAnimator.setTarget(currentPage);
            dashboardAlphaAnimator.start();
        }
    }

    private void updateForSave() {
        for (DashboardPage layout : pages) {
            layout.updateForSave();
        }
    }

    protected void updateHoldToAddWidgetUI() {
        // Shows the prompt only on an empty page, with no widget being edited and nothing dragged
        // over it. Nothing changes in SELECTING mode or when there is no page.
        if (currentPage != null && current_mode != ChameleonRootView.Mode.SELECTING) {

            if (!currentPage.hasWidgets() && !widgetLayoutConfigurator.isInWidgetEditMode()
                    && !currentPage.droptarget_IsCurrentlyDraggingOver()) {
                showHoldToAddWidgetUI();
            } else {
                hideHoldToAddWidgetUI();
            }
        }
    }

    protected void showHoldToAddWidgetUI() {
        ChameleonActivity.log("OVERLAY", "showHoldToAddWidgetUI");
        // Darkens to 0.5 over the full 750 ms hold duration.
        if (currentPage == null || currentPage.getWidgets() == null || currentPage.getWidgets().size() <= 0) {
            fadeInHoldToAddWidgetText();
            if (darkenOverlay.getAlpha() != 0.5f) {
                darkenOverlayAnimator.cancel();
                darkenOverlayAnimator.setFloatValues(darkenOverlay.getAlpha(),
                        0.5f);
                darkenOverlayAnimator.setDuration(HOLD_TO_EDIT_DURATION);
                darkenOverlayAnimator.start();
            }
        }
    }

    protected void hideHoldToAddWidgetUI() {
        hideHoldToAddWidgetUI(false);
    }

    protected void hideHoldToAddWidgetUI(boolean fast_animation) {
        ChameleonActivity.log("OVERLAY", "hideHoldToAddWidgetUI, fast: " + fast_animation);
        // Removes the pending re-check that gotoMode posted, so a queued show cannot undo this
        // hide.
        handler.removeCallbacks(updateHoldToAddWidgetUIRunnable);
        holdToEditPromptAnimator.cancel();
        darkenOverlayAnimator.cancel();
        fadeOutHoldToAddWidgetText(fast_animation);
        if (darkenOverlay.getAlpha() != 0.0f) {
            darkenOverlayAnimator.setFloatValues(darkenOverlay.getAlpha(), 0.0f);
            // The fast version takes 100 ms instead of 200.
            darkenOverlayAnimator.setDuration(fast_animation ? HIDE_PROMPTS_DURATION / 2 : HIDE_PROMPTS_DURATION);
            darkenOverlayAnimator.start();
        }
        hideCircle();
    }

    protected void fadeOutHoldToAddWidgetText() {
        fadeOutHoldToAddWidgetText(false);
    }

    protected void fadeOutHoldToAddWidgetText(boolean faster_anim) {
        ChameleonActivity.log("OVERLAY", "fadeOutHoldToEditPrompt");
        if (holdToEditPromptView.getAlpha() != 0.0f) {
            holdToEditPromptAnimator.cancel();
            holdToEditPromptAnimator.setFloatValues(holdToEditPromptView.getAlpha(), 0.0f);
            // The fast version takes 100 ms, the normal one 550 ms.
            holdToEditPromptAnimator.setDuration(faster_anim ? HIDE_PROMPTS_DURATION / 2 : HIDE_PROMPTS_DURATION + 350);
            holdToEditPromptAnimator.start();
        }
    }

    protected void fadeInHoldToAddWidgetText() {
        ChameleonActivity.log("OVERLAY", "fadeInHoldToEditPrompt");
        if (holdToEditPromptView.getAlpha() != 1.0f) {
            holdToEditPromptAnimator.cancel();
            holdToEditPromptAnimator.setFloatValues(holdToEditPromptView.getAlpha(), 1.0f);
            holdToEditPromptAnimator.setDuration(HIDE_PROMPTS_DURATION + 350);
            holdToEditPromptAnimator.start();
        }
    }

    protected void showHintsView() {
        ChameleonActivity.log("OVERLAY", "fadeInHintsView");
        // Only an empty current page gets hints, and they always come with the darkened overlay.
        if (currentPage != null && currentPage.getWidgets().size() == 0 && editHeaderHintsView.getAlpha() != 1.0f) {
            hintsAnimator.cancel();
            hintsAnimator.setFloatValues(editHeaderHintsView.getAlpha(), 1.0f);
            hintsAnimator.setDuration(HIDE_PROMPTS_DURATION + 350);
            hintsAnimator.start();
            showDarkenedOverlay();
        }
    }

    protected void hideHintsView() {
        hideHintsView(false);
    }

    protected void hideHintsView(boolean faster_anim) {
        ChameleonActivity.log("OVERLAY", "fadeOutHintsView");
        if (editHeaderHintsView.getAlpha() != 0.0f) {
            hintsAnimator.cancel();
            hintsAnimator.setFloatValues(editHeaderHintsView.getAlpha(), 0.0f);
            hintsAnimator.setDuration(faster_anim ? HIDE_PROMPTS_DURATION / 2 : HIDE_PROMPTS_DURATION + 350);
            hintsAnimator.start();
        }
    }

    protected void showDarkenedOverlay() {
        ChameleonActivity.log("OVERLAY", "fadeInDarkenedOverlay");
        if (darkenOverlay.getAlpha() != 0.5f) {
            darkenOverlayAnimator.cancel();
            darkenOverlayAnimator.setFloatValues(darkenOverlay.getAlpha(), 0.5f);
            darkenOverlayAnimator.setDuration(HIDE_PROMPTS_DURATION + 350);
            darkenOverlayAnimator.start();
        }
    }

    protected void hideDarkenedOverlay() {
        ChameleonActivity.log("OVERLAY", "fadeOutDarkenedOverlay");
        if (darkenOverlay.getAlpha() != 0.0f) {
            darkenOverlayAnimator.cancel();
            darkenOverlayAnimator.setFloatValues(darkenOverlay.getAlpha(), 0.0f);
            darkenOverlayAnimator.setDuration(HIDE_PROMPTS_DURATION + 350);
            darkenOverlayAnimator.start();
        }
    }

    protected void showCircle() {
        ChameleonActivity.log("OVERLAY", "showCircle");
        circleScaleAnimator.cancel();
        // Restarts the pulse from the shrink size to the grow size over 150 ms. The scale listener
        // then shrinks it back over 300 ms.
        circleScaleAnimator.setIntValues(HOLD_TO_EDIT_CIRCLE_SHRINK_SIZE,
                HOLD_TO_EDIT_CIRCLE_GROW_SIZE);
        circleScaleAnimator.setDuration(CIRCLE_GROW_DURATION);
        circleScaleAnimator.start();
    }

    protected void hideCircle() {
        ChameleonActivity.log("OVERLAY", "hideCircle");
        // Skipped when the circle is already hidden or transparent. Otherwise scaling stops and
        // alpha fades to 0 over 200 ms.
        if (holdToEditCircle.getVisibility() == VISIBLE && holdToEditCircle.getAlpha() > 0) {
            ChameleonActivity.log("OVERLAY", "  hiding");
            circleScaleAnimator.cancel();
            circleFadeAnimator.cancel();
            circleFadeAnimator.setDuration(HIDE_CIRCLE_DURATION);
            circleFadeAnimator.setFloatValues(holdToEditCircle.getAlpha(), 0.0f);
            circleFadeAnimator.start();
        }
    }

    protected void cancelTouchEvent() {
        Log.d(TAG, "Cancel Event:");
        // When a down armed the hold timer, the cancel reuses that gesture's down time and point,
        // so the receiver matches it to the press it is tracking.
        if (firstMotionDown != null) {
            long downTime = firstMotionDown.getDownTime();
            MotionEvent event = MotionEvent.obtain(downTime,
                    downTime,
                    MotionEvent.ACTION_CANCEL,
                    firstMotionDown.getX(),
                    firstMotionDown.getY(), 0);
            if (current_mode == ChameleonRootView.Mode.NORMAL) {
                if (currentPage != null) {
                    try {
                        currentPage.dispatchTouchEvent(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (current_mode == ChameleonRootView.Mode.EDITING) {
                try {
                    widgetLayoutConfigurator.dispatchTouchEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (current_mode == ChameleonRootView.Mode.NORMAL) {
                if (currentPage != null) {
                    // An ACTION_UP far outside the view, so no child treats it as a tap
                    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis() - 50, SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 9999.0f, 9999.0f, 0);

                    try {
                        // The same off-screen ACTION_UP goes to both the configurator and the
                        // page.
                        widgetLayoutConfigurator.dispatchTouchEvent(event);
                        currentPage.dispatchTouchEvent(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (current_mode == ChameleonRootView.Mode.EDITING) {
                // In EDITING without an armed down, an ACTION_CANCEL at (0, 0) with times slightly
                // in the past goes to the configurator only.
                MotionEvent event = MotionEvent.obtain
                        (SystemClock.uptimeMillis() - 100, SystemClock.uptimeMillis() - 50,
                                MotionEvent.ACTION_CANCEL, 0, 0, 0);
                try {
                    widgetLayoutConfigurator.dispatchTouchEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void cancelHoldToEdit() {
        // Removes all three hold timers, re-evaluates the prompt and fades the circle. The flag
        // makes repeat calls in the same gesture do nothing.
        if (!hold_to_edit_cancelled) {
            hold_to_edit_cancelled = true;
            handler.removeCallbacks(holdToEditWidgetsRunnable);
            handler.removeCallbacks(hideCircleRunnable);
            handler.removeCallbacks(holdToEditWidgetsDelayedUIRunnable);
            updateHoldToAddWidgetUI();
            hideCircle();
        }
    }

    private void onConnectionAvailableChanged(boolean is_available) {
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                DashboardPage page = pages.get(i);
                page.setConnectionAvailable(is_available);
            }
        }
    }

    protected void onPause() {
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                DashboardPage page = pages.get(i);
                page.pause();
            }
        }
    }

    protected void onResume(boolean from_activity) {
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                DashboardPage page = pages.get(i);
                page.resume(from_activity);
            }
        }
    }

    protected void onDestroy() {
        // Views are removed first, then pages and pool canvases are destroyed. All runnables are
        // removed before the handler is set to null, and every animator is cancelled and stripped
        // of listeners, so no callback can run on the dropped fields.
        removeAllViews();
        widgetLayoutConfigurator.destroy();
        widgetLayoutConfigurator = null;

        for (DashboardPage page : pages) {
            page.destroy();
        }
        pages.clear();
        pages = null;

        for (FlatCanvasView page_view : pageViews) {
            page_view.destroy();
        }
        pageViews.clear();
        pageViews = null;

        wallpaperWrapper = null;
        currentPage = null;
        handler.removeCallbacks(holdToEditWidgetsRunnable);
        handler.removeCallbacks(holdToEditWidgetsDelayedUIRunnable);
        handler.removeCallbacks(updateHoldToAddWidgetUIRunnable);
        handler.removeCallbacks(hideCircleRunnable);
        handler.removeCallbacks(fadeInHoldToEditPromptRunnable);
        handler.removeCallbacks(fadeInHintsViewRunnable);
        handler.removeCallbacks(onTransitionInDelayCompleteRunnable);
        handler.removeCallbacks(onTransitionInCompleteRunnable);
        handler = null;

        scroller.destroy();
        scroller = null;

        widgetEditModeAnimator.cancel();
        widgetEditModeAnimator.removeAllListeners();
        widgetEditModeAnimator.removeAllUpdateListeners();
        widgetEditModeAnimator = null;

        darkenOverlayAnimator.cancel();
        darkenOverlayAnimator.removeAllListeners();
        darkenOverlayAnimator.removeAllUpdateListeners();
        darkenOverlayAnimator = null;

        dashboardAlphaAnimator.cancel();
        dashboardAlphaAnimator.removeAllListeners();
        dashboardAlphaAnimator.removeAllUpdateListeners();
        dashboardAlphaAnimator = null;

        holdToEditPromptAnimator.cancel();
        holdToEditPromptAnimator.removeAllListeners();
        holdToEditPromptAnimator.removeAllUpdateListeners();
        holdToEditPromptAnimator = null;

        hintsAnimator.cancel();
        hintsAnimator.removeAllListeners();
        hintsAnimator.removeAllUpdateListeners();
        hintsAnimator = null;

        circleFadeAnimator.cancel();
        circleFadeAnimator.removeAllListeners();
        circleFadeAnimator.removeAllUpdateListeners();
        circleFadeAnimator = null;

        circleScaleAnimator.cancel();
        circleScaleAnimator.removeAllListeners();
        circleScaleAnimator.removeAllUpdateListeners();
        circleScaleAnimator = null;

    }

    private void slideToPreviousPage() {
        if (hasPreviousPage()) {
            int width = ChameleonRootView.getViewWidth();
            // Snap speed is raised to twice the view width for this slide only, then set back to
            // the one-width speed that updateScroller uses.
            scroller.setSnapToSpeeds(width * 2.0f, 0.0f);
            scroller.snapToX(currentPage.getId() - 1);
            scroller.setSnapToSpeeds(width * 1.0f, 0.0f);
        }
    }

    private void slideToNextPage() {
        if (hasNextPage()) {
            int width = ChameleonRootView.getViewWidth();
            scroller.setSnapToSpeeds(width * 2.0f, 0.0f);
            scroller.snapToX(currentPage.getId() + 1);
            scroller.setSnapToSpeeds(width * 1.0f, 0.0f);
        }
    }

    private void updateScroller() {
        if (scroller != null) {
            float width = ChameleonRootView.getViewWidth();
            // Snap steps are one view width, and bounce-back runs at a quarter width. Limits run
            // from -(width * (pages - 1)) to 0, for example -2160 to 0 for 3 pages at 1080 px.
            scroller.setBounceBackSpeed(0.25f * width, 0.0f);
            scroller.setSnapToIncrements(width, 0.0f);
            scroller.setSnapToSpeeds(width * 1.0f, 0.0f);
            scroller.setScrollableVelocityLimits(width * 1.0f, width * 2.0f);
            float bottom = 0.0f;
            float top = 0.0f;
            if (pages != null) {
                if (pages.size() > 1) {
                    top = -(width) * (pages.size() - 1);
                }
            }
            scroller.setScrollableLimits(top, bottom);
        }
    }

    private void setPivotPointOfPages(float point_x, float point_y) {
        if (currentPage != null) {
        }
    }

    private void updatePositionOfPages() {
        if (currentPage != null) {
            int current_index = currentPage.getId();
            // Places the current page at 0 by moving page 0 left by id * SCREEN_WIDTH.
            float x = (-ChameleonActivity.SCREEN_WIDTH * current_index);
            updatePositionOfPages(x);
        } else {
            updatePositionOfPages(0.0f);
        }
    }

    private void updatePositionOfPages(float position) {
        if (pages != null && pages.size() != 0) {
            float dashboard_x = position;
            // Page i goes to position + i * view width.
            for (int i = 0; i < pages.size(); i++) {
                DashboardPage page = pages.get(i);
                float old_x = page.getX();
                page.setX(dashboard_x);

                float new_x = page.getX();

                // The pivot becomes the last page in order whose x crossed, reached or left 0 in
                // this call. If none did, the previous pivot stays.
                if ((old_x > 0 && new_x < 0) || (old_x < 0 && new_x > 0) || (old_x != 0 && new_x == 0) || (old_x == 0 && new_x != 0)) {
                    pivotPageIndex = i;
                }

                dashboard_x += ChameleonRootView.getViewWidth();
            }

            pivotPageIndex = Math.min(pages.size() - 1, Math.max(0, pivotPageIndex));

            DashboardPage pivot_page = pages.get(pivotPageIndex);
            float x = pivot_page.getX();

            // sin(pi + pi * p) = -sin(pi * p), so the angle is max * sin(pi * p). Example in
            // portrait: x = -540 at 1080 wide gives p = -0.5 and angle = -3, so the neighbours get
            // -3 and the pivot +3. At x = 0 every tilt is 0.
            double percent = x / ChameleonRootView.getViewWidth();
            double sin_percent = Math.sin(Math.PI + (Math.PI * percent));

            float angle;
            if (ChameleonActivity.ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
                angle = (float) (-sin_percent * MAX_TRANSITION_ANGLE_PORTRAIT);
            } else {
                angle = (float) (-sin_percent * MAX_TRANSITION_ANGLE_LANDSCAPE);
            }

            if (pivotPageIndex > 0) {
                DashboardPage previous = pages.get(pivotPageIndex - 1);
                // Neighbours tilt only while partly on screen. Otherwise they are reset to flat.
                if (isPageVisibleOnScreen(previous)) {
                    previous.setRotationY(angle);
                } else {
                    previous.setRotationY(0.0f);
                }
            }
            if (pivotPageIndex < pages.size() - 1 && pivotPageIndex >= 0) {
                DashboardPage next = pages.get(pivotPageIndex + 1);
                if (isPageVisibleOnScreen(next)) {
                    next.setRotationY(angle);
                } else {
                    next.setRotationY(0.0f);
                }
            }
            DashboardPage page_to_rotate = pages.get(pivotPageIndex);
            page_to_rotate.setRotationY(-1.0f * angle);
        }
    }

    private boolean isPageVisibleOnScreen(View view) {
        // A page counts as visible when its x lies strictly between -width and width.
        return view.getX() > -ChameleonRootView.getViewWidth() && view.getX() < ChameleonRootView.getViewWidth();
    }

    private void updateCurrentPage() {
        updateCurrentPage(false);
    }

    private void updateCurrentPage(boolean allow_activity) {
        // Picks the page nearest 0, with ties going to the lower index. On a change, every page
        // learns whether it is current. Widgets start only when allow_activity is set, which only
        // the scroll-final callback does.
        float closest = Float.MAX_VALUE;
        DashboardPage current_page = null;
        for (DashboardPage page : pages) {
            float dist = Math.abs(page.getX());
            if (dist < closest) {
                closest = dist;
                current_page = page;
            }
        }

        if (current_page != null && current_page != currentPage) {
            for (DashboardPage page : pages) {
                boolean is_current_page = current_page == page;
                page.isCurrentPage(is_current_page);
            }
            currentPage = current_page;
            if (allow_activity) {
                currentPage.initializeWidgets();
            }
            dispatchOnCurrentPageUpdated();
        }

        // In EDITING, an empty page not under layout editing shows hints. Every other case goes
        // through the hold-prompt check.
        if (current_mode == ChameleonRootView.Mode.EDITING && currentPage.getWidgets().size() == 0
                && !widgetLayoutConfigurator.isEditingAWidgetsLayout()) {
            showHintsView();
        } else {
            updateHoldToAddWidgetUI();
        }
    }

    private boolean shouldPreventSwipe() {
        return false;
    }

    /**
     * Returns the first widget on the current page whose more-button hit test matches the event.
     */
    private WidgetLayout widgetMoreButtonThatWasTouched(MotionEvent event) {
        WidgetLayout touched_widget = null;
        if (currentPage != null && currentPage.getWidgets() != null) {
            for (WidgetLayout widget_layout : currentPage.getWidgets()) {
                if (widget_layout.didTouchMoreButton(event)) {
                    touched_widget = widget_layout;
                    break;
                }
            }
        }
        return touched_widget;
    }

    /**
     * Uses each widget's icon hit test, and returns the first widget on the current page that
     * matches.
     */
    private WidgetLayout widgetTitleBarThatWasTouched(MotionEvent event) {
        WidgetLayout touched_widget = null;
        if (currentPage != null && currentPage.getWidgets() != null) {
            for (WidgetLayout widget_layout : currentPage.getWidgets()) {
                if (widget_layout.didTouchIcon(event)) {
                    touched_widget = widget_layout;
                    break;
                }
            }
        }
        return touched_widget;
    }

    /**
     * Clears touch state on widgets of every page.
     */
    public void clearAllTouchStates() {
        for (Iterator<WidgetLayout> itr = widgets.iterator(); itr.hasNext(); ) {
            WidgetLayout widget = itr.next();
            widget.clearAllTouchStates();
        }
    }

    public void clearGridInteractions() {
        for (DashboardPage page : pages) {
            page.clearGridInteractions();
        }
    }

}
