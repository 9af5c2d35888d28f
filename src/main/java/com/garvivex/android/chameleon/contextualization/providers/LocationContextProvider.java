package com.garvivex.android.chameleon.contextualization.providers;

import android.location.Location;
import com.garvivex.android.chameleon.contextualization.ContextType;

import com.garvivex.android.chameleon.contextualization.ContextAgent;
import com.garvivex.android.chameleon.contextualization.ContextRule;
import com.garvivex.android.chameleon.contextualization.ContextRuleScore;
import com.garvivex.android.chameleon.contextualization.interfaces.IContextMonitor;
import com.garvivex.android.chameleon.contextualization.monitors.LocationContextMonitor;
import com.garvivex.android.utils.MapUtils;

import java.util.ArrayList;

/**
 * This class provides a relative score based on distance in meters, with a maximum search range of {@link #MAX_LOCATION_RANGE_M}
 */
public class LocationContextProvider extends BaseContextProvider {
	
	/**
	 * This key is used to set the rule's desired location latitude, converted with {@link MapUtils#convertToDegrees}. Required
	 */
	public static final String RULE_LOCATION_LATITUDE		= "ruleLocationLatitude";
	
	/**
	 * This key is used to set the rule's desired location longitude, converted with {@link MapUtils#convertToDegrees}. Required
	 */
	public static final String RULE_LOCATION_LONGITUDE		= "ruleLocationLongitude";
	
	/**
	 * This key is used to set the rule's radius in meters. The radius gives the range in which to evaluate the provided location.
	 */
	public static final String RULE_LOCATION_RADIUS_M		= "ruleLocationRadius";
	
	/**
	 * Maximum range in meters. This will be added to the radius specified in the rule.
	 */
	public static float MAX_LOCATION_RANGE_M	= 5000;
	
	public LocationContextProvider(ContextAgent agent) {
		super(agent);
		
		this.init();
	}

	/**
	 * Returns the best score over all rules, from 0 to 1. If there is no location monitor or no
	 * location, the score is left unset.
	 */
	public ContextRuleScore getContextualScore(ArrayList<ContextRule> rules){
		
		ContextRuleScore contextScore = new ContextRuleScore();
		contextScore.type = this.type;
		
		LocationContextMonitor locationMonitor = null;
		Location currentLocation = null;
		// Uses the first LocationContextMonitor registered for type 2, which is this provider's
		// type.
		for (IContextMonitor monitor : this.agent.getMonitorForType(ContextType.LOCATION)){
			if (monitor instanceof LocationContextMonitor){
				locationMonitor = (LocationContextMonitor)monitor;
				break;
			}
		}
		if (locationMonitor != null){
			currentLocation = locationMonitor.getBestAvailableLocation();
		}
		if (currentLocation != null){
			this.log("Current location: " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude());
			for (ContextRule rule : rules){
				int ruleLat = rule.getInt(RULE_LOCATION_LATITUDE);
				int ruleLng = rule.getInt(RULE_LOCATION_LONGITUDE);
				float ruleRadius = rule.getInt(RULE_LOCATION_RADIUS_M);
				
				// A rule with either coordinate exactly 0 is skipped.
				if (ruleLat != 0 && ruleLng != 0){
					double lat = MapUtils.convertToDegrees(ruleLat);
					double lng = MapUtils.convertToDegrees(ruleLng);
					// The provider name only labels the Location; distanceTo uses just the
					// coordinates.
					Location targetLocation = new Location("null");
					targetLocation.setLatitude(lat);
					targetLocation.setLongitude(lng);
					float distance = currentLocation.distanceTo(targetLocation);
					this.log("Distance to: " + lat + ", " + lng + " is: " + distance + " meters");
					if (distance < MAX_LOCATION_RANGE_M + ruleRadius){
						// The score falls linearly from 1 at the target to 0 at range plus radius.
						// Example: radius 1000 and distance 3000 give (6000 - 3000) / 6000 = 0.5.
						float relativeScore = (MAX_LOCATION_RANGE_M + ruleRadius - distance)/(MAX_LOCATION_RANGE_M + ruleRadius);
						if (relativeScore > contextScore.score){
							contextScore.score = relativeScore;
						}
					}
				}
			}
		}
		this.log("Score: " + contextScore.score);
		return contextScore;
	}
	
	/**
     *  Initializes the class
     */
     private void init(){
    	 this.type = 2;
    	 // Reported through isProviderSynchronous as not synchronous.
    	 this.synchronous = false;
    }
}
