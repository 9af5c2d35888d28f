/*
 * Hosts one piece of overlay content, either a web view loaded from a URL or a caller-supplied
 * view, centered above a dimming background with a loading spinner. setOptions picks the mode from
 * the Options and builds the content hidden. It reveals web content about a second after its first
 * page finishes, and custom content when an OverlayWindowView reports it is ready. onLayout sizes
 * the content from the requested width and height, swapped to suit the current orientation. Page
 * scripts reach the window through the SettingsJSAPI adapter methods, which forward widget queries
 * to the primary adapter and mostly turn into no-ops once destroy has run; an OAuth process can
 * run on top, and open, close and save events go out through the Listener.
 */
package com.garvivex.android.chameleon.views.window;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView;
import com.garvivex.android.chameleon.html.jsapi.SettingsJSAPI;
import com.garvivex.android.chameleon.html.jsapi.WidgetJSAPI;
import com.garvivex.android.chameleon.html.jsapi.interfaces.ChameleonJSAPIInterface;
import com.garvivex.android.chameleon.model.UrlItem;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.oauth.OAuthOptions;
import com.garvivex.android.chameleon.oauth.OauthProcess;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.webcache.WidgetCache;
import com.garvivex.android.utils.LayoutParamUtils;

/**
 *
 * The OverlayWindow is a central location for displaying web or native views.
 * It also adjusts correctly for orientation change and when to show content.
 * Currently supports a single web/native view
 */

public class OverlayWindow extends FrameLayout implements SettingsJSAPI.SettingsJSAPIAdapter {

    public static final String TAG = "ChameleonDebug.OverlayWindow";

    /**
     * Callbacks the host receives for window lifecycle, OAuth and save events; each dispatch
     * method below does nothing when no listener is set.
     */
    public static interface Listener{
        void onOverlayWindowClosed();
        void onOverlayWindowOpen();

        void onOAuthRequested();
        void onRequestSaveModel();

    }

    /**
     * Implemented by content views that must finish their layout only after Options has given them
     * a fixed size.
     */
    public static interface IOverlayWindowView{
        void initLayoutAfterSizeSpecified();
    }

    /**
     * Side length in pixels that onLayout gives the spinner, which replaces the 40 by 40 layout
     * params set in initLayout because this class positions its children itself.
     */
    public static int SPINNER_SIZE = 60;

    private WidgetCache widgetCache;
    private String url;
    /**
     * Null until setOptions chooses web mode; whether it exists is also what stopOAuthProcess and
     * isLoadingWebView check.
     */
    private OverlayWindowWebView webView;
    private OverlayWindowBackground bg;
    private boolean destroyed = false;
    private ProgressBar loading_icon;
    private View customView;
    /**
     * Holds the WEBVIEW or CUSTOMVIEW flag. updateViewMode assigns a single flag and keeps the old
     * value when Options has neither a URL nor a view, so 0 means no content was chosen.
     */
    private int viewMode = 0;
    private final int WEBVIEW = 1;
    private final int CUSTOMVIEW = 2;
    /**
     * True from setOptions until the first page finishes, so only that first load takes the
     * delayed unveil path.
     */
    private boolean web_view_first_load = false;
    /**
     * Set when goBack closes the window, so doWindowClose can tell a back-press close apart from
     * others.
     */
    private boolean pending_close_from_back = false;



    /**
     * Null before setOptions and after destroy.
     */
    private Options options;


    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void dispatchOnOverLayWindowClosed(){
        if(listener != null){
            listener.onOverlayWindowClosed();
        }
    }

    protected void dispatchOnOverlayWindowOpen(){
        if(listener != null){
            listener.onOverlayWindowOpen();
        }
    }

    protected void dispatchOnOAuthRequested(){
        if(listener != null){
            listener.onOAuthRequested();
        }
    }

    protected void dispatchOnRequestSaveModel(){
        if(listener != null){
            listener.onRequestSaveModel();
        }
    }



    /**
     * Handles web-view finished loading correctly for unveiling
     * the overlay view
     */
    private Handler delay_handler = new Handler();
    /**
     * Runs one second after the first page load: hides the spinner, clears the first-load flag and
     * makes the content visible.
     */
    private Runnable delay_unveil_html_runnable = new Runnable() {
        @Override
        public void run() {
            showLoading(false);

            web_view_first_load = false;
            startWindowContentAnimateIn(false,true);
        }
    };


    public OverlayWindow(Context context) {
        super(context);
        initLayout();
    }

