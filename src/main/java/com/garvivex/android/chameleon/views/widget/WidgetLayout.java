/*
 * Hosts one dashboard widget as a frame that stacks a content container, a chrome layer (title bar
 * and dark cover) and a loading spinner, and manages their layout, edit-mode look, transitions and
 * lifecycle. A caller attaches a widget instance with setWidgetInstance. That call registers for
 * update events, copies the instance's stored grid position into layout params, prepares the
 * chrome and, once loading is allowed, triggers the one-time load that leads to initialize. Many
 * public methods simply forward to a protected on* hook that subclasses override, and outward
 * events go to a single Listener. Several reusable ValueAnimators write shared fields for
 * background colour, background alpha and cover alpha, then repaint. onDestroy cancels them and
 * nulls most fields.
 */
package com.garvivex.android.chameleon.views.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.model.WidgetInstanceLayout;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.dashboards.DashboardPage;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetManifest;
import com.garvivex.android.interfaces.IMemoryClearable;
import com.garvivex.android.layouts.GarvivexGridLayout;
import com.garvivex.android.utils.ColourUtils;
import com.garvivex.android.utils.ContrastRatioResult;

import java.util.ArrayList;

/**
 * Also acts as a memory-clearable object and a widget-info update listener: clearMemory,
 * widgetUpdated and widgetDeleted route into onClearMemory, onWidgetUpdated and onWidgetDeleted.
 */
public class WidgetLayout extends FrameLayout implements IMemoryClearable, WidgetInfo.UpdateListener {
    /**
     * Of these modes, only RESIZE is tested in this class, where onLayout leaves the content
     * container alone while resizing; nothing here assigns currentMode beyond its NONE default.
     */
    public enum Mode {
        NONE,
        MOVE,
        RESIZE,
        REMOVED
    }

    /**
     * Background alpha, out of 255, that onLayoutEditing animates to while the widget's layout is
     * being edited.
     */
    public static final int EDIT_MODE_BACKGROUND_ALPHA = 200;

    /**
     * Read by onLayout to size and centre the spinner when there is no title bar; this class never
     * assigns it.
     */
    public static int SPINNER_SIZE;
    public static final int SPINNER_SIZE_DIP = 60;

    /**
     * Rate for animated contrast alpha changes: duration in ms = alpha change * 1000 /
     * ALPHA_PER_SECOND, so a change of 250 takes 2000 ms.
     */
    public static int ALPHA_PER_SECOND = 125;
    /**
     * getWidgetFromWidgetInstance sets this to -1 on layouts it builds; otherwise it keeps its 0
     * default here.
     */
    protected int id = 0;
    protected Mode currentMode = Mode.NONE;
    /**
     * Grid placement in cells (column, row, width, height, page, orientation). It is separate from
     * the View's own getLayoutParams(), which getLayoutRect reads for pixel sizes.
     */
    protected GarvivexGridLayout.LayoutParams layoutParams = null;
    protected Point drop_point;
    /**
     * Colour animation endpoints: onLayoutEditing and onLayoutEditingComplete copy the current
     * colour into the start and pick a target, and the colour animator blends between the two.
     */
    protected int startBackgroundColor = Color.BLACK;
    protected int targetBackgroundColor = Color.BLACK;
    protected int currentBackgroundColor = Color.BLACK;
    /**
     * Alpha the background is painted with; updateBackgroundColour combines it with the RGB of
     * currentBackgroundColor.
     */
    protected int currentBackgroundAlpha = 0;
    /**
     * Last alpha derived from the contrast ratios under this widget's cells, and the value the
     * background returns to when editing ends.
     */
    protected int contrastBackgroundAlpha = 0;
    /**
     * Alpha of the black cover painted on the chrome layer; darken moves it to 200 and lighten to
     * 0.
     */
    protected int currentCoverBackgroundAlpha = 0;
    protected WidgetDragOverBackground drag_over_background;
    protected String title = "";
    /**
     * Orientation last seen; orientationChange calls onOrientationChanged only when a new value
     * differs from it.
     */
    protected int currentOrientation = 0;
    protected WidgetInstance widgetinstance;
    protected Listener listener;
    protected boolean net_connection_available = false;
    protected boolean is_started = false;
    protected boolean is_editing_layout = false;
    /**
     * Remembers a pause that arrived while the spinner was blocking pauses, so that unblockPause
     * can run it later.
     */
    protected boolean pending_pause_on_inblock = false;
    /**
     * The initializer calls an overridable method during construction, before any subclass field
     * initializers run. The base default is true, so initialize does nothing until uninitialize or
     * sleep clears the flag.
     */
    protected boolean hasinitialized = getDefaultHasInitializedValue();
    protected boolean layout_mode = false;
    protected Handler handler;
    private boolean dashboardisscrolling = false;
    private boolean isresumed = true;
    private boolean showing_loading = false;
    protected ValueAnimator editModeAnimator;
    protected ValueAnimator backgroundAlphaAnimator;
    protected ValueAnimator backgroundColourAnimator;
    protected ValueAnimator coverAlphaAnimator;
    protected ProgressBar loadingIndicator;
    protected ObjectAnimator loadingIndicatorAnimator;
    protected WidgetLayoutChrome chromeContainer;
    protected FrameLayout widgetContainer;
    /**
     * Defaults to true, so setWidgetInstance loads contents straight away unless
     * setIsOkToLoad(false) was called first.
     */
    protected boolean isoktoload = true;
    /**
     * Keeps loadWidgetContents to one run; sleep resets it so that a later load can run again.
     */
    protected boolean widgetcontents_load_ran = false;
    protected boolean isblockingpause = false;
    protected boolean dragging_over = false;
    /**
     * Built lazily by getWidgetMenuButtons; createMenuButton appends each new button to it.
     */
    protected ArrayList<WidgetLayoutMenuButton> buttons;
    protected WidgetLayoutMenuButton refreshButton;
    protected WidgetLayoutMenuButton configureButton;
    protected WidgetLayoutMenuButton layoutButton;
    protected WidgetLayoutMenuButton removeButton;
    /**
     * Page-wide grid of contrast results indexed [row][column]; handleContrastRatiosUpdated reads
     * only the cells this widget covers.
     */
    protected ContrastRatioResult[][] currentContrastRatios;
    private Object initialize_with_data;

    /**
     * Transition timings in ms: transitionOut adds a random 0 to 150 ms to its base, and
     * TRANSITION_OUT_SCALE is the scale a widget grows to when leaving and starts from when
     * arriving.
     */
    public static final long TRANSITION_IN_DURATION = 750;
    public static final long TRANSITION_OUT_DURATION = 500;
    public static final long TRANSITION_OUT_THRESHOLD = 150;
    public static final float TRANSITION_OUT_SCALE = 4;
    protected ValueAnimator transitionInOutAnimator;

    /**
     * Receives this widget's outward events. Only one listener is held, and each dispatch helper
     * skips the call when none is set. getDashboardLayout also returns the listener directly when
     * it is a DashboardLayout.
     */
    public interface Listener {
        void onWidgetAdded(WidgetLayout widget);

        void onWidgetEdited(WidgetLayout widget);

        void onRequestRemove(WidgetLayout widget);

        void onWidgetLayoutUpdated(WidgetLayout widget);

