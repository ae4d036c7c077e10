/*
 * Drives a device's Wi-Fi setup from the phone as RxJava streams, talking to the device over HTTP
 * at a fixed address and moving the phone between the device's network and the user's.
 * connectToDevice must run first: it stores the user's access point and creates the shared
 * DeviceWifiConnector, which checkNetworkConnected, monitorConnection and
 * reconnectToUserWifiNetwork dereference with !!. resetDeviceNetwork chains profile reset, station
 * mode and reconnect in that order. monitorConnection waits for the connection attempt and, if the
 * phone is still on the device network afterwards, turns the device's reported fail phase into a
 * typed error while always starting a reconnect to the user's network.
 */
package app.wifi.manager

import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import app.wifi.DeviceWifiConnector
import app.wifi.FailPhase
import app.wifi.exception.ServerConnectionException
import app.wifi.exception.WifiConnectionException
import app.wifi.exception.WifiSetupException
import app.wifi.model.AccessPoint
import app.wifi.model.WifiNetwork
import app.wifi.rx.logDebug
import com.google.gson.JsonParser
import http.DeviceClient
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import logging.AppLog
import java.io.IOException
import java.util.EnumSet
import java.util.concurrent.TimeUnit

class WifiSetupManager(
    private val wifiManager: WifiManager,
    private val connectivityManager: ConnectivityManager
) {
    /**
     * Null until connectToDevice runs; it is created once and then reused, so later calls with a
     * different device access point keep the first connector.
     */
    private var wifiConnectionManager: DeviceWifiConnector? = null
    /**
     * Supplies the SSID and password that resetDeviceProfiles sends; it is set by connectToDevice
     * or setUserAccessPoint.
     */
    private var userAccessPoint: AccessPoint? = null
    private val deviceClient = DeviceClient("192.168.1.1", 80)
    /**
     * Phases that monitorConnection reports as ServerConnectionException; any other reported phase
     * becomes WifiConnectionException.
     */
    private val failPhases = EnumSet.of(
        FailPhase.NTP_FAILURE,
        FailPhase.CONFIG_CALL_FAILED,
        FailPhase.MQTT_CONNECTION_FAILED
    )
    private val logTag = WifiSetupManager::class.java.simpleName

    fun resetDeviceNetwork(): Completable {
        // Each step subscribes only after the previous one completes, so an error in any step
        // stops the rest, including the reconnect.
        return resetDeviceProfiles()
            .andThen(enableStationMode())
            .andThen(reconnectToUserWifiNetwork())
    }

    fun checkNetworkConnected(): Single<Boolean> {
        // Throws NullPointerException at call time, not through the Single, if connectToDevice has
        // not run.
        return wifiConnectionManager!!.connect()
    }

    @Throws(IOException::class)
    fun enableStationMode(): Completable {
        return Completable.create { emitter ->
            try {
                // Only IOException is mapped to a WifiSetupException carrying a message key; other
                // exceptions are not caught here.
                deviceClient.enableStationMode(7L, TimeUnit.SECONDS, wifiManager)
                if (!emitter.isDisposed) {
                    emitter.onComplete()
                }
            } catch (e: IOException) {
                if (!emitter.isDisposed) {
                    emitter.onError(WifiSetupException("setup_could_not_configure_device_wifi_message_failed_to_enable_station_mode"))
                }
            }
        }
    }

    fun scanWifiNetworks(): Single<List<*>> {
        return Single.create { emitter ->
            try {
                val json = deviceClient.getWifiList(20L, TimeUnit.SECONDS, wifiManager)
                if (json != null) {
                    val networks = ArrayList<WifiNetwork>()
                    // Expects a JSON array of objects, e.g.
                    // [{"ssid":"Home","rssi":-50,"securityType":"WPA2"}] emits ["Home"]; a
                    // non-array body or a missing field throws and reaches the catch below.
                    val rootObject = JsonParser.parseString(json).asJsonArray
                    for (networkObject in rootObject) {
                        networks.add(
                            WifiNetwork(
                                networkObject.asJsonObject.get("ssid").asString,
                                networkObject.asJsonObject.get("rssi").asInt,
                                networkObject.asJsonObject.get("securityType").asString
                            )
                        )
                    }
                    if (!emitter.isDisposed) {
                        // Only SSIDs are emitted; rssi and securityType are parsed and then
                        // dropped.
                        emitter.onSuccess(networks.map { it.ssid })
                    }
                } else if (!emitter.isDisposed) {
                    emitter.onError(Exception("No devices were found"))
                }
            } catch (e: Exception) {
                logDebug("[$logTag] Failed Wifi: $e")
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }
        }
    }

    fun connectToDevice(deviceAccessPoint: AccessPoint, userAccessPoint: AccessPoint?): Boolean {
        return try {
            // Overwritten on every call, even with null. A null here makes resetDeviceProfiles
            // throw NullPointerException.
            this.userAccessPoint = userAccessPoint
            if (wifiConnectionManager == null) {
                wifiConnectionManager = DeviceWifiConnector(deviceAccessPoint, wifiManager, connectivityManager)
            }
            // Any failure here, including in the connector's constructor, returns false instead of
            // throwing.
            wifiConnectionManager!!.saveCurrentNetwork()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @Throws(IOException::class)
    fun monitorConnection(): Completable {
        // The Boolean from connect is discarded; only success or failure matters.
        return wifiConnectionManager!!.connect()
            .ignoreElement()
            .onErrorResumeNext { e ->
                e.printStackTrace()
                // On failure the stream falls back to reconnecting and, if that completes, still
                // runs the fail-phase check below.
                reconnectToUserWifiNetwork()
            }
            .doOnComplete({
                try {
                    // While still on the device network, ask the device why it failed
                    if (wifiConnectionManager != null && wifiConnectionManager!!.isConnectedToNetwork()) {
                        var phase: FailPhase? = null

                        try {
                            phase = deviceClient.getInsideDeviceFailPhase(wifiManager)
                            AppLog.debug("tryToCheckDeviceFailPhase", "phase = $phase")
                        } catch (e: IOException) {
                            AppLog.error("tryToCheckDeviceFailPhase", "getInsideDeviceFailPhase error", e)
                        }

                        if (phase != null) {
                            if (failPhases.contains(phase)) {
                                // E.g. NTP_FAILURE gives ServerConnectionException; the exception
                                // thrown in doOnComplete becomes the stream's error.
                                throw ServerConnectionException()
                            } else {
                                throw WifiConnectionException()
                            }
                        } else {
                            // A failed or null phase query is also an error, so staying on the
                            // device network never lets this stream complete normally.
                            throw IOException("getInsideDeviceFailPhase error")
                        }
                    }
                } finally {
                    // Runs whether or not the block above threw. A failed reconnect is logged there
                    // and does not replace the failure above.
                    reconnectToUserWifiNetwork().onErrorComplete().subscribe()
                }
            })
    }

    fun reconnectToUserWifiNetwork(): Completable {
        return Completable.create { emitter ->
            try {
                // The !! sits inside the try, so a missing connector arrives as onError instead of
                // a throw at call time.
                wifiConnectionManager!!.reconnectToUserNetwork()

                if (!emitter.isDisposed) {
                    emitter.onComplete()
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) {
                    AppLog.warn(logTag, "reconnectToUserWifiNetwork: $e")
                    emitter.onError(e)
                }
            }
        }
    }

    @Throws(IOException::class)
    fun resetDeviceProfiles(): Completable {
        return Completable.create { emitter ->
            try {
                // A null password is sent as an empty string.
                val password = userAccessPoint!!.password ?: ""

                if (userAccessPoint?.ssid != null) {
                    // The two timeouts here are in minutes, while the other device calls use
                    // seconds.
                    deviceClient.resetProfiles(
                        userAccessPoint!!.ssid!!, password,
                        30L, TimeUnit.MINUTES,
                        7L, TimeUnit.MINUTES,
                        wifiManager
                    )
                } else {
                    if (!emitter.isDisposed) {
                        // After onError the emitter reports itself disposed, so the onComplete
                        // below is skipped.
                        emitter.onError(WifiSetupException("Failed to reset device WiFi profiles: UserAccessPoint is null"))
                    }
                }

                if (!emitter.isDisposed) {
                    emitter.onComplete()
                }
            } catch (e: IOException) {
                AppLog.warn(logTag, "Failed to resetProfiles: $e")
                if (!emitter.isDisposed) {
                    emitter.onError(WifiSetupException("Failed to reset device WiFi profiles"))
                }
            }
        }
    }


    fun setUserAccessPoint(userAccessPoint: AccessPoint) {
        // Unlike connectToDevice, this accepts only a non-null access point and leaves the
        // connector untouched.
        this.userAccessPoint = userAccessPoint
    }
}
