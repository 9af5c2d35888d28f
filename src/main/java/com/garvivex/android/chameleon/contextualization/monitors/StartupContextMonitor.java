/*
 * Turns screen-on, screen-off and user-present broadcasts into StartupListener callbacks, with
 * type code 1. The constructor registers the receiver, and destroy() unregisters it and drops the
 * listener. Each dispatch helper checks for a listener first, so broadcasts arriving before
 * setStartupListener are lost.
 */
package com.garvivex.android.chameleon.contextualization.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvivex.android.chameleon.contextualization.ContextAgent;

public class StartupContextMonitor extends BaseContextMonitor {
    /**
     * Stays null until setStartupListener is called; a null listener makes every dispatch a no-op.
     */
    private StartupListener listener = null;

    public StartupContextMonitor(ContextAgent contextAgent){
        super(contextAgent);
        init();
    }

    public void setStartupListener(StartupListener listener){
        this.listener = listener;
    }

    @Override
    public void destroy(){
        super.destroy();
        unregisterReceiver(startupReceiver,false);
        listener = null;
    }

    private void init(){
        type = 1;
        IntentFilter filter = new IntentFilter();  // For starting process
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // ACTION_MAIN is in the filter, but onReceive has no branch for it, so such broadcasts
        // produce no callback.
        filter.addAction(Intent.ACTION_MAIN);


        // Registered at construction regardless of the enabled flag, so callbacks arrive before
        // enable(true).
        registerReceiver(startupReceiver, filter, false);
    }

    final BroadcastReceiver startupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {//Screen is on

                dispatchOnScreenOnEvent();//Call appropriate onScreenXXXX event
            }else if(action.equals(Intent.ACTION_SCREEN_OFF)) {//Screen is off (standBy)

                dispatchOnScreenOffEvent();//Call appropriate onScreenXXXX event
            }else if(action.equals(Intent.ACTION_USER_PRESENT)) {//User presents/states in front of the device (Not locked)

                // ACTION_USER_PRESENT is sent once the keyguard is dismissed, which is why it maps
                // to onUnlockDevice.
                dispatchOnUnlockDeviceEvent();//Call appropriate onScreenXXXX event
            }
        }
    };

    private void dispatchOnScreenOnEvent(){
        if(listener != null){
            listener.onScreenOn();
        }
    }

    private void dispatchOnScreenOffEvent(){
        if(listener != null){
            listener.onScreenOff();
        }
    }

    private void dispatchOnUnlockDeviceEvent(){
        if(listener != null){
            listener.onUnlockDevice();
        }
    }

    /**
     * Each matching broadcast produces one call with no deduplication, so two screen-on broadcasts
     * in a row call onScreenOn twice.
     */
    public interface StartupListener {
        public void onScreenOn();
        public void onScreenOff();
        public void onUnlockDevice();
    }
}
