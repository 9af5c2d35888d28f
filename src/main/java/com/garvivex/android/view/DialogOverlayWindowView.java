/*
 * An overlay window laid out as a dialog: a dark vertical panel holds a title, a thin divider, a
 * message and an image, with a row of equal-width buttons along the bottom edge. Callers set
 * labels, then choose buttons by bit flags with setDialogButtons. Each click maps the button's
 * type to one of the three Listener callbacks and passes the target view along. Labels are static
 * and so shared by every instance, and onLayout places the title, divider and buttons at fixed
 * pixel positions.
 */
package com.garvivex.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.contextualization.view.DialogOverlayWindowButton;
import com.garvivex.android.chameleon.views.window.OverlayWindowView;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.ArrayList;

public class DialogOverlayWindowView extends OverlayWindowView {
    public static final String TAG = "ChameleonDebug.DialogWindowViewWrapper";

    /**
     * Button row height in pixels, used both when buttons are created and when they are laid out.
     */
    private static final int BUTTON_HEIGHT = 55;

    /**
     * Bit flags for setDialogButtons, combined with |; for example, POSITIVE_BUTTON |
     * NEUTRAL_BUTTON is 5.
     */
    public static final int NONE = 0;
    public static final int POSITIVE_BUTTON = 1;
    public static final int NEGATIVE_BUTTON = 1 << 1;
    public static final int NEUTRAL_BUTTON = 1 << 2;

    /**
     * Static, so a label set through any instance applies to buttons created later by every
     * instance. setDialogButtons reads the labels when it is called, so labels must be set before
     * it.
     */
    private static String positiveLabel = "";
    private static String negativeLabel = "";
    private static String neutralLabel = "";

    protected ImageView dialogFullSizeBg = null;
    protected ImageView dialogBG = null;
    protected TextView title = null;
    protected View whiteLine = null;
    protected TextView message = null;
    protected ImageView dialogImageView = null;
    protected Button positiveButton = null;
    protected Button negativeButton = null;
    protected Button neutralButton = null;
    protected LinearLayout dialogWrapper = null;
    /**
     * Buttons attached directly to this view rather than to dialogWrapper; the list lets
     * clearWindowButtons remove them.
     */
    private ArrayList<DialogOverlayWindowButton> button_views;
    /**
     * Passed back to the listener with each click; null until setTargetView is called.
     */
    private View mTargetView;
    protected Listener listener = null;


    /**
     * Each constructor builds the layout, so setTitle, setMessage and setDialogImageView can be
     * used right after construction.
     */
    public DialogOverlayWindowView(Context context) {
        super(context);
        initLayout();
    }

    public DialogOverlayWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public DialogOverlayWindowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each dispatch method does nothing while no listener is set.
     */
    public void dispatchPositiveClicked(View targetView, OverlayWindowView windowView) {
        if (listener != null) {
            listener.positiveClicked(targetView, windowView);
        }
    }

    public void dispatchNegativeClicked(View targetView, OverlayWindowView windowView) {
        if (listener != null) {
            listener.negativeClicked(targetView, windowView);
        }
    }

    public void dispatchNeutralClicked(View targetView, OverlayWindowView windowView) {
        if (listener != null) {
            listener.neutralClicked(targetView, windowView);
        }
    }

    public void setTitle(String value) {
        title.setText(value);
    }

    public void setMessage(String value) {
        message.setText(value);
    }

    public void setPositiveButtonLabel(String label) {
        positiveLabel = label;
    }

    public void setNegativeButtonLabel(String label) {
        negativeLabel = label;
    }

    public void setNeutralButtonLabel(String label) {
        neutralLabel = label;
    }