    public OverlayWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public OverlayWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    /**
     * Builds the two permanent children in z order, the full-screen dimming background first and
     * the spinner above it; content views added later sit above both until the spinner is brought
     * forward again.
     */
    private void initLayout(){

        //alpha fading background
        bg = new OverlayWindowBackground(getContext());
        bg.setLayoutParams(LayoutParamUtils.matchParent());
        addView(bg);

        //loading spinner
        loading_icon = new ProgressBar(getContext());
        loading_icon.setLayoutParams(LayoutParamUtils.sizeTo(40,40));
        loading_icon.setIndeterminate(true);
        addView(loading_icon);

    }

    public void setOpaqueBackground(){
        setBackgroundColor(0xFF343640);
    }

    public WebView getWebView(){
        return webView;
    }

    public View getCustomView(){
        return customView;
    }

    /**
     * A non-empty url selects web mode, otherwise a non-null view selects custom mode; width and
     * height of -1 mean not requested, and onLayout then fills the whole window.
     */
    public static class Options{
        //use this to add the ability for a webpage
        //to call back into the app
        public ChameleonJSAPIInterface.InterfaceAdapter primary_adapter;

        public String url = "";

        public View view = null;

        public UrlItem[] urlItemList;

        public int width = -1;
        public int height = -1;

        public boolean opaqueBackground = false;

        public Options(String url){
            this.url = url;
        }

        public Options(String url, int width, int height){
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public Options(UrlItem[] urlItemList){
            this.urlItemList = urlItemList;
        }

        /**
         * Sizes the view and lets it finish its layout before it is stored, so the view is ready
         * by the time setOptions adds it; url stays empty so updateViewMode chooses custom mode.
         */
        public Options(View view, int width, int height){
            this.url = "";
            view.setLayoutParams(LayoutParamUtils.sizeTo(width,height));

            if(view instanceof  IOverlayWindowView){
                ((IOverlayWindowView)view).initLayoutAfterSizeSpecified();
            }

            this.view = view;
            this.width = width;
            this.height = height;
        }

        public void setWidgetLayout(ChameleonJSAPIInterface.InterfaceAdapter in_primary_adapter){
            primary_adapter = in_primary_adapter;
        }

        /**
         * A primary adapter means the page runs on behalf of a widget and needs the two-way JS
         * bridge.
         */
        public boolean isInWidgetContext(){
            return(primary_adapter != null);
        }

        /**
         * Drops only the references; the OverlayWindow destroys the view itself.
         */
        public void destroy(){
            primary_adapter = null;
            view = null;
        }

    }

    private  SettingsJSAPI settings_jsapi;

    @Override
    public boolean jsapi_IsDevMode() {
        // Forwards only when the primary adapter is a WidgetJSAPIAdapter; any other adapter, or
        // none, answers false here, null for the instance and an empty string for the base URL and
        // title.
        if(options.primary_adapter != null && options.primary_adapter instanceof WidgetJSAPI.WidgetJSAPIAdapter){
            return ((WidgetJSAPI.WidgetJSAPIAdapter)options.primary_adapter).jsapi_IsDevMode();
        }
        return false;
    }

    @Override
    public WidgetInstance jsapi_getWidgetInstance() {
        WidgetInstance r = null;
        if(options.primary_adapter != null && options.primary_adapter instanceof WidgetJSAPI.WidgetJSAPIAdapter){
            r = ((WidgetJSAPI.WidgetJSAPIAdapter)options.primary_adapter).jsapi_getWidgetInstance();
        }
        return r;
    }

    @Override
    public String jsapi_getWidgetBaseURL() {
        String r = "";
        if(options.primary_adapter != null && options.primary_adapter instanceof WidgetJSAPI.WidgetJSAPIAdapter){
            r = ((WidgetJSAPI.WidgetJSAPIAdapter)options.primary_adapter).jsapi_getWidgetBaseURL();
        }
        return r;
    }

    @Override
    public String jsapi_getAlertWidgetTitle() {
        String s ="";
        // Unlike the other getters, this one answers an empty title once the window is destroyed.
        if(!destroyed) {
            if (options.primary_adapter != null && options.primary_adapter instanceof WidgetJSAPI.WidgetJSAPIAdapter) {
                s = ((WidgetJSAPI.WidgetJSAPIAdapter) options.primary_adapter).jsapi_getAlertWidgetTitle();
            }
        }
        return s;

    }

    @Override
    public void jsapi_onPrompt(Options options) {
    }

    @Override
    public void jsapi_onOauth(OAuthOptions options) {
        if(!destroyed) {
            startOAuthProcess(options);
        }
    }

