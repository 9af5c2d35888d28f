/*
 * Tracks nearby Wi-Fi networks for a context agent and reports connection and scan events to it.
 * Enabling the monitor registers two broadcast receivers and starts a forced scan; alarm scans run
 * only once about ten minutes have passed since the last results. Each scan holds a partial wake
 * lock and a scan-only Wi-Fi lock until results arrive, the one-minute timeout fires, or the
 * monitor is disabled, and isScanningWifiNetworks allows one scan at a time. The results receiver
 * rebuilds the saved list with the connected network first, and getBestWifiNetworks reads that
 * list.
 */
package com.garvivex.android.chameleon.contextualization.monitors;

import android.content.BroadcastReceiver;
import com.garvivex.android.chameleon.contextualization.ContextType;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.garvivex.android.chameleon.contextualization.ContextAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiContextMonitor extends BaseContextMonitor {

	// time ranges are in ms
	private static final long MIN_TIME_BETWEEN_SCANS = 1000 * 60 * 10;
	/**
	 * 60000 ms. If no results broadcast arrives in this time, the timeout runnable clears the scan
	 * flag and releases both locks.
	 */
	private static final long MANUAL_SCAN_TIMEOUT = 1000 * 60;
	private static final String TAG_WIFI_LOCK = "wifiContextWifiLock";
	private static final String TAG_WAKE_LOCK = "wifiContextWakeLock";
	
	private WifiManager wifiManager = null;
	private PowerManager powerManager = null;
	private WifiManager.WifiLock wifiLock = null;	
	private PowerManager.WakeLock wakeLock = null;
	private Handler handler = null;
	/**
	 * Set at construction, so the first alarm scan waits nearly the full interval; only forced
	 * scans (enable, update) run earlier.
	 */
	private long previousScanResultsTime = SystemClock.elapsedRealtime();
	/**
	 * Written on each CONNECTED broadcast that has a BSSID and never cleared, so after a
	 * disconnect it still holds the last connected network.
	 */
	private WifiNetworkInfo previouslyConnectedWifiNetwork;
	private boolean isScanningWifiNetworks = false;
	/**
	 * Replaced as a whole by saveCurrentNetworks. getBestWifiNetworks returns this same object, so
	 * a caller keeps the older list after the next save.
	 */
	private ArrayList<WifiNetworkInfo> previousWifiNetworks;
	
	public WifiContextMonitor(ContextAgent agent) {
		super(agent);
		init();
	}
	
	@Override
	public void onAlarm() {
		log("onAlarm()");
		performManualWifiScan();
	}
	
	@Override
	public void update() {
		log("update");
		performManualWifiScan(true);
	}
	
	@Override
	public boolean areNeededServicesAvailable() {
		
		boolean wifiAvailable = false;
		if( wifiManager != null ) {
			int wifiState = wifiManager.getWifiState();
			
			if( wifiState != WifiManager.WIFI_STATE_DISABLED && wifiState != WifiManager.WIFI_STATE_DISABLING ) {
				wifiAvailable = true;
			}
		}
		
		return wifiAvailable;
	}
	
	@Override
	public boolean ableToAdviseContextChangeForType(int type) {
	
		boolean adviseable = false;
		
		if( (type & 2) > 0 ) {
			WifiInfo wifiConnectionInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
			
			if( wifiConnectionInfo != null ) {
				String connectionBSSID = wifiConnectionInfo.getBSSID();
				
				if( connectionBSSID != null && connectionBSSID.length() > 0 ) {
					adviseable = true;					
				}				
			}			
		}
		
		return adviseable;
	}
	
	@Override 
	protected void enableMonitor() { 
		
		super.enableMonitor();
		
		// When Wi-Fi is off, the agent is told and the monitor disables itself at once. Otherwise
		// the receivers are registered before the forced scan, so the scan's results broadcast is
		// not missed.
		if( !areNeededServicesAvailable() ) {
			agent.onNeededServiceDisabled(ContextType.WIFI);
			disableMonitor();
		} else {
			registerReceiver(wifiConnectionReceiver,new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			registerReceiver(wifiScanResultsReceiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			performManualWifiScan(true);						
		}
				
	}
	
	@Override 
	protected void disableMonitor() { 
		// Also cancels a pending timeout and releases the locks, so a scan still in flight leaves
		// no lock held.
		unregisterReceiver(wifiConnectionReceiver);
		unregisterReceiver(wifiScanResultsReceiver);
		if( handler != null )
			handler.removeCallbacks(manualScanTimeoutRunnable);		
		isScanningWifiNetworks = false;
		
		unlock();				
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// Afterwards wifiManager is null, so getBestWifiNetworks returns a new empty list instead
		// of touching the nulled saved list.
		disableMonitor();
		previousWifiNetworks.clear();
		previousWifiNetworks = null;
		handler = null;
		wifiManager = null;
		powerManager = null;
		wifiLock = null;
		wakeLock = null;
	}
	
	/**
	 * Returns the saved list itself and may change it. When nothing is saved and a BSSID is
	 * connected, it adds one entry built from the connection info. When networks are saved, none
	 * is connected and Wi-Fi is on, it marks the entry matching the last connected network as
	 * connected.
	 */
	public ArrayList<WifiNetworkInfo> getBestWifiNetworks() {
		ArrayList<WifiNetworkInfo> bestNetworks;
		
		if( wifiManager == null ) {
			bestNetworks = new ArrayList<WifiNetworkInfo>();
		} else {
			
			/*
			 * Get currently connected network
			 */
			String connectedNetworkBSSID;			
			WifiInfo wifiConnectionInfo = wifiManager.getConnectionInfo();
			if( wifiConnectionInfo != null )
				connectedNetworkBSSID = wifiConnectionInfo.getBSSID();
			else
				connectedNetworkBSSID = null;						
			
			/*
			 * Nothing saved yet: fall back to the connected network
			 */
			if( previousWifiNetworks.size() == 0 ) {
				if( connectedNetworkBSSID != null ) {				
					/* Create fake network for connected */
					WifiNetworkInfo currentNetworkInfo = new WifiNetworkInfo();
					currentNetworkInfo.bssid = wifiConnectionInfo.getBSSID();
					currentNetworkInfo.ssid = wifiConnectionInfo.getSSID();
					currentNetworkInfo.macAddress = wifiConnectionInfo.getMacAddress();
					currentNetworkInfo.available = true;
					currentNetworkInfo.connected = true;
					previousWifiNetworks.add(currentNetworkInfo);
				}
			} else if( connectedNetworkBSSID == null && wifiManager.isWifiEnabled() ) {
				
				String previouslyConnectedBSSID;
				if( previouslyConnectedWifiNetwork == null )
					previouslyConnectedBSSID = null;
				else
					previouslyConnectedBSSID = previouslyConnectedWifiNetwork.bssid;
				
				/*
				 * Check to see if saved networks match with previously connected
				 */
				if( previouslyConnectedBSSID != null ) {
					
					Iterator<WifiNetworkInfo> nwIterator = previousWifiNetworks.iterator();
					
					while( nwIterator.hasNext() ) {
						WifiNetworkInfo currentSavedNetworkInfo = nwIterator.next();
						// The match here is exact and case-sensitive, while saveCurrentNetworks
						// matches BSSIDs ignoring case.
						if( currentSavedNetworkInfo.bssid.equals(previouslyConnectedBSSID) ) {
							currentSavedNetworkInfo.connected = true;
							break;
						}
					}
					
				}				
			}
			
			bestNetworks = previousWifiNetworks;
		}		
		
		return bestNetworks;
	}
	
	
	public boolean isWifiEnabled() {
		// Returns false after destroy, because the manager has been nulled.
		return wifiManager == null ? false : wifiManager.isWifiEnabled();
	}
	
	private void init() {
		// Both locks are created once here and reused for every scan. new Handler() binds to the
		// looper of the constructing thread, so the timeout runs on that thread.
		type = 6;
		previousWifiNetworks = new ArrayList<WifiNetworkInfo>();
		handler = new Handler();
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, TAG_WIFI_LOCK);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK);		
	}	
	
	private void performManualWifiScan() {
		performManualWifiScan(false);
	}
	
	private void performManualWifiScan(boolean override) {
		long currentTime = SystemClock.elapsedRealtime();
					
		// Only one scan at a time. The flag is cleared by the results receiver, by the timeout
		// runnable, by disableMonitor, or right away when startScan fails.
		if( enabled && !isScanningWifiNetworks ) {
			
			// The agent is told and no scan starts, so the flag stays clear.
			if( !areNeededServicesAvailable() ) {
				agent.onNeededServiceDisabled(ContextType.WIFI);
			} else {
				/* Don't run back to back scans */
				if( override || currentTime - previousScanResultsTime >= (MIN_TIME_BETWEEN_SCANS-1000) ) {
					// The flag is set and the locks taken before startScan, so the device stays
					// awake until results arrive. Example: last results at 0 ms; a non-forced call
					// at 599000 ms scans, one at 598999 ms does nothing.
					isScanningWifiNetworks = true;
					log("Scanning networks...");
					lock();
					boolean started = wifiManager.startScan();
					if( started ) {
						if( handler != null )
							handler.postDelayed(manualScanTimeoutRunnable, MANUAL_SCAN_TIMEOUT);						
					} else {		
						// A scan that failed to start brings no results broadcast, so the flag and
						// the locks are undone here.
						isScanningWifiNetworks = false;
						unlock();						
					}					
				}	
			}						
		}				
	}
	
	/**
	 * Builds a new list from the system's latest scan results. The entry whose BSSID matches the
	 * connection (ignoring case) goes to index 0 with the connection's MAC address; other entries
	 * keep an empty macAddress. Example: results A, B, C while connected to B give [B, A, C].
	 */
	private void saveCurrentNetworks() {		
		
		if( wifiManager != null ) {
			
			ArrayList<WifiNetworkInfo> bestNetworks = new ArrayList<WifiNetworkInfo>();
			boolean foundCurrentlyConnectedNetwork = false;
			
			WifiInfo wifiConnectionInfo = null;
			// A failure here is printed and treated as not connected.
			try {
				wifiConnectionInfo = wifiManager.getConnectionInfo();
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			String connectionBSSID;
			if( wifiConnectionInfo != null )
				connectionBSSID = wifiConnectionInfo.getBSSID();
			else
				connectionBSSID = null;						
			
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if( scanResults != null ) {
				Iterator<ScanResult> it = scanResults.iterator();
			
				while( it.hasNext() ) {
					ScanResult currentScanResult = it.next();
					
					if( currentScanResult == null )
						continue;
					
					WifiNetworkInfo currentNetworkInfo = new WifiNetworkInfo();
					currentNetworkInfo.bssid = currentScanResult.BSSID;
					currentNetworkInfo.ssid = currentScanResult.SSID;
					currentNetworkInfo.available = true;
					
					if( connectionBSSID != null && currentNetworkInfo.bssid != null && 
							connectionBSSID.equalsIgnoreCase(currentNetworkInfo.bssid) ) {		
						/* Always add the wifi network that is connected to the front of the list */ 						
						foundCurrentlyConnectedNetwork = true;
						currentNetworkInfo.macAddress = wifiConnectionInfo.getMacAddress();
						currentNetworkInfo.connected = true;
						bestNetworks.add(0,currentNetworkInfo);
					} else {					
						bestNetworks.add(currentNetworkInfo);
					}
				}	
			}
			
			// The connected BSSID was not in the results, so a synthetic entry goes in front.
			// Example: connected to D with results A, B, C gives [D, A, B, C]. With no results at
			// all, the list holds only this entry.
			if( connectionBSSID != null && !foundCurrentlyConnectedNetwork ) {
				/* Create fake network for connected */
				WifiNetworkInfo currentNetworkInfo = new WifiNetworkInfo();
				currentNetworkInfo.bssid = wifiConnectionInfo.getBSSID();
				currentNetworkInfo.ssid = wifiConnectionInfo.getSSID();
				currentNetworkInfo.macAddress = wifiConnectionInfo.getMacAddress();
				currentNetworkInfo.available = true;
				currentNetworkInfo.connected = true; 
				bestNetworks.add(0,currentNetworkInfo);
			}
			
			// Replaced even when getScanResults returned null, so the list can end up empty.
			previousWifiNetworks = bestNetworks;
			log("saved " + previousWifiNetworks.size() + " networks");
		}					
		
	}
	
	/**
	 * Reads only the system's last scan results and starts no scan. BSSIDs are compared ignoring
	 * case. Returns false when there is no manager or there are no results.
	 */
	protected boolean isNetworkAvailable(String bssid) {
		boolean available = false;
		
		if( wifiManager != null ) {		
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if( scanResults != null ) {
				Iterator<ScanResult> it = scanResults.iterator();			
				while( it.hasNext() ) {
					ScanResult currentScanResult = it.next();					
					
					if( currentScanResult == null || currentScanResult.BSSID == null )
						continue;
					
					/* If there is a scan result matching bssid, then we can safely assume it is available */ 
					if( currentScanResult.BSSID.equalsIgnoreCase(bssid) ) {
						available = true;
						break;
					}						
				}					
			} else {
				log("isNetworkAvailable(): No scan results");
			}
			log("Wifi Network " + bssid + " available: " + available);
		}
		
		return available;
	}	
	
	/**
	 * Takes the wake lock first, then the Wi-Fi lock. An exception is only logged, so the scan
	 * goes on without full locking.
	 */
	protected void lock() {	
		log("locking...");
        try {
			wakeLock.acquire();
			wifiLock.acquire();
			log("locked");
        } catch( Exception e ) {
        	log(e.getMessage());
        	e.printStackTrace();
        }		
	}
	
	protected void unlock() {		
		
        // Each lock is released only if it is non-null and held, so calls after destroy, or
        // repeated calls, do nothing.
        if( wakeLock != null && wakeLock.isHeld() )
        	wakeLock.release();
        if( wifiLock != null && wifiLock.isHeld() )
        	wifiLock.release();
        
        log("unlocked");
	}
	
	protected boolean isLocked() {
		// True if either lock is held.
		return (wakeLock != null && wakeLock.isHeld()) ||  (wifiLock != null && wifiLock.isHeld());
	}
	
	/**
	 * Posted only after startScan succeeds. It is removed by the results receiver or by
	 * disableMonitor.
	 */
	private Runnable manualScanTimeoutRunnable = new Runnable() {
		@Override
		public void run() {		
			/* timed out - unlock */
			isScanningWifiNetworks = false;
			unlock();
		}
	};
	
	final BroadcastReceiver wifiConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Every network state broadcast with info reports a WIFI context change. CONNECTED
            // also records the network and tells the agent Wi-Fi is available. DISCONNECTED
            // reports a possible LOCATION change.
            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);            
            if( info != null ) {            	
            	
            	log(info.toString());
            	
            	dispatchContextHasChangedEvent(ContextType.WIFI);							
            	
            	NetworkInfo.DetailedState state = info.getDetailedState();
            	 
            	if( state == NetworkInfo.DetailedState.CONNECTED ) {            		
            		
            		if( wifiManager != null ) {
            			WifiInfo wifiConnectionInfo = wifiManager.getConnectionInfo();
            			if( wifiConnectionInfo != null ) {
            				if( wifiConnectionInfo.getBSSID() != null ) {
	            				previouslyConnectedWifiNetwork = new WifiNetworkInfo();
	            				previouslyConnectedWifiNetwork.bssid = wifiConnectionInfo.getBSSID();
	            				previouslyConnectedWifiNetwork.ssid = wifiConnectionInfo.getSSID();
	            				previouslyConnectedWifiNetwork.macAddress = wifiConnectionInfo.getMacAddress();
	            				previouslyConnectedWifiNetwork.available = true;
	            				previouslyConnectedWifiNetwork.connected = true;
            				}
            			}
            			            			
                		// Called on every CONNECTED event while the manager exists, even when no
                		// BSSID was read.
                		agent.onNeededServiceEnabled(ContextType.WIFI);
            		}
            		
            	} else if( state == NetworkInfo.DetailedState.DISCONNECTED ) {
            		dispatchContextMightHaveChangedEvent(ContextType.LOCATION);
            	}
            } 

        }
    };
    
	/**
	 * Also fires for scans this monitor did not request. The timestamp is updated either way,
	 * which pushes back the next alarm scan.
	 */
	protected BroadcastReceiver wifiScanResultsReceiver = new BroadcastReceiver() {			
		@Override
		public void onReceive(Context c, Intent intent) {			
			if( isScanningWifiNetworks ) {
				isScanningWifiNetworks = false;
				if( handler != null && manualScanTimeoutRunnable != null )			
					handler.removeCallbacks(manualScanTimeoutRunnable);
			}
			
			previousScanResultsTime = SystemClock.elapsedRealtime();
			
			saveCurrentNetworks();
			
			dispatchContextHasChangedEvent(ContextType.WIFI);
			
			unlock();
		}
	};	
	
	/**
	 * Plain holder whose strings default to empty and whose flags default to false.
	 */
	public static class WifiNetworkInfo {
		public String bssid = "";
		public String ssid = "";
		public String macAddress = "";
		public boolean connected = false;
		public boolean available = false;
		
		@Override
		public String toString() {
			String nowString = "WifiNetwork " + ssid + ": BSSID (" + bssid + "), macAddress(" + macAddress + "), available(" + available + ")" +
			", connected(" + connected + ")";
			return nowString;
		}		
	}
}
