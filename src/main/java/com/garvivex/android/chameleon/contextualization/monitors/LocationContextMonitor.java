/*
 * Tracks the device's position and tells the agent when it has moved far enough to count as a new
 * location context. Lookups start in getNewLocation, which first tries to reuse a stored fix
 * tagged with a Wi-Fi network the agent still scores as matching, and otherwise holds a wake lock,
 * arms a timeout and requests network and/or GPS updates. Accepted fixes arrive in
 * locationUpdateListener, which stores them newest-first in previousLocations, fires a context
 * change when needed and calls updateMonitoringLoop to set timeToGetNewLocation. onAlarm and
 * update drive later lookups, and NMEA sentences update nmeaTime, which is used to repair bad GPS
 * timestamps. Disabling switches the same listener to the passive provider, where fixes are only
 * stored.
 */
package com.garvivex.android.chameleon.contextualization.monitors;

import android.content.Context;
import com.garvivex.android.chameleon.contextualization.ContextType;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.garvivex.android.chameleon.contextualization.ContextAgent;
import com.garvivex.android.chameleon.contextualization.ContextRule;
import com.garvivex.android.chameleon.contextualization.providers.LocationContextProvider;
import com.garvivex.android.utils.MapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LocationContextMonitor extends BaseContextMonitor {
	
	private static final String TAG_WAKE_LOCK = "wifiContextWakeLock";
	
	/**
	 * Each lookup may last up to 120 s; every rejected fix restarts this window.
	 */
	private static final long SINGLE_LOCATION_LOOKUP_TIMEOUT = 120 * 1000;
	private static final long MONITORING_LOCATION_DELAY_FAST = 2 * 60 * 1000;
	private static final long MONITORING_LOCATION_DELAY_SLOW = 10 * 60 * 1000;
	private static final long MONITORING_LOCATION_DELAY_MAX = 30 * 60 * 1000;

	private static final float MIN_BATTERY_FOR_GPS = 0.2f;
	/**
	 * Stored fixes older than one hour are dropped from the history.
	 */
	private static final long VALID_PREVIOUS_LOCATION_AGE = 60 * 60 * 1000;
	/**
	 * A fix counts as current only within 10 minutes and under 100 m of reported accuracy.
	 */
	private static final long VALID_CURRENT_LOCATION_AGE = 10 * 60 * 1000;
	private static final float VALID_CURRENT_LOCATION_ACCURACY_M = 100;
	private static final float ASSUMED_TRAVEL_SPEED_K_PER_H = 50f;
	/**
	 * Works out to about 13.9 m/s and is used to estimate how soon the device could reach a
	 * context.
	 */
	private static final float ASSUMED_TRAVEL_SPEED_M_PER_S = (ASSUMED_TRAVEL_SPEED_K_PER_H * 1000) / 3600;
	private static final float STOPPED_MOVING_DISTANCE_M = 50;
	/**
	 * Window over which isStillMoving looks for movement; fixes within 50 m of the newest over
	 * this span mean stopped.
	 */
	private static final long STOP_FAST_MONITORING_DURATION = 10 * 60 * 1000;
	private static final int MAX_PREVIOUS_LOCATIONS = 50;
	/**
	 * Beyond 20 km from the nearest location rule, the next check is scheduled by travel time
	 * instead.
	 */
	private static final float MIN_DISTANCE_FOR_DELAYED_CHECK_M = (20 * 1000);
	/**
	 * After six 10-minute slow checks in a row, the delay grows to 30 minutes.
	 */
	private static final int MAX_SLOW_CHECKS_BEFORE_IDLE = 6;
	private static final int NOTIFICATION_LOCATION_TIMEOUT = 0;
	/**
	 * A newer fix more than 100 m from the best known one is reported as a new context.
	 */
	private static final float NEW_CONTEXT_DISTANCE_M = 100;
	private static final String TAG = "ChameleonLocationContextMonitor";
	
	/**
	 * Location that can also carry the Wi-Fi network seen when it was taken; only the copy
	 * constructor from another ContextualLocation carries that tag over, and it shares the same
	 * WifiNetworkInfo object.
	 */
	public static class ContextualLocation extends Location {

		public ContextualLocation(Location location) {
			super(location);
		}

		public ContextualLocation(String string) {
			super(string);
		}
		
		public ContextualLocation(ContextualLocation location) {
			super(location);
			this.wifiNetwork = location.wifiNetwork;
		}
		
		public WifiContextMonitor.WifiNetworkInfo wifiNetwork = null;
		
	}
	
	public LocationContextMonitor(ContextAgent agent){
		super(agent);
		init();
	}
	
	private enum MonitoringMode
	{
		/**
		 * Set by enableMonitor; updateMonitoringLoop treats it like any mode other than SLOW and
		 * resets the slow-check counter.
		 */
		NEW,
		FAST,           //GPS/Network, quick updates
		SLOW,           //GPS/Network, slower updates, longer delay after several checks with no movement
		DELAYED,        //Next check delayed based on distance to the closest context location. Power saving.
		PASSIVE,        //Using passive location listener
		NONE,
	}
	
	/**
	 * Fix history kept newest first, at most 50 entries and none older than an hour.
	 */
	private ArrayList<ContextualLocation> previousLocations = null;
	/**
	 * Last fix passed to addLocation, kept even when it was too old or a duplicate and never
	 * entered the list.
	 */
	private ContextualLocation previousLocation = null;
	private LocationManager locationManager = null;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * True from the start of an active lookup until a good fix, timeout, provider loss or
	 * cancellation; it blocks new lookups and keeps unlock from releasing the wake lock.
	 */
	private boolean isGettingNewLocation = false;
	private MonitoringMode currentMonitoringMode = MonitoringMode.NONE;
	/**
	 * Measured in elapsedRealtime; non-forced lookups wait until more than one second past this
	 * time.
	 */
	private long timeToGetNewLocation = SystemClock.elapsedRealtime();
	private Handler handler = null;
	/**
	 * UTC time taken from the last GPRMC sentence, or zero before any has been parsed.
	 */
	private long nmeaTime = 0;
	private long newLocationStartMillis = 0;
	private int slowMonitoringCount = 0;
	private WifiContextMonitor.WifiNetworkInfo connectedWifiNetwork = null;
	
	@Override
	public void onAlarm() {
		log("onAlarm()");
		getNewLocation();
		if(!isGettingNewLocation && currentMonitoringMode != MonitoringMode.PASSIVE)
			cancelGetNewLocation();
	}
	
	@Override
	public void update() {
		log("update");
		getNewLocation(true);
	}

	@Override
	public boolean areNeededServicesAvailable() {
		// Only enabled providers are returned, so a list holding only the passive provider means
		// no active way to get a fix.
		List<String> providers = locationManager.getProviders(true);
		
		if(providers.size() == 0) return false;
		if(providers.size() == 1 && providers.get(0) == LocationManager.PASSIVE_PROVIDER)
		{
			return false;
		}
		
		// Network counts only with a connected active network, and the passive provider never
		// does.
		for(String provider : providers) {
			if(isProviderUseable(provider)) return true;
		}
		
		return false;
	}

	@Override
	protected void enableMonitor() {
		super.enableMonitor();
		// When no provider is usable the agent is told and the monitor drops to passive listening
		// through disableMonitor.
		if(!areNeededServicesAvailable())
		{
			agent.onNeededServiceDisabled(ContextType.LOCATION);
			disableMonitor();
		}
		else
		{
			currentMonitoringMode = MonitoringMode.NEW;
			getNewLocation();
		}
	}
	
	@Override
	protected void disableMonitor(){
		// Removing the listener cancels both network and GPS requests, since both share it.
		locationManager.removeUpdates(locationUpdateListener);
		handler.removeCallbacks(getLocationTimeoutRunnable);
		isGettingNewLocation = false;
		unlock();
		// Re-registers the same listener on the passive provider, so onLocationChanged keeps
		// storing fixes while disabled.
		startPassiveMonitoring();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// disableMonitor registers the passive listener again, so the removeUpdates that follows
		// is what actually stops all updates.
		disableMonitor();
		locationManager.removeUpdates(locationUpdateListener);
		locationManager.removeNmeaListener(nmeaListener);
		locationManager = null;
		previousLocations.clear();
		handler = null;
		powerManager = null;
	}
	
	public ContextualLocation getBestAvailableLocation(){
		ContextualLocation bestPreviousLocation = null;
		
		//First try with our current location
		bestPreviousLocation = getMostRecentLocation();
		
		//Then with any locations stored as 'current', when we are connected, but don't have monitoring set up yet
		if(bestPreviousLocation == null)
			bestPreviousLocation = previousLocation;
		
		//If all else fails try with last know location
		if(bestPreviousLocation == null){
			// Of the two cached fixes, MapUtils.isBetterLocation picks one; a null result leaves
			// the best location null.
			Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location bestInitialLocation = MapUtils.isBetterLocation(networkLocation, gpsLocation) ? networkLocation : gpsLocation;
			if(bestInitialLocation != null){
				bestPreviousLocation = new ContextualLocation(bestInitialLocation);
			}
		}
			
		if(bestPreviousLocation != null){
			// Age in seconds, used only for logging.
			long age = (System.currentTimeMillis() - bestPreviousLocation.getTime()) / 1000;
			log("Best location: " + 
								bestPreviousLocation.getLatitude() + ", " +
								bestPreviousLocation.getLongitude() + ", " +
								bestPreviousLocation.getAccuracy() + "m, " +
								age + "s old, from " +
								bestPreviousLocation.getProvider());
		}

		// Side effect: a missing, stale or inaccurate best location forces a new lookup, though
		// the stale value is still returned. Callers such as isLocationANewContext and
		// updateMonitoringLoop can trigger this.
		if(!isLocationGoodEnoughToUse(bestPreviousLocation)) {
			if(bestPreviousLocation != null){
				log("Need a better location, best location: " + bestPreviousLocation.getAccuracy() + "m, " + ((System.currentTimeMillis() - bestPreviousLocation.getTime())/1000) + "s");
			}else{
				log("Need a better location, best location: null");
			}
			getNewLocation(true);
		}
		
		return bestPreviousLocation;
	}
	
	private void init(){
		// init runs from the constructor, so the Handler binds to the constructing thread's Looper
		// and the NMEA listener stays registered until destroy.
		type = 2;
		previousLocations = new ArrayList<ContextualLocation>();
		handler = new Handler();
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationManager.addNmeaListener(nmeaListener);
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK);
	}
	
	public void getNewLocation() {
		getNewLocation(false);
	}
	
	/**
	 * force skips only the timeToGetNewLocation throttle; a disabled monitor or a lookup already
	 * running still returns at once.
	 */
	public void getNewLocation(boolean force) {
		long currentTime = SystemClock.elapsedRealtime();
		if(!enabled || isGettingNewLocation) return;
		
		if(areNeededServicesAvailable()){
			ContextualLocation bestWiFiLocation = null;
			
			// previousLocations is newest first, and the loop stops at the first matching entry
			// that MapUtils.isBetterLocation prefers over the current pick, so later entries are
			// not compared.
			for(ContextualLocation location:previousLocations){
				
				log("searching for location with matching wifi");
				
				WifiContextMonitor.WifiNetworkInfo wifiForLocation = location.wifiNetwork;
				
				if(wifiForLocation == null) continue;
				
				ContextRule rule = new ContextRule(ContextType.WIFI);
				rule.put("ruleWifiBssid", wifiForLocation.bssid);
				
				// The rule checks the agent's score for the stored BSSID; 0.75 or more counts as
				// still connected to that network.
				if(agent.getContextScoreForRule(rule).score >= 0.75f){
					if(MapUtils.isBetterLocation(location, bestWiFiLocation)){
						bestWiFiLocation = location;
						log("found location with matching wifi: " + 
								bestWiFiLocation.getLatitude() + ", " +
								bestWiFiLocation.getLongitude() + ", " +
								bestWiFiLocation.wifiNetwork.ssid + ", from " +
								bestWiFiLocation.getProvider());
						break;
					}
				}
			}
			
			if(bestWiFiLocation != null){
				// The copy is restamped with the current time so it sorts first and passes the age
				// check. No providers, timeout or wake lock are used on this path.
				ContextualLocation newWiFiContextualLocation = new ContextualLocation(bestWiFiLocation);
				newWiFiContextualLocation.setTime(System.currentTimeMillis());
				// Compared with the newest stored fix before the copy joins the list, and without
				// isLocationANewContext(): its forced lookup would come back to this branch.
				ContextualLocation mostRecentLocation = getMostRecentLocation();
				// The list holds the matched entry, so getMostRecentLocation is not null here.
				boolean isNewContext = newWiFiContextualLocation.getTime() > mostRecentLocation.getTime() && newWiFiContextualLocation.distanceTo(mostRecentLocation) > NEW_CONTEXT_DISTANCE_M;
				addLocation(newWiFiContextualLocation);
				if(isNewContext) dispatchContextHasChangedEvent(ContextType.LOCATION);
				updateMonitoringLoop();
				return;
			}
			
			if(!force) {
				// Non-forced calls return unless now is more than one second past
				// timeToGetNewLocation; with the time at T, a call at T+500 ms returns and one at
				// T+1500 ms goes on.
				if(currentTime - timeToGetNewLocation <= 1000){
					return;
				}	
			}
			
			// The wake lock is taken before the flag is set; every exit path clears the flag first
			// so that unlock can release it.
			lock();
			isGettingNewLocation = true;
			newLocationStartMillis = currentTime;
			handler.removeCallbacks(getLocationTimeoutRunnable);
			// Replaces any pending timeout so only one is armed per lookup.
			handler.postDelayed(getLocationTimeoutRunnable, SINGLE_LOCATION_LOOKUP_TIMEOUT);
	
			boolean isGettingLocationWithNetwork = false;
			boolean isGettingLocationWithGPS = false;
	
			if(isProviderUseable(LocationManager.NETWORK_PROVIDER)){
				log("Getting new location with network...");
				isGettingLocationWithNetwork = true;
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationUpdateListener);
			}
	
			boolean isProvderUseable = isProviderUseable(LocationManager.GPS_PROVIDER);
			//GPS is skipped only when network is in use, the device is on battery and the battery level is low
			boolean skipGPS = isGettingLocationWithNetwork && isOnBattery() && !(batteryLevel > MIN_BATTERY_FOR_GPS);
			if(isProvderUseable && !skipGPS){
				log("Getting new location with gps...");
				isGettingLocationWithGPS = true;
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationUpdateListener);
			}
	
			// No provider was requested, so the wake lock and timeout just set up are torn down
			// again.
			if(!isGettingLocationWithNetwork && !isGettingLocationWithGPS){
				agent.onNeededServiceDisabled(ContextType.LOCATION);
				log("Cancelled getting a new location");
				cancelGetNewLocation();
			}
		}else{
			agent.onNeededServiceDisabled(ContextType.LOCATION);
		}
	}

	private void cancelGetNewLocation(){
		if(handler != null && getLocationTimeoutRunnable != null)
			handler.removeCallbacks(getLocationTimeoutRunnable);
		if(locationManager != null)
			locationManager.removeUpdates(locationUpdateListener);
		isGettingNewLocation = false;
		unlock();
	}

	private Runnable getLocationTimeoutRunnable = new Runnable() {
		// Runs 120 s after a lookup starts or after the last rejected fix. The flag is cleared
		// before notifying so the next lookup is not blocked.
		public void run() {
			log("Getting location timeout, checking again in " + MONITORING_LOCATION_DELAY_SLOW);
			cancelGetNewLocation();
			
			if(areNeededServicesAvailable())
				agent.sendNotification("Chameleon can't find your location", "You might be out of range of GPS and/or Wi-Fi", null , TAG, NOTIFICATION_LOCATION_TIMEOUT);
			
			// Pushes the throttle 10 minutes out, so only forced calls look again before then.
			timeToGetNewLocation = SystemClock.elapsedRealtime() + MONITORING_LOCATION_DELAY_SLOW;
		}
	};

	protected LocationListener locationUpdateListener = new LocationListener() {
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			log("Location update onStatusChanged: " + provider + " -> " + status);
		}
		
		public void onProviderEnabled(String provider) {
			log("Location update onProviderEnabled: " + provider);
		}
		
		public void onProviderDisabled(String provider) {
			log("Location update onProviderDisabled: " + provider);
			// Any provider turning off aborts the whole lookup, even if the other provider was
			// still requested.
			cancelGetNewLocation();
		}
		
		// The fix is wrapped without a Wi-Fi tag; saveWifiToLocation adds one only for accepted
		// active fixes.
		public void onLocationChanged(Location stockLocation) {
			ContextualLocation location = new ContextualLocation(stockLocation);
			
			// Update in case we got a bad GPS time
			updateGPSTime(location);
			
			if(currentMonitoringMode == MonitoringMode.PASSIVE || !enabled) {
				log("Got passive " + location.getLatitude() + ", " + location.getLongitude() + " from " + location.getProvider());
				addLocation(location);
				return; // passive or disabled: only store the location
			}
			
			// Rejected fixes keep the request open and restart the 120 s timeout, so a steady run
			// of poor fixes keeps the lookup alive.
			if(isLocationGoodEnoughToUse(location)){
				log("Got " + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getAccuracy() + "m, from " + location.getProvider() + ", took " + (SystemClock.elapsedRealtime() - newLocationStartMillis)/1000 + "s");
				agent.cancelNotification(TAG, NOTIFICATION_LOCATION_TIMEOUT);
				locationManager.removeUpdates(locationUpdateListener);
				agent.onNeededServiceEnabled(ContextType.LOCATION);
				handler.removeCallbacks(getLocationTimeoutRunnable);
				
				saveWifiToLocation(location);
				
				// The context test must run before addLocation, or the new fix would be compared
				// with itself; getNewLocation(true) inside it returns at once because the flag is
				// still set.
				if(isLocationANewContext(location)) {				
					addLocation(location);
					dispatchContextHasChangedEvent(ContextType.LOCATION);
				} else {
					addLocation(location);
				}
				
				// The flag is cleared before scheduling and unlocking, since unlock releases the
				// wake lock only when no lookup is running.
				isGettingNewLocation = false;
				updateMonitoringLoop();				
				unlock();
			} else {
				log("Did not get good enough location from " + location.getProvider());
				handler.removeCallbacks(getLocationTimeoutRunnable);
				handler.postDelayed(getLocationTimeoutRunnable, SINGLE_LOCATION_LOOKUP_TIMEOUT);
			}
		}
	};
	
	private GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
		
		public void onNmeaReceived(long timestamp, String nmea) {
			// Return value is ignored; the parser only updates nmeaTime.
			parse(nmea);
		}
	};
	
	private void addLocation(ContextualLocation location){
		//Store for fallback if location scanner dies and for accuracy comparison
		previousLocation = location;
		
		if(previousLocations != null)
		{
			int index = 0;
			boolean added = false;
			int localSize = previousLocations.size();
			
			// Inserts before the first older entry to keep newest-first order; for times 100, 80,
			// 60 a fix at 70 lands at index 2. An equal timestamp is treated as a duplicate and
			// dropped.
			for(;index<localSize;index++)
			{
				ContextualLocation locationToCompare = previousLocations.get(index);
				if(location.getTime() > locationToCompare.getTime()){
					previousLocations.add(index, location);
					added = true;
					break;
				} else if(location.getTime() == locationToCompare.getTime()){
					added = true;
					break;
				}
			}
			
			// A fix older than everything stored is appended only while under an hour old.
			if(!added && (System.currentTimeMillis() - location.getTime() < VALID_PREVIOUS_LOCATION_AGE)){
				previousLocations.add(location);
			}
		}
	
		cleanLocations();
	}
	
	private boolean isLocationGoodEnoughToUse(ContextualLocation location){
		return location != null && isLocationRecentEnough(location) && isLocationAccurateEnough(location);
	}
	
	private boolean isLocationRecentEnough(ContextualLocation location){
		if(location != null)
		{
			long age = (System.currentTimeMillis() - location.getTime());
			if(age <= VALID_CURRENT_LOCATION_AGE) {
				return true;
			} else {
				log("Location " + location.getLatitude() + ", " + location.getLongitude() + " is too old at " + age / 1000 + "s");
			}
		}
		
		return false;
	}
	
	private boolean isLocationAccurateEnough(ContextualLocation location){
		if(location != null) {
			// A fix with no accuracy value passes; one reporting 100 m or more fails.
			if(location.hasAccuracy() && location.getAccuracy() >= VALID_CURRENT_LOCATION_ACCURACY_M) {
				log("Location " + location.getLatitude() + ", " + location.getLongitude() + " is too incacurate at " + location.getAccuracy() + "m");
			} else {
				return true;
			}
		}
		return false;
	}
	
	private boolean isLocationANewContext(ContextualLocation newDetectedLocation){
		ContextualLocation bestLocation = getBestAvailableLocation();
		// With no best location every fix is new; otherwise the fix must be newer and more than
		// 100 m away.
		return bestLocation == null || (newDetectedLocation.getTime() > bestLocation.getTime() && newDetectedLocation.distanceTo(bestLocation) > NEW_CONTEXT_DISTANCE_M);
	}
	
	private void cleanLocations(){
		if(previousLocations != null)
		{
			int localSize = previousLocations.size();
	
			long currentTime = System.currentTimeMillis();
			
			// Walks backwards so removing an entry does not shift the ones still to be visited.
			int index = localSize-1;
			for(;index>=0;index--){
				ContextualLocation location = previousLocations.get(index);
				long age = currentTime - location.getTime();
				if(age > VALID_PREVIOUS_LOCATION_AGE){
					previousLocations.remove(index);
				}
			}
			
			if(previousLocations.size() > MAX_PREVIOUS_LOCATIONS)
			{
				index = previousLocations.size();
				// Drops from the tail, the oldest entries; with 53 stored, indices 52, 51 and 50
				// go and 50 remain.
				for(;index>MAX_PREVIOUS_LOCATIONS;index--)
				{
					previousLocations.remove(index-1);
				}
			}
		}
	}
	
	private void updateMonitoringLoop(){
		// Passive mode never schedules checks; enableMonitor replaces it with NEW before active
		// lookups.
		if(!enabled || currentMonitoringMode == MonitoringMode.PASSIVE) return;
		MonitoringMode nextMonitoringMode = MonitoringMode.NONE;
		
		boolean isMoving = isStillMoving();
		
		if(isMoving) {			
			if(currentMonitoringMode == MonitoringMode.SLOW){
				log("Monitor more quickly due to detection of movement");
			}
			nextMonitoringMode = MonitoringMode.FAST;
		}else {			
			if(currentMonitoringMode == MonitoringMode.FAST){
				log("Monitor more slowly due to lack of movement");
			}
			nextMonitoringMode = MonitoringMode.SLOW;
			// The counter grows only on consecutive SLOW results; any other previous mode,
			// including DELAYED, resets it to zero.
			if(currentMonitoringMode == MonitoringMode.SLOW){
				slowMonitoringCount++;
			}else{
				slowMonitoringCount = 0;
			}
		}
		Location bestAvailableLocation = getBestAvailableLocation();
		Location closestContextualLocation = getClosestContextualLocation();
		float distanceToClosestContextualLocation = Float.MAX_VALUE;
		
		// closestContextualLocation is null when there are no location rules or no best location,
		// which leaves FAST or SLOW in place.
		if(closestContextualLocation != null) {
			distanceToClosestContextualLocation = bestAvailableLocation.distanceTo(closestContextualLocation);
			//When far enough from our closest context, the next check can be delayed
			if(distanceToClosestContextualLocation > MIN_DISTANCE_FOR_DELAYED_CHECK_M){
				nextMonitoringMode = MonitoringMode.DELAYED;
			}
		}
		
		switch(nextMonitoringMode)
		{
			case FAST:
				timeToGetNewLocation = SystemClock.elapsedRealtime() + MONITORING_LOCATION_DELAY_FAST;
				break;
			case SLOW:
				// Counts 0 to 5 give six 10-minute delays; from the seventh consecutive slow check
				// on, the delay is 30 minutes.
				if(slowMonitoringCount < MAX_SLOW_CHECKS_BEFORE_IDLE){
					timeToGetNewLocation = SystemClock.elapsedRealtime() + MONITORING_LOCATION_DELAY_SLOW;
				}else{
					timeToGetNewLocation = SystemClock.elapsedRealtime() + MONITORING_LOCATION_DELAY_MAX;
				}
				break;
			case DELAYED:
				// Distance past the provider's range divided by about 13.9 m/s; once that excess
				// passes 25 000 m, the 1800 s cap applies.
				float secondsUntilWeCouldBeAtClosestContextLocation = (distanceToClosestContextualLocation - LocationContextProvider.MAX_LOCATION_RANGE_M) / ASSUMED_TRAVEL_SPEED_M_PER_S;
				long millisDelayUntilContextCheck = (long)(secondsUntilWeCouldBeAtClosestContextLocation * 1000);
				millisDelayUntilContextCheck = Math.min(MONITORING_LOCATION_DELAY_MAX, millisDelayUntilContextCheck);
				timeToGetNewLocation = SystemClock.elapsedRealtime() + millisDelayUntilContextCheck;
				break;
			default:
				break;
		}

		// Converts the elapsedRealtime delay into a wall-clock time, used only for the log line.
		long millisecondsTillNextCheck = timeToGetNewLocation - SystemClock.elapsedRealtime();
		Date nextCheckDate = new Date(System.currentTimeMillis() + millisecondsTillNextCheck);
		String nextCheckTime = nextCheckDate.getHours() + ":" + (nextCheckDate.getMinutes() < 10 ? "0" + nextCheckDate.getMinutes() : nextCheckDate.getMinutes()) + ":" + (nextCheckDate.getSeconds() < 10 ? "0" + nextCheckDate.getSeconds() : nextCheckDate.getSeconds());
		log("doing next check at: " + nextCheckTime);
		
		currentMonitoringMode = nextMonitoringMode;
		
		String modeString = "";
		switch(currentMonitoringMode)
		{
			case FAST:
				modeString = "Fast";
				break;
			case SLOW:
				modeString = "Slow";
				break;
			case DELAYED:
				modeString = "Delayed";
				break;
			case NONE:
				modeString = "None";
				break;
			default:
				break;
		}
		
		log("Current MonitoringMode is: " + modeString);

	}

	private void startPassiveMonitoring(){
		currentMonitoringMode = MonitoringMode.PASSIVE;
		// Passive updates land in onLocationChanged, which only stores them while this mode is
		// set.
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationUpdateListener);
	}
	
	private boolean isStillMoving(){
		cleanLocations();
		boolean stillMoving = false;
		
		// With two or more fixes, movement counts only after the history spans over 10 minutes;
		// until then the device is treated as moving.
		if(previousLocations.size() > 1){
			long currentMillis = System.currentTimeMillis();
			ContextualLocation mostRecentLocation = getMostRecentLocation();
			ContextualLocation leastRecentLocation = getLeastRecentLocation();
			
			//First check if our oldest location is older than our 'still' threshold (10 minutes)
			if(currentMillis - leastRecentLocation.getTime() > STOP_FAST_MONITORING_DURATION)
			{
				int numberOfLocationsChecked = 0;
				//Check all points since the last 'still' threshold so we can verify movement
				for (ContextualLocation location : previousLocations) {
					long age = currentMillis - location.getTime();
					float distanceToMostRecent = mostRecentLocation.distanceTo(location);
					if(age < STOP_FAST_MONITORING_DURATION) {
						numberOfLocationsChecked++;
						if(distanceToMostRecent > STOPPED_MOVING_DISTANCE_M){
							stillMoving = true;
							break;
						}
					}
				}
				if(numberOfLocationsChecked == 0) stillMoving = true; //If there were no other locations withing our threshold, return true as its assumed movement is still occuring
			}else{
				stillMoving = true; //default to true because we haven't been here/stopped here for long enough to asssume we are now stationary
			}
		}else if(previousLocations.size() == 1 && previousLocation != null && !MapUtils.doLocationsMatch(previousLocations.get(0), previousLocation)){
			if(previousLocation.distanceTo(previousLocations.get(0)) > STOPPED_MOVING_DISTANCE_M)
				stillMoving = true;
		}else{
			stillMoving = true; //default to true because we don't have enough locations to verify stillness
		}
		
		return stillMoving;
	}
	
	/**
	 * Index 0 is the newest because addLocation keeps the list sorted newest first.
	 */
	private ContextualLocation getMostRecentLocation() {
		ContextualLocation location = null;
		if(previousLocations.size() > 0)
			location = previousLocations.get(0);
		return location;
	}
	
	private ContextualLocation getLeastRecentLocation() {
		ContextualLocation location = null;
		if(previousLocations.size() > 0)
			location = previousLocations.get(previousLocations.size()-1);
		return location;
	}
	
	private ContextualLocation getClosestContextualLocation(){
		ContextualLocation closestLocation = null;
		float closestDistance = Float.MAX_VALUE;
		// Calling getBestAvailableLocation here may also start a forced lookup when the fix is
		// stale.
		ContextualLocation currentLocation = getBestAvailableLocation();
		
		ArrayList<ContextRule> locationContextRules = agent.getRulesByType(ContextType.LOCATION);
		
		if(currentLocation != null){
			for(ContextRule rule : locationContextRules) {
				float lat = rule.getFloat("ruleLocationLatitude");
				float lng = rule.getFloat("ruleLocationLongitude");
				
				//Out-of-range values are stored in microdegrees
				if(lat < -90 || lat > 90){
					// A stored 51500000 becomes 51.5.
					lat = lat / 1E6f;
				}
				if(lng < -180 || lng > 180){
					lng = lng / 1E6f;
				}
				
				// Only latitude and longitude are set; the object is used just for distanceTo.
				ContextualLocation contextLocation = new ContextualLocation("null");
				contextLocation.setLatitude(lat);
				contextLocation.setLongitude(lng);
				float currentDistance = currentLocation.distanceTo(contextLocation);
				if(currentDistance < closestDistance) {
					closestLocation = contextLocation;
					closestDistance = currentDistance;
				}
			}
		}
		return closestLocation;
	}
	
	private boolean isProviderUseable(String provider){
		if(!locationManager.isProviderEnabled(provider)) return false;
		
		// Network location is usable only with a connected active network.
		if(provider.equals(LocationManager.NETWORK_PROVIDER)){
			ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			if(manager != null){
				NetworkInfo info = manager.getActiveNetworkInfo();
				if(info != null){
					return info.isConnected();
				}
			}
			return false;
		}else if(provider.equals(LocationManager.PASSIVE_PROVIDER)){
			return false;
		}
		
		// Any other enabled provider, such as GPS, counts as usable.
		return true;
	}
	
	@SuppressWarnings("unused")
	private String getLocationProviderToUse(){
		Criteria locationCriteria = new Criteria();
		
		if(accuracy >= 0.75f){
			locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		}else{
			locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		}
		
		if(batteryLevel >= 0.75f || !isOnBattery()) {
			locationCriteria.setPowerRequirement(Criteria.POWER_HIGH);
		}else if(batteryLevel >= 0.25f && batteryLevel < 0.75f){
			locationCriteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		}else{
			locationCriteria.setPowerRequirement(Criteria.POWER_LOW);
		}
		
		String providerToUse = locationManager.getBestProvider(locationCriteria, true);
		
		return providerToUse;
	}
	
	protected void lock() {
		log("locking...");
		try {
			// Exceptions from acquire are logged and swallowed, so the lookup goes ahead without
			// the lock.
			wakeLock.acquire();
			log("locked");
		} catch (Exception e) {
			log(e.getMessage());
			e.printStackTrace();
		}
	}

	protected void unlock() {
		log("unlocking...");
		if(!isGettingNewLocation && wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			log("unlocked");
		}
	}
	
	protected boolean isLocked(){
		return  wakeLock != null && wakeLock.isHeld();
	}
	
	private void saveWifiToLocation(ContextualLocation contextualLocation){
		
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo currentWifiNetwork = wifiManager.getConnectionInfo();
		
		// The tag is what getNewLocation later matches by BSSID to reuse this fix.
		if(currentWifiNetwork != null 
				&& currentWifiNetwork.getBSSID() != null){
			WifiContextMonitor.WifiNetworkInfo netInfo = new WifiContextMonitor.WifiNetworkInfo();
			netInfo.bssid = currentWifiNetwork.getBSSID();
			netInfo.ssid = currentWifiNetwork.getSSID();
			netInfo.macAddress = currentWifiNetwork.getMacAddress();
			contextualLocation.wifiNetwork = netInfo;
		}
	}
	
	private void updateGPSTime(Location location){
		if(location != null && location.getProvider().equals(LocationManager.GPS_PROVIDER)){
			final long HOUR_MILLIS = (1000*60)*60;
			final long DAY_MILLIS = HOUR_MILLIS*24;
			long later = System.currentTimeMillis() + HOUR_MILLIS;
			long locationTime = location.getTime();
			// Only GPS fixes more than an hour ahead of the system clock are changed. The first
			// one is moved back a day and nmeaTime becomes now; later ones take nmeaTime.
			if(locationTime > later){
				if(nmeaTime == 0){
					// A fix stamped 10:00 the next day with the system clock at 10:00 becomes
					// 10:00 today.
					location.setTime(locationTime-DAY_MILLIS);
					Date oldTime = new Date(locationTime);
					Date newTime = new Date(location.getTime());
					log("Updated GPS time from: " + oldTime.toLocaleString() + ", to: " + newTime.toLocaleString());
					nmeaTime = System.currentTimeMillis();
				}else{
					location.setTime(nmeaTime);
					Date oldTime = new Date(locationTime);
					Date newTime = new Date(nmeaTime);
					log("Updated GPS time from: " + oldTime.toLocaleString() + ", to: " + newTime.toLocaleString());
				}
			}
		}
	}
	
	//NMEA Parsing code
	private boolean parse(String strNMEA){
		boolean bStatus = false;
		
		try
	    {
	        // A $GPRMC sentence is the only kind handled; any parse error returns false.
	        String[] sArrNMEA = strNMEA.split(",");
	        if(sArrNMEA[0].equals("$GPRMC")) {
	        	bStatus = ParseGPRMC(sArrNMEA);
	        }else{
	            //Invalid string type
	            bStatus = false;
	        }
	    }
	    catch(Exception e)
	    {
	        //Exception occured during parsing of NMEA String
	        bStatus = false;
	    }   
		
		return bStatus;
	}
	private boolean ParseGPRMC(String[] sArrNMEA)
    {
        boolean bStatus = false;
        
        try
        {
            // Field 1 holds hhmmss with optional fraction and field 9 holds ddmmyy, so at least
            // ten fields are required.
            if(sArrNMEA.length > 9){
                int Hr = 0, Mins = 0, Secs = 0, Day = 0, Month = 0, Year = 0;
                
                    if (!sArrNMEA[1].equals(""))
                    {
                        //Current time of fix
                        Hr = Integer.parseInt(sArrNMEA[1].substring(0, 2));
                        Mins = Integer.parseInt(sArrNMEA[1].substring(2, 4));
                        // With a fraction, only the two seconds digits are read: "123519.00" gives
                        // 12:35:19.
                        if(sArrNMEA[1].length() > 6){
                        	Secs = Integer.parseInt(sArrNMEA[1].substring(4, 6));
                        }else{
                        	Secs = Integer.parseInt(sArrNMEA[1].substring(4));
                        }
                    }
                    if (!sArrNMEA[9].equals(""))
                    {
                        Day = Integer.parseInt(sArrNMEA[9].substring(0, 2));
                        Month = Integer.parseInt(sArrNMEA[9].substring(2, 4));
                        // Calendar months start at zero; the two-digit year has 2000 added.
                        if(Month > 0){
                            Month = Month -1;
                        }
                        Year = Integer.parseInt(sArrNMEA[9].substring(4));
                        Year = 2000+Year;
                        
                        // nmeaTime changes only when both time and date fields are present;
                        // Calendar.set leaves milliseconds as taken from the current clock.
                        if(!sArrNMEA[1].equals("")){
                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            cal.set(Year, Month, Day, Hr, Mins, Secs);
                            nmeaTime = cal.getTimeInMillis();
                        }
                    }
                
                bStatus = true;
            }
        }
        catch(Exception e)
        {
            bStatus = false;
        }
        return bStatus;
    }
	
}
