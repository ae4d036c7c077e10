/*
 * Launches MainActivity under Robolectric and checks two things its setup installs: the handler on
 * the app's method channel and the global RxJava error handler. Each test first drives the
 * activity through setup(), so the engine and both handlers exist before they are used.
 */
package com.nortano.app

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun channelAnswersAnUnknownMethodWithMethodNotFound() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // reply is read straight after invokeMethod, with no looper idling, so the test relies on
        // the handler answering before invokeMethod returns.
        var reply: Any? = null
        activity.flutterEngine.dartExecutor.binaryMessenger.invokeMethod(
            "nortano_communication_channel", "NO_SUCH_COMMAND", null,
            object : MethodChannel.Result {
                // An unknown command still arrives through success, with the error wrapped in the
                // reply map under "error", so error() and notImplemented() fail the test.
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = fail()
                override fun notImplemented() = fail()
            })
        assertEquals("METHOD_NOT_FOUND", ((reply as Map<*, *>)["error"] as Map<*, *>)["errorCode"])
    }

    @Test
    fun errorFilterSwallowsOnlyAnUndeliverableIoException() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The handler is registered during setup, so it is expected to be non-null here.
        val handler = RxJavaPlugins.getErrorHandler()!!
        // An UndeliverableException that wraps an IOException must be accepted without a throw, or
        // the test errors out.
        handler.accept(UndeliverableException(IOException("gone")))
        // Either half alone is rethrown as the same instance: an undeliverable error with a non-IO
        // cause, and a bare IOException.
        for (error in listOf(UndeliverableException(IllegalStateException()), IOException("alone"))) {
            try {
                handler.accept(error)
                // fail throws an AssertionError, which the catch below also takes, but assertSame
                // then fails because it is not the error that was passed in.
                fail("$error was swallowed")
            } catch (e: Throwable) {
                assertSame(error, e)
            }
        }
    }
}
