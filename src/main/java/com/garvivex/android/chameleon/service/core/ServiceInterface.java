package com.garvivex.android.chameleon.service.core;

import android.content.Context;

public interface ServiceInterface 
{
	// This interface has the most bare minimum 
	// to be a common interface type for our services
	
	public boolean isDead();		// return true if this service is finished and can be deleted (null'd) from the caller's map
	public void stop();				// make the thread(s) of this service terminate as needed so later isDead calls will see dead services that can be deleted
	public void pause();			// make the thread(s) of this service pause to sleep
	public void resume();			// make the thread(s) of this service leave the paused state
	public String getSource();		// return a descriptive string for the service type (its real name)
	public String getTarget();		// return the identifier string for the instance of this service when requests come to the main caller
	public boolean isPaused();		// return true if this service is paused to sleep
	
	public void start(Context context,String target);	// start up the service with needed context and event/callback/identifier
	public void onCommand(String command,String data);	// this is called to send the service a command from a client application
}
