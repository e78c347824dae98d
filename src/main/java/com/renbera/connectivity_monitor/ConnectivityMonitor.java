package com.renbera.connectivity_monitor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the active network and broadcasts its state to the screens' connectivity banners.
 */
public class ConnectivityMonitor {

    /**
     * Broadcasts CONNECTION_STATE_CHANGED with CONNECTION_LOST when no network is connected,
     * POOR_CONNECTION on a slow mobile network, and CONNECTION_RESTORED on any other network only
     * when notifyRestored asks for it.
     */
    public void checkInternetConnection(Context context, boolean notifyRestored) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        String state = null;
        if (network == null || !network.isConnected()) {
            state = "CONNECTION_LOST";
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE && isSlow(network.getSubtype())) {
            state = "POOR_CONNECTION";
        } else if (notifyRestored) {
            state = "CONNECTION_RESTORED";
        }
        if (state != null) {
            Intent intent = new Intent("CONNECTION_STATE_CHANGED");
            intent.putExtra("CONNECTION_STATE", state);
            context.sendBroadcast(intent);
        }
    }

    private boolean isSlow(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }
}
