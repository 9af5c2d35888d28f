/*
 * A grey panel topped by a large, centred "Wifi Provider:" heading. Every constructor builds it
 * the same way.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WifiView extends BaseView {

    private TextView title;

    public WifiView(Context context) {
        super(context);
        init();
    }

    public WifiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WifiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * This runs after the superclass constructor, so it applies whether the view is created in
     * code or inflated with attributes.
     */
    private void init(){
        this.setBackgroundColor(Color.rgb(120, 120, 120));

        title = new TextView(getContext());
        title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        title.setTextSize(28);
        title.setText("Wifi Provider:");
        addView(title);
    }

}
