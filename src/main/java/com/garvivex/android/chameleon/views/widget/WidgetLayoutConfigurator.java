/*
 * Lets the user lift, drag and resize widgets on a grid dashboard by touch, as an overlay layered
 * over the current page. A press on a widget either starts editing at once, when it lands on the
 * bottom-right resize grabber, or after a 200 ms hold. From then on, move events drive the lifted
 * widget while a drop-target indicator animates to the nearest free grid slot or the snapped size.
 * Holding near a side edge pages the dashboard through a chain of delayed runnables. On release
 * the widget animates back to its slot, input is disabled meanwhile, and a delayed runnable drops
 * the widget onto its page and clears the shared editing state (widgetBeingEdited,
 * dropTargetLayoutParams and the flags), with a Listener told of each step.
 */
package com.garvivex.android.chameleon.views.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.dashboards.DashboardPage;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetManifest;
import com.garvivex.android.layouts.GarvivexGridLayout;

import java.util.ArrayList;

/**
 * FrameLayout that temporarily holds the widget being edited; touches reach its own onTouchEvent
 * and it reports editing, page flipping and touch blocking through its Listener.
 */
public class WidgetLayoutConfigurator extends FrameLayout {
  public static final String TAG = "WidgetLayoutConfigurationView.ChameleonHTMLWidgetWebView";

  /**
   * Milliseconds the finger must stay in an edge strip before the first page slide; each later
   * slide waits this long again after the indicator reappears.
   */
  public static final long SLIDE_PAGE_DELAY = 800;
  /**
   * Milliseconds after a slide before the edge indicator is shown again and a new slide countdown
   * begins.
   */
  public static final long SLIDE_PAGE_AGAIN_DELAY = 1000;
  public static final int WIDGET_RELAYOUT_GRID_OFFSET_DIP = 10;
  public static final int SWITCH_PAGE_WIDTH_DIP = 50;
  /**
   * Pixel values read by findBestFitLayoutForWidget and updatePageFlipperIndicators; static and
   * non-final, so one value is shared by every instance.
   */
  public static int WIDGET_RELAYOUT_GRID_OFFSET;
  public static int SWITCH_PAGE_WIDTH;

  /**
   * Created in init and used for the hold-to-edit, page-slide and post-animation runnables;
   * destroy clears its queue and drops it.
   */
  protected Handler handler;

  /**
   * Callbacks to the host: editing start and end, touch blocking while the widget settles, edge
   * indicator display, page sliding and whether the host should intercept touches.
   */
  public interface Listener {
    public void onWidgetLayoutEditingStart(WidgetLayout widgetBeingEdited);
    public void onWidgetLayoutEditingComplete(WidgetLayout widgetBeingEdited);
    public void onShowWidgetLayoutMenu(WidgetLayout widgetBeingEdited);
    public void onBlockTouch(boolean block);
    public void onUpdatePageFlipperIndicator(boolean isLeft, boolean show);
    public void onSlideToPreviousPage();
    public void onSlideToNextPage();
    public void onInterceptTouchEvents(boolean intercept);
  }

  protected Listener listener;

  public void setListener(Listener value) { listener = value; }

  /**
   * Each dispatch helper does nothing when no listener is set.
   */
  protected void dispatchOnWidgetLayoutEditingStart(WidgetLayout w) { if (listener != null) { listener.onWidgetLayoutEditingStart(w); } }
  protected void dispatchOnWidgetLayoutEditingComplete(WidgetLayout w) { if (listener != null) { listener.onWidgetLayoutEditingComplete(w); }  }
  protected void dispatchOnShowWidgetLayoutMenu(WidgetLayout w) { if (listener != null) { listener.onShowWidgetLayoutMenu(w); } }
  protected void dispatchOnBlockTouch(boolean value) { if (listener != null) { listener.onBlockTouch(value); } }
  protected void dispatchOnUpdatePageFlipperIndicator(boolean isLeft, boolean show) { if (listener != null) { listener.onUpdatePageFlipperIndicator(isLeft, show); } }
  protected void dispatchOnSlideToPreviousPage() { if (listener != null)  { listener.onSlideToPreviousPage(); } }
  protected void dispatchOnSlideToNextPage() { if (listener != null) { listener.onSlideToNextPage(); } }
  protected void dispatchOnInterceptTouchEvents(boolean value) { if (listener != null) { listener.onInterceptTouchEvents(value); } }


  protected DashboardLayout dashboard;
  /**
   * Shared with the dashboard, which supplies it in the constructor; moved, faded and resized by
   * the three indicator animators.
   */
  protected WidgetLayoutDropTargetView dropTargetIndicatorView;
  protected ObjectAnimator moveDropTargetIndicatorAnimator;
  protected ObjectAnimator fadeDropTargetIndicatorAnimator;
  /**
   * In MOVE mode the widget's top-left minus the finger position; in RESIZE mode the widget's
   * bottom-right minus the finger, so the finger keeps holding the same spot while dragging.
   */
  protected PointF dragOffset;
  /**
   * Start, target and current pixel rects for the indicator resize animation; current is seeded by
   * onLayoutEditingStart and advanced by the update listener.
   */
  protected Rect startDropTargetRect;
  protected Rect targetDropTargetRect;
  protected Rect currentDropTargetRect;

  /**
   * Same triple for the widget's settle animation after a resize; start and target are filled by
   * onLayoutEditingComplete.
   */
  protected Rect startWidgetRect;
  protected Rect targetWidgetRect;
  protected Rect currentWidgetRect;

  protected ValueAnimator resizeDropTargetIndicatorAnimator;
  /**
   * Grid slot last chosen by updateIndicatorToBestFitPosition and handed to
   * onLayoutEditingComplete on release; null until a fit is found and after reset.
   */
  protected GarvivexGridLayout.LayoutParams dropTargetLayoutParams;

  protected ValueAnimator resizeWidgetAnimator;

  /**
   * Set on ACTION_DOWN over a widget; while it is non-null onTouchEvent consumes events, and reset
   * sets it back to null.
   */
  protected WidgetLayout widgetBeingEdited = null;

  /**
   * Time of the first press, used to tell the widget how long a quick tap was held.
   */
  protected long firstPointerInitialTouchTime = 0;
  protected long secondPointerInitialTouchTime = 0;

  /**
   * True only when editing began on the resize grabber; RESIZE move events are ignored otherwise.
   */
  protected boolean usingWidgetResizer = false;
  /**
   * True from onLayoutEditingStart until reset.
   */
  protected boolean editingLayout = false;
  protected boolean isInWidgetEditMode = false;
  /**
   * False while a widget is settling after release, so onTouchEvent ignores touches until reset.
   */
  protected boolean enabled = true;

