package app.wifi.handler

import app.commands.CommandHandler
import app.responses.ErrorResponse
import app.wifi.error.ErrorInfo
import app.wifi.manager.WifiSetupManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * A Wi-Fi setup command on the shared manager. Every reply, success or failure, is a map sent
 * through result.success.
 */
abstract class BaseHandler(protected val manager: WifiSetupManager) : CommandHandler {

    override fun handle(call: MethodCall, result: MethodChannel.Result) = onMethodCall(call, result)

    abstract fun onMethodCall(call: MethodCall, result: MethodChannel.Result)

    fun replySuccess(result: MethodChannel.Result) = result.success(responseMap(true))

    fun responseMap(value: Any? = null, sysParams: Any? = null, errorInfo: ErrorInfo? = null): Map<String, Any?> =
        ErrorResponse(value, sysParams, errorInfo)

    fun errorResponse(value: Any?, errorInfo: ErrorInfo): Map<String, Any?> = responseMap(value, errorInfo = errorInfo)
}
