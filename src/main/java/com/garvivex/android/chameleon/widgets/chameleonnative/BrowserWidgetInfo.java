package com.garvivex.android.chameleon.widgets.chameleonnative;

import android.content.Context;

import com.garvivex.android.chameleon.views.widget.BrowserWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetInfo;

/**
 * Sets no manifest fields or GUID, and builds its layout through getNewWidgetLayoutClassInstance
 * rather than onCreateNewWidgetLayoutInstance.
 */
public class BrowserWidgetInfo extends WidgetInfo{

    public static String GUID = "com.garvivex.browser";

    public BrowserWidgetInfo(Context context) {
        super(context, "");
    }

    public WidgetLayout getNewWidgetLayoutClassInstance(Context context) {
        return new BrowserWidgetLayout(context);
    }

}
