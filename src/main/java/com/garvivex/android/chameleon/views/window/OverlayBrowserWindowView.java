/*
 * Shows a list of URLs one page at a time in an embedded WebView. The web view is framed by left
 * and right arrow buttons, a close button on its top-right corner, and a footer bar that holds the
 * page title and a button that opens the page in an external browser. Callers store a UrlItem
 * array with setUrlItemList, then call loadFirstItem or loadSelectedItem; the arrows step
 * selectedUrlIndex and wrap around. The WebViewClient shows the spinner while a page loads and
 * puts the page title in the footer when it finishes. onLayout places every child by hand around a
 * centered web view rectangle, and destroy releases the WebView and clears every reference.
 */
package com.garvivex.android.chameleon.views.window;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velretia.R;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.model.UrlItem;
import com.garvivex.android.chameleon.views.ChameleonGraphicButton;
import com.garvivex.android.utils.LayoutParamUtils;

/**
 * Renders the view that holds a Web View and a Close button
 */
public class OverlayBrowserWindowView extends OverlayWindowView {
    /**
     * Log tag used by the WebViewClient when a page finishes loading.
     */
    public static final String TAG = "ChameleonDebug.HTMLOverlayWindow";

    private TextView footerCaption = null;
    private View footerBar = null;
    private WebView webView = null;

    /**
     * Pages that the arrows cycle through. It is null until setUrlItemList is called, and every
     * load and navigation method indexes into it.
     */
    private UrlItem[] urlList = null;

    /**
     * Kept so the launch button can start an external Activity; destroy clears it.
     */
    private Context viewContext = null;

    /**
     * These pixel sizes are public, static and non-final, and initLayout and onLayout read them.
     * They must hold real values before the view is built and laid out, or every size they control
     * is zero.
     */
    public static int DELETE_BUTTON_SIZE;
    public static final int DELETE_BUTTON_SIZE_DIP = 42;

    public static int FOOTER_HEIGHT;
    public static final int FOOTER_HEIGHT_DIP = 60;

    public static int LAUNCH_BROWSER_SIZE;
    public static final int LAUNCH_BROWSER_SIZE_DIP = 32;

    public static int LAUNCH_BROWSER_PADDING;
    public static final int LAUNCH_BROWSER_PADDING_DIP  = 20;

    public static int ARROWS_BUTTON_SIZE;
    public static final int ARROWS_BUTTON_SIZE_DIP = 60;

    public static int ARROWS_BUTTON_PADDING;
    public static final int ARROWS_BUTTON_PADDING_DIP = 16;
    public static int TITLE_TEXT_HEIGHT;
    public static final int TITLE_TEXT_HEIGHT_DIP = 30;

    public static int LOADER_SIZE;
    public static final int LOADER_SIZE_DIP = 60;

    private ProgressBar loading_icon;

    private ChameleonGraphicButton close_button;
    private ChameleonGraphicButton arrow_left;
    private ChameleonGraphicButton arrow_right;
    private ChameleonGraphicButton launch_browser;

