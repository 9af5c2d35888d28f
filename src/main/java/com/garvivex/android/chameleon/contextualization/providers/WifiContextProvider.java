package com.garvivex.android.chameleon.contextualization.providers;

import com.garvivex.android.chameleon.contextualization.ContextAgent;
import com.garvivex.android.chameleon.contextualization.ContextType;
import com.garvivex.android.chameleon.contextualization.ContextRule;
import com.garvivex.android.chameleon.contextualization.ContextRuleScore;
import com.garvivex.android.chameleon.contextualization.interfaces.IContextMonitor;
import com.garvivex.android.chameleon.contextualization.monitors.WifiContextMonitor;

import java.util.ArrayList;

/**
 * This class provides a score to compare a rule with the available
 * Wifi networks.
 */
public class WifiContextProvider extends BaseContextProvider {
	
	/**
	 * This key is used to set the rule's wifi access point's BSSID (MAC address). This is the most reliable.
	 */
	public static final String RULE_WIFI_BSSID = "ruleWifiBssid";
	
	/**
	 * This key is used to set the rule's wifi access point's Mac Address (MAC address).
	 */
	public static final String RULE_WIFI_MAC_ADDRESS = "ruleWifiMacAddress";
	
	/**
	 * This key is used to set the rule's wifi access point's SSID (Network name). Be carefull: SSIDs can be the same on multiple AP.
	 * For maximal accuracy use {@link #RULE_WIFI_BSSID}
	 */
	public static final String RULE_WIFI_SSID = "ruleWifiSsid";

	/**
	 * This key is used to rather set a part of Network name (case insensitive). It's only checked when none of the other RULE_WIFI_* keys of the rule matched
	 */
	public static final String RULE_WIFI_SSID_CONTAINS = "ruleWifiSsidContains";
	
	/**
	 * Per-network scores: a connected network beats an available one, which beats a matched
	 * network that is neither.
	 */
	public static final float WIFI_CONNECTED_SCORE	= 1.0f;
	public static final float WIFI_AVAILABLE_SCORE	= 0.75f;
	public static final float WIFI_DEFAULT_SCORE		= 0.5f;
	
	/**
	 * Class constructor
	 * @param agent	Owner agent
	 */
	public WifiContextProvider(ContextAgent agent) {
		super(agent);
		
		this.init();
	}
	
	/**
	 * See {@link BaseContextProvider#enableProvider()}
	 */
	@Override
	protected void enableProvider(){
		// If needed services are missing, the agent is notified with this provider's type and the
		// disable hook runs.
		super.enableProvider();
		if (!this.areNeededServicesAvailable()){
			this.agent.onNeededServiceDisabled(ContextType.WIFI);
			this.disableProvider();
		}
	}
	
	/**
	 * See {@link IContextProvider#getContextualScore(ArrayList)}
	 */
	public ContextRuleScore getContextualScore(ArrayList<ContextRule> rules){
		// The score is the best over all networks: 1, 0.75 or 0.5 for a matched network, and 0
		// when none match. It is left unset when there is no enabled monitor or no network list.
		ContextRuleScore contextScore = new ContextRuleScore();
		contextScore.type = this.type;
		
		WifiContextMonitor wifiMonitor = null;
		for (IContextMonitor monitor : this.agent.getMonitorForType(ContextType.WIFI)){
			if (monitor instanceof WifiContextMonitor){
				wifiMonitor = (WifiContextMonitor)monitor;
				break;
			}
		}
		if (wifiMonitor != null && wifiMonitor.isWifiEnabled()){
			float maxScore = 0;
			ArrayList<WifiContextMonitor.WifiNetworkInfo> wifiNetworks = wifiMonitor.getBestWifiNetworks();
			if (wifiNetworks != null){
				for (WifiContextMonitor.WifiNetworkInfo wifiNetwork : wifiNetworks){
					// Reset for each network, so each one scores only on its own state.
					float wifiScore = 0;
					boolean matchingRuleFound = false;
					// Stop at the first rule matching this network
					for (ContextRule rule : rules){
						String bssid, ssid, macAddress;
						// Keys are tried in the order BSSID, SSID, MAC address. Comparisons ignore
						// case, and empty rule values never match.
						if (rule.containsKey(RULE_WIFI_BSSID) && !"".equals(bssid = rule.getString(RULE_WIFI_BSSID))
								&& wifiNetwork.bssid != null && wifiNetwork.bssid.equalsIgnoreCase(bssid)){
							matchingRuleFound = true;
						} else if (rule.containsKey(RULE_WIFI_SSID) && !"".equals(ssid = rule.getString(RULE_WIFI_SSID))
								&& wifiNetwork.ssid != null && wifiNetwork.ssid.replace("\"", "").equalsIgnoreCase(ssid)){
							matchingRuleFound = true;
						} else if (rule.containsKey(RULE_WIFI_MAC_ADDRESS) && !"".equals(macAddress = rule.getString(RULE_WIFI_MAC_ADDRESS))
								&& wifiNetwork.macAddress != null && wifiNetwork.macAddress.equalsIgnoreCase(macAddress)){
							matchingRuleFound = true;
						} else if (rule.containsKey(RULE_WIFI_SSID_CONTAINS)){
							String compare = rule.getString(RULE_WIFI_SSID_CONTAINS);
							if (!"".equals(compare) && wifiNetwork.ssid != null && wifiNetwork.ssid.toLowerCase().indexOf(compare.toLowerCase()) != -1){
								matchingRuleFound = true;
							}
						}
						if (matchingRuleFound){
							break;
						}
					}
					if (matchingRuleFound){
						if (wifiNetwork.connected){
							wifiScore = Math.max(wifiScore, WIFI_CONNECTED_SCORE);
						} else if (wifiNetwork.available){
							wifiScore = Math.max(wifiScore, WIFI_AVAILABLE_SCORE);
						} else {
							wifiScore = Math.max(wifiScore, WIFI_DEFAULT_SCORE);
						}
						maxScore = Math.max(wifiScore, maxScore);
					}
					// 1 is the maximum, so the remaining networks are skipped.
					if (maxScore == WIFI_CONNECTED_SCORE){
						break;
					}
				}
				contextScore.score = maxScore;
			}
		}
		this.log("Score: " + contextScore.score);
		return contextScore;
	}
	
	public ArrayList<String> getRulesKeyList(){
		ArrayList<String> ruleKeys = new ArrayList<String>();
		ruleKeys.add(RULE_WIFI_BSSID);
		ruleKeys.add(RULE_WIFI_MAC_ADDRESS);
		ruleKeys.add(RULE_WIFI_SSID);
		ruleKeys.add(RULE_WIFI_SSID_CONTAINS);
		return ruleKeys;
	}
	
	/**
	 * Initializes the class
	 */
	private void init() {
		this.type = 4;
	}
}
