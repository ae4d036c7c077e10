/*
 * Pushes byte arrays to a Flutter event-channel listener: onListen stores the sink, onCancel
 * clears it, and send posts through the stored activity.
 */
package app.stream

import android.app.Activity
import io.flutter.plugin.common.EventChannel

class BytesStreamHandler : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private var activity: Activity? = null

    // Delivers the buffer to the listener on the UI thread.
    fun send(buffer: ByteArray) {
        // A buffer is dropped silently if no activity is set or nobody is listening.
        activity?.runOnUiThread {
            eventSink?.success(buffer)
        }
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun onCancel(arguments: Any?) {
        this.eventSink = null
    }

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
        this.eventSink = eventSink
    }

}
