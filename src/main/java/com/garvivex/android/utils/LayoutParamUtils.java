/*
 * Factory methods for view layout parameters at common sizes. They return generic ViewGroup
 * params, or FrameLayout params when a margin is given.
 */
package com.garvivex.android.utils;

import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LayoutParamUtils
{
    public static ViewGroup.LayoutParams wrapContent() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // NOTE: fill_parent is deprecated. Use match_parent
    public static ViewGroup.LayoutParams matchParent() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static ViewGroup.LayoutParams fillParent() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }

    /**
     * width and height may be pixel sizes or the WRAP_CONTENT and MATCH_PARENT constants.
     */
    public static ViewGroup.LayoutParams sizeTo(int width, int height) {
        return new ViewGroup.LayoutParams(width, height);
    }

    /**
     * Returns FrameLayout params so the margins can be stored; a margin of 8 sets the left, right,
     * top and bottom margins to 8.
     */
    public static ViewGroup.LayoutParams sizeTo(int width, int height, int margin) {
        FrameLayout.LayoutParams r = new FrameLayout.LayoutParams(width, height);
        r.leftMargin = margin;
        r.rightMargin = margin;
        r.topMargin = margin;
        r.bottomMargin = margin;
        return r;
    }

}
