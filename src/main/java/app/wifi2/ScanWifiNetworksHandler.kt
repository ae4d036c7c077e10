/*
 * Answers a method call with the list emitted by the manager's scanWifiNetworks Single. The Single
 * runs through ioToMainSingle and is observed by ScanObserver, which holds the call's result and
 * the handler for building reply maps.
 */
package app.wifi2

import app.wifi.error.ErrorCode
import app.wifi.error.ErrorInfo
import app.wifi.handler.BaseHandler
import app.wifi.manager.WifiSetupManager
import app.wifi.rx.ioToMainSingle
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable

class ScanWifiNetworksHandler(
    configureDeviceWifiNetworkManager: WifiSetupManager,
) : BaseHandler(configureDeviceWifiNetworkManager) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        manager.scanWifiNetworks()
            .ioToMainSingle()
            .subscribe(ScanObserver(result, this))
    }

    /**
     * Typed as List<*>, so a list of any element type goes straight to responseMap without a cast.
     */
    private class ScanObserver(
        val result: MethodChannel.Result,
        val handler: ScanWifiNetworksHandler
    ) : SingleObserver<List<*>> {

        override fun onSubscribe(d: Disposable) {
        }

        /**
         * An empty scan list is still a success reply, not an error.
         */
        override fun onSuccess(t: List<*>) {
            result.success(handler.responseMap(t))
        }

        /**
         * Failures reply through result.success with ERROR_DURING_GETTING_WIFI_NETWORK_LIST and
         * the throwable's message.
         */
        override fun onError(e: Throwable) {
            result.success(
                handler.errorResponse(
                    null,
                    errorInfo = ErrorInfo(
                        errorMessage = e.message,
                        errorCode = ErrorCode.ERROR_DURING_GETTING_WIFI_NETWORK_LIST,
                    )
                )
            )
        }
    }


}
