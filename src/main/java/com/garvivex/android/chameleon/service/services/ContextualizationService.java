package com.garvivex.android.chameleon.service.services;

import android.app.AlarmManager;
import com.garvivex.android.chameleon.contextualization.ContextType;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.garvivex.android.chameleon.contextualization.ContextAgent;
import com.garvivex.android.chameleon.contextualization.ContextRule;
import com.garvivex.android.chameleon.contextualization.ContextRuleSet;
import com.garvivex.android.chameleon.service.core.ServiceInterface;
import com.garvivex.android.chameleon.service.core.ServiceUtils;
import com.garvivex.android.utils.Arguments;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * ContextualizationService
 * ----------------------------------------------------------------------------
 * Service to manage the contextualization engine to score the users current
 * context / behavior for the client, and to communicate the scores back to
 * the client.
 * ----------------------------------------------------------------------------
 * Data is passed around as an "Arguments" object.
 * 
 */
public class ContextualizationService implements ServiceInterface, ContextAgent.Listener {

	// Service Specific Vars
	// -------------------------------------------------------------------------

	public static final String SERVICE_NAME 					 = "contextualization";
	public static final String COMMAND_INIT 					 = "contextualizationInit";
	public static final String COMMAND_GET_LATEST_CONTEXT 		 = "contextualizationGetLatest";
	public static final String COMMAND_ALARM 					 = "contextualizationAlarm";
    public static final String COMMAND_RULES_CHANGED 			 = "contextualizationNewRules";
    public static final String ARG_RULES_AS_JSON_ARRAY           = "contextRuleSetsJSONArray";
	public static final String ARG_MODEL_AS_XML                  = "contextualizationModelXML";

	public static final String REPLY_CONTEXT_CHANGED 			 = "contextualizationContextChanged";
	public static final String REPLY_LOG 						 = "contextualizationLog";
	public static final String REPLY_SERVICE_STATUS_CHANGED 	 = "contextualizationServiceStatusChanged";
	
	public static final String SERVICE_STARTED = "serviceStarted";

    public static final boolean DEBUG_LOG_TO_FILE   	= false;
    public static final boolean DEBUG_LOG_TO_VIEW 		= false;
    public static final boolean DEBUG_LOG_TO_LOGCAT 	= false;
	
    // Service Core Vars
	// -------------------------------------------------------------------------

    private Context 	m_context 	      		= null;
    private String      m_source          		= SERVICE_NAME;
    private String      m_target          		= "";
    private boolean 	m_started 		  		= false;
    private boolean 	m_suicide		  		= false;
    private boolean 	recievers_registered  	= false;

    // Alarm Settings
    // -------------------------------------------------------------------------

    public static final String ACTION_REPEATING_ALARM 	= "contextRepeatingEngineAlarm";
    public static final String ACTION_SCHEDULED_ALARM 	= "contextScheduledEngineAlarm";
    private static final long ALARM_INTERVAL_NORMAL 	= 30000;        // Thirty seconds.
    private static final long ALARM_INTERVAL_SLOW 		= 120000;       // Two minutes.
    private static final long ALARM_INTERVAL_IDLE 		= 600000;       // Every ten minutes.
    private static final long DAY_MILLISECONDS			= 24 * 3600000; // 24 hours.

    private AlarmManager 	alarmManager;                  			// Schedules our alarms.
    private PendingIntent 	pendingIntentRepeatingAlarm;   			// Our repeating alarm.

    // We get around the problem of the dynamic rules using scheduled times as a condition
    // by setting a one-shot alarm for the next time we want to have a scheduled time update.

    private PendingIntent   pendingIntentScheduledAlarm;            // Our scheduled alarm.

    // Contextualization Engine Vars
    // -------------------------------------------------------------------------

	private ContextAgent contextAgent;

    // Public Vars
	// -------------------------------------------------------------------------

    @Override
    public String getSource()
    {
        return m_source;
    }

    @Override
    public String getTarget()
    {
        return m_target;
    }

    @Override
    public boolean isPaused()
    {
        return false;
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void resume()
    {

    }

    @Override
    public boolean isDead()
    {
        return m_suicide;
    }

	// Intents
	// -------------------------------------------------------------------------

    private BroadcastReceiver contextEngineRepeatingAlarmReceiver = new BroadcastReceiver() {
        @Override
        //When Alarm Received, Take appropriate action
        public void onReceive(Context context, Intent intent) {

            // Keep the processor alive.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "testwakelock");
            wakeLock.acquire();

            logWithDetails("Service repeating onAlarm(): lock");

            // The alarm might go off after we've been destroyed, so check.
            if(contextAgent != null) {
                contextAgent.onAlarm();
            }

            wakeLock.release();
            logWithDetails("Service repeating onAlarm(): unlock");
        }
    };

    private BroadcastReceiver contextEngineScheduledAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Keep the processor alive.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "testwakelock");
            wakeLock.acquire();