        void onWidgetInitialized(WidgetLayout widget);

        void onWidgetTitleChanged(WidgetLayout widget);

        void onWidgetRequestLaunchableLaunch(WidgetLayout widget, IconGrid.ListItem listItem, Point drop_point, Rect icon_rect);
    }

    public static final String TAG = "ChameleonDebug.WidgetLayout";

    /**
     * didTouchMoreButton converts the _DIP value with the display density on each call and does
     * not read this field.
     */
    public static float MORE_BUTTON_TOUCH_DISTANCE_THRESHOLD;
    public static final float MORE_BUTTON_TOUCH_DISTANCE_THRESHOLD_DIP = 30;

    /**
     * All three constructors run init, so the child views and animators exist however the view is
     * created.
     */
    public WidgetLayout(Context context) {
        super(context);
        init();
    }

    public WidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WidgetLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returns null for an invalid instance or when the instance's factory yields nothing. The
     * concrete layout class comes from the instance's own factory method, and a built layout gets
     * id -1.
     */
    public static WidgetLayout getWidgetFromWidgetInstance(WidgetInstance instance, Context context, boolean addingtodashboard) {
        WidgetLayout r = null;
        if (instance.isValid()) {
            r = instance.getNewWidgetLayoutClassInstance(context, addingtodashboard);
            if (r != null) {
                r.id = -1;
            }
        }
        return r;
    }

    public void setListener(Listener value) {
        this.listener = value;
    }

    /**
     * Each dispatch helper passes this widget as the source. It does nothing when no listener is
     * set, which is also the case after onDestroy nulls it.
     */
    protected void dispatchOnWidgetRequestLaunchableLaunch(IconGrid.ListItem item, Point drop_point, Rect icon_rect) {
        if (listener != null) {
            listener.onWidgetRequestLaunchableLaunch(this, item, drop_point, icon_rect);
        }
    }

    protected void dispatchOnWidgetEditedEvent() {
        if (listener != null) {
            listener.onWidgetEdited(this);
        }
    }

    protected void dispatchOnRequestRemove() {
        if (listener != null) {
            listener.onRequestRemove(this);
        }
    }

    protected void dispatchOnLayoutUpdated() {
        if (listener != null) {
            listener.onWidgetLayoutUpdated(this);
        }
    }

    protected void dispatchOnWidgetInitialized() {
        if (listener != null) {
            listener.onWidgetInitialized(this);
        }
    }

    protected void dispatchOnWidgetTitleChanged() {
        if (listener != null) {
            listener.onWidgetTitleChanged(this);
        }
    }

    /**
     * The order of the addView calls sets drawing order: content first, the chrome drawn over it,
     * and the spinner on top. The spinner starts invisible, and its animator fades its alpha over
     * 300 ms. The animators are created once here and reused; callers replace their values and
     * durations before each start.
     */
    private void init() {
        handler = new Handler();
        currentOrientation = ChameleonActivity.ORIENTATION;

        widgetContainer = new FrameLayout(getContext());
        addView(widgetContainer);

        chromeContainer = new WidgetLayoutChrome(getContext());
        addView(chromeContainer);

        loadingIndicator = new ProgressBar(getContext());
        loadingIndicator.setIndeterminate(true);
        loadingIndicator.setVisibility(INVISIBLE);
        addView(loadingIndicator);

        editModeAnimator = new ValueAnimator();
        editModeAnimator.setInterpolator(new DecelerateInterpolator());
        editModeAnimator.setDuration(300);
        editModeAnimator.addUpdateListener(editModeAnimatorListener);

        backgroundAlphaAnimator = new ValueAnimator();
        backgroundAlphaAnimator.addUpdateListener(backgroundAlphaAnimatorUpdateListener);
        backgroundAlphaAnimator.setInterpolator(new DecelerateInterpolator());

        backgroundColourAnimator = new ValueAnimator();
        backgroundColourAnimator.setInterpolator(new DecelerateInterpolator());
        // The colour animator always runs from 0 to 1, and its listener uses that fraction to
        // blend startBackgroundColor toward targetBackgroundColor.
        backgroundColourAnimator.setFloatValues(0, 1);
        backgroundColourAnimator.addUpdateListener(backgroundColourAnimatorUpdateListener);

        coverAlphaAnimator = new ValueAnimator();
        coverAlphaAnimator.addUpdateListener(coverAlphaAnimatorUpdateListener);
        coverAlphaAnimator.setInterpolator(new DecelerateInterpolator());

        // No interpolator is set here, because transitionIn and transitionOut each set their own
        // before starting.
        transitionInOutAnimator = new ValueAnimator();
        transitionInOutAnimator.addUpdateListener(transitionInOutAnimationUpdateListener);

        loadingIndicatorAnimator = new ObjectAnimator();
        loadingIndicatorAnimator.setTarget(loadingIndicator);
        loadingIndicatorAnimator.setInterpolator(new DecelerateInterpolator());
        loadingIndicatorAnimator.setPropertyName("alpha");
        loadingIndicatorAnimator.setDuration(300);
    }

    /**
     * Copies the grid params back into the instance's stored layout field by field and saves only
     * if a field changed, so an unchanged widget causes no write. It does nothing when the params,
     * the instance or the stored layout is missing.
     */
    private void updateWidgetInstanceToCurrentState() {
        GarvivexGridLayout.LayoutParams lp = getGridLayoutParams();
        if (lp != null && widgetinstance != null) {
            WidgetInstanceLayout l = widgetinstance.getLayout();
            if (l != null) {
                boolean dosave = false;
                if (l.x != lp.column) {
                    l.x = lp.column;
                    dosave = true;
                }
                if (l.y != lp.row) {
                    l.y = lp.row;
                    dosave = true;
                }
                if (l.width != lp.width) {
                    l.width = lp.width;
                    dosave = true;
                }
                if (l.height != lp.height) {
                    l.height = lp.height;
                    dosave = true;
                }
                if (l.page != lp.page) {
                    l.page = lp.page;
                    dosave = true;
                }
                if (l.orientation != lp.orientation) {
                    l.orientation = lp.orientation;
                    dosave = true;
                }
                if (dosave) {
                    l.save();
                }
            }
        }
    }

    /**
     * Set while the spinner is shown, so that pause() defers instead of pausing.
     */
    private void blockPause() {
        isblockingpause = true;
    }

    /**
     * Clears the block, then replays a pause requested meanwhile. The pending flag is cleared
     * first so the replay is not deferred again or repeated by a later unblock.
     */
    private void unblockPause() {
        isblockingpause = false;
        if (pending_pause_on_inblock) {
            pending_pause_on_inblock = false;
            pause();
        }
    }

    private boolean isBlockingPause() {
        return isblockingpause;
    }

