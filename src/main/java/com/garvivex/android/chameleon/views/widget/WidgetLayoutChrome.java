/*
 * Overlays a widget with editing chrome: a coloured border, a title bar along the top and a resize
 * grabber in the bottom-right corner, each created invisible in init. setWidget copies the widget
 * manifest's colour, icon and name into these children. onAnimationUpdate fades them together by
 * one value, showing them above zero and hiding them at zero. The static TITLEBAR_HEIGHT and
 * GRABBER_SIZE, also read by WidgetLayoutMenu, set the child geometry in onLayout, and destroy
 * detaches the children and releases the title bar.
 */
package com.garvivex.android.chameleon.views.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.widgets.WidgetManifest;

public class WidgetLayoutChrome extends FrameLayout {

    public interface Listener {


    }

    public static final int TITLEBAR_HEIGHT_PHONE_DIP = 30;
    public static final int TITLEBAR_HEIGHT_TABLET_DIP = 40;
    public static final int GRABBER_SIZE_PHONE_DIP = 35;
    public static final int GRABBER_SIZE_TABLET_DIP = 40;
    public static final int GRABBER_HIT_AREA_PHONE_DIP = 55;
    public static final int GRABBER_HIT_AREA_TABLET_DIP = 60;

    /**
     * Pixel values shared across classes; onLayout reads them, so they must hold their final
     * values before layout runs.
     */
    public static int TITLEBAR_HEIGHT;
    public static int GRABBER_SIZE;
    public static int GRABBER_HIT_AREA;

    private Listener listener;

    protected WidgetTitleBarView titleBar;
    protected WidgetBorderView border;
    protected WidgetResizeGrabberView grabber;
    private WidgetManifest manifest;
    private WidgetLayout widget;

    public void setListener (Listener aValue) {

        listener = aValue;

    }

    private void dispatch () {

        if (listener != null) {

        }

    }

    public WidgetLayoutChrome(Context context) {

        super(context);

        init();

    }

    /**
     * The order of addView sets the drawing order: border at the back, then the title bar, then
     * the grabber on top.
     */
    private void init () {

        border = new WidgetBorderView (getContext ());
        border.setVisibility(View.INVISIBLE);
        addView (border);

        titleBar = new WidgetTitleBarView(getContext());
        titleBar.setVisibility(View.INVISIBLE);
        addView(titleBar);

        grabber = new WidgetResizeGrabberView (getContext());
        grabber.setVisibility(View.INVISIBLE);
        addView(grabber);


    }

    @Override
    protected void onLayout(boolean changedSize, int left, int top, int right, int bottom) {

        int w = right - left;
        int h = bottom - top;

        // Example: for a 300x200 chrome with GRABBER_SIZE 35, the title bar is 0,0 to
        // 300,TITLEBAR_HEIGHT and the grabber is 265,165 to 300,200.
        titleBar.layout(0, 0, w, TITLEBAR_HEIGHT);
        border.layout(0, 0, w, h);
        grabber.layout(w - GRABBER_SIZE, h - GRABBER_SIZE, w, h);

    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {

        // Every action returns false, so this view never consumes a touch and it carries on to
        // other handlers.
        int action = (event.getAction() & MotionEvent.ACTION_MASK);


        switch (action) {

            default:

                return false;

        }

    }

    /**
     * This getter and the delegating methods below need the title bar, so none of them can be used
     * after destroy.
     */
    public int getTitleBarHorizontalPadding () {

        return titleBar.getHorizontalPadding();

    }

    public int getTitleBarIconSize () {

        return titleBar.getIconSize();

    }

    public float getTitleBarTextSize () {

        return titleBar.getTextSize();

    }

    public float getTitleBarTextWidth () {

        return titleBar.getTextWidth();

    }

    public void showIcon (long aDuration) {

      titleBar.showIcon(aDuration);

    }

    public void hideIcon (long aDuration) {

        titleBar.hideIcon(aDuration);

    }

    public void setTitle (String aValue) {

        titleBar.setTitle(aValue);

    }

    public void onLayoutModeStart () {



    }

    public void onLayoutModeComplete () {



    }

    public void onAnimationUpdate (float aValue) {

        // The title bar is faded only when the manifest hides it by default; when it is always
        // shown, or no manifest is set, its visibility stays as setWidget left it.
        if (manifest != null && !manifest.showTitleBar) {

            if (aValue > 0 && titleBar.getVisibility() == View.INVISIBLE)
                titleBar.setVisibility(View.VISIBLE);
            else
            if (aValue == 0 && titleBar.getVisibility() == View.VISIBLE)
                titleBar.setVisibility(View.INVISIBLE);

            titleBar.setAlpha(aValue);

        }

        // The border and grabber follow the value: any value above 0 makes them visible, exactly 0
        // makes them invisible, and alpha tracks the value, so 0.5 draws them half transparent.
        if (border.getVisibility() != View.VISIBLE && aValue > 0)
            border.setVisibility(View.VISIBLE);
        else
        if (border.getVisibility() != View.INVISIBLE && aValue == 0)
            border.setVisibility(View.INVISIBLE);

        border.setAlpha(aValue);

        if (grabber.getVisibility() != View.VISIBLE && aValue > 0)
            grabber.setVisibility(View.VISIBLE);
        else
        if (grabber.getVisibility() != View.INVISIBLE && aValue == 0)
            grabber.setVisibility(View.INVISIBLE);

        grabber.setAlpha(aValue);

    }

    public void setWidget (WidgetLayout aValue) {

        // aValue must not be null, because its manifest is read straight away.
        widget = aValue;

        manifest = widget.getWidgetManifest();

        if (manifest != null) {

            titleBar.setColour(manifest.color);

            // App widget hosts get a fixed bitmap icon instead of the manifest's icon.
            if (widget instanceof AppWidgetHostWidgetLayout)
                titleBar.setIcon(Resources.getBitmap(R.drawable.android_icon));
            else
                titleBar.setIcon(manifest.icon);

            // A null or empty name leaves the previous title in place; otherwise the name is shown
            // upper-cased.
            if (manifest.name != null && manifest.name.length() > 0)
                titleBar.setTitle(manifest.name.toUpperCase());

            if (!manifest.showTitleBar) {
                titleBar.setVisibility(View.INVISIBLE);
            }
            else {

                titleBar.setVisibility(View.VISIBLE);

            }

            border.setColour(manifest.color);
            border.hasTitle(manifest.showTitleBar);
            grabber.setColour (manifest.color);

        }

    }

    public void destroy () {

        // Only titleBar is nulled here; border and grabber keep their references after being
        // removed.
        removeAllViews();

        listener = null;

        widget = null;

        manifest = null;

        if (titleBar != null) {
            titleBar.destroy();
            titleBar = null;
        }

    }

}
