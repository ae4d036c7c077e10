package app.stream

import android.app.Activity
import io.flutter.plugin.common.EventChannel

class StatusStreamHandler : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private var activity: Activity? = null

    /**
     * Reports failures with the fixed code "-1" and the exception message. No details: the
     * channel's codec cannot carry an exception object.
     */
    fun sendError(ex: Exception) {
        activity?.runOnUiThread {
            eventSink?.error("-1", ex.message, null)
        }
    }

    fun sendStatus(status: Int) {
        // Without an activity or a listener the status is dropped.
        activity?.runOnUiThread {
            eventSink?.success(status)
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
