/*
 * Shared base for monitors. It holds an enabled flag, a battery level and a type code, which each
 * subclass sets in its own init(). enable() runs the enableMonitor() or disableMonitor() hook only
 * on a real change of state; here the hooks only log, and onAlarm() does nothing.
 */
package com.garvivex.android.chameleon.contextualization.monitors;

import com.garvivex.android.chameleon.contextualization.ContextAgent;
import com.garvivex.android.chameleon.contextualization.ContextAssistant;
import com.garvivex.android.chameleon.contextualization.interfaces.IContextMonitor;

public class BaseContextMonitor extends ContextAssistant implements IContextMonitor {
    protected boolean enabled = false; //Flag indicating if this sensor is active

    /**
     * Fraction of full charge, starting at 1.0 until setBatteryLevel is called.
     */
    protected float batteryLevel = 1.0f;// battery level (%100 by default)

    /**
     * Subclass constructors call their init() after this constructor returns, so their value
     * overwrites this 0.
     */
    protected int type = 0;

    public BaseContextMonitor(ContextAgent contextAgent) {
        super(contextAgent);
        init();
    }

    private void init(){

    }

    protected void enableMonitor(){
        log("enabled");


    }

    protected void disableMonitor(){
        log("disabled");

    }

    @Override
    public boolean isMonitorEnabled(){
        return enabled;
    }

    @Override
    public void onAlarm(){
    }

    @Override
    public void enable(boolean value){
        // Repeated calls with the same value do nothing, so each hook runs once per off-to-on or
        // on-to-off change.
        if(value && !enabled){
            enabled = true;

            enableMonitor();

        }else if(!value && enabled){
            enabled = false;

            disableMonitor();

        }
    }

    @Override
    public int getType(){
        return type;
    }

    @Override
    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
