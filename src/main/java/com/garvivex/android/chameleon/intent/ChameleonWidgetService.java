/*
 * Base service that sets up a token-based contract with a registrar component in one of four known
 * packages, then passes requests carrying matching tokens to the subclass's onWidgetIntent.
 * onHandleIntent acts as a state machine over request_token and response_token. Both empty means
 * unregistered, only the request token set means registering, and both set means registered. A
 * request that arrives while unregistered is queued and starts requestRegister. The confirmation
 * fills response_token, and confirmRegister sends the queued request ids back. Subclasses reply
 * through respondTo, which stamps both tokens and this service's identity on the response.
 */
package com.garvivex.android.chameleon.intent;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public abstract class ChameleonWidgetService extends IntentService{

    /**
     * Supplied by the registrar in its confirmation intent, and empty until
     * processRegisterResponse accepts one.
     */
    private String response_token = "";
    /**
     * A random UUID set by requestRegister. Together with response_token it encodes the
     * registration state read by isRegistered and isRegistering.
     */
    private String request_token = "";
    /**
     * Set when a register request is sent and cleared when a matching confirmation is processed.
     * processRegisterResponse rejects every confirmation while it is false.
     */
    private boolean awaiting_response_from_chameleon = false;
    /**
     * getChameleonComponent accepts these four package names as a sender, and tries them in its
     * fallback lookup.
     */
    public static final String CHAMELEON_PACKAGE_NAME = "com.velretia";
    public static final String CHAMELEON_TURKCELL_PACKAGE_NAME = "com.velretia.turkcell";
    public static final String CHAMELEON_PHONE_PACKAGE_NAME = "com.velretia.phone";
    public static final String CHAMELEON_PREORDER_PACKAGE_NAME = "com.velretia.preorder";

    /**
     * Full class name of the registrar component. componentExists matches it against both the
     * activities and the services of a package.
     */
    public static final String CHAMELEON_SERVICE_REGISTRAR_ACTIVITY_NAME = "com.garvivex.android.chameleon.intent.RemoteServiceRegistrar";

    /**
     * Called for each intent whose tokens match the current contract, with its extras already
     * parsed. Reply through respondTo.
     */
    public abstract void onWidgetIntent(ChameleonWidgetRequest i_request);

    public ChameleonWidgetService(String i_name) {
        super(i_name);
    }

    public ChameleonWidgetService() {
        super("ChameleonRemoteService");
    }

    /**
     * onHandleIntent is called directly for every start command and the superclass's
     * onStartCommand is not invoked. START_STICKY asks the system to restart the service if it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent i_intent) {

        // An explicit contract request restarts registration from any state, because
        // requestRegister first clears both tokens.
        if (isExplicitContractRequest(i_intent))
        {
            //the client requested to establish contract with chameleon
            requestRegister(i_intent);
        }
        else
        {
            // Registered intents are checked against both tokens. While registering, anything
            // other than a matching confirmation goes to the invalid handler.
            if (isRegistered())
            {
                //in this state contract has been established
                //we have a request/response token valid to the
                //new chameleon server instance
                if (isValidChameleonIntent(i_intent))
                {
                    //this is a request instigated by the new chameleon server
                    onHandleValidChameleonIntent(i_intent);
                }
                else
                {
                    //handle invalid intents
                    onHandleInValidChameleonIntent(i_intent);
                }
            }
            else
            {
                //this service is not registered yet (or it is registering)
                //with a new chameleon instance
                if (!isRegistering())
                {
                    //this service is not registered yet and has no request to do so
                    //log it for later re-sending and make a request to register with the
                    //new chameleon instance
                    if (storeForResendRequest(i_intent))
                    {
                        // The queued intent itself never reaches onWidgetIntent. Only its request
                        // id is later sent back in confirmRegister so the registrar can resend it.
                        requestRegister(i_intent);
                    }
                    else
                    {
                        // An intent without a request id is not queued and does not start
                        // registration while the service is unregistered.
                        onHandleInValidChameleonIntent(i_intent);
                    }
                }
                else
                {
                    //this service has already made a request to register with
                    //a new chameleon server
                    if (processRegisterResponse(i_intent))
                    {
                        //expected response, confirm
                        confirmRegister(i_intent);
                    }
                    else
                    {
                        //invalid intent, handle it
                        onHandleInValidChameleonIntent(i_intent);
                    }
                }
            }
        }
    }

    /**
     * Missing string extras become "". data stays null when the JSON extra is absent, null or
     * unparseable, since any Exception is caught.
     */
    protected void onHandleValidChameleonIntent(Intent i_intent)
    {
        String baseurl = "";
        if (i_intent.hasExtra(ChameleonIntent.EXTRA_WIDGET_BASEURL))
        {
            baseurl = i_intent.getStringExtra(ChameleonIntent.EXTRA_WIDGET_BASEURL);
        }

        String instanceId = "";
        if (i_intent.hasExtra(ChameleonIntent.EXTRA_WIDGET_ID))
        {
            instanceId = i_intent.getStringExtra(ChameleonIntent.EXTRA_WIDGET_ID);
        }

        String requestId = "";
        if (i_intent.hasExtra(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID))
        {
            requestId = i_intent.getStringExtra(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID);
        }

        JSONObject data = null;
        if (i_intent.hasExtra(ChameleonIntent.EXTRA_JSON_DATA))
        {
            try {
                data = new JSONObject(i_intent.getStringExtra(ChameleonIntent.EXTRA_JSON_DATA));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The original intent is kept so that respondTo can resolve the registrar from its
        // sent-from extra.
        ChameleonWidgetRequest request = new ChameleonWidgetRequest();
        request.intent = i_intent;
        request.baseurl = baseurl;
        request.instanceId = instanceId;
        request.requestId = requestId;
        request.data = data;

        onWidgetIntent(request);
    }

    /**
     * No-op by default. Subclasses may override it to react to rejected intents.
     */
    protected void onHandleInValidChameleonIntent(Intent i_intent)
    {

    }

    /**
     * i_request.intent must be non-null because getChameleonComponent reads its extras. When no
     * registrar component resolves, nothing is sent and the caller is not told. The JSON extra is
     * omitted when i_data is null.
     */
    public void respondTo(ChameleonWidgetRequest i_request, JSONObject i_data)
    {
        ComponentName chameleon_component = getChameleonComponent(i_request.intent);

        if (chameleon_component != null)
        {
            Intent response = new Intent();
            response.setAction(ChameleonIntent.ACTION_WIDGET_RESPONSE);
            response.putExtra(ChameleonIntent.EXTRA_WIDGET_ID, i_request.instanceId);
            response.putExtra(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID, i_request.requestId);

            if (i_data != null)
            {
                response.putExtra(ChameleonIntent.EXTRA_JSON_DATA, i_data.toString());
            }

            response.putExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN",request_token);
            response.putExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN",response_token);
            response.putExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME",getPackageName());
            response.putExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME",this.getClass().getName());

            response.setComponent(chameleon_component);

            startService(response);
        }
    }

    /**
     * Created lazily. It holds intents that arrived before registration, though only their request
     * ids are used later.
     */
    private ArrayList<Intent> pending_resend_intents;
    /**
     * Returns false for a null intent or one without a request id, and queues nothing in that
     * case.
     */
    private boolean storeForResendRequest(Intent i_original_intent)
    {
        boolean result = false;
        if ((i_original_intent != null) && (i_original_intent.hasExtra(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID)))
        {
            initPendingResendIntents();
            pending_resend_intents.add(i_original_intent);
            result = true;
        }
        return result;
    }

    private void initPendingResendIntents()
    {
        if (pending_resend_intents == null)
        {
            pending_resend_intents = new ArrayList<>();
        }
    }

    /**
     * Returns null when nothing is queued. Otherwise it returns the request ids in arrival order
     * and empties the queue, so each id is forwarded only once. Example: queued r1 then r2 gives
     * ["r1","r2"] and an empty list.
     */
    private String[] getResendIntentsAndClear()
    {
        String[] result = null;
        if ((pending_resend_intents != null) && (pending_resend_intents.size() > 0))
        {
            result = new String[pending_resend_intents.size()];
            int index = 0;
            for (Intent i_intent : pending_resend_intents)
            {
                result[index] = i_intent.getStringExtra(ChameleonIntent.EXTRA_WIDGET_REQUEST_ID);
                index++;
            }

            pending_resend_intents.clear();
        }

        return result;
    }

    /**
     * True only if both token extras are present and each equals the stored token. Example: stored
     * tokens A and B accept an intent carrying A and B, and reject one carrying A and C.
     */
    private boolean isValidChameleonIntent(Intent i_intent)
    {
        boolean result = false;

        boolean contains_request_token = i_intent.hasExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN");
        boolean contains_response_token = i_intent.hasExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN");

        if (contains_request_token && contains_response_token)
        {
            String rxed_request_token = i_intent.getStringExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN");
            String rxed_response_token = i_intent.getStringExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN");

            if ((rxed_request_token.contentEquals(request_token)) && ((rxed_response_token.contentEquals(response_token))))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * False for a null intent or a null action, so later state checks still run.
     */
    private boolean isExplicitContractRequest(Intent i_intent)
    {
        boolean result = false;

        if ((i_intent != null) &&
                (i_intent.getAction() != null))
        {
            if (i_intent.getAction().contentEquals("com.velretia.registerservice.ACTION_REQUEST_CONTRACT"))
            {
                result = true;
            }
        }

        return result;
    }

    /*
     if the request and response token members contain
     values then contract has been established
     */
    protected boolean isRegistered()
    {
        return ((!request_token.contentEquals("") && !response_token.contentEquals("")));
    }

    /**
     * The request token is set only after a registrar component has been found, so this state
     * means a register request was actually sent.
     */
    protected boolean isRegistering()
    {
        return ((!request_token.contentEquals("") && response_token.contentEquals("")));
    }

    /**
     * Both tokens are cleared first, so if no registrar is found the service falls back to
     * unregistered and returns false. A fresh request token is then generated just before the
     * request is sent.
     */
    public boolean requestRegister(Intent i_intent)
    {
        boolean result = false;
        request_token = "";
        response_token = "";
        ComponentName chameleon = getChameleonComponent(i_intent);

        if (chameleon != null)
        {
            ChameleonWidgetServiceIntent intent = new ChameleonWidgetServiceIntent();
            intent.setAction("com.velretia.registerservice.ACTION_SERVICE_REQUEST_REGISTER");
            intent.setComponent(chameleon);
            request_token = generateServiceGUID();

            intent.putExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN",request_token);
            intent.putExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME",getPackageName());
            intent.putExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME",this.getClass().getName());

            result = true;
            // The flag is set before startService so that a confirmation is accepted as soon as it
            // arrives.
            awaiting_response_from_chameleon = true;

            startService(intent);
        }

        return result;
    }

    /**
     * Accepts only the confirmation action, with both token extras and a request token equal to
     * ours. On success it stores the registrar's response token, which moves the service to
     * registered.
     */
    private boolean processRegisterResponse(Intent i_intent)
    {
        boolean result = false;

        if (
                (i_intent != null) &&
                (awaiting_response_from_chameleon)             &&  //make sure we are waiting for contract response
                (i_intent.getAction() != null)                 &&
                (i_intent.getAction().contentEquals("com.velretia.registerservice.ACTION_SERVICE_REQUEST_REGISTER_CONFIRMATION")) &&
                (i_intent.hasExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN"))      &&
                (i_intent.hasExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN")))
        {
            String sent_request_token = i_intent.getStringExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN");

            if ((sent_request_token != null) && (sent_request_token.contentEquals(request_token)))
            {
                response_token = i_intent.getStringExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN");
                awaiting_response_from_chameleon = false;
                result = true;
            }
        }

        return result;
    }

    /**
     * Echoes both tokens so the registrar can match the contract. Returns false if no registrar
     * resolves, though response_token is already stored by then.
     */
    private boolean confirmRegister(Intent i_intent)
    {
        boolean result = false;
        ComponentName chameleon = getChameleonComponent(i_intent);

        if (chameleon != null)
        {
            ChameleonWidgetServiceIntent intent = new ChameleonWidgetServiceIntent();
            intent.setAction("com.velretia.registerservice.ACTION_SERVICE_CONFIRM_REGISTER");
            intent.setComponent(chameleon);
            intent.putExtra("com.velretia.registerservice.EXTRA_REQUEST_TOKEN", request_token);
            intent.putExtra("com.velretia.registerservice.EXTRA_RESPONSE_TOKEN", response_token);
            intent.putExtra("com.velretia.registerservice.EXTRA_SERVICE_PACKAGE_NAME",getPackageName());
            intent.putExtra("com.velretia.registerservice.EXTRA_SERVICE_NAME",this.getClass().getName());

            /**
             * Pass along the request ids of intents that arrived before registration
             * so they can be resent.
             */
            if ((pending_resend_intents != null) && (pending_resend_intents.size() > 0))
            {
                // getResendIntentsAndClear empties the queue, so a later confirmation will not
                // resend these ids.
                intent.putExtra("com.velretia.registerservice.EXTRA_RESEND_INTENTS",getResendIntentsAndClear());
            }

            result = true;

            startService(intent);
        }

        return result;
    }

    /**
     * A new UUID per attempt means tokens from an earlier contract stop matching.
     */
    private String generateServiceGUID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * A sender named in the sent-from extra is used only if it equals one of the four constants,
     * and that path does not check installation. Otherwise the first installed package with the
     * registrar is chosen, in the order shown. Example: sender "x.y" falls through to the
     * installed-package lookup.
     */
    private ComponentName getChameleonComponent(Intent i_intent)
    {
        String registar_package_name = "";
        if (i_intent.hasExtra("com.velretia.registerservice.EXTRA_REQUEST_SENTFROM"))
        {
            registar_package_name = i_intent.getStringExtra("com.velretia.registerservice.EXTRA_REQUEST_SENTFROM");
        }

        ComponentName result = null;

        //ensure valid package is used, otherwise fall back to installed packages
        if (!registar_package_name.contentEquals("") &&
                (registar_package_name.contentEquals(CHAMELEON_PACKAGE_NAME) ||
                registar_package_name.contentEquals(CHAMELEON_PREORDER_PACKAGE_NAME) ||
                registar_package_name.contentEquals(CHAMELEON_TURKCELL_PACKAGE_NAME) ||
                registar_package_name.contentEquals(CHAMELEON_PHONE_PACKAGE_NAME)))
        {
            result = new ComponentName(registar_package_name, CHAMELEON_SERVICE_REGISTRAR_ACTIVITY_NAME);
        }
        else if (componentExists(this, CHAMELEON_PACKAGE_NAME, CHAMELEON_SERVICE_REGISTRAR_ACTIVITY_NAME)) {
            result = new ComponentName(CHAMELEON_PACKAGE_NAME, CHAMELEON_SERVICE_REGISTRAR_ACTIVITY_NAME);
        } else if (componentExists(this, CHAMELEON_PREORDER_PACKAGE_NAME, CHAMELEON_SERVICE_REGISTRAR_ACTIVITY_NAME)) {
            result = new ComponentName(CHAMELEON_PREORDER_PACKAGE_NAME, CHAMELEON_SERVICE_REGISTRAR_ACTIVITY_NAME);
        } else if (componentExists(this, CHAMELEON_PHONE_PACKAGE_NAME, CHAMELEON_SERVICE_REGISTRAR_ACTIVITY_NAME)) {
            result = new ComponentName(CHAMELEON_PHONE_PACKAGE_NAME, CHAMELEON_SERVICE_REGISTRAR_ACTIVITY_NAME);
        } else if (componentExists(this, CHAMELEON_TURKCELL_PACKAGE_NAME, CHAMELEON_SERVICE_REGISTRAR_ACTIVITY_NAME)) {
            result = new ComponentName(CHAMELEON_TURKCELL_PACKAGE_NAME, CHAMELEON_SERVICE_REGISTRAR_ACTIVITY_NAME);
        }

        return result;
    }

    /**
     * An empty component name only tests whether the package exists. Otherwise activities are
     * searched first, then services, by full class name. Any exception, including a missing
     * package, yields false.
     */
    private boolean componentExists(Context i_context, String i_package_or_componentname, String i_component_name)
    {
        boolean result = false;
        PackageManager pm = i_context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(
                    i_package_or_componentname,
                    PackageManager.GET_ACTIVITIES |
                            PackageManager.GET_SERVICES |
                            PackageManager.GET_META_DATA);

            if (i_component_name.contentEquals(""))
            {
                //just getting package info .. so if successful then element exists
                if (info != null)
                {
                    result = true;
                }
            }
            else
            {
                if (info.activities != null)
                {
                    for (ActivityInfo component : info.activities)
                    {
                        if (component.name.contentEquals(i_component_name))
                        {
                            result = true;
                            break;
                        }
                    }
                }

                if ((!result) && (info.services != null))
                {
                    for (ServiceInfo component : info.services)
                    {
                        if (component.name.contentEquals(i_component_name))
                        {
                            result = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
