/*
 * Answers a method call with the outcome of the manager's monitorConnection Completable, with
 * ioToMainCompletable applied before the observer is attached. Completion replies via
 * replySuccess. An error becomes an error map that carries a fixed phase code plus a second code
 * chosen by exception type.
 */
package app.wifi2

import app.wifi.error.ErrorCode
import app.wifi.error.ErrorCode2
import app.wifi.error.ErrorInfo
import app.wifi.exception.ServerConnectionException
import app.wifi.exception.WifiConnectionException
import app.wifi.handler.BaseHandler
import app.wifi.manager.WifiSetupManager
import app.wifi.rx.ioToMainCompletable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.disposables.Disposable

class CheckDeviceConnectionHandler(
    configureDeviceWifiNetworkManager: WifiSetupManager,
) : BaseHandler(configureDeviceWifiNetworkManager) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        manager.monitorConnection()
            .ioToMainCompletable()
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    // ServerConnectionException and WifiConnectionException each map to their own
                    // second code. Any other throwable, for example an IllegalStateException,
                    // leaves errorCode2 null, so only the phase code is sent.
                    val errorCode2 = when (e) {
                        is ServerConnectionException -> {
                            ErrorCode2.DEVICE_CONNECTION_TO_SERVER_FAILED_EXCEPTION
                        }
                        is WifiConnectionException -> {
                            ErrorCode2.DEVICE_WIFI_CONNECTION_FAILED_EXCEPTION
                        }
                        else -> null
                    }
                    val errorInfo = ErrorInfo(
                        errorMessage = e.message,
                        errorCode = ErrorCode.ERROR_DURING_TRY_TO_CHECK_DEVICE_FAIL_PHASE,
                        errorCode2 = errorCode2
                    )

                    // The error goes out through result.success, so the Dart side gets a normal
                    // reply and must check its error info.
                    result.success(errorResponse(null, errorInfo = errorInfo))
                }

                override fun onComplete() {
                    replySuccess(result)
                }
            })
    }
}
