/*
 * Shows a widget's menu as WidgetLayoutMenuButton rows stacked below a gap one title bar tall,
 * over a background sized to the gap plus all rows. setWidgetLayout swaps in the widget's buttons,
 * onLayout sizes them, and updatePositionsOfButtons places them by Y translation. Down and move
 * events track the row under the finger in touchedButton and slide a one-row highlight onto it. On
 * an up event the highlighted button is passed to the listener. cancelTouchEvent and
 * onMenuDismissed clear the highlight from outside the touch flow.
 */
package com.garvivex.android.chameleon.views.widget;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garvivex.android.chameleon.widgets.WidgetManifest;
import com.garvivex.android.utils.ColourUtils;

import java.util.ArrayList;

public class WidgetLayoutMenu extends FrameLayout {

    public interface Listener {

        void onWidgetLayoutMenuButtonClicked (WidgetLayoutMenuButton button);

    }

    private Listener listener;

    public static final int BUTTON_HEIGHT_TABLET_DIP = 40;
    public static final int BUTTON_HEIGHT_PHONE_DIP = 45;

    /**
     * Shared pixel row height, used alike for layout, hit-testing and getMenuHeight.
     */
    public static int BUTTON_HEIGHT;

    private WidgetLayout widget;

    private ArrayList<WidgetLayoutMenuButton> buttons;

    private View background;

    /**
     * The highlight row is hidden by alpha 0 rather than by visibility, and it is moved with setY.
     */
    private View selectedButtonBackround;

    /**
     * The button under the finger, or null; an up event dispatches a click only while this is set.
     */
    private WidgetLayoutMenuButton touchedButton;

    private Handler handler;

    private float currentY = 0;

    public void setListener (Listener aValue) {

        listener = aValue;

    }

    private void dispatchOnWidgetLayoutMenuButtonClicked (WidgetLayoutMenuButton aButton) {

        if (listener != null)
            listener.onWidgetLayoutMenuButtonClicked(aButton);

    }

    public WidgetLayoutMenu(Context context) {

        super(context);

        touchedButton = null;

        init();

    }

    private void init () {

        handler = new Handler ();

        buttons = new ArrayList<WidgetLayoutMenuButton>();

        background = new View (getContext());
        addView(background);

        selectedButtonBackround = new View (getContext());
        selectedButtonBackround.setBackgroundColor(0xff33b5e5);
        selectedButtonBackround.setAlpha(0);
        addView(selectedButtonBackround);


    }

    @Override
    protected void onLayout(boolean changedSize, int left, int top, int right, int bottom) {

        int w = right - left;

        for (WidgetLayoutMenuButton b : buttons) {

            // Every button is laid out at the top and then moved by setY, so sizing and
            // positioning stay separate.
            b.layout(0, 0, w, BUTTON_HEIGHT);

        }

        updatePositionsOfButtons();

        // Example: TITLEBAR_HEIGHT 30 with three rows of 45 gives a background 165 tall, the same
        // value getMenuHeight returns.
        background.layout(0, 0, w, WidgetLayoutChrome.TITLEBAR_HEIGHT + (buttons.size() * BUTTON_HEIGHT));

        selectedButtonBackround.layout(0,0, w, BUTTON_HEIGHT);

    }

    private void updatePositionsOfButtons () {

        int y = WidgetLayoutChrome.TITLEBAR_HEIGHT;

        for (int x=0; x < buttons.size(); x++) {

            WidgetLayoutMenuButton b = buttons.get(x);

            // Row x starts at TITLEBAR_HEIGHT + BUTTON_HEIGHT * x, so with 30 and 45 the rows sit
            // at 30, 75 and 120.
            y = WidgetLayoutChrome.TITLEBAR_HEIGHT + (BUTTON_HEIGHT * x);

            b.setY(y);

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = (event.getAction() & MotionEvent.ACTION_MASK);

        float x, y;

        int index;

        WidgetLayoutMenuButton um;

        switch (action) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                // Both the menu's own Y and the title gap are subtracted, so y is measured from
                // the first row: an event y of 130 with getY 20 and a title of 30 gives y 80,
                // which is index 1 for rows of 45.
                y = event.getY() - (getY() + WidgetLayoutChrome.TITLEBAR_HEIGHT);
                x = event.getX();

                // Points on or past the left and right edges, or at or above the first row, clear
                // any highlight.
                if (x > 0 && x < getWidth() && y > 0) {

                    index = (int) (y / BUTTON_HEIGHT);

                    if (index < buttons.size() && index >= 0) {

                        um = buttons.get(index);

                        // The highlight is made visible only on the first hit after nothing was
                        // touched.
                        if (touchedButton == null)
                            showSelectedBackgroundView();

                        if (touchedButton != um && um != null) {

                            touchedButton = um;

                            selectedButtonBackround.setY(touchedButton.getY());

                        }


                    }
                    else {

                        if (touchedButton != null) {
                            hideSelectedBackgroundView();
                            touchedButton = null;
                        }

                    }

                } else {

                    if (touchedButton != null) {
                        hideSelectedBackgroundView();
                        touchedButton = null;
                    }

                }



                break;

            // Only a button still highlighted when the finger lifts is dispatched; dragging off
            // the rows first cancels the click.
            case MotionEvent.ACTION_UP:

                if (touchedButton != null) {
                    hideSelectedBackgroundView();
                    dispatchOnWidgetLayoutMenuButtonClicked(touchedButton);
                    touchedButton = null;
                }

                break;

        }


        return false;

    }



    public void setWidgetLayout (WidgetLayout aValue) {

        if(aValue != null) {

            int cnt = getChildCount();

            View v;

            // Children are removed from the last index down, so each removal does not shift the
            // children still to be visited.
            for (int x = cnt-1; x >= 0; x--) {
                v = getChildAt(x);
                if (v instanceof WidgetLayoutMenuButton)
                    removeView(v);

            }

            widget = aValue;

            WidgetManifest manifest = widget.getWidgetManifest ();

            if (manifest != null) {

                // The background is mixed from opaque black and the manifest colour.
                background.setBackgroundColor (ColourUtils.mixColors (0xff000000, manifest.color, 20));

            }

            // The widget's button list becomes this menu's list, and each button is added as a
            // child above the background and the highlight.
            buttons = widget.getWidgetMenuButtons ();

            if (buttons != null) {

                for (WidgetLayoutMenuButton m : buttons)
                    addView (m);

            }

            updatePositionsOfButtons();

        }

    }

    public int getMenuHeight () {

        return WidgetLayoutChrome.TITLEBAR_HEIGHT + (buttons.size() * BUTTON_HEIGHT);

    }

    /**
     * Only the highlight is hidden; unlike cancelTouchEvent, touchedButton is kept.
     */
    public void onMenuDismissed () {

        hideSelectedBackgroundView();

    }

    public void cancelTouchEvent () {

        hideSelectedBackgroundView();
        touchedButton = null;

    }

    public void destroy () {

        listener = null;

        widget = null;

    }

    private void showSelectedBackgroundView () {

        selectedButtonBackround.setAlpha(1f);

    }

    private void hideSelectedBackgroundView () {

        selectedButtonBackround.setAlpha(0f);

    }

}
