/*
 * Turns the call's argument map into an AccessPoint and stores it on the shared manager. The reply
 * is replySuccess, or an error map holding only the exception message.
 */
package app.wifi2

import app.wifi.error.ErrorInfo
import app.wifi.handler.BaseHandler
import app.wifi.manager.WifiSetupManager
import app.wifi.model.AccessPoint
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ApplyWifiConfigHandler(
    configureDeviceWifiNetworkManager: WifiSetupManager,
) : BaseHandler(configureDeviceWifiNetworkManager) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A null or non-map argument throws here, and the catch turns that into an error map
            // like any other failure.
            val accessPointRaw = call.arguments as Map<String, Any?>
            val accessPoint = AccessPoint(accessPointRaw)
            manager.setUserAccessPoint(accessPoint)
            replySuccess(result)
        } catch (ex: Exception) {
            result.success(errorResult(ex.message))
        }
    }

    private fun errorResult(message: String?): Map<String, Any?> {
        return responseMap(errorInfo = ErrorInfo(errorMessage = message))
    }
}