    /**
     * destroy removes all children and nulls the fields, so the view cannot be shown again after
     * it is closed.
     */
    private View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {

            closeWindow();
            destroy();
        }
    };

    private View.OnClickListener launchInBrowserListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            // Opens the WebView's current URL rather than the list entry, so any link the user
            // followed inside the page is what the external browser receives.
            if(urlList != null && urlList.length > 0){
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(webView.getUrl()));
                viewContext.startActivity(intent);
            }
        }
    };

    private View.OnClickListener previousUrlClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            previousUrl();
        }
    };

    private View.OnClickListener nextUrlClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            nextUrl();
        }
    };

    /**
     * Position in urlList of the page being shown. loadFirstItem, loadSelectedItem, previousUrl
     * and nextUrl all share it.
     */
    int selectedUrlIndex = 0;
    /**
     * Shows the spinner when each page starts loading and hides it when the page finishes. It then
     * replaces the caption that loadUrlItem set with the document's own title.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            showLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished:" + url);
            showLoading(false);
            setPageFooterTitle(view.getTitle());
        }
    }

    /**
     * Each constructor keeps the context for the launch button and builds all child views at once.
     */
    public OverlayBrowserWindowView(Context context) {
        super(context);

        viewContext = context;
        initLayout();
    }

    public OverlayBrowserWindowView (Context context, AttributeSet SystemLayout) {
        super(context, SystemLayout);

        viewContext = context;
        initLayout();
    }

    public OverlayBrowserWindowView (Context context, AttributeSet SystemLayout, int DefStyleAttr) {
        super(context, SystemLayout, DefStyleAttr);

        viewContext = context;
        initLayout();
    }

    public void setUrlItemList(UrlItem[] itemList){
        urlList = itemList;
    }

    public UrlItem[] getUrlItemList(){
        return urlList;
    }



    private void initLayout(){

        // The spinner is added first, so the web view added later draws over it. onLayout calls
        // bringToFront on it to keep it visible.
        loading_icon = new ProgressBar(getContext());
        loading_icon.setLayoutParams(LayoutParamUtils.sizeTo(LOADER_SIZE, LOADER_SIZE));
        loading_icon.setIndeterminate(true);

        addView(loading_icon);

        // Hidden with INVISIBLE, so it keeps its place while no page is loading.
        showLoading(false);

        webView = new WebView(getContext());
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings webSettings = webView.getSettings();
        // JavaScript is on and caching is off. With LOAD_NO_CACHE and the app cache disabled,
        // every load, including going back to an earlier item, fetches from the network.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        webView.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        close_button = new ChameleonGraphicButton(getContext());
        close_button.setLayoutParams(LayoutParamUtils.wrapContent());
        // The same drawable serves as both the normal and the disabled image; only the pressed
        // state differs.
        close_button.setImageResources(R.drawable.dashboardmanager_delete_dashboard_btn, R.drawable.dashboardmanager_delete_dashboard_btn_over, R.drawable.dashboardmanager_delete_dashboard_btn, DELETE_BUTTON_SIZE, DELETE_BUTTON_SIZE);

        close_button.setOnClickListener(closeButtonListener);

        arrow_left = new ChameleonGraphicButton(getContext());
        arrow_left.setLayoutParams(new FrameLayout.LayoutParams(ARROWS_BUTTON_SIZE, ARROWS_BUTTON_SIZE));
        arrow_left.setImageResources(R.drawable.arrow_left, R.drawable.arrow_left_touch, R.drawable.arrow_left_disabled, ARROWS_BUTTON_SIZE, ARROWS_BUTTON_SIZE);

        arrow_left.setOnClickListener(previousUrlClickListener);

        arrow_right = new ChameleonGraphicButton(getContext());
        arrow_right.setLayoutParams(new FrameLayout.LayoutParams(ARROWS_BUTTON_SIZE, ARROWS_BUTTON_SIZE));
        arrow_right.setImageResources(R.drawable.arrow_right, R.drawable.arrow_right_touch, R.drawable.arrow_right_disabled, ARROWS_BUTTON_SIZE, ARROWS_BUTTON_SIZE);

        arrow_right.setOnClickListener(nextUrlClickListener);

        footerBar = new View(getContext());

        footerBar.setBackgroundColor(Color.DKGRAY);


        footerCaption = getStyledTextView(20, Color.WHITE, true);
        footerCaption.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TITLE_TEXT_HEIGHT));


        launch_browser = new ChameleonGraphicButton(getContext());
        launch_browser.setLayoutParams(new FrameLayout.LayoutParams(LAUNCH_BROWSER_SIZE, LAUNCH_BROWSER_SIZE));
        launch_browser.setImageResources(R.drawable.launch_browser, R.drawable.launch_browser_touch, R.drawable.launch_browser_disabled, LAUNCH_BROWSER_SIZE, LAUNCH_BROWSER_SIZE);
        launch_browser.setOnClickListener(launchInBrowserListener);

        // Children added later are drawn on top. The close button overlaps the web view's edge,
        // the footer bar covers the bottom of the page, and the caption sits over the footer bar.
        addView(webView);
        addView(close_button);
        addView(arrow_left);
        addView(arrow_right);
        addView(footerBar);
        addView(footerCaption);
        addView(launch_browser);
    }


    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {

        // Positions are recomputed only when the bounds change, because the children are placed
        // directly instead of by measure-driven layout params.
        if(changed){
            final int width = right - left;
            final int height = bottom - top;

            // The web view takes the width left after both arrows and four paddings, and 80% of
            // the height minus the footer. Example: width 1080, arrows 60 and padding 16 give
            // 1080-120-64=896, with left edge (1080-896)/2=92. Height 1920 and footer 60 give
            // 1536-60=1476, with top edge (1920-1476)/2=222.
            int webViewWidth = Math.round(width - (ARROWS_BUTTON_SIZE*2) - (ARROWS_BUTTON_PADDING*4));
            int webViewHeight = Math.round((height * 0.8f) - FOOTER_HEIGHT);

            int webViewLeft = Math.round((width - webViewWidth) * 0.5f);
            int webViewTop = Math.round((height - webViewHeight) * 0.5f);
            int webViewRight = Math.round(webViewLeft + webViewWidth);
            int webViewBottom = Math.round(webViewTop + webViewHeight);

            // The spinner is centered inside the web view rectangle, not the whole window.
            int inset_loading_view_left = Math.round(webViewLeft + ((webViewWidth - LOADER_SIZE) * 0.5f));
            int inset_loading_view_top = Math.round(webViewTop + ((webViewHeight - LOADER_SIZE) * 0.5f));

            loading_icon.layout(inset_loading_view_left, inset_loading_view_top, inset_loading_view_left + LOADER_SIZE, inset_loading_view_top + LOADER_SIZE);

            webView.layout(webViewLeft, webViewTop, webViewLeft + webViewWidth, webViewTop + webViewHeight);

            // The close button is centered on the web view's top-right corner, so half of it sits
            // outside the page.
            int closeButtonLeft = webViewLeft + webViewWidth - Math.round(DELETE_BUTTON_SIZE*0.5f);
            int closeButtonTop = webViewTop - Math.round(DELETE_BUTTON_SIZE*0.5f);

            close_button.layout(closeButtonLeft, closeButtonTop, closeButtonLeft + DELETE_BUTTON_SIZE, closeButtonTop+ DELETE_BUTTON_SIZE);


            // The arrows are centered on the full view height and sit in the gaps beside the web
            // view. With the numbers above, the left arrow spans x 16 to 76 and the right one
            // spans 1004 to 1064.
            int arrowButtonTop = Math.round((height - ARROWS_BUTTON_SIZE)*0.5f);

            arrow_left.layout(webViewLeft - ARROWS_BUTTON_SIZE - ARROWS_BUTTON_PADDING, arrowButtonTop, webViewLeft - ARROWS_BUTTON_PADDING, arrowButtonTop + ARROWS_BUTTON_SIZE);
            arrow_right.layout(webViewRight + ARROWS_BUTTON_PADDING, arrowButtonTop, webViewRight + ARROWS_BUTTON_SIZE + ARROWS_BUTTON_PADDING,  arrowButtonTop + ARROWS_BUTTON_SIZE);

            // The footer bar covers the bottom FOOTER_HEIGHT pixels of the web view rather than
            // sitting below it.
            footerBar.layout(webViewLeft,webViewBottom - FOOTER_HEIGHT,webViewRight,webViewBottom);

            // Vertical center of the footer minus half the button height, so the launch button is
            // centered in the bar.
            int urlButtonTop = Math.round(footerBar.getBottom() - (footerBar.getHeight() * 0.5f) - (LAUNCH_BROWSER_SIZE * 0.5f));

            launch_browser.layout(webViewRight - LAUNCH_BROWSER_SIZE - LAUNCH_BROWSER_PADDING, urlButtonTop, webViewRight - LAUNCH_BROWSER_PADDING, urlButtonTop + LAUNCH_BROWSER_SIZE);

            // Must run after the web view, footer bar and launch button are laid out, because the
            // caption bounds come from their positions.
            layoutFooterCaption();

            loading_icon.bringToFront();
        }
    }

    /**
     * The caption spans from the web view's left edge plus padding to the launch button's left
     * edge minus padding, and is centered vertically in the footer. The layout params are replaced
     * with that width so later layout passes keep it. Setting the same text again makes the
     * TextView redo its text layout, and so its end ellipsis, for the new width.
     */
    protected void layoutFooterCaption(){

        int leftInset = webView.getLeft() + LAUNCH_BROWSER_PADDING;
        int topInset = Math.round(footerBar.getBottom() - (footerBar.getHeight() * 0.5f) - (TITLE_TEXT_HEIGHT * 0.5f));
        int rightInset = launch_browser.getLeft() - LAUNCH_BROWSER_PADDING;
        int bottomInset = topInset + TITLE_TEXT_HEIGHT;

        footerCaption.layout(leftInset, topInset, rightInset, bottomInset);
        footerCaption.setLayoutParams(new FrameLayout.LayoutParams(rightInset - leftInset, TITLE_TEXT_HEIGHT));
        footerCaption.setText(footerCaption.getText());
    }

    /**
     * Builds a single-line label that is cut off with an ellipsis at the end. isBold chooses
     * Roboto Regular and otherwise Roboto Thin; fontSize goes to setTextSize in its default unit.
     */
    protected TextView getStyledTextView(float fontSize, int fontColor, boolean isBold){

        TextView label = new TextView(getContext());
        label.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        label.setTextSize(fontSize);
        label.setTextColor(fontColor);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setSingleLine(true);

        Typeface typeface;
        if(isBold){
            typeface = Typefaces.get("roboto/roboto-regular.ttf", getContext());
        }else{
            typeface = Typefaces.get("roboto/roboto-thin.ttf", getContext());
        }

        label.setTypeface(typeface);

        return label;
    }

    /**
     * The caption shows the item's title right away, until onPageFinished puts in the page's own
     * title.
     */
    protected void loadUrlItem(UrlItem item){
        webView.loadUrl(item.url);
        setPageFooterTitle(item.title);
    }

    protected void setPageFooterTitle(String title){

        // footerCaption is null after destroy, so a late WebView callback does not touch removed
        // views.
        if(footerCaption != null){
            footerCaption.setText(title);
            layoutFooterCaption();
        }
    }

    public void loadFirstItem(){
        if(urlList != null && urlList.length > 0){
            // Always starts from index 0, whatever was shown before.
            selectedUrlIndex = 0;
            UrlItem item = urlList[selectedUrlIndex];
            loadUrlItem(item);
        }
    }

    public void loadSelectedItem(){
        if(urlList != null && urlList.length > 0){
            // The first item flagged selected wins. If none is flagged, selectedUrlIndex keeps its
            // current value.
            for(int i = 0; i < urlList.length; i++){
                if(urlList[i].selected){
                    selectedUrlIndex = i;
                    break;
                }
            }
            UrlItem item = urlList[selectedUrlIndex];
            loadUrlItem(item);
        }
    }

    protected void previousUrl(){
        selectedUrlIndex--;
        // Wraps from the first item to the last. With 3 items, index 0 goes to -1 and then to 2.
        if(selectedUrlIndex < 0) selectedUrlIndex = urlList.length-1;
        UrlItem item = urlList[selectedUrlIndex];
        loadUrlItem(item);
    }

    protected void nextUrl(){
        selectedUrlIndex++;
        // Wraps from the last item to the first. With 3 items, index 2 goes to 3 and then to 0.
        if(selectedUrlIndex > urlList.length-1) selectedUrlIndex = 0;
        UrlItem item = urlList[selectedUrlIndex];
        loadUrlItem(item);
    }

    /**
     * INVISIBLE rather than GONE, so toggling the spinner does not change the layout.
     */
    public void showLoading(boolean val){

        if(loading_icon != null){

            if(val){
                loading_icon.setVisibility(VISIBLE);
            }else {
                loading_icon.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Children are removed before the WebView is stopped and destroyed, and then every field is
     * nulled. After this, no load or navigation method may be called, because they read those
     * fields.
     */
    @Override
    public void destroy(){
        super.destroy();

        removeAllViews();
        if(webView != null){
            webView.stopLoading();
            webView.destroy();
        }
        closeButtonListener = null;
        launchInBrowserListener = null;
        previousUrlClickListener = null;
        nextUrlClickListener = null;

        close_button = null;
        arrow_left = null;
        arrow_right = null;
        launch_browser = null;

        footerCaption = null;
        loading_icon = null;
        footerBar = null;
        webView = null;

        urlList = null;

        viewContext = null;
    }
}