            logWithDetails("Service scheduled onAlarm(): lock");

            // The alarm might go off after we've been destroyed, so check.
            if(contextAgent != null) {
                // Process a our schedule based rules
                contextAgent.onContextHasChanged(ContextType.SCHEDULE);
            }

            // Then set up the next one-shot alarm for the next scheduled event.
            setNextScheduledAlarm();

            wakeLock.release();
            logWithDetails("Service scheduled onAlarm(): unlock");
        }
    };

    private BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logWithDetails("Time changed");
            setNextScheduledAlarm();
        }
    };

	// Service Methods
	// -------------------------------------------------------------------------

    @Override
    public void start(Context context, String target)
    {
        if(!m_started)
        {
            // Set the context and target.
            m_context 		= context;
            m_target 		= target;
            m_started 		= true;

            // Reply to the client
            Arguments args = new Arguments(REPLY_SERVICE_STATUS_CHANGED, SERVICE_STARTED);
            ServiceUtils.sendReply(m_context, m_target, args.toString());
        }
    }

	@Override
	public void stop()
	{
		if(m_started)
        {
            // Shutdown the contextualization engine.
			if(contextAgent != null) {
				contextAgent.destroy();
			}
		
			// Release the context.
			if(m_context != null && recievers_registered) {
                m_context.unregisterReceiver(contextEngineRepeatingAlarmReceiver);
                m_context.unregisterReceiver(contextEngineScheduledAlarmReceiver);
				m_context.unregisterReceiver(timeChangedReceiver);
                recievers_registered = false;
			}

            // Cancel the alarm.
            if(alarmManager != null)
            {
                alarmManager.cancel(pendingIntentRepeatingAlarm);
                alarmManager.cancel(pendingIntentScheduledAlarm);
            }

            // Reset the context and flag.
            m_context                   = null;
            m_started                   = false;
        }
	}

    @Override
    public void onCommand(String command, String data)
    {
        if(command.equals(COMMAND_INIT)) {

            // Start the engine.
            init();

        }  else if(command.equals(COMMAND_GET_LATEST_CONTEXT)) {

            // Force an update
            contextAgent.onContextHasChanged(ContextType.ALL);

        } else if( command.equals(COMMAND_RULES_CHANGED)) {

            // Update our rules.
            updateContextualRules(data);

        }
    }

	// Debug Log
	// -------------------------------------------------------------------------

    public void logWithDetails(String msg)
    {
        String classtag = this.getClass().getSimpleName();
        Date now = new Date();
        int now_h = now.getHours();
        String now_m = now.getMinutes() < 10 ? "0"+now.getMinutes() : ""+now.getMinutes();
        String now_s = now.getSeconds() < 10 ? "0"+now.getSeconds() : ""+now.getSeconds();
        String nowstr = now_h + ":" + now_m + ":" + now_s;
        this.log("[" + nowstr + " | " + classtag + "] " + msg);
    }

    @Override
	public void log(String msg)
	{
	}

	// Contextualization Engine Methods
	// -------------------------------------------------------------------------

	private void init() {

        // Create the agent.
		contextAgent = new ContextAgent(m_context);

        // Set the listener.
		contextAgent.setListener(this);

        if(!recievers_registered) {

            // Prepare the intent for our alarms.
            Intent intentToFire = new Intent(ACTION_REPEATING_ALARM);

            // Register the repeating alarm receiver.
            IntentFilter repeatingAlarmFilter = new IntentFilter(ACTION_REPEATING_ALARM);
            m_context.registerReceiver(contextEngineRepeatingAlarmReceiver, repeatingAlarmFilter);

            // Prepare the pending intent.
            pendingIntentRepeatingAlarm = PendingIntent.getBroadcast(m_context, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);

            // Configure the alarm.
            alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);

            // Set it to fire every thirty seconds.
            // One issue here... if we only have one repeating alarm going off to do both the monitor thread
            // and the context processing... then what if the user wants rules to apply one minute after they
            // leave a geofence or one minute auto reset after the screen comes on?
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), ALARM_INTERVAL_NORMAL, pendingIntentRepeatingAlarm);

            // Prepare the intent for our scheduled alarm.
            Intent intentToFireScheduled = new Intent(ACTION_SCHEDULED_ALARM);

            // Register the scheduled alarm receiver.
            IntentFilter scheduledAlarmFilter = new IntentFilter(ACTION_SCHEDULED_ALARM);
            m_context.registerReceiver(contextEngineScheduledAlarmReceiver, scheduledAlarmFilter);

            // Prepare the pending intent.
            pendingIntentScheduledAlarm = PendingIntent.getBroadcast(m_context, 0, intentToFireScheduled, PendingIntent.FLAG_UPDATE_CURRENT);

            // also set up an intent filter to register for time change events
            // to rerun our scheduled alarm manager in-case the tiem changes before our alarm goes off.
            IntentFilter timeChangedFilters = new IntentFilter();
            timeChangedFilters.addAction("android.intent.action.TIME_SET");
            timeChangedFilters.addAction("android.intent.action.TIMEZONE_CHANGED");
            m_context.registerReceiver(timeChangedReceiver, timeChangedFilters);

            recievers_registered = true;
        }
    }
	
	private void updateContextualRules(String newRulesAsJsonArray) {

        Arguments args = new Arguments(newRulesAsJsonArray);
        String jsonStringOfRules = args.getString(ARG_RULES_AS_JSON_ARRAY);
        if(jsonStringOfRules != null && !jsonStringOfRules.equals("")) {

            // Reconstruct the rules from JSON.
            ArrayList<ContextRuleSet> contextRules = new ArrayList<ContextRuleSet>();
            try {

                JSONArray jsonArrayRuleSets = new JSONArray(jsonStringOfRules);
                int numRuleSets = jsonArrayRuleSets.length();
                for(int i = 0; i < numRuleSets; i++) {

                    // Get the next rule set.
                    JSONObject jsonObjectRuleSet = jsonArrayRuleSets.getJSONObject(i);

                    // BUILD THE SET FROM THE JSON.
                    ContextRuleSet ruleSet = ContextRuleSet.fromJSONObject(jsonObjectRuleSet);
                    contextRules.add(ruleSet);
                }

                // Pass the new rules to the agent.
                contextAgent.onContextualRulesChanged(contextRules);

                // Set the alarm for scheduled rules.
                setNextScheduledAlarm();

            } catch (Exception e) {
                logWithDetails("Error creating rules from JSON: " + e.getMessage());
                e.printStackTrace();
            }
        }
	}

    private void setNextScheduledAlarm() {

        // Determine which rule comes next.
        ArrayList<ContextRule> scheduledRules = contextAgent.getRulesByType(ContextType.SCHEDULE);
        long alarmMsec = Long.MAX_VALUE;
        if(scheduledRules.size() > 0) {

            // Get the current time.
            Calendar now = Calendar.getInstance();
            for(ContextRule scheduledRule : scheduledRules) {

                // Get the rule's scheduled time.
                int ruleHours = scheduledRule.getInt("ruleScheduleStartHours24");
                int ruleMinutes = scheduledRule.getInt("ruleScheduleStartMinutes");

                // Create a calendar object with that time.
                Calendar scheduledTime = Calendar.getInstance();
                scheduledTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), ruleHours, ruleMinutes, 0);

                // Get the difference in milliseconds between the rules time and now.
                long msec = (scheduledTime.getTimeInMillis() - now.getTimeInMillis());
                if(Math.abs(msec) < 5000) {
                    // If it's really close, it'd be set again for tomorrow.
                    msec = DAY_MILLISECONDS;
                } else if(msec < 0){
                    // If the rule was in the past, it's msec is a negative number,
                    // convert that to a number of milliseconds until the actual time.
                    msec += DAY_MILLISECONDS;
                }

                if(msec > 0 && msec < alarmMsec) {
                    // Set the alarmSeconds to the next alarm.
                    alarmMsec = msec;
                }
            }
        }

        if(alarmMsec < Long.MAX_VALUE && alarmMsec > 1001) {
            // Set the alarm for our next scheduling event.
            float secs = (alarmMsec / 1000.0f);
            DecimalFormat df = new DecimalFormat("#.##");
            logWithDetails("Setting alarm for: " + df.format(secs) + " seconds");
            alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + alarmMsec), pendingIntentScheduledAlarm);
        } else {
            logWithDetails("No alarm needed");
        }
    }

    private void replyWithScores(Arguments args) {
        Arguments argsReply = new Arguments(REPLY_CONTEXT_CHANGED, args.toString());
        ServiceUtils.sendReply(m_context, m_target, argsReply.toString());
    }

    // ContextAgent.Listener Methods.
	// -------------------------------------------------------------------------
	
	@Override
	public void onContextualScoredUpdated(Arguments args) {

		// Reply to the client.
		replyWithScores(args);
	}
}
