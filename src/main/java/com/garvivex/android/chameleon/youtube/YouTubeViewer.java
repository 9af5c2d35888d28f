/*
 * Shows an overlay window that plays embedded YouTube videos from an array of UrlItem in a
 * WebView, with arrows that cycle through the array, a footer title, a close button and a button
 * that opens the current url with ACTION_VIEW. initLayout builds every child view once, and
 * onLayout places them around a centred web area whenever the size changes. setUrlItemList must
 * supply the items before loadSelectedItem, the arrows or a rotation can load anything;
 * loadUrlItem pulls the video id out of the url and loads a generated iframe page sized from the
 * root view width. Closing loads a marker page, and the web client closes and destroys the window
 * only when that page finishes with closeClicked set.
 */
package com.garvivex.android.chameleon.youtube;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velretia.R;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.UrlItem;
import com.garvivex.android.chameleon.views.ChameleonGraphicButton;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.window.OverlayWindowView;
import com.garvivex.android.utils.LayoutParamUtils;

public class YouTubeViewer extends OverlayWindowView {


	/**
	 * Sizes in dip; initLayout converts each one into the matching static pixel field below.
	 */
	public static final int     DELETE_BUTTON_SIZE_DIP = 42;

    public static final int ARROWS_BUTTON_SIZE_DIP = 60;

    public static final int ARROWS_BUTTON_PADDING_DIP = 16;

    public static final int FOOTER_HEIGHT_DIP = 60;

    public static final int LAUNCH_BROWSER_SIZE_DIP = 32;

    public static final int LAUNCH_BROWSER_PADDING_DIP = 20;

    public static final int LOADER_SIZE_DIP = 60;

    public static final int TITLE_TEXT_HEIGHT_DIP = 30;


    /**
     * Pixel sizes written by initLayout; being static, every instance writes the same values, and
     * onLayout, loadUrlItem and layoutFooterCaption read them.
     */
    public static int DELETE_BUTTON_SIZE;

    public static int ARROWS_BUTTON_SIZE;

    public static int ARROWS_BUTTON_PADDING;

    public static int FOOTER_HEIGHT;

    public static int LAUNCH_BROWSER_SIZE;

    public static int LAUNCH_BROWSER_PADDING;

    public static int LOADER_SIZE;

    public static int TITLE_TEXT_HEIGHT;


    /**
     * Created in initLayout and set to null in destroy, after the WebView has been stopped and
     * destroyed.
     */
    WebView webView = null;

    private TextView footerCaption = null;

    private View footerBar = null;

    /**
     * Kept so launchInBrowserListener can start the external activity.
     */
    private Context viewContext = null;

    /**
     * Items the arrows cycle through; null until setUrlItemList is called.
     */
    private UrlItem[] urlList = null;

    /**
     * Only when this is true does onPageFinished treat the marker page as a request to close the
     * window.
     */
    private boolean closeClicked = false;

    private ChameleonGraphicButton close_button;

    private ChameleonGraphicButton arrow_left;

    private ChameleonGraphicButton arrow_right;

    private ChameleonGraphicButton launch_in_browser;

    private ProgressBar loading_icon;

