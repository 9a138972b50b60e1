/*
 * Callbacks that each take one boolean; NetworkChangeReceiver calls all seven on every broadcast
 * it handles while this observer is set.
 */
package com.melritec.kuende.utils.network;

public interface NetworkStateObserver {

    void onNetworkConnecting(boolean state);

    void onNetworkConnectivityChanged(boolean state);

    void onTypeBluetoothConnected(boolean state);

    void onTypeEthernetConnected(boolean state);

    void onTypeMobileConnected(boolean state);

    void onTypeWifiConnected(boolean state);

    void onTypeWimaxConnected(boolean state);
}
