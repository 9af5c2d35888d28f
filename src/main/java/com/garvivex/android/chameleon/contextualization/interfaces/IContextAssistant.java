/*
 * Declares what every context assistant exposes: switching on or off, teardown, a numeric type
 * code, a check for needed services, an update call, and setters for battery level, charging and
 * plugged-in state, accuracy and an output view.
 */
package com.garvivex.android.chameleon.contextualization.interfaces;

import com.garvivex.android.chameleon.contextualization.view.IOutputView;

public interface IContextAssistant {
    public void enable(boolean value);
    public void destroy();
    public int getType();
    public boolean areNeededServicesAvailable();
    public void update();
    public void setBatteryLevel(float batteryLevel);
    public void setOutputView(IOutputView view);
    public void setAccuracy(float value);
    public void setBatteryChargingState(int batteryChargingState);
    public void setBatteryPluggedInState(int batteryPluggedInState);
    public boolean ableToAdviseContextChangeForType(int type);
}
