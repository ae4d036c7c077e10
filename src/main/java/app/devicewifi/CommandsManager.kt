/*
 * Routes Flutter method-channel calls by method name to Wi-Fi setup handlers that all share one
 * WifiSetupManager. initHandlers must run before any call is dispatched, because it builds the
 * name-to-handler map, and it builds it only once. handleCall looks up the incoming method name
 * and passes the call and its result to the matching handler. Unknown names are answered with an
 * ErrorResponse carrying METHOD_NOT_FOUND, sent through result.success.
 */
package app.devicewifi

import app.commands.CommandHandler
import app.wifi.error.ErrorCode
import app.wifi.error.ErrorInfo
import app.responses.ErrorResponse
import app.wifi.manager.WifiSetupManager
import app.wifi.rx.logDebug
import app.wifi2.ApplyWifiConfigHandler
import app.wifi2.CheckDeviceConnectionHandler
import app.wifi2.ConfigureUserNetworkHandler
import app.wifi2.ConnectDeviceAccessPointHandler
import app.wifi2.EnableStationModeHandler
import app.wifi2.ReconnectUserNetworkHandler
import app.wifi2.ResetDeviceWifiHandler
import app.wifi2.ScanWifiNetworksHandler
import app.wifi2.StartConfiguringWifiHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object CommandsManager {
    /**
     * Stays null until initHandlers runs, and is never replaced after its first assignment.
     */
    private var handlers: Map<String, CommandHandler>? = null

    fun initHandlers(configureDeviceWifiNetworkManager: WifiSetupManager) {
        // A later call with a different manager is ignored, so every handler keeps using the first
        // manager passed in.
        if (handlers == null) {
            handlers = mapOf(
                "INIT_DEVICE_WIFI_CONFIGURATION" to StartConfiguringWifiHandler(configureDeviceWifiNetworkManager),
                "CONNECT_TO_DEVICE_NETWORK" to ConnectDeviceAccessPointHandler(configureDeviceWifiNetworkManager),
                "BACK_TO_HOME_NETWORK" to ReconnectUserNetworkHandler(configureDeviceWifiNetworkManager),
                "RESET_DEVICE_PROFILES" to ResetDeviceWifiHandler(configureDeviceWifiNetworkManager),
                "ENABLE_DEVICE_STATION_MODE" to EnableStationModeHandler(configureDeviceWifiNetworkManager),
                "DEVICE_WIFI_CONFIGURATION" to ConfigureUserNetworkHandler(configureDeviceWifiNetworkManager),
                "TRY_TO_CHECK_DEVICE_FAIL_PHASE" to CheckDeviceConnectionHandler(configureDeviceWifiNetworkManager),
                "REWRITE_USER_ACCESS_POINT" to ApplyWifiConfigHandler(configureDeviceWifiNetworkManager),
                "GET_WIFI_NETWORK_LIST" to ScanWifiNetworksHandler(configureDeviceWifiNetworkManager)
            )
        }
    }

    fun handleCall(methodCall: MethodCall, result: MethodChannel.Result) {
        val method = methodCall.method
        logDebug("[CommandsManager] Run Command: $method")
        // Calls are ignored until initHandlers has been called
        val handlers = this.handlers
        if (handlers != null) {
            if (handlers.containsKey(method)) {
                handlers[method]?.handle(methodCall, result)
            } else {
                // The error goes back as a successful reply whose payload describes the failure,
                // not through result.error.
                result.success(ErrorResponse(
                    error = ErrorInfo(
                        errorMessage = "No Such Method",
                        errorCode = ErrorCode.METHOD_NOT_FOUND
                    )
                ))
            }
        }
    }
}
