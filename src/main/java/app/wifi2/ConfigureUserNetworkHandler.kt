/*
 * Runs the manager's resetDeviceNetwork Completable through ioToMainCompletable and answers the
 * method call once it terminates. Completion replies with replySuccess; failure replies with an
 * error map.
 */
package app.wifi2

import app.wifi.error.ErrorCode
import app.wifi.error.ErrorInfo
import app.wifi.handler.BaseHandler
import app.wifi.manager.WifiSetupManager
import app.wifi.rx.ioToMainCompletable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.disposables.Disposable

class ConfigureUserNetworkHandler(
    configureDeviceWifiNetworkManager: WifiSetupManager,
) : BaseHandler(configureDeviceWifiNetworkManager) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        manager.resetDeviceNetwork()
            .ioToMainCompletable()
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    // Holds the throwable's message and ERROR_DURING_CONFIGURING_USER_NETWORK with
                    // no second code, so failure kinds are not told apart here.
                    val errorInfo =
                        ErrorInfo(
                            errorMessage = e.message,
                            errorCode = ErrorCode.ERROR_DURING_CONFIGURING_USER_NETWORK
                        )

                    // Errors are reported via result.success rather than result.error.
                    result.success(errorResponse(null, errorInfo = errorInfo))
                }

                override fun onComplete() {
                    replySuccess(result)
                }
            })
    }
}
