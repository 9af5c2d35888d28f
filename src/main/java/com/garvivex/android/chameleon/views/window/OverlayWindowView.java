/*
 * Base for custom content shown in an OverlayWindow: subclasses raise close, save and ready
 * requests through the Listener, which the window installs in setOptions. Each dispatch is skipped
 * while no listener is set, including after destroy.
 */
package com.garvivex.android.chameleon.views.window;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OverlayWindowView extends FrameLayout  implements OverlayWindow.IOverlayWindowView{

    public static interface Listener{
        void onRequestWindowClose();

        void onRequestSaveModel();

        void onWindowViewReady();
    }

    public static final int BUTTON_HEIGHT_DIP = 55;
    public static final int BUTTON_HEIGHT_PHONE_DIP = 35;

    public static int BUTTON_HEIGHT;

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     *
     * @return true if the view handled the back press, false to close the window
     */
    public boolean goBack(){
        return false;
    }

    protected void dispatchOnRequestWindowClose(){
        if(listener != null){
            listener.onRequestWindowClose();
        }
    }

    protected void dispatchOnWindowViewReady(){
        if(listener != null){
            listener.onWindowViewReady();
        }
    }

    protected void dispatchOnRequestSaveModel(){
        if(listener != null){
            listener.onRequestSaveModel();
        }
    }

    protected void saveModel(){
        dispatchOnRequestSaveModel();
    }



    public OverlayWindowView(Context context) {
        super(context);
    }

    public OverlayWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayWindowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initLayoutAfterSizeSpecified(){
        dispatchOnWindowViewReady();
    }

    public void closeWindow(){
        dispatchOnRequestWindowClose();
    }

    /**
     * Only drops the listener, so later requests go nowhere.
     */
    public void destroy(){
        listener = null;
    }
}
