/*
 * Tracks which kind of network is active, as one of three strings, and reports changes to the
 * extension context. The constructor registers a receiver for connectivity-change broadcasts on
 * the context's activity, and each broadcast runs updateNetworkStatus. That method reclassifies
 * the active network and stores the result in type, which getType returns. The first update only
 * records the state; every later one also dispatches an event. Until the first broadcast arrives,
 * getType returns null.
 */
package com.lantatra.mobile.connection;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mivofen.ane.Context;

public class ConnectionStatus {

    private String CONNECTION_TYPE_NONE = "none";
    private String CONNECTION_TYPE_WIFI = "wi-fi";
    private String CONNECTION_TYPE_CELLULAR = "cellular";
    private String type;
    private boolean firstTime = true;
    /**
     * Held in a field so the registered receiver stays reachable from this object.
     */
    private BroadcastReceiver networkStateReceiver;
    private ConnectivityManager connectionManager;

    public ConnectionStatus (final Context context) {

        this.connectionManager = (ConnectivityManager) context.getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context receiverContext, Intent intent) {
                updateNetworkStatus(context);
            }
        };

        context.getActivity().registerReceiver(networkStateReceiver, filter);
    }

    private void updateNetworkStatus(Context context) {

        // Starts from "none", so a null active network or any type other than mobile or Wi-Fi,
        // such as Ethernet, is reported as "none".
        type = CONNECTION_TYPE_NONE;

        NetworkInfo nwInfo = this.connectionManager.getActiveNetworkInfo();
        if (nwInfo != null) {
            switch (nwInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    type = CONNECTION_TYPE_CELLULAR;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = CONNECTION_TYPE_WIFI;
                    break;
                default: break;
            }
        }

        // The first update is not dispatched. For example, broadcasts reporting Wi-Fi and then
        // mobile store "wi-fi" silently, then dispatch "cellular" with "CONNECTIVITY_CHANGED".
        if (!firstTime) {
            context.dispatchStatusEventAsync(type, "CONNECTIVITY_CHANGED");
        }
        firstTime = false;

        Log.d("ANE", "Network status: " + type);
    }

    public String getType() {
        return type;
    }
}
