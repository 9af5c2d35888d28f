/*
 * Exposes render requests to the page under the Chameleon.Widget.Render API and forwards each one
 * to the application adapter on the inherited jshandler's thread. Each public method checks that
 * the adapter implements this class's InterfaceAdapter, then posts one of three shared Runnables,
 * which check the adapter again when they run. destroy removes those Runnables and nulls
 * jshandler, so the posting methods must not be called after it.
 */
package com.garvivex.android.chameleon.html.jsapi.interfaces;

import android.os.Build;
import android.webkit.WebView;

public class RenderInterface extends ChameleonJSAPIInterface {
    public static final String TAG = "ChameleonDebug.RenderInterface";
    public static final String APINAME = "Chameleon.Widget.Render";
    
    /**
     * Set to true in the constructor only on Android versions below Ice Cream Sandwich (API 14).
     */
    protected boolean shouldClearView = false;
    
    /**
     * Defines the expected api for an application that wants to use the render interface. 
     */
    public interface InterfaceAdapter extends ChameleonJSAPIInterface.InterfaceAdapter {
        public void jsapi_invalidate();
        public void jsapi_requestLayout();
        public void jsapi_clearView();
    }
    
    public RenderInterface(final ChameleonJSAPIInterface.InterfaceAdapter application_adapter,WebView webview) {
        super(application_adapter,webview,APINAME);
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shouldClearView = true;
        }
    }
    
    /**
     * Casts the adapter to a render interface adapter. 
     * @return Null if cast fails, otherwise the InterfaceAdapter
     */
    private RenderInterface.InterfaceAdapter getAdapter() {
        InterfaceAdapter r = null;
        // instanceof is false for null, so this returns null both when no adapter was given and
        // when the adapter serves a different interface.
        if(application_adapter instanceof RenderInterface.InterfaceAdapter) r = (RenderInterface.InterfaceAdapter)application_adapter;
        return r;
    }
    
    /**
     * Kept as one shared instance so destroy can cancel it by identity; invalidate posts this, and
     * it asks the adapter to clear its view.
     */
    private Runnable clear_view_runnable = new Runnable() {
       @Override 
       public void run() {
           InterfaceAdapter adapter = getAdapter();
           if(adapter!=null) adapter.jsapi_clearView();
       }
    };
    
    public void invalidate() {
        InterfaceAdapter adapter = getAdapter();
        if(adapter!=null) {
            // Posting moves the adapter call off the calling thread and onto the handler's thread.
            jshandler.post(clear_view_runnable);
        }
    }
    
    private Runnable requestlayout_view_runnable = new Runnable() {
        @Override 
        public void run() {
            InterfaceAdapter adapter = getAdapter();
            if(adapter!=null) {
                // Invalidates before requesting layout, with both calls made in the same handler
                // turn.
                adapter.jsapi_invalidate();
                adapter.jsapi_requestLayout();
            }
        }
     };
     
     public void postInvalidate() {
         RenderInterface.InterfaceAdapter adapter = getAdapter();
         if(adapter!=null) {
             jshandler.post(requestlayout_view_runnable);
         }
     }
    
    private Runnable invalidate_runnable = new Runnable() {
      @Override
      public void run() {
          InterfaceAdapter adapter = getAdapter();
          if(adapter!=null) adapter.jsapi_invalidate();
      }  
    };
    
    public void invalidateTwo() {
        InterfaceAdapter adapter = getAdapter();
        if(adapter!=null) jshandler.post(invalidate_runnable);
    }
    
    @Override
    public void destroy() {
        // Cancels any of these Runnables that have not run yet; this has to happen before
        // jshandler is set to null below.
        jshandler.removeCallbacks(clear_view_runnable);
        jshandler.removeCallbacks(invalidate_runnable);
        jshandler.removeCallbacks(requestlayout_view_runnable);
        jshandler = null;
        clear_view_runnable = null;
        invalidate_runnable = null;
    }
}
