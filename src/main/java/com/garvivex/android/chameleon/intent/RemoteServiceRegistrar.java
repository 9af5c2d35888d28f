/*
 * Runs the service side of a two-step registration handshake with remote services and filters
 * their widget responses. A register request stores the service's request token as pending and is
 * answered with a confirmation carrying that token plus a fresh random response token. A confirm
 * request that echoes both pending tokens promotes them to active, marks the service confirmed,
 * and announces it inside the app by local broadcast. A widget response is rebroadcast locally
 * only when it names a confirmed service and carries its active tokens; otherwise it is dropped.
 * Registration state is held in memory in this service instance.
 */
package com.garvivex.android.chameleon.intent;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class RemoteServiceRegistrar  extends IntentService {
    public static final String TAG = "ChameleonDebug.RemoteServiceRegistrar";

    /**
     * Entries are matched by package plus class name, created lazily, and kept only as long as
     * this service object.
     */
    private ArrayList<RegisteredService> registered_services;

    public RemoteServiceRegistrar(){
        super("RemoteServiceRegistrar");

    }

    /**
     * Handles the intent directly on the thread that delivers start commands. Since super is not
     * called, the IntentService worker queue is never used. START_STICKY lets the system restart
     * the service with a null intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.onHandleIntent(intent);

        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            Log.d(RemoteServiceRegistrar.TAG, "onHandleIntent:"+intent.getAction());
            if(this.isWidgetResponse(intent)){
                this.processWidgetResponse(intent);
            }else if(this.isRegisterRequest(intent)){
                this.registerService(intent);
            }else if(this.isConfirmRegisterRequest(intent)){
                this.confirmService(intent);
            }
        }
    }

    private boolean isWidgetResponse(Intent intent){
        boolean r = false;

        if(intent.getAction().contentEquals("com.velretia.ACTION_WIDGET_RESPONSE")){
            r = true;
        }

         return r;
    }

    /**
     * A response needs all four extras, and if any is missing it is dropped without a log line. It
     * passes only if the named service is confirmed and both tokens equal the active pair, not the
     * pending pair, so a re-registering service keeps its previous tokens until the new
     * confirmation succeeds.
     */
    private boolean processWidgetResponse(Intent intent){
        boolean r = false;

        if((intent.hasExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN")) && (intent.hasExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN")) && (intent.hasExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME")) && (intent.hasExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME"))) {
            String package_name = intent.getStringExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME");
            String service_name = intent.getStringExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME");
            String request_id = intent.getStringExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN");
            String response_id = intent.getStringExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN");

            RegisteredService registered_service = this.getRegisteredService(package_name, service_name);
            if((registered_service != null) && (registered_service.confirmed) && (registered_service.request_id.contentEquals(request_id)) && (registered_service.response_id.contentEquals(response_id))){
               //Is ok to send to Chameleon.
                Log.d(RemoteServiceRegistrar.TAG, "Response is ok to send to Chameleon");
                // The component is cleared so the rebroadcast intent no longer names this service.
                // LocalBroadcastManager delivers it only within this app's process.
                intent.setComponent(null);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }else{
                Log.d(RemoteServiceRegistrar.TAG, "Reject response!");
            }
        }
        return r;
    }


    private boolean isRegisterRequest(Intent intent){
        boolean r = false;

        if(intent.getAction().contentEquals("com.velretia.registerservice.ACTION_SERVICE_REQUEST_REGISTER")){
            r = true;
        }

        return r;
    }

    private boolean isConfirmRegisterRequest(Intent intent){
        boolean r = false;

        if(intent.getAction().contentEquals("com.velretia.registerservice.ACTION_SERVICE_CONFIRM_REGISTER")){
            r = true;
        }

        return r;
    }

    /**
     * A new service is stored with the request token as pending. For a known service only the
     * pending request token is replaced, and its active tokens and confirmed flag stay as they
     * were. Either way, a confirmation is sent back.
     */
    private void registerService(Intent intent){
        Log.d(RemoteServiceRegistrar.TAG, "registerService:");
        if((intent.hasExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN")) && (intent.hasExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME")) && (intent.hasExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME"))){
            String package_name = intent.getStringExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME");
            String service_name = intent.getStringExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME");
            String request_id = intent.getStringExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN");


            Log.d(RemoteServiceRegistrar.TAG, "registerService:"+package_name+":"+service_name+":"+request_id);
            RegisteredService registered_service = this.getRegisteredService(package_name, service_name);
            if(registered_service == null){
                registered_service = new RegisteredService(package_name, service_name, request_id);
                this.addRegisteredService(registered_service);
            }else{
                registered_service.pending_request_id = request_id;
            }
            this.sendConfirmation(registered_service);
        }
    }

    /**
     * Each call makes a new pending response token, so only a reply to the latest confirmation can
     * match. Example: two register requests in a row produce tokens U1 then U2, and a confirm
     * carrying U1 then fails the check in confirmService.
     */
    private void sendConfirmation(RegisteredService registered_service){
        registered_service.pending_response_id = this.generateServiceGUID();

        Log.d(RemoteServiceRegistrar.TAG, "sendConfirmation:"+registered_service.package_name+":"+registered_service.name+":"+registered_service.pending_request_id+":"+registered_service.pending_response_id);

        Intent intent = new ChameleonWidgetServiceIntent();
        // The confirmation is addressed explicitly to the component named in the register request.
        intent.setComponent(new ComponentName(registered_service.package_name,registered_service.name));
        intent.setAction("com.velretia.registerservice.ACTION_SERVICE_REQUEST_REGISTER_CONFIRMATION");
        intent.putExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN", registered_service.pending_request_id);
        intent.putExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN", registered_service.pending_response_id);
        intent.putExtra("com.velretia.registerservice.EXTRA_REQUEST_SENTFROM", this.getApplicationInfo().packageName);

        this.startService(intent);
    }


    /**
     * A confirm is accepted only when both tokens equal the pending pair; an unknown service or a
     * mismatch is dropped silently. Resend ids are optional and are passed on unchanged.
     */
    private void confirmService(Intent intent){
        Log.d(RemoteServiceRegistrar.TAG, "confirmService:");
        if((intent.hasExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN")) && (intent.hasExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME")) && (intent.hasExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME"))) {
            String package_name = intent.getStringExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME");
            String service_name = intent.getStringExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME");
            String request_id = intent.getStringExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN");
            String response_id = intent.getStringExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN");

            RegisteredService registered_service = this.getRegisteredService(package_name, service_name);
            if((registered_service != null) && (registered_service.pending_request_id.contentEquals(request_id)) && (registered_service.pending_response_id.contentEquals(response_id))){
                Log.d(RemoteServiceRegistrar.TAG, "confirmService:confirmed");
                registered_service.confirm();
                String[] resend_intents = null;
                if(intent.hasExtra("com.velretia.registerservice.EXTRA_RESEND_INTENTS")){
                    resend_intents = intent.getStringArrayExtra("com.velretia.registerservice.EXTRA_RESEND_INTENTS");
                    // The ids are joined for the log only, each followed by a comma, so a and b
                    // become a,b,
                    String r = "";
                    for(String resend_intent_id: resend_intents){
                        r = r + resend_intent_id+",";
                    }
                    Log.d(RemoteServiceRegistrar.TAG, "confirmService:resend intents:"+r);
                }

                this.sendConfirmedServiceToChameleon(registered_service, resend_intents);
            }
        }
    }

    /**
     * Announces the newly active tokens and the service identity in-process with
     * ACTION_ADD_REGISTERED_SERVICE. The resend ids extra is added only when the confirm carried
     * it.
     */
    private void sendConfirmedServiceToChameleon(RegisteredService registered_service, String[] resend_intents){
        Log.d(RemoteServiceRegistrar.TAG, "sendConfirmedServiceToChameleon");
        Intent intent = new Intent();
        intent.setAction("com.velretia.registerservice.ACTION_ADD_REGISTERED_SERVICE");
        intent.putExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN", registered_service.request_id);
        intent.putExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN", registered_service.response_id);
        intent.putExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME", registered_service.package_name);
        intent.putExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME", registered_service.name);
        if(resend_intents != null){
            intent.putExtra("com.velretia.registerservice.EXTRA_RESEND_INTENTS",resend_intents);
        }
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }


    private void initRegisteredServices(){
        if(this.registered_services == null){
            this.registered_services = new ArrayList<RegisteredService>();
        }
    }

    private void addRegisteredService(RegisteredService registered_service){
        this.initRegisteredServices();
        this.registered_services.add(registered_service);
    }


    /**
     * Linear search by exact package and class name, returning the first match or null.
     */
    private RegisteredService getRegisteredService(String package_name, String name){
        this.initRegisteredServices();

        RegisteredService r = null;

        for(RegisteredService registered_service: this.registered_services){
            if(registered_service.package_name.contentEquals(package_name) &&  registered_service.name.contentEquals(name)){
                r = registered_service;
                break;
            }
        }
        return r;
    }

    /**
     * Random UUID string, used as the response token the remote service must echo back.
     */
    private String generateServiceGUID(){
        return UUID.randomUUID().toString();
    }

    /**
     * Tracks one remote service through the handshake. Pending tokens hold a registration in
     * progress; once it completes, the active tokens and the confirmed flag are set.
     */
    public class RegisteredService{

        public String package_name = "";
        public String name = "";

        public String pending_request_id = "";
        public String pending_response_id = "";

        public String request_id = "";
        public String response_id = "";

        public boolean confirmed = false;

        public RegisteredService(String package_name, String name){
            this.package_name = package_name;
            this.name = name;
        }

        public RegisteredService(String package_name, String name, String request_id){
            this.package_name = package_name;
            this.name = name;
            this.pending_request_id = request_id;
        }

        /**
         * Copies the pending pair to active. The pending fields are left unchanged, so a repeated
         * confirm with the same tokens succeeds again.
         */
        public void confirm(){
            this.request_id = this.pending_request_id;
            this.response_id = this.pending_response_id;
            this.confirmed = true;
        }
    }
}
