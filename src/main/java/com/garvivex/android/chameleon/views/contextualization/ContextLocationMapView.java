package com.garvivex.android.chameleon.views.contextualization;

import android.content.Context;

import java.lang.ref.WeakReference;

import com.garvivex.android.chameleon.contextualization.view.ContextEditGPSView;

public class ContextLocationMapView {
    private static ContextEditGPSView instance = null;
    private static WeakReference<Context> instanceContext = new WeakReference<Context>(null);
    /**
     * Creates the shared view on the first call; later calls with the same context return that
     * same instance, and a call with a different context creates a new one for it.
     */
    public static ContextEditGPSView getInstance(Context context) {
        if(instance == null || instanceContext.get() != context) {
            instance = new ContextEditGPSView(context);
            instanceContext = new WeakReference<Context>(context);
        }
        return instance;
    }

    public static ContextEditGPSView getInstance() {
        return instance;
    }
}