  protected boolean touchingLeftEdge = false;
  protected boolean touchingRightEdge = false;
  /**
   * Set by the dashboard scroll callbacks; best-fit searches are skipped while it is true.
   */
  protected boolean dashboardIsScrolling = false;
  /**
   * Records a release that came during a scroll, so completion waits for
   * onDashboardScrollPositionFinal.
   */
  protected boolean releasedWhileScrolling = false;
  /**
   * True between ACTION_DOWN and the hold runnable firing; a release in that window is treated as
   * a tap, not a drop.
   */
  protected boolean waitingForHoldToEdit = false;

  /**
   * Used by the no-argument createWidget; null means that call creates nothing.
   */
  protected WidgetInfo defaultCatalogueWidgetInfo = null;

  /**
   * Captured on ACTION_DOWN and read by onLayoutEditingStart to choose between resize and move and
   * to compute dragOffset.
   */
  protected PointF firstPointerInitialTouchPoint;
  protected PointF secondPointerInitialTouchPoint;

  /**
   * The dashboard must already supply its indicator view, because init binds the animators to it.
   */
  public WidgetLayoutConfigurator(Context context, DashboardLayout dashboard_layout) {
    super(context);

    dashboard = dashboard_layout;
    dropTargetIndicatorView = dashboard_layout.getDropTargetIndicator();

    init();
  }