    /**
     * Builds the panel and its children in display order, then attaches the standard buttons in
     * negative, positive, neutral order; a later setDialogButtons call replaces them.
     */
    public void initLayout() {
        dialogWrapper = new LinearLayout(getContext());
        dialogWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dialogWrapper.setOrientation(LinearLayout.VERTICAL);
        dialogWrapper.setBackgroundColor(0xFF343640);
        dialogWrapper.setPadding(14, 7, 14, 14);

        title = getStyledTextView(26, Color.WHITE, true);
        title.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        title.setPadding(0, 0, 0, 10);

        whiteLine = new View(getContext());
        whiteLine.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
        whiteLine.setBackgroundColor(Color.WHITE);
        whiteLine.setAlpha(0.7f);

        message = getStyledTextView(26, Color.WHITE, false);
        message.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        message.setPadding(0, 20, 20, 20);

        dialogImageView = new ImageView(getContext());
        dialogImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dialogImageView.setPadding(20, 20, 20, 20);

        dialogImageView = new ImageView(getContext());
        LinearLayout.LayoutParams img_param = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        img_param.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        img_param.setMargins(7,7,7,7);
        dialogImageView.setLayoutParams(img_param);

        dialogWrapper.addView(title);
        dialogWrapper.addView(whiteLine);
        dialogWrapper.addView(message);
        dialogWrapper.addView(dialogImageView);
        addView(dialogWrapper);

        // getButtons creates the shared list on its first call, so those buttons keep whatever the
        // static labels held then, which is the empty default unless a label was set first.
        WindowButton[] buttons = WindowButton.getButtons().toArray(new WindowButton[WindowButton.getButtons().size()]);

        setWindowButtons(buttons);
    }

    /**
     * Adds buttons in positive, negative, neutral order, whatever order the bits are given in.
     * Example: 3 (POSITIVE_BUTTON | NEGATIVE_BUTTON) yields two buttons, while NONE only removes
     * the current ones.
     */
    public void setDialogButtons(int buttons) {
        ArrayList<WindowButton> button_types = new ArrayList<>();

        if ((buttons & POSITIVE_BUTTON) > 0) {
            button_types.add(new WindowButton(WindowButton.Type.POSITIVE, positiveLabel));
        }

        if ((buttons & NEGATIVE_BUTTON) > 0) {
            button_types.add(new WindowButton(WindowButton.Type.NEGATIVE, negativeLabel));
        }

        if ((buttons & NEUTRAL_BUTTON) > 0) {
            button_types.add(new WindowButton(WindowButton.Type.NEUTRAL, neutralLabel));
        }

        WindowButton[] buttonArray = button_types.toArray(new WindowButton[button_types.size()]);
        setWindowButtons(buttonArray);
    }

    /**
     * Swaps the image in place, at the old view's index, only if the old view is in the panel and
     * differs from the new one; passing null just removes it. If the old view is not a child of
     * the panel, the new one is stored but not added.
     */
    public void setDialogImageView(ImageView dialogImageView) {
        int index = dialogWrapper.indexOfChild(this.dialogImageView);
        if (index >= 0 && this.dialogImageView != dialogImageView) {
            dialogWrapper.removeViewAt(index);
            if (dialogImageView != null) {
                dialogWrapper.addView(dialogImageView, index);
            }
        }
        this.dialogImageView = dialogImageView;
    }

    public ImageView getDialogImageView() {
        return dialogImageView;
    }

    /**
     * size goes to setTextSize, so it is in scaled pixels. When bold is true the regular Roboto
     * face is used, otherwise the light face, and the text is drawn at 70% opacity.
     */
    protected TextView getStyledTextView(float size, int color, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        textView.setTextSize(size);
        textView.setTextColor(color);
        textView.setAlpha(0.7f);

        Typeface tf;

        if (bold) {
            tf = Typefaces.get("roboto/roboto-regular.ttf", getContext());
        } else {
            tf = Typefaces.get("roboto/roboto-light.ttf", getContext());
        }

        textView.setTypeface(tf);
        return textView;
    }


    /**
     * Always clears the existing buttons first. The width computed here from dialogWrapper's
     * layout params is provisional, because onLayoutWindowButtons resets each button's width on
     * every layout pass.
     */
    private void setWindowButtons(WindowButton[] buttons) {
        clearWindowButtons();

        if (buttons != null && buttons.length > 0) {
            if (button_views == null) {
                button_views = new ArrayList<>();
            }

            int but_width = dialogWrapper.getLayoutParams().width / buttons.length;

            for (WindowButton button : buttons) {
                DialogOverlayWindowButton button_view = new DialogOverlayWindowButton(getContext());
                button_view.setButtonType(button);
                button_view.setLayoutParams(LayoutParamUtils.sizeTo(but_width, BUTTON_HEIGHT, 0));
                button_view.setText(button.label);
                button_view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleWindowButtonClicked((DialogOverlayWindowButton) view);
                    }
                });

