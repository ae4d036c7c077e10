package app.commands

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Runs one channel command and replies through result.
 */
interface CommandHandler {
    fun handle(call: MethodCall, result: MethodChannel.Result)
}
