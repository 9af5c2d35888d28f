/*
 * Keeps this app's side of a token contract with remote services and signs outgoing service
 * intents with the tokens. signIntent looks up the intent's target component. For a known service
 * it adds the sender package plus that service's request and response tokens as extras, then
 * starts the intent. For an unknown service it can park the intent in pending_intents and send the
 * service a contract request. registerService records or refreshes a service's tokens, then sends
 * its parked intents and resends cached intents named by request id. The registry and both intent
 * lists belong to one shared instance and are created lazily on first use.
 */
package com.garvivex.android.chameleon.intent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class RegisteredRemoteServices {
    public static final String TAG = "ChameleonDebug.RegisteredRemoteServices";

    private Handler handler = new Handler();

    private Context context;

    /**
     * Known services, matched by class name plus package name. There is at most one entry per
     * pair, because registerService updates an existing match instead of adding a second one.
     */
    private ArrayList<RegisteredService> registered_services;
    /**
     * Intents waiting for a contract with their target component. Each one is signed and dropped
     * once that component registers.
     */
    private ArrayList<Intent> pending_intents;
    /**
     * Signed intents kept for resending, with at most one per widget id extra, since cacheIntent
     * evicts any earlier intent carrying the same id.
     */
    private ArrayList<Intent> cached_intents;


    private static RegisteredRemoteServices instance;

    /**
     * The context from the first call is kept. Later calls return that same instance and ignore
     * their argument.
     */
    public static RegisteredRemoteServices get(Context context){
        if(RegisteredRemoteServices.instance == null){
            RegisteredRemoteServices.instance = new RegisteredRemoteServices(context);
        }

        return RegisteredRemoteServices.instance;
    }

    public RegisteredRemoteServices(Context context){
        this.context = context;
    }


    /**
     * Returns true only when the target was registered and the intent was started. The caller's
     * Intent object itself receives the extras and, when cacheintent is set, is stored, so the
     * cache holds that same reference. With initiatecontract false, an intent for an unregistered
     * target is neither sent nor parked, and false is returned.
     */
    public boolean signIntent(Intent intent, boolean initiatecontract, boolean cacheintent){
        boolean r = false;
        RegisteredService registered_service = this.getRegisteredService(intent);
        Log.d(RegisteredRemoteServices.TAG, "Sign Intent 3:"+registered_service);
        if(registered_service != null){
            intent.putExtra("com.velretia.registerservice.EXTRA_REQUEST_SENTFROM", context.getApplicationInfo().packageName);
            Log.d(RegisteredRemoteServices.TAG, "Sign Intent 4:"+context.getApplicationInfo().packageName);
            intent.putExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN", registered_service.request_id);
            intent.putExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN", registered_service.response_id);

            // Caching happens after the extras are added, so a cached intent already carries the
            // tokens when it is resent.
            if(cacheintent){
                this.cacheIntent(intent);
            }

            Log.d(RegisteredRemoteServices.TAG, "Sign Intent 5:"+registered_service.request_id+":"+registered_service.response_id+":"+context.getApplicationInfo().packageName);

            this.context.startService(intent);

            r = true;
        }else{
            Log.d(RegisteredRemoteServices.TAG, "Sign Intent 6:");
            if(initiatecontract){
                this.initiateContract(intent);
            }
        }

        return r;
    }

    /**
     * Parks the intent and asks its target for a contract by sending ACTION_REQUEST_CONTRACT with
     * this package name. An intent with no explicit component is neither parked nor requested,
     * since there is no service to contract with.
     */
    private void initiateContract(Intent intent){
        ComponentName componentname = intent.getComponent();
        if(componentname != null){
            this.initPendingIntents();
            this.pending_intents.add(intent);
            Log.d(RegisteredRemoteServices.TAG, "Initiating Contract:");

            Intent servicerequest = new ChameleonWidgetServiceIntent();
            servicerequest.setComponent(componentname);
            servicerequest.setAction("com.velretia.registerservice.ACTION_REQUEST_CONTRACT");
            servicerequest.putExtra("com.velretia.registerservice.EXTRA_REQUEST_SENTFROM", this.context.getApplicationInfo().packageName);

            this.context.startService(servicerequest);
        }
    }


    /**
     * The new tokens replace old ones in place, so intents signed from now on use them. Pending
     * intents for the service are sent first, and signed and cached along the way. Then each id in
     * resendintents resends every cached intent whose request id extra matches, and those intents
     * are removed from the cache. A null resendintents skips the resend step.
     */
    public void registerService(String name, String packagename, String request_id, String response_id, String[] resendintents){
        ComponentName componentname = new ComponentName(packagename, name);
        RegisteredService registered_service = this.getRegisteredService(componentname);
        if(registered_service == null){
            registered_service = new RegisteredService(packagename, name, request_id, response_id);
            this.registered_services.add(registered_service);
        }else{
            registered_service.request_id = request_id;
            registered_service.response_id = response_id;
        }

        // This must come after the entry is stored; otherwise signIntent would not find the
        // service and nothing would be sent.
        this.sendPendingIntentsForService(registered_service);

        if(resendintents != null){
            ArrayList<Intent> intents_to_remove = new ArrayList<Intent>();
            for(String requestid : resendintents){
                // Matches for all ids are collected first and then removed from the cache in one
                // pass below.
                intents_to_remove.addAll(this.resendIntent(requestid, false));
            }
            for(Intent intenttoremove : intents_to_remove){
                this.cached_intents.remove(intenttoremove);
            }
            intents_to_remove.clear();
        }
    }

    /**
     * initiatecontract is passed as false, so signIntent cannot add to pending_intents while that
     * list is being iterated. Matches are removed only after the loop, because changing the list
     * inside a for-each throws ConcurrentModificationException.
     */
    private void sendPendingIntentsForService(RegisteredService registered_service){
        this.initPendingIntents();
        ArrayList<Intent> intents_to_remove = new ArrayList<Intent>();
        for(Intent intent : this.pending_intents){
            ComponentName intentcomponentname = intent.getComponent();
            if((intentcomponentname != null) && (intentcomponentname.getClassName().contentEquals(registered_service.name)) && (intentcomponentname.getPackageName().contentEquals(registered_service.package_name))){
                this.signIntent(intent, false, true);
                intents_to_remove.add(intent);
            }
        }
        for(Intent intenttoremove : intents_to_remove){
            this.pending_intents.remove(intenttoremove);
        }

        intents_to_remove.clear();
    }


    private void initRegisteredServices(){
        if(this.registered_services == null){
            this.registered_services = new ArrayList<RegisteredService>();
        }
    }

    private void initPendingIntents(){
        if(this.pending_intents == null){
            this.pending_intents = new ArrayList<Intent>();
        }
    }

    private void initCachedIntents(){
        if(this.cached_intents == null){
            this.cached_intents = new ArrayList<Intent>();
        }
    }


    /**
     * Replaces any cached intent that has the same widget id extra. Example: the cache holds
     * intents for widget ids 7 and 9, and a new one for 7 arrives; the old 7 is removed, and the
     * cache ends as 9 followed by the new 7.
     */
    private void cacheIntent(Intent intent){
        this.initCachedIntents();
        String widget_instance_id = intent.getStringExtra("com.velretia.EXTRA_WIDGET_ID");
        ArrayList<Intent> intents_to_remove = new ArrayList<Intent>();
        for(Intent cached_intent: this.cached_intents){
            String loop_widget_instance_id = cached_intent.getStringExtra("com.velretia.EXTRA_WIDGET_ID");
            if(loop_widget_instance_id.contentEquals(widget_instance_id)){
                intents_to_remove.add(cached_intent);
            }
        }

        for(Intent intent_to_remove: intents_to_remove){
            this.cached_intents.remove(intent_to_remove);
        }
        intents_to_remove.clear();

        this.cached_intents.add(intent);
    }

    /**
     * Re-signs and restarts each cached intent whose request id extra equals requestid, and
     * returns those intents. cacheintent is false because caching would modify cached_intents
     * during this loop. When remove is true the matches also leave the cache; otherwise the caller
     * removes them.
     */
    public ArrayList<Intent> resendIntent(String requestid, boolean remove){
        this.initCachedIntents();
        ArrayList<Intent> intents_to_remove = new ArrayList<Intent>();
        for(Intent cached_intent: this.cached_intents){
            String loop_widget_requestid = cached_intent.getStringExtra("com.velretia.EXTRA_WIDGET_REQUEST_ID");
            if(requestid.contentEquals(loop_widget_requestid)){
                intents_to_remove.add(cached_intent);
                this.signIntent(cached_intent, false, false);
            }
        }

        if(remove){
            for(Intent intent_to_remove: intents_to_remove){
                this.cached_intents.remove(intent_to_remove);
            }
        }

        return intents_to_remove;
    }


    /**
     * Looks the service up by the intent's explicit component. An intent without one yields null.
     */
    private RegisteredService getRegisteredService(Intent intent){
        this.initRegisteredServices();
        ComponentName componentname = intent.getComponent();

        return this.getRegisteredService(componentname);
    }



    /**
     * Linear search: the first entry whose class name and package name both equal the component's
     * is returned, and a null component gives null.
     */
    private RegisteredService getRegisteredService(ComponentName componentname){
        RegisteredService r = null;

        this.initRegisteredServices();
        if(componentname != null){
            String name = componentname.getClassName();
            String package_name = componentname.getPackageName();
            for(RegisteredService registered_service: this.registered_services){
                if(registered_service.name.contentEquals(name)){
                    if(registered_service.package_name.contentEquals(package_name)){
                        r = registered_service;
                        break;
                    }
                }
            }
        }

        return r;
    }



    /**
     * Tokens for one remote service. Its request_id and response_id are put on every intent signed
     * for it.
     */
    public class RegisteredService{

        public String package_name = "";
        public String name = "";

        public String request_id = "";
        public String response_id = "";

        public RegisteredService(String package_name, String name, String request_id, String response_id){
            this.package_name = package_name;
            this.name = name;
            this.request_id = request_id;
            this.response_id = response_id;
        }

    }


}
