package com.nortano.app

import io.flutter.embedding.android.c_2
import io.flutter.embedding.engine.FlutterEngine
import wifi.WifiPlugin
import yf.a_2

class MainActivity : c_2() {
    private var plugin: WifiPlugin? = null

    override fun o(flutterEngine: FlutterEngine) {
        super.o(flutterEngine)

        plugin = WifiPlugin(this, flutterEngine)
        a_2.A(ThrowableFilter)
    }

    override fun onStart() {
        super.onStart()
    }

    // Swallows an ff.f_2 caused by an lc.f_2; every other error is rethrown.
    private object ThrowableFilter : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            // Both checks must hold. An ff.f_2 with any other cause, or an lc.f_2 on its own, is
            // rethrown.
            if (e is ff.f_2) {
                val cause = e.cause
                if (cause is lc.f_2) {
                    return
                }
            }
            // Rethrowing the same object keeps its original stack trace.
            throw e
        }
    }
}