    /**
     * Lays out three things in turn. First the content container, which is skipped during a resize
     * until the bounds match the page's rect. Then the chrome, which fills the whole view. Then
     * the spinner, either in the title bar corner or centred. It ends by moving the scale pivot
     * relative to the page centre, which shapes how the transition scaling looks.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        if (widgetContainer != null) {
            boolean should_layout_widget = true;
            // In RESIZE mode the content is laid out only when this view's bounds equal the page's
            // rect for layoutParams; with no page it is skipped too, and the content keeps its
            // previous layout.
            if (currentMode == Mode.RESIZE) {
                DashboardPage page = getDashboardPage();
                Rect current_rect = new Rect(l, t, r, b);
                if (page == null || !current_rect.equals(page.getWidgetLayoutRect(layoutParams))) {
                    should_layout_widget = false;
                }
            }
            if (should_layout_widget) {
                layoutWidgetContainer(l, t, r, b);
            }
        }

        if (chromeContainer != null) {
            chromeContainer.layout(0, 0, width, height);
        }

        // Default spinner position centres SPINNER_SIZE in the view: for a 300 by 200 view and a
        // 60 px spinner, x = 120 and y = 70.
        int x_pos = Math.round((width - SPINNER_SIZE) * 0.5f);
        int y_pos = Math.round((height - SPINNER_SIZE) * 0.5f);

        // With a title bar, the spinner is sized to the title bar icon and placed at the
        // horizontal padding on both axes, at the top left, where showLoading hides the chrome's
        // icon.
        if (hasTitleBar()) {
            int titleBarIconSize = chromeContainer.getTitleBarIconSize();
            int spec = MeasureSpec.makeMeasureSpec(titleBarIconSize, MeasureSpec.EXACTLY);
            loadingIndicator.measure(spec, spec);

            x_pos = chromeContainer.getTitleBarHorizontalPadding();
            y_pos = chromeContainer.getTitleBarHorizontalPadding();
        } else {
            int spec = MeasureSpec.makeMeasureSpec(SPINNER_SIZE, MeasureSpec.EXACTLY);
            loadingIndicator.measure(spec, spec);
        }
        if (loadingIndicator != null) {
            loadingIndicator.layout(
                    x_pos,
                    y_pos,
                    x_pos + loadingIndicator.getMeasuredWidth(),
                    y_pos + loadingIndicator.getMeasuredHeight());
        }

        DashboardPage page = getDashboardPage();
        // pivot placement needs the page; without one there is nothing to pivot around
        if (page == null) {
            return;
        }

        // Example: a page 1000 wide has its centre at x 500. A widget rect from 600 to 800 has
        // centreX 700, and the page centre in widget coordinates is -100. Then xDistance = 700 -
        // (-100) = 800, the offset is 40, and pivotX = -100 - 40 = -140, left of the widget's own
        // edge.
        int xPageCenter = Math.round(page.getMeasuredWidth() * 0.5f);
        int yPageCenter = Math.round(page.getMeasuredHeight() * 0.5f);
        Point pageCenterPoint = new Point(xPageCenter, yPageCenter);

        Rect widgetRect = page.getWidgetLayoutRect(this);

        Point pageCenterPointInWidgetCoordinates = new Point();
        pageCenterPointInWidgetCoordinates.x = pageCenterPoint.x - widgetRect.left;
        pageCenterPointInWidgetCoordinates.y = pageCenterPoint.y - widgetRect.top;

        Point widgetCenterPoint = new Point(widgetRect.centerX(), widgetRect.centerY());

        int xDistance = widgetCenterPoint.x - pageCenterPointInWidgetCoordinates.x;
        int yDistance = widgetCenterPoint.y - pageCenterPointInWidgetCoordinates.y;

        float xDistanceOffset = xDistance * 0.05f;
        float yDistanceOffset = yDistance * 0.05f;

        float xPivot = pageCenterPointInWidgetCoordinates.x - xDistanceOffset;
        float yPivot = pageCenterPointInWidgetCoordinates.y - yDistanceOffset;

        setPivotX(xPivot);
        setPivotY(yPivot);
    }

    /**
     * Gives the content the area below a TITLEBAR_HEIGHT strip, or the whole area when the
     * manifest hides the title bar; with no manifest the strip is still reserved. Coordinates are
     * local, so only the width and height of the arguments matter. It then recomputes the contrast
     * background, animated.
     */
    public void layoutWidgetContainer(int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        Rect container_rect = new Rect(0, WidgetLayoutChrome.TITLEBAR_HEIGHT, width, height);
        WidgetManifest m = getWidgetManifest();
        if (m != null && !m.showTitleBar) {
            container_rect.top = 0;
        }

        int widgetWidthMeasureSpec = MeasureSpec.makeMeasureSpec(container_rect.width(), MeasureSpec.EXACTLY);
        int widgetHeightMeasureSpec = MeasureSpec.makeMeasureSpec(container_rect.height(), MeasureSpec.EXACTLY);
        widgetContainer.measure(widgetWidthMeasureSpec, widgetHeightMeasureSpec);
        // An exception from the content's layout is printed and swallowed, so the contrast update
        // below still runs.
        try {
            widgetContainer.layout(
                    container_rect.left,
                    container_rect.top,
                    container_rect.right,
                    container_rect.bottom);
        } catch (Exception e) {
            e.printStackTrace();
        }

        handleContrastRatiosUpdated(true);
    }

    /**
     * Casts the context, so a widget created with any other context type throws ClassCastException
     * here.
     */
    protected ChameleonActivity getActivity() {
        return (ChameleonActivity) getContext();
    }

    //helper functions -- should be overriden in subclasses
    protected boolean getDefaultHasInitializedValue() {
        // Returning true makes initialize() a no-op until uninitialize or sleep resets the flag;
        // subclasses return false to initialize on load.
        return true;
    }

    protected void onInitialize() {
    }

    protected void onUnitialize() {
    }

    protected void onTop() {
    }

    protected void onScrollTo(int x, int y) {
    }

    protected void onWidgetUpdated() {
    }

    /**
     * By default a deleted widget asks the listener to remove it.
     */
    protected void onWidgetDeleted() {
        requestRemove();
    }

    /**
     * By default, being ready to load simply initializes the widget.
     */
    protected void onReadyToLoadWidgetContents() {
        initialize();
    }

    /**
     * Fades the content toward 30% alpha and drives the chrome's edit-mode progress over 300 ms,
     * or jumps to the end state when not animated. Cancelling first stops a running fade before
     * its values are replaced, so each animated start begins from 0.
     */
    protected void onLayoutModeStart(boolean animated) {
        editModeAnimator.cancel();
        if (animated) {
            editModeAnimator.setFloatValues(0, 1);
            editModeAnimator.start();
        } else {
            onAnimationUpdated(1);
        }
    }

    /**
     * The animator null checks let this run after onDestroy; in that case the end state is applied
     * directly.
     */
    protected void onLayoutModeComplete(boolean animated) {
        if (editModeAnimator != null) {
            editModeAnimator.cancel();
        }
        if (animated && editModeAnimator != null) {
            editModeAnimator.setFloatValues(1, 0);
            editModeAnimator.start();
        } else {
            onAnimationUpdated(0);
        }
    }

