/*
 * Builds a list row in code: a RelativeLayout with a label pinned to the left and a delete button
 * pinned to the right.
 */
package com.garvivex.android.chameleon.html.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class JSAPIListLitem extends RelativeLayout
{
    public TextView label;
    public Button delete_button;

    public JSAPIListLitem(Context context)
    {
        super(context);
        initLayout();
    }

    public JSAPIListLitem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLayout();
    }

    public JSAPIListLitem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout()
    {
        // These padding values are pixels, while the label's text size of 24 is in scaled pixels.
        setPadding(18, 0, 18, 0);

        label = new TextView(getContext());
        RelativeLayout.LayoutParams label_layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label_layout.alignWithParent = true;
        label_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        label.setPadding(0,10,0,10);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setLayoutParams(label_layout);
        label.setTextSize(24);

        addView(label);

        delete_button = new Button(getContext());
        // A focusable button inside a list row would take focus from the row and block row clicks,
        // so focus is turned off.
        delete_button.setFocusable(false);
        RelativeLayout.LayoutParams delete_button_layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        delete_button_layout.alignWithParent = true;
        delete_button_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        delete_button.setLayoutParams(delete_button_layout);

        addView(delete_button);
    }
}
