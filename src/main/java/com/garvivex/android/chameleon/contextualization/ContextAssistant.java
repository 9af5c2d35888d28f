package com.garvivex.android.chameleon.contextualization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garvivex.android.chameleon.contextualization.interfaces.IContextAssistant;
import com.garvivex.android.chameleon.contextualization.view.IOutputView;

import java.util.Date;

/**
 * Base class for context monitors and providers. It holds the agent, the battery state and the
 * listener, and its hooks (update, enable, ableToAdvise…) do nothing until a subclass overrides
 * them.
 */
public class ContextAssistant implements IContextAssistant{public interface Listener{void onContextMightHaveChanged(int contextId); // Used to update the monitor
		void onContextHasChanged(int contextId); // Used to send the dispatcher an update

	}
	
	/**
	 * Shared by all instances, so the most recent setOutputView() call wins for every subclass.
	 */
	protected static IOutputView outputViewStatic = null;
	protected ContextAgent agent = null;
	protected IOutputView outputView = null;
	protected int type = 0;

	/**
	 * Defaults to a full battery that is unplugged and discharging until the agent forwards real
	 * battery events.
	 */
	protected float batteryLevel = 1f;
	protected int batteryPluggedInState = 0;
	protected int batteryChargingState = BatteryManager.BATTERY_STATUS_DISCHARGING;
	protected float accuracy = 1f;

	protected Listener listener = null;

	public ContextAssistant(ContextAgent agent){
		// Construction fails fast on a null agent, because getContext() and log() route through
		// it.
		if(agent == null) throw new UnsupportedOperationException("[" + getClass().getName() + "] ContextAgent cannot be null at creation");
		this.agent = agent;
		init();
	}
	
	public void update(){}
	
	public void setBatteryLevel(float value){
		this.batteryLevel = value;
	}
	
	public void setBatteryPluggedInState(int value){
		this.batteryPluggedInState = value;
	}
	
	public void setBatteryChargingState(int value){
		this.batteryChargingState = value;
	}
	
	public void setAccuracy(float value){
		this.accuracy = value;
	}
	
	public void setOutputView(IOutputView value){
		this.outputView = value;
		outputViewStatic = value;
	}
	
	public void setListener(Listener value){
		this.listener = value;
	}
	
	public int getType(){
		return this.type;
	}
	
	public boolean ableToAdviseContextChangeForType(int type){
		return false;
	}

	public boolean areNeededServicesAvailable(){
		return true;
	}
	
	public void enable(boolean value){}

	public void destroy(){
		this.agent = null;
		this.outputView = null;
		this.listener = null;
	}

	private void init(){}

	protected void dispatchContextMightHaveChangedEvent(int contextId){
		if(this.listener != null){
			this.listener.onContextMightHaveChanged(contextId);
		} 
	}

	protected void dispatchContextHasChangedEvent(int contextId){
		if(this.listener != null){
			this.listener.onContextHasChanged(contextId);
		} 
	}

	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFiler){
		return registerReceiver(receiver, intentFiler, false);
	}

	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFiler, boolean useLocalBroadcast){
		Intent returnIntent = null;
		Context context = getContext();
		// Unregisters first so that registering the same receiver twice does not leave a duplicate
		// registration. Errors from unregistering a receiver that was never registered are
		// swallowed.
		unregisterReceiver(receiver, useLocalBroadcast);
		if(context != null){
			if(useLocalBroadcast){
				LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
				manager.registerReceiver(receiver, intentFiler);
			}
			else{
				// Only the system path returns the current sticky broadcast. The local broadcast
				// path always returns null.
				returnIntent = context.registerReceiver(receiver, intentFiler);
			}
		}
		return returnIntent;
	}

	protected void unregisterReceiver(BroadcastReceiver receiver){
		unregisterReceiver(receiver, false);
	}

	protected void unregisterReceiver(BroadcastReceiver receiver, boolean useLocalBroadcast){
		Context context = getContext();
		try{
			if(context != null){
				if(useLocalBroadcast){
					LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
					manager.unregisterReceiver(receiver);
				}
				else{
					context.unregisterReceiver(receiver);
				}
			}
		}
		catch(Exception e){

		}
	}
	
	protected Object getSystemService(String key){
		Object service = null;
		Context context = getContext();
		if(context != null){
			service = context.getSystemService(key);
		}
		return service;
	}
	
	protected Context getContext(){
		// Returns null after destroy(), which turns the receiver and service helpers into no-ops.
		return (this.agent != null ? this.agent.getContext() : null);
	}

	protected boolean isOnBattery(){
		// Any status other than CHARGING or FULL counts as on battery, including NOT_CHARGING and
		// UNKNOWN.
		return !(this.batteryChargingState == BatteryManager.BATTERY_STATUS_CHARGING || this.batteryChargingState == BatteryManager.BATTERY_STATUS_FULL);
	}
	
	protected void log(String value){
		String className = getClass().getSimpleName();
		Date now = new Date();
		String time = now.getHours() + ":" + (now.getMinutes() < 10 ? "0" + now.getMinutes() : now.getMinutes()) + ":" + (now.getSeconds() < 10 ? "0" + now.getSeconds() : now.getSeconds());
		String formattedValue = "[" + time + " | " + className + "] " + value;
		if(agent != null) this.agent.log(formattedValue);
	}
}