    /**
     * Tints the background toward a mix of black and the manifest colour and raises the alpha to
     * EDIT_MODE_BACKGROUND_ALPHA, both over 300 ms from the current values. Setting
     * is_editing_layout makes contrast updates leave the alpha alone meanwhile.
     */
    protected void onLayoutEditing() {
        is_editing_layout = true;
        if (getWidgetManifest() != null) {
            startBackgroundColor = currentBackgroundColor;
            targetBackgroundColor = ColourUtils.mixColors(Color.BLACK, getWidgetManifest().color, 20);
            backgroundColourAnimator.cancel();
            backgroundColourAnimator.setDuration(300);
            backgroundColourAnimator.start();

            backgroundAlphaAnimator.cancel();
            backgroundAlphaAnimator.setDuration(300);
            backgroundAlphaAnimator.setIntValues(currentBackgroundAlpha, EDIT_MODE_BACKGROUND_ALPHA);
            backgroundAlphaAnimator.start();

        }
    }

    /**
     * A positive duration is raised to at least 250 ms, while 0 or less applies the end state at
     * once: 100 becomes 250, 400 stays 400, and -1 becomes 0. Editing is cleared before the
     * contrast alpha is recomputed, and then the background heads back to black at that alpha.
     */
    protected void onLayoutEditingComplete(long duration) {
        long actual_duration = 0;
        if (duration > 0) {
            actual_duration = Math.max(duration, 250);
        }
        is_editing_layout = false;
        handleContrastRatiosUpdated(false);

        if (getWidgetManifest() != null) {

            startBackgroundColor = currentBackgroundColor;
            targetBackgroundColor = Color.BLACK;

            backgroundColourAnimator.cancel();
            backgroundAlphaAnimator.cancel();

            if (actual_duration > 0) {

                backgroundColourAnimator.setDuration(actual_duration);
                backgroundColourAnimator.start();

                backgroundAlphaAnimator.setDuration(actual_duration);
                backgroundAlphaAnimator.setIntValues(currentBackgroundAlpha, contrastBackgroundAlpha);
                backgroundAlphaAnimator.start();
            } else {

                currentBackgroundAlpha = contrastBackgroundAlpha;
                currentBackgroundColor = targetBackgroundColor;
                updateBackgroundColour();
            }
        }
    }

    protected void onRefreshWidget() {
    }

    protected void onConfigureWidget() {
    }

    protected void onExecuteCustomAction() {
    }

    protected void onExecuteTitleBarAction() {
    }

    protected void onClearMemory() {
    }

    protected void onClearView() {
    }

    /**
     * Asks the instance to delete its local storage folder before the widget leaves the dashboard.
     */
    protected void onPrepareRemoveFromDashboard() {
        WidgetInstance instance = getWidgetInstance();
        if (instance != null) {
            instance.deleteLocalStorageFolder(getContext(), "");
        }
    }

    /**
     * Runs once an instance is attached. It binds the chrome to this widget, zeroes the background
     * alpha when the manifest turns the contrast background off, and enlarges the spinner by 25%
     * when it sits in the title bar.
     */
    protected void onWidgetManifestReady() {
        WidgetManifest manifest = getWidgetManifest();
        if (manifest != null) {
            chromeContainer.setWidget(this);
            if (!manifest.showContrastBackground) {
                currentBackgroundAlpha = 0;
            }

            if (hasTitleBar()) {
                loadingIndicator.setScaleX(1.25f);
                loadingIndicator.setScaleY(1.25f);
            }
        }
    }

    /**
     * Tears everything down in one pass: removes children, hides the view, drops the listener and
     * params, cancels and strips every animator, unregisters from widget-info updates and cancels
     * the pending spinner callbacks. Afterwards, methods that use these fields without a null
     * check, such as darken or transitionIn, would throw NullPointerException. The base version
     * treats both values of remove_from_dashboard alike.
     */
    protected void onDestroy(boolean remove_from_dashboard) {
        removeAllViews();
        setVisibility(View.GONE);
        layoutParams = null;
        listener = null;

        if (chromeContainer != null) {
            chromeContainer.destroy();
            chromeContainer = null;
        }

        if (editModeAnimator != null) {
            editModeAnimator.cancel();
            editModeAnimator.removeAllListeners();
            editModeAnimator.removeAllUpdateListeners();
            editModeAnimator = null;
        }

        if (backgroundAlphaAnimator != null) {
            backgroundAlphaAnimator.cancel();
            backgroundAlphaAnimator.removeAllListeners();
            backgroundAlphaAnimator.removeAllUpdateListeners();
            backgroundAlphaAnimator = null;
        }

        if (backgroundColourAnimator != null) {
            backgroundColourAnimator.cancel();
            backgroundColourAnimator.removeAllListeners();
            backgroundColourAnimator.removeAllUpdateListeners();
            backgroundColourAnimator = null;
        }

        if (coverAlphaAnimator != null) {
            coverAlphaAnimator.cancel();
            coverAlphaAnimator.removeAllListeners();
            coverAlphaAnimator.removeAllUpdateListeners();
            coverAlphaAnimator = null;
        }

        if (transitionInOutAnimator != null) {
            transitionInOutAnimator.cancel();
            transitionInOutAnimator.removeAllListeners();
            transitionInOutAnimator.removeAllUpdateListeners();
            transitionInOutAnimator = null;
        }

        if (loadingIndicatorAnimator != null) {
            loadingIndicatorAnimator.cancel();
            loadingIndicatorAnimator.removeAllListeners();
            loadingIndicatorAnimator.removeAllUpdateListeners();
            loadingIndicatorAnimator = null;
        }

        if (widgetinstance != null) {
            if (widgetinstance.getWidgetInfo() != null) {
                widgetinstance.getWidgetInfo().removeWidgetUpdateListener(this);
            }
            widgetinstance = null;
        }

        // Callbacks are removed before the handler is dropped, so a pending timeout or visibility
        // check cannot run against the torn-down spinner.
        if (handler != null) {
            handler.removeCallbacks(loading_timeout_runnable);
            handler.removeCallbacks(loading_visibility_runnable);
            handler = null;
        }

        if (loadingIndicator != null) {
            loadingIndicator.clearAnimation();
            loadingIndicator = null;
        }

        initialize_with_data = null;
    }

    /**
     * The base pause and resume hooks only track is_started; subclasses extend them.
     */
    protected void onPause() {
        is_started = false;
    }

    protected void onResume(boolean from_activity) {
        is_started = true;
    }

    protected void onConnectionAvailableChanged(boolean value) {
    }

    protected void onSleep() {
    }

    protected void onApplyWidgetIntentResponse(String request_id, String json_data) {
    }

    protected void onLayoutInvalid() {
    }

    protected void onLayoutValid() {
    }

    protected void onLayoutUpdated() {
        dispatchOnLayoutUpdated();
    }

    public void onLayoutAndPosition() {
    }

    /**
     * Logs each touch and otherwise keeps the default frame behaviour.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Log.d(TAG, "onTouchEvent:" + this);
        return super.onTouchEvent(e);
    }

    /**
     * The base reports that nothing was cleaned up; checkAndCleanup returns this result.
     */
    protected boolean onCleanUp() {
        return false;
    }

    protected void onOrientationChanged(int orientation) {
    }

    /**
     * Scroll state is set by the dashboard and only reported back through dashboardIsScrolling.
     */
    public void dashboardScrollStarted() {
        dashboardisscrolling = true;
    }

    public void dashboardScrollEnded() {
        dashboardisscrolling = false;
    }

    public boolean dashboardIsScrolling() {
        return dashboardisscrolling;
    }

    public boolean hasInitialized() {
        return hasinitialized;
    }

