/*
 * Turns ConnectivityManager network events into the result of the RxJava Single that
 * DeviceWifiConnector builds in connect. onAvailable routes the whole process over the granted
 * network and emits true; onLost restores default routing, unregisters this callback and fails the
 * Single; onUnavailable fails it; onLosing only logs. Each emit is skipped once the emitter is
 * disposed, which in RxJava also holds after its first success or error, so a loss after success
 * emits nothing.
 */
package app.wifi;

import android.net.ConnectivityManager;
import android.net.Network;

import io.reactivex.rxjava3.core.SingleEmitter;

import logging.AppLog;

class DeviceNetworkCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Used only for its connectivityManager, so binding and unregistering go through the same
     * manager the connector registered with.
     */
    final DeviceWifiConnector connector;
    final SingleEmitter<Boolean> callback;

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        boolean bindProcessToNetwork = connector.connectivityManager.bindProcessToNetwork(network);
        AppLog.debug(DeviceWifiConnector.TAG, "connectToDeviceNetworkAndEnsureIfConnected onAvailable. bindProcessToNetwork: " + bindProcessToNetwork);
        if (!callback.isDisposed()) {
            callback.onSuccess(true);
        }
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
        AppLog.error(DeviceWifiConnector.TAG, "onLosing Network: " + network.toString() + ", maxMsToLive: " + maxMsToLive);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        boolean returnToDefaultNetwork = connector.connectivityManager.bindProcessToNetwork(null);
        connector.connectivityManager.unregisterNetworkCallback(this);
        AppLog.debug(DeviceWifiConnector.TAG, "connectToDeviceNetworkAndEnsureIfConnected onLost. bindProcessToNetwork: " + returnToDefaultNetwork);
        if (!callback.isDisposed()) {
            AppLog.error(DeviceWifiConnector.TAG, "Connection lost");
            callback.onError(new Exception("Connection lost"));
        }
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        AppLog.error(DeviceWifiConnector.TAG, "onUnavailable");
        if (!callback.isDisposed()) {
            AppLog.error(DeviceWifiConnector.TAG, "Connection unavailable");
            callback.onError(new Exception("Connection unavailable"));
        }
    }

    DeviceNetworkCallback(DeviceWifiConnector deviceWifiConnector, SingleEmitter<Boolean> connectCallback) {
        this.connector = deviceWifiConnector;
        this.callback = connectCallback;
    }
}
