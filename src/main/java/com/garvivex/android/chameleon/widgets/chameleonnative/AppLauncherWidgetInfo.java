/*
 * Describes the base app launcher as a utility widget. The constructor fills the manifest with a
 * fixed identity, colour and display flags, and each new instance gets a plain
 * AppLauncherWidgetLayout.
 */
package com.garvivex.android.chameleon.widgets.chameleonnative;

import android.content.Context;

import com.garvivex.android.chameleon.views.widget.AppLauncherWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetManifest;

public class AppLauncherWidgetInfo extends WidgetInfo {

    public static String GUID = "com.garvivex.android.widgets.applauncher";

    public AppLauncherWidgetInfo(Context context) {
        super(context, "");
        init();
    }

    /**
     * Called from the constructor once WidgetInfo is set up. The all-apps subclass keeps these
     * values and then overwrites some of them, with display_in_list false here but true there.
     */
    private void init(){
        setType(Type.UTILITY);
        WidgetManifest manifest = getWidgetManifest();
        manifest.guid = GUID;
        manifest.name = "Apps";
        manifest.color = 0xFF43BDCF;

        manifest.allowConfigure = false;

        manifest.usedataencryption = false;
        manifest.allowRefresh = false;

        manifest.showContrastBackground = true;

        manifest.showTitleBar = false;
        manifest.showColouredCircle = false;
        manifest.showTitle = false;

        manifest.showTopline = false;

        // Stores the first public constructor that reflection reports for the layout class.
        manifest.constructor = AppLauncherWidgetLayout.class.getConstructors()[0];

        display_in_list = false;
        setGUID(GUID);

    }

    @Override
    protected WidgetLayout onCreateNewWidgetLayoutInstance(Context context){
        WidgetLayout layout = new AppLauncherWidgetLayout(context);
        return layout;
    }

}
