/*
 * Answers a method call after the manager's reconnectToUserWifiNetwork Completable terminates,
 * with ioToMainCompletable applied before the observer is attached. Completion replies via
 * replySuccess. Any error becomes an error map tagged ERROR_DURING_RECONNECTING_TO_USER_NETWORK
 * with the throwable's message.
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

class ReconnectUserNetworkHandler(
    configureDeviceWifiNetworkManager: WifiSetupManager,
) : BaseHandler(configureDeviceWifiNetworkManager) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        manager.reconnectToUserWifiNetwork()
            .ioToMainCompletable()
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    // Sent with result.success, not result.error, so the call completes normally
                    // on the Flutter side and the caller must read the error info from the map.
                    result.success(
                        errorResponse(
                            null,
                            errorInfo = ErrorInfo(
                                errorMessage = e.message,
                                errorCode = ErrorCode.ERROR_DURING_RECONNECTING_TO_USER_NETWORK,
                            )
                        )
                    )
                }

                override fun onComplete() {
                    replySuccess(result)
                }
            })
    }
}
