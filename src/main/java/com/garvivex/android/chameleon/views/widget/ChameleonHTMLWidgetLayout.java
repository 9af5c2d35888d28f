/*
 * Hosts an HTML widget in a ChameleonHTMLWidgetWebView placed inside widgetContainer, and acts as
 * that web view's script bridge adapter. The web view is created invisible while the layout is
 * constructed. onReadyToLoadWidgetContents loads it, and onInitialize makes it visible. The
 * overridden WidgetLayout hooks (pause, resume, dashboard scrolling, layout mode, refresh, sleep,
 * destroy) forward to the web view's lifecycle methods after a null check, since sleep and destroy
 * discard the web view. The jsapi_ methods let page script call back into the layout; most of them
 * do nothing or return defaults once onDestroy has set the destroyed flag.
 */
package com.garvivex.android.chameleon.views.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.velretia.R;
import com.garvivex.android.chameleon.html.jsapi.WidgetJSAPI;
import com.garvivex.android.chameleon.html.view.ChameleonHTMLWidgetWebView;
import com.garvivex.android.chameleon.model.UrlItem;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.oauth.OAuthOptions;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.window.OverlayWindow;

import java.util.ArrayList;

/**
 * Implements WidgetJSAPIAdapter so that initLayout can register this instance with the web view,
 * which routes script calls to the jsapi_ methods below.
 */
public class ChameleonHTMLWidgetLayout extends WidgetLayout implements WidgetJSAPI.WidgetJSAPIAdapter {

    public static final String TAG = "ChameleonDebug.ChameleonHTMLWidgetLayout";
    /**
     * Time in milliseconds of the last clearView that reached the web view. Starting at 0 lets the
     * first request through, because the current time is far past the block delay.
     */
    private long lastclearviewcall = 0;
    /**
     * Throttle window for onClearView: with a clear at t=5000, a request at t=5800 (800 ≤ 1000) is
     * ignored, while one at t=6001 (1001 > 1000) is passed on.
     */
    private static int CLEARVIEW_BLOCK_DELAY = 1000;
    /**
     * Set only in onDestroy and never cleared here, so the guarded jsapi_ calls stay inert for the
     * rest of this object's life.
     */
    private boolean destroyed = false;

    /**
     * Once set by any jsapi_setActionButton overload, getWidgetMenuButtons adds the custom button
     * to the menu; nothing here resets it.
     */
    private boolean showing_custom_action = false;
    private String custom_action_title = "";
    private String custom_action_icon = "";

    /**
     * Posted by delayLifeCycleResume five seconds after a resume that did not come from the
     * activity. onPause and onDestroy remove it so a late resume cannot follow a pause or
     * teardown.
     */
    private Runnable delay_lifecycle_resume_runnable = new Runnable() {
        @Override
        public void run() {
            webView.lifecycleResume();
        }
    };

    public ChameleonHTMLWidgetLayout(Context context) {
        super(context);
        Log.d(TAG, "ChameleonHTMLWidgetLayout()");
        initLayout();
    }

