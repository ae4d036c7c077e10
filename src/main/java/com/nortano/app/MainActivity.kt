package com.nortano.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import wifi.WifiChannelPlugin
import java.io.IOException

class MainActivity : FlutterActivity() {
    private var plugin: WifiChannelPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        plugin = WifiChannelPlugin(this, flutterEngine)
        RxJavaPlugins.setErrorHandler(ThrowableFilter)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        plugin?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Swallows an UndeliverableException caused by an IOException; every other error is rethrown.
    private object ThrowableFilter : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            // Both checks must hold. An UndeliverableException with any other cause, or an
            // IOException on its own, is rethrown.
            if (e is UndeliverableException) {
                val cause = e.cause
                if (cause is IOException) {
                    return
                }
            }
            // Rethrowing the same object keeps its original stack trace.
            throw e
        }
    }
}
