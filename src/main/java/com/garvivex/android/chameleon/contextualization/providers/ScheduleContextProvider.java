package com.garvivex.android.chameleon.contextualization.providers;

import com.garvivex.android.chameleon.contextualization.ContextAgent;
import com.garvivex.android.chameleon.contextualization.ContextRule;
import com.garvivex.android.chameleon.contextualization.ContextRuleScore;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class will provide a score based on a rule's contextual data and the schedule
 */
public class ScheduleContextProvider extends BaseContextProvider {

	/**
	 * This key is used to set the rule's desired starting hours in 24h format. Required
	 */
	public static final String RULE_SCHEDULE_START_HOURS_24		= "ruleScheduleStartHours24";
	
	/**
	 * This key is used to set the rule's desired starting minutes in 24h format. Required
	 */
	public static final String RULE_SCHEDULE_START_MINUTES		= "ruleScheduleStartMinutes";
	
	/**
	 * This key is used to set the days of week for which this rule applies. Format should be a comma
	 * separated list. See {@link Calendar#DAY_OF_WEEK}. Leave empty to apply everyday.
	 */
	public static final String RULE_SCHEDULE_DAY_LIST		= "ruleScheduleDayList";
	
	/**
	 * Constant used for weight calculations. A threshold below which the rule should not yet be activated
	 */
	private static final float THRESHOLD_BEFORE = 1000*60*60; // 1 hour before
	
	/**
	 * Constant used for weight calculations.  A threshold after which the rule should not be activated anymore
	 */
	private static final float THRESHOLD_AFTER	= 1000*60*60*3; // 3 hours after
	
	/**
	 * Constant used for weight calculations. A threshold for when the schedule was entirely missed
	 */
	private static final float THRESHOLD_OUTSIDE = THRESHOLD_AFTER;
	
	/**
	 * Class constructor
	 * @param agent	Owner agent
	 */
	public ScheduleContextProvider(ContextAgent agent) {
		super(agent);
		
		this.init();
	}
	
	// Init
	private void init(){
		this.type = 8;
		
	}
	
	/**
	 * Each matching rule scores from 1 at its start time down to -1 far from it, and the best rule
	 * wins. If no rule matches today, the result stays -1.
	 */
	public ContextRuleScore getContextualScore(ArrayList<ContextRule> rules){
		ContextRuleScore contextScore = new ContextRuleScore();
		contextScore.type = this.type;
		float maxScore = -1;
		Calendar now = Calendar.getInstance();
		
		for (ContextRule rule : rules){
			String daysAsCommaDelimitedList = rule.getString(RULE_SCHEDULE_DAY_LIST);
			
			boolean dayMatches = false;
			// An empty day list matches every day. Otherwise the current DAY_OF_WEEK number (1 to
			// 7) is looked up as a substring of the list.
			if ("".equals(daysAsCommaDelimitedList)){
				dayMatches = true;
			} else if (daysAsCommaDelimitedList.indexOf(String.valueOf(now.get(Calendar.DAY_OF_WEEK))) != -1){
				dayMatches = true;
			}
			
			if (dayMatches){
				int ruleHour = rule.getInt(RULE_SCHEDULE_START_HOURS_24);
				int ruleMinute = rule.getInt(RULE_SCHEDULE_START_MINUTES);
				
				Calendar ruleTime = Calendar.getInstance();
				// Uses the same date as now and copies now's seconds, so the difference comes from
				// the hour and minute.
				ruleTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
						ruleHour, ruleMinute, now.get(Calendar.SECOND));
				
				float difference = now.getTimeInMillis() - ruleTime.getTimeInMillis();
				float currentScore;
				if (difference < 0){ // now comes before the schedule
					difference = Math.abs(difference);
					if (difference < THRESHOLD_BEFORE){
						// Example: 30 minutes early gives (60 - 30) / 60 = 0.5.
						currentScore = (THRESHOLD_BEFORE - difference)/THRESHOLD_BEFORE;
					} else {
						difference -= THRESHOLD_BEFORE;
						if (difference > THRESHOLD_OUTSIDE){
							currentScore = -1;
						} else {
							// More than an hour early, the score falls linearly to -1 over the
							// next three hours. Example: 2 hours early gives -1/3.
							currentScore = difference/THRESHOLD_OUTSIDE * -1f;
						}
					} 
				} else if (difference > 0) { // now comes after the schedule
					if (difference < THRESHOLD_AFTER){
						// Example: 1 hour late gives (3 - 1) / 3 = 0.67, 4 hours late gives -1/3,
						// and more than 6 hours late gives -1.
						currentScore = (THRESHOLD_AFTER - difference)/THRESHOLD_AFTER;
					} else {
						difference -= THRESHOLD_AFTER;
						if (difference > THRESHOLD_OUTSIDE){
							currentScore = -1;
						} else {
							currentScore = difference/THRESHOLD_OUTSIDE * -1f;
						}
					} 
				} else { // Equal
					currentScore = 1;
				}
				
				maxScore = Math.max(currentScore, maxScore);
				if (maxScore == 1){ // We can't go over, so we don't need to lookup further
					break;
				}
			}
		}
		
		contextScore.score = maxScore;
		
		this.log("Score: " + contextScore.score);
		return contextScore;
	}
}