                button_views.add(button_view);
                addView(button_view);
            }
        }
    }

    private void clearWindowButtons() {
        if (button_views != null) {
            for (DialogOverlayWindowButton button : button_views) {
                removeView(button);
            }
            button_views.clear();
        }
    }

    /**
     * A button whose type matches none of the three cases does nothing.
     */
    private void handleWindowButtonClicked(DialogOverlayWindowButton button_clicked) {
        WindowButton.Type type = button_clicked.getDialogButtonType().type;

        if (type == WindowButton.Type.POSITIVE) {
            dispatchPositiveClicked(getTargetView(), this);
        } else if (type == WindowButton.Type.NEGATIVE) {
            dispatchNegativeClicked(getTargetView(), this);
        } else if (type == WindowButton.Type.NEUTRAL) {
            dispatchNeutralClicked(getTargetView(), this);
        }
    }


    /**
     * Back closes the window and reports the event as handled.
     */
    @Override
    public boolean goBack() {
        closeWindow();
        return true;
    }


    /**
     * Lays children out by hand after the superclass does. The panel fills the view, the title
     * takes the top 50 pixels and the divider the next pixel, both inset 14 pixels on each side,
     * and then the buttons are placed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = getWidth();
        int height = getHeight();

        dialogWrapper.layout(0, 0, width, height);
        title.layout(14, 0, width - 14, 50);
        whiteLine.layout(14, 50, width - 14, 51);

        onLayoutWindowButtons(changed, l, t, r, b);
    }


    /**
     * Splits the width equally with integer division and places the buttons left to right across
     * the bottom BUTTON_HEIGHT pixels. Example: a width of 600 with three buttons gives 200-pixel
     * buttons at x 0, 200 and 400, spanning height - 55 to height. With a width of 601, the last
     * pixel column stays uncovered.
     */
    private void onLayoutWindowButtons(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();

        if (button_views != null && button_views.size() > 0) {
            int but_width = width / button_views.size();
            int but_height = BUTTON_HEIGHT;

            int button_start_t = height - but_height;
            int button_start_l = 0;
            int button_start_r = (int) (width * 0.5f);


            int button_l;
            int button_r;
            int button_t;
            int button_b;


            for (DialogOverlayWindowButton button_view : button_views) {
                button_view.getLayoutParams().width = but_width;
                button_l = button_start_l;
                button_r = button_start_l + but_width;
                button_t = button_start_t;
                button_b = height;

                button_view.layout(button_l, button_t, button_r, button_b);
                button_start_l = button_r;
            }
        }
    }

    public void setTargetView(View view) {
        mTargetView = view;
    }

    public View getTargetView() {
        return mTargetView;
    }

    /**
     * Consumes every touch that reaches this view, so touches on the dialog do not fall through to
     * views beneath it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }



    /**
     * Pairs a button type with its label; the static list holds one standard button per type.
     */
    public static class WindowButton {
        public enum Type {POSITIVE, NEGATIVE, NEUTRAL}

        private static ArrayList<WindowButton> BUTTONS;

        public String label = "";
        public Type type;

        public WindowButton(Type type, String label) {
            this.type = type;
            this.label = label;
        }

        // the standard buttons, created once
        private static ArrayList<WindowButton> getButtons() {
            if (BUTTONS == null) {
                BUTTONS = new ArrayList<>();
                BUTTONS.add(new WindowButton(Type.NEGATIVE, negativeLabel));
                BUTTONS.add(new WindowButton(Type.POSITIVE, positiveLabel));
                BUTTONS.add(new WindowButton(Type.NEUTRAL, neutralLabel));
            }

            return BUTTONS;
        }

        /**
         * Returns the first standard button of the given type, or null if none matches, and logs
         * each type it checks.
         */
        public static WindowButton getButtonForType(Type type) {
            WindowButton found = null;

            ArrayList<WindowButton> buttons = getButtons();

            Log.d(TAG, "getButtonForType:" + type);

            for (WindowButton button : buttons) {
                Log.d(TAG, "\t:" + button.type);
                if (button.type == type) {
                    found = button;
                    break;
                }
            }
            return found;
        }

    }

    /**
     * Callbacks for the three button types. Each receives the view set by setTargetView, which may
     * be null, and this dialog.
     */
    public interface Listener {
        public void positiveClicked(View targetView, OverlayWindowView dialog);

        public void negativeClicked(View targetView, OverlayWindowView dialog);

        public void neutralClicked(View targetView, OverlayWindowView dialog);
    }
}
