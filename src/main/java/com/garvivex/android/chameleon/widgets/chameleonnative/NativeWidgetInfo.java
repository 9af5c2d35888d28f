/*
 * Describes a widget of type NATIVE: it marks itself native when constructed, creates new
 * instances tagged NATIVE under its GUID, and builds each widget's layout from the constructor
 * held in its manifest.
 */
package com.garvivex.android.chameleon.widgets.chameleonnative;

import android.content.Context;

import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetInfo;

public class NativeWidgetInfo extends WidgetInfo {

    public static String GUID = "com.garvivex.android.widgets.native.music";

    public NativeWidgetInfo(Context context){
        super(context);
        init();
    }

    private void init(){
        setType(Type.NATIVE);
    }

    @Override
    public WidgetInstance getNewInstance() {
        WidgetInstance newInstance = new WidgetInstance(getGUID());
        // The instance is built from the GUID alone, so its type is assigned here afterward.
        newInstance.type = Type.NATIVE;
        return newInstance;
    }

    @Override
    protected WidgetLayout onCreateNewWidgetLayoutInstance(Context context) {
        WidgetLayout layout = null;

        // Instantiates the layout class declared in the widget manifest via reflection
        try {
            layout = (WidgetLayout) getWidgetManifest().constructor.newInstance(context);
        } catch (Exception e){
            // Any exception from construction or the cast is only printed, leaving the layout
            // null.
            e.printStackTrace();
        }

        // Callers may receive null and must handle a missing layout.
        return layout;
    }
}
