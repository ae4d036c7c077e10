/*
 * Runs a home-screen air-conditioner widget: it redraws widgets on update, resizes them when their
 * options change, and reacts to button broadcasts. Temperature clicks are merged per device
 * through two file-level caches, a running net count and the pending debounce job, and one API
 * call is made after a quiet period. Power toggles flip the state at once, redraw the widget, send
 * the change, then redraw from the result and restore the old state on failure. Each API call is
 * wrapped by updateWidgetVisibility, which shows the progress bar while the request is pending.
 */
package com.nortano.app.widgets

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import api.DeviceApi
import com.nortano.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import app.widgets.model.AcStateProperty
import app.widgets.model.Device
import widget.BaseWidgetProvider
import app.widget.WidgetDeviceStore
import app.widget.NortanoWidgetUtils
import app.widget.NortanoWidgetUtils.buildWidgetViews
import app.widget.NortanoWidgetUtils.clearLayoutId
import app.widget.NortanoWidgetUtils.getLayoutId
import app.widget.NortanoWidgetUtils.getMinWidgetDimension
import app.widget.NortanoWidgetUtils.updateWidget

/**
 * Debounce jobs keyed by device id. They are kept at file level because the system creates a new
 * provider object for each broadcast, so instance fields would not last from one click to the
 * next.
 */
private val stateCache = NortanoWidgetUtils.getStateCache()
/**
 * Net click count per device id, +1 per increase and -1 per decrease. It is always read and
 * written inside synchronized on this map.
 */
private val temperatureChangeRequests = NortanoWidgetUtils.getIntegerCache()

