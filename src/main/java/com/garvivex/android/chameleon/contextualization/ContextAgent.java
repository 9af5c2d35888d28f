package com.garvivex.android.chameleon.contextualization;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.contextualization.interfaces.IContextAssistant;
import com.garvivex.android.chameleon.contextualization.interfaces.IContextMonitor;
import com.garvivex.android.chameleon.contextualization.interfaces.IContextProvider;
import com.garvivex.android.chameleon.contextualization.monitors.AccelerometerContextMonitor;
import com.garvivex.android.chameleon.contextualization.monitors.BatteryMonitor;
import com.garvivex.android.chameleon.contextualization.monitors.LocationContextMonitor;
import com.garvivex.android.chameleon.contextualization.monitors.StartupContextMonitor;
import com.garvivex.android.chameleon.contextualization.monitors.WifiContextMonitor;
import com.garvivex.android.chameleon.contextualization.providers.LocationContextProvider;
import com.garvivex.android.chameleon.contextualization.providers.ScheduleContextProvider;
import com.garvivex.android.chameleon.contextualization.providers.WifiContextProvider;
import com.garvivex.android.utils.Arguments;

import java.util.ArrayList;
import java.util.Date;

/**
 * Hub for the context assistants. Monitors and providers report back through
 * ContextAssistant.Listener, and each "has changed" event rescores every rule set and hands the
 * result to the listener. A single instance serves as the listener for all monitors and providers.
 */
public class ContextAgent implements ContextAssistant.Listener, BatteryMonitor.Listener, StartupContextMonitor.StartupListener {

    public interface Listener {
        void onContextualScoredUpdated(Arguments contextualScores);
        void log(String value);
    }

    private static final String TAG = "chameleonContextAgent";
    private static final String TAG_WAKE_LOCK = "contextAgentWakeLock";
    private static final String ACTION_ENABLE_LOCATION_SERVICES = "chameleonContextEnableLocationServices";
    private static final String ACTION_ENABLE_WIFI = "chameleonContextEnableWifi";
    private static final int NOTIFICATION_ENABLE_LOCATION_SERVICES = 0;
    private static final int NOTIFICATION_ENABLE_WIFI = 1;

    private Context context = null;
    private ContextRulesEngine rulesEngine = null;
    private Listener listener = null;
    /**
     * Bitmask of context types that already have an "enable service" notification pending (2 =
     * location, 4 = wifi). A set bit blocks a repeat notification until resume() clears it.
     */
    private int waitingToEnableServiceOfType = 0;
    /**
     * Set by the enable receivers when a settings screen is opened. resume() re-checks services
     * only when this is true.
     */
    private boolean pausedToEnableService = false;
    private NotificationManager notificationManager = null;

    private ArrayList<ContextRuleSet> contextRuleSets = null;
    private Arguments contextualScores = null;

    private WifiContextMonitor wifiMonitor = null;
    private StartupContextMonitor startupMonitor = null;
    private AccelerometerContextMonitor accelerometerMonitor = null;
    private LocationContextMonitor locationMonitor = null;
    private ArrayList<IContextMonitor> contextMonitors = null;

    private LocationContextProvider locationProvider = null;
    private WifiContextProvider wifiProvider = null;
    private ScheduleContextProvider scheduleProvider = null;
    private ArrayList<IContextProvider> contextProviders = null;

    private BatteryMonitor batteryMonitor = null;
    private PowerManager.WakeLock wakeLock = null;

    public ContextAgent(Context c){
        this.context = c;
        init();
    }

    public Context getContext(){
        return this.context;
    }

    public Arguments getContextualScores(){
        return getContextualScores(this.contextRuleSets);
    }

    /**
     * Gives one entry per rule set, keyed by the score's GUID. A null or empty list gives empty
     * Arguments.
     */
    public Arguments getContextualScores(ArrayList<ContextRuleSet> ruleSets){
        Arguments scores = new Arguments();
        if(ruleSets != null && ruleSets.size() > 0){
            for(ContextRuleSet ruleSet : ruleSets){
                String guid = ruleSet.getGUID();
                logWithDetails(">>> Getting score for " + guid);

                ContextRuleSetScore score = getContextualScoreForRuleSet(ruleSet);
                scores.add(score.getGUID(), score.toString());

                logWithDetails("<<< Done getting score for " + guid);
            }
        }
        return scores;
    }