  /**
   * Builds the rects, handler and four animators once; the animators are reused by cancelling and
   * restarting rather than being recreated.
   */
  protected void init() {
    dragOffset = new PointF();

    startDropTargetRect = new Rect();
    targetDropTargetRect = new Rect();
    currentDropTargetRect = new Rect();

    startWidgetRect = new Rect();
    targetWidgetRect = new Rect();
    currentWidgetRect = new Rect();

    handler = new Handler();

    // Has no property values yet; moveIndicator supplies x and y holders before each start.
    moveDropTargetIndicatorAnimator = new ObjectAnimator();
    moveDropTargetIndicatorAnimator.setTarget(dropTargetIndicatorView);
    moveDropTargetIndicatorAnimator.setInterpolator(new LinearInterpolator());

    // Animates only alpha; the end value is set per use, 1 when editing starts and 0 when it
    // completes.
    fadeDropTargetIndicatorAnimator = new ObjectAnimator();
    fadeDropTargetIndicatorAnimator.setTarget(dropTargetIndicatorView);
    fadeDropTargetIndicatorAnimator.setPropertyName("alpha");
    fadeDropTargetIndicatorAnimator.setInterpolator(new DecelerateInterpolator());

    // Runs a fraction from 0 to 1 and moves each edge of the current rect toward the target, e.g.
    // start left 100, target left 200, fraction 0.25 gives left 125.
    resizeDropTargetIndicatorAnimator = new ValueAnimator();
    resizeDropTargetIndicatorAnimator.setInterpolator(new LinearInterpolator());
    resizeDropTargetIndicatorAnimator.setFloatValues(0, 1);
    resizeDropTargetIndicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator animation) {
        float fraction = (Float) (animation.getAnimatedValue());

        currentDropTargetRect.left = interpolateAsFloat(startDropTargetRect.left, targetDropTargetRect.left, fraction);
        currentDropTargetRect.top = interpolateAsFloat(startDropTargetRect.top, targetDropTargetRect.top, fraction);
        currentDropTargetRect.right = interpolateAsFloat(startDropTargetRect.right, targetDropTargetRect.right, fraction);
        currentDropTargetRect.bottom = interpolateAsFloat(startDropTargetRect.bottom, targetDropTargetRect.bottom, fraction);

        // The indicator is placed by translation and laid out at the origin with the new size, so
        // its size changes without a parent layout pass.
        dropTargetIndicatorView.setX(currentDropTargetRect.left);
        dropTargetIndicatorView.setY(currentDropTargetRect.top);
        dropTargetIndicatorView.layout(0, 0, currentDropTargetRect.width(), currentDropTargetRect.height());
      }
    });

    // Animates the resized widget from its dragged pixel rect to the rect of its snapped grid
    // slot.
    resizeWidgetAnimator = new ValueAnimator();
    resizeWidgetAnimator.setInterpolator(new LinearInterpolator());
    resizeWidgetAnimator.setFloatValues(0, 1);
    resizeWidgetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator animation) {
        float fraction = (Float) (animation.getAnimatedValue());

        currentWidgetRect.left = interpolateAsFloat(startWidgetRect.left, targetWidgetRect.left, fraction);
        currentWidgetRect.top = interpolateAsFloat(startWidgetRect.top, targetWidgetRect.top, fraction);
        currentWidgetRect.right = interpolateAsFloat(startWidgetRect.right, targetWidgetRect.right, fraction);
        currentWidgetRect.bottom = interpolateAsFloat(startWidgetRect.bottom, targetWidgetRect.bottom, fraction);

        // If reset cleared the widget mid-animation there is nothing to lay out, so the animation
        // stops itself.
        if (widgetBeingEdited != null) {
          layoutWidget(widgetBeingEdited, currentWidgetRect);
        } else {
          resizeWidgetAnimator.cancel();
        }
      }
    });
  }

  /**
   * Linear interpolation rounded to the nearest pixel, e.g. a = 10, b = 21, fraction 0.5 gives
   * 15.5, rounded to 16.
   */
  protected int interpolateAsFloat(int a, int b, float fraction) {
    return Math.round(a + (b - a) * fraction);
  }

  /**
   * Acts only when a current page exists, input is enabled and edit mode is on, and reads only the
   * first pointer. Returns true only while a widget is held, so taps on empty grid fall through to
   * other handlers.
   */
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = false;

    if (dashboardPage() != null && enabled == true && isInWidgetEditMode == true) {
      int action = event.getAction();
      int actionCode = action & MotionEvent.ACTION_MASK;
      int pointerCount = event.getPointerCount();

      PointF touchPoint = new PointF(event.getX(0), event.getY(0));
      // Grid cell under the first pointer, used to find the touched widget.
      Point touchedGrid = dashboardPage().getLocationOfGridAt(event.getX(0), event.getY(0));

      if (actionCode == MotionEvent.ACTION_DOWN) {
        // Each new gesture starts without the resizer; onLayoutEditingStart sets it again if the
        // press lands on the grabber.
        usingWidgetResizer = false;

        firstPointerInitialTouchPoint = touchPoint;
        firstPointerInitialTouchTime = System.currentTimeMillis();

        WidgetLayout touchedWidget = dashboardPage().getWidgetAt(touchedGrid);
        // A page shifted horizontally is mid-scroll, so a press there does not start editing.
        if (dashboardPage().getX() != 0) { touchedWidget = null; }

        if (touchedWidget != null) {
          widgetBeingEdited = touchedWidget;
          // The widget is told it is being touched at once, before the hold delay decides whether
          // editing really starts.
          widgetBeingEdited.layoutEditing();

          // Drops a hold runnable still queued from an earlier press so editing cannot start
          // twice.
          handler.removeCallbacks(onHoldToEditAfterDelayRunnable);
          //if touch on resize grabber then lock onto the widget being edited immediately
          //otherwise lock onto the widget being edited after onHoldToEditAfterDelay

          if (isTouchingWidgetResizer(widgetBeingEdited, touchPoint.x, touchPoint.y) == true) {
            // Run inline rather than posted so a grab on the resizer starts resizing without the
            // hold delay.
            onHoldToEditAfterDelayRunnable.run();
          } else {
            waitingForHoldToEdit = true;
            // Editing begins after 200 ms unless ACTION_UP or ACTION_CANCEL removes this callback
            // first.
            handler.postDelayed(onHoldToEditAfterDelayRunnable, 200);
          }
        }
      }

      // Move events only act once onLayoutEditingStart has put the widget in MOVE or RESIZE mode.
      if (widgetBeingEdited != null) {
        switch (actionCode) {
          case MotionEvent.ACTION_MOVE:
            switch (widgetBeingEdited.currentMode) {
              case MOVE:
                // Keeps the fixed finger offset, so the widget does not jump under the finger.
                widgetBeingEdited.setX(event.getX(0) + dragOffset.x);
                widgetBeingEdited.setY(event.getY(0) + dragOffset.y);

                // After each move the nearest free slot is recomputed and the edge strips are
                // checked for page flipping.
                updateIndicatorToBestFitPosition(widgetBeingEdited);
                updatePageFlipperIndicators(event.getX(0));
                break;
              case RESIZE:
                
                if (usingWidgetResizer == true) {
                  
                  // Starts from the widget's current grid rect and replaces only the bottom-right
                  // with finger plus offset, so the top-left stays anchored.
                  Rect currentLayoutRect = dashboardPage().getWidgetLayoutRect(widgetBeingEdited);
                  currentLayoutRect.right = Math.round(touchPoint.x + dragOffset.x);
                  currentLayoutRect.bottom = Math.round(touchPoint.y + dragOffset.y);

                  //ensure size not smaller than minimum widget dimensions for grid 
                  Rect minLayoutRect = DashboardLayout.getGridSize();

                  // Enforces at least one grid cell per side, e.g. a cell 80 px wide and a dragged
                  // width of 50 px gives right = left + 80.
                  if (currentLayoutRect.width() < minLayoutRect.width()) {
                    currentLayoutRect.right = currentLayoutRect.left + minLayoutRect.width();
                  }
                  if (currentLayoutRect.height() < minLayoutRect.height()) {
                    currentLayoutRect.bottom = currentLayoutRect.top + minLayoutRect.height();
                  }

                  //if the widget reaches the right edge of the page, don't let it grow any wider

                  GarvivexGridLayout.LayoutParams currentLayoutParams = widgetBeingEdited.getGridLayoutParams();
                  // Caps the pixel width at the width of the current grid params once they reach
                  // the last column, e.g. with 4 columns a widget at column 2 of width 2 gives 4
                  // >= 4 and cannot grow wider.
                  if ((currentLayoutParams.column + currentLayoutParams.width) >= DashboardLayout.getNumColumnsRows().x) {
                    Rect maxLayoutRect = dashboardPage().getWidgetLayoutRect(currentLayoutParams);
                    if (currentLayoutRect.width() > maxLayoutRect.width()) {
                      currentLayoutRect.right = currentLayoutRect.left + maxLayoutRect.width();
                    }
                  }

                  // The widget follows the finger in pixels first, then the grid snap may change
                  // its params and animate the indicator.
                  layoutWidget(widgetBeingEdited, currentLayoutRect);

                  // The point passed is a new PointF for this event, which
                  // findBestFitLayoutForWidget shifts in place.
                  updateIndicatorToBestFitLayout(widgetBeingEdited, touchPoint);
                }
                break;
            }
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            // Any release cancels a pending hold, so the hold runnable cannot fire after the
            // finger is up.
            handler.removeCallbacks(onHoldToEditAfterDelayRunnable);
            if (dashboardIsScrolling == true && waitingForHoldToEdit == false) {
              //defer layout editing complete until the dashboard stops scrolling
              releasedWhileScrolling = true;
            } else {
              // Released before the hold fired: the widget gets the press duration and state is
              // cleared without any drop animation.
              if (waitingForHoldToEdit == true) {
                if (widgetBeingEdited != null) {
                  widgetBeingEdited.onLayoutEditingComplete(System.currentTimeMillis() - firstPointerInitialTouchTime);
                }  
                reset();
              } else {
                // Normal drop onto the last slot chosen while moving; may be null when no slot was
                // ever found.
                onLayoutEditingComplete(widgetBeingEdited, dropTargetLayoutParams);
              }
            }
            break;
        }

        // Every event is consumed while a widget is held, including actions that the switch does
        // not handle.
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Sets whether the editor should be active/supporting touch editing of widgets
   * 
   * @param active
   *          active true if the editor should be supporting touch editing and false if not
   */
  public void activate(boolean active) {
    // Only switches the flag; an edit already in progress is not cancelled here.
    isInWidgetEditMode = active;
  }

  /**
   * Gets whether the editor should be active/supporting touch editing of widgets
   * 
   */
  public boolean isInWidgetEditMode() {
    return isInWidgetEditMode;
  }

  /**
   * Gets whether the editor is in the process of changing/editing a widget layout
   * 
   */
  public boolean isEditingAWidgetsLayout() {
    return editingLayout;
  }

  /**
   * Sets the default WidgetInfo used when createWidget is called
   * 
   * @param value
   *          WidgetInfo new widget widgetInfoToUse
   */
  public void setNewWidgetInfo(WidgetInfo value) {
    defaultCatalogueWidgetInfo = value;
  }

  /**
   * Returns null when setNewWidgetInfo has not supplied a default.
   */
  public WidgetLayout createWidget() {
    return createWidget(defaultCatalogueWidgetInfo);
  }

  /**
   * Returns null if the info is null, it yields no instance, no widget view is built, or the
   * current page has no room (in which case an alert is shown).
   */
  public WidgetLayout createWidget(WidgetInfo widgetInfoToUse) {
    WidgetLayout widget = null;
    if (widgetInfoToUse != null) {
      WidgetInstance new_widget_instance = widgetInfoToUse.getNewInstance();

      if (new_widget_instance != null) {
        widget = WidgetLayout.getWidgetFromWidgetInstance(new_widget_instance, getContext(), true);

        if (widget != null) {
          // On success positionWidget has already set the widget's grid params to the free slot it
          // found.
          boolean hasLayout = positionWidget(widget);

          if (hasLayout == true) {
            widget.currentMode = WidgetLayout.Mode.NONE;

            // The id is drawn from Math.random scaled to the range 0 to Integer.MAX_VALUE.
            widget.id = (int) Math.round(Math.random() * Integer.MAX_VALUE);
            dashboard.addWidget(widget, true);

            dashboard.onEditingWidgets(false);
          } else {
            widget = null;
            showFullDashboardAlert();
          }
        }
      }
    }

    return widget;
  }

  /**
   * Informs the user that no slot was free; the OK button only dismisses the dialog.
   */
  public void showFullDashboardAlert() {
    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

    alert.setTitle(Resources.getString(getContext(), R.string.dashboard_full_title));
    alert.setMessage(Resources.getString(getContext(), R.string.dashboard_full));

    alert.setPositiveButton(Resources.getString(getContext(), R.string.ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {

      }
    });

    alert.show();
  }

  public void onDashboardScrollStarted() {
    dashboardIsScrolling = true;
  }

  /**
   * While a moving widget is held and the dashboard scrolls, the indicator's x tracks the target
   * page's offset so it stays over its slot; y is left unchanged.
   */
  public void onDashboardScrollPositionUpdated(float x) {
    if (widgetBeingEdited != null && widgetBeingEdited.currentMode == WidgetLayout.Mode.MOVE) {
      if (dropTargetLayoutParams != null) {
        DashboardPage newDropTargetPage = getPageForLayoutParams(dropTargetLayoutParams);
        
        if (newDropTargetPage != null) {
          Rect dropTargetRect = newDropTargetPage.getWidgetLayoutRect(dropTargetLayoutParams);

          float targetX = newDropTargetPage.getX() + dropTargetRect.left;
          dropTargetIndicatorView.setX(targetX);
        }
      }
    }
  }

  /**
   * After scrolling stops the best-fit slot is recomputed, then a release that arrived during the
   * scroll is completed.
   */
  public void onDashboardScrollPositionFinal() {
    dashboardIsScrolling = false;
    updateIndicatorToBestFitPosition(widgetBeingEdited);
    if (releasedWhileScrolling) {
      releasedWhileScrolling = false;
      onLayoutEditingComplete(widgetBeingEdited, dropTargetLayoutParams);
    }
  }

  /**
   * With animate true this behaves like a normal release; otherwise the indicator is hidden and
   * the widget is dropped at once. The non-animated path requires widgetBeingEdited to be
   * non-null.
   */
  public void cancelEditingLayout(boolean animate) {
    if (animate == true) {
      onLayoutEditingComplete(widgetBeingEdited, dropTargetLayoutParams);
    } else {
      cancelPageFlipperIndicators();
      dropTargetIndicatorView.setAlpha(0);
      widgetBeingEdited.onLayoutEditingComplete(0);
      onLayoutEditingCompletePostAnimationRunnable.run();
    }
  }

  /**
   * Clears every queued runnable before dropping the handler, listener and dashboard.
   */
  public void destroy() {
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    handler = null;
    listener = null;
    dashboard = null;
  }

  /**
   * Requires widgetBeingEdited to be non-null, because its mode is cleared before the reference is
   * dropped; also re-enables input.
   */
  protected void reset() {
    enabled = true;
    widgetBeingEdited.currentMode = WidgetLayout.Mode.NONE;
    editingLayout = false;

    waitingForHoldToEdit = false;

    widgetBeingEdited = null;
    dropTargetLayoutParams = null;
  }

  /**
   * Current page of the dashboard; may be null, which callers check before use.
   */
  protected DashboardPage dashboardPage() {
    return dashboard.getCurrentPage();
  }

  /**
   * Looks the page up by the widget's layoutParams.page index; null when the widget or its params
   * are null.
   */
  protected DashboardPage getPageForWidget(WidgetLayout w) {
    DashboardPage page = null;
    if (w != null && w.layoutParams != null) {
      int targetPageIndex = w.layoutParams.page;
      page = dashboard.getPage(targetPageIndex);
    }

    return page;
  }

  protected DashboardPage getPageForLayoutParams(GarvivexGridLayout.LayoutParams params) {
    DashboardPage page = null;
    if (params != null) {
      page = dashboard.getPage(params.page);
    }

    return page;
  }

  /**
   * Widgets on the current page, or a new empty list when there is no page.
   */
  protected ArrayList<WidgetLayout> widgets() {
    if (dashboardPage() != null) { return dashboardPage().getWidgets(); }

    return new ArrayList<WidgetLayout>();
  }

  protected WidgetLayout widget(int index) { return widgets().get(index); }

  /**
   * Rejects negative origins, spans past the current page's columns or rows, and sizes under one
   * cell, e.g. 4 columns with column 3 and width 2 gives 5 > 4, out of bounds.
   */
  protected boolean isWidgetLayoutParamsWithinBoundaries(GarvivexGridLayout.LayoutParams params) {
    boolean within_bounds = true;

    if (params.column < 0 || params.row < 0 || params.column + params.width > dashboardPage().getColumns() || params.row + params.height > dashboardPage().getRows() || params.width < 1 || params.height < 1) {
      within_bounds = false;
    }

    return within_bounds;
  }

  /**
   * Tests the candidate params against each widget on the current page, skipping the widget being
   * edited when it is in that list.
   */
  protected boolean isWidgetLayoutParamsNonConflicting(GarvivexGridLayout.LayoutParams layoutParams) {
    int size = widgets().size();
    for (int i = 0; i < size; i++) {
      WidgetLayout testWidget = widget(i);

      if (widgets().contains(widgetBeingEdited) == true && testWidget.equals(widgetBeingEdited) == true) {
        //do not compare the widget with itself
        continue;
      }

      if (testWidget.conflictsWith(layoutParams) == true) {
        return false;
      }
    }

    return true;
  }

  protected boolean isWidgetLayoutParamsValid(GarvivexGridLayout.LayoutParams layoutParams) {
    return isWidgetLayoutParamsNonConflicting(layoutParams) && isWidgetLayoutParamsWithinBoundaries(layoutParams);
  }

  protected boolean isWidgetLayoutWithinBoundaries(WidgetLayout widget) {
    GarvivexGridLayout.LayoutParams params = widget.layoutParams;
    return isWidgetLayoutParamsWithinBoundaries(params);
  }

  /**
   * Same test for a widget's own params, skipping any entry equal to the widget itself.
   */
  protected boolean isWidgetLayoutNonConflicting(WidgetLayout widget) {
    int size = widgets().size();
    for (int i = 0; i < size; i++) {
      WidgetLayout testWidget = widget(i);

      if (testWidget.equals(widget) == true) {
        //do not compare the widget with itself
        continue;
      }

      if (testWidget.conflictsWith(widget) == true) {
        return false;
      }
    }

    return true;
  }

  protected boolean isWidgetLayoutValid(WidgetLayout widget) {
    return isWidgetLayoutNonConflicting(widget) && isWidgetLayoutWithinBoundaries(widget);
  }

  /**
   * Compares the widget's grid size with the minimum its manifest requires, as computed by
   * getMinGridSizeForWidget.
   */
  protected boolean isWidgetLayoutAcceptableSize(WidgetLayout widget) {
    Point minGridSize = getMinGridSizeForWidget(widget);
    return (widget.layoutParams.width >= minGridSize.x && widget.layoutParams.height >= minGridSize.y);
  }

  /**
   * Posted 100 ms after the settle animation: moves the widget from this overlay onto its page,
   * saves it, unblocks touch and clears editing state.
   */
  protected Runnable onLayoutEditingCompletePostAnimationRunnable = new Runnable() {
    public void run() {
      if (widgetBeingEdited != null) {
        WidgetLayoutConfigurator.this.removeView(widgetBeingEdited);
        //drop the widget onto its own page, falling back to the current page
        DashboardPage widgetPage = getPageForWidget(widgetBeingEdited);
        if (widgetPage == null) {
          widgetPage = dashboardPage();
        }
        widgetPage.dropWidget(widgetBeingEdited);

        widgetBeingEdited.updateForSave();

        dispatchOnBlockTouch(false);

        reset();
      }
    }
  };

  /**
   * Slides toward the edge still being touched and hides that indicator, then schedules the
   * again-runnable after SLIDE_PAGE_AGAIN_DELAY.
   */
  protected Runnable onSlidePageAfterDelayRunnable = new Runnable() {
    public void run() {
      if (touchingLeftEdge == true) {
        dispatchOnSlideToPreviousPage();
        dispatchOnUpdatePageFlipperIndicator(true, false);
        handler.postDelayed(onSlidePageAgainAfterDelayRunnable, SLIDE_PAGE_AGAIN_DELAY);
      } else if (touchingRightEdge == true) {
        dispatchOnSlideToNextPage();
        dispatchOnUpdatePageFlipperIndicator(false, false);
        handler.postDelayed(onSlidePageAgainAfterDelayRunnable, SLIDE_PAGE_AGAIN_DELAY);
      }
    }
  };

  /**
   * While the finger stays on an edge and a page exists that way, shows the indicator and
   * schedules another slide, giving an 800 ms, slide, 1000 ms loop until
   * cancelPageFlipperIndicators removes both callbacks.
   */
  protected Runnable onSlidePageAgainAfterDelayRunnable = new Runnable() {
    public void run() {
      if (touchingLeftEdge == true && dashboard.hasPreviousPage() == true) {
        dispatchOnUpdatePageFlipperIndicator(true, true);
        handler.postDelayed(onSlidePageAfterDelayRunnable, SLIDE_PAGE_DELAY);
      } else if (touchingRightEdge == true && dashboard.hasNextPage() == true) {
        dispatchOnUpdatePageFlipperIndicator(false, true);
        handler.postDelayed(onSlidePageAfterDelayRunnable, SLIDE_PAGE_DELAY);
      }
    }
  };

  /**
   * Ends the hold wait, asks the host to intercept further touches and begins editing the pressed
   * widget.
   */
  protected Runnable onHoldToEditAfterDelayRunnable = new Runnable() {
    public void run() {
      waitingForHoldToEdit = false;
      dispatchOnInterceptTouchEvents(true);
      onLayoutEditingStart(widgetBeingEdited);
    }
  };

  /**
   * The grabber is a GRABBER_HIT_AREA square at the bottom-right, e.g. right 400, bottom 300, area
   * 40 gives x 360 to 400 and y 260 to 300.
   */
  protected void onLayoutEditingStart(WidgetLayout widget) {
    dispatchOnWidgetLayoutEditingStart(widget);
    editingLayout = true;

    //determine which mode to use and set the fixed finger offset

    Rect widgetRect = dashboardPage().getWidgetLayoutRect(widget);
    Rect resizerRect = new Rect(widgetRect.right - WidgetLayoutChrome.GRABBER_HIT_AREA, widgetRect.bottom - WidgetLayoutChrome.GRABBER_HIT_AREA, widgetRect.right, widgetRect.bottom);

    if (resizerRect.contains(Math.round(firstPointerInitialTouchPoint.x), Math.round(firstPointerInitialTouchPoint.y))) {
      // Offset from the finger to the bottom-right corner, which the resize drag moves.
      dragOffset.x = resizerRect.right - firstPointerInitialTouchPoint.x;
      dragOffset.y = resizerRect.bottom - firstPointerInitialTouchPoint.y;

      // The widget is picked up from the page before being added to this overlay.
      dashboardPage().pickupWidget(widget);
      addView(widget);

      usingWidgetResizer = true;

      widget.currentMode = WidgetLayout.Mode.RESIZE;
      // Seeds currentDropTargetRect so the first resizeIndicator call animates from the widget's
      // present rect.
      currentDropTargetRect = dashboardPage().getWidgetLayoutRect(widget);
      dropTargetIndicatorView.setLayoutParams(new FrameLayout.LayoutParams(currentDropTargetRect.width(), currentDropTargetRect.height()));
      dropTargetIndicatorView.layout(0, 0, currentDropTargetRect.width(), currentDropTargetRect.height());
      dropTargetIndicatorView.setX(currentDropTargetRect.left);
      dropTargetIndicatorView.setY(currentDropTargetRect.top);
    } else {
      // Offset from the finger to the widget's top-left, read before pickup.
      dragOffset.x = widget.getX() - firstPointerInitialTouchPoint.x;
      dragOffset.y = widget.getY() - firstPointerInitialTouchPoint.y;

      dashboardPage().pickupWidget(widget);

      // Position is reapplied after pickup so the widget stays under the finger at the same spot.
      widget.setX(firstPointerInitialTouchPoint.x + dragOffset.x);
      widget.setY(firstPointerInitialTouchPoint.y + dragOffset.y);
      addView(widget);

      widget.currentMode = WidgetLayout.Mode.MOVE;
      Rect layoutRect = dashboardPage().getWidgetLayoutRect(widget);

      dropTargetIndicatorView.setLayoutParams(new FrameLayout.LayoutParams(layoutRect.width(), layoutRect.height()));
      dropTargetIndicatorView.layout(0, 0, layoutRect.width(), layoutRect.height());
      dropTargetIndicatorView.setX(layoutRect.left);
      dropTargetIndicatorView.setY(layoutRect.top);
    }

    // Fades the indicator in over 500 ms from whatever alpha it has.
    fadeDropTargetIndicatorAnimator.cancel();
    fadeDropTargetIndicatorAnimator.setFloatValues(1);
    fadeDropTargetIndicatorAnimator.setDuration(500);
    fadeDropTargetIndicatorAnimator.start();
  }

  /**
   * With distance 0 the duration is the 250 ms floor, which stays in use for modes other than MOVE
   * and RESIZE.
   */
  protected void onLayoutEditingComplete(WidgetLayout widget, GarvivexGridLayout.LayoutParams layoutParams) {
    dispatchOnWidgetLayoutEditingComplete(widget);
    cancelPageFlipperIndicators();

    if (widget != null) {
      float distance = 0;
      long duration = getAnimationDuration(distance);

      switch (widget.currentMode) {
        case MOVE:
          if (layoutParams != null) {
            // Commits the chosen slot; if none was found the widget keeps its previous params.
            widget.setGridLayoutParams(layoutParams);
          }

          // Target rect is computed on the current page, then shifted by the offset of the
          // widget's own page when that page exists.
          Rect targetRect = dashboardPage().getWidgetLayoutRect(widget);
          DashboardPage widgetPage = getPageForWidget(widget);
          PointF targetPosition = new PointF(targetRect.left, targetRect.top);
          if (widgetPage != null) {
            targetPosition.x = widgetPage.getX() + targetRect.left;
            targetPosition.y = widgetPage.getY() + targetRect.top;
          }

          PropertyValuesHolder xProperty = PropertyValuesHolder.ofFloat("x", targetPosition.x);
          PropertyValuesHolder yProperty = PropertyValuesHolder.ofFloat("y", targetPosition.y);

          // Straight-line distance, e.g. from (0, 0) to (300, 400) it is 500 px.
          distance = (float) Math.sqrt(Math.pow(targetPosition.x - widget.getX(), 2) + Math.pow(targetPosition.y - widget.getY(), 2));
          duration = getAnimationDuration(distance);

          ObjectAnimator moveAnimator = ObjectAnimator.ofPropertyValuesHolder(widget, xProperty, yProperty);
          moveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
          moveAnimator.setDuration(duration);
          moveAnimator.start();
          break;
        case RESIZE:
          // Start rect is the widget's current pixel position and measured size.
          startWidgetRect = new Rect();
          startWidgetRect.left = (int) widget.getX();
          startWidgetRect.top = (int) widget.getY();
          startWidgetRect.right = startWidgetRect.left + widget.getWidth();
          startWidgetRect.bottom = startWidgetRect.top + widget.getHeight();

          // Target is the rect of the grid params last applied by updateIndicatorToBestFitLayout.
          targetWidgetRect = dashboardPage().getWidgetLayoutRect(widget);

          distance = (float) Math.sqrt(Math.pow(startWidgetRect.centerX() - targetWidgetRect.centerX(), 2) + Math.pow(startWidgetRect.centerY() - targetWidgetRect.centerY(), 2));
          duration = getAnimationDuration(distance);

          resizeWidgetAnimator.cancel();
          resizeWidgetAnimator.setDuration(duration);
          resizeWidgetAnimator.start();
          break;
      }

      // Touch stays blocked until the post-animation runnable unblocks it.
      dispatchOnBlockTouch(true);
      widget.layoutEditingComplete(duration);

      fadeDropTargetIndicatorAnimator.cancel();
      fadeDropTargetIndicatorAnimator.setFloatValues(0);
      fadeDropTargetIndicatorAnimator.setDuration(duration);
      fadeDropTargetIndicatorAnimator.start();

      enabled = false;
      // Extra 100 ms so the drop happens after both the move or resize and the fade have ended.
      handler.postDelayed(onLayoutEditingCompletePostAnimationRunnable, (100 + duration));
    }
  }

  /**
   * Animates the indicator's position only, with duration from the distance it has to travel.
   */
  protected void moveIndicator(Point target) {
    moveDropTargetIndicatorAnimator.cancel();

    PropertyValuesHolder xProperty = PropertyValuesHolder.ofFloat("x", target.x);
    PropertyValuesHolder yProperty = PropertyValuesHolder.ofFloat("y", target.y);

    moveDropTargetIndicatorAnimator.setValues(xProperty, yProperty);
    Log.d("LAYOUT", "x: " + dropTargetIndicatorView.getX() + " -> " + target.x + ", y: " + dropTargetIndicatorView.getY() + " -> " + target.y);
    float distance = (float) Math.sqrt(Math.pow(target.x - dropTargetIndicatorView.getX(), 2) + Math.pow(target.y - dropTargetIndicatorView.getY(), 2));
    moveDropTargetIndicatorAnimator.setDuration(getAnimationDuration(distance));
    moveDropTargetIndicatorAnimator.start();
  }

  /**
   * Copies the rects, so later changes to currentDropTargetRect by the update listener do not move
   * the start point.
   */
  protected void resizeIndicator(Rect targetRect) {
    startDropTargetRect = new Rect(currentDropTargetRect);
    targetDropTargetRect = new Rect(targetRect);

    resizeDropTargetIndicatorAnimator.cancel();
    float distance = (float) Math.sqrt(Math.pow(startDropTargetRect.centerX() - targetDropTargetRect.centerX(), 2) + Math.pow(startDropTargetRect.centerY() - targetDropTargetRect.centerY(), 2));
    resizeDropTargetIndicatorAnimator.setDuration(getAnimationDuration(distance));
    resizeDropTargetIndicatorAnimator.start();
  }

  /**
   * Speed is twice the view's measured width plus height per second, e.g. 1080 + 1920 gives 6000
   * px/s, so 3000 px takes 500 ms while 600 px gives 100 ms, raised to the 250 ms floor.
   */
  protected long getAnimationDuration(float distance) {
    float pixelsPerSecond = ((this.getMeasuredWidth() + this.getMeasuredHeight()) * 2.0f);
    return Math.max((long) ((distance * 1000) / pixelsPerSecond), 250);
  }

  /**
   * True when the touch is inside the GRABBER_HIT_AREA square at the bottom-right of the widget's
   * grid rect.
   */
  protected boolean isTouchingWidgetResizer(WidgetLayout widget, float touchX, float touchY) {
    Rect widgetRect = dashboardPage().getWidgetLayoutRect(widget);
    Rect resizerRect = new Rect((widgetRect.right - WidgetLayoutChrome.GRABBER_HIT_AREA), (widgetRect.bottom - WidgetLayoutChrome.GRABBER_HIT_AREA), widgetRect.right, widgetRect.bottom);

    return resizerRect.contains(Math.round(touchX), Math.round(touchY));
  }

  /**
   * Measures the widget exactly at the rect size, places it by translation and lays it out at the
   * origin; a null or empty rect is ignored.
   */
  protected void layoutWidget(WidgetLayout w, Rect rect) {
    if (w != null && rect != null && rect.isEmpty() == false) {
      int widgetWidthMeasureSpec = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
      int widgetHeightMeasureSpec = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);

      w.measure(widgetWidthMeasureSpec, widgetHeightMeasureSpec);

      w.setX(rect.left);
      w.setY(rect.top);

      w.layout(0, 0, rect.width(), rect.height());
    }
  }

  /**
   * Finds the first free slot for a new widget: width 1 column (or the manifest minimum), height
   * half the rows but at least 1 (or the manifest minimum if larger). Rows are scanned in steps of
   * the height and each column in turn, and the height shrinks by one after each full pass unless
   * the manifest sets a minimum height. E.g. 6 rows tries height 3 at rows 0 and 3, then height 2
   * at rows 0, 2 and 4. Returns false when no page exists or nothing fits, leaving the last tried
   * params on the widget.
   */
  protected boolean positionWidget(WidgetLayout w) {
    boolean positioned = false;

    if (dashboardPage() != null) {
      int width = 1;
      int height = Math.max(1, dashboardPage().getRows() / 2);

      int columns = dashboardPage().getColumns();
      int rows = dashboardPage().getRows();

      WidgetManifest manifest = w.getWidgetManifest();

      if (manifest != null) {
        Point minGridSize = getMinGridSizeForWidget(w);
        // Width rises to the manifest minimum only when that minimum is positive.
        if (manifest.minWidth > 0) {
          width = minGridSize.x;
        }
        if (manifest.minHeight > 0) {
          height = Math.max(height, minGridSize.y);
        }
      }

      GarvivexGridLayout.LayoutParams testLayout = new GarvivexGridLayout.LayoutParams(0, 0, width, height, ChameleonActivity.ORIENTATION);

      // Only column, row and height change inside the loop; width keeps the value set in the
      // constructor call.
      while (height > 0) {
        for (int row = 0; row < rows; row += height) {
          for (int column = 0; column < columns; column++) {
            testLayout.column = column;
            testLayout.height = height;
            testLayout.row = row;

            w.setGridLayoutParams(testLayout);

            if (isWidgetLayoutValid(w) == true) {
              return true;
            }
          }
        }

        if (manifest != null && manifest.minHeight != 0) {
          //don't scale down in grid size if the manifest sets a minimum height
          break;
        }
        height--;
      }
    }

    return positioned;
  }

  /**
   * Moves the indicator only when the chosen slot differs from the last one, using the slot's rect
   * on the current page.
   */
  protected void updateIndicatorToBestFitPosition(WidgetLayout widget) {
    GarvivexGridLayout.LayoutParams newDropTargetLayoutParams = findBestFitPositionForWidget(widget);
    if (newDropTargetLayoutParams != null && newDropTargetLayoutParams.equals(dropTargetLayoutParams) == false) {
      dropTargetLayoutParams = newDropTargetLayoutParams;

      Rect dropTargetRect = dashboardPage().getWidgetLayoutRect(newDropTargetLayoutParams);

      Point targetPoint = new Point(dropTargetRect.left, dropTargetRect.top);
      moveIndicator(targetPoint);
    }
  }

  /**
   * Skipped while scrolling; otherwise tries every cell of the dashboard grid, keeps those valid
   * for the widget's size, and returns the one whose center is nearest the widget's center. Ties
   * keep the first found, in column-then-row order, because the test is strict.
   */
  protected GarvivexGridLayout.LayoutParams findBestFitPositionForWidget(WidgetLayout widget) {
    GarvivexGridLayout.LayoutParams layoutParamsToUse = null;

    //don't calculate while the dashboard is scrolling
    if (dashboardIsScrolling == false) {
      if (widget != null && widget.getGridLayoutParams() != null && dashboardPage() != null) {
        ArrayList<GarvivexGridLayout.LayoutParams> availableLayoutParams = new ArrayList<GarvivexGridLayout.LayoutParams>();

        Point gridDimensions = DashboardLayout.getNumColumnsRows();

        int columns = gridDimensions.x;
        int rows = gridDimensions.y;
        int widgetWidth = widget.getGridLayoutParams().width;
        int widgetHeight = widget.getGridLayoutParams().height;

        //gather all layout params that fit within the page and don't conflict with other widgets
        for (int column = 0; column < columns; column++) {
          for (int row = 0; row < rows; row++) {
            // Candidates are tagged with the current page's id as their page.
            GarvivexGridLayout.LayoutParams candidateLayoutParams = new GarvivexGridLayout.LayoutParams(column, row, widgetWidth, widgetHeight, dashboardPage().getId(), ChameleonActivity.ORIENTATION);

            if (isWidgetLayoutParamsValid(candidateLayoutParams) == true) {
              availableLayoutParams.add(candidateLayoutParams);
            }
          }
        }

        //find distances of candidate rects to current position and pick the smallest
        RectF widgetRect = new RectF(widget.getX(), widget.getY(), widget.getX() + widget.getMeasuredWidth(), widget.getY() + widget.getMeasuredHeight());

        PointF widgetCenterPoint = new PointF();
        widgetCenterPoint.x = widgetRect.centerX();
        widgetCenterPoint.y = widgetRect.centerY();

        float minDistance = Float.MAX_VALUE;

        for (GarvivexGridLayout.LayoutParams availableLayoutParam : availableLayoutParams) {
          Rect layoutParamsRect = dashboardPage().getWidgetLayoutRect(availableLayoutParam);

          PointF layoutCenterPoint = new PointF();
          layoutCenterPoint.x = layoutParamsRect.exactCenterX();
          layoutCenterPoint.y = layoutParamsRect.exactCenterY();

          float distance = (float) Math.sqrt(Math.pow(widgetCenterPoint.x - layoutCenterPoint.x, 2) + Math.pow(widgetCenterPoint.y - layoutCenterPoint.y, 2));
          if (distance < minDistance) {
            minDistance = distance;
            layoutParamsToUse = availableLayoutParam;
          }
        }
      }
    }

    return layoutParamsToUse;
  }

  /**
   * Applies a new snapped size only when it differs from the current params, then lays out the
   * widget container and animates the indicator to it.
   */
  protected void updateIndicatorToBestFitLayout(WidgetLayout widget, PointF touchPoint) {
    if (widget != null) {
      GarvivexGridLayout.LayoutParams currentLayoutParams = widget.getGridLayoutParams();
      GarvivexGridLayout.LayoutParams candidateLayoutParams = findBestFitLayoutForWidget(widget, touchPoint);

      if (candidateLayoutParams != null && currentLayoutParams.equals(candidateLayoutParams) == false) {
        Rect candidateLayoutRect = dashboardPage().getWidgetLayoutRect(candidateLayoutParams);

        widget.setGridLayoutParams(candidateLayoutParams, false);
        widget.layoutWidgetContainer(candidateLayoutRect.left, candidateLayoutRect.top, candidateLayoutRect.right, candidateLayoutRect.bottom);
        resizeIndicator(candidateLayoutRect);
      }
    }
  }

  /**
   * Sizes the widget so its bottom-right cell is the cell under the shifted finger; falls back to
   * changing width only, then height only, and returns null when neither is valid.
   */
  protected GarvivexGridLayout.LayoutParams findBestFitLayoutForWidget(WidgetLayout widget, PointF touchPoint) {
    GarvivexGridLayout.LayoutParams layoutParamsToUse = null;

    if (widget != null && widget.getGridLayoutParams() != null && dashboardPage() != null && touchPoint != null) {
      //shift the touch point by the relayout grid offset
      touchPoint.x = touchPoint.x - WIDGET_RELAYOUT_GRID_OFFSET;
      touchPoint.y = touchPoint.y - WIDGET_RELAYOUT_GRID_OFFSET;

      Point gridContainingFinger = dashboardPage().getLocationOfGridAt(touchPoint);

      GarvivexGridLayout.LayoutParams currentLayoutParams = widget.getGridLayoutParams();

      // Spans are inclusive, e.g. origin column 1 row 0 with the finger in cell (3, 2) gives width
      // 3 and height 3; a finger left of or above the origin gives a span under 1, which the
      // bounds check rejects.
      int distanceFromLeft = gridContainingFinger.x - currentLayoutParams.column + 1;
      int distanceFromTop = gridContainingFinger.y - currentLayoutParams.row + 1;

      layoutParamsToUse = new GarvivexGridLayout.LayoutParams(currentLayoutParams.column, currentLayoutParams.row, distanceFromLeft, distanceFromTop, dashboardPage().getId(),
          ChameleonActivity.ORIENTATION);

      if (isWidgetLayoutParamsValid(layoutParamsToUse) == false) {
        GarvivexGridLayout.LayoutParams widthOnlyLayoutParams = new GarvivexGridLayout.LayoutParams(currentLayoutParams);
        widthOnlyLayoutParams.width = layoutParamsToUse.width;

        if (isWidgetLayoutParamsValid(widthOnlyLayoutParams) == true) {
          layoutParamsToUse = widthOnlyLayoutParams;
        } else {
          GarvivexGridLayout.LayoutParams heightOnlyLayoutParams = new GarvivexGridLayout.LayoutParams(currentLayoutParams);
          heightOnlyLayoutParams.height = layoutParamsToUse.height;

          if (isWidgetLayoutParamsValid(heightOnlyLayoutParams) == true) {
            layoutParamsToUse = heightOnlyLayoutParams;
          } else {
            layoutParamsToUse = null;
          }
        }
      }
    }

    return layoutParamsToUse;
  }

  /**
   * Edge strips are SWITCH_PAGE_WIDTH pixels at the left and at getRight(); entering one that has
   * a page beyond it shows the indicator and starts the slide countdown, and leaving it cancels
   * both.
   */
  protected void updatePageFlipperIndicators(float touchX) {
    if (touchX < SWITCH_PAGE_WIDTH) {
      if (touchingLeftEdge == false && dashboard.hasPreviousPage() == true) {
        touchingLeftEdge = true;
        dispatchOnUpdatePageFlipperIndicator(true, true);
        handler.postDelayed(onSlidePageAfterDelayRunnable, SLIDE_PAGE_DELAY);
      }
    } else if (touchingLeftEdge == true) {
      cancelPageFlipperIndicators();
    }

    if (touchX > getRight() - SWITCH_PAGE_WIDTH) {
      if (touchingRightEdge == false && dashboard.hasNextPage() == true) {
        touchingRightEdge = true;
        dispatchOnUpdatePageFlipperIndicator(false, true);
        handler.postDelayed(onSlidePageAfterDelayRunnable, SLIDE_PAGE_DELAY);
      }
    } else if (touchingRightEdge == true) {
      cancelPageFlipperIndicators();
    }
  }

  /**
   * Removes both pending slide runnables, then hides the left indicator if that edge was active,
   * else the right one.
   */
  protected void cancelPageFlipperIndicators() {
    handler.removeCallbacks(onSlidePageAgainAfterDelayRunnable);
    handler.removeCallbacks(onSlidePageAfterDelayRunnable);

    if (touchingLeftEdge == true) {
      dispatchOnUpdatePageFlipperIndicator(true, false);
      touchingLeftEdge = false;
    } else if (touchingRightEdge == true) {
      dispatchOnUpdatePageFlipperIndicator(false, false);
      touchingRightEdge = false;
    }
  }

  /**
   * Converts the manifest's pixel minimums to whole cells, rounding up, with a floor of 1, e.g.
   * minWidth 170 and a cell 80 wide gives 2.125, so 3 columns.
   */
  protected Point getMinGridSizeForWidget(WidgetLayout w) {
    Point minGridSize = new Point(1, 1);
    WidgetManifest manifest = w.getWidgetManifest();

    if (manifest != null) {
      int minWidth = manifest.minWidth;
      int minHeight = manifest.minHeight;

      Rect gridSize = DashboardLayout.getGridSize();

      int minColumns = (int) FloatMath.ceil((float) minWidth / (float) gridSize.width());
      int minRows = (int) FloatMath.ceil((float) minHeight / (float) gridSize.height());

      minGridSize.x = Math.max(1, minColumns);
      minGridSize.y = Math.max(1, minRows);
    }

    return minGridSize;
  }

}