    /**
     * The flag keeps initialization to once until uninitialize runs. The listener is told before
     * the subclass hook runs.
     */
    public void initialize() {
        if (!hasInitialized()) {
            hasinitialized = true;
            dispatchOnWidgetInitialized();
            onInitialize();
        }
    }

    public void uninitialize() {
        if (hasInitialized()) {
            hasinitialized = false;
            onUnitialize();
        }
    }

    //scroller functions
    public void top() {
        onTop();
    }

    @Override
    public void scrollTo(int x, int y) {
        onScrollTo(x, y);
    }

    public boolean checkAndCleanup() {
        return onCleanUp();
    }

    /**
     * A repeat of the same value is ignored. A new value is always stored, but subclasses hear
     * about it only after initialization.
     */
    public void setConnectionAvailable(boolean value) {
        if (value != net_connection_available) {
            net_connection_available = value;
            if (hasInitialized()) {
                onConnectionAvailableChanged(net_connection_available);
            }
        }
    }

    @Override
    public void widgetUpdated() {
        onWidgetUpdated();
    }

    @Override
    public void widgetDeleted() {
        onWidgetDeleted();
    }

    /**
     * Turning loading on calls loadWidgetContents, which still runs at most once; turning it off
     * only records the flag and does not unload anything.
     */
    public void setIsOkToLoad(boolean value) {
        if (value != isoktoload) {
            isoktoload = value;
            if (isoktoload) {
                loadWidgetContents();
            }
        }
    }

    /**
     * Runs the load at most once until sleep resets widgetcontents_load_ran, and it calls the hook
     * only when an instance is attached.
     */
    protected void loadWidgetContents() {
        if (!widgetcontents_load_ran) {
            widgetcontents_load_ran = true;
            if (widgetinstance != null) {
                onReadyToLoadWidgetContents();
            }
        }
    }

    //layout mode stuff
    public void layoutModeStart(boolean animated) {
        // Entering layout mode twice is ignored. The chrome switches first, then the content fade
        // runs through onLayoutModeStart.
        if (!layout_mode) {
            layout_mode = true;


            chromeContainer.onLayoutModeStart();
            onLayoutModeStart(animated);
        }
    }

    public void layoutModeComplete(boolean animated) {
        // The chrome null check lets this run after onDestroy.
        if (layout_mode) {
            layout_mode = false;
            if (chromeContainer != null) {
                chromeContainer.onLayoutModeComplete();
            }
            onLayoutModeComplete(animated);


        }
    }

    public void layoutEditing() {
        onLayoutEditing();
    }

    public void layoutEditingComplete(long animation_duration) {
        onLayoutEditingComplete(animation_duration);
    }

    public void refreshWidget() {
        onRefreshWidget();
    }

    public void configureWidget() {
        onConfigureWidget();
    }

    public void executeCustomAction() {
        onExecuteCustomAction();
    }

    public void executeTitleBarAction() {
        onExecuteTitleBarAction();
    }

    /**
     * Removal is only requested here; the listener decides what happens next.
     */
    public void requestRemove() {
        dispatchOnRequestRemove();
    }

    public void setActionButtonSize(int width, int height) {
    }

    @Override
    public void clearMemory() {
        onClearMemory();
    }

    public void clearView() {
        onClearView();
    }

    public void prepareRemoveFromDashboard() {
        onPrepareRemoveFromDashboard();
    }

    public void destroy() {
        onDestroy(false);
    }

    public void destroy(boolean remove_from_dashboard) {
        onDestroy(remove_from_dashboard);
    }

    /**
     * While the spinner blocks pauses, the request is remembered and unblockPause replays it.
     * Otherwise onPause runs only on a resumed-to-paused change, so repeated calls are ignored.
     */
    public void pause() {
        if (isBlockingPause()) {
            pending_pause_on_inblock = true;
        } else if (isresumed == true) {
            isresumed = false;
            onPause();
        }
    }

    public void resume(boolean from_activity) {
        // Mirrors pause: onResume runs only on a paused-to-resumed change.
        if (isresumed == false) {
            Log.d(TAG, "ChameleonHTMLWidgetLayout.onInitialize: resume");
            isresumed = true;
            onResume(from_activity);
        }
    }

    public boolean isResumed() {
        return isresumed;
    }

    /**
     * Resets the load flag and the started state and uninitializes, so a later loadWidgetContents
     * can load and initialize again.
     */
    public void sleep() {
        widgetcontents_load_ran = false;
        is_started = false;
        uninitialize();

        onSleep();
    }

    public void setIsStarted(boolean val) {
        is_started = val;
    }

    /**
     * Needs a non-null instance with widget info, since both are dereferenced. The params come
     * from the instance's stored layout before onWidgetManifestReady reads the manifest, and
     * loading comes last so the hooks see a widget that is already set up. Setting the params also
     * tells the listener the layout was updated.
     */
    public void setWidgetInstance(WidgetInstance instance) {
        widgetinstance = instance;
        widgetinstance.getWidgetInfo().addWidgetUpdateListener(this);

        setGridLayoutParams(new GarvivexGridLayout.LayoutParams(widgetinstance.getLayout()));
        onWidgetManifestReady();

        if (isOkToLoad()) {
            loadWidgetContents();
        }
    }


    public void setContrastRatios(ContrastRatioResult[][] result) {
        // The single-argument form animates the alpha change.
        setContrastRatios(result, true);
    }

    public void setContrastRatios(ContrastRatioResult[][] result, boolean animated) {
        currentContrastRatios = result;
        handleContrastRatiosUpdated(animated);
    }

    //getters
    public WidgetLayoutChrome getChrome() {
        return chromeContainer;
    }

    public GarvivexGridLayout.LayoutParams getGridLayoutParams() {
        return layoutParams;
    }

    //setters
    public void setGridLayoutParams(GarvivexGridLayout.LayoutParams value) {
        setGridLayoutParams(value, true);
    }

    /**
     * Always overwrites the params' orientation with the activity's current orientation, so value
     * must not be null.
     */
    public void setGridLayoutParams(GarvivexGridLayout.LayoutParams value, boolean do_layout) {
        layoutParams = value;
        layoutParams.setOrientation(ChameleonActivity.ORIENTATION);
        if (do_layout) {
            onLayoutUpdated();
        }
    }

    /**
     * Darkens the cover to alpha 200 over the chrome, at once for a zero duration or animated from
     * its current alpha otherwise.
     */
    public void darken(long duration) {
        if (duration == 0) {
            coverAlphaAnimator.cancel();
            currentCoverBackgroundAlpha = 200;
            updateCoverAlpha();
        } else {
            coverAlphaAnimator.cancel();
            coverAlphaAnimator.setDuration(duration);
            coverAlphaAnimator.setIntValues(currentCoverBackgroundAlpha, 200);
            coverAlphaAnimator.start();
        }
    }

    /**
     * Unlike darken, this tolerates a destroyed animator: a zero duration still clears the cover,
     * and a non-zero one does nothing.
     */
    public void lighten(long duration) {
        if (duration == 0) {
            if (coverAlphaAnimator != null) {
                coverAlphaAnimator.cancel();
            }
            currentCoverBackgroundAlpha = 0;
            updateCoverAlpha();
        } else if (coverAlphaAnimator != null) {
            coverAlphaAnimator.cancel();
            coverAlphaAnimator.setDuration(duration);
            coverAlphaAnimator.setIntValues(currentCoverBackgroundAlpha, 0);
            coverAlphaAnimator.start();
        }
    }

