package com.garvivex.android.chameleon.views.contextualization;

import android.content.Context;

import com.garvivex.android.chameleon.contextualization.view.ContextEditGPSView;

public class ContextLocationMapView {
    private static ContextEditGPSView instance = null;
    /**
     * Creates the shared view on the first call; later calls ignore the context and return that
     * same instance.
     */
    public static ContextEditGPSView getInstance(Context context) {
        if(instance == null) {
            instance = new ContextEditGPSView(context);
        }
        return instance;
    }

    public static ContextEditGPSView getInstance() {
        return instance;
    }
}
