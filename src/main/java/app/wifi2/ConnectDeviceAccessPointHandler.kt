/*
 * Answers a method call with whether the manager's checkNetworkConnected Single reports a
 * connection. The Single runs through ioToMainSingle. ConnectObserver keeps the call's result and
 * the handler so it can build replies with the handler's responseMap and errorResponse.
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

class ConnectDeviceAccessPointHandler(
    configureDeviceWifiNetworkManager: WifiSetupManager,
) : BaseHandler(configureDeviceWifiNetworkManager) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        manager.checkNetworkConnected()
            .ioToMainSingle()
            .subscribe(ConnectObserver(result, this))
    }

    /**
     * A nested class, not an inner one, so the handler is passed in explicitly to reach its
     * response helpers.
     */
    private class ConnectObserver(
        val result: MethodChannel.Result,
        val handler: ConnectDeviceAccessPointHandler
    ) : SingleObserver<Boolean> {

        override fun onSubscribe(d: Disposable) {
        }

        override fun onSuccess(t: Boolean) {
            handleResult(t)
        }

        override fun onError(e: Throwable) {
            result.success(
                handler.errorResponse(
                    null,
                    errorInfo = ErrorInfo(
                        errorMessage = e.message,
                        errorCode = ErrorCode.ERROR_DURING_CONNECTING_TO_DEVICE_ACCESS_POINT
                    )
                )
            )
        }

        /**
         * True and false are both successful replies, so false yields a normal response map, not
         * an error map.
         */
        fun handleResult(isConnected: Boolean) {
            val existResult = handler.responseMap(isConnected)
            result.success(existResult)
        }
    }


}
