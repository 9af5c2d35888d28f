/*
 * Registers the browser as a native widget with a fixed GUID, and gives each instance a new
 * BrowserWidgetLayout.
 */
package com.garvivex.android.chameleon.widgets.chameleonnative;

import android.content.Context;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.views.widget.BrowserWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetInfo;

/**
 * Native browser widget; its catalogue name comes from string resources.
 */
public class BrowserWidgetInfo extends WidgetInfo{

    public static String GUID = "com.garvivex.browser";

    public BrowserWidgetInfo(Context context) {
        super(context, "");
        setType(Type.NATIVE);
        getWidgetManifest().guid = GUID;
        // Looked up once at construction with the passed context, so the stored name stays as it
        // was resolved at that time.
        getWidgetManifest().name = Resources.getString(context, R.string.launch_url_title);
        setGUID(GUID);
    }

    @Override
    protected WidgetLayout onCreateNewWidgetLayoutInstance(Context context) {
        return new BrowserWidgetLayout(context);
    }

}
