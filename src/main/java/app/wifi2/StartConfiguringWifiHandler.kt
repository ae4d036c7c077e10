/*
 * Reads the DEVICE_ACCESS_POINT and USER_WIFI_NETWORK_ACCESS_POINT argument maps and builds an
 * AccessPoint from each. The manager then connects to the device with both, and the returned
 * sysParams are sent back.
 */
package app.wifi2

import app.wifi.error.ErrorCode
import app.wifi.error.ErrorCode2
import app.wifi.error.ErrorInfo
import app.wifi.handler.BaseHandler
import app.wifi.manager.WifiSetupManager
import app.wifi.model.AccessPoint
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StartConfiguringWifiHandler(
    configureDeviceWifiNetworkManager: WifiSetupManager,
) : BaseHandler(configureDeviceWifiNetworkManager) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val rawDeviceAccessPoint = call.argument<Map<String, Any?>>("DEVICE_ACCESS_POINT")
        val rawUserNetworkAccessPoint =
            call.argument<Map<String, Any?>>("USER_WIFI_NETWORK_ACCESS_POINT")

        // If either key is missing or null, the reply is an error map with ACCESS_POINT_NULL and
        // no connection is attempted. For example, a call that supplies only the device map still
        // fails here.
        if (rawDeviceAccessPoint == null || rawUserNetworkAccessPoint == null) {
            result.success(
                responseMap(
                    errorInfo = ErrorInfo(
                        errorMessage = "Access point shouldn't be null",
                        errorCode2 = ErrorCode2.ACCESS_POINT_NULL,
                        errorCode = ErrorCode.ERROR_DURING_STARTING_CONFIGURING_WIFI
                    )
                )
            )
            return
        }

        val deviceAccessPoint = AccessPoint(rawDeviceAccessPoint)
        val userNetworkAccessPoint = AccessPoint(rawUserNetworkAccessPoint)
        // connectToDevice returns its value directly, so the reply is sent before this method
        // returns, unlike the Rx-based handlers.
        val existSysParams =
            manager.connectToDevice(deviceAccessPoint, userNetworkAccessPoint)
        result.success(responseMap(sysParams = existSysParams))
    }
}
