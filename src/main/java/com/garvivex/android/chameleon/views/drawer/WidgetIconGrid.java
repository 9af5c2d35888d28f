/*
 * Shows a drawer grid of widget icons and reports the one the user picks. A click on a non-blank
 * item fades in a selection indicator: a circle for this app's own widgets, a rounded square for
 * Android app widgets. It then notifies the Listener after a short delay. An app widget with
 * several providers first shows a popup menu of provider labels. The menu's dismiss callback fades
 * the indicator out unless an item was chosen. onWidgetsUpdated builds, filters and sorts the item
 * list, and on Jelly Bean and later setListItems splits it into two groups.
 */
package com.garvivex.android.chameleon.views.drawer;

import android.animation.ObjectAnimator;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.UniversalClick;
import com.garvivex.android.chameleon.widgets.AndroidAppWidgetInfo;
import com.garvivex.android.chameleon.widgets.AppWidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WidgetIconGrid extends IconGrid {

    public static final int ICON_DRAW_SIZE_PHONE_DIP = 48;
    public static final int ICON_DRAW_SIZE_SMALL_DIP = 58;
    public static final int ICON_DRAW_SIZE_LARGE_DIP = 58;

    /**
     * Icon size in pixels, assigned outside this class and zero until then. init copies it into
     * the grid layout, so it must hold its final value before any instance is constructed.
     * onLayout and both indicator views read it on every pass.
     */
    public static int ICON_DRAW_SIZE = 0;

    public static final float SELECTED_STROKE_WIDTH_PHONE_DIP = 8f;
    public static final float SELECTED_STROKE_WIDTH_DIP = 8f;

    public static float SELECTED_STROKE_WIDTH = 0;

    public static final float SELECTED_STROKE_PADDING_PHONE_DIP = 4.5f;
    public static final float SELECTED_STROKE_PADDING_DIP = 3f;

    public static float SELECTED_STROKE_PADDING = 0;

    public static final float SELECTED_STROKE_ROUNDED_RADIUS_PHONE_DIP = 10f;
    public static final float SELECTED_STROKE_ROUNDED_RADIUS_DIP = 16f;

    public static float SELECTED_STROKE_ROUNDED_RADIUS = 0;

    public static float PATH_OFFSET = 0;

    /**
     * PopupMenu's dismiss-listener interface and its setter, found by reflection. They are static
     * so the lookup runs once per process once it succeeds; if it fails they stay null and each
     * new instance tries again.
     */
    private static Class<?> onDismissListenerInterface;
    private static Method setOnDismissListener;

    public interface Listener {
        public void onRequestWidgetSelect(WidgetInfo widgetInfo);
    }

    private Listener listener;

    public void setListener(Listener value) {
        listener = value;
    }

    private void dispatchOnRequestWidgetSelect() {
        if (listener != null) listener.onRequestWidgetSelect(selectedWidget);
    }

    /**
     * Last clicked non-blank item. The delayed dispatch and the popup click handler read it, so it
     * must be set before either can run.
     */
    private WidgetInfo selectedWidget = null;

    private int appWidgetsPage = -1;
    private PopupMenu popupMenu = null;
    private View popupPositionerView = null;

    /**
     * Set when a popup item is picked, because the dismiss callback follows the click. It stops
     * that dismiss from fading out an indicator whose selection is still pending, and the dismiss
     * handler clears it again.
     */
    private boolean popupItemSelected = false;

    private SelectedWidgetIndicatorView widgetIndicatorView = null;
    private SelectedAppWidgetIndicatorView appWidgetIndicatorView = null;

    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;

    /**
     * Whichever indicator view was last faded in. hideIndicators and the dismiss fade-out act only
     * on this one.
     */
    private View activeIndicatorView = null;

    /**
     * Sorted list last built by onWidgetsUpdated, cleared in destroy.
     */
    private ArrayList<WidgetInfo> widgetsCompositeCollection;

    public WidgetIconGrid(Context context, android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public WidgetIconGrid(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public WidgetIconGrid(Context context) {
        super(context);

        init();
    }

    /**
     * Posted 300 ms after a click so the 100 ms indicator fade-in is seen before the listener
     * reacts. It is removed before each new click, so rapid clicks dispatch only the last
     * selection.
     */
    private Runnable dispatchOnRequestWidgetSelectRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchOnRequestWidgetSelect();
        }
    };

    /**
     * Both indicators get the same Rect instance. SelectedAppWidgetIndicatorView.setIconRect
     * writes this grid's iconRect field, because that inner class declares none of its own. So the
     * check skips invalidation while the same rect comes back on every draw.
     */
    protected void onAfterDrawDefaultIcon(Canvas canvas, ListItem item, Rect gridSlot, DefaultIconDrawDetails defaultIconDrawDetails) {
        // hand the drawn icon rect to the indicator views so they can stroke around the visible icon
        if (iconRect == null || !iconRect.equals(defaultIconDrawDetails.icon_rect)) {
            widgetIndicatorView.setIconRect(defaultIconDrawDetails.icon_rect);
            widgetIndicatorView.invalidate();
            appWidgetIndicatorView.setIconRect(defaultIconDrawDetails.icon_rect);
            appWidgetIndicatorView.invalidate();
        }
    }

    /**
     * Shared with SelectedAppWidgetIndicatorView, which assigns and draws from it; holds a
     * reference to the grid's icon rect, not a copy.
     */
    private Rect iconRect = null;

    protected void onListItemClicked(ListItem item, Point gridCoord, Rect hitRect) {
        if (item != null && item instanceof WidgetInfo) {
            WidgetInfo widget = (WidgetInfo) item;
            // BLANK items are ignored entirely: no click sound, no selection change and no
            // indicator.
            if (widget.getType() != WidgetInfo.Type.BLANK) {
                UniversalClick.get().click();
                selectedWidget = widget;
                // Cancels a dispatch still pending from an earlier click before the new selection
                // is shown.
                handler.removeCallbacks(dispatchOnRequestWidgetSelectRunnable);
                Rect gridPosition = lookup_getGridPositionForItem(selectedWidget);
                // The indicator view is twice ICON_DRAW_SIZE square and is centred on the slot.
                // For example, ICON_DRAW_SIZE 96 gives a 192 px view; in a 156 px wide slot, (156
                // - 192) * 0.5 = -18, so the view starts 18 px left of the slot's edge.
                float iconX = gridPosition.left + (((float) gridPosition.width()) - ((float) ICON_DRAW_SIZE * 2f)) * 0.5f;
                float iconY = gridPosition.top + (((float) gridPosition.height()) - ((float) ICON_DRAW_SIZE * 2f)) * 0.5f;
                boolean isAndroidAppWidget = selectedWidget instanceof AndroidAppWidgetInfo;
                if (isAndroidAppWidget) {
                    AndroidAppWidgetInfo aaw = (AndroidAppWidgetInfo)selectedWidget;
                    appWidgetIndicatorView.setX(iconX);
                    appWidgetIndicatorView.setY(iconY);

                    // The pending fade-out is stopped first so it cannot later hide the new
                    // indicator. The old indicator is then zeroed before the active view is
                    // switched and faded in from 0.
                    fadeOutAnimator.cancel();
                    hideIndicators();
                    activeIndicatorView = appWidgetIndicatorView;
                    fadeInAnimator.cancel();
                    fadeInAnimator.setTarget(activeIndicatorView);
                    fadeInAnimator.start();

                    // A menu is shown only when there is more than one provider. With zero, one or
                    // a null list, the selection goes straight to the delayed dispatch.
                    if (aaw.getAppWidgetProviderInfos() != null && aaw.getAppWidgetProviderInfos().size() > 1) {
                        // The invisible anchor view is moved to the slot's top-left so the popup
                        // opens beside the clicked icon.
                        popupPositionerView.setX(gridPosition.left);
                        popupPositionerView.setY(gridPosition.top);
                        // Items from the previous popup are removed; labels are added in provider
                        // order, and duplicate labels appear twice.
                        popupMenu.getMenu().clear();
                        for (AppWidgetProviderInfo appWidgetProviderInfo : aaw.getAppWidgetProviderInfos()) {
                            popupMenu.getMenu().add(appWidgetProviderInfo.label);
                        }
                        popupMenu.show();
                    } else {
                        handler.postDelayed(dispatchOnRequestWidgetSelectRunnable, 300);
                    }
                } else {

                    // selectedWidget was cast from a non-null WidgetInfo, so this branch runs for
                    // every selection that is not an Android app widget.
                    boolean isChameleonWidget = selectedWidget instanceof WidgetInfo;
                    if (isChameleonWidget) {
                        widgetIndicatorView.setX(iconX);
                        widgetIndicatorView.setY(iconY);

                        fadeOutAnimator.cancel();
                        hideIndicators();
                        activeIndicatorView = widgetIndicatorView;
                        fadeInAnimator.cancel();
                        fadeInAnimator.setTarget(activeIndicatorView);
                        fadeInAnimator.start();

                        handler.postDelayed(dispatchOnRequestWidgetSelectRunnable, 300);
                    }
                }
            }
        }
    }

    /**
     * Configures the grid, wires the popup and creates the indicator views and animators. The
     * constructors call it after super, so the base IconGrid is ready before settings and child
     * views are added.
     */
    private void init() {
        GridLayoutSettings gridLayoutSettings = new GridLayoutSettings();

        gridLayoutSettings.icon_draw_width = ICON_DRAW_SIZE;
        gridLayoutSettings.icon_draw_height = ICON_DRAW_SIZE;
        // A slot is 1.5 times the icon size, square. For example, an icon of 96 px gives 144 px
        // slots, with 6 dip of padding each way.
        gridLayoutSettings.slot_width = (int) (((float) gridLayoutSettings.icon_draw_width) * 1.5f);
        gridLayoutSettings.slot_height = gridLayoutSettings.slot_width;
        gridLayoutSettings.slot_padding_horizontal = ChameleonActivity.convertFromDipToPixels(6);
        gridLayoutSettings.slot_padding_vertical = ChameleonActivity.convertFromDipToPixels(6);

        gridLayoutSettings.optimize_padding_vertical = false;
        setGridLayoutSettings(gridLayoutSettings);

        // the PopupMenu dismiss listener interface and setter are looked up reflectively
        if (setOnDismissListener == null) {
            try {
                Class<?>[] listenerInterfaces = PopupMenu.class.getClasses();
                for (Class<?> clazz : listenerInterfaces) {
                    // Takes the first nested class of PopupMenu whose name contains "OnDismiss"
                    // and assumes it is the listener interface.
                    if (clazz != null && clazz.getName() != null && clazz.getName().indexOf("OnDismiss") != -1) {
                        onDismissListenerInterface = clazz;
                        break;
                    }
                }

                // The setter is looked up only if an interface was found, so both statics are
                // either set together or setter stays null.
                if (onDismissListenerInterface != null) {
                    setOnDismissListener = PopupMenu.class.getMethod("setOnDismissListener", onDismissListenerInterface);
                }
            } catch (Exception e) {
                // Lookup failures are logged and shown as a toast. The popup still works, but
                // dismissal without a choice will then never fade the indicator out.
                e.printStackTrace();
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        PATH_OFFSET = (SELECTED_STROKE_WIDTH * 2f);

        popupPositionerView = new View(getContext());
        popupMenu = new PopupMenu(getContext(), popupPositionerView);
        popupMenu.setOnMenuItemClickListener(appWidgetPopupMenuClickListener);
        if (onDismissListenerInterface != null && setOnDismissListener != null) {
            try {
                // A dynamic proxy implements the interface found by reflection; ProxyListener
                // receives its calls.
                Object listener = Proxy.newProxyInstance(onDismissListenerInterface.getClassLoader(), new Class[]{onDismissListenerInterface}, new ProxyListener());
                setOnDismissListener.invoke(popupMenu, listener);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Added as a child so the popup's anchor is attached to the window; onLayout gives it a
        // slot-sized box.
        addView(popupPositionerView);

        widgetIndicatorView = new SelectedWidgetIndicatorView(getContext());
        // Both indicators start fully transparent and become visible only through fadeInAnimator.
        widgetIndicatorView.setAlpha(0);
        addView(widgetIndicatorView);

        appWidgetIndicatorView = new SelectedAppWidgetIndicatorView(getContext());
        appWidgetIndicatorView.setAlpha(0);
        addView(appWidgetIndicatorView);

        fadeInAnimator = new ObjectAnimator();
        fadeInAnimator.setDuration(100);
        fadeInAnimator.setInterpolator(new AccelerateInterpolator());
        fadeInAnimator.setPropertyName("alpha");
        // The target is set per use, in onListItemClicked, because one animator serves whichever
        // indicator is active.
        fadeInAnimator.setFloatValues(0f, 1f);

        fadeOutAnimator = new ObjectAnimator();
        // The 300 ms delay keeps the indicator on screen briefly after the popup closes, then it
        // fades over 200 ms.
        fadeOutAnimator.setStartDelay(300);
        fadeOutAnimator.setDuration(200);
        fadeOutAnimator.setInterpolator(new DecelerateInterpolator());
        fadeOutAnimator.setPropertyName("alpha");
        fadeOutAnimator.setFloatValues(1f, 0f);
    }

    /**
     * Ordering used below Jelly Bean: APP_WIDGET first, then HTML, then the rest. Ties go to
     * featured items, then to a case-insensitive name compare. A null sorts before a non-null
     * item.
     */
    private Comparator<WidgetInfo> widget_sort_comparator = new Comparator<WidgetInfo>() {
        @Override
        public int compare(WidgetInfo lhs, WidgetInfo rhs) {
            int compare = 0;
            if (lhs == null && rhs != null)
                compare = -1;
            else if (lhs != null && rhs == null)
                compare = 1;
            else if (lhs.getType() == WidgetInfo.Type.APP_WIDGET && rhs.getType() != WidgetInfo.Type.APP_WIDGET)
                compare = -1;
            else if (lhs.getType() != WidgetInfo.Type.APP_WIDGET && rhs.getType() == WidgetInfo.Type.APP_WIDGET)
                compare = 1;
            else if (lhs.getType() == WidgetInfo.Type.HTML && rhs.getType() != WidgetInfo.Type.HTML)
                compare = -1;
            else if (lhs.getType() != WidgetInfo.Type.HTML && rhs.getType() == WidgetInfo.Type.HTML)
                compare = 1;
            else if (lhs.hasPrivledge(Feature.PrivledgedWidgetInfo.Privledge.FEATURED_IN_WIDGET_LIST) && !rhs.hasPrivledge(Feature.PrivledgedWidgetInfo.Privledge.FEATURED_IN_WIDGET_LIST))
                compare = -1;
            else if (!lhs.hasPrivledge(Feature.PrivledgedWidgetInfo.Privledge.FEATURED_IN_WIDGET_LIST) && rhs.hasPrivledge(Feature.PrivledgedWidgetInfo.Privledge.FEATURED_IN_WIDGET_LIST))
                compare = 1;
            else
                compare = lhs.getName().compareToIgnoreCase(rhs.getName());

            return compare;
        }
    };

    /**
     * Ordering used on Jelly Bean and later: HTML, then UTILITY, then APP_WIDGET, then the rest,
     * with the same featured and name tie-breaks. setListItems then moves APP_WIDGET entries into
     * their own group whatever their position.
     */
    private Comparator<WidgetInfo> widget_sort_comparator_16 = new Comparator<WidgetInfo>() {
        @Override
        public int compare(WidgetInfo lhs, WidgetInfo rhs) {
            int compare = 0;
            if(lhs == null && rhs != null)
                compare = -1;
            else if(lhs != null && rhs == null)
                compare = 1;
            else if(lhs.getType() == WidgetInfo.Type.HTML && rhs.getType() != WidgetInfo.Type.HTML)
                compare = -1;
            else if(lhs.getType() != WidgetInfo.Type.HTML && rhs.getType() == WidgetInfo.Type.HTML)
                compare = 1;
            else if(lhs.getType() == WidgetInfo.Type.UTILITY && rhs.getType() != WidgetInfo.Type.UTILITY)
                compare = -1;
            else if(lhs.getType() != WidgetInfo.Type.UTILITY && rhs.getType() == WidgetInfo.Type.UTILITY)
                compare = 1;
            else if(lhs.getType() == WidgetInfo.Type.APP_WIDGET && rhs.getType() != WidgetInfo.Type.APP_WIDGET)
                compare = -1;
            else if(lhs.getType() != WidgetInfo.Type.APP_WIDGET && rhs.getType() == WidgetInfo.Type.APP_WIDGET)
                compare = 1;
            else if(lhs.hasPrivledge(Feature.PrivledgedWidgetInfo.Privledge.FEATURED_IN_WIDGET_LIST) && !rhs.hasPrivledge(Feature.PrivledgedWidgetInfo.Privledge.FEATURED_IN_WIDGET_LIST))
                compare = -1;
            else if(!lhs.hasPrivledge(Feature.PrivledgedWidgetInfo.Privledge.FEATURED_IN_WIDGET_LIST) && rhs.hasPrivledge(Feature.PrivledgedWidgetInfo.Privledge.FEATURED_IN_WIDGET_LIST))
                compare = 1;
            else
                compare = lhs.getName().compareToIgnoreCase(rhs.getName());

            return compare;
        }
    };

    /**
     * Rebuilds the list from the widget catalogue each time. Nothing changes when the catalogue
     * singleton is null.
     */
    public void onWidgetsUpdated() {
        if (WidgetCatalogue.get() != null) {
            widgetsCompositeCollection = new ArrayList<WidgetInfo>();
            Comparator<WidgetInfo> comparator_to_use = widget_sort_comparator;
            ArrayList<WidgetInfo> full_widget_list = WidgetCatalogue.get().lookup_getWidgets();
            if (full_widget_list != null) {
                for (WidgetInfo widgetInfo : full_widget_list) {
                    // Only catalogue entries flagged display_in_list are shown; a null catalogue
                    // list leaves just the app widgets, if any.
                    if(widgetInfo.display_in_list) {
                        widgetsCompositeCollection.add(widgetInfo);
                    }
                }
            }

            // Android app widgets are merged in only on Jelly Bean or later, and that case
            // switches to the second comparator.
            if (ChameleonActivity.VERSION_SDK >= Build.VERSION_CODES.JELLY_BEAN) {
                widgetsCompositeCollection.addAll(AppWidgetCatalogue.get().getAppWidgets());
                comparator_to_use = widget_sort_comparator_16;
            }
            Collections.sort(widgetsCompositeCollection, comparator_to_use);
            setListItems(widgetsCompositeCollection);
        }
    }

    @Override
    public void setListItems(ArrayList<? extends ListItem> listItems) {
        // On Jelly Bean and later the flat list becomes two groups: first all non-APP_WIDGET
        // items, then all APP_WIDGET items. Each group keeps the incoming sorted order. Items that
        // are not WidgetInfo are dropped here, while older versions pass the list unchanged to the
        // base grid.
        if (ChameleonActivity.VERSION_SDK >= Build.VERSION_CODES.JELLY_BEAN)  {
            ArrayList<WidgetInfo> chameleonWidgetInfos = new ArrayList<WidgetInfo>();
            ArrayList<WidgetInfo> androidAppWidgetInfos = new ArrayList<WidgetInfo>();
            for (int i = 0; i < listItems.size(); i++) {
                ListItem item = listItems.get(i);
                if (item instanceof WidgetInfo) {
                    WidgetInfo widgetInfo = (WidgetInfo)item;
                    if (widgetInfo.getType() == WidgetInfo.Type.APP_WIDGET)
                        androidAppWidgetInfos.add(widgetInfo);
                    else
                        chameleonWidgetInfos.add(widgetInfo);
                }
            }

            Group chameleonWidgetsGroup = new Group("Chameleon", chameleonWidgetInfos);

            Group androidWidgetsGroup = new Group("Android", androidAppWidgetInfos);

            ArrayList<Group> groups = new ArrayList<Group>();
            groups.add(chameleonWidgetsGroup);
            groups.add(androidWidgetsGroup);

            setGroups(groups);
        } else {
            super.setListItems(listItems);
        }
    }

    /**
     * Matches the chosen menu title against provider labels, stores that provider on the selected
     * widget, then dispatches after 300 ms. It always returns true to mark the click handled.
     */
    private PopupMenu.OnMenuItemClickListener appWidgetPopupMenuClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            boolean isAndroidAppWidget = selectedWidget instanceof AndroidAppWidgetInfo;
            if (selectedWidget != null && isAndroidAppWidget) {
                AndroidAppWidgetInfo aaw = (AndroidAppWidgetInfo)selectedWidget;
                if (aaw.getAppWidgetProviderInfos() != null) {
                    String title = menuItem.getTitle().toString();
                    if (title != null) {
                        for (AppWidgetProviderInfo appWidgetProviderInfo : aaw.getAppWidgetProviderInfos()) {
                            String label = appWidgetProviderInfo.label;
                            // The first provider whose label equals the title wins, so with
                            // duplicate labels a later provider can never be chosen. Null labels
                            // are skipped.
                            if (label != null && label.equals(title)) {
                                aaw.setAppWidgetProviderInfo(appWidgetProviderInfo);
                                handler.postDelayed(dispatchOnRequestWidgetSelectRunnable, 300);
                                // Set after the dispatch is posted so the dismiss that follows
                                // this click leaves the indicator visible.
                                popupItemSelected = true;
                                break;
                            }
                        }
                    }
                }
            }
            return true;
        }
    };

    /**
     * Handles every call made on the reflective dismiss-listener proxy, acting only on the method
     * named onDismiss and returning null.
     */
    public class ProxyListener implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("onDismiss")) {
                // The fade-out starts only when the popup closed without a choice and the active
                // indicator is at least partly visible.
                if (!popupItemSelected && activeIndicatorView != null && activeIndicatorView.getAlpha() > 0f) {
                    fadeOutAnimator.cancel();
                    fadeOutAnimator.setTarget(activeIndicatorView);
                    fadeOutAnimator.start();
                }
                // Reset on every dismiss so the next popup starts with no choice recorded.
                popupItemSelected = false;
            }
            return null;
        }
    }

    /**
     * Zeroes only the active indicator immediately, with no animation; the other one is already
     * transparent or was never shown.
     */
    public void hideIndicators() {
        if (activeIndicatorView != null) activeIndicatorView.setAlpha(0f);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int DOUBLE_ICON_DRAW_SIZE = ICON_DRAW_SIZE * 2;
        // Both indicators are laid out at the origin at twice the icon size; onListItemClicked
        // moves them with setX and setY. Relayout does not undo that, because translation is
        // separate from layout.
        widgetIndicatorView.layout(0, 0, DOUBLE_ICON_DRAW_SIZE, DOUBLE_ICON_DRAW_SIZE);
        appWidgetIndicatorView.layout(0, 0, DOUBLE_ICON_DRAW_SIZE, DOUBLE_ICON_DRAW_SIZE);
        int SIZE_ICON_DRAW_SIZE1_5 = (int) ((float) ICON_DRAW_SIZE * 1.5f);
        // 1.5 times the icon size matches the slot size set in init, so the popup anchor covers
        // one slot.
        popupPositionerView.layout(0, 0, SIZE_ICON_DRAW_SIZE1_5, SIZE_ICON_DRAW_SIZE1_5);
    }

    @Override
    public void destroy() {
        // Must run before the handler is nulled so a pending dispatch cannot fire after destroy.
        handler.removeCallbacks(dispatchOnRequestWidgetSelectRunnable);
        handler = null;
        selectedWidget = null;

        // Both popup listeners are detached so a late click or dismiss cannot reach this grid.
        popupMenu.setOnMenuItemClickListener(null);
        if (onDismissListenerInterface != null && setOnDismissListener != null) {
            try {
                // Passes a single null argument, clearing the dismiss listener through the
                // reflective setter. Errors are ignored.
                setOnDismissListener.invoke(popupMenu, new Object[]{null});
            } catch (Exception e) {
            }
        }
        popupMenu = null;

        if(widgetsCompositeCollection != null) widgetsCompositeCollection.clear();
        super.destroy();
    }

    /**
     * Circle indicator for this app's own widgets. It draws a stroked circle around the icon rect
     * the grid hands it.
     */
    public class SelectedWidgetIndicatorView extends View {
        private int topColour = Color.rgb(52, 175, 215);
        private int bottomColour = Color.rgb(30, 121, 171);

        private Rect iconRect = new Rect();

        private Paint circleStrokePaint;

        public SelectedWidgetIndicatorView(Context context) {
            super(context);
            init();
        }

        private void init() {
            circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circleStrokePaint.setStyle(Paint.Style.STROKE);
            circleStrokePaint.setStrokeWidth(SELECTED_STROKE_WIDTH);
            circleStrokePaint.setColor(0xFF33B5E5);
        }

        public void setIconRect(Rect value) {
            // A null rect is ignored and the last one kept; the reference is stored, so it follows
            // later changes the grid makes to that Rect.
            if (value != null) iconRect = value;
        }

        protected void onDraw(Canvas canvas) {
            if (iconRect != null) {
                // The centre is the icon rect's centre shifted by a quarter of the icon size on
                // both axes, e.g. 24 px for a 96 px icon. The offset is undone at once because the
                // same Rect is shared with the grid.
                int offset = Math.round((float) ICON_DRAW_SIZE * 0.25f);
                iconRect.offset(offset, offset);
                float x = iconRect.exactCenterX();
                float y = iconRect.exactCenterY();
                iconRect.offset(-offset, -offset);
                // The radius covers half the icon width plus half the stroke, then adds the
                // padding. For example, width 96, stroke 8 and padding 3 give (96 + 8) * 0.5 + 3 =
                // 55.
                float radius = ((((float) iconRect.width()) + SELECTED_STROKE_WIDTH) * 0.5f) + SELECTED_STROKE_PADDING;
                canvas.drawCircle(x, y, radius, circleStrokePaint);
            }
        }
    }

    /**
     * Rounded-square indicator for Android app widgets, drawn around the grid's shared iconRect.
     */
    public class SelectedAppWidgetIndicatorView extends View {
        private int topColour = Color.rgb(52, 175, 215);
        private int bottomColour = Color.rgb(30, 121, 171);

        private Paint rectStrokePaint;

        public SelectedAppWidgetIndicatorView(Context context) {
            super(context);
            init();
        }

        private void init() {
            rectStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rectStrokePaint.setStyle(Paint.Style.STROKE);
            rectStrokePaint.setStrokeWidth(SELECTED_STROKE_WIDTH);
            rectStrokePaint.setColor(0xFF33B5E5);
        }


        public void setIconRect(Rect value) {
            // Writes the enclosing grid's iconRect field; a null value keeps the previous rect.
            if (value != null) iconRect = value;
        }

        protected void onDraw(Canvas canvas) {
            if (iconRect != null) {
                // A negative inset grows the rect by the padding plus half the stroke, so the
                // stroke lies just outside the icon. For example, padding 3 and stroke 8 grow each
                // side by 7, so a 96 px icon becomes a 110 px square.
                float deflate = (-(SELECTED_STROKE_PADDING + (SELECTED_STROKE_WIDTH * 0.5f)));
                RectF rectF = new RectF(iconRect);
                rectF.inset(deflate, deflate);
                canvas.drawRoundRect(rectF, SELECTED_STROKE_ROUNDED_RADIUS, SELECTED_STROKE_ROUNDED_RADIUS, rectStrokePaint);
            }
        }
    }
}
