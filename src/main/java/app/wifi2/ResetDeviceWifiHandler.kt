/*
 * Lets a method call start the manager's resetDeviceProfiles Completable and wait for it.
 * ioToMainCompletable is applied before subscribing, and the call's arguments are ignored.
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

class ResetDeviceWifiHandler(
    configureDeviceWifiNetworkManager: WifiSetupManager,
) : BaseHandler(configureDeviceWifiNetworkManager) {
    /**
     * Replies once when resetDeviceProfiles finishes; success and failure both go through
     * result.success, failure as an error map.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        manager.resetDeviceProfiles()
            .ioToMainCompletable()
            .subscribe(object : CompletableObserver {
                // The Disposable is not kept, so nothing here stops the reset once the call has
                // arrived.
                override fun onSubscribe(d: Disposable) {
                }

                // A throwable with no message still yields a map: errorMessage is null, and
                // ERROR_DURING_RESETTING_DEVICE_WIFI names the step that failed.
                override fun onError(e: Throwable) {
                    result.success(
                        errorResponse(
                            null,
                            errorInfo = ErrorInfo(
                                errorMessage = e.message,
                                errorCode = ErrorCode.ERROR_DURING_RESETTING_DEVICE_WIFI,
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
