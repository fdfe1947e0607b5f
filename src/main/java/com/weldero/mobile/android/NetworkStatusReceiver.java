package com.weldero.mobile.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class NetworkStatusReceiver extends ConnectivityManager.NetworkCallback {
    final NetworkRequest mNetworkRequest;

    /**
     * Constructs a NetworkRequest for cellular and wifi transports.
     */
    public NetworkStatusReceiver() {
        mNetworkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build();
    }

    /**
     * Will register the callback on the Network Status Receiver
     * @param context per docs the context must not be null
     */
    public void enable(final Context context) {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(mNetworkRequest, this);
        }
    }

    /**
     * When a network becomes available update the network status.
     *
     * @param network the network that became available.
     */
    @Override
    public void onAvailable(Network network) {
        AWContainerApp.mSessionController.updateNetworkStatus();
    }

    /**
     * When a network is lost update the network status.
     *
     * @param network the network that was lost.
     */
    @Override
    public void onLost(Network network) {
        AWContainerApp.mSessionController.updateNetworkStatus();
    }

    /**
     * When no matching network is available update the network status.
     */
    @Override
    public void onUnavailable() {
        AWContainerApp.mSessionController.updateNetworkStatus();
    }

    /**
     * Disable the receiver.
     *
     * @param context per docs the context must not be null.
     */
    public void unregister(final Context context) {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(this);
        }
    }
}
