/*
 * Robolectric tests that events reach an EventChannel sink only when the handler has an activity
 * and a listener is active. Events are collected in events, with each error flattened there into
 * one string of code, message and details.
 */
package app.stream

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamHandlersTest {
    private val messenger = BinaryMessenger()
    private val events = ArrayList<Any?>()
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) { events += event }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += "$errorCode $errorMessage $errorDetails" }
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun bytesReachAListenerOnlyWithAnActivityAndWhileListening() {
        val handler = BytesStreamHandler()
        EventChannel(messenger, "bytes").setStreamHandler(handler)
        messenger.listen("bytes", null, sink)
        // Sent before an activity is set, so it must not arrive.
        handler.send(byteArrayOf(1))
        handler.setActivity(activity)
        handler.send(byteArrayOf(2, 3))
        messenger.cancel("bytes", null)
        // Sent after cancel, so it is dropped and only the bytes 2 and 3 arrive.
        handler.send(byteArrayOf(4))
        assertEquals(1, events.size)
        assertArrayEquals(byteArrayOf(2, 3), events[0] as ByteArray)
    }

    @Test
    fun statusAndErrorsReachTheListener() {
        val handler = StatusStreamHandler()
        EventChannel(messenger, "status").setStreamHandler(handler)
        handler.setActivity(activity)
        // Sent before anyone listens, so it is lost rather than queued.
        handler.sendStatus(1)
        messenger.listen("status", null, sink)
        handler.sendStatus(2)
        handler.sendError(IllegalStateException("lost"))
        // The error arrives with code -1, the exception's message and null details.
        assertEquals(listOf<Any?>(2, "-1 lost null"), events)
    }
}
