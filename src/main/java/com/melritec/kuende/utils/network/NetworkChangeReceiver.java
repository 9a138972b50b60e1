/*
 * Reads the active network from the system connectivity service each time a broadcast arrives and
 * passes the result to the registered NetworkStateObserver. It reports overall connectivity first,
 * then whether a connection is being set up, then one flag per transport type. The observer is set
 * through setNetworkStateObserver, and nothing is reported while it is null.
 */
package com.melritec.kuende.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkChangeReceiver";
    NetworkStateObserver networkStateObserver;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Without an observer the broadcast is ignored, and the connectivity service is not
        // queried at all.
        if (networkStateObserver != null) {

            NetworkInfo networkInfo = getNetworkInfo(context);
            // This queries the active network a second time; the connecting flag below is also
            // true while a connection is still being set up.
            boolean isConnected = isNetWorkConnected(context);
            networkStateObserver.onNetworkConnectivityChanged(isConnected);
            networkStateObserver.onNetworkConnecting(networkInfo != null && networkInfo.isConnectedOrConnecting());

            // At most one type flag is true, matching getType; a Wi-Fi network gives true to
            // onTypeWifiConnected and false to the other four, while any other type gives false to
            // all five.
            if (isConnected && networkInfo != null) {
                int type = networkInfo.getType();
                networkStateObserver.onTypeWifiConnected(type == ConnectivityManager.TYPE_WIFI);
                networkStateObserver.onTypeMobileConnected(type == ConnectivityManager.TYPE_MOBILE);
                networkStateObserver.onTypeBluetoothConnected(type == ConnectivityManager.TYPE_BLUETOOTH);
                networkStateObserver.onTypeEthernetConnected(type == ConnectivityManager.TYPE_ETHERNET);
                networkStateObserver.onTypeWimaxConnected(type == ConnectivityManager.TYPE_WIMAX);
            } else {
                // When offline or with no active network, all five type callbacks receive false,
                // so observers can clear state set by an earlier broadcast.
                networkStateObserver.onTypeWifiConnected(false);
                networkStateObserver.onTypeMobileConnected(false);
                networkStateObserver.onTypeBluetoothConnected(false);
                networkStateObserver.onTypeEthernetConnected(false);
                networkStateObserver.onTypeWimaxConnected(false);
            }
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as not connected
     * here.
     */
    protected boolean isNetWorkConnected(final Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    protected NetworkInfo getNetworkInfo(final Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public NetworkStateObserver getNetworkStateObserver() {
        return networkStateObserver;
    }

    public void setNetworkStateObserver(final NetworkStateObserver networkStateObserver) {
        this.networkStateObserver = networkStateObserver;
    }
}
