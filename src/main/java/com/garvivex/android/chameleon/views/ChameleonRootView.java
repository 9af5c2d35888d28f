/*
 * Root FrameLayout of the home screen. It builds, lays out and coordinates the wallpaper, the
 * dashboard, the launcher shelf, the underlay drawer, the edit shelf, the folder view, overlay
 * windows and the drag renderer. A single vertical offset is applied through positionViews: it
 * slides the wallpaper and dashboard up to reveal the app drawer, or down to reveal the edit
 * shelf. The current Mode decides how touches, gestures and Back presses are routed. The hosting
 * activity forwards lifecycle events through the activity_lifecycle_ methods, and applyUIElements
 * must run before most other calls because it creates the children and animators and registers the
 * catalogue listeners. Delayed steps such as mode transitions, dashboard switching and touch
 * blocking are chained through Runnables posted on the one Handler made in init.
 */
package com.garvivex.android.chameleon.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velretia.R;
import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.contextualization.ContextRuleSetScore;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView;
import com.garvivex.android.chameleon.dashboards.DashboardCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.model.AppFolder;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.UrlItem;
import com.garvivex.android.chameleon.model.User;
import com.garvivex.android.chameleon.model.Wallpaper;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.oauth.OAuthOptions;
import com.garvivex.android.chameleon.views.dashboards.DashboardPage;
import com.garvivex.android.chameleon.views.dashboards.DashboardSelectorLayout;
import com.garvivex.android.chameleon.views.dashboards.DashboardSwitcherLayout;
import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.dragging2.DragRenderer;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.drawer.TabbedHeader;
import com.garvivex.android.chameleon.views.drawer.UnderlayDrawer;
import com.garvivex.android.chameleon.views.editheader.DashboardEditShelf;
import com.garvivex.android.chameleon.views.editheader.PullAndHoldToEditWidgetsView;
import com.garvivex.android.chameleon.views.launcher.FoldertouchCaptureView;
import com.garvivex.android.chameleon.views.launcher.LaunchableAppFolderView;
import com.garvivex.android.chameleon.views.launcher.LauncherShelf;
import com.garvivex.android.chameleon.views.widget.AppWidgetHostWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutMenuContainer;
import com.garvivex.android.chameleon.views.window.OAuthWindow;
import com.garvivex.android.chameleon.views.window.OverlayBrowserWindowView;
import com.garvivex.android.chameleon.views.window.OverlayWindow;
import com.garvivex.android.chameleon.wallpaper.CatalogueWallpaperInfo;
import com.garvivex.android.chameleon.wallpaper.WallpaperCatalogue;
import com.garvivex.android.chameleon.widgets.AndroidAppWidgetInfo;
import com.garvivex.android.chameleon.widgets.AppWidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.youtube.YouTubeViewer;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.ArrayList;

public class ChameleonRootView extends FrameLayout implements DragDropInteraction.DropTarget_DragOver {
    public static final String TAG = "ChameleonDebug.ChameleonRootView";
    /**
     * Milliseconds the non-cancellable loading dialog may stay up during a prompted dashboard
     * switch; when it elapses, onDashboardSwitchTimeoutRunnable shows it again as a cancellable
     * dialog.
     */
    private static final long DASHBOARD_SWITCH_TIMEOUT = 15000;
    /**
     * Milliseconds after which a block started by blockTouch(true) lifts itself through
     * blockTouchTimeoutRunnable, so a transition that never unblocks cannot leave the screen
     * unresponsive past this limit.
     */
    private static final long BLOCK_TOUCH_TIMEOUT = 5000;
    /**
     * Extra milliseconds a newly chosen wallpaper stays on show, with touch blocked, after the
     * dashboard has risen back to the shelf in handleWallpaperChanged.
     */
    public static final long NEW_WALLPAPER_PREVIEW_DURATION = 1000;
    public static final int SHELF_HEIGHT_PHONE_DIP = 70;
    public static final int SHELF_HEIGHT_DIP = 95;
    public static final int SHELF_BOTTOM_PADDING_DIP = 100;
    /**
     * Raw sizes from the last onMeasure of any instance; they are static so getViewWidth and
     * getViewHeight can be read without a reference to this view.
     */
    private static int VIEW_WIDTH = 0;
    private static int VIEW_HEIGHT = 0;
    public static final int DASHBOARD_SHADOW_HEIGHT_DIP = 10;
    public static final int SHELF_BACKGROUND_SHADOW_HEIGHT_DIP = 15;
    public static final int PAGE_INDICATOR_HEIGHT_DIP = 5;

    /**
     * Pixel height of the launcher shelf. The dashboard rests at this offset in edit mode, the
     * edit shelf slides in over this height, and init copies it into holdToEditWidgetsLimit, so it
     * must hold its pixel value before a root view is constructed; this class reads it but does
     * not assign it.
     */
    public static int SHELF_HEIGHT;
    public static int SPINNER_SIZE = 60;
    /**
     * Pixel counterparts of the dip constants above; like SHELF_HEIGHT they are read but not
     * assigned by this class.
     */
    public static int SHELF_BACKGROUND_SHADOW_HEIGHT;
    public static int PAGE_INDICATOR_HEIGHT;
    public static int DASHBOARD_SHADOW_HEIGHT;
    public static int SHELF_BOTTOM_PADDING;

    /**
     * Band drawn across the top while an app or folder is dragged in APPS mode; dragging into that
     * band brings the dashboard back down.
     */
    private DragToDashboardHighlight drag_to_dashboard_highlight = null;
    private Listener listener;
    private DragRenderer drag_renderer;
    private User current_user;
    private PageIndicator page_indicator;

    /**
     * Non-null while a switch prompt is pending; promptUserSwitchDashboard builds a new prompt
     * only when it is null, and the cancel and button handlers reset it.
     */
    private AlertDialog.Builder contextSwitchingAlert;
    /**
     * Dashboard accepted in the switch prompt; read later by the runnables that run the switcher
     * transition and the loading dialog.
     */
    private Dashboard switchTargetDashboard = null;
    private ProgressDialog loadingDashboardDialog;

    /**
     * Created once in applyUIElements but attached as a child only while touch is blocked, so
     * isTouchBlocked can test membership instead of keeping a separate flag.
     */
    private TouchBlocker touch_blocker;

    private DashboardLayout dashboard_layout;
    private DashboardSelectorLayout dashboard_selector;
    private DashboardSwitcherLayout dashboard_switcher;
    private UnderlayDrawer app_background;
    /**
     * Its Y is the shared vertical offset of the home screen: positionViews writes it, and the
     * gesture and animation code reads it back as the current position.
     */
    private ChameleonWallpaperWrapper wallpaper_wrapper;
    private Button universal_click;
    private DashboardEditShelf edit_header_wrapper;
    private LauncherShelf app_launcher_wrapper;
    /**
     * Touch area over the launcher's gesture button at the bottom right; its touch, scroll, fling
     * and release callbacks drive the vertical slide.
     */
    private GestureView slide_dashboard_gesture_view;
    private LinearShadowView dashboard_swipe_shadow;
    private LaunchableAppFolderView app_folder_view;
    private FoldertouchCaptureView app_folder_touch_capture_view;
    private WidgetLayoutMenuContainer widget_menu;
    private OverlayWindow overlayWindow;

    /**
     * Carries a fling on to its target. Its value runs linearly from 1 to 10 and serves as a speed
     * factor in dashboard_slide_animator_update_listener, which integrates the velocity over the
     * wall-clock time between frames.
     */
    private ValueAnimator dashboard_slide_animator;
    /**
     * Tweens the offset from the current Y to dashboard_animator_target_position for animateTo;
     * its end listener refreshes the drag drop targets because their on-screen rectangles have
     * moved.
     */
    private ValueAnimator dashboard_animator;
    /**
     * When false, scroll and fling callbacks from the gesture view are ignored; it is cleared
     * during animations, in edit mode and after a fling, and set again on the next touch or
     * release.
     */
    private boolean allow_slide_gestures = true;
    /**
     * Set when an offset animation starts and cleared when an animator reaches its target; a touch
     * that lands while it is true does not take over the slide.
     */
    private boolean animatorIsRunning = false;
    private PullAndHoldToEditWidgetsView pull_and_hold_to_edit_view;
    /**
     * Signed pixels per second at the start of a fling; the slide animator multiplies it by a
     * growing factor.
     */
    private float startVelocity = 0;
    /**
     * Offset a fling is heading for: 0, SHELF_HEIGHT, shelfBottomMax or the fully raised APPS
     * offset.
     */
    private float targetY = 0;
    /**
     * Wall-clock time of the last manual or animated position update, used to turn a velocity into
     * a distance for the next step.
     */
    private long timeOfLastUpdate = 0;
    private float dashboard_animator_target_position = 0;
    /**
     * Factor that scales finger movement near the resting position in handleGestureViewScrolled;
     * see the worked numbers there.
     */
    private float pullDownMultiplier = 2;
    /**
     * Offset past which a pull-down starts the hold-to-edit countdown, and below which it is
     * cancelled.
     */
    private float holdToEditWidgetsLimit;
    /**
     * Lowest offset the dashboard may be dragged or flung to in edit mode: view height minus
     * SHELF_BOTTOM_PADDING, recomputed on layouts whose size changed, and 0 until the first of
     * them.
     */
    private float shelfBottomMax;
    /**
     * Flings slower than this, 200 dip per second converted to pixels, are ignored, and the
     * release handler settles the position instead.
     */
    private float minFlingVelocity = ChameleonActivity.convertFromDipToPixels(200);
    /**
     * GUID of the last dashboard the user answered a switch prompt for; it is not offered again
     * until onDashboardUpdated clears the value.
     */
    private String previouslyCancelledDashboardGUID = "";

    private ObjectAnimator app_folder_animator;

    /**
     * Drives the routing of touches, Back presses and gesture outcomes; change it through gotoMode
     * so the entry steps of the new mode run.
     */
    private Mode current_mode = Mode.NORMAL;
    private Handler handler = null;

    /**
     * Last appearance pushed to dashboard_layout by setWidgetEditModeAppearence, which skips
     * repeats of the same type.
     */
    private UnderlayDrawer.ContentType current_widget_edit_mode_apperance = UnderlayDrawer.ContentType.NONE;
    /**
     * Sub-state of edit mode picked on the edit shelf; read when a delayed appearance update runs
     * and when the page indicator is refreshed.
     */
    private DashboardEditShelf.EditState current_edit_state = DashboardEditShelf.EditState.NONE;

    /**
     * When true, the next resume from outside keeps the current mode; onActivityResume resets it
     * after use, so it covers one resume.
     */
    public boolean preventChangeModeOnResume = false;
    private boolean net_connection_available = false;
    /**
     * True between dragrenderer_startedDrag and dragrenderer_stoppedDrag; while set, this view
     * intercepts touches and hands them to the drag renderer.
     */
    private boolean dragging = false;
    /**
     * Marks that edit mode is being entered from a hold gesture, which startDashboardEditMode
     * animates slowly; it is consumed there.
     */
    private boolean hold_to_edit = false;
    private boolean appsReadyBeforeViews = false;
    /**
     * Together with firstLayoutComplete it makes onLayout call onFirstLayoutComplete once, on the
     * first layout after the children exist.
     */
    private boolean uiElementsCreated = false;
    private boolean firstLayoutComplete = false;
    /**
     * One-shot flag, set before the wrapper is given a replacement wallpaper in code, so the next
     * onWallpaperChanged is not treated as a user preview.
     */
    private boolean ignoreWallpaperChange = false;
    /**
     * Returned by droptarget_IsEnabled; no code here changes it.
     */
    private boolean droptarget_isdragenabled = true;

    /**
     * NORMAL rests the dashboard at 0, APPS slides it up to reveal the drawer, EDITING lowers it
     * to expose the edit shelf, SELECTING shows the dashboard selector, and SWITCHING covers a
     * prompted move to another dashboard.
     */
    public enum Mode {
        NORMAL,
        EDITING,
        SELECTING,
        SWITCHING,
        APPS
    }

    /**
     * Speed classes for animateTo: FAST is four view heights per second, MEDIUM one and SLOW half
     * of one.
     */
    public enum Velocity {
        FAST,
        MEDIUM,
        SLOW
    }

    /**
     * Static accessors for the size recorded in onMeasure; both read 0 before the first measure.
     */
    public static int getViewWidth() {
        return VIEW_WIDTH;
    }

    public static int getViewHeight() {
        return VIEW_HEIGHT;
    }

    /**
     * Notified when the context rules may have changed: after a new user is set and after a
     * context editing overlay closes.
     */
    public interface Listener {
        public void onContextRulesUpdated();
    }

    public void setListener(Listener value) {
        listener = value;
    }

    private void dispatchOnContextRulesUpdated() {
        if (listener != null) {
            listener.onContextRulesUpdated();
        }
    }

    /**
     * Each constructor defers to init, which prepares the Handler, the hold-to-edit limit and a
     * black background; the children are built later by applyUIElements.
     */
    public ChameleonRootView(Context context, boolean firstRun) {
        super(context);
        init(firstRun);
    }

    public ChameleonRootView(Context context) {
        super(context);

        init(false);
    }