    public ChameleonHTMLWidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "ChameleonHTMLWidgetLayout()");
        initLayout();
    }

    public ChameleonHTMLWidgetLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.d(TAG, "ChameleonHTMLWidgetLayout()");
        initLayout();
    }

    /**
     * Creates the web view only if none exists, hidden at alpha 0 until onInitialize.
     * useWidgetCache is overridable and is called here during construction, so a subclass override
     * runs before that subclass's own field initializers.
     */
    private void initLayout(){
        Log.d(TAG, "ChameleonHTMLWidgetLayout.applyWebView:");

        if(webView == null) {
            webView = new ChameleonHTMLWidgetWebView(getContext(), useWidgetCache());
            webView.setVerticalFadingEdgeEnabled(false);
            webView.setJSAPIAdapter(this);
            webView.setAlpha(0.0f);
            widgetContainer.addView(webView);
        }

    }

    /**
     * Detaches the adapter first, so the destroyed web view can no longer call back into this
     * layout, then removes it from the container, destroys it and drops the reference.
     */
    protected void removeWebView(){
        if(webView!=null){
            webView.setJSAPIAdapter(null);
            widgetContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Resets the base state (uninitialize, load flag, started) and reloads at once only when a web
     * view exists and isOkToLoad allows it; otherwise nothing is loaded here.
     */
    protected void forceRefresh(){
        uninitialize();

        widgetcontents_load_ran = false;
        setIsStarted(false);

        if(webView!=null && isOkToLoad()){
            loadWidgetContents();
        }
    }

    protected boolean useWidgetCache(){
        return true;
    }


    protected ChameleonHTMLWidgetWebView webView;


    /**
     * The single-URL form passes empty strings for the GUID and the target page.
     */
    protected void loadHTMLWidget(String url){
        loadHTMLWidget("", url, "");
    }

    protected void loadHTMLWidget(String guid, String base_url, String target_page){
        if(webView!=null){
            webView.loadWidget(guid, base_url, target_page);
        }
    }

    protected void loadHTMLWidget(String base_url, String target_page){
        if(webView!=null){
            webView.loadWidget("", base_url, target_page);
        }
    }

    /**
     * Always false here, so onPrepareRemoveFromDashboard takes the super path unless a subclass
     * overrides this.
     */
    @Override
    public boolean jsapi_IsDevMode(){
        return false;
    }


    @Override
    public WidgetInstance jsapi_getWidgetInstance() {
        return !destroyed ? getWidgetInstance() : null;
    }

    @Override
    public boolean jsapi_getConnectionAvailable(){
        return !destroyed ? getConnectionAvailable() : false;
    }

    @Override
    public boolean jsapi_isInLayoutMode(){
        return !destroyed ? isInLayoutMode() : false;
    }

    @Override
    public void jsapi_clearView(){
        if(!destroyed) {
            clearView();
        }
    }

    /**
     * invalidate and the two layout calls run even after destroy. The web view's own delayed
     * invalidate is asked for only when the widget is resumed and the dashboard is not scrolling,
     * matching the pause that dashboardScrollStarted applies.
     */
    @Override
    public void jsapi_invalidate(){
        invalidate();
        if(!destroyed && webView!=null){
            if(isResumed()==true && dashboardIsScrolling()==false) {
                webView.invalidateLalter();
            }
        }
        forceLayout();
        requestLayout();
    }

    @Override
    public void jsapi_requestLayout(){
        if(!destroyed) {
            webView.requestLayout();
        }
    }

    @Override
    public void jsapi_showLoading(boolean value){
        if(!destroyed) {
            showLoading(value);
        }
    }

    @Override
    public void jsapi_showLoading(boolean value, int timeout){
        if(!destroyed) {
            showLoading(value, timeout);
        }
    }

    @Override
    public void jsapi_requestRemove(){
        if(!destroyed) {
            requestRemove();
        }
    }

    @Override
    public String jsapi_getWidgetBaseURL(){
        // Returns "" after destroy; otherwise it reads the URL through the widget instance's info.
        return !destroyed ? getWidgetInstance().getWidgetInfo().getURL() : "";
    }

    @Override
    public void jsapi_sendJSONMessageFromWindowOnClose(boolean success, String json){
        if(!destroyed) {
            webView.sendJSONMessageFromWindowOnClose(success, json);
        }
    }

    @Override
    public void jsapi_top(){
        if(!destroyed) {
            top();
        }
    }

    @Override
    public void jsapi_scrollTo(int x, int y){
        if(!destroyed) {
            scrollTo(x, y);
        }
    }

    /**
     * Clears any earlier title. The overloads store the title and icon but do not rebuild an
     * already created customActionButton.
     */
    @Override
    public void jsapi_setActionButton(String icon){
        showing_custom_action = true;
        custom_action_title = "";
        custom_action_icon = icon;
    }

    /**
     * icon_down is accepted but not stored.
     */
    @Override
    public void jsapi_setActionButton(String icon, String icon_down){
        showing_custom_action = true;
        custom_action_title = "";
        custom_action_icon = icon;
    }

    @Override
    public void jsapi_setActionButton(String title, String icon, String icon_down){
        showing_custom_action = true;
        custom_action_title = title;
        custom_action_icon = icon;

        Log.d(TAG, "Adding Custom Action:"+title+":"+icon);
    }

    /**
     * Builds the custom button lazily, once: from the cached bitmap when an icon name was given,
     * else from the generic drawable, with 5 passed through to createMenuButton. It is removed
     * before being inserted at index 0, so it appears once and always first. The manifest's
     * allowAction must also be true.
     */
    @Override
    public ArrayList<WidgetLayoutMenuButton> getWidgetMenuButtons() {
        ArrayList<WidgetLayoutMenuButton> r = super.getWidgetMenuButtons();

        if (showing_custom_action == true && getWidgetManifest().allowAction) {
            if (customActionButton == null) {
                if(custom_action_icon.contentEquals("") == false) {
                    customActionButton = createMenuButton(custom_action_title, webView.getBitmapAssetFromCache(custom_action_icon), 5);
                }
                else{
                    customActionButton = createMenuButton(custom_action_title, R.drawable.widget_menu_button_generic, 5);
                }
            }
            if (r.contains(customActionButton)) {
                r.remove(customActionButton);
            }
            r.add(0, customActionButton);
        }
        return r;
    }

    protected WidgetLayoutMenuButton customActionButton;

    @Override
    public void jsapi_setTitle(String title){
        if(!destroyed) {
            setTitle(title);
        }
    }

    @Override
    public void jsapi_scrollTop(){
        if(!destroyed && webView!=null){
            webView.lifecycleScrollTop();
        }
    }

    @Override
    public void jsapi_scrollElsewhere(){
        if(!destroyed && webView!=null){
            webView.lifecycleScrollElsewhere();
        }
    }

    @Override
    public void jsapi_forceRefresh(){
        if(!destroyed) {
            forceRefresh();
        }
    }

    @Override
    public void jsapi_requestWidgetInitialize(){
        if(!destroyed) {
            initialize();
        }
    }

    @Override
    public void jsapi_updateForSave(){
        if(!destroyed) {
            updateForSave();
        }
    }
    /**
     * Not gated by destroyed; it reports the base resume state directly.
     */
    @Override
    public boolean jsapi_isPaused() {
        return !isResumed();
    }

    /**
     * Chooses the overlay by the first URL item only: HTML_URL opens the browser, VIDEO_URL the
     * video player, and anything else, including a null or empty list, the generic overlay.
     */
    @Override
    public void jsapi_onPrompt(OverlayWindow.Options options){
        if(!destroyed) {
            ChameleonRootView dw = getAppWrapper();
            if (dw != null) {
                if(options.urlItemList!=null && options.urlItemList.length > 0 && options.urlItemList[0].type == UrlItem.Type.HTML_URL) {
                    dw.overlaywindow_displayBrowser(options);
                }
                else if(options.urlItemList!=null && options.urlItemList.length > 0 && options.urlItemList[0].type == UrlItem.Type.VIDEO_URL) {
                    dw.overlaywindow_displayVideo(options);
                }
                else {
                    dw.overlaywindow_display(options);
                }
            }
        }
    }

    @Override
    public void jsapi_onOauth(OAuthOptions options){
        if(!destroyed) {
            ChameleonRootView dw = getAppWrapper();
            if (dw != null) {
                dw.overlaywindow_displayOauth(options);
            }
        }
    }

    /**
     * Gives "" after destroy, "Alert" when there is no widget info, and otherwise the widget's
     * name.
     */
    @Override
    public String jsapi_getAlertWidgetTitle(){
        String r = "";
        if(destroyed==false) {
            r = "Alert";
            if(getWidgetInfo() != null) {
                r = getWidgetInfo().getName();
            }
        }
        return r;
    }

    /**
     * Starting uninitialized means layoutWidgetContainer skips lifecycleLayout until
     * hasInitialized reports true.
     */
    @Override
    protected boolean getDefaultHasInitializedValue(){
        return false;
    }

    @Override
    protected void onConnectionAvailableChanged(boolean value) {
        if(webView!=null)
            webView.lifecycleConnectionAvailableChanged(value);
    }

    @Override
    protected void onPause() {
        // Cancels a pending delayed resume first, so the page cannot get a resume after this
        // pause.
        cancelLifeCycleResume();
        if(webView != null) {
            webView.lifecyclePause();
        }

        super.onPause();
    }

    /**
     * The immediate resume is always sent. The full lifecycleResume goes out at once for an
     * activity resume and otherwise five seconds later through the handler.
     */
    @Override
    protected void onResume(boolean from_activity) {
        if(webView!=null) {
            webView.lifecycleResumeImmediate();

            if(from_activity) {
                webView.lifecycleResume();
            }
            else{
                delayLifeCycleResume();
            }
        }
        super.onResume(from_activity);
    }

    /**
     * Cancelling first keeps at most one pending runnable and restarts the five-second countdown
     * on repeated resumes.
     */
    private void delayLifeCycleResume(){
        cancelLifeCycleResume();
        this.handler.postDelayed(delay_lifecycle_resume_runnable, 5000);
    }

    private void cancelLifeCycleResume(){
        if(this.handler!=null) {
            this.handler.removeCallbacks(delay_lifecycle_resume_runnable);
        }
    }

    @Override
    public void dashboardScrollEnded() {
        if(webView != null) {
            webView.onResume();
        }
        super.dashboardScrollEnded();
    }


    @Override
    public void dashboardScrollStarted() {
        if(webView != null) {
            webView.onPause();
        }
        super.dashboardScrollStarted();
    }

    @Override
    protected void onLayoutEditing() {
        super.onLayoutEditing();
        if(webView != null)
            webView.lifecycleLayoutEditStart();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private boolean tweak_toogle = false;
    /**
     * The web view is laid out below the title bar in container coordinates. With right-left =
     * 300, bottom-top = 400 and a title bar height of 40, one pass lays it out at (0,0,300,360)
     * and the next at (0,-1,300,361). The page gets the container's measured size, not these
     * bounds.
     */
    @Override
    public void layoutWidgetContainer(int left, int top, int right, int bottom){

        super.layoutWidgetContainer(left, top, right, bottom);

        if(webView != null) {
            // Alternate the web view bounds by one pixel on each pass
            int mod = 0;
            if(tweak_toogle){
                mod = 1;
            }
            tweak_toogle = !tweak_toogle;
            int width = right-left;
            int height = bottom-top-WidgetLayoutChrome.TITLEBAR_HEIGHT;
            Rect containerRect = new Rect(0,0,width,height);
            webView.layout(containerRect.left, containerRect.top-mod, containerRect.right, containerRect.bottom+mod);
            if(hasInitialized()) {
                webView.lifecycleLayout(widgetContainer.getMeasuredWidth(), widgetContainer.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onRefreshWidget() {
        super.onRefreshWidget();
        if(webView != null)
            webView.lifecycleRefresh();
    }

    @Override
    protected void onExecuteCustomAction() {
        super.onExecuteCustomAction();
        if(webView != null)
            webView.lifecycleAction();
    }


    /**
     * When animated, the start notice is posted 400 ms later on a new Handler, and the null check
     * is repeated because the web view may be removed before it runs.
     */
    @Override
    protected void onLayoutModeStart(boolean animate) {
        super.onLayoutModeStart(animate);
        if(webView != null) {
            if(animate) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(webView!=null) {
                            webView.lifecycleLayoutModeStart();
                        }
                    }
                }, 400);
            }
            else{
                webView.lifecycleLayoutModeStart();
            }
        }
    }

    /**
     * Same delayed-notice pattern as onLayoutModeStart, for the end of layout mode.
     */
    @Override
    protected void onLayoutModeComplete(boolean animate) {
        super.onLayoutModeComplete(animate);
        if(webView != null) {
            if(animate) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(webView!=null) {
                            webView.lifecycleLayoutModeComplete();
                        }
                    }
                }, 400);
            }
            else{
                webView.lifecycleLayoutModeComplete();
            }
        }
    }

    @Override
    protected void onConfigureWidget() {
        super.onConfigureWidget();
        if(webView != null)
            webView.lifecycleConfigureWidget();
    }

    @Override
    protected void onExecuteTitleBarAction() {
        super.onExecuteTitleBarAction();
        if(webView != null)
            webView.lifecycleTitleBarAction();
    }

    @Override
    protected void onClearMemory() {
        super.onClearMemory();
        if(webView != null)
            webView.freeMemory();
    }

    /**
     * The flag is set before teardown so that script calls arriving during removal are ignored.
     * The base teardown runs last, after the web view is gone.
     */
    @Override
    protected void onDestroy(boolean permanently) {
        destroyed = true;

        cancelLifeCycleResume();
        removeWebView();
        if(this.handler!=null && delay_lifecycle_resume_runnable!=null) {
            this.handler.removeCallbacks(delay_lifecycle_resume_runnable);
        }

        super.onDestroy(permanently);
    }

    /**
     * Shows the loading indicator, which onInitialize hides again, and loads using the GUID, URL
     * and target page from the instance's widget info.
     */
    @Override
    protected void onReadyToLoadWidgetContents() {
        if(getWidgetInstance() != null && getWidgetInstance().canLoad()) {
            showLoading(true);
            String widget_url = getWidgetInstance().getWidgetInfo().getURL();
            String target_page = getWidgetInstance().getWidgetInfo().getTargetPage();
            loadHTMLWidget(getWidgetInstance().getWidgetInfo().getGUID(), widget_url, target_page);
        }
    }

    @Override
    protected void onTop(){
        super.onTop();
        if(webView!=null){
            webView.scrollTo(0,0);
        }
    }

    @Override
    protected void onScrollTo(int x, int y){
        if(webView!=null){
            webView.scrollTo(x,y);
        }
    }

    @Override
    protected void onLayoutEditingComplete(long animationDuration){
        super.onLayoutEditingComplete(animationDuration);
        if(webView != null)
            webView.lifecycleLayoutEditComplete();
    }

    @Override
    protected void onApplyWidgetIntentResponse(String request_id, String json_data){
        if(webView != null)
            webView.applyWidgetIntentResponse(request_id, json_data);
    }

    /**
     * Frees the web view without touching destroyed or the pending resume runnable. Because
     * webView is then null, a later forceRefresh will not reload until initLayout or a subclass
     * creates a new one.
     */
    @Override
    protected void onSleep(){
        super.onSleep();
        showLoading(false);

        removeView(webView);

        if(webView != null){
            widgetContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Reveals the web view that initLayout created at alpha 0 and clears the loading indicator.
     */
    @Override
    protected void onInitialize(){
        Log.d(TAG, "ChameleonHTMLWidgetLayout.onInitialize:"+isResumed());
        showLoading(false);

        if(webView != null) {
            webView.setAlpha(1.0f);
        }
    }

    /**
     * Reloads the contents before the base class handles the update.
     */
    @Override
    protected void onWidgetUpdated() {
        forceRefresh();
        super.onWidgetUpdated();
    }

    /**
     * Only reaches the web view when it exists and the block delay has passed since the last
     * forwarded clear.
     */
    @Override
    protected void onClearView() {
        if(webView!=null) {
            // Ignore clear requests that arrive too soon after the previous one
            long now = System.currentTimeMillis();
            long time_since_last_clear_view = now - lastclearviewcall;
            if (time_since_last_clear_view > CLEARVIEW_BLOCK_DELAY) {
                webView.clearView();
                lastclearviewcall = now;
            }

        }
    }

    /**
     * Local storage is deleted directly only in dev mode; otherwise the base removal preparation
     * runs.
     */
    @Override
    protected void onPrepareRemoveFromDashboard(){
        if(jsapi_IsDevMode()){
            getWidgetInstance().deleteLocalStorageFolder(getContext(), getWidgetInstance().getWidgetInfo().getURL());
        }
        else {
            super.onPrepareRemoveFromDashboard();
        }
    }
}