    public boolean getConnectionAvailable() {
        return net_connection_available;
    }

    public WidgetInstance getWidgetInstance() {
        return widgetinstance;
    }

    public boolean isOkToLoad() {
        return isoktoload;
    }

    public WidgetManifest getWidgetManifest() {
        WidgetManifest r = null;
        if (getWidgetInstance() != null) {
            r = getWidgetInstance().getWidgetManifest();
        }
        return r;
    }

    /**
     * False when there is no instance or no manifest.
     */
    public boolean hasTitleBar() {
        return (getWidgetManifest() != null && getWidgetManifest().showTitleBar);
    }

    public WidgetInfo getWidgetInfo() {
        WidgetInfo r = null;
        if (widgetinstance != null) {
            r = widgetinstance.getWidgetInfo();
        }
        return r;
    }

    public void updateForSave() {
        updateWidgetInstanceToCurrentState();
    }

    public boolean isInLayoutMode() {
        return layout_mode;
    }

    /**
     * The params always take the new orientation, but the subclass hook fires only when it differs
     * from the last one seen.
     */
    public void orientationChange(int orientation) {
        layoutParams.setOrientation(orientation);
        if (currentOrientation != orientation) {
            currentOrientation = orientation;
            onOrientationChanged(currentOrientation);
        }
    }

    public boolean conflictsWith(WidgetLayout widget) {
        GarvivexGridLayout.LayoutParams w_lp = widget.getGridLayoutParams();

        return (conflictsWith(w_lp));
    }

    /**
     * Tests each cell of lp's rectangle against this widget's cells. For example, lp at column 2,
     * row 1, two by two tests (2,1), (3,1), (2,2) and (3,2). A width or height of zero or less
     * tests no cells and gives false, and pages are not compared.
     */
    public boolean conflictsWith(GarvivexGridLayout.LayoutParams lp) {
        int x = lp.column;
        int y = lp.row;
        int w = lp.width;
        int h = lp.height;

        for (int ix = 0; ix < w; ix++) {
            for (int iy = 0; iy < h; iy++) {
                Point current_point = new Point(x + ix, y + iy);
                if (hasLocation(current_point)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The ranges are inclusive: a widget at column 2 with width 3 covers columns 2 to 4. The
     * result is false while no params are set.
     */
    public boolean hasLocation(Point location) {
        int px = location.x;
        int py = location.y;

        GarvivexGridLayout.LayoutParams lp = layoutParams;
        return (
                lp != null &&
                        px >= lp.column &&
                        px <= lp.column + lp.width - 1 &&
                        py >= lp.row &&
                        py <= lp.row + lp.height - 1);
    }

    /**
     * Pixel rectangle built from the view's position (getX and getY include translation) and the
     * View layout params' width and height, not the grid cell counts.
     */
    public Rect getLayoutRect() {
        Rect r = new Rect();
        r.left = Math.round(getX());
        r.top = Math.round(getY());
        r.right = r.left + getLayoutParams().width;
        r.bottom = r.top + getLayoutParams().height;
        return r;
    }

    //title
    public void setTitle(String value) {
        // The chrome displays the title; the stored copy backs getTitle.
        title = value;
        chromeContainer.setTitle(value);
    }

    public String getTitle() {
        return title;
    }

    //dashboard/view stuff
    public Rect getInvalidateRect() {
        // The whole view in local coordinates.
        return new Rect(0, 0, getWidth(), getHeight());
    }

    /**
     * Uses the listener when it is the dashboard layout; otherwise walks up the parent chain
     * starting at this view. Returns null when neither finds one.
     */
    public DashboardLayout getDashboardLayout() {
        DashboardLayout r = null;
        if (listener != null && listener instanceof DashboardLayout) {
            r = (DashboardLayout) listener;
        } else {
            ViewParent parent = this;
            while (parent != null) {
                if (parent instanceof DashboardLayout) {
                    r = (DashboardLayout) parent;
                    break;
                }
                parent = parent.getParent();
            }
        }
        return r;
    }

    /**
     * Walks up the parents. The first page ancestor wins, but reaching a dashboard layout first
     * returns that layout's current page instead.
     */
    public DashboardPage getDashboardPage() {
        DashboardPage r = null;
        ViewParent parent = this;
        while (parent != null) {
            if (parent instanceof DashboardPage) {
                r = (DashboardPage) parent;
                break;
            } else if (parent instanceof DashboardLayout) {
                DashboardLayout dashboardLayout = (DashboardLayout) parent;
                r = dashboardLayout.getCurrentPage();
                break;
            }
            parent = parent.getParent();
        }
        return r;
    }

    /**
     * Nearest ancestor of the root-view type, or null when the widget is not attached under one.
     */
    public ChameleonRootView getAppWrapper() {
        ChameleonRootView r = null;
        ViewParent parent = this;
        while (parent != null) {
            if (parent instanceof ChameleonRootView) {
                r = (ChameleonRootView) parent;
                break;
            }
            parent = parent.getParent();
        }
        return r;
    }

    /**
     * Always returns true after handing the response to the subclass hook.
     */
    public boolean applyWidgetIntentResponse(String request_id, String json_data) {
        boolean r = true;
        onApplyWidgetIntentResponse(request_id, json_data);
        return r;
    }


    /**
     * Posted by showLoading when a timeout is given. It hides the spinner if it is still showing,
     * and does nothing otherwise, because showLoading ignores an unchanged state.
     */
    private Runnable loading_timeout_runnable = new Runnable() {

        @Override
        public void run() {
            //only a problem if we are still loading when this timeout runs
            showLoading(false);
        }
    };

    public void showLoading(boolean show) {
        showLoading(show, 0);
    }

    /**
     * Makes the spinner invisible after a fade-out, but only if it is still faded out and visible,
     * so a show that started in between is not undone.
     */
    private Runnable loading_visibility_runnable = new Runnable() {
        @Override
        public void run() {
            if (loadingIndicator != null && loadingIndicator.getAlpha() == 0 && loadingIndicator.getVisibility() == VISIBLE) {
                loadingIndicator.setVisibility(INVISIBLE);
            }
        }
    };

    /**
     * Does nothing when the state is unchanged, and showing blocks pauses until the spinner is
     * hidden. An earlier timeout is cancelled and a new one posted when timeout_milliseconds > 0,
     * so showLoading(true, 5000) hides the spinner after 5 s. With no handler (after destroy),
     * only the flag and the pause block change.
     */
    public void showLoading(boolean show, int timeout_milliseconds) {

        if (showing_loading != show) {
            showing_loading = show;

            if (showing_loading) {
                blockPause();
            } else {
                unblockPause();
            }

            if (handler != null) {
                handler.removeCallbacks(loading_timeout_runnable);
                if (timeout_milliseconds > 0) {
                    handler.postDelayed(loading_timeout_runnable, timeout_milliseconds);
                }

                if (show) {
                    if (loadingIndicator != null) {
                        loadingIndicator.setVisibility(VISIBLE);
                    }
                    // Cancels a pending hide from an earlier fade-out, so it cannot act on the
                    // newly shown spinner.
                    handler.removeCallbacks(loading_visibility_runnable);

                    if (hasTitleBar() && chromeContainer != null) {

                        chromeContainer.hideIcon(loadingIndicatorAnimator.getDuration());
                    }
                }
                try {
                    if (loadingIndicatorAnimator != null) {
                        if (loadingIndicatorAnimator.isRunning()) {
                            loadingIndicatorAnimator.cancel();
                        }
                        // Only the end value is given, so the ObjectAnimator starts the fade from
                        // the spinner's current alpha.
                        loadingIndicatorAnimator.setFloatValues(show ? 1 : 0);
                        loadingIndicatorAnimator.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (!show) {
                    // Visibility is turned off 100 ms after the 300 ms fade, that is 400 ms later,
                    // and the chrome icon fades back in over the same 300 ms.
                    handler.postDelayed(loading_visibility_runnable, loadingIndicatorAnimator.getDuration() + 100);
                    if (hasTitleBar() && chromeContainer != null) {

                        chromeContainer.showIcon(loadingIndicatorAnimator.getDuration());
                    }
                }
            }
        }
    }


    /**
     * Scales from 1 up to TRANSITION_OUT_SCALE with a strong accelerating curve over 500 to under
     * 650 ms. It returns the chosen duration so callers can wait for it; the update listener hides
     * the view on the final frame.
     */
    public long transitionOut() {
        long duration = TRANSITION_OUT_DURATION + (long) (Math.random() * TRANSITION_OUT_THRESHOLD);
        transitionInOutAnimator.cancel();
        transitionInOutAnimator.setInterpolator(new AccelerateInterpolator(3));
        transitionInOutAnimator.setFloatValues(1, TRANSITION_OUT_SCALE);
        transitionInOutAnimator.setDuration(duration);
        transitionInOutAnimator.start();

        return duration;
    }

    /**
     * Starts at TRANSITION_OUT_SCALE and settles to 1 over 750 ms. The update listener makes the
     * view visible on the first frame.
     */
    public long transitionIn() {
        long duration = TRANSITION_IN_DURATION;
        transitionInOutAnimator.cancel();
        transitionInOutAnimator.setInterpolator(new DecelerateInterpolator(2));
        transitionInOutAnimator.setFloatValues(TRANSITION_OUT_SCALE, 1);
        transitionInOutAnimator.setDuration(duration);
        transitionInOutAnimator.start();

        return duration;
    }

    /**
     * Moves the pivot back to the widget's centre, for example 150, 100 for a 300 by 200 rect.
     * onLayout sets the page-based pivot again on the next layout.
     */
    public void resetPivotPoints() {
        DashboardPage page = getDashboardPage();
        if (page != null) {
            Rect widgetRect = page.getWidgetLayoutRect(this);
            float center_x = widgetRect.width() * 0.5f;
            float center_y = widgetRect.height() * 0.5f;
            setPivotX(center_x);
            setPivotY(center_y);
        }
    }

    /**
     * Applies the same scale on both axes. Visibility changes only when the value equals
     * TRANSITION_OUT_SCALE: at fraction 0, the start of transitionIn, the view becomes visible,
     * and at fraction 1, the end of transitionOut, it becomes invisible.
     */
    private ValueAnimator.AnimatorUpdateListener transitionInOutAnimationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            setScaleX(value);
            setScaleY(value);

            if (value == TRANSITION_OUT_SCALE) {
                if (animation.getAnimatedFraction() == 0) {
                    setVisibility(View.VISIBLE);
                } else if (animation.getAnimatedFraction() == 1) {
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * a is edit-mode progress from 0 to 1. Content alpha falls linearly from 1 to 0.3, so a = 0.5
     * gives 0.65, and the chrome receives the same progress.
     */
    private void onAnimationUpdated(float a) {

        float targetWidgetAlpha = 1f - (a * 0.7f); //1.0 - 0.3
        if (widgetContainer != null) {
            widgetContainer.setAlpha(targetWidgetAlpha);
        }

        if (chromeContainer != null) {
            chromeContainer.onAnimationUpdate(a);
        }
    }


    private ValueAnimator.AnimatorUpdateListener editModeAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            float a = (float) animation.getAnimatedValue();

            onAnimationUpdated(a);
        }
    };


    private ValueAnimator.AnimatorUpdateListener backgroundColourAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            float value = (float) animation.getAnimatedValue();

            // Only the colour changes here; the alpha comes separately from
            // currentBackgroundAlpha, so both animators can run at once.
            currentBackgroundColor = ColourUtils.interpolateColour(startBackgroundColor, targetBackgroundColor, value);

            updateBackgroundColour();
        }
    };

    private ValueAnimator.AnimatorUpdateListener backgroundAlphaAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            int value = (int) animation.getAnimatedValue();
            currentBackgroundAlpha = value;

            updateBackgroundColour();
        }
    };

    private ValueAnimator.AnimatorUpdateListener coverAlphaAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int value = (int) animation.getAnimatedValue();
            currentCoverBackgroundAlpha = value;

            updateCoverAlpha();
        }
    };

