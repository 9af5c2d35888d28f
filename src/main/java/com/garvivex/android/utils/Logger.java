/*
 * Forwards logging commands to a separately installed logger package by starting or stopping its
 * service with explicit intents. The constructor keeps the context only when that package is
 * installed. Every later call checks it, so without the package all methods do nothing and return
 * false.
 */
package com.garvivex.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

public class Logger {

	/**
	 * Null means the logger package was not found; isEnabled reports this.
	 */
	private Context m_context = null;
	
	public Logger(Context context) {
		PackageInfo pi = null;
		try {
			// Any lookup failure, including an absent package, leaves pi null.
			pi = context.getPackageManager().getPackageInfo("com.garvivex.logger", 0);
		} catch(Exception e) {}
		
		if (pi == null) {
			m_context = null;
		} else {
			m_context = context;
		}
		
	}
	
	public boolean isEnabled() {
		return (m_context != null);
	}
	
	public boolean start() {
		boolean started = false;
		if(m_context != null) {
			Intent intent = new Intent("com.garvivex.logger.LoggerService.START");
			intent.setPackage("com.garvivex.logger");
			// startService returns the started component, or null when no matching service exists,
			// which gives false.
			ComponentName c = m_context.startService(intent);
			if (c != null) {
				started = true;
			}
		}		
		return started;
	}

	public boolean log(String data) {
		boolean logged = false;
		if(m_context != null) {
			Intent intent = new Intent("com.garvivex.logger.LoggerService.LOG");
			intent.setPackage("com.garvivex.logger");
			intent.putExtra("data", data);
			ComponentName c = m_context.startService(intent);
			if (c != null) {
				logged = true;
			}
		}		
		return logged;		
	}

	public boolean upload() {
		boolean uploaded = false;
		if(m_context != null) {
			Intent intent = new Intent("com.garvivex.logger.LoggerService.UPLOAD");
			intent.setPackage("com.garvivex.logger");
			ComponentName c = m_context.startService(intent);
			if (c != null) {
				uploaded = true;
			}
		}		
		return uploaded;		
	}	
	
	public boolean stop() {
		boolean stopped = false;
		if(m_context != null) {
			Intent intent = new Intent("com.garvivex.logger.LoggerService.STOP");
			intent.setPackage("com.garvivex.logger");
			// Returns the stopService result rather than checking a component.
			stopped = m_context.stopService(intent);
		}		
		return stopped;				
	}
	
}