    /**
     * Only starts the close: the window really closes later, in
     * YouTubeWebViewClient.onPageFinished, once the marker page has loaded.
     */
    private View.OnClickListener closeButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            closeClicked = true;
            clearVideoAndCloseOverlay();
        }
    };

    /**
     * Does nothing for a null or empty list; otherwise it stops the video first and then opens the
     * url of the item at selectedUrlIndex.
     */
    private View.OnClickListener launchInBrowserListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (urlList != null && urlList.length > 0) {
                clearVideoAndCloseOverlay();
                UrlItem item = urlList[selectedUrlIndex];
                Intent launchIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(item.url));
                viewContext.startActivity(launchIntent);
            }
        }
    };

    /**
     * Both arrow listeners go through previousUrl and nextUrl, which wrap around the ends of the
     * list.
     */
    private View.OnClickListener previousUrlClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            previousUrl();
        }
    };

    private View.OnClickListener nextUrlClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            nextUrl();
        }
    };

    /**
     * The context is stored before initLayout so that the listeners can use it later.
     */
    public YouTubeViewer(Context context) {
        super(context);
        viewContext = context;
        initLayout(context);
    }

    public void setUrlItemList(UrlItem[] urlItemList) {
        urlList = urlItemList;
    }

    public UrlItem[] getUrlItemList() {
        return urlList;
    }

    /**
     * Add order sets drawing order: the WebView goes in before the buttons and the footer, so they
     * draw over it, while the loader, added first, is raised again in onLayout.
     */
    protected void initLayout(Context context) {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);


        // These pixel values must be set before the views below use them in layout params and
        // image sizes.
        DELETE_BUTTON_SIZE = ChameleonActivity.convertFromDipToPixels(DELETE_BUTTON_SIZE_DIP);

        ARROWS_BUTTON_SIZE = ChameleonActivity.convertFromDipToPixels(ARROWS_BUTTON_SIZE_DIP);

        ARROWS_BUTTON_PADDING = ChameleonActivity.convertFromDipToPixels(ARROWS_BUTTON_PADDING_DIP);

        FOOTER_HEIGHT = ChameleonActivity.convertFromDipToPixels(FOOTER_HEIGHT_DIP);

        LAUNCH_BROWSER_SIZE = ChameleonActivity.convertFromDipToPixels(LAUNCH_BROWSER_SIZE_DIP);

        LAUNCH_BROWSER_PADDING = ChameleonActivity.convertFromDipToPixels(LAUNCH_BROWSER_PADDING_DIP);

        LOADER_SIZE = ChameleonActivity.convertFromDipToPixels(LOADER_SIZE_DIP);

        TITLE_TEXT_HEIGHT = ChameleonActivity.convertFromDipToPixels(TITLE_TEXT_HEIGHT_DIP);

        this.closeClicked = false;

        // The loader starts hidden; the web client shows it when a page starts and hides it when
        // the page finishes.
        loading_icon = new ProgressBar(getContext());
        loading_icon.setLayoutParams(LayoutParamUtils.sizeTo(LOADER_SIZE, LOADER_SIZE));
        loading_icon.setIndeterminate(true);
        this.addView(loading_icon);
        showLoading(false);

        webView = new WebView(context);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.BLACK);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);
        // The cache is cleared here and disabled below, so every load fetches the page again.
        webView.clearCache(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setAppCacheMaxSize(0);

        // The web client drives the loader and the close sequence; the chrome client adds no
        // behaviour of its own.
        webView.setWebViewClient(new YouTubeWebViewClient());
        webView.setWebChromeClient(new YouTubeWebChromeClient());
        webView.setPersistentDrawingCache(0);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);


        close_button = new ChameleonGraphicButton(getContext());
        close_button.setLayoutParams(LayoutParamUtils.wrapContent());
        // The close button passes the normal image again as the third state, where the arrows pass
        // their disabled images.
        int closeLY = DELETE_BUTTON_SIZE;
        int closeLX = DELETE_BUTTON_SIZE;
        int closeUp = R.drawable.dashboardmanager_delete_dashboard_btn;
        int closeOver = R.drawable.dashboardmanager_delete_dashboard_btn_over;
        close_button.setImageResources(closeUp, closeOver, closeUp, closeLY, closeLX);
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


        // Passing true picks the roboto-regular face over roboto-thin in getStyledTextView.
        footerCaption = getStyledTextView(20f, Color.WHITE, true);
        footerCaption.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, TITLE_TEXT_HEIGHT));

        launch_in_browser = new ChameleonGraphicButton(getContext());
        launch_in_browser.setLayoutParams(new FrameLayout.LayoutParams(LAUNCH_BROWSER_SIZE, LAUNCH_BROWSER_SIZE));
        launch_in_browser.setImageResources(R.drawable.launch_browser, R.drawable.launch_browser_touch, R.drawable.launch_browser_disabled, LAUNCH_BROWSER_SIZE, LAUNCH_BROWSER_SIZE);
        launch_in_browser.setOnClickListener(launchInBrowserListener);


        this.addView(webView);
        this.addView(close_button);
        this.addView(arrow_left);
        this.addView(arrow_right);
        this.addView(footerBar);
        this.addView(footerCaption);
        this.addView(launch_in_browser);

    }

    /**
     * Example: with w=1080, h=720, arrows 120, padding 32 and footer 120 px,
     * webWidth=1080-240-128=712 and webHeight=576-120=456, centred at left 184 and top 132, which
     * leaves one padding (32) between the screen edge and each arrow.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            int w = r - l;
            int h = b - t;

            int webWidth = Math.round(w - (ARROWS_BUTTON_SIZE * 2) - (ARROWS_BUTTON_PADDING * 4));
            // The web area takes 80% of the height, less the footer, and the footer bar is then
            // laid over the bottom of that same area.
            int webHeight = Math.round(h * 0.8f - FOOTER_HEIGHT);
            int webLeft = Math.round((w - webWidth) * 0.5f);
            int webTop = Math.round((h - webHeight) * 0.5f);
            int webRight = Math.round(webLeft + webWidth);
            int webBottom = Math.round(webTop + webHeight);

            int loadingLeft = Math.round(webLeft + ((webWidth - LOADER_SIZE) * 0.5f));
            int loadingTop = Math.round(webTop + ((webHeight - LOADER_SIZE) * 0.5f));

            loading_icon.layout(loadingLeft, loadingTop, loadingLeft + LOADER_SIZE, loadingTop + LOADER_SIZE);

            webView.layout(webLeft, webTop, webLeft + webWidth, webTop + webHeight);

            // Centres the close button on the top-right corner of the web area, so half of it
            // sticks out.
            int deleteLeft = webLeft + webWidth - Math.round(DELETE_BUTTON_SIZE * 0.5f);
            int deleteTop = webTop - Math.round(DELETE_BUTTON_SIZE * 0.5f);
            close_button.layout(deleteLeft, deleteTop, deleteLeft + DELETE_BUTTON_SIZE, deleteTop + DELETE_BUTTON_SIZE);

            // The arrows are centred on the whole view's height, not on the web area.
            int arrowTop = Math.round((h - ARROWS_BUTTON_SIZE) * 0.5f);

            arrow_left.layout(webLeft - ARROWS_BUTTON_SIZE - ARROWS_BUTTON_PADDING, arrowTop, webLeft - ARROWS_BUTTON_PADDING, arrowTop + ARROWS_BUTTON_SIZE);

            arrow_right.layout(webRight + ARROWS_BUTTON_PADDING, arrowTop, webRight + ARROWS_BUTTON_SIZE + ARROWS_BUTTON_PADDING, arrowTop + ARROWS_BUTTON_SIZE);

            footerBar.layout(webLeft, webBottom - FOOTER_HEIGHT, webRight, webBottom);

            // Centres the launch button in the footer bar, so it relies on footerBar.layout having
            // just run.
            int launcherTop = Math.round((float) footerBar.getBottom() - (float) footerBar.getHeight() * 0.5f - (float) LAUNCH_BROWSER_SIZE * 0.5f);

            launch_in_browser.layout(webRight - LAUNCH_BROWSER_SIZE - LAUNCH_BROWSER_PADDING, launcherTop, webRight - LAUNCH_BROWSER_PADDING, launcherTop + LAUNCH_BROWSER_SIZE);

            // Must come after the launch button is placed, because the caption ends at
            // launch_in_browser.getLeft().
            layoutFooterCaption();

            // Raised last so the spinner draws over the WebView that was added after it.
            loading_icon.bringToFront();
        }
    }

    /**
     * INVISIBLE keeps the spinner's layout space; nothing happens when loading_icon is null, as it
     * is after destroy.
     */
    public void showLoading(boolean val) {
        if (loading_icon != null) {
            if (val)
                loading_icon.setVisibility(View.VISIBLE);
            else
                loading_icon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Current item; it survives arrow clicks and rotations and stays unchanged when
     * loadSelectedItem finds no flagged item.
     */
    int selectedUrlIndex = 0;

    /**
     * The first item with selected set wins; when none is flagged, the previous index (0 at first)
     * is loaded.
     */
    public void loadSelectedItem() {
        if (urlList != null && urlList.length > 0) {
            for (int i = 0; i < urlList.length; i++) {
                if (urlList[i].selected) {
                    selectedUrlIndex = i;
                    break;
                }
            }
            UrlItem item = urlList[selectedUrlIndex];
            loadUrlItem(item);
        }
    }

    /**
     * Example: for a url ending "?v=abc&t=5", idIdx points just past "v=" and ampIdx at the next
     * "&", giving "abc"; when the url has no "v=", indexOf gives -1, so idIdx is 1 and the id
     * starts at the second character.
     */
    protected void loadUrlItem(UrlItem item) {
        int idIdx = (item.url.indexOf("v=") + 2);
        int ampIdx = (item.url.indexOf("&", idIdx));
        // The video id runs to the end of the url when no further parameter follows it
        if (ampIdx < 0)
            ampIdx = item.url.length();
        // The id is percent-encoded and then HTML-escaped before it goes into the iframe src
        // attribute.
        String videoID = TextUtils.htmlEncode(Uri.encode(item.url.substring(idIdx, ampIdx)));

        // Inverts width/height into height per width; an aspectRatio of 16/9 gives 0.5625.
        float aspect = 1.0f / item.aspectRatio;

        int measuredWidth = ChameleonRootView.getViewWidth();
        ChameleonRootView.getViewHeight();

        // Example: a root width of 1080 with arrows 120 and padding 32 gives
        // round((1080-240-128)*0.75)=534 and maxHeight round(534*0.5625)=300.
        int maxWidth = Math.round((measuredWidth - (ARROWS_BUTTON_SIZE * 2) - (ARROWS_BUTTON_PADDING * 4)) * 0.75f);
        int maxHeight = Math.round(maxWidth * aspect);

        // The target starts at maxWidth, and its height comes from the same rounding as maxHeight.
        int targetWidth = maxWidth;
        int targetHeight = Math.round(targetWidth * aspect);
        while (targetHeight > maxHeight) {
            targetWidth -= 10;
            targetHeight = Math.round(targetWidth * aspect);
        }

        String viewWidthString = Integer.toString(targetWidth);
        String viewHeightString = Integer.toString(targetHeight);

        // A single centred iframe of the computed size, with the player told to autoplay and hide
        // its controls.
        String summary =
                "<html><head></head><body>" +
                        "<div align='center'>" +
                        "<iframe align='middle' id='ytplayer' type='text/html' width='" + viewWidthString + "' height='" + viewHeightString + "'" +
                        " src='http://www.youtube.com/embed/" + videoID + "?autoplay=1&controls=0' " +
                        "frameborder='0'" +
                        "/></div></body></html>";
        webView.loadData(summary, "text/html", "utf-8");
        // The footer title is updated as soon as the load is started, not when it finishes.
        setPageFooterTitle(item.title);
    }

    /**
     * Skipped after destroy has set footerCaption to null.
     */
    protected void setPageFooterTitle(String title) {
        if (footerCaption != null) {
            footerCaption.setText(title);
            layoutFooterCaption();
        }
    }

    /**
     * The caption spans from the web area's left edge plus padding to the launch button's left
     * edge less padding, and is centred vertically in the footer bar; it reads the positions of
     * the other children, so it needs onLayout to have placed them.
     */
    protected void layoutFooterCaption() {
        int l = webView.getLeft() + LAUNCH_BROWSER_PADDING;
        int t = Math.round((float) footerBar.getBottom() - (float) footerBar.getHeight() * 0.5f - (float) TITLE_TEXT_HEIGHT * 0.5f);
        int r = launch_in_browser.getLeft() - LAUNCH_BROWSER_PADDING;
        int b = t + TITLE_TEXT_HEIGHT;

        footerCaption.layout(l, t, r, b);
        // Stores the computed width in the layout params as well, so later layout passes keep the
        // same size.
        footerCaption.setLayoutParams(new FrameLayout.LayoutParams(r - l, TITLE_TEXT_HEIGHT));
        footerCaption.setText(footerCaption.getText());
    }

    /**
     * Builds a single-line label that ends in an ellipsis when too long; setTextSize(float) takes
     * the size in sp.
     */
    protected TextView getStyledTextView(float fontSize, int fontColor, boolean bold) {
        TextView label = new TextView(getContext());
        label.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        label.setTextSize(fontSize);
        label.setTextColor(fontColor);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setSingleLine(true);
        Typeface face;
        if (bold)
            face = Typefaces.get("roboto/roboto-regular.ttf", getContext());
        else
            face = Typefaces.get("roboto/roboto-thin.ttf", getContext());
        label.setTypeface(face);
        return label;
    }

    /**
     * Wraps from the first item to the last; with 3 items, index 0 becomes 2. Needs a non-null,
     * non-empty urlList.
     */
    protected void previousUrl() {
        selectedUrlIndex--;
        if (selectedUrlIndex < 0)
            selectedUrlIndex = urlList.length - 1;
        UrlItem item = urlList[selectedUrlIndex];
        loadUrlItem(item);
    }

    /**
     * Wraps from the last item back to 0; with 3 items, index 2 becomes 0.
     */
    protected void nextUrl() {
        selectedUrlIndex++;
        if (selectedUrlIndex > urlList.length - 1)
            selectedUrlIndex = 0;
        UrlItem item = urlList[selectedUrlIndex];
        loadUrlItem(item);
    }

    /**
     * Loads an empty page titled with a marker so the running video stops;
     * the window closes itself once that page has finished loading.
     */
    public void clearVideoAndCloseOverlay() {
        // Set here too, so that callers other than the close button, such as
        // launchInBrowserListener, also make the marker page close the window.
        closeClicked = true;
        String summary = "<html><head><title>destroyVideoWindow</title></head><body></body></html>";
        webView.loadData(summary, "text/html", "utf-8");
    }

    /**
     * Inner class, so it shares the viewer's closeClicked and loader, and destroy() here resolves
     * to YouTubeViewer.destroy.
     */
    public class YouTubeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            if (url.equals("about:blank")) {
                handled = true;
            } else {
                view.loadUrl(url);
                handled = true;
            }
            return handled;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            showLoading(false);
            // Both conditions must hold: the finished url has to contain the marker text and a
            // close has to have been asked for, so ordinary pages never close the window.
            if (url.indexOf("destroyVideoWindow") >= 0 && closeClicked) {
                closeWindow();
                destroy();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }
    }

    /**
     * Calls super first, then detaches the children, stops and destroys the WebView and clears
     * every reference, so the instance cannot load again afterwards.
     */
    @Override
    public void destroy() {
        super.destroy();
        removeAllViews();
        if (webView != null) {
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
        launch_in_browser = null;
        footerCaption = null;
        loading_icon = null;
        footerBar = null;
        webView = null;
        urlList = null;
        viewContext = null;
    }

    /**
     * Reloads the current item on a change to landscape or portrait, so the iframe is resized from
     * the new root width; other orientation values and an empty list change nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (urlList != null && urlList.length > 0)
                loadUrlItem(urlList[selectedUrlIndex]);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (urlList != null && urlList.length > 0)
                loadUrlItem(urlList[selectedUrlIndex]);
        }
    }
}