    /**
     * The base never intercepts touches for editing.
     */
    public boolean interceptTouchToEdit(Point touchpoint) {
        return false;
    }

    /**
     * Hit test against a circle around the more button. Its centre is two horizontal paddings in
     * from the right edge and half the title bar height below the top. The radius is 30 dip times
     * the display density, for example 90 px at density 3. Event coordinates are compared with
     * getLayoutRect, so they must be in the parent's space.
     */
    public boolean didTouchMoreButton(MotionEvent event) {
        boolean r = false;

        if (hasTitleBar() || isInLayoutMode()) {
            PointF moreButtonCenter = new PointF();
            Rect lr = getLayoutRect();
            if (lr != null && chromeContainer != null) {
                moreButtonCenter.x = lr.right - chromeContainer.getTitleBarHorizontalPadding() * 2;
                moreButtonCenter.y = lr.top + WidgetLayoutChrome.TITLEBAR_HEIGHT * 0.5f;

                float distance = (float) Math.sqrt(Math.pow(moreButtonCenter.x - event.getX(), 2) + Math.pow(moreButtonCenter.y - event.getY(), 2));
                r = distance < MORE_BUTTON_TOUCH_DISTANCE_THRESHOLD_DIP * getResources().getDisplayMetrics().density;
            }
        }

        return r;
    }

    /**
     * The icon area spans the title bar height from the left edge. Its width is two paddings plus
     * the icon plus the title text, so padding 10, icon 40 and text 100 give 160 px.
     */
    public boolean didTouchIcon(MotionEvent event) {
        boolean r = false;

        if (hasTitleBar() || isInLayoutMode()) {
            Rect titleBarRect = getLayoutRect();
            titleBarRect.bottom = titleBarRect.top + WidgetLayoutChrome.TITLEBAR_HEIGHT;
            titleBarRect.right = titleBarRect.left + chromeContainer.getTitleBarHorizontalPadding() * 2 + chromeContainer.getTitleBarIconSize() + (int) chromeContainer.getTitleBarTextWidth();
            if (titleBarRect.contains((int) event.getX(), (int) event.getY())) {
                r = true;
            }
        }
        return r;
    }

