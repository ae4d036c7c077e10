/*
 * Joins the Wi-Fi access point whose SSID comes from an AccessPoint, and later returns the device
 * to the user's network. From Android Q on, connect requests a network with exactly that SSID and
 * no internet capability. Below Q it first adds a WifiConfiguration, disables the other networks,
 * enables the target and polls until Wi-Fi is active, then makes the same request. Either way the
 * result arrives through DeviceNetworkCallback. Below Q, saveCurrentNetwork must run before
 * connect, and reconnectToUserNetwork undoes either path.
 */
package app.wifi;

import app.wifi.exception.WifiSetupException;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.PatternMatcher;

import app.wifi.rx.WifiHelper;
import app.wifi.rx.WifiLog;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import logging.AppLog;

import app.wifi.model.AccessPoint;

public class DeviceWifiConnector {
    static final String TAG = "DeviceWifiConnector";

    /**
     * Set only by saveCurrentNetwork below Q; connectToDevice writes the added network id into it,
     * and reconnectToUserNetwork removes that network by this id.
     */
    private WifiConfiguration savedConfig;
    /**
     * Network the user was on before connect; reconnectToUserNetwork re-enables it unless it is
     * -1.
     */
    private int savedNetworkId;
    /**
     * Kept so that reconnectToUserNetwork on Q and later can unregister the callback from the
     * latest connect.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
    /**
     * Ids passed to disableOtherNetworks; reconnectToUserNetwork re-enables them and then clears
     * the list.
     */
    private List<Integer> disabledNetworkIds = new ArrayList<>();

    private WifiManager wifiManager;
    ConnectivityManager connectivityManager;

    private AccessPoint ssidProvider;
    public DeviceWifiConnector(AccessPoint ssidProvider, WifiManager wifiManager, ConnectivityManager connectivityManager) {
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
        this.ssidProvider = ssidProvider;
    }

    /**
     * Drops the current link, then enables the target with disableOthers true so the system tries
     * it alone; if enableNetwork returns false there is no wait.
     */
    private boolean connectToNetwork(int networkId) throws Exception {
        wifiManager.disconnect();
        if (!wifiManager.enableNetwork(networkId, true)) {
            return false;
        }
        return waitForConnection();
    }


    /**
     * Runs inside Single.create, so it runs on the subscribing thread, where the polling below Q
     * can block for up to 15 s, and any exception thrown here reaches the subscriber as onError.
     */
    private void connectToDevice(SingleEmitter<Boolean> callback) throws Exception {
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        int netId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsidPattern(new PatternMatcher(ssidProvider.getSsid(), PatternMatcher.PATTERN_LITERAL))
                    .build();
            networkRequestBuilder.setNetworkSpecifier(specifier);
            // A failed suggestion add is only logged, and the request still goes ahead.
            int code = wifiManager.addNetworkSuggestions(suggestions);
            if (code != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                WifiLog.error("Add networks suggestion failed code " + code, TAG);
            }
        } else {
            // addNetwork returns the new id, or -1 on failure; storing it lets
            // reconnectToUserNetwork remove the added network.
            savedConfig.networkId = wifiManager.addNetwork(savedConfig);
            try {
                // A null SSID makes requireNonNull throw inside this try, so it also ends as
                // DeviceApNotFoundException.
                netId = WifiHelper.INSTANCE.disableOtherNetworks(Objects.requireNonNull(ssidProvider.getSsid()), wifiManager, disabledNetworkIds);
            } catch (Exception e) {
                WifiLog.error("Failed performing Disable All Networks Except Of given Network Id", TAG);
                if (!callback.isDisposed()) {
                    callback.onError(new Exception("DeviceApNotFoundException"));
                }
                return;
            }
            if (netId < 0) {
                if (!callback.isDisposed()) {
                    callback.onError(new Exception("DeviceApNotFoundException"));
                }
                return;
            }

            // Even after a successful poll, the Single succeeds only later, through onAvailable,
            // once requestNetwork below grants the network.
            if (!connectToNetwork(netId)) {
                if (!callback.isDisposed()) {
                    callback.onError(new Exception("WifiExceptionWithResourceMessage: setup_could_not_configure_device_wifi_message_failed_to_connect_to_device"));
                }
                return;
            }
        }
        NetworkRequest networkRequest = networkRequestBuilder.build();
        // Each subscription replaces the stored callback, so only the latest one is unregistered
        // on Q and later.
        networkCallback = new DeviceNetworkCallback(this, callback);

