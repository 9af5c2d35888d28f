/*
 * Describes the native music widget. A fixed GUID, name and colour go into the manifest,
 * configuring and refreshing are switched off, and each instance is shown through a new
 * NativeMusicWidgetLayout.
 */
package com.garvivex.android.chameleon.widgets.chameleonnative;

import android.content.Context;

import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.views.widget.music.NativeMusicWidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetManifest;

public class MusicWidgetInfo extends WidgetInfo {

    public static String GUID = "com.garvivex.android.widgets.native.music";

    /**
     * Uses the one-argument WidgetInfo constructor, unlike the other entries here, which pass an
     * empty string as a second argument.
     */
    public MusicWidgetInfo(Context context) {
        super(context);
        init();
    }


    private void init(){
        setType(Type.NATIVE);
        WidgetManifest manifest = getWidgetManifest();
        manifest.guid = GUID;
        manifest.name = "Music";
        manifest.color = 0xFF8833EE;

        manifest.allowConfigure = false;
        manifest.allowRefresh = false;

        display_in_list = true;
        setGUID(GUID);
    }

    @Override
    protected WidgetLayout onCreateNewWidgetLayoutInstance(Context context) {
        WidgetLayout layout = new NativeMusicWidgetLayout(context);
        return layout;
    }
}
