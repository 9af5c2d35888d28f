/*
 * A monitor with type code 16. At construction it queries ConnectivityManager for the active
 * network and checks whether it is connected.
 */
package com.garvivex.android.chameleon.contextualization.monitors;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvivex.android.chameleon.contextualization.ContextAgent;

public class NetworkContextMonitor extends BaseContextMonitor{
    NetworkInfo networkInfo = null;

    public NetworkContextMonitor(ContextAgent contextAgent){
        super(contextAgent);
        init();
    }

    @Override
    public void destroy(){
        super.destroy();
    }

    private void init(){
        type = 16;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // This local hides the networkInfo field, so the field keeps its null.
        // getActiveNetworkInfo returns null when no network is active, hence the check below.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            if(networkInfo.isConnected()){

            }
        }
    }
}