    /**
     * Creates the web view hidden so a half-loaded page is not shown; handleWebViewFinishedLoading
     * reveals it. In widget context the settings JS API is bound to this window and the primary
     * adapter. The spinner is brought forward again because addView put the web view on top of it.
     */
    protected void createAndAddWebView(Options options) {

        webView = new OverlayWindowWebView(getContext());
        webView.setListener(new OverlayWindowWebView.Listener() {
            @Override
            public void onPageFinished(WebView view, String url) {
                handleWebViewFinishedLoading(url);
            }
        });

        if(options.isInWidgetContext()){//situation requires two -way
            webView.setPrimaryAdapter(options.primary_adapter);
            settings_jsapi = new SettingsJSAPI(this,options.primary_adapter,webView);
            settings_jsapi.bind();
        }

        webView.setVisibility(View.INVISIBLE);
        addView(webView);
        bringChildToFront(loading_icon);
    }

    @Override
    public void jsapi_showLoading(boolean val) {
        if(!destroyed){
            showLoading(val);
        }
    }

    @Override
    public void jsapi_showLoading(boolean val, int timeout) {
        if(!destroyed) {
            showLoading(val);
        }
    }

    public void showLoading(boolean val){
        if (loading_icon != null) {
            if (val) {
                loading_icon.setVisibility(View.VISIBLE);
            } else {
                loading_icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showLoading(boolean val,int timeout){
        showLoading(val);
    }


    public void setURL(String url) {
        this.url = url;
        updateURL();
    }

    /**
     * Hides the web view before each load. The URL in Options takes priority, so the field set by
     * setURL is only used before setOptions; nothing happens until a web view exists.
     */
    private void updateURL() {
        if (webView != null) {
            webView.setVisibility(INVISIBLE);

            if (options != null) {
                webView.loadUrl(options.url);
            } else if (url != null) {
                webView.loadUrl(url);
            }
        }
    }


    /**
     * True only when the custom view is a ContextOverlayWindowView.
     */
    public boolean shouldCloseOnResume(){
        boolean r = false;
        View customOverlayView = getCustomView();
        if(customOverlayView != null && customOverlayView instanceof ContextOverlayWindowView){
            r =true;
        }
        return r;
    }


    /**
     * Resets the first-load flag, sets the mode and creates the content. Web mode shows the
     * spinner and starts loading; custom mode adds the view invisible and, for an
     * OverlayWindowView, routes its close, save and ready requests to this window. The open event
     * is sent in every case, even when Options selected no content.
     */
    public void setOptions(Options options) {
        web_view_first_load = false;
        this.options = options;
        updateViewMode(options);


        if (options.opaqueBackground) {
            setOpaqueBackground();
        }

        if ((viewMode & WEBVIEW) > 0) {
            web_view_first_load = true;
            showLoading(true);
            createAndAddWebView(options);
            updateURL();
        } else if ((viewMode & CUSTOMVIEW) > 0) {

            customView = options.view;

            if(customView != null) {

                if (customView instanceof OverlayWindowView) {
                    ((OverlayWindowView)customView).setListener(new OverlayWindowView.Listener() {
                        @Override
                        public void onRequestWindowClose() {
                            closeWindow();
                        }

                        @Override
                        public void onRequestSaveModel() {
                            dispatchOnRequestSaveModel();
                        }

                        @Override
                        public void onWindowViewReady() {
                            // Ready may arrive after destroy has cleared customView, in which case
                            // nothing is revealed.
                            if (customView != null) {
                                startWindowContentAnimateIn(true, true);
                            }
                        }
                    });
                }

                addView(customView);
                customView.setVisibility(View.INVISIBLE);
            }

        }


        invalidate();
        dispatchOnOverlayWindowOpen();
    }

    @Override
    public void jsapi_closeWindow(){
        if(!destroyed){
            closeWindow();
        }
    }

    /**
     * Only notifies the listener; removing and destroying the window is left to it.
     */
    public void closeWindow(){
        dispatchOnOverLayWindowClosed();
    }

    /**
     * True once any web view exists, whether or not a page is still loading.
     */
    public boolean isLoadingWebView(){
        return (webView != null);
    }



    /**
     * Shows the custom view if there is one, else the web view, and sets the dimming background
     * straight to full strength.
     */
    public void startWindowContentAnimateIn(boolean show_bg,boolean show_content) {


        if (show_content) {
            if (customView != null) {
                customView.setVisibility(View.VISIBLE);
            } else if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
        }

        if (bg != null) {
            bg.setAlpha(1.0f);
        }

    }

    public void startWindowContentAnimateOut() {
        //none
    }


    /**
     * Only logs, and only after a back-press close while in widget context.
     */
    public void doWindowClose(){
        Log.d(TAG,"doWindowClose:");

        if(pending_close_from_back) {
            if (options != null) {
                if (options.isInWidgetContext()) {
                    Log.d(TAG, "doWindowClose:sending widget message");
                }
            }
        }


    }

    /**
     *  Handles a back button press at root-level for
     *  the Window.
     */
    public boolean goBack() {
        // Always reports the press as handled. A custom OverlayWindowView is asked first and the
        // window closes only if it declines; otherwise, during OAuth, the process ends as failed;
        // otherwise the close is flagged as coming from back.
        boolean r = true;
        if (customView instanceof OverlayWindowView) {
            OverlayWindowView olv = ((OverlayWindowView) customView);
            boolean handles_back = olv.goBack();

            if(!handles_back){
                dispatchOnOverLayWindowClosed();
            }
        } else if (inoauthmode){
            Log.d(TAG,"goBack");
            oauth_process.completeOauthProcess(false);
        } else {
            pending_close_from_back = true;
            closeWindow();
        }
        return r;
    }


    private void updateViewMode(Options options) {
        if (options != null) {
            if (!options.url.equalsIgnoreCase("")) {
                viewMode = WEBVIEW;
            } else if (options.view != null) {
                viewMode = CUSTOMVIEW;
            }
        }
    }

    private void updateView() {
        if (customView != null) {
            if (options != null) {

                customView.invalidate();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The window's own size; the content is centered within it.
        int width = r - l;
        int height = b - t;

        int win_width = width;
        int win_height = height;

        //swap the requested window size to match portrait or landscape orientation
        if (options != null) {
            int op_width = 0;
            int op_height = 0;
            if (options.width > -1) {
                op_width = options.width;
            }
            if (options.height > -1) {
                op_height = options.height;
            }

            // Both requested sides must be positive, otherwise the content fills the window. In
            // portrait the sides are swapped, so for a 1080 by 1920 window and Options of 600 by
            // 400 the content becomes 400 wide and 600 high.
            if (op_width > 0 && op_height > 0) {

                if (win_height > win_width) {
                    //portrait
                    win_width = op_height;
                    win_height = op_width;
                } else {
                    //landscape
                    win_width = op_width;
                    win_height = op_height;
                }

            }
        }


        int win_l,win_r,win_t,win_b;
        //Offset margins for the custom view to center in the screen
        win_l = (width-win_width)/2;
        win_r = win_l+win_width;
        win_t = (height-win_height)/2;
        win_b = win_t+win_height;

        if (webView != null) {

            webView.layout( win_l,
                    win_t,
                    win_r,
                    win_b);
        }

        if (customView != null) {

            customView.layout( win_l,
                    win_t,
                    win_r,
                    win_b);
        }


        if (bg != null) {

            // The background covers the full window regardless of the requested content size.
            bg.layout(0,0,width,height);

        }

        if (loading_icon != null) {

            // For a width of 1080 the spinner's left edge is round((1080 - 60) * 0.5) = 510.
            int x_pos =Math.round( (width - SPINNER_SIZE) * 0.5f);
            int y_pos = Math.round((height - SPINNER_SIZE) * 0.5f);

            loading_icon.layout(x_pos, y_pos, x_pos + SPINNER_SIZE, y_pos + SPINNER_SIZE);
        }

    }




    private void handleWebViewFinishedLoading(String url) {



        // A pending OAuth logout is completed as a success as soon as any page finishes.
        if (pending_oauth_logout) {
            Log.d(TAG, "windowShouldHandlePageFinished:Completing process webview");
            completeOauthProcess(true);
            pending_oauth_logout = false;
        }


        // The first load waits before unveiling; later loads show the web view at once.
        if (web_view_first_load) {

            delayWindowUnveilOnHTMLFinished();
            web_view_first_load = false;
        } else {
            showLoading(false);
            webView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Waits a moment after the first page load before showing
     * the web view to the user.
     */
    private void delayWindowUnveilOnHTMLFinished() {


        // Removing first leaves a single pending unveil even if the first load reports finished
        // more than once.
        delay_handler.removeCallbacks(delay_unveil_html_runnable);
        delay_handler.postDelayed(delay_unveil_html_runnable, 1000);


    }



    /**
     * Consumes every touch so nothing beneath the overlay receives it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }


    /////////////////////////////////
    ///  OAUTH STUFF goes here ////
    ////////////////////////////////

    private OauthProcess oauth_process;

    /**
     * Set by startOAuthProcess and cleared by stopOAuthProcess; while it is set, goBack ends OAuth
     * instead of closing.
     */
    private boolean inoauthmode = false;
    private boolean pending_oauth_logout = false;


    /**
     * Order matters: mode flag, listener notice, spinner, then the process is created if needed
     * and started, since setOAuthOptions needs oauth_process to exist.
     */
    public void startOAuthProcess(OAuthOptions oauthoptions) {
        inoauthmode = true;
        Log.d(TAG, "startOAuthProcess");
        dispatchOnOAuthRequested();

        showLoading(true);

        createOAuthWebView();
        setOAuthOptions(oauthoptions);
    }

    /**
     * Passes a redirect URI from outside the app to the running process; it is ignored when no
     * process exists.
     */
    public void setOauthExternalCallbackResponse(Uri uri){
        Log.d(TAG,"Response URI:" + uri);
        if(oauth_process != null) {
            oauth_process.setOauthExternalCallbackResponse(uri);
        }
    }

    /**
     * Leaves OAuth mode and drops the process; a window with no web view is closed.
     */
    public void stopOAuthProcess(){
        Log.d(TAG, "stopOAuthProcess");
        inoauthmode = false;
        destroyOauthWebView();

        if(webView == null){
            Log.d(TAG, "stopOAuthProcess closeWindow");
            closeWindow();
        }
    }


    /**
     * Creates the process at most once and hides the spinner when the process reports its
     * authorize URL.
     */
    private void createOAuthWebView(){
        if(oauth_process == null){

            oauth_process = new OauthProcess(getContext());
            oauth_process.setListener(new OauthProcess.Listener() {
                @Override
                public void onAuthorize(String url) {
                    showLoading(false);

                }

                @Override
                public void onComplete() {
                    Log.d(TAG,"OauthWebView.onComplete");
                    completeOauthProcess(true);
                }
            });

            bringChildToFront(loading_icon);
        }
    }

    private void destroyOauthWebView(){
        if(oauth_process != null){
            oauth_process = null;
        }

    }

    /**
     * Requires createOAuthWebView to have run first so oauth_process is set.
     */
    public void setOAuthOptions(OAuthOptions oauthoptions) {
        oauth_process.startOauth(oauthoptions);
    }


    /**
     * The success value is only logged; both outcomes end the process the same way.
     */
    private void completeOauthProcess(boolean success){
        Log.d(TAG, "completeOauthProcess:" + success);
        stopOAuthProcess();

    }




    /**
     * Marks the window destroyed first so JS API callbacks arriving during teardown do nothing,
     * then detaches all children and releases each collaborator. The pending unveil is cancelled
     * so it cannot run on released views; afterwards options and the handler are null, so the
     * window cannot be reused.
     */
    public void destroy(){
        destroyed = true;
        removeAllViews();

        if(settings_jsapi != null){
            settings_jsapi.unbind();
            settings_jsapi.destroy();
            settings_jsapi = null;
        }

        if(webView != null){
            webView.destroy();
            webView = null;
        }

        if(widgetCache != null){
            widgetCache.destroy();
            widgetCache = null;
        }

        if(bg != null){
            bg.destroy();
            bg= null;
        }

        if(options != null){
            options.destroy();
            options = null;
        }


        if(oauth_process != null){
            oauth_process.destroy();
            oauth_process = null;

        }

        if(customView != null){
            OverlayWindowView v = (customView instanceof OverlayWindowView) ? (OverlayWindowView)customView : null;
            if(v != null){
                v.destroy();

            }

            customView = null;
        }

        if(loading_icon != null){
            loading_icon = null;
        }


        if(delay_handler != null && delay_unveil_html_runnable != null){
            delay_handler.removeCallbacks(delay_unveil_html_runnable);
        }
        delay_unveil_html_runnable = null;
        delay_handler = null;

        listener = null;
        delay_handler = null;

    }

    /**
     * Delivers a widget intent reply to the settings JS API only when the window is in widget
     * context and its primary adapter is a WidgetLayout whose instance GUID equals widget_id; any
     * other reply is dropped.
     */
    public void applyWidgetIntentResponse(String widget_id, String request_id, String json_data) {
        //targetting widget
        if(options != null){
            if(options.isInWidgetContext()){
                if(settings_jsapi != null){
                    Log.d(TAG,"Settings:applying widget response");
                    if(options.primary_adapter instanceof WidgetLayout){
                        WidgetLayout widgetlayout = (WidgetLayout)options.primary_adapter;
                        if(widgetlayout != null){
                            WidgetInstance inst = widgetlayout.getWidgetInstance();

                            if(inst != null && inst.getGUID() != null && inst.getGUID().contentEquals(widget_id)){
                                settings_jsapi.intentinterface.applyWidgetIntentResponse(request_id,json_data);
                            }
                        }
                    }
                }
            }
        }
    }
}
