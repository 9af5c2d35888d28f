package com.garvivex.android.chameleon.widgets.chameleonnative;

import android.content.Context;

import com.garvivex.android.chameleon.views.widget.BrowserWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetInfo;

/**
 * Sets its GUID but no other manifest fields; its name stays empty.
 */
public class BrowserWidgetInfo extends WidgetInfo{

    public static String GUID = "com.garvivex.browser";

    public BrowserWidgetInfo(Context context) {
        super(context, "");
        getWidgetManifest().guid = GUID;
        setGUID(GUID);
    }

    @Override
    protected WidgetLayout onCreateNewWidgetLayoutInstance(Context context) {
        return new BrowserWidgetLayout(context);
    }

}