    /**
     * Runs only when the contrast background is allowed or there is no manifest, the ratios and
     * params exist, and the widget's cell rectangle fits the grid; the column check uses row 0's
     * length. The target is the mean suggested alpha over the non-null cells, scaled to 0 to 255:
     * suggestions of 0.2 and 0.4 average 0.3, which gives 77.
     */
    protected void handleContrastRatiosUpdated(boolean animated) {

        if ((getWidgetManifest() == null || getWidgetManifest().showContrastBackground)
                && currentContrastRatios != null
                && layoutParams != null
                && layoutParams.row >= 0
                && layoutParams.column >= 0
                && layoutParams.height > 0
                && layoutParams.width > 0
                && currentContrastRatios.length >= layoutParams.row + layoutParams.height
                && currentContrastRatios[0].length >= layoutParams.column + layoutParams.width) {

            ArrayList<ContrastRatioResult> contrastRatios = new ArrayList<>();
            ContrastRatioResult gridContrastRatio;

            for (int row = layoutParams.row; row < layoutParams.row + layoutParams.height; row++) {
                for (int column = layoutParams.column; column < layoutParams.column + layoutParams.width; column++) {
                    gridContrastRatio = currentContrastRatios[row][column];
                    if (gridContrastRatio != null) {
                        contrastRatios.add(gridContrastRatio);
                    }
                }
            }

            float targetBackgroundAlphaFloat = 0;
            for (ContrastRatioResult r : contrastRatios) {
                if (r != null) {
                    targetBackgroundAlphaFloat += r.getSuggestedBackgroundAlpha();
                }
            }

            targetBackgroundAlphaFloat /= contrastRatios.size();


            // While editing, the contrast alpha is left unchanged so the edit tint stays;
            // onLayoutEditingComplete recomputes it afterwards.
            if (!is_editing_layout) {
                int newContrastBackgroundAlpha = Math.round(255 * targetBackgroundAlphaFloat);
                if (newContrastBackgroundAlpha != contrastBackgroundAlpha) {
                    contrastBackgroundAlpha = newContrastBackgroundAlpha;

                    if (animated) {
                        int alphaDifference = Math.abs(currentBackgroundAlpha - contrastBackgroundAlpha);
                        // Example: moving from 50 to 200 is 150 points, and 150 * 1000 / 125 gives
                        // 1200 ms. The duration is zero only when the current alpha already equals
                        // the target, and then no animation starts.
                        long duration = (long) ((float) (alphaDifference * 1000) / (float) ALPHA_PER_SECOND); //1 second for every ALPHA_PER_SECOND alpha points change
                        if (duration > 0) {
                            backgroundAlphaAnimator.cancel();
                            backgroundAlphaAnimator.setIntValues(currentBackgroundAlpha, contrastBackgroundAlpha);
                            backgroundAlphaAnimator.setDuration(duration);
                            backgroundAlphaAnimator.start();
                        }
                    } else {
                        currentBackgroundAlpha = contrastBackgroundAlpha;
                        updateBackgroundColour();
                    }

                    Log.d("CONTRAST", "[" + layoutParams.column + ", " + layoutParams.row + "] Animating (" + animated + ") from : " + currentBackgroundAlpha + " to " + contrastBackgroundAlpha);
                }
            }
        }
    }

    /**
     * Keeps the RGB of currentBackgroundColor and replaces its alpha with currentBackgroundAlpha.
     */
    private void updateBackgroundColour() {
        int red = Color.red(currentBackgroundColor);
        int green = Color.green(currentBackgroundColor);
        int blue = Color.blue(currentBackgroundColor);
        int colour = Color.argb(currentBackgroundAlpha, red, green, blue);

        setBackgroundColor(colour);
    }

    /**
     * The cover is plain black over the chrome's area, with only its alpha varying.
     */
    private void updateCoverAlpha() {
        if (chromeContainer != null) {
            chromeContainer.setBackgroundColor(Color.argb(currentCoverBackgroundAlpha, 0, 0, 0));
        }
    }

    /**
     * On the first call, which needs a manifest, the buttons are built in order: refresh (id 1)
     * and configure (id 2) when the manifest allows them, then layout (3) and remove (4). Each
     * later call removes the layout button in layout mode or reinserts it at index 1 otherwise,
     * and returns the same cached list.
     */
    public ArrayList<WidgetLayoutMenuButton> getWidgetMenuButtons() {

        if (buttons == null) {
            buttons = new ArrayList<>();

            if (getWidgetManifest().allowRefresh) {
                refreshButton = createMenuButton(Resources.getString(R.string.widget_refresh), R.drawable.widget_menu_button_refresh, 1);
            }
            if (getWidgetManifest().allowConfigure) {
                configureButton = createMenuButton(Resources.getString(R.string.widget_configure), R.drawable.widget_menu_button_configure, 2);
            }
            layoutButton = createMenuButton(Resources.getString(R.string.widget_layout), R.drawable.widget_menu_button_layout, 3);
            removeButton = createMenuButton(Resources.getString(R.string.widget_remove), R.drawable.widget_menu_button_remove, 4);
        }
        if (isInLayoutMode() && buttons.contains(layoutButton)) {
            buttons.remove(layoutButton);
        } else if (!isInLayoutMode() && !buttons.contains(layoutButton)) {
            buttons.add(1, layoutButton);
        }

        return buttons;
    }

    /**
     * Styles the button from the chrome's title bar metrics and appends it to buttons, which must
     * already exist. The id is the value onWidgetButtonSelected switches on.
     */
    protected WidgetLayoutMenuButton createMenuButton(String text, Object icon, int id) {
        WidgetLayoutMenuButton button = new WidgetLayoutMenuButton(getContext(), text, icon);
        button.setId(id);
        button.setHorizontalPadding(chromeContainer.getTitleBarHorizontalPadding());
        button.setIconSize(chromeContainer.getTitleBarIconSize());
        button.setTextSize(chromeContainer.getTitleBarTextSize());
        buttons.add(button);

        return button;
    }

    /**
     * Maps button ids to actions: 1 refreshes, 2 configures, 4 requests removal and 5 runs the
     * custom action; any other id is ignored.
     */
    public void onWidgetButtonSelected(WidgetLayoutMenuButton button) {
        if (button != null) {
            switch (button.getId()) {
                case 1:
                    refreshWidget();
                    break;
                case 2:
                    configureWidget();
                    break;
                case 4:
                    requestRemove();
                    break;
                case 5:
                    executeCustomAction();
                    break;
            }
        }
    }

    /**
     * The data is stored before the hook runs, so getInitializeWith returns it during and after
     * the hook; onDestroy clears it.
     */
    public void initializeWith(Object data) {
        initialize_with_data = data;
        onInitializeWith(initialize_with_data);
    }

    protected void onInitializeWith(Object data) {
    }

    public Object getInitializeWith() {
        return initialize_with_data;
    }

    public void clearAllTouchStates() {
    }

    private int getRightSideTrimAmount() {
        int numColumns = DashboardLayout.getNumColumnsRows().x;
        return layoutParams.column + layoutParams.width < numColumns ? 1 : 0;
    }

}