    public ContextRuleSetScore getContextualScoreForRuleSet(ContextRuleSet ruleSet){
        return rulesEngine.getContextualScoreForRuleSet(ruleSet, this.contextProviders);
    }

    public ContextRuleScore getContextScoreForRule(ContextRule rule){
        return rulesEngine.getContextualScoreForRule(rule, this.contextProviders);
    }

    public ArrayList<ContextRule> getRulesByType(int type){
        ArrayList<ContextRule> rules = new ArrayList<ContextRule>();
        if(this.contextRuleSets != null) {
            for (ContextRuleSet ruleSet : this.contextRuleSets) {
                ArrayList<ContextRule> rulesWithType = ruleSet.getRulesWithType(type);
                rules.addAll(rulesWithType);
            }
        }
        return rules;
    }

    /**
     * Every matching provider overwrites the result, so the last match in list order wins. Returns
     * null when no provider type shares a bit with type.
     */
    public ArrayList<String> getRuleKeysByType(int type){
        ArrayList<String> rulesKeyList = null;
        for(IContextProvider provider : this.contextProviders){
            int providerType = provider.getType();
            if((providerType & type) > 0) rulesKeyList = provider.getRulesKeyList();
        }
        return rulesKeyList;
    }

    public ArrayList<IContextMonitor> getMonitorForType(int contextType){
        ArrayList<IContextMonitor> monitors = new ArrayList<IContextMonitor>();
        for(IContextMonitor monitor : this.contextMonitors){
            boolean add = ((monitor.getType() & contextType) > 0);
            if(add) monitors.add(monitor);
        }
        return monitors;
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    public void onAlarm(){
        // The null check covers calls after destroy(). Most other methods iterate the lists
        // without this check.
        if(this.contextMonitors == null) return;
        for(IContextMonitor contextMonitor : this.contextMonitors){
            contextMonitor.onAlarm();
        }
    }

    public boolean willBeAdvisedOfContextChangeForType(int type){
        for(IContextMonitor contextMonitor : this.contextMonitors){
            if(contextMonitor.ableToAdviseContextChangeForType(type)) return true;
        }
        return false;
    }

    public void sendNotification(String title, String text, PendingIntent actionIntent, String tag, int id){
        if(this.notificationManager == null) return;
        Notification.Builder notificationBuilder = new Notification.Builder(getContext());
        {
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
            notificationBuilder.setLargeIcon(Resources.getBitmap(getContext(), R.drawable.ic_launcher_chameleon_beta));
            notificationBuilder.setContentIntent(actionIntent);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setAutoCancel(true);
        }
        Notification notification = notificationBuilder.getNotification();
        // The tag and id pair identifies the notification, so cancelNotification must use the same
        // pair to remove it.
        this.notificationManager.notify(tag, id, notification);
    }

    public void cancelNotification(String tag, int id){
        if(this.notificationManager != null) this.notificationManager.cancel(tag, id);
    }

    public void logWithDetails(String value){
        String className = getClass().getSimpleName();
        Date now = new Date();
        // Hours are not zero-padded, but minutes and seconds are. For example 9:05:07 is shown as
        // "9:05:07" and 14:30:00 as "14:30:00".
        String time = now.getHours() + ":" + (now.getMinutes() < 10 ? "0" + now.getMinutes() : now.getMinutes()) + ":" + (now.getSeconds() < 10 ? "0" + now.getSeconds() : now.getSeconds());
        String formattedValue = "[" + time + " | " + className + "] " + value;
        log(formattedValue);
    }

    public void log(String value){
        if(this.listener != null) this.listener.log(value);
    }

    /**
     * Called when the user returns from the settings screen. Each waiting bit is cleared before
     * the service is re-checked. onNeededServiceDisabled() skips types whose bit is still set, so
     * clearing first lets it post the notification again.
     */
    public void resume(){
        if(this.pausedToEnableService){
            this.pausedToEnableService = false;
            boolean missingLocation = (this.waitingToEnableServiceOfType & ContextType.LOCATION) > 0;
            if(missingLocation){
                this.waitingToEnableServiceOfType &= ~ContextType.LOCATION;
                if(this.locationMonitor.areNeededServicesAvailable()){
                    onContextMightHaveChanged(ContextType.LOCATION);
                }
                else{
                    onNeededServiceDisabled(ContextType.LOCATION);
                }
            }
            boolean missingWifi = (this.waitingToEnableServiceOfType & ContextType.WIFI) > 0;
            if(missingWifi){
                this.waitingToEnableServiceOfType &= ~ContextType.WIFI;
                if(this.wifiMonitor.areNeededServicesAvailable()){
                    onContextMightHaveChanged(ContextType.WIFI);
                }
                else{
                    onNeededServiceDisabled(ContextType.WIFI);
                }
            }
        }
    }

    /**
     * Releases the providers, then the monitors, then the battery monitor and the enable
     * receivers, then the wake lock. It
     * nulls the lists it iterates, so it must run at most once, and the list-iterating methods
     * must not be used after it.
     */
    public void destroy(){
        for(IContextProvider provider : this.contextProviders){
            provider.destroy();
        }
        this.contextProviders.clear();
        this.contextProviders = null;

        for(IContextMonitor monitor : this.contextMonitors){
            monitor.destroy();
        }
        this.contextMonitors.clear();
        this.contextMonitors = null;

        this.batteryMonitor.destroy();
        this.batteryMonitor = null;
        try{
            this.context.unregisterReceiver(this.enableLocationServiceReceiver);
        }
        catch(IllegalArgumentException e){
            // Not registered
        }
        try{
            this.context.unregisterReceiver(this.enableWifiReceiver);
        }
        catch(IllegalArgumentException e){
            // Not registered
        }
        this.context = null;
        this.rulesEngine = null;
        this.listener = null;
        this.notificationManager = null;
        unlock();
        this.wakeLock = null;
    }

    @Override
    public void onContextMightHaveChanged(int types) {
        logWithDetails("=== CONTEXT MIGHT HAVE CHANGED: " + ContextType.valueOf(types) + " ===");
        for(IContextMonitor monitor : this.contextMonitors){
            int providerType = monitor.getType();
            // Type bit 1 matches every monitor. calculateContextualScores() passes 1, so every
            // monitor updates.
            if((providerType & types) > 0 || (types & 1) > 0){
                monitor.update();
            }
        }
    }

    @Override
    public void onContextHasChanged(int types) {
        logWithDetails("=== CONTEXT HAS CHANGED: " + ContextType.valueOf(types) + " ===");
        // The partial wake lock keeps the CPU running while scores are computed and dispatched. It
        // is released once the listener has been called.
        lock();
        this.contextualScores = getContextualScores();
        log("Scores: " + this.contextualScores.toString());
        handleContextualScoresUpdated();
        unlock();
    }

    /**
     * Replaces the rule sets, enables only the assistants that the new rules need, and then
     * rescores right away.
     */
    public void onContextualRulesChanged(ArrayList<ContextRuleSet> ruleSets){
        this.contextRuleSets = ruleSets;
        enableAssistantsBasedOnRules();
        calculateContextualScores();
    }

    @Override
    public void onBatteryLevelChanged(float v) {
        // Battery state is pushed to every provider and monitor so each can adjust its own
        // behaviour.
        for(IContextProvider provider : this.contextProviders){
            provider.setBatteryLevel(v);
        }
        for(IContextMonitor monitor : this.contextMonitors){
            monitor.setBatteryLevel(v);
        }
    }

    @Override
    public void onBatteryChargingStateChanged(int i) {
        for(IContextProvider provider : this.contextProviders){
            provider.setBatteryChargingState(i);
        }
        for(IContextMonitor monitor : this.contextMonitors){
            monitor.setBatteryChargingState(i);
        }
    }

    @Override
    public void onBatteryPluggedInStateChanged(int i) {
        for(IContextProvider provider : this.contextProviders){
            provider.setBatteryPluggedInState(i);
        }
        for(IContextMonitor monitor : this.contextMonitors){
            monitor.setBatteryPluggedInState(i);
        }
    }

    @Override
    public void onBatteryDrainWarning(float v) {
    }

    /**
     * Sets the type's waiting bit and posts at most one notification per type until resume()
     * clears the bit. Only exactly LOCATION or WIFI posts a notification. Any other value only sets the bit.
     */
    public void onNeededServiceDisabled(int contextType){
        boolean isWaiting = (this.waitingToEnableServiceOfType & contextType) > 0;
        if(!isWaiting){
            this.waitingToEnableServiceOfType |= contextType;
            PendingIntent pendingIntent = null;
            switch(contextType){
                case ContextType.LOCATION:
                    Intent actionIntent = new Intent(ACTION_ENABLE_LOCATION_SERVICES);
                    IntentFilter intentFilter = new IntentFilter(ACTION_ENABLE_LOCATION_SERVICES);
                    // The receiver is registered dynamically, and it unregisters itself when the
                    // notification's broadcast arrives.
                    getContext().registerReceiver(this.enableLocationServiceReceiver, intentFilter);
                    // Both types use request code 0, but the actions differ, so the two
                    // PendingIntents stay separate. FLAG_UPDATE_CURRENT reuses an existing one
                    // with the same action.
                    pendingIntent = PendingIntent.getBroadcast(getContext(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    sendNotification(
                            Resources.getString(getContext(), R.string.location_notification_title),
                            Resources.getString(getContext(), R.string.location_notification),
                            pendingIntent,
                            TAG,
                            NOTIFICATION_ENABLE_LOCATION_SERVICES
                    );
                    break;
                case ContextType.WIFI:
                    Intent actionIntentWifi = new Intent(ACTION_ENABLE_WIFI);
                    IntentFilter intentFilterWifi = new IntentFilter(ACTION_ENABLE_WIFI);
                    getContext().registerReceiver(this.enableWifiReceiver, intentFilterWifi);
                    pendingIntent = PendingIntent.getBroadcast(getContext(), 0, actionIntentWifi, PendingIntent.FLAG_UPDATE_CURRENT);

                    sendNotification(
                            Resources.getString(getContext(), R.string.wifi_notification_title),
                            Resources.getString(getContext(), R.string.wifi_notification),
                            pendingIntent,
                            TAG,
                            NOTIFICATION_ENABLE_WIFI
                    );
                    break;
            }
        }
    }

    /**
     * Only removes the notification. The waiting bit stays set, so onNeededServiceDisabled()
     * ignores this type until resume() clears it.
     */
    public void onNeededServiceEnabled(int contextType){
        switch(contextType){
            case ContextType.LOCATION:
                cancelNotification(TAG, NOTIFICATION_ENABLE_LOCATION_SERVICES);
                break;
            case ContextType.WIFI:
                cancelNotification(TAG, NOTIFICATION_ENABLE_WIFI);
                break;
        }
    }

    @Override
    public void onScreenOn() {
        logWithDetails("### Screen turned on");
        calculateContextualScores();
    }

    @Override
    public void onScreenOff() {
    }

    @Override
    public void onUnlockDevice() {
        logWithDetails("### Device unlocked");
    }

    /**
     * Order matters. The wake lock and notification manager must exist before
     * calculateContextualScores() calls lock(). At this point the rule sets are null, so every
     * assistant is disabled and the scores are empty. No listener is set yet, so nothing is
     * dispatched.
     */
    private void init(){
        this.contextProviders = new ArrayList<IContextProvider>();
        this.contextMonitors = new ArrayList<IContextMonitor>();

        this.rulesEngine = new ContextRulesEngine();
        this.notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        PowerManager pem = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pem.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK);

        this.locationMonitor = new LocationContextMonitor(this);
        this.contextMonitors.add(this.locationMonitor);
        this.wifiMonitor = new WifiContextMonitor(this);
        this.contextMonitors.add(this.wifiMonitor);
        this.startupMonitor = new StartupContextMonitor(this);
        this.startupMonitor.setStartupListener(this);
        this.contextMonitors.add(this.startupMonitor);

        this.wifiMonitor.setListener(this);
        this.locationMonitor.setListener(this);
        this.startupMonitor.setListener(this);

        this.locationProvider = new LocationContextProvider(this);
        this.contextProviders.add(this.locationProvider);
        this.scheduleProvider = new ScheduleContextProvider(this);
        this.contextProviders.add(this.scheduleProvider);
        this.wifiProvider = new WifiContextProvider(this);
        this.contextProviders.add(this.wifiProvider);

        this.locationProvider.setListener(this);
        this.scheduleProvider.setListener(this);
        this.wifiProvider.setListener(this);

        // The battery monitor is kept out of the monitor lists, so it is neither enabled by rules
        // nor updated. destroy() releases it separately.
        this.batteryMonitor = new BatteryMonitor(this);
        this.batteryMonitor.setListener((BatteryMonitor.Listener)this);

        enableAssistantsBasedOnRules();
        calculateContextualScores();
    }

    /**
     * Runs when the location notification is tapped. It unregisters itself first so a later
     * onNeededServiceDisabled(ContextType.LOCATION) can register it again. FLAG_ACTIVITY_NEW_TASK is required to
     * start an activity from a non-activity context.
     */
    public BroadcastReceiver enableLocationServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            getContext().unregisterReceiver(enableLocationServiceReceiver);
            pausedToEnableService = true;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    };


    public BroadcastReceiver enableWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            getContext().unregisterReceiver(enableWifiReceiver);
            // Tells resume() to re-check services when the user comes back.
            pausedToEnableService = true;
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    };

