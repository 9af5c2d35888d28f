/*
 * Extends the assistant contract with an enabled query, an alarm callback and a listener for
 * monitors.
 */
package com.garvivex.android.chameleon.contextualization.interfaces;

import com.garvivex.android.chameleon.contextualization.ContextAssistant;

public interface IContextMonitor extends IContextAssistant {

    public boolean isMonitorEnabled();
    public void onAlarm();

    public void setListener(ContextAssistant.Listener listener);
}
