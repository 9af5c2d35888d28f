/*
 * Sets up the make-a-widget utility entry. Its manifest gets a name from string resources, a fixed
 * GUID and colour, and the base address held in BASEURL, and each instance gets a new
 * MakeAWidgetLayout.
 */
package com.garvivex.android.chameleon.widgets.chameleonnative;

import android.content.Context;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.views.widget.MakeAWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetManifest;

public class MakeAWidgetInfo extends WidgetInfo {

    public static String GUID = "com.garvivex.devapi";
    public static String BASEURL = "http://widgets.example/widgets/makeawidget/";

    public MakeAWidgetInfo(Context context) {
        super(context, "");
        init();
    }

    /**
     * Reads the context back through getContext() rather than taking the constructor argument,
     * after the super constructor has run.
     */
    private void init(){
        setType(Type.UTILITY);
        WidgetManifest manifest = getWidgetManifest();
        manifest.name = Resources.getString(getContext(), R.string.make_widget_title);
        manifest.guid = GUID;
        manifest.color = 0xFF666666;
        manifest.baseURL = BASEURL;

        manifest.usedataencryption = false;
        setGUID(GUID);
    }
    @Override
    protected WidgetLayout onCreateNewWidgetLayoutInstance(Context context){
        MakeAWidgetLayout layout = new MakeAWidgetLayout(context);
        return layout;
    }
}