@SuppressLint("LongLogTag")
class NortanoWidgetProvider : BaseWidgetProvider() {
    // Redraws each listed widget through updateWidget and passes along the stored widget data. An
    // empty id array does nothing.
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    ) {
        Log.d(TAG, "onUpdate ${appWidgetIds.contentToString()}")
        for (appWidgetId in appWidgetIds) {
            Log.d(TAG, "onUpdate in for $appWidgetId")
            updateWidget(context, appWidgetManager, appWidgetId, widgetData)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val minSizePx: Float = getMinWidgetDimension(newOptions)

        // Widget dimensions have changed, recalculate the scaled size
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // setViewLayoutHeight and setViewLayoutWidth exist only from Android 12 (API 31), so
            // on older versions the layout keeps its declared size.
            return
        }
        val widgetView =
            RemoteViews(context.packageName, getLayoutId(context, appWidgetId))
        // Height and width both take the single value from getMinWidgetDimension, so the root view
        // is laid out square.
        widgetView.setViewLayoutHeight(R.id.widget_root, minSizePx, TypedValue.COMPLEX_UNIT_DIP)
        widgetView.setViewLayoutWidth(R.id.widget_root, minSizePx, TypedValue.COMPLEX_UNIT_DIP)
        // partiallyUpdateAppWidget merges just these size settings into the current views instead
        // of replacing the whole layout.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widgetView)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d(TAG, "onDeleted ${appWidgetIds.contentToString()}")
        for (appWidgetId in appWidgetIds) {
            Log.d(TAG, "onDeleted in for $appWidgetId")
            // For each removed widget, drops its stored device and saved layout id so no
            // per-widget data outlives the widget.
            WidgetDeviceStore.remove(context, appWidgetId)
            clearLayoutId(context, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "onDisabled")
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "onEnabled")
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive")
        // The device extra is decoded here only for the two temperature actions. The other actions
        // decode it themselves or do not need it.
        val device = when(intent.action) {
            ACTION_DECREASE_TEMPERATURE, ACTION_INCREASE_TEMPERATURE -> {
                val serializedDevice = intent.getStringExtra(EXTRA_DEVICE)
                serializedDevice?.let { Json.decodeFromString<Device>(it) }
            }
            else -> null
        }
        when (intent.action) {
            ACTION_DECREASE_TEMPERATURE -> {
                // A missing device extra ends handling. The debounce starts only when the device
                // is on and connected, so clicks on an off or offline device leave the pending
                // count untouched.
                if (device == null) return
                if (device.acState?.on != true) {
                    Log.d(TAG, "device is off, not changing temperature");
                } else if ((device.connectionStatus?.isAlive != true)) {
                    Log.d(TAG, "device is offline, not changing temperature");
                } else {
                    debounceTemperatureChange(context, intent, device, false)
                }
            }
            // Same checks as the decrease branch, with a +1 step instead of -1.
            ACTION_INCREASE_TEMPERATURE -> {
                if (device == null) return
                if (device.acState?.on != true) {
                    Log.d(TAG, "device is off, not changing temperature");
                } else if ((device.connectionStatus?.isAlive != true)) {
                    Log.d(TAG, "device is offline, not changing temperature");
                } else {
                    debounceTemperatureChange(context, intent, device, true)
                }
            }
            ACTION_TOGGLE_DEVICE -> toggleDevice(context, intent)
            // Opens the app on the device's own screen when a device extra is present, otherwise
            // at the app root. The new-task flag is needed because a receiver context is not an
            // activity.
            ACTION_OPEN_APP -> {
                val device = intent.getStringExtra(EXTRA_DEVICE)
                    ?.let { Json.decodeFromString<Device>(it) }
                val intent = if (device != null) {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("nortano://device/${device.id}/device")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                } else {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("nortano:///")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                }
                return context.startActivity(intent)

            }
            // The login and plus actions open fixed app destinations with the same new-task flag.
            ACTION_OPEN_APP_LOGIN -> {
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("nortano:///")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }.also(context::startActivity)
            }

            ACTION_OPEN_APP_PLUS -> {
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("nortano://plus")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }.also(context::startActivity)
            }
            else -> return
        }
    }

    // Merges rapid temperature clicks per device. Each click adds ±1 to the net count, cancels the
    // previous job and starts a new one that waits DEBOUNCE_PERIOD, so in a burst only the last
    // job reads the count. For example, up, up, down within 700 ms leaves +1, and a single
    // one-step increase is sent. The device passed on is the one from the last click's intent.
    private fun debounceTemperatureChange(context: Context, intent: Intent, device: Device, isIncrement: Boolean) {
        val deviceId = device.id
        val increment = if (isIncrement) 1 else -1

        synchronized(temperatureChangeRequests) {
            temperatureChangeRequests[deviceId] = increment + (temperatureChangeRequests[deviceId] ?: 0)
            Log.d(TAG, "Clicked: $deviceId New request")
        }

        // If there's an existing debounce job for this device, cancel it
        stateCache[deviceId]?.cancel()

        // Keeps the process alive after onReceive returns, until this job has run or is cancelled.
        val pendingResult = goAsync()
        // Start a new debounce job
        val job = CoroutineScope(Dispatchers.Main).launch {
            // Runs on the main thread, as onReceive does, so stateCache is touched from only that
            // one thread.
            Log.d(TAG, "Debounce started for $deviceId. Waiting for more clicks...")

            // Wait for a short period. If another click occurs, this job will be cancelled and restarted.
            delay(DEBOUNCE_PERIOD)

            // Get and clear the accumulated count for this device
            synchronized(temperatureChangeRequests) {
                // Reading and clearing happen in one step, so the next burst starts from zero. A
                // zero sum, such as one up and one down, sends no request.
                val accumulatedChange = temperatureChangeRequests.remove(deviceId) ?: 0
                if (accumulatedChange != 0) {
                    // Dispatch the change once with the total accumulated amount
                    applyTemperatureChange(context, intent, device, accumulatedChange)
                }
                Log.d(TAG, "Debounce period ended for $deviceId. Applying change: $accumulatedChange")
            }
            
            // Clean up the job from the state cache
            stateCache.remove(deviceId)
            Log.d(TAG, "Job finished for $deviceId.")
        }

        // Store the new job in our state cache
        stateCache[deviceId] = job
        // Runs both on normal completion and on cancellation, so each click's goAsync result is
        // finished once its own job ends.
        job.invokeOnCompletion { pendingResult?.finish() }
    }


    // Turns a net click count into a new target by moving that many steps through the device's
    // allowed temperatures, clamped to the ends of the list. Example: with 16..30 and a target of
    // 18 (index 2), +3 gives index 5, which is 21, while -5 gives -3, which clamps to 16. A target
    // missing from the list gives index -1, so +1 lands on the first entry. A missing widget id,
    // list, acState or target returns without a request.
    private fun applyTemperatureChange(context: Context, intent: Intent, device: Device, increment: Int) {
        Log.d(TAG, "applyTemperatureChange")
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid AppWidgetId received")
            return
        }
        println("Temperature changed for device ${device.id} by count $increment")

        val availableTemperatures = device.getAvailableTemperatures() ?: return
        val acState = device.acState ?: return
        val targetTemperature = acState.targetTemperature ?: return

        val currentIndex = availableTemperatures.indexOf(targetTemperature)
        val newIndex = currentIndex + increment

        val clampedIndex = when {
            newIndex < 0 -> 0
            newIndex >= availableTemperatures.size -> availableTemperatures.size - 1
            else -> newIndex
        }
        val newTemperature = availableTemperatures[clampedIndex]

        // Update the UI to show a progress bar before making the API call
        updateWidgetVisibility(context, appWidgetId, true, device)

        DeviceApi.setProperty(
            context = context,
            deviceId = device.id,
            property = AcStateProperty.TARGET_TEMPERATURE,
            newValue = newTemperature
        ) { result ->
            result.onSuccess {
                device.acState = it
                Log.d(TAG, "update device acState: $it")
            }
            result.onFailure {
                Log.e(TAG, "exception: $it")
            }
            // Runs on success and failure alike. After a failure, device still holds the pre-click
            // target, so the rebuilt widget shows the old temperature.
            updateWidgetVisibility(context, appWidgetId, false, device)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val updatedViews = buildWidgetViews(context, appWidgetId, device.id, device)
            appWidgetManager.updateAppWidget(appWidgetId, updatedViews)
        }
    }

    // Toggles power optimistically: it flips acState.on locally, redraws the widget, and sends the
    // new value through DeviceApi.setProperty.
    private fun toggleDevice(context: Context, intent: Intent) {
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid AppWidgetId received")
            return
        }
        val device = intent.getStringExtra(EXTRA_DEVICE)
            ?.let { Json.decodeFromString<Device>(it) }

        Log.d(TAG, "onReceive: device: $device")
        if (device == null) {
            Log.e(TAG, "device not found")
            return
        } else {
            if (device.acState == null) {
                Log.e(TAG, "device.acState is null")
                return
            }
            // Saved before the flip so the failure branch can put the previous value back.
            val wasOn = device.acState?.on
            val isAlive = device.connectionStatus?.isAlive == true
            if (!isAlive) {
                Log.d(TAG,"device is not alive, not changing acState");
                return
            } else {
                // A null on is treated as true, so flipping it gives false.
                device.acState?.apply { on = !(device.acState?.on ?: true) }
            }
            val deviceId = device.id
            updateWidgetVisibility(context, appWidgetId, true, device)
            // The value sent is the flipped state, so on becomes false and off becomes true.
            DeviceApi.setProperty(
                context = context,
                deviceId = deviceId,
                property = AcStateProperty.ON,
                newValue = device.acState?.on ?: false
            ) { result ->
                result.onSuccess {
                    device.acState = it
                    Log.d(TAG, "update device acState: $it")
                }
                result.onFailure {
                    Log.e(TAG, "exception: $it")
                    // The device kept its power state, so the widget shows it again.
                    device.acState?.on = wasOn
                }
                updateWidgetVisibility(context, appWidgetId, false, device)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val updatedViews = buildWidgetViews(context, appWidgetId, device.id, device)
                appWidgetManager.updateAppWidget(appWidgetId, updatedViews)
            }

            // Redraws right away from the flipped state without waiting for the callback, which
            // redraws again once the result arrives.
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val updatedViews = buildWidgetViews(context, appWidgetId, device.id, device)
            appWidgetManager.updateAppWidget(appWidgetId, updatedViews)
        }
    }

    // Changes only the visibility of four views and applies it with partiallyUpdateAppWidget, so
    // text and images set elsewhere stay as they are. On and loading hides the mode icon,
    // temperature and off text. On and idle shows the mode icon and temperature. Off and loading
    // hides all three. Off and idle shows only the off text.
    private fun updateWidgetVisibility(
        context: Context,
        appWidgetId: Int,
        isLoading: Boolean,
        device: Device,
    ) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.nortano_widget)

        // Show the progress bar only while loading
        val visibility = if (isLoading) View.VISIBLE else View.GONE
        views.setViewVisibility(R.id.widget_progress_bar, visibility)

        // If loading, hide the data elements for an 'ON' state. If not loading, show them.
        if (device.acState?.on == true) {
            views.setViewVisibility(R.id.widget_tv_off, View.GONE) // Always hide OFF text if device is ON
            views.setViewVisibility(R.id.widget_iv_ac_mode, if (isLoading) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.widget_tv_temperature, if (isLoading) View.GONE else View.VISIBLE)
        } else {
            // If loading, hide the "OFF" text. If not loading, show it.
            views.setViewVisibility(R.id.widget_tv_off, if (isLoading) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.widget_iv_ac_mode, View.GONE)
            views.setViewVisibility(R.id.widget_tv_temperature, View.GONE)
        }

        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
    }
    companion object {
        private const val TAG = "\uD83D\uDC7DSensiboWidgetProvider\uD83D\uDC7D"
        /**
         * Milliseconds a device must go without a temperature click before the summed change is
         * sent.
         */
        private const val DEBOUNCE_PERIOD = 700L

        /**
         * Intent extra key holding the device as JSON, decoded into Device.
         */
        const val EXTRA_DEVICE = "EXTRA_DEVICE"
        /**
         * Action strings matched in onReceive; any other action is ignored.
         */
        const val ACTION_DECREASE_TEMPERATURE = "com.nortano.app.widgets.ACTION_DECREASE_TEMPERATURE"
        const val ACTION_INCREASE_TEMPERATURE = "com.nortano.app.widgets.ACTION_INCREASE_TEMPERATURE"
        const val ACTION_TOGGLE_DEVICE = "com.nortano.app.widgets.ACTION_TOGGLE_DEVICE"
        const val ACTION_OPEN_APP = "com.nortano.app.widgets.ACTION_OPEN_APP"
        const val ACTION_OPEN_APP_LOGIN = "com.nortano.app.widgets.ACTION_OPEN_APP_LOGIN"
        const val ACTION_OPEN_APP_PLUS = "com.nortano.app.widgets.ACTION_OPEN_APP_PLUS"
    }
}