    public ChameleonRootView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(false);
    }

    public ChameleonRootView(Context context, AttributeSet attrs, boolean firstRun) {
        super(context, attrs);
        init(firstRun);
    }

    public ChameleonRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(false);
    }

    public ChameleonRootView(Context context, AttributeSet attrs, int defStyle, boolean firstRun) {
        super(context, attrs, defStyle);
        init(firstRun);
    }

    /**
     * Entry points for the hosting activity, each named after the lifecycle event it mirrors; they
     * forward to the protected handlers below.
     */
    public void activity_lifecycle_pause() {
        onActivityPause();
    }

    public void activity_lifecycle_resume(boolean resumedWhileRunning) {
        onActivityResume(resumedWhileRunning);
    }

    public void activity_lifecycle_destroy() {
        onActivityDestroy();
    }

    public boolean activity_lifecycle_back() {
        return onActivityBack();
    }

    /**
     * Home acts like Back when the activity was already in front, closing overlays, folders or
     * modes in the same priority order; otherwise nothing happens here.
     */
    public void activity_lifecycle_home(boolean resumedWhileRunning) {
        if (resumedWhileRunning) {
            onActivityBack();
        }
    }

    /**
     * Passes a widget's intent result to the open overlay window, if there is one, and to the
     * dashboard; nothing is delivered before the dashboard exists.
     */
    public void activity_lifecycle_widgetintentresponse(String widget_id, String request_id, String json_data) {
        if (dashboard_layout != null) {
            if (overlayWindow!=null) {
                overlayWindow.applyWidgetIntentResponse(widget_id,request_id,json_data);
            }
            dashboard_layout.applyWidgetIntentResponse(widget_id, request_id, json_data);
        }
    }

    /**
     * Last non-empty score list received; getHighestScoringDashboard reads its first entry.
     */
    private ArrayList<ContextRuleSetScore> currentScores;

    /**
     * Decides whether to offer a switch to another dashboard, treating the first score as the
     * best. A prompt needs that dashboard to differ from the shown one and a final score of at
     * least 0.4, and then either a fresh wake-up or a high-confidence score. Example: screen off
     * at 1,000,000 ms and on at 1,400,000 ms, checked at 1,402,000 ms, means on for 2,000 ms
     * (under 4,000) with the off time 402,000 ms back (over 300,000), so the prompt appears even
     * without high confidence.
     */
    public void activity_lifecycle_contextualScoresUpdated(ArrayList<ContextRuleSetScore> scores, long screenOnTime, long screenOffTime) {
        if (scores!=null && scores.size()!=0) {
            currentScores = scores;
            ContextRuleSetScore highestScore = scores.size() > 0 ? scores.get(0) : null;
            // A GUID with no matching dashboard yields null; that differs from the current
            // dashboard, but dashboardToPrompt then stays null, so no prompt follows.
            Dashboard highestScoringDashboard = highestScore!=null ? getDashboardByGUID(highestScore.getGUID()) : null;
            // Requires the dashboard to be built, so this assumes applyUIElements has run.
            Dashboard currentDashboard = dashboard_layout.getDashboard();
            if (currentDashboard != highestScoringDashboard) {
                if (highestScore.getFinalScore() >= 0.4f) {
                    Dashboard dashboardToPrompt = null;
                    long now = SystemClock.elapsedRealtime();
                    if (now - screenOnTime < 4000 && //auto prompt if nearest score still valid & wake up
                            now - screenOffTime > 300000 && //and screen has been off for at least 5 minutes
                            screenOnTime != -1 && screenOffTime != -1) { //and their is valid on and off times
                        dashboardToPrompt = highestScoringDashboard;
                    } else if (highestScore.hasHighConfidenceScore() && highestScore.getFinalScore() >= 0.4f) {
                        dashboardToPrompt = highestScoringDashboard;
                    }

                    // A dashboard the user already answered for is skipped until a dashboard
                    // change clears previouslyCancelledDashboardGUID.
                    if (dashboardToPrompt!=null && !dashboardToPrompt.getGUID().equals(previouslyCancelledDashboardGUID)) {
                        promptUserSwitchDashboard(dashboardToPrompt);
                    }
                }
            }
        }
    }

    public void activity_lifecycle_preventModeChange(boolean value) {
        preventChangeModeOnResume = value;
    }

    public void activity_lifecycle_saveDashboards(boolean onuithread) {
        saveDashboards(onuithread);
    }

    /**
     * Teardown order matters. Catalogue listeners go first because they post to handler, which
     * destroyHandler later sets to null. The loading dialog is dismissed while the handler still
     * exists, so its timeout callback can be removed.
     */
    protected void onActivityDestroy() {
        removeCatalogListeners();
        removeUIElements();
        removeAllViews();
        dismissLoadingDashboardDialog();
        destroyHandler();
        firstLayoutComplete = false;
        current_user = null;
        dashboard_layout = null;
        listener = null;
    }

    /**
     * Pauses the dashboard and the launcher shelf; the mode and the offsets are left as they are.
     */
    protected void onActivityPause() {
        if (dashboard_layout != null) {
            dashboard_layout.pause();
        }
        if (app_launcher_wrapper!=null) {
            app_launcher_wrapper.pause();
        }
        Log.d(TAG, "onActivityPause");
    }

    /**
     * Flags are reset after the branch so preventChangeModeOnResume still counts for this resume,
     * and so an animation cut off by leaving the activity cannot keep gestures locked.
     */
    protected void onActivityResume(boolean resumedWhileRunning) {
        if (resumedWhileRunning) {
            onActivityResumedWhileRunning();
        } else {
            onActivityResumedFromExternal();
        }

        preventChangeModeOnResume = false;
        animatorIsRunning = false;
        allow_slide_gestures = true;
    }

    protected void onActivityResumedWhileRunning() {
        if (dashboard_layout != null) {
            dashboard_layout.resume(true);
        }
        if (app_launcher_wrapper!=null) {
            app_launcher_wrapper.resume();
        }
    }

    /**
     * Coming back from another app: close overlays that ask for it, return to the default mode
     * unless suppressed, and save before resuming the children.
     */
    protected void onActivityResumedFromExternal() {
        resumeToDefaultMode();
        saveDashboards(true);
        if (dashboard_layout != null) {
            dashboard_layout.resume(true);
        }
        if (app_launcher_wrapper!=null) {
            app_launcher_wrapper.resume();
        }
    }

    /**
     * Consumes Back in priority order. A touch block swallows it; otherwise an open overlay
     * navigates back, then an open folder closes, then edit mode lets the shelf handle it before
     * leaving edit mode, then APPS returns to the dashboard and SELECTING asks the selector.
     * Returns false when nothing consumed it.
     */
    protected boolean onActivityBack() {
        boolean interceptBackPress = false;
        if (isTouchBlocked()) {
            interceptBackPress = true;
        } else if (overlaywindow_isOpen()) {
            interceptBackPress = true;
            overlayWindow.goBack();
        } else if (folderIsOpen()) {
            interceptBackPress = true;
            closeFolder(true);
        } else if (current_mode == Mode.EDITING) {
            if (edit_header_wrapper != null) {
                interceptBackPress = edit_header_wrapper.handleBackPressed();
                if (interceptBackPress==false) {
                    interceptBackPress = true;
                    stopDashboardEditMode(true);
                }
            }
        } else if (current_mode == Mode.APPS) {
            interceptBackPress = true;
            animateTo(0, Velocity.FAST);
            gotoMode(Mode.NORMAL);
        } else if (current_mode == Mode.SELECTING) {
            interceptBackPress = dashboard_selector.handleBackPressed();
        }
        return interceptBackPress;
    }

    /**
     * A null user is ignored; otherwise folders, context rules and the dashboard are rebuilt from
     * the new user.
     */
    public void setCurrentUser(User user) {
        if (user != null) {
            Log.d(TAG, "XMLModel.setCurrentUser");
            current_user = user;
            handleCurrentUserChanged();
        }
    }

    /**
     * Children are added in this order, and later children draw above earlier ones. So the drawer
     * sits beneath the wallpaper and dashboard and shows when they slide away, while the drag
     * renderer and selector stay on top. The wallpaper must exist before the dashboard, which
     * receives it, and the dashboard before the widget menu. The touch blocker and dashboard
     * switcher are created but not attached. The catalogues must already exist, since
     * applyCatalogListeners does not check them for null.
     */
    public void applyUIElements() {
        ui_applyUniversalClick();
        ui_applyTouchBlocker();
        ui_applyUnderlayDrawer();
        ui_applyEditHeader();
        ui_applyWallpaper();
        ui_applyDashboard();
        ui_applyDragFromDrawerToDashboard();
        ui_applyAppLauncher();
        ui_applyPageIndicator();
        ui_applyDashboardGestureView();
        ui_applyWidgetLayoutMenu();
        ui_applyFolderView();
        ui_applyDragListItemOverlay();
        ui_applyDashboardSwitcher();
        ui_applyDashboardSelector();

        // Set before the orientation pass so the next layout can run onFirstLayoutComplete.
        uiElementsCreated = true;

        onOrientationChanged(ChameleonActivity.ORIENTATION);

        applyCatalogListeners();
    }

    /**
     * The overlay goes first because it has no ui_remove step of its own; the rest undo the apply
     * steps, and the page indicator has no remove step here.
     */
    public void removeUIElements() {
        overlaywindow_destroy();
        ui_removeUniversalClick();
        ui_removeTouchBlocker();
        ui_removeUnderlayDrawer();
        ui_removeEditHeader();
        ui_removeWallpaper();
        ui_removeDashboardSwitcher();
        ui_removeDashboardSelector();
        ui_removeDashboard();
        ui_removeDragFromDrawerToDashboard();
        ui_removeAppLauncher();
        ui_removeDashboardGestureView();
        ui_removeWidgetLayoutMenu();
        ui_removeFolderView();
        ui_removeDragListItemOverlay();
    }

    /**
     * Forwards real changes to the dashboard only; the stored value is also read when the
     * dashboard is created.
     */
    public void setConnectionAvailable(boolean value) {
        if (value != net_connection_available) {
            net_connection_available = value;
            handleConnectionAvailableChanged(net_connection_available);
        }
    }

    /**
     * Takes the whole gesture away from the children while a drag runs, while touch is blocked, or
     * while the selector is up without an overlay. The dashboard's half-tracked touch state is
     * cleared so it does not act on a gesture it no longer receives.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean onInterceptTouchEvent = false;

        if (dragging == true || isTouchBlocked() || (current_mode == Mode.SELECTING && !overlaywindow_isOpen())) {
            Log.d(ChameleonRootView.TAG, "INTERCEPTING TOUCH BLOCKED");
            onInterceptTouchEvent = true;
            dashboard_layout.clearAllTouchStates();
        } else {
            onInterceptTouchEvent = super.onInterceptTouchEvent(e);
        }

        return onInterceptTouchEvent;
    }

    /**
     * A lift, an outside touch or a second finger ends a drag in progress before routing. Events
     * then go to the touch blocker, the drag renderer or the selector, in that priority. The
     * selector branch reports the event as handled whatever the selector returns.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        final int motionEventType = e.getAction() & MotionEvent.ACTION_MASK;
        switch (motionEventType) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_DOWN:
                drag_renderer.chameleonroot_stopDrag();
                break;
        }
        boolean returnVal = true;
        if (isTouchBlocked()) {
            returnVal = touch_blocker.onTouchEvent(e);
            dashboard_layout.clearAllTouchStates();
        } else if (dragging) {
            returnVal = drag_renderer.dispatchTouchEvent(e);
        } else if (current_mode == Mode.SELECTING && !overlaywindow_isOpen()) {
            dashboard_selector.onTouchEvent(e);
            dashboard_layout.clearAllTouchStates();
        } else {
            returnVal = super.onTouchEvent(e);
        }

        return returnVal;
    }

    private void dragrenderer_updateDropTargets() {
        if (drag_renderer != null) {
            drag_renderer.updateDropTargets();
        }
    }

    /**
     * Marks the drag and dispatches a synthetic ACTION_DOWN at 0,0 to this view. A down event
     * resets the ViewGroup's touch targets, and because dragging is already true,
     * onInterceptTouchEvent claims the new stream. The moves that follow then reach onTouchEvent
     * and the drag renderer instead of the child where the drag began.
     */
    public void dragrenderer_startedDrag() {
        dragging = true;
        Log.d(ChameleonRootView.TAG, "start drag interupt!");
        dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    public void dragrenderer_stoppedDrag() {
        Log.d("test", "dragrenderer_stoppingDrag:finished");
        dragging = false;
    }

    /**
     * The blocker is removed first so a second block does not add it twice, and so re-adding puts
     * it above views attached since. Blocking cancels pending block and unblock runnables and
     * restarts the BLOCK_TOUCH_TIMEOUT release; unblocking just detaches it and leaves pending
     * runnables alone.
     */
    public void blockTouch(boolean value) {
        if (indexOfChild(touch_blocker) != -1) {
            removeView(touch_blocker);
        }

        if (value) {
            if (touch_blocker != null) {
                addView(touch_blocker);
            }

            handler.removeCallbacks(blockTouchRunnable);
            handler.removeCallbacks(unblockTouchRunnable);
            handler.removeCallbacks(blockTouchTimeoutRunnable);
            handler.postDelayed(blockTouchTimeoutRunnable, BLOCK_TOUCH_TIMEOUT);
        }
    }

    /**
     * Releases a block that nothing else ended within BLOCK_TOUCH_TIMEOUT.
     */
    private Runnable blockTouchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            blockTouch(false);
        }
    };

    private Runnable blockTouchRunnable = new Runnable() {
        @Override
        public void run() {
            blockTouch(true);
        }
    };

    /**
     * Posted by handleWallpaperChanged to end the block once the wallpaper preview has been shown.
     */
    private Runnable unblockTouchRunnable = new Runnable() {
        @Override
        public void run() {
            blockTouch(false);
        }
    };

    /**
     * True while the blocker is a child; after ui_removeTouchBlocker the field is null,
     * indexOfChild returns -1, and this reports false.
     */
    public boolean isTouchBlocked() {
        return indexOfChild(touch_blocker) > -1;
    }

    /**
     * Records the spec sizes before measuring the children; with an UNSPECIFIED spec the recorded
     * size may be 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        VIEW_WIDTH = MeasureSpec.getSize(widthMeasureSpec);
        VIEW_HEIGHT = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Lays out the known children by hand instead of calling FrameLayout's layout, so a child not
     * handled here keeps its old bounds. The full-size panels are then moved vertically by
     * positionViews through setY.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int viewWidth = (r - l);
        int viewHeight = (b - t);

        if (wallpaper_wrapper != null) {
            wallpaper_wrapper.layout(l, t, r, b);
        }

        if (dashboard_layout != null) {
            dashboard_layout.layout(l, t, r, b);
        }

        if (dashboard_selector != null) {
            dashboard_selector.layout(l, t, r, b);
        }

        if (dashboard_switcher != null) {
            dashboard_switcher.layout(l, t, r, b);
        }

        if (app_background != null) {
            app_background.layout(l, t, r, b);
        }

        if (app_launcher_wrapper != null) {
            app_launcher_wrapper.layout(l, t, r, b);
        }

        if (edit_header_wrapper != null) {
            // Keeps the edit shelf's button width equal to the launcher's; the launcher is created
            // in the same applyUIElements pass, so it is expected to exist here.
            edit_header_wrapper.setButtonWidth(app_launcher_wrapper.getButtonWidth(), false);
            edit_header_wrapper.layout(l, t, r, b);
        }

        if (page_indicator != null) {
            // A strip just above the shelf, PAGE_INDICATOR_HEIGHT minus one pixel tall. Example:
            // bottom 1280, SHELF_HEIGHT 140 and PAGE_INDICATOR_HEIGHT 10 give top 1131 and bottom
            // 1140.
            page_indicator.layout(l, b - SHELF_HEIGHT - PAGE_INDICATOR_HEIGHT + 1, r, b - SHELF_HEIGHT);
        }

        if (app_folder_view != null) {
            app_folder_touch_capture_view.layout(l, t, r, b);
            app_folder_view.layout(l, t, r, b);
        }

        if (drag_to_dashboard_highlight != null) {
            // The highlight covers the top band, as tall as the drawer's tabbed header.
            drag_to_dashboard_highlight.layout(l, t, r, t + TabbedHeader.DEFAULT_HEIGHT);
        }

        if (dashboard_swipe_shadow != null) {
            dashboard_swipe_shadow.layout(l, t, r, t + DASHBOARD_SHADOW_HEIGHT);
        }

        if (overlayWindow != null) {
            overlayWindow.layout(l, t, r, b);
        }

        if (drag_renderer != null) {
            drag_renderer.layout(l, t, r, b);
        }

        if (widget_menu != null) {
            widget_menu.layout(l, t, r, b);
        }

        if (slide_dashboard_gesture_view != null) {
            // The gesture area is the bottom-right corner, as wide as the launcher's button and as
            // tall as the shelf; with no launcher it gets zero width.
            int width = app_launcher_wrapper != null ? app_launcher_wrapper.getButtonWidth() : 0;
            int height = SHELF_HEIGHT;
            slide_dashboard_gesture_view.layout(r - width, b - height, r, b);
        }

        if (touch_blocker != null) {
            touch_blocker.layout(l, t, r, b);
        }

        // Runs once, on the first layout after applyUIElements, when the dashboard pages and the
        // view width are known.
        if (!firstLayoutComplete && uiElementsCreated) {
            firstLayoutComplete = true;
            onFirstLayoutComplete();
        }

        // After a size change, offsets tied to the old height are applied again. A lowered edit
        // view is pinned to the new height and APPS to minus that height, and the tween is
        // cancelled first so it does not write stale values afterwards.
        if (changed) {

            if (current_mode == Mode.EDITING && wallpaper_wrapper.getY() > SHELF_HEIGHT) {
                if (changed) {
                    dashboard_animator.cancel();
                    positionViews(getViewHeight());
                }
            }

            if (current_mode == Mode.APPS) {
                dashboard_animator.cancel();
                positionViews(-getViewHeight());
            }

            // Recomputed here so drags and flings in edit mode stop at the right place after a
            // rotation.
            shelfBottomMax = getViewHeight() - SHELF_BOTTOM_PADDING;

            // With the edit shelf closed the indicator shows dashboard pages, as in NORMAL;
            // otherwise it follows the mode.
            if (uiElementsCreated) {
                if (current_mode == Mode.EDITING) {
                    if (edit_header_wrapper.isShelfOpen() == false) {
                        updatePageIndicatorBasedOnMode(Mode.NORMAL);
                    } else {
                        updatePageIndicatorBasedOnMode(current_mode);
                    }
                } else {
                    updatePageIndicatorBasedOnMode(current_mode);
                }
            }
        }
    }

    /**
     * The Handler binds to the Looper of the constructing thread, so the runnables posted in this
     * class run there; holdToEditWidgetsLimit takes SHELF_HEIGHT as it is at this moment.
     */
    private void init(boolean firstRun) {
        handler = new Handler();

        holdToEditWidgetsLimit = SHELF_HEIGHT;

        setBackgroundColor(0xFF000000);
    }

    /**
     * Creates a 1x1 invisible button and registers it with UniversalClick, whose click() is called
     * on some slide transitions; ui_removeUniversalClick destroys that registration.
     */
    private void ui_applyUniversalClick() {
        if (universal_click == null) {
            universal_click = new Button(getContext());
            universal_click.setLayoutParams(LayoutParamUtils.sizeTo(1, 1));
            universal_click.setVisibility(INVISIBLE);
            UniversalClick.get(universal_click);
            addView(universal_click);
        }
    }

    private void ui_removeUniversalClick() {
        if (universal_click != null) {
            removeView(universal_click);
            UniversalClick.destroy();
            universal_click = null;
        }
    }

    /**
     * Only created here; blockTouch attaches and detaches it.
     */
    private void ui_applyTouchBlocker() {
        if (touch_blocker == null) {
            touch_blocker = new TouchBlocker(getContext());
        }
    }

    private void ui_removeTouchBlocker() {
        if (touch_blocker != null) {
            touch_blocker = null;
        }
    }

    /**
     * Loads apps, shortcuts, folders and wallpapers only from catalogues that exist now; later
     * changes arrive through the catalogue listeners.
     */
    private void ui_applyUnderlayDrawer() {
        if (app_background == null) {
            app_background = new UnderlayDrawer(getContext());
            app_background.setContentType(UnderlayDrawer.ContentType.NONE);
            app_background.setListener(underlayDrawerListener);
            app_background.setContentType(UnderlayDrawer.ContentType.APPS);

            if (LaunchableCatalogue.get() != null) {
                app_background.setAllApps(LaunchableCatalogue.get().getAllApplications());
                app_background.setAllShortcuts(LaunchableCatalogue.get().getAllShortcuts());
                app_background.setAllFolders(LaunchableCatalogue.get().getLinkedFolders());
            }

            if (WallpaperCatalogue.get() != null) {
                app_background.setAllWallpapers(WallpaperCatalogue.get().getWallpapers());
            }

            addView(app_background);
        }
    }

    private void ui_removeUnderlayDrawer() {
        if (app_background != null) {
            removeView(app_background);
            app_background.destroy();
            app_background = null;
        }
    }

    private void ui_applyEditHeader() {
        if (edit_header_wrapper == null) {
            edit_header_wrapper = new DashboardEditShelf(getContext());
            edit_header_wrapper.setLayoutParams(LayoutParamUtils.wrapContent());
            edit_header_wrapper.setListener(edit_header_wrapper_listener);
            addView(edit_header_wrapper);
        }

        // The pull-and-hold hint is added without a layout here; positionViews lays it out to the
        // pulled height.
        if (pull_and_hold_to_edit_view == null) {
            pull_and_hold_to_edit_view = new PullAndHoldToEditWidgetsView(getContext());
            pull_and_hold_to_edit_view.setLayoutParams(LayoutParamUtils.wrapContent());
            pull_and_hold_to_edit_view.setListener(hold_to_edit_view_listener);
            addView(pull_and_hold_to_edit_view);
        }
    }

    private void ui_removeEditHeader() {
        if (edit_header_wrapper != null) {
            removeView(edit_header_wrapper);
            edit_header_wrapper.destroy();
            edit_header_wrapper = null;
        }

        if (pull_and_hold_to_edit_view != null) {
            removeView(pull_and_hold_to_edit_view);
            pull_and_hold_to_edit_view.destroy();
            pull_and_hold_to_edit_view = null;
        }
    }

    private void ui_applyWallpaper() {
        if (wallpaper_wrapper == null) {
            wallpaper_wrapper = new ChameleonWallpaperWrapper(getContext());
            wallpaper_wrapper.setLayoutParams(LayoutParamUtils.matchParent());
            wallpaper_wrapper.setListener(wallpaper_wrapper_listener);
            addView(wallpaper_wrapper);
        }
    }

    private void ui_removeWallpaper() {
        if (wallpaper_wrapper != null) {
            removeView(wallpaper_wrapper);
            wallpaper_wrapper.destroy();
            wallpaper_wrapper = null;
        }
    }

    /**
     * Starts invisible; gotoMode hides it again whenever SELECTING is left.
     */
    private void ui_applyDashboardSelector() {
        if (dashboard_selector==null) {
            dashboard_selector = new DashboardSelectorLayout(getContext());
            dashboard_selector.setListener(dashboard_selector_listener);
            dashboard_selector.setVisibility(INVISIBLE);
            addView(dashboard_selector);
        }
    }

    private void ui_removeDashboardSelector() {
        if (dashboard_selector!=null) {
            removeView(dashboard_selector);
            dashboard_selector.destroy();
            dashboard_selector = null;
        }
    }

    /**
     * The dashboard gets the wallpaper wrapper, so ui_applyWallpaper must run first. The shadow is
     * shown under the raised dashboard while the offset is negative. Both animators are created
     * together, guarded by the slide animator alone.
     */
    private void ui_applyDashboard() {
        if (dashboard_layout == null) {
            dashboard_layout = new DashboardLayout(getContext(), wallpaper_wrapper);
            dashboard_layout.setConnectionAvailable(getConnectionAvailable());
            dashboard_layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            dashboard_layout.setListener(dashboard_layout_listener);
            addView(dashboard_layout);
        }

        if (dashboard_swipe_shadow == null) {
            dashboard_swipe_shadow = new LinearShadowView(getContext());
            dashboard_swipe_shadow.setLayoutParams(LayoutParamUtils.matchParent());
            dashboard_swipe_shadow.setAlphas(0.5f, 0f);
            dashboard_swipe_shadow.setVisibility(INVISIBLE);
            addView(dashboard_swipe_shadow);
        }

        if (dashboard_slide_animator == null) {
            dashboard_slide_animator = new ValueAnimator();
            dashboard_slide_animator.setInterpolator(new LinearInterpolator());
            // These values are a factor, not pixels: the update listener uses them to raise the
            // fling speed from 2 to 11 times startVelocity.
            dashboard_slide_animator.setFloatValues(1, 10);
            dashboard_slide_animator.addUpdateListener(dashboard_slide_animator_update_listener);

            dashboard_animator = new ValueAnimator();
            dashboard_animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    dragrenderer_updateDropTargets();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            dashboard_animator.addUpdateListener(dashboard_animator_update_listener);
        }
    }

    /**
     * Animators are cancelled and stripped of listeners so a late frame cannot call positionViews
     * on removed views.
     */
    private void ui_removeDashboard() {
        if (dashboard_layout != null) {
            removeView(dashboard_layout);
            dashboard_layout.destroy();
            dashboard_layout = null;
        }

        if (dashboard_swipe_shadow != null) {
            dashboard_swipe_shadow.destroy();
            removeView(dashboard_swipe_shadow);
            dashboard_swipe_shadow = null;
        }

        if (dashboard_slide_animator != null) {
            dashboard_slide_animator.cancel();
            dashboard_slide_animator.removeAllListeners();
            dashboard_slide_animator.removeAllUpdateListeners();
            dashboard_slide_animator = null;
        }

        if (dashboard_animator != null) {
            dashboard_animator.cancel();
            dashboard_animator.removeAllListeners();
            dashboard_animator.removeAllUpdateListeners();
            dashboard_animator = null;
        }
    }

    private void ui_applyDragFromDrawerToDashboard() {
        if (drag_to_dashboard_highlight == null){
            drag_to_dashboard_highlight = new DragToDashboardHighlight(getContext());
            addView(drag_to_dashboard_highlight);
        }
    }

    private void ui_removeDragFromDrawerToDashboard() {
        if (drag_to_dashboard_highlight != null) {
            removeView(drag_to_dashboard_highlight);
            drag_to_dashboard_highlight.destroy();
            drag_to_dashboard_highlight = null;
        }
    }

    /**
     * Lowers the raised dashboard until a header-high band of it shows at the top, and lights that
     * band as a drop zone. Example: with a wallpaper height of 1280, a header of 100 and a shadow
     * of 10, the offset goes from -1290 to -1180.
     */
    private void ui_showDragFromDrawerToDashboard() {
        if (current_mode == Mode.APPS) {
            animateTo(-wallpaper_wrapper.getHeight() + TabbedHeader.DEFAULT_HEIGHT, Velocity.SLOW);
            drag_to_dashboard_highlight.showHighlight(true);
        }
    }

    /**
     * Returns the dashboard to the full APPS offset, raised by its own height plus the shadow
     * height.
     */
    private void ui_hideDragFromDrawerToDashboard() {
        if (current_mode == Mode.APPS) {
            drag_to_dashboard_highlight.showHighlight(false);
            animateTo(-wallpaper_wrapper.getHeight() - DASHBOARD_SHADOW_HEIGHT, Velocity.SLOW);
        }
    }

    private void ui_applyPageIndicator() {
        page_indicator = new PageIndicator(getContext());
        addView(page_indicator);
    }

    /**
     * Only created here; switchToHighestScoringDashboardRunnable attaches it on top, and
     * onDashboardSwitcherTransitionOutCompleteRunnable removes it.
     */
    private void ui_applyDashboardSwitcher() {
        dashboard_switcher = new DashboardSwitcherLayout(getContext());
    }

    private void ui_removeDashboardSwitcher() {
        if (dashboard_switcher!=null) {
            if (indexOfChild(dashboard_switcher)>-1) {
                removeView(dashboard_switcher);
            }
            dashboard_switcher.destroy();
            dashboard_switcher = null;
        }
    }

    private void ui_applyAppLauncher() {
        if (app_launcher_wrapper == null) {
            app_launcher_wrapper = new LauncherShelf(getContext());
            app_launcher_wrapper.setLayoutParams(LayoutParamUtils.wrapContent());
            app_launcher_wrapper.setListener(app_launcher_wrapper_listener);

            if (appsReadyBeforeViews) {
                app_launcher_wrapper.refreshApplicationList();
            }

            addView(app_launcher_wrapper);
        }
    }

    private void ui_removeAppLauncher() {
        if (app_launcher_wrapper != null) {
            removeView(app_launcher_wrapper);
            app_launcher_wrapper.destroy();
            app_launcher_wrapper = null;
        }
    }

    private void ui_applyDashboardGestureView() {
        if (slide_dashboard_gesture_view == null) {
            slide_dashboard_gesture_view = new GestureView(getContext());
            slide_dashboard_gesture_view.setLayoutParams(LayoutParamUtils.wrapContent());
            slide_dashboard_gesture_view.setListener(gesture_view_listener);
            addView(slide_dashboard_gesture_view);
        }
    }

    private void ui_removeDashboardGestureView() {
        if (slide_dashboard_gesture_view != null) {
            removeView(slide_dashboard_gesture_view);
            slide_dashboard_gesture_view.destroy();
            slide_dashboard_gesture_view = null;
        }
    }

    /**
     * The capture view lies beneath the folder and turns a tap outside it into an animated close.
     * The folder starts transparent and invisible; its alpha animator makes it visible when a fade
     * starts and hides it when a fade ends at 0.
     */
    private void ui_applyFolderView() {
        if (app_folder_view == null) {
            app_folder_touch_capture_view = new FoldertouchCaptureView(getContext());
            app_folder_touch_capture_view.setLayoutParams(LayoutParamUtils.matchParent());
            app_folder_touch_capture_view.setVisibility(INVISIBLE);
            app_folder_touch_capture_view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeFolder(true);
                }
            });
            addView(app_folder_touch_capture_view);

            app_folder_view = new com.garvivex.android.chameleon.views.launcher.LaunchableAppFolderView(getContext());
            app_folder_view.setLayoutParams(LayoutParamUtils.matchParent());
            app_folder_view.setListener(app_folder_view_listener);
            app_folder_view.setAlpha(0);
            app_folder_view.setVisibility(INVISIBLE);
            addView(app_folder_view);
        }

        if (app_folder_animator == null) {
            app_folder_animator = new ObjectAnimator();
            app_folder_animator.setTarget(app_folder_view);
            app_folder_animator.setPropertyName("alpha");
            app_folder_animator.addListener(app_folder_animator_listener);
            app_folder_animator.setInterpolator(new DecelerateInterpolator());
            app_folder_animator.setDuration(250);
        }
    }

    private void ui_removeFolderView() {
        if (app_folder_view != null) {
            removeView(app_folder_touch_capture_view);
            app_folder_touch_capture_view = null;
        }

        if (app_folder_view != null) {
            removeView(app_folder_view);
            app_folder_view.destroy();
            app_folder_view = null;
        }

        if (app_folder_animator != null) {
            app_folder_animator.cancel();
            app_folder_animator.removeAllListeners();
            app_folder_animator.removeAllUpdateListeners();
            app_folder_animator = null;
        }
    }

    /**
     * Needs the dashboard, so ui_applyDashboard must have run.
     */
    private void ui_applyWidgetLayoutMenu() {
        if (widget_menu == null) {
            widget_menu = new WidgetLayoutMenuContainer(getContext());
            widget_menu.setListener(widget_layout_menu_listener);
            widget_menu.setDashboardLayout(dashboard_layout);
            addView(widget_menu);
        }
    }

    private void ui_removeWidgetLayoutMenu() {
        if (widget_menu != null) {
            removeView(widget_menu);
            widget_menu = null;
        }
    }

    /**
     * Registers this root view as a drop target, so a drag from the drawer can light the dashboard
     * band and bring the dashboard back.
     */
    private void ui_applyDragListItemOverlay() {
        if (drag_renderer == null) {
            drag_renderer = new DragRenderer(getContext());
            drag_renderer.setLayoutParams(LayoutParamUtils.matchParent());
            addView(drag_renderer);

            drag_renderer.registerDropTarget(this);
        }
    }

    private void ui_removeDragListItemOverlay() {
        if (drag_renderer != null) {
            removeView(drag_renderer);
            drag_renderer = null;
        }
    }

    public DragRenderer getDragRenderer () {
        return drag_renderer;
    }

    private void overlaywindow_handleRequestSaveModel() {
        Log.d(TAG, "overlaywindow_handleRequestSaveModel");
        saveDashboards(false);
    }

    /**
     * Guards the one-time start of the window content animation within a single fade-in.
     */
    private boolean window_anim_started = false;

    /**
     * Fades the overlay in over 400 ms. On the first update with at least 1% progress, the
     * window's content animation starts, with its second argument true once the web view is not
     * loading. The window may be closed during the fade, hence the inner null check.
     */
    private void overlaywindow_handleOpen() {
        window_anim_started = false;

        AnimatorSet set = new AnimatorSet();
        ArrayList<Animator> viewsToAnimate = new ArrayList<Animator>();
        int fadeTime = 400;

        if (overlayWindow != null) {
            ObjectAnimator animator = new ObjectAnimator();
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (window_anim_started == false &&
                            animation.getAnimatedFraction() >= 0.01f) {
                        if (overlayWindow != null) {
                            overlayWindow.startWindowContentAnimateIn(true, !overlayWindow.isLoadingWebView());
                        }
                        window_anim_started = true;
                    }
                }
            });
            animator.setDuration(fadeTime);
            animator.setTarget(overlayWindow);
            animator.setPropertyName("alpha");
            animator.setFloatValues(0, 1);

            viewsToAnimate.add(animator);
        }

        set.playTogether(viewsToAnimate);
        set.start();
    }

    private void overlaywindow_handleClosed() {
        if (overlayWindow != null) {
            overlaywindow_close();
        }
    }

    private void overlaywindow_handleOauthRequested() {
        preventChangeModeOnResume = true; //prevent ui changes during modality burst
    }

    /**
     * The window type is checked before destroy clears the field; closing a context editor
     * notifies the listener that the context rules changed.
     */
    private void overlaywindow_close() {
        if (overlayWindow != null) {
            View customView = overlayWindow.getCustomView();
            boolean isContextOverlay = (customView!=null) ? (customView instanceof ContextOverlayWindowView) : false;
            overlayWindow.doWindowClose();
            overlaywindow_destroy();
            if (isContextOverlay) {
                dispatchOnContextRulesUpdated();
            }
        }
    }

    /**
     * Removes and destroys the window without its own close step; used at teardown and after
     * doWindowClose.
     */
    private void overlaywindow_destroy() {
        if (overlayWindow != null) {
            removeView(overlayWindow);
            overlayWindow.destroy();
            overlayWindow = null;
        }
    }

    /**
     * Passes the orientation to the dashboard and closes an open folder at once, without a fade.
     */
    public void onOrientationChanged(int orientation) {
        if (dashboard_layout != null) {
            dashboard_layout.onOrientationChanged(orientation);
        }

        closeFolder(false);
    }

    /**
     * At most one overlay exists: the previous one is closed first. The new window is attached at
     * once but fades in only when it reports onOverlayWindowOpen.
     */
    public void overlaywindow_display(OverlayWindow.Options options) {
        overlaywindow_close();

        overlayWindow = new OverlayWindow(getContext());
        overlayWindow.setListener(overlay_window_listener);
        overlayWindow.setLayoutParams(LayoutParamUtils.matchParent());
        overlayWindow.setOptions(options);
        addView(overlayWindow);
    }

    /**
     * Fills the options with a browser view for its URL list and a non-opaque background, then
     * shows it like any overlay; the caller's options object is modified.
     */
    public void overlaywindow_displayBrowser(OverlayWindow.Options options) {
        OverlayBrowserWindowView view = new OverlayBrowserWindowView(getContext());
        view.setUrlItemList(options.urlItemList);
        view.loadSelectedItem();
        options.view = view;
        options.opaqueBackground = false;
        overlaywindow_display(options);
    }

    /**
     * Same as the browser variant, with a video viewer as the window's view.
     */
    public void overlaywindow_displayVideo(OverlayWindow.Options options) {
        YouTubeViewer view = new YouTubeViewer(getContext());
        view.setUrlItemList(options.urlItemList);
        view.loadSelectedItem();
        options.view = view;
        options.opaqueBackground = false;
        overlaywindow_display(options);
    }

    public void overlaywindow_setOauthExternalCallbackResponse (Uri uri) {
        if (overlayWindow != null) {
            overlayWindow.setOauthExternalCallbackResponse(uri);
        }
    }

    /**
     * Starts sign-in in a new OAuthWindow. The silent mode keeps it invisible, though it is still
     * attached and counts as open for Back and touch routing.
     */
    public void overlaywindow_displayOauth(OAuthOptions oauthoptions) {
        overlaywindow_close();

        OAuthWindow window = new OAuthWindow(getContext());
        overlayWindow = window;
        window.setListener(overlay_window_listener);
        window.setLayoutParams(LayoutParamUtils.matchParent());
        window.startOAuthProcess(oauthoptions);
        if (oauthoptions.getMode().contentEquals("silent")) {
            overlayWindow.setVisibility(View.INVISIBLE);
        }
        addView(overlayWindow);

    }

    private boolean overlaywindow_isOpen() {
        return overlayWindow != null;
    }

    private OverlayWindow.Listener overlay_window_listener = new OverlayWindow.Listener() {
        @Override
        public void onRequestSaveModel() {
            overlaywindow_handleRequestSaveModel();
        }

        @Override
        public void onOverlayWindowOpen() {
            overlaywindow_handleOpen();
        }

        @Override
        public void onOverlayWindowClosed() {
            overlaywindow_handleClosed();
        }

        @Override
        public void onOAuthRequested() {
            overlaywindow_handleOauthRequested();
        }
    };

    /**
     * An overlay that asks to close on resume is closed even when the mode is kept.
     */
    private void resumeToDefaultMode() {
        if (overlayWindow != null) {
            if (overlayWindow.shouldCloseOnResume()) {
                overlaywindow_handleClosed();
            }
        }

        if (!preventChangeModeOnResume) {
            gotoDefaultMode();
        }
    }

    /**
     * Only APPS and EDITING are reset; NORMAL, SELECTING and SWITCHING are left as they are.
     */
    private void gotoDefaultMode() {
        switch (current_mode) {
            case APPS:
                gotoMode(Mode.NORMAL);
                positionViews(0);

                break;
            case EDITING:
                if (edit_header_wrapper != null) {
                    edit_header_wrapper.closeShelf();
                }
                stopDashboardEditMode(false);

                break;
        }
    }

    /**
     * Applies a mode change once; repeats are ignored. It closes an open folder, tells the
     * dashboard, hides the selector when leaving SELECTING, and runs the entry steps of the new
     * mode. Entering SELECTING blocks touch and waits for the longer of the dashboard and launcher
     * exits plus 100 ms before the selector comes in; SWITCHING has no entry step here.
     */
    private void gotoMode(Mode new_mode) {
        if (current_mode != new_mode) {
            Mode previous_mode = current_mode;
            current_mode = new_mode;


            closeFolder(true);

            if (dashboard_layout != null) {
                dashboard_layout.gotoMode(current_mode);
            }

            switch (previous_mode) {
                case SELECTING:
                    dashboard_selector.setVisibility(INVISIBLE);
                    break;
            }

            switch (current_mode) {
                case APPS:
                    // Drops on the drawer are enabled on entering APPS and disabled on entering
                    // NORMAL.
                    app_background.droptarget_setIsEnabled(true);

                    updatePageIndicatorBasedOnMode(current_mode);
                    app_background.setGridToStartPage();
                    break;
                case EDITING:
                    startDashboardEditMode();
                    break;
                case SELECTING:
                    blockTouch(true);
                    long dashboardDuration = dashboard_layout.transitionOut();
                    long appLauncherDuration = app_launcher_wrapper.transitionOut();
                    page_indicator.transitionOut();

                    handler.postDelayed(onDashboardTransitionOutCompleteRunnable, Math.max(dashboardDuration,appLauncherDuration)+100);

                    break;
                case NORMAL:
                    updatePageIndicatorBasedOnMode(current_mode);
                    app_background.droptarget_setIsEnabled(false);
                    break;

            }
        }
    }

    /**
     * Lowers the dashboard to the shelf and applies the widgets appearance 100 ms after the slide
     * ends. Example: view height 1280 and SHELF_HEIGHT 140, entered by hold from 0, uses SLOW at
     * 640 px/s, so the slide takes 218 ms and the appearance change runs at 318 ms.
     */
    private void startDashboardEditMode() {
        allow_slide_gestures = false;
        long duration = 0;
        if (hold_to_edit) {
            duration = animateTo(SHELF_HEIGHT, Velocity.SLOW, new DecelerateInterpolator());
            hold_to_edit = false;
        } else {
            duration = animateTo(SHELF_HEIGHT, Velocity.FAST);
        }
        current_edit_state = DashboardEditShelf.EditState.WIDGETS;
        handler.postDelayed(setWidgetEditModeAppearenceRunnable, 100+duration);

        if (slide_dashboard_gesture_view != null) {
            slide_dashboard_gesture_view.enable(false);
        }

        // Fades out the pull-down hint if it is still showing.
        if (pull_and_hold_to_edit_view != null &&
                pull_and_hold_to_edit_view.getAlpha() > 0) {
            ObjectAnimator animator = new ObjectAnimator();
            animator.setTarget(pull_and_hold_to_edit_view);
            animator.setPropertyName("alpha");
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(300);
            animator.setFloatValues(pull_and_hold_to_edit_view.getAlpha(), 0);
            animator.start();
        }
    }

    /**
     * The mode becomes NORMAL before the offset changes, so positionViews re-enables the gesture
     * area and the dashboards button at 0. The animated exit waits 300 ms, falls fast with
     * acceleration from a lowered position or slowly otherwise, and onEditModeDoneRunnable runs
     * 100 ms after the slide.
     */
    private void stopDashboardEditMode(boolean animate) {
        gotoMode(Mode.NORMAL);
        current_edit_state = DashboardEditShelf.EditState.NONE;
        handler.removeCallbacks(setWidgetEditModeAppearenceRunnable);
        setWidgetEditModeAppearence(UnderlayDrawer.ContentType.NONE,true);

        if (animate) {
            Velocity velocity = wallpaper_wrapper.getY() > SHELF_HEIGHT ? Velocity.FAST:Velocity.SLOW;
            long duration = animateTo(0, velocity, velocity == Velocity.FAST ? new AccelerateInterpolator() : new DecelerateInterpolator(),300);
            handler.postDelayed(onEditModeDoneRunnable,300 + duration + 100);
        } else {
            positionViews(0);
            onEditModeDoneRunnable.run();
        }
    }

    /**
     * Restores the gesture area and the launcher's gesture button after edit mode ends.
     */
    private Runnable onEditModeDoneRunnable = new Runnable() {
        @Override
        public void run() {
            if (slide_dashboard_gesture_view != null) {
                slide_dashboard_gesture_view.enable(true);
            }
            if (app_launcher_wrapper != null) {
                app_launcher_wrapper.getGestureButton().setState(ChameleonGraphicButton.State.NORMAL);
            }
        }
    };

    /**
     * removeCallbacksAndMessages(null) clears every pending runnable, including the ones named
     * before it; the handler is then dropped, so nothing may post after destroy.
     */
    private void destroyHandler() {
        handler.removeCallbacks(setWidgetEditModeAppearenceRunnable);
        handler.removeCallbacks(updateWallpaperRunnable);
        handler.removeCallbacks(onApplicationsChangedRunnable);
        handler.removeCallbacks(onApplicationsRemovedRunnable);
        handler.removeCallbacks(showFullDashboardAlertRunnable);
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    private void saveDashboards(boolean onuithread) {
        if (dashboard_layout != null) {
            dashboard_layout.saveDashboards(onuithread);
        }
    }

    private void refreshAllApplicationIcons() {
        if (app_background != null) {
            app_background.refreshAllApplicationIcons();
        }
        if (app_launcher_wrapper != null) {
            app_launcher_wrapper.refreshAllApplicationIcons();
        }
    }

    /**
     * Offers a switch only in NORMAL and only when no prompt is pending. Both answers record the
     * dashboard's GUID, so it is not offered again until a dashboard change clears it. Accepting
     * enters SWITCHING and starts the switcher 350 ms later; a cancel just frees the prompt slot.
     */
    private void promptUserSwitchDashboard(final Dashboard dashboard) {
        if (dashboard!=null) {
            if (current_mode == Mode.NORMAL) {
                if (contextSwitchingAlert == null) {
                    contextSwitchingAlert = new AlertDialog.Builder(getContext());

                    contextSwitchingAlert.setTitle(Resources.getString(getContext(), R.string.switch_dashboard_prompt_title));
                    final String prefix = Resources.getString(getContext(), R.string.switch_dashboard_prompt_prefix);
                    final String suffix = Resources.getString(getContext(), R.string.switch_dashboard_prompt_suffix);
                    contextSwitchingAlert.setMessage(prefix + " " + dashboard.label + suffix);

                    contextSwitchingAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            contextSwitchingAlert = null;
                        }
                    });

                    contextSwitchingAlert.setNegativeButton(
                            Resources.getString(getContext(), R.string.switch_dashboard_prompt_negative),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    previouslyCancelledDashboardGUID = dashboard.getGUID();
                                    contextSwitchingAlert = null;
                                }
                            });

                    contextSwitchingAlert.setPositiveButton(
                            Resources.getString(getContext(), R.string.switch_dashboard_prompt_positive),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    previouslyCancelledDashboardGUID = dashboard.getGUID();
                                    switchTargetDashboard = dashboard;

                                    gotoMode(Mode.SWITCHING);

                                    handler.postDelayed(switchToHighestScoringDashboardRunnable, 350);
                                    contextSwitchingAlert = null;
                                }
                            }
                    );

                    contextSwitchingAlert.show();
                }
            }
        }
    }

    /**
     * Same delivery as activity_lifecycle_widgetintentresponse.
     */
    public void applyWidgetIntentResponse(String widget_id, String request_id, String json_data) {
        if (dashboard_layout != null) {
            if (overlayWindow!=null) {
                overlayWindow.applyWidgetIntentResponse(widget_id,request_id,json_data);
            }
            dashboard_layout.applyWidgetIntentResponse(widget_id, request_id, json_data);
        }
    }

    private Runnable updateWallpaperRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Reads current_edit_state when it runs, not when it was posted, so a state change in the
     * meantime wins; NONE also saves the dashboards.
     */
    private Runnable setWidgetEditModeAppearenceRunnable = new Runnable() {
        @Override
        public void run() {
            switch (current_edit_state) {
                case WIDGETS:
                    setWidgetEditModeAppearence(UnderlayDrawer.ContentType.WIDGETS);
                    break;
                case WALLPAPERS:
                    setWidgetEditModeAppearence(UnderlayDrawer.ContentType.WALLPAPERS);
                    break;
                case NONE:
                    saveDashboards(false);
                    setWidgetEditModeAppearence(UnderlayDrawer.ContentType.NONE);
                    break;
            }
        }
    };

    /**
     * Runs once the dashboard and launcher have slid out: it blocks touch again, which restarts
     * the timeout, and brings in the selector filled with the user's dashboards.
     */
    private Runnable onDashboardTransitionOutCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            blockTouch(true);
            ArrayList<Dashboard> dashboards = getDashboardsForCurrentUser();
            dashboard_selector.setDashboards(dashboards);
            dashboard_selector.transitionIn();
        }
    };

    /**
     * Puts the switcher on top, blocks touch and shows a non-cancellable loading dialog, which
     * also arms the switch timeout; once the switcher's entry plus 100 ms has passed, the target
     * dashboard is loaded.
     */
    private Runnable switchToHighestScoringDashboardRunnable = new Runnable() {
        @Override
        public void run() {
            if (switchTargetDashboard!=null) {
                if (indexOfChild(dashboard_switcher)!=-1) {
                    removeView(dashboard_switcher);
                }

                addView(dashboard_switcher);
                blockTouch(true);

                showLoadingDashboardDialog(switchTargetDashboard.label, false);
                long duration = dashboard_switcher.transitionIn();
                handler.postDelayed(onDashboardSwitcherTransitionInCompleteRunnable,100+duration);
            }
        }
    };

    /**
     * Cancelling the loading dialog is treated like the dashboard finishing its first page, which
     * ends the switch.
     */
    private DialogInterface.OnCancelListener loadingDashboardDialogOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dashboard_layout_listener.onPageWidgetsInitialized(null);
        }
    };

    /**
     * Moves the target to the front of the user's list, saves it and loads it, asking the
     * dashboard to initialise at once; completion comes back through onPageWidgetsInitialized.
     */
    private Runnable onDashboardSwitcherTransitionInCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            Dashboard highestScoringDashboard = switchTargetDashboard;
            if (highestScoringDashboard!=null) {
                app_launcher_wrapper.setCurrentDashboard(highestScoringDashboard);
                onDashboardUpdated(highestScoringDashboard,true);
            }
        }
    };

    /**
     * After DASHBOARD_SWITCH_TIMEOUT without completion, the dialog is shown again as cancellable
     * so the user can end the wait.
     */
    private Runnable onDashboardSwitchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (switchTargetDashboard!=null) {
                showLoadingDashboardDialog(switchTargetDashboard.label, true);
            } else {
                showLoadingDashboardDialog("",true); //shouldn't happen but safer to handle
            }
        }
    };

    /**
     * Slides the switcher out and finishes the switch 100 ms after its exit.
     */
    private Runnable onTransitionOutDashboardSwitcherRunnable = new Runnable() {
        @Override
        public void run() {
            long duration = dashboard_switcher.transitionOut();
            handler.postDelayed(onDashboardSwitcherTransitionOutCompleteRunnable,100+duration);
        }
    };

    /**
     * Ends SWITCHING: back to NORMAL, touch unblocked and the switcher detached.
     */
    private Runnable onDashboardSwitcherTransitionOutCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            gotoMode(Mode.NORMAL);
            blockTouch(false);
            removeView(dashboard_switcher);
        }
    };

    /**
     * A previous dialog and its timeout are dropped first, so at most one dialog shows. The
     * non-cancellable form also arms onDashboardSwitchTimeoutRunnable; the cancellable form routes
     * a cancel to loadingDashboardDialogOnCancelListener.
     */
    private void showLoadingDashboardDialog (String dashboardLabel, boolean cancellable) {
        dismissLoadingDashboardDialog();

        final String prefix = Resources.getString(R.string.switch_dashboard_loading_prompt_prefix);
        final String suffix = Resources.getString(R.string.switch_dashboard_loading_prompt_suffix);

        if (cancellable) {
            loadingDashboardDialog = ProgressDialog.show(getContext(), "", prefix + " " + dashboardLabel + suffix, true,true,loadingDashboardDialogOnCancelListener);
        } else {
            loadingDashboardDialog = ProgressDialog.show(getContext(), "", prefix + " " + dashboardLabel + suffix, true);
            handler.postDelayed(onDashboardSwitchTimeoutRunnable,DASHBOARD_SWITCH_TIMEOUT);
        }
    }

    /**
     * Detaches the cancel listener before dismissing, so this dialog cannot later trigger the
     * switch completion path; an exception from dismiss is printed and the field is cleared
     * anyway.
     */
    private void dismissLoadingDashboardDialog() {
        if (handler!=null && onDashboardSwitchTimeoutRunnable!=null) {
            handler.removeCallbacks(onDashboardSwitchTimeoutRunnable);
        }

        if (loadingDashboardDialog!=null) {
            loadingDashboardDialog.setOnCancelListener(null);
            try {
                loadingDashboardDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            loadingDashboardDialog = null;
        }
    }

    //region WallpaperWrapper Handling
    private ChameleonWallpaperWrapper.Listener wallpaper_wrapper_listener = new ChameleonWallpaperWrapper.Listener() {
        // Wallpaper events are forwarded to the handlers below.
        @Override
        public void onWallpaperChanged() {
            handleWallpaperChanged();
        }

        @Override
        public void onContrastRatiosUpdated() {
            handleContrastRatiosUpdated();
        }
    };

    /**
     * Reacts to a wallpaper the wrapper has just shown. A change made in code is skipped once
     * through ignoreWallpaperChange. In edit mode with the dashboard lowered past the shelf, the
     * dashboard rises to the shelf and touch stays blocked for the slide plus
     * NEW_WALLPAPER_PREVIEW_DURATION, when the widgets appearance returns. In SELECTING, a shown
     * wallpaper starts the selector's exit.
     */
    private void handleWallpaperChanged() {
        if (ignoreWallpaperChange) {
            ignoreWallpaperChange = false;
        } else if (current_mode==Mode.EDITING && wallpaper_wrapper.getY()>SHELF_HEIGHT) {
            //forces transition out of wallpaper preview once the new wallpaper is shown
            edit_header_wrapper.closeShelf();
            long duration = animateTo(SHELF_HEIGHT, Velocity.FAST);
            blockTouch(true);
            handler.postDelayed(unblockTouchRunnable,duration+ NEW_WALLPAPER_PREVIEW_DURATION);
            current_edit_state = DashboardEditShelf.EditState.WIDGETS;
            handler.postDelayed(setWidgetEditModeAppearenceRunnable,duration+ NEW_WALLPAPER_PREVIEW_DURATION);
        }  else if (current_mode==Mode.SELECTING) {
            dashboard_selector.transitionOut();
        }
    }

    /**
     * Passes the wallpaper's contrast data to the dashboard once both exist.
     */
    private void handleContrastRatiosUpdated() {
        if (dashboard_layout!=null && wallpaper_wrapper!=null) {
            dashboard_layout.setContrastRatios(wallpaper_wrapper.getContrastRatios() );
        }
    }
    //endregion

    private void applyCatalogListeners() {
        // The catalogues are dereferenced without null checks, so they must be created before
        // applyUIElements runs.
        LaunchableCatalogue.get().addListener(app_catalogue_listener);
        WallpaperCatalogue.get().addListener(wallpaper_catalogue_listener);
        WidgetCatalogue.get().update_addWidgetUpdateListener(widget_catalogue_update_listener);
        AppWidgetCatalogue.get().setListener(app_widget_catalogue_listener);
    }

    private void removeCatalogListeners() {
        // Each catalogue is checked for null, so teardown works whichever catalogues exist.
        if (LaunchableCatalogue.get() != null) {
            LaunchableCatalogue.get().removeListener(app_catalogue_listener);
        }

        if (WallpaperCatalogue.get() != null) {
            WallpaperCatalogue.get().removeListener(wallpaper_catalogue_listener);
        }

        if (WidgetCatalogue.get() != null) {
            WidgetCatalogue.get().update_removeWidgetUpdateListener(widget_catalogue_update_listener);
        }

        if (AppWidgetCatalogue.get()!=null) {
            AppWidgetCatalogue.get().setListener(null);
        }
    }

    private LaunchableCatalogue.Listener app_catalogue_listener = new LaunchableCatalogue.Listener() {
        // Catalogue callbacks are posted to handler, so the UI work runs on the thread that built
        // this view, in the order received.
        @Override
        public void onApplicationsChanged() {
            handler.post(onApplicationsChangedRunnable);
        }

        @Override
        public void onApplicationsAdded() {
        }

        @Override
        public void onApplicationsRemoved() {
            handler.post(onApplicationsRemovedRunnable);
        }

        @Override
        public void onApplicationIconsUpdated() {
            handler.post(onApplicationIconsUpdatedRunnable);
        }

        @Override
        public void onFoldersChanged() {
            handler.post(onFoldersChangedRunnable);
        }
    };

    private WallpaperCatalogue.Listener wallpaper_catalogue_listener = new WallpaperCatalogue.Listener() {
        @Override
        public void onWallpaperDeleted() {
            handler.post(onWallpaperDeletedRunnable);
        }

        @Override
        public void onWallpaperAdded() {
            handler.post(onWallpaperAddedRunnable);
        }

        @Override
        public void onCatalogueChanged(ArrayList<CatalogueWallpaperInfo> wallpapers) {

        }
    };

    private AppWidgetCatalogue.Listener app_widget_catalogue_listener = new AppWidgetCatalogue.Listener() {
        // A created app widget is added straight away, without posting, unlike the change
        // callback.
        @Override
        public void onAppWidgetCreated(WidgetInfo widgetInfo) {
        addNewWidget(widgetInfo);
        }

        @Override
        public void onAppWidgetsChanged() {
        handler.post(onWidgetsUpdatedRunnable);
        }

        @Override
        public void onAppWidgetsRemoved() {
        }
    };

    private WidgetCatalogue.WidgetsUpdatedListener widget_catalogue_update_listener = new WidgetCatalogue.WidgetsUpdatedListener() {
        @Override
        public void onWidgetCatalogueWidgetsUpdated() {
            handler.post(onWidgetsUpdatedRunnable);
        }
    };

    /**
     * Refreshes the drawer's widget list after either widget catalogue reports changes.
     */
    private Runnable onWidgetsUpdatedRunnable = new Runnable() {
        @Override
        public void run() {
            if (app_background!=null) {
                app_background.updateWidgets();
            }
        }
    };

    /**
     * Refreshes the page count when a wallpaper is added while the wallpapers grid is on screen.
     */
    private Runnable onWallpaperAddedRunnable = new Runnable() {
        @Override
        public void run() {
            if (current_mode==Mode.EDITING) {
                if (current_edit_state== DashboardEditShelf.EditState.WALLPAPERS) {
                    updatePageIndicatorBasedOnMode(current_mode);
                }
            }
        }
    };

    /**
     * Gives a new random wallpaper to each dashboard whose wallpaper source no longer matches a
     * catalogue entry. A dashboard without a wallpaper throws inside the try, counts as not found
     * and is reassigned. The current dashboard's new wallpaper is shown at once with
     * ignoreWallpaperChange set, and the dashboards are saved only if something changed.
     */
    private Runnable onWallpaperDeletedRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayList<Dashboard> allDashboards = getDashboardsForCurrentUser();
            boolean shouldSave = false;
            Dashboard currentDashboard = getDashboardForCurrentUser();
            for (Dashboard dashboard : allDashboards) {
                boolean found = false;
                for (CatalogueWallpaperInfo info : WallpaperCatalogue.get().getWallpapers()) {
                    try {
                        if (dashboard.getWallpaper().src.equals(info.resid)) {
                            found = true;
                            break;
                        }
                    } catch (Exception ex) {

                    }
                }
                if (!found) {
                    shouldSave = true;
                    Wallpaper newWallpaper = getRandomWallpaper();
                    dashboard.setWallpaper(newWallpaper);
                    if (dashboard == currentDashboard) {
                        ignoreWallpaperChange = true;
                        wallpaper_wrapper.showWallpaper(newWallpaper.src);
                    }
                }
            }

            if (shouldSave) {
                saveDashboards(false);
            }

            if (current_mode == Mode.EDITING) {
                if (current_edit_state == DashboardEditShelf.EditState.WALLPAPERS) {
                    updatePageIndicatorBasedOnMode(current_mode);
                }
            }
        }
    };

    /**
     * Reloads linked folders, the drawer's app list and the launcher shelf after the installed
     * apps change.
     */
    private Runnable onApplicationsChangedRunnable = new Runnable() {
        @Override
        public void run() {
            populateLinkedFoldersFromUser();

            if (app_background != null) {
                app_background.setAllApps(LaunchableCatalogue.get().getAllApplications());
            }

            if (app_launcher_wrapper != null) {
                app_launcher_wrapper.refreshApplicationList();
            }
        }
    };

    /**
     * Saves the user first so folder changes persist before the views are refreshed.
     */
    private Runnable onFoldersChangedRunnable = new Runnable () {
        @Override
        public void run() {
            if (current_user != null) {
                current_user.save();
            }

            if (app_background!=null) {
                app_background.setAllFolders(LaunchableCatalogue.get().getLinkedFolders());
            }

            if (app_launcher_wrapper!=null) {
                app_launcher_wrapper.refreshApplicationList();
            }
        }
    };

    private Runnable onApplicationIconsUpdatedRunnable = new Runnable() {
        @Override
        public void run() {
            refreshAllApplicationIcons();
        }
    };

    /**
     * Removes app widgets whose provider package is no longer installed and shows a toast naming
     * each one. Widgets without provider info, and widgets of other kinds, are kept. An exception
     * stops the scan and its message is shown as a toast.
     */
    private Runnable onApplicationsRemovedRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (dashboard_layout != null) {
                    ArrayList<WidgetLayout> widgets = dashboard_layout.getWidgets();
                    if (widgets != null) {
                        for (WidgetLayout widget : widgets) {
                            if (widget != null) {
                                if (widget instanceof AppWidgetHostWidgetLayout) {
                                    AppWidgetHostWidgetLayout appWidgetLayout = (AppWidgetHostWidgetLayout) widget;
                                    WidgetInstance appWidgetInstance = appWidgetLayout.getWidgetInstance();
                                    AppWidgetProviderInfo appWidgetProviderInfo = appWidgetInstance.getAppWidgetInfo();
                                    if (appWidgetProviderInfo != null) {
                                        ComponentName componentName = appWidgetProviderInfo.provider;
                                        String packageName = componentName.getPackageName();
                                        if (!LaunchableCatalogue.get().isPackageInstalled(packageName)) {
                                            dashboard_layout.onRequestRemove(widget);
                                            String message = Resources.getString(R.string.widget) + " '" + appWidgetProviderInfo.label + "' " + Resources.getString(R.string.uninstalled);
                                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    private boolean getConnectionAvailable() {
        return net_connection_available;
    }

    /**
     * Sizes the indicator to the dashboard's page count and the view width, starting at position
     * 0.
     */
    private void initPageIndicator() {
        page_indicator.setNumPages(dashboard_layout.getPages().size());
        page_indicator.setPageSize(getViewWidth());
        page_indicator.setPosition(0);
    }

    private void updatePageIndicator(float position) {
        page_indicator.setPosition(position);
    }

    /**
     * Sets the indicator's page count, page width, scroll position and colour for the given mode.
     * APPS uses the drawer's apps grid, NORMAL uses the dashboard with the first page's X as the
     * scroll position, and EDITING uses the edit shelf's grid; SELECTING and SWITCHING leave it
     * unchanged.
     */
    private void updatePageIndicatorBasedOnMode(Mode mode) {
        Log.d(TAG, "ChameleonRootView.updatePageIndicatorBasedOnMode:" + mode);
        DashboardPage page = null;
        IconGrid grid = null;
        float position = 0;
        int pages = 0;
        int width = 0;
        int colour = 0;

        switch (mode) {
            case APPS:
                grid = app_background.getAppsGridView();
                pages = grid.getNumPages();
                width = grid.getWidth();
                position = grid.getPositionOfFirstPage();
                colour = 0xFF33B5E5;
                page_indicator.animateTo(pages, width, position, colour);
                break;
            case NORMAL:
                // Assumes the dashboard has at least one page.
                page = dashboard_layout.getPages().get(0);
                pages = dashboard_layout.getPages().size();
                width = getViewWidth();
                position = page.getX();
                colour = 0xFFFFFFFF;
                page_indicator.animateTo(pages, width, position, colour);
                break;
            case EDITING:
                updatePageIndicatorBasedOnEditState(current_edit_state);
                break;
        }
    }

    /**
     * Only the widgets and wallpapers grids drive the indicator; other edit states leave it as it
     * was.
     */
    private void updatePageIndicatorBasedOnEditState(DashboardEditShelf.EditState state) {
        IconGrid grid;
        float position = 0;
        int pages = 0;
        int width = 0;
        int colour = 0;
        switch (state) {
            case WIDGETS:
                grid = app_background.getWidgetsGridView();
                pages = grid.getNumPages();
                width = grid.getWidth();
                position = grid.getPositionOfFirstPage();
                colour = 0xFF33B5E5;

                page_indicator.animateTo(pages, width, position, colour);

                break;
            case WALLPAPERS:
                grid = app_background.getWallpapersGridView();
                pages = grid.getNumPages();
                width = grid.getWidth();
                position = grid.getPositionOfFirstPage();
                colour = 0xFF33B5E5;

                page_indicator.animateTo(pages, width, position, colour);

                break;
        }
    }

    //region Listeners
    private DashboardSelectorLayout.Listener dashboard_selector_listener = new DashboardSelectorLayout.Listener() {
        // Dashboard last picked in the selector, kept until its exit transition completes.
        private Dashboard selectedDashboard;
        private AlertDialog renameDialog;

        // Shows a rename dialog holding the current label. Focus selects the text and forces the
        // keyboard open. Enter or D-pad centre commits and closes the dialog, but only once
        // renameDialog has been set by show; the key is consumed either way. Update commits, and
        // Cancel just hides the keyboard.
        @Override
        public void onEditDashboardName(final Dashboard dashboard) {
            if (dashboard!=null) {
                renameDialog = null;

                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                alert.setTitle(Resources.getString(getContext(), R.string.dashboard_change_title));
                alert.setMessage(Resources.getString(getContext(),R.string.dashboard_change_message));

                // Set an EditText view to get user input
                final EditText input = new EditText(getContext());
                input.setSingleLine();
                input.setText(dashboard.label);
                input.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        input.setSelection(0,input.getText().length());
                        ((InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE))).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                });
                input.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP &&
                                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                            if (renameDialog != null) {
                                if (dashboard != null) {
                                    renameDashboard(dashboard, input.getText().toString());
                                }

                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                renameDialog.dismiss();
                            }
                            return true;
                        }
                        return false;
                    }
                });

                alert.setView(input);

                alert.setPositiveButton(Resources.getString(getContext(),R.string.update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dashboard != null) {
                            renameDashboard(dashboard, input.getText().toString());

                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    }
                });

                alert.setNegativeButton(Resources.getString(getContext(),R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });

                renameDialog = alert.show();
            }
        }

        // Saves the new label and asks the selector to redraw that dashboard's thumbnail; the text
        // is stored as typed.
        private void renameDashboard(Dashboard dashboard, String toString) {
            if (dashboard != null) {
                dashboard.label = toString;
                dashboard.save();
                dashboard_selector.invalidateThumbForDashboard(dashboard);
            }
        }

        // Opens the context editor at 80% of the view. In portrait the sides are swapped: a 720 by
        // 1280 view gives a window 1024 wide and 576 high.
        @Override
        public void onEditDashboardContext(Dashboard dashboard) {
            ContextOverlayWindowView contextWindow = new ContextOverlayWindowView(getContext());
            contextWindow.setDashboard(dashboard);

            int u_width = (int) (getWidth() * 0.8f);
            int u_height = (int) (getHeight() * 0.8f);
            if (ChameleonActivity.ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
                u_width = (int) (getHeight()* 0.8f);
                u_height = (int) (getWidth() * 0.8f);
            }

            OverlayWindow.Options options = new OverlayWindow.Options(contextWindow, u_width, u_height);
            overlaywindow_display(options);
        }

        // addNewDashboard returns null at the dashboard limit, and then the selector is not told.
        @Override
        public void onAddDashboard() {
            Dashboard newDashboard = addNewDashboard();
            if (newDashboard!=null) {
                dashboard_selector.addDashboard(newDashboard);
            }
        }

        @Override
        public void onDeleteDashboard(Dashboard dashboard) {
            deleteDashboard(dashboard);
        }

        // Previews the picked dashboard's wallpaper. If the wrapper then reports a change while
        // SELECTING, handleWallpaperChanged starts the selector's exit, which ends in
        // onTransitionOutComplete.
        @Override
        public void onDashboardSelected(Dashboard dashboard) {
            if (dashboard!=null) {
                selectedDashboard = dashboard;
                wallpaper_wrapper.showWallpaper(selectedDashboard.getWallpaper().src);
            }
        }

        @Override
        public void onBlockTouch(boolean value) {
            blockTouch(value);
        }

        // When the pick is the current dashboard, the panels come back with 375 ms transitions.
        // Otherwise the pick is moved to the front and loaded, and the dashboard enters 100 ms
        // after the launcher's entry. Touch is blocked around the switch, and unblocking leaves
        // the pending timeout release in place.
        @Override
        public void onTransitionOutComplete() {
            blockTouch(true);
            if (selectedDashboard==dashboard_layout.getDashboard()) {
                app_launcher_wrapper.transitionIn(375);
                page_indicator.transitionIn(375);
                dashboard_layout.transitionIn();
                gotoMode(Mode.NORMAL);
            } else {
                onDashboardUpdated(selectedDashboard, false);
                gotoMode(Mode.NORMAL);
                app_launcher_wrapper.setCurrentDashboard(selectedDashboard);
                long duration = app_launcher_wrapper.transitionIn();
                page_indicator.transitionIn();
                dashboard_layout.transitionIn(100+duration);
            }
            blockTouch(false);
        }
    };

    private DashboardLayout.Listener dashboard_layout_listener = new DashboardLayout.Listener() {
        // hold_to_edit makes startDashboardEditMode use the slow decelerating slide, and the pull
        // hint is hidden at once.
        @Override
        public void onHoldToEditDashboardComplete() {
            hold_to_edit = true;
            if (pull_and_hold_to_edit_view != null) {
                pull_and_hold_to_edit_view.setAlpha(0);
            }
            gotoMode(Mode.EDITING);
        }

        // The edit shelf is disabled while a single widget is being edited and enabled again when
        // that finishes.
        @Override
        public void onWidgetLayoutEditingStart(WidgetLayout widget) {
            edit_header_wrapper.enabled(false);
        }

        @Override
        public void onWidgetLayoutEditingComplete(WidgetLayout widget) {
            edit_header_wrapper.enabled(true);
        }

        @Override
        public void onShowWidgetLayoutMenu(WidgetLayout widget) {
            widget_menu.showMenuForWidgetLayout(widget);
        }

        // Opens the folder at the icon's rectangle moved down by FOLDER_Y_MARGIN; the rectangle is
        // copied so the caller's one is not offset.
        @Override
        public void onFolderOpened(LaunchableFolder folder, Point touch_point_location, Rect icon_rect) {
            LaunchableAppFolderView.FolderDisplayOptions options = new LaunchableAppFolderView.FolderDisplayOptions(LaunchableAppFolderView.FolderDisplayOptions.Align.CUSTOM);
            options.create_at = new Rect(icon_rect);
            options.create_at.offset(0,LaunchableAppFolderView.FOLDER_Y_MARGIN);
            openFolder(folder, options);
        }

        @Override
        public void onDashboardScrolling(float positionOfFirstPage) {
            updatePageIndicator(positionOfFirstPage);
        }

        // A page added or removed moves the indicator only while it shows dashboard pages in
        // NORMAL.
        @Override
        public void onPageAddedRemoved(DashboardPage pageAddedRemoved, boolean added) {
            if (current_mode == Mode.NORMAL) {
                updatePageIndicatorBasedOnMode(Mode.NORMAL);
            }
        }

        @Override
        public void onCurrentPageUpdated(DashboardPage page) {
        }

        // Ends a switch: in SWITCHING the loading dialog goes away and the switcher starts leaving
        // 500 ms later; in other modes page loads are ignored here.
        @Override
        public void onPageWidgetsInitialized(DashboardPage page) {
            if (current_mode==Mode.SWITCHING) {
                dismissLoadingDashboardDialog();
                handler.postDelayed(onTransitionOutDashboardSwitcherRunnable,500);
            }
        }

        @Override
        public void onBlockTouch(boolean value) {
            blockTouch(value);
        }
    };

    private WidgetLayoutMenuContainer.Listener widget_layout_menu_listener = new WidgetLayoutMenuContainer.Listener() {
        // The widget menu's edit request enters edit mode with the slow hold-style slide.
        @Override
        public void onRequestEditMode() {
            hold_to_edit = true;
            gotoMode(Mode.EDITING);
        }
    };

    private GestureView.Listener gesture_view_listener = new GestureView.Listener() {

        @Override
        public void onTouch() {
            onGestureViewTouched();
        }

        @Override
        public void onRelease() {
            handleGestureViewReleased();
        }

        @Override
        public void onScroll(float distanceX, float distanceY) {

            handleGestureViewScrolled(distanceX, distanceY);

        }

        @Override
        public void onFling(float velocityX, float velocityY) {
            handleGestureViewFlinged(velocityX, velocityY);
        }

    };

    /**
     * A new touch re-enables slide gestures unless an animation is running. In APPS a touch
     * returns the dashboard fast and disables the rest of this gesture, so the release does not
     * snap again. Outside edit mode the pull-down hint is reset.
     */
    private void onGestureViewTouched() {
        allow_slide_gestures = true;

        if (wallpaper_wrapper.getY() <= 0) {
            app_launcher_wrapper.getGestureButton().setState(ChameleonGraphicButton.State.TOUCHING);

        }

        if (animatorIsRunning) {
            allow_slide_gestures = false;
        }

        if (current_mode == Mode.APPS) {
            UniversalClick.get().click();
            animateTo(0, Velocity.FAST);
            allow_slide_gestures = false;

            gotoMode(Mode.NORMAL);
        } else if (current_mode != Mode.EDITING) {
            if (pull_and_hold_to_edit_view != null) {
                pull_and_hold_to_edit_view.resetHoldToEdit();
            }
        }
    }

    /**
     * Settles the offset when the finger lifts. A gesture disabled by a fling, an animation or an
     * APPS tap just re-enables gestures. In edit mode the dashboard returns to the shelf unless it
     * sits at shelfBottomMax. Otherwise an offset of exactly 0, as after a tap, or one lowered
     * past half the view height goes to APPS, and any other offset returns to 0. Example with
     * height 1280: 0 goes to APPS, -300 returns at MEDIUM, and 700 goes to APPS.
     */
    private void handleGestureViewReleased() {
        app_launcher_wrapper.getGestureButton().setState(ChameleonGraphicButton.State.NORMAL);

        if (current_mode != Mode.EDITING) {
            if (pull_and_hold_to_edit_view != null) {
                pull_and_hold_to_edit_view.cancelHoldToEditCountdown();
            }
        } else {
            if (slide_dashboard_gesture_view != null) {
                slide_dashboard_gesture_view.enable(false);
            }
        }

        if (!allow_slide_gestures) {
            allow_slide_gestures = true;
        } else if (!animatorIsRunning) {
            if (current_mode == Mode.EDITING) {
                if (wallpaper_wrapper != null &&
                        wallpaper_wrapper.getY() != shelfBottomMax) {
                    animateTo(SHELF_HEIGHT, Velocity.FAST);
                }
            } else {
                if ((wallpaper_wrapper != null
                        && wallpaper_wrapper.getY() > getViewHeight() / 2)
                        || wallpaper_wrapper.getY() == 0) {
                    UniversalClick.get().click();
                    animateTo(-wallpaper_wrapper.getHeight() - DASHBOARD_SHADOW_HEIGHT, Velocity.FAST);
                    gotoMode(Mode.APPS);
                } else {
                    animateTo(0, current_mode == Mode.APPS ? Velocity.FAST : Velocity.MEDIUM);
                    gotoMode(Mode.NORMAL);
                }
            }
        }
    }

    /**
     * Moves the offset with the finger. In edit mode, coming within 20 dip of the top leaves edit
     * mode at 0, and the lowest offset is shelfBottomMax. Elsewhere pullDownMultiplier scales
     * movement near 0, with a limit of 140. From -10 with distanceY -30, the raw 20 becomes 40.
     * From 50 with distanceY -10, the offset goes to 70. From 20 with distanceY 30, the doubled
     * result -40 is replaced by 20/2 - 30 = -20. Crossing holdToEditWidgetsLimit starts or cancels
     * the hold countdown.
     */
    private void handleGestureViewScrolled(float distanceX, float distanceY) {
        if (allow_slide_gestures) {
            float currentY = wallpaper_wrapper.getY();
            float newY = currentY - distanceY;

            if (current_mode == Mode.EDITING) {
                if (newY <= ChameleonActivity.convertFromDipToPixels(20)) {
                    gotoMode(Mode.NORMAL);
                    positionViews(0);
                } else {
                    if (newY > shelfBottomMax) {
                        newY = shelfBottomMax;
                    }
                    positionViews(newY);
                    timeOfLastUpdate = System.currentTimeMillis();
                }
            } else {

                // resist the drag when it crosses the resting position
                if (currentY < 0) {
                    if (newY > 0) {
                        newY = (currentY - distanceY) * pullDownMultiplier;
                    }
                } else if (currentY > 0) {
                    if (currentY < holdToEditWidgetsLimit) {
                        newY = currentY - pullDownMultiplier * distanceY;
                    }
                    if (newY < 0) {
                        newY = currentY / pullDownMultiplier - distanceY;
                    }
                }

                positionViews(newY);

                if (newY >= holdToEditWidgetsLimit && currentY < holdToEditWidgetsLimit) {
                    pull_and_hold_to_edit_view.startHoldToEditCountdown();
                } else if (newY < holdToEditWidgetsLimit && currentY >= holdToEditWidgetsLimit) {
                    pull_and_hold_to_edit_view.cancelHoldToEditCountdown();
                }

                timeOfLastUpdate = System.currentTimeMillis();
            }
        }
    }

    /**
     * Turns a fast vertical fling into a slide to a target. In edit mode a negative velocity ends
     * at 0 from the upper half, or at the shelf otherwise, and a positive one at shelfBottomMax.
     * Outside edit mode only a raised dashboard flings. The speed is at least two view heights per
     * second. Example: height 1280 and velocityY -1000 give startVelocity -2560, so 16 ms after
     * the last scroll the offset jumps 41 px; 900 px left then gives a 900 ms animator duration.
     */
    private void handleGestureViewFlinged(float velocityX, float velocityY) {
        if (!allow_slide_gestures) {
            return;
        } else if (Math.abs(velocityY) < minFlingVelocity) {
            return;
        } else {
            if (current_mode == Mode.EDITING) {
                if (velocityY < 0) {
                    if (wallpaper_wrapper.getY() < getViewHeight() / 2) {
                        targetY = 0;
                        gotoMode(Mode.NORMAL);
                    } else {
                        targetY = SHELF_HEIGHT;
                    }
                } else {
                    targetY = shelfBottomMax;
                }

            } else {
                if (wallpaper_wrapper.getY() < 0) { //means looking at the apps not dashboard
                    if (velocityY < 0) {
                        targetY = -wallpaper_wrapper.getHeight() - DASHBOARD_SHADOW_HEIGHT;
                        gotoMode(Mode.APPS);

                    } else {
                        targetY = 0;
                        gotoMode(Mode.NORMAL);
                    }

                } else {
                    return;
                }
            }

            // With gestures disabled here, a release handled afterwards only re-enables them
            // instead of starting a competing snap.
            allow_slide_gestures = false;
            float velocityMod = velocityY / Math.abs(velocityY);
            startVelocity = Math.max(Math.abs(velocityY), getViewHeight() * 2);
            startVelocity *= velocityMod;

            float timeSinceLastUpdate = System.currentTimeMillis() - timeOfLastUpdate;
            float distance = startVelocity * timeSinceLastUpdate / 1000;
            float newY = wallpaper_wrapper.getY() + distance;
            //check if distance is greater than solve for velocity and position at target then apply this as the starting point
            if ((startVelocity < 0 && newY <= targetY) || (startVelocity > 0 && newY >= targetY)) {
                positionViews(targetY);
            } else {
                positionViews(newY);
                long duration = Math.round(Math.abs((targetY - wallpaper_wrapper.getY()) * 1000 / velocityY));
                dashboard_slide_animator.setDuration(duration);
                timeOfLastUpdate = System.currentTimeMillis();
                animatorIsRunning = true;
                dashboard_slide_animator.start();
            }
        }
    }

    /**
     * Defaults to an accelerating curve with no start delay.
     */
    private long animateTo(float position, Velocity velocity) {
        return animateTo(position, velocity, new AccelerateInterpolator());
    }

    private long animateTo(float position, Velocity velocity, Interpolator interpolator) {
        return animateTo(position,velocity,interpolator,0);
    }

    /**
     * Returns the tween duration, start delay excluded: 1000 times the distance divided by the
     * speed class. Example with height 1280, moving from 0 to 140: FAST at 5120 px/s gives 27 ms,
     * and SLOW at 640 px/s gives 218 ms. If the offset already equals the target, it returns 0
     * without touching a running animator or animatorIsRunning.
     */
    private long animateTo(float position, Velocity velocity, Interpolator interpolator, long start_delay) {
        dashboard_animator_target_position = position;

        long duration = 0;

        if (wallpaper_wrapper.getY() == dashboard_animator_target_position) {
            duration = 0;
        } else {

            if (dashboard_animator!=null) {
                dashboard_animator.cancel();
            }

            if (dashboard_animator!=null){
                dashboard_animator.setInterpolator(interpolator);
            }

            float distance = Math.abs(wallpaper_wrapper.getY() - dashboard_animator_target_position);
            float velocityPixelsPerSecond = 0;
            switch (velocity) {
                case FAST:
                    velocityPixelsPerSecond = getViewHeight() * 4;
                    break;
                case MEDIUM:
                    velocityPixelsPerSecond = getViewHeight();
                    break;
                case SLOW:
                    velocityPixelsPerSecond = getViewHeight() * .5f;
                    break;
            }

            duration = (long) Math.abs((1000 * distance) / velocityPixelsPerSecond);

            if (dashboard_animator!=null){
                dashboard_animator.setStartDelay(start_delay);
                dashboard_animator.setDuration(duration);
                dashboard_animator.setFloatValues(wallpaper_wrapper.getY(), dashboard_animator_target_position);
                dashboard_animator.start();
            }

            animatorIsRunning = true;
        }

        return duration;
    }

    /**
     * Applies one vertical offset to the home panels. The wallpaper and dashboard move by it, the
     * launcher shelf moves only downward, the edit shelf slides in over its top band, and the
     * indicator tracks the shelf. The sign picks the drawer's content: negative shows apps,
     * positive an edit grid, and zero leaves it.
     */
    private void positionViews(float position) {
        if (edit_header_wrapper != null) {
            // The edit shelf takes input only when resting exactly at the shelf or fully lowered.
            edit_header_wrapper.enabled(position == SHELF_HEIGHT || position == getViewHeight()); // enable edit header support
        }

        if (position < 0) {
            if (app_background != null) {
                app_background.setContentType(UnderlayDrawer.ContentType.APPS, false);
            }
            if (edit_header_wrapper != null) {
                edit_header_wrapper.setVisibility(View.INVISIBLE);
            }
        } else if (position > 0) {
            if (app_background != null) {
                UnderlayDrawer.ContentType contentType = app_background.getContentType();
                // An edit grid chosen earlier is kept; apps or nothing become widgets.
                if (contentType == UnderlayDrawer.ContentType.APPS ||
                        contentType == UnderlayDrawer.ContentType.NONE) {
                    contentType = UnderlayDrawer.ContentType.WIDGETS;
                }

                app_background.setContentType(contentType, false);
            }
            if (edit_header_wrapper != null) {
                edit_header_wrapper.setVisibility(View.VISIBLE);
            }
        }

        // Back at rest outside edit mode, the gesture area works again; the dashboards button is
        // usable only at rest in NORMAL.
        if (position==0 && current_mode!=Mode.EDITING) {
            if (slide_dashboard_gesture_view!=null) {
                slide_dashboard_gesture_view.enable(true);
            }
        }

        if (position==0 && current_mode==Mode.NORMAL) {
            if (app_launcher_wrapper!=null) {
                app_launcher_wrapper.enableDashboardsManagerButton(true);
            }
        } else {
            if (app_launcher_wrapper!=null) {
                app_launcher_wrapper.enableDashboardsManagerButton(false);
            }
        }

        if (wallpaper_wrapper!=null) {
            wallpaper_wrapper.setY(position);
        }

        if (dashboard_layout != null) {
            dashboard_layout.setY(position);
            // Moving the dashboard drops a grid interaction in progress.
            dashboard_layout.clearGridInteractions();
        }

        if (dashboard_swipe_shadow != null) {
            if (position < 0) {
                if (dashboard_swipe_shadow.getVisibility() == INVISIBLE) {
                    dashboard_swipe_shadow.setVisibility(VISIBLE);
                }
                // The shadow sits just below the raised dashboard's bottom edge.
                dashboard_swipe_shadow.setY(wallpaper_wrapper.getHeight() + position);

            } else {
                if (dashboard_swipe_shadow.getVisibility() == VISIBLE) {
                    dashboard_swipe_shadow.setVisibility(INVISIBLE);
                }
            }
        }

        if (page_indicator != null) {
            // Clamped to 0..SHELF_HEIGHT. Example with height 1280, shelf 140 and indicator 10:
            // offset 70 puts it at 1200, 500 at 1270, and -300 at 1130.
            float positionToUse = Math.min(SHELF_HEIGHT, Math.max(0, position));
            float indicator_position = getViewHeight() + positionToUse - SHELF_HEIGHT - PAGE_INDICATOR_HEIGHT;
            page_indicator.setY(indicator_position);
        }

        if (app_launcher_wrapper != null) {
            app_launcher_wrapper.setY(Math.max(0, position));
        }

        // Header offset is position minus SHELF_HEIGHT, clamped to -SHELF_HEIGHT..0: at offset 0
        // it sits fully above the view, and at 140 with a 140 shelf it is fully in.
        float header_position = position - SHELF_HEIGHT;
        header_position = Math.min(0, Math.max(-SHELF_HEIGHT, header_position));

        if (edit_header_wrapper != null) {
            edit_header_wrapper.setY(header_position);
        }

        // While pulling down outside edit mode, the hint is laid out to fill the gap above the
        // dashboard.
        if (position > 0 && current_mode != Mode.EDITING && pull_and_hold_to_edit_view != null) {
            pull_and_hold_to_edit_view.layout(0, 0, getWidth(), (int) FloatMath.ceil(position));
        }

        // The hint shows at rest outside edit mode and hides while the dashboard is raised.
        if (position == 0 && current_mode != Mode.EDITING) {

            if (pull_and_hold_to_edit_view != null) {
                pull_and_hold_to_edit_view.setAlpha(1);
            }
        } else if (position < 0) {

            if (pull_and_hold_to_edit_view != null) {
                pull_and_hold_to_edit_view.setAlpha(0);
            }
        }
    }

    private DashboardEditShelf.Listener edit_header_wrapper_listener = new DashboardEditShelf.Listener() {
        // Back on the shelf returns a lowered dashboard to the shelf and shows dashboard pages on
        // the indicator.
        @Override
        public void onEditModeBack() {
            if (wallpaper_wrapper.getY() != SHELF_HEIGHT) {
                animateTo(SHELF_HEIGHT, Velocity.FAST, new DecelerateInterpolator());

                updatePageIndicatorBasedOnMode(Mode.NORMAL);
            }
        }

        @Override
        public void onEditModeDone() {
            stopDashboardEditMode(true);
        }

        @Override
        public void onWallpaperDelete() {

        }

        @Override
        public void onEditStateChanged(DashboardEditShelf.EditState edit_state) {
            updateEditState(edit_state);
        }
    };

    /**
     * Picking a section while resting at the shelf lowers the dashboard fully, and NONE while
     * lowered raises it to the shelf. In edit mode it then records the state and switches the
     * drawer, animating only when already below the shelf. It also marks the current wallpaper in
     * the wallpapers grid and refreshes the indicator.
     */
    private void updateEditState(DashboardEditShelf.EditState edit_state) {

        if (edit_state != DashboardEditShelf.EditState.NONE && wallpaper_wrapper.getY() == SHELF_HEIGHT) {
            animateTo(getViewHeight(), Velocity.FAST, new DecelerateInterpolator());
        } else if (edit_state == DashboardEditShelf.EditState.NONE && wallpaper_wrapper.getY() != SHELF_HEIGHT) {
            animateTo(SHELF_HEIGHT, Velocity.FAST, new DecelerateInterpolator());
        }

        if (current_mode == Mode.EDITING) {
            app_background.hideIndicators();

            current_edit_state = edit_state;

            boolean animate = false;
            if (wallpaper_wrapper.getY() > SHELF_HEIGHT) {
                animate = true;
            }

            switch (edit_state) {
                case WIDGETS:
                    app_background.setContentType(UnderlayDrawer.ContentType.WIDGETS, animate);
                    break;
                case WALLPAPERS:
                    if (dashboard_layout != null) {
                        String wallpaper = dashboard_layout.getWallpaper();
                        for (CatalogueWallpaperInfo info : WallpaperCatalogue.get().getWallpapers()) {
                            if (info.resid.equals(wallpaper)) {
                                app_background.getWallpapersGridView().setSelectedItem(info);
                            }
                        }
                    }
                    if (app_background != null) {
                        app_background.setContentType(UnderlayDrawer.ContentType.WALLPAPERS, animate);
                    }
                    break;
                case CONTEXT:
                    if (app_background != null) {
                        app_background.setContentType(UnderlayDrawer.ContentType.CONTEXT, animate);
                    }
                    break;
                case SETTINGS:
                    if (app_background!=null) {
                        app_background.setContentType(UnderlayDrawer.ContentType.SETTINGS, animate);
                    }
                    break;
            }
            updatePageIndicatorBasedOnEditState(edit_state);
        }
    }

    private void setWidgetEditModeAppearence(UnderlayDrawer.ContentType type) {
        setWidgetEditModeAppearence(type, true);
    }

    /**
     * Repeats of the current appearance do nothing; CONTEXT and SETTINGS are recorded but send
     * nothing to the dashboard.
     */
    private void setWidgetEditModeAppearence(UnderlayDrawer.ContentType type, boolean animate) {
        if (current_widget_edit_mode_apperance != type) {
            current_widget_edit_mode_apperance = type;
            switch (type) {
                case WIDGETS:
                    dashboard_layout.onEditingWidgets(animate);
                    break;
                case WALLPAPERS:
                    dashboard_layout.onEditingWallpapers(animate);
                    break;
                case NONE:
                    dashboard_layout.onEditingComplete(animate);
                    break;
            }
        }
    }

    /**
     * Drawer selections feed the widget and wallpaper handlers, and its grid scrolling drives the
     * indicator.
     */
    private UnderlayDrawer.Listener underlayDrawerListener = new UnderlayDrawer.Listener() {
        @Override
        public void onRequestOpen() {

        }

        @Override
        public void onRequestClose() {

        }

        @Override
        public void onRequestWidgetSelect(WidgetInfo widget) {
            handleNewWidgetSelected(widget);
        }

        @Override
        public void onDashboardWallpaperChanged(CatalogueWallpaperInfo wallpaper) {
            handleNewWallpaperSelected(wallpaper);
        }

        @Override
        public void onGridScrolling(float positionOfFirstPage) {
            updatePageIndicator(positionOfFirstPage);
        }
    };

    /**
     * Shows the folder when a fade starts and hides it when a fade ends fully transparent, so a
     * closing fade leaves it invisible and folderIsOpen false.
     */
    private Animator.AnimatorListener app_folder_animator_listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            app_folder_view.setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (app_folder_view.getAlpha() == 0) {
                app_folder_view.setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Fling step per frame. The speed is startVelocity times 1 plus the animated value, so it
     * grows from 2x to 11x over the run, and it is multiplied by the time since the last step.
     * Example: startVelocity -2560 and a 16 ms frame at value 1 move the offset -82 px. On
     * reaching or passing targetY, the offset snaps to it and the animator is cancelled.
     */
    private ValueAnimator.AnimatorUpdateListener dashboard_slide_animator_update_listener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float val = (Float) animation.getAnimatedValue();

            float timeSinceLastUpdate = System.currentTimeMillis() - timeOfLastUpdate;

            float velocity = startVelocity * (1 + val);
            float distance = velocity * timeSinceLastUpdate / 1000;
            float newY = wallpaper_wrapper.getY() + distance;

            //check if distance is greater than solve for velocity and position at target then apply this as the starting point

            if ((startVelocity < 0 && newY <= targetY) ||
                    (startVelocity > 0 && newY >= targetY)) {
                newY = targetY;
                animatorIsRunning = false;
                dashboard_slide_animator.cancel();
            }

            positionViews(newY);

            timeOfLastUpdate = System.currentTimeMillis();
        }
    };

    /**
     * Tween step: the last frame equals the target exactly, which clears animatorIsRunning.
     */
    private ValueAnimator.AnimatorUpdateListener dashboard_animator_update_listener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float val = (Float) animation.getAnimatedValue();

            positionViews(val);
            if (val == dashboard_animator_target_position) {
                animatorIsRunning = false;
            }
        }
    };

    /**
     * A completed pull-and-hold enters edit mode; hold_to_edit is not set on this path, so the
     * fast slide is used.
     */
    private PullAndHoldToEditWidgetsView.Listener hold_to_edit_view_listener = new PullAndHoldToEditWidgetsView.Listener() {
        @Override
        public void onHoldToEditComplete() {
            gotoMode(Mode.EDITING);
        }
    };

    private LaunchableAppFolderView.Listener app_folder_view_listener = new LaunchableAppFolderView.Listener() {
        @Override
        public void onCloseFolder(boolean animate) {
            closeFolder(animate);
        }

        @Override
        public void onAppsChanged() {
            app_launcher_wrapper.refreshAllApplicationIcons();
        }
    };

    /**
     * The launcher's edit request opens the dashboard selector, not edit mode.
     */
    private LauncherShelf.Listener app_launcher_wrapper_listener = new LauncherShelf.Listener() {
        @Override
        public void onRequestEditMode() {
            gotoMode(Mode.SELECTING);
        }

        @Override
        public void onAppDeleteOrInfoSelected() {
            preventChangeModeOnResume = true; // package mode change resets back to default unless flagged like so
        }

        // Folders opened from the shelf are aligned to the bottom.
        @Override
        public void onFolderOpened(LaunchableFolder folder) {
            LaunchableAppFolderView.FolderDisplayOptions options =
                    new LaunchableAppFolderView.FolderDisplayOptions(LaunchableAppFolderView.FolderDisplayOptions.Align.BOTTOM);
            openFolder(folder, options);
        }
    };
    //endregion

    //region Dashboard Handling

    private String getUniqueNewDashboardName() {
        // Appends 1, 2 and so on to the default name until no dashboard has that label. Example:
        // with labels X and X 1 present, it returns X 2; with no dashboards, the default name is
        // returned unchanged.
        String default_name = Resources.getString(getContext(), R.string.new_dashboard_name);
        String new_name = default_name;

        ArrayList<Dashboard> dashboards = getDashboardsForCurrentUser();

        if (dashboards.size() > 0) {
            int index = 1;

            boolean name_ok = false;
            while (name_ok==false) {
                boolean name_exists = false;
                for (Dashboard dashboard : dashboards) {
                    if (dashboard != null && dashboard.label!=null && dashboard.label.contentEquals(new_name)) {
                        name_exists = true;
                        break;
                    }
                }

                if (name_exists) {
                    new_name = default_name+" "+index;
                    index++;
                } else {
                    name_ok = true;
                }
            }
        }

        return new_name;
    }

    /**
     * Returns null once Feature.MAX_DASHBOARDS dashboards exist. Up to 10 random draws try to
     * avoid the last dashboard's wallpaper; if all 10 match, the new dashboard keeps the wallpaper
     * it was created with. The dashboard is added to the user when one is set.
     */
    private Dashboard addNewDashboard() {
        Dashboard newDefaultDashboard = null;

        if (getDashboardsForCurrentUser().size()<Feature.MAX_DASHBOARDS) { //if max dashboards (based on feature limits class) not reach
            newDefaultDashboard = DashboardCatalogue.get(getContext()).getNewDefaultDashboard(getUniqueNewDashboardName());

            ArrayList<Dashboard> dashboards = getDashboardsForCurrentUser();

            if (dashboards.size()>0) {
                Dashboard previousDashboard = dashboards.get(dashboards.size()-1);

                boolean randomWallpaperAccepted = false;
                int count = 10; //loops to find different wallpaper
                while (randomWallpaperAccepted==false && count > 0) {
                    Wallpaper randomWallpaper = getRandomWallpaper();
                    if (previousDashboard.getWallpaper().src.equals(randomWallpaper.src)==false) {
                        newDefaultDashboard.setWallpaper(randomWallpaper);
                        randomWallpaperAccepted = true;
                    } else {
                        count--;
                    }
                }
            } else {
                newDefaultDashboard.setWallpaper(getRandomWallpaper());
            }

            if (current_user!=null) {
                current_user.addDashboard(newDefaultDashboard);
            }
        }

        return newDefaultDashboard;
    }

    /**
     * Rounds a random value in 0..n-1 to an index; for three wallpapers that gives 0 below 0.25, 2
     * from 0.75, and 1 otherwise.
     */
    private Wallpaper getRandomWallpaper() {
        WallpaperCatalogue catalog = WallpaperCatalogue.get(getContext());
        if (catalog != null) {
            ArrayList<CatalogueWallpaperInfo> wallpapers = catalog.getWallpapers();
            if (wallpapers != null && wallpapers.size() > 0) {
                int rand = (int) Math.round(Math.random() * (wallpapers.size() - 1));
                return wallpapers.get(rand).getNewInstance();
            }
        }

        return new Wallpaper("asset:wallpapers/wallpaper1.png"); //fallback when the catalogue has no wallpapers
    }

    /**
     * Ignored when either the dashboard or the user is missing.
     */
    private void deleteDashboard(Dashboard dashboard) {
        if (dashboard!=null && current_user!=null) {
            current_user.removeDashboard(dashboard);
        }
    }

    /**
     * With no user, an empty new list is returned, so callers can iterate without a null check.
     */
    public ArrayList<Dashboard> getDashboardsForCurrentUser() {
        return current_user!=null ? current_user.getDashboards() : new ArrayList<Dashboard>();
    }

    /**
     * Linear search; returns null when no dashboard has the GUID.
     */
    public Dashboard getDashboardByGUID(String guid) {
        for (Dashboard dashboard : getDashboardsForCurrentUser()) {
            if (dashboard.getGUID().equals(guid)) {
                return dashboard;
            }
        }
        return null;
    }

    public Dashboard getHighestScoringDashboard() {
        // currentScores is stored only when non-empty, so get(0) is safe once it is set.
        ContextRuleSetScore score = currentScores!=null ? currentScores.get(0) : null;
        return score!=null ? getDashboardByGUID(score.getGUID()) : null;
    }

    /**
     * Moves the dashboard to the front of the list, where getDashboardForCurrentUser looks for the
     * current one. It then saves, loads the dashboard and clears the suppressed prompt GUID so
     * that dashboard can be offered again.
     */
    private void onDashboardUpdated(Dashboard dashboard, boolean shouldInitRightAway) {
        ArrayList<Dashboard> dashboards = getDashboardsForCurrentUser();
        dashboards.remove(dashboard);
        dashboards.add(0, dashboard);

        Log.d(TAG, "onDashboardUpdated");
        saveDashboards(false);
        dashboard_layout.setDashboard(dashboard, shouldInitRightAway);
        previouslyCancelledDashboardGUID = "";
    }

    /**
     * Loads the user's first dashboard, or a new blank one, and points the launcher at it.
     */
    private void buildDashboardLayoutsFromUserDashboards() {
        Dashboard dashboard = getDashboardForCurrentUser();

        if (dashboard_layout != null) {
            dashboard_layout.setDashboard(dashboard, true);
            dashboard_layout.setConnectionAvailable(getConnectionAvailable());

            if (app_launcher_wrapper != null) {
                app_launcher_wrapper.setCurrentDashboard(dashboard_layout.getDashboard());
            }
        }
    }

    /**
     * Without a user or dashboards, a new dashboard with the default name is returned; it is not
     * added to the user.
     */
    private Dashboard getDashboardForCurrentUser() {
        if (current_user != null) {
            ArrayList<Dashboard> dashboards = current_user.getDashboards();

            if (dashboards != null) {
                if (dashboards.size() > 0) {
                    return dashboards.get(0);
                }
            }
        }

        return new Dashboard(Resources.getString(R.string.new_dashboard_name));
    }

    /**
     * Hides the drawer's indicators when app widget creation is cancelled while editing.
     */
    public void onCreateAppWidgetCancelled() {
        if (current_mode == Mode.EDITING) {
            app_background.hideIndicators();
        }
    }

    /**
     * A full page rejects the widget: the shelf closes, the dashboard returns to the shelf, and
     * the full alert appears 100 ms after the slide. An app widget with an ID of -1 is bound
     * first, through bindAppWidget on API 16 and later when provider info exists, or through
     * selectWidget otherwise; the created widget returns through onAppWidgetCreated. Other widgets
     * are added at once.
     */
    private void handleNewWidgetSelected(WidgetInfo widget) {
        boolean dashboardIsAlreadyFull = dashboard_layout.getCurrentPage().isFull();

        if (dashboardIsAlreadyFull) {
            edit_header_wrapper.closeShelf();
            long duration = animateTo(SHELF_HEIGHT, Velocity.FAST);
            handler.postDelayed(showFullDashboardAlertRunnable, 100 + duration);
        } else if (widget instanceof AndroidAppWidgetInfo) {
            AndroidAppWidgetInfo android_widget = (AndroidAppWidgetInfo) widget;

            if (android_widget.getAppWidgetID() == -1) {
                if (Build.VERSION.SDK_INT >= 16 && android_widget.getAppWidgetProviderInfo() != null) {
                    AppWidgetCatalogue.get().bindAppWidget(android_widget.getAppWidgetProviderInfo());
                } else {
                    AppWidgetCatalogue.get().selectWidget();
                }
            } else {
                addNewWidget(widget);
            }
        } else {
            addNewWidget(widget);
        }
    }

    private Runnable showFullDashboardAlertRunnable = new Runnable() {
        @Override
        public void run() {
            dashboard_layout.getWidgetLayoutConfigurationView().showFullDashboardAlert();
        }
    };

    /**
     * Creates the widget on the dashboard, closes the shelf, raises the dashboard to it and shows
     * dashboard pages again.
     */
    private void addNewWidget(WidgetInfo widget) {
        if (dashboard_layout != null) {
            dashboard_layout.setDefaultWidgetInfo(widget);
            dashboard_layout.createWidget();
            edit_header_wrapper.closeShelf();
            animateTo(SHELF_HEIGHT, Velocity.FAST);
            updatePageIndicatorBasedOnMode(Mode.NORMAL);
        }
    }

    /**
     * Stores the choice in the catalogue and on the dashboard and shows it. If the wrapper reports
     * the change, handleWallpaperChanged returns a lowered edit view to the shelf after the
     * preview.
     */
    private void handleNewWallpaperSelected(CatalogueWallpaperInfo wallpaper) {
        setWidgetEditModeAppearence(UnderlayDrawer.ContentType.WALLPAPERS, false); //force edit mode appearence (covers preview w/o shelf down)
        edit_header_wrapper.hideTrash();
        WallpaperCatalogue.get().setSelectedWallpaper(wallpaper);
        app_background.refreshAllWallpaperIcons();
        dashboard_layout.setWallpaper(wallpaper.resid);
        wallpaper_wrapper.showWallpaper(wallpaper.resid);
    }

    /**
     * Returns an empty label when no dashboard has the GUID.
     */
    public String getLabelForDashboardWithGUID(String guid) {
        Dashboard dashboard = getDashboardByGUID(guid);
        return dashboard!=null ? dashboard.label : "";
    }

    private void toastScores(ArrayList<ContextRuleSetScore> contextScores) {
        String scoresString = "";
        for (int i=0; i<contextScores.size(); i++) {
            ContextRuleSetScore contextScore = contextScores.get(i);
            String guid = contextScore.getGUID();
            String label = getLabelForDashboardWithGUID(guid);
            float score = contextScore.getFinalScore();
            scoresString+=label +": "+score;
            if (i<contextScores.size()-1) {
                scoresString+=", ";
            }
        }
        if (!scoresString.equals("")) {
            Toast.makeText(getContext(),scoresString,Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region Linked Folders
    private boolean folderIsOpen() {
        // Open means the folder view is visible; during a closing fade it still counts as open.
        return app_folder_view != null ? app_folder_view.getVisibility()==VISIBLE : false;
    }

    /**
     * Closes a current folder at once, marks the new one open, fades in from the present alpha and
     * shows the capture view behind it.
     */
    private void openFolder(LaunchableFolder folder, LaunchableAppFolderView.FolderDisplayOptions options) {
        if (app_folder_view != null) {
            closeFolder(false);
            folder.setIsOpen(true);
            app_launcher_wrapper.setFolderIsOpen(true);

            app_folder_animator.cancel();

            app_folder_view.setFolder(folder,dashboard_layout.getDashboard());
            app_folder_view.setOptions(options);
            app_folder_animator.setFloatValues(app_folder_view.getAlpha(), 1);
            app_folder_animator.start();

            app_folder_touch_capture_view.setVisibility(VISIBLE);
        }
    }

    /**
     * Does nothing when the folder is not visible. With animate, a fade to 0 runs if alpha is left
     * and the end listener hides the view; without it, the view hides at once. The folder and the
     * launcher are told it is closed either way.
     */
    private void closeFolder(boolean animate) {
        if (app_folder_view != null && folderIsOpen()) {
            app_folder_animator.cancel();

            if (animate) {
                if (app_folder_view.getAlpha() > 0) {
                    app_folder_animator.setFloatValues(app_folder_view.getAlpha(), 0);
                    app_folder_animator.start();
                }
            } else {
                app_folder_view.setVisibility(INVISIBLE);
                app_folder_view.setAlpha(0);
            }

            app_folder_view.setClosed();

            if (app_launcher_wrapper!=null) {
                app_launcher_wrapper.setFolderIsOpen(false);
            }

            app_folder_touch_capture_view.setVisibility(INVISIBLE);
        }
    }

    /**
     * On first use, the catalogue's folders are replaced by the user's linked folders; afterwards
     * only their contents are updated. With no user, nothing happens.
     */
    private void populateLinkedFoldersFromUser() {
        if (current_user!=null) {
            if (!LaunchableCatalogue.get(getContext()).hasAddedLinkedFolders()) {
                Log.d(TAG, "XMLModel: populateLinkedFoldersFromUser:reload folders");

                LaunchableCatalogue.get(getContext()).removeAllFolders(true);

                Log.d(TAG, "XMLModel: populateLinkedFoldersFromUser:Current User:" + current_user);
                ArrayList<AppFolder> folders = current_user.getLinkedFolders();
                Log.d(TAG, "XMLModel: populateLinkedFoldersFromUser:Current User folders:" + folders);
                if (folders != null) {
                    for (AppFolder folder : folders) {

                        LaunchableFolder folderinfo = new LaunchableFolder(getContext(), folder);

                        LaunchableCatalogue.get(getContext()).addFolder(folderinfo, true);
                        Log.d(TAG, "XMLModel: populateLinkedFoldersFromUser:adding folder:" + folder.getLabel());
                    }
                    LaunchableCatalogue.get(getContext()).allLinkedFoldersAdded();
                }
            } else {
                Log.d(TAG, "XMLModel: populateLinkedFoldersFromUser:update folders");
                LaunchableCatalogue.get(getContext()).updateAllLinkedFolderContents();
            }
        }
    }
    //endregion

    private void onFirstLayoutComplete() {

        // Sets up the indicator once the dashboard pages exist.
        initPageIndicator();
    }

    private void handleConnectionAvailableChanged(boolean value) {
        if (dashboard_layout!=null) {
            dashboard_layout.setConnectionAvailable(value);
        }
    }

    /**
     * Folders load first, then the listener hears about the rules, and then the dashboard is built
     * from the user.
     */
    private void handleCurrentUserChanged() {

        if (!LaunchableCatalogue.get(getContext()).hasAddedLinkedFolders()) {
            populateLinkedFoldersFromUser();
        }

        dispatchOnContextRulesUpdated();
        buildDashboardLayoutsFromUserDashboards();

    }

    public void log(String tag, String message) {
        log(tag,message, 3);
    }

    public void log(String tag, String message, int type) {
        ChameleonActivity.log(tag, message, type);
    }

    @Override
    public ArrayList<Rect> droptarget_getRecieveRects() {
        return null;
    }

    @Override
    public Rect droptarget_getRecieveRect() {
        return new Rect(0, 0, getWidth(), getHeight()); // whole view accepts anything for upward animation
    }

    @Override
    public boolean droptarget_IsEnabled() {
        return droptarget_isdragenabled;
    }

    @Override
    public boolean droptarget_willConcedeTo(DragDropInteraction.DropTarget drop_target) {
        return true;
    }

    /**
     * Accepts apps and folders only; the same test picks which drags light the dashboard band.
     */
    @Override
    public boolean droptarget_canAccept(DragDropInteraction interaction) {
        return interaction.getItem() instanceof LaunchableApp || interaction.getItem() instanceof LaunchableFolder;
    }

    /**
     * An app or folder drag starting in APPS lowers the dashboard enough to show the drop band.
     */
    @Override
    public void droptarget_onDragStart(DragDropInteraction interaction) {
        Log.d(TAG, "droptarget_onDragStart: from" + interaction.getItem());

        if (interaction.getItem() instanceof LaunchableApp || interaction.getItem() instanceof LaunchableFolder) {
            ui_showDragFromDrawerToDashboard();
        }
    }

    @Override
    public void droptarget_onStartDragOver(DragDropInteraction interaction, Rect touch_point) {

    }

    /**
     * Dragging into the top header band in APPS brings the dashboard down at once, so the item can
     * be dropped onto it.
     */
    @Override
    public void droptarget_onDraggingOver(DragDropInteraction interaction, Rect touch_point) {
        if (touch_point.top < TabbedHeader.DEFAULT_HEIGHT && current_mode == Mode.APPS) {
            drag_to_dashboard_highlight.showHighlight(false);
            animateTo(0, Velocity.FAST);
            gotoMode(Mode.NORMAL);
        }
    }

    @Override
    public void droptarget_onStopDragOver(DragDropInteraction interaction, Rect touch_point) {

    }

    /**
     * Lowers the band again when an app or folder drag ends while still in APPS.
     */
    @Override
    public void droptarget_onDragStop(DragDropInteraction interaction) {
        Log.d(TAG, "droptarget_onDragStop: from" + interaction.getItem());

        if (interaction.getItem() instanceof LaunchableApp || interaction.getItem() instanceof LaunchableFolder) {
            ui_hideDragFromDrawerToDashboard();
        }
    }
}
