/*
 * Defines the all-apps variant of the app launcher widget. It inherits every manifest setting from
 * AppLauncherWidgetInfo, replaces only the identifier, name and list flag, and builds a launcher
 * layout that starts with all apps.
 */
package com.garvivex.android.chameleon.widgets.chameleonnative;

import android.content.Context;
import android.util.Log;

import com.garvivex.android.chameleon.views.widget.AppLauncherWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetManifest;

public class AllAppsLauncherWidgetInfo extends AppLauncherWidgetInfo {
    public static String GUID = "com.garvivex.android.widgets.applauncher.all";

    public AllAppsLauncherWidgetInfo(Context context) {
        super(context);
        init();
    }

    /**
     * Runs after the parent constructor's own setup, so these writes overwrite the GUID, name and
     * display_in_list value the parent just set.
     */
    private void init(){
        WidgetManifest manifest = getWidgetManifest();
        manifest.guid = GUID;
        manifest.name = "All Apps";

        display_in_list = true;
        setGUID(GUID);
    }

    @Override
    protected WidgetLayout onCreateNewWidgetLayoutInstance(Context context){
        AppLauncherWidgetLayout layout = new AppLauncherWidgetLayout(context);
        layout.initializeWith("start_with_all_apps");
        Log.d("ChameleonDebug.CatalogueWidgetInfo", "setting initWith from Widget info!");
        return layout;
    }
}