        try {
            AppLog.debug(TAG, "connectToDeviceNetworkAndEnsureIfConnected requestNetwork");
            connectivityManager.requestNetwork(networkRequest, networkCallback);
        } catch (SecurityException e) {
            AppLog.debug(TAG, e.toString());
            if (!callback.isDisposed())
                callback.onError(new WifiSetupException("wifi_setup_write_settings_permission_denied"));
        }
    }

    /**
     * Checks every 200 ms for up to 15 seconds, giving about 75 checks. Only a connected active
     * Wi-Fi network counts, not mobile data.
     */
    private boolean waitForConnection() throws Exception {
        // The connection test runs before the deadline test, so an already active Wi-Fi returns
        // true at once.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new Exception("InterruptedException: " + e);
            }
        }
    }

    /**
     * Nothing runs until subscription, and each subscription repeats the whole connect sequence.
     */
    public Single<Boolean> connect() {
        return Single.create(this::connectToDevice);
    }

    public void saveCurrentNetwork() {
        // Only releases below Q use the saved configuration and id; Q and later connect through a
        // network request instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            savedConfig = WifiHelper.INSTANCE.buildWifiConfiguration(ssidProvider);
            savedNetworkId = getCurrentNetworkId();
        }
    }

    public boolean isConnectedToNetwork() {
        try {
            // Any exception, including a null SSID rejected by requireNonNull, is logged and
            // reported as not connected.
            return WifiHelper.INSTANCE.isConnectedTo(wifiManager, Objects.requireNonNull(ssidProvider.getSsid()));
        } catch (Exception e) {
            WifiLog.error("Failed isConnectedToNetwork: " + e, TAG);
        }
        return false;
    }

    public void reconnectToUserNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                // onLost has already unregistered it.
                WifiLog.debug("Network callback was not registered", TAG);
            }
            // Binding to null returns the process to default routing, undoing the bind made in
            // onAvailable.
            connectivityManager.bindProcessToNetwork(null);
            // Removes the same suggestion list that connectToDevice added; the result code is only
            // logged.
            int resultCode = wifiManager.removeNetworkSuggestions(suggestions);
            switch (resultCode) {
                case WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS:
                    WifiLog.debug("STATUS_NETWORK_SUGGESTIONS_SUCCESS", TAG);
                    break;
                case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL:
                    WifiLog.debug("STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL", TAG);
                    break;
                case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED:
                    WifiLog.debug("STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED", TAG);
                    break;
                case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID:
                    WifiLog.debug("STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID", TAG);
                    break;
                default:
                    WifiLog.debug("ResultCode: " + resultCode, TAG);
            }
        } else {
            // Remove connection config
            if (savedConfig != null && savedConfig.networkId != -1) {
                boolean isRemoved = wifiManager.removeNetwork(savedConfig.networkId);
                if (isRemoved) {
                    AppLog.debug(TAG, "reconnectToUserNetwork: " + savedConfig.networkId + " is removed");
                } else {
                    AppLog.debug(TAG, "reconnectToUserNetwork: " + savedConfig.networkId + " was not removed");
                }
            }

            // Enable connection
            if (savedNetworkId != -1) {
                // With disableOthers true the saved network is left as the only enabled one, and
                // the loop below re-enables the rest.
                boolean isEnabled = wifiManager.enableNetwork(savedNetworkId, true);
                if (isEnabled) {
                    AppLog.debug(TAG, "reconnectToUserNetwork: enable savedNetworkId: " + savedNetworkId);
                } else {
                    AppLog.debug(TAG, "reconnectToUserNetwork: Failed to enable savedNetworkId: " + savedNetworkId);
                }
            }

            // Restore connection
            AppLog.debug(TAG, "Disable all except: " + savedNetworkId);

            // disableOthers false re-enables each network disabled during connect without
            // displacing the saved one, which is skipped because it is already enabled.
            for (int networkId : disabledNetworkIds) {
                if (networkId != savedNetworkId) {
                    wifiManager.enableNetwork(networkId, false);
                }
            }
            AppLog.debug(TAG, "reconnectToUserNetwork: Clear disabled networks and save configuration");
            // Clearing the list stops a later call from re-enabling the same ids again, and
            // saveConfiguration persists the restored states.
            disabledNetworkIds.clear();
            wifiManager.saveConfiguration();
        }
    }

    private int getCurrentNetworkId() {
        return WifiHelper.INSTANCE.getCurrentNetworkId(wifiManager);
    }

}
