package com.garvivex.android.chameleon.contextualization.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.garvivex.android.chameleon.contextualization.ContextAgent;
import com.garvivex.android.chameleon.contextualization.ContextAssistant;

import java.text.DecimalFormat;

/**
 * Follows ACTION_BATTERY_CHANGED broadcasts and reports level, charging state, plugged-in state
 * and drain rate to a single listener.
 */
public class BatteryMonitor extends ContextAssistant{
    private Listener listener = null;

    private float batteryDrainPerMinute = 0.00f;
    private long startTime = -1;
    private long startLevel = -1;

    public BatteryMonitor(ContextAgent contextAgent){
        super(contextAgent);
        init();
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    @Override
    public void destroy() {
        unregisterReceiver(batteryChangedReceiver);
        listener = null;
        super.destroy();
    }


    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering for it also delivers the current battery
     * state right away.
     */
    private void init(){
        type = 1;
        //Register for battery changes
        this.registerReceiver(this.batteryChangedReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        //Update battery plugged in state
        batteryPluggedInState = getBatteryPluggedInState();
    }
    /**
     * Returns the current state of the battery
     * @return - the current state of the battery
     *  0 = Battery is not plugged in
     *  BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, or BatteryManager.BATTERY_PLUGGED_WIRELESS - the device is receiving AC current
     *
     * @see BatteryManager
     */
    private int getBatteryPluggedInState() {
        //Query the sticky battery intent for data
        Intent intent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED ));
        //read plugged in state
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return plugged;
    }



    //We fetch battery charging data when its triggered
    private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            //Get current level
            int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // EXTRA_SCALE is the maximum level. level / scale gives a fraction from 0 to 1, for
            // example 45 / 100 = 0.45.
            int currentMaxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

            //Extract time
            long currentTime = System.currentTimeMillis();

            //Start collecting battery depletion data
            if(BatteryMonitor.this.startLevel == -1){
                // The first broadcast sets the baseline. After that, startLevel and startTime are
                // both reset whenever the plugged-in state changes.
                BatteryMonitor.this. startTime = currentTime;
                BatteryMonitor.this. startLevel = currentLevel;
            }


            //Extract battery charging state
            int currentBatteryChargingState = intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
            //State changed?
            if(currentBatteryChargingState != -1 && currentBatteryChargingState != batteryChargingState) {
                // Only a present, changed status reaches here. -1 marks a missing extra, which
                // leaves the stored state untouched.
                log("Battery charging state changed from: "+batteryChargingState+" to: "+currentBatteryChargingState);
                batteryChargingState = currentBatteryChargingState;

                dispatchOnBatteryChargingStateChanged(batteryChargingState);
            }

            //Extract plugged in state
            int currentBatteryPluggedInState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1);
            //State changed?
            if(currentBatteryPluggedInState != -1 && currentBatteryPluggedInState != batteryPluggedInState){
                // As with charging state, a missing EXTRA_PLUGGED (-1) never counts as a change.
                log("Battery plugged in state changed from: " + batteryPluggedInState + " to: " + currentBatteryPluggedInState);
                batteryPluggedInState = currentBatteryPluggedInState;

                dispatchOnBatteryPluggedInStateChanged(batteryPluggedInState);

                //Restart battery state
                startTime = currentTime;
                startLevel = currentLevel;
            }

            //Extract battery level
            float currentBatteryLevel = (float)currentLevel / (float)currentMaxLevel;
            //Same level?
            if(currentBatteryLevel != batteryLevel){
                // batteryLevel starts at 1.0 in the base class, so the first broadcast at 100%
                // dispatches nothing.
                log("Battery level changed from: " + batteryLevel + " to: " + currentBatteryLevel);
                batteryLevel = currentBatteryLevel;

                dispatchOnBatteryLevelChangedEvent(batteryLevel);
            }

            //Battery drain functions and warning
            float minutesPassed = (float)(currentTime - startTime) / 60000;
            // Elapsed time in minutes since startTime, for example 150000 ms gives 2.5.
            float levelChange = ((float)(startLevel - currentLevel) / (float)currentMaxLevel);
            levelChange *= 100;
            // Positive when the level has dropped. On the first broadcast both the level change
            // and the minutes are 0, so the result is NaN.
            batteryDrainPerMinute = levelChange / minutesPassed;
            String batteryDrainPerMinuteString = new DecimalFormat("#.####").format(batteryDrainPerMinute);

            // NaN and zero drain are neither logged nor reported. A rising level gives a negative
            // value, which never passes the 0.40 threshold.
            if(!Float.isNaN(batteryDrainPerMinute) && batteryDrainPerMinute != 0.0f) {
                log("Drain is: " + batteryDrainPerMinuteString + "% / min");
                if (batteryDrainPerMinute > 0.40) {//Greater than 0.4 percent per minute
                    log("Battery drain warning: " + batteryDrainPerMinute + "% / min");
                    dispatchOnBatteryDrainWarning(batteryDrainPerMinute);//We lost 1% in 2.5 minutes or less
                }
            }
        }
    };

    /**
     * All dispatchers drop events while no listener is set, including after destroy().
     */
    private void dispatchOnBatteryLevelChangedEvent(float batteryLevel){
        if(listener != null){
            listener.onBatteryLevelChanged(batteryLevel);
        }
    }

    private void dispatchOnBatteryPluggedInStateChanged(int pluggedInState){
        if(listener != null){
            listener.onBatteryPluggedInStateChanged(pluggedInState);
        }
    }

    private void dispatchOnBatteryChargingStateChanged(int charginState){
        if(listener != null){
            listener.onBatteryChargingStateChanged(charginState);
        }
    }

    private void dispatchOnBatteryDrainWarning(float drain){
        if(listener != null){
            listener.onBatteryDrainWarning(drain);
        }
    }

    public interface Listener {
        public void onBatteryLevelChanged(float value);
        public void onBatteryPluggedInStateChanged(int value);
        public void onBatteryChargingStateChanged(int value);
        public void onBatteryDrainWarning(float drain);
    }
}
