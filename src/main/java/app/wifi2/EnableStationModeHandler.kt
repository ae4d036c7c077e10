/*
 * Runs the manager's enableStationMode Completable through ioToMainCompletable and answers the
 * method call when it terminates. It replies with replySuccess on completion, otherwise with an
 * error map built from the throwable.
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

class EnableStationModeHandler(
    configureDeviceWifiNetworkManager: WifiSetupManager,
) : BaseHandler(configureDeviceWifiNetworkManager) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        manager.enableStationMode()
            .ioToMainCompletable()
            .subscribe(object : CompletableObserver {
                // The Disposable is not kept, so the subscription runs until the Completable
                // terminates.
                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    // A failure is sent through result.success with
                    // ERROR_DURING_ENABLING_STATION_MODE and the throwable's message. The Dart
                    // side must check the map for error info.
                    result.success(
                        errorResponse(
                            null,
                            errorInfo = ErrorInfo(
                                errorMessage = e.message,
                                errorCode = ErrorCode.ERROR_DURING_ENABLING_STATION_MODE,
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