    /**
     * Collects the distinct rule types across all rule sets. An assistant is enabled when any rule
     * type shares a bit with its type and its own type lacks bit 1. For example, rule types [4, 2]
     * enable an assistant of type 2 or 6 but not one of type 3. With no rule sets, everything is
     * disabled.
     */
    private void enableAssistantsBasedOnRules(){
        if(this.contextRuleSets != null && this.contextRuleSets.size() > 0){
            ArrayList<Integer> activeRuleContextTypes = new ArrayList<Integer>();
            for(ContextRuleSet ruleSet : this.contextRuleSets){
                if(ruleSet == null || ruleSet.getRules().size() <= 0) continue;
                for(ContextRule rule : ruleSet.getRules()){
                    int type = rule.getType();
                    if(activeRuleContextTypes.indexOf(type) == -1) activeRuleContextTypes.add(type);
                }
            }
            // Assistants whose type includes bit 1 are never enabled by rules
            for(IContextAssistant provider : this.contextProviders){
                boolean enable = false;
                for(Integer type : activeRuleContextTypes){
                    // enable is recomputed for each rule type, and the break keeps the first true.
                    enable = ((type & provider.getType()) > 0 && (provider.getType() & 1) == 0);
                    if(enable) break;
                }
                if(enable) provider.enable(true);
                else provider.enable(false);
            }
            for(IContextAssistant monitor : this.contextMonitors){
                boolean enable = false;
                for(Integer type : activeRuleContextTypes){
                    enable = ((type & monitor.getType()) > 0 && (monitor.getType() & 1) == 0);
                    if(enable) break;
                }
                if(enable) monitor.enable(true);
                else monitor.enable(false);
            }
        }
        else{
            for(IContextMonitor monitor : this.contextMonitors){
                monitor.enable(false);
            }
            for(IContextProvider provider : this.contextProviders){
                provider.enable(false);
            }
        }
    }

    private void calculateContextualScores(){
        // Type 1 forces every monitor to update in onContextMightHaveChanged(). Here it only
        // labels the log, because scoring always covers all rule sets.
        this.onContextHasChanged(ContextType.ANY);
    }

    private void handleContextualScoresUpdated(){
        dispatchContextualScoresUpdated();
    }

    private void dispatchContextualScoresUpdated(){
        if(this.listener != null) this.listener.onContextualScoredUpdated(this.contextualScores);
    }

    private void lock(){
        try{
            this.wakeLock.acquire();
        }
        catch(Exception e){
            // A failed acquire is logged and swallowed, so scoring still runs without the lock.
            logWithDetails(e.getMessage());
            e.printStackTrace();
        }
    }

    private void unlock(){
        // The isHeld check lets destroy() and the path after a failed lock() call this without
        // release() throwing on an unheld lock.
        if(this.wakeLock != null && this.wakeLock.isHeld()) this.wakeLock.release();
    }
}
