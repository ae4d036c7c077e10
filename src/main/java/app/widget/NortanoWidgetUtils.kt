/*
 * Builds the RemoteViews for a home-screen widget that shows one device's air-conditioning state
 * and pushes them to AppWidgetManager. updateWidget loads the session cookie, reads the device id
 * stored for the widget and fetches that device through DeviceApi. It then hands the outcome to
 * buildWidgetViews, which returns either an error layout (not logged in, no device selected, no
 * device, device not alive) or the control layout. Each build records its layout id in
 * SharedPreferences under a per-widget key, which getLayoutId reads and clearLayoutId removes.
 * Taps become broadcast PendingIntents to NortanoWidgetProvider, most of them carrying the device
 * as JSON.
 */
package app.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.edit
import api.DeviceApi
import com.nortano.app.R
import com.nortano.app.widgets.NortanoWidgetProvider
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import app.widgets.model.Device
import kotlinx.coroutines.Job

object NortanoWidgetUtils {

    /**
     * Both maps live for the whole process and are handed out by their getters. ConcurrentHashMap
     * lets several threads read and write them without outside locking.
     */
    private val stateCache: ConcurrentHashMap<String, Job> = ConcurrentHashMap()
    private val integerCache: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    /**
     * Reads the key "appwidget_layoutId_<id>" from the same preferences file that saveLayoutId
     * writes. If the widget was never built, for example widget 7 with no entry, it returns
     * R.layout.nortano_widget.
     */
    fun getLayoutId(context: Context, appWidgetId: Int): Int {
        val prefs = context.getSharedPreferences(
            "com.nortano.app.NortanoWidgetProvider",
            Context.MODE_PRIVATE
        )
        return prefs.getInt("appwidget_layoutId_$appWidgetId", R.layout.nortano_widget)
    }

    /**
     * Both build methods call this on every build, so the stored value follows the last layout
     * built for that widget. The file name and key format must match getLayoutId and
     * clearLayoutId.
     */
    fun saveLayoutId(context: Context, appWidgetId: Int, layoutId: Int) {
        val prefs = context.getSharedPreferences(
            "com.nortano.app.NortanoWidgetProvider",
            Context.MODE_PRIVATE
        )
        prefs.edit { putInt("appwidget_layoutId_$appWidgetId", layoutId) }
    }

    /**
     * Once the key is removed, getLayoutId falls back to the default layout for this id.
     */
    fun clearLayoutId(context: Context, appWidgetId: Int) {
        val prefs = context.getSharedPreferences(
            "com.nortano.app.NortanoWidgetProvider",
            Context.MODE_PRIVATE
        )
        prefs.edit { remove("appwidget_layoutId_$appWidgetId") }
    }

    /**
     * Ends in one of four ways: a fetched device, a failed fetch, no session, or no stored device
     * id. On the fetch path the views are replaced only inside the callback, so the widget keeps
     * its previous views until the result arrives.
     */
    @SuppressLint("LongLogTag")
    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        widgetData: SharedPreferences
    ) {
        Log.d("👽NortanoWidgetProvider👽", "updateAppWidget $appWidgetId")

        val api = DeviceApi

        // The cookie is loaded from widgetData first, ahead of the hasSession check and the fetch
        // that follow.
        api.loadSessionCookie(context, widgetData)

        // Null means no device was chosen for this widget, which leads to the last else branch.
        val widgetDeviceId = WidgetDeviceStore.getDeviceId(context, appWidgetId)

        if (widgetDeviceId != null) {
            if (api.hasSession(context)) {
                api.fetchDevice(context, widgetDeviceId) { result ->
                    Log.d("👽NortanoWidgetProvider👽", "result: $result")

                    if (result.isSuccess) {
                        // getOrNull can still give null here. The check below compares to false,
                        // so a null device or a null features list passes through unchanged. Only
                        // a features list without "widgets" is turned into null, which
                        // buildWidgetViews shows as the plus-required error.
                        val device = result.getOrNull()

                        // Only devices with the "widgets" feature are shown
                        val validatedDevice = if (device?.features?.contains("widgets") == false) {
                            Log.d("👽NortanoWidgetProvider👽", "device widgetDeviceID don't have widget feature")
                            null
                        } else {
                            device
                        }

                        // The stored id is passed along so buildWidgetViews gets past its
                        // selected-device check and renders by the device's state.
                        appWidgetManager.updateAppWidget(appWidgetId, buildWidgetViews(context, appWidgetId, widgetDeviceId, validatedDevice))
                    } else {
                        // The views are replaced only when an exception is present. Passing a null
                        // id makes buildWidgetViews, if a session exists, show the edit-to-select
                        // message.
                        result.exceptionOrNull()?.let { exception ->
                            Log.e("👽NortanoWidgetProvider👽", "exception: $exception")
                            Log.e("👽NortanoWidgetProvider👽", "exception: ${exception.stackTraceToString()}")
                            Log.e("👽NortanoWidgetProvider👽", "failed to fetch device, showing error")
                            appWidgetManager.updateAppWidget(appWidgetId, buildWidgetViews(context, appWidgetId, null, null))
                        }
                    }
                }
            } else {
                Log.e("👽NortanoWidgetProvider👽", "widget was set but not connected, showing error")
                // With no session, buildWidgetViews returns the login prompt whatever id and
                // device it receives.
                appWidgetManager.updateAppWidget(appWidgetId, buildWidgetViews(context, appWidgetId, widgetDeviceId, null))
            }
        } else {
            Log.e("👽NortanoWidgetProvider👽", "widget was not set, showing error")
            appWidgetManager.updateAppWidget(appWidgetId, buildWidgetViews(context, appWidgetId, null, null))
        }
    }

    /**
     * Runs the checks in a fixed order and returns at the first one that fails: session, then
     * selected id, then device, then liveness. Because the session check comes first, the login
     * prompt takes priority over every other message.
     */
    @SuppressLint("LongLogTag")
    fun buildWidgetViews(
        context: Context,
        appWidgetId: Int,
        selectedDeviceId: String?,
        device: Device?
    ): RemoteViews {
        Log.d("👽NortanoWidgetProvider👽", "deviceId: $selectedDeviceId")
        Log.d("👽NortanoWidgetProvider👽", "device: $device")

        if (!DeviceApi.hasSession(context)) {
            Log.e("👽NortanoWidgetProvider👽", "not connected")
            val errorMessage = context.getString(R.string.widget_please_login)
            val views = buildErrorViews(context, appWidgetId, errorMessage)
            val appOpenLoginIntent = Intent(context, NortanoWidgetProvider::class.java)
            appOpenLoginIntent.action = "com.nortano.app.widgets.ACTION_OPEN_APP_LOGIN"
            // The request code is appWidgetId, so each widget gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of a matching one that already exists.
            val pendingOpenLoginIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                appOpenLoginIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingOpenLoginIntent)
            return views
        }

        // This error gets no tap handler, so tapping the widget does nothing.
        if (selectedDeviceId == null) {
            Log.e("👽NortanoWidgetProvider👽", "device not selected")
            val errorMessage = context.getString(R.string.widget_edit_to_select)
            val views = buildErrorViews(context, appWidgetId, errorMessage)
            return views
        }

        // A null device comes from a device without the "widgets" feature or from a null fetch
        // result. Tapping sends the plus action.
        if (device == null) {
            Log.e("👽NortanoWidgetProvider👽", "device don't have plus")
            val errorMessage = context.getString(R.string.widget_plus_required)
            val views = buildErrorViews(context, appWidgetId, errorMessage)
            val appOpenSettingsIntent = Intent(context, NortanoWidgetProvider::class.java)
            appOpenSettingsIntent.action = "com.nortano.app.widgets.ACTION_OPEN_APP_PLUS"
            val pendingOpenSettingsIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                appOpenSettingsIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingOpenSettingsIntent)
            return views
        }

        val connectionStatus = device.connectionStatus

        // A missing connection status is treated the same as a device that is not alive.
        if (connectionStatus == null || !connectionStatus.isAlive) {
            Log.e("👽NortanoWidgetProvider👽", "device not alive")

            // An empty room name falls back to "Device"; "Kitchen" stays "Kitchen". The chosen
            // name is then put into the resource string by format.
            val deviceName = device.getRoomName()
                .takeUnless { it.isEmpty() } ?: "Device"

            val errorMessage = context.getString(R.string.widget_device_not_alive)
                .format(deviceName)

            val views = buildErrorViews(context, appWidgetId, errorMessage)

            val appOpenSettingsIntent = Intent(context, NortanoWidgetProvider::class.java)
            appOpenSettingsIntent.action = "com.nortano.app.widgets.ACTION_OPEN_APP"
            appOpenSettingsIntent.putExtra(
                "EXTRA_DEVICE",
                Json.encodeToString(Device.serializer(), device)
            )
            val pendingOpenSettingsIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                appOpenSettingsIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingOpenSettingsIntent)
            return views
        }

        // Each control intent carries the widget id and the device as JSON, so the receiver knows
        // both the widget and the device it acts on.
        val powerButtonIntent = Intent(context, NortanoWidgetProvider::class.java)
        powerButtonIntent.action = "com.nortano.app.widgets.ACTION_TOGGLE_DEVICE"
        powerButtonIntent.putExtra("appWidgetId", appWidgetId)
        powerButtonIntent.putExtra(
            "EXTRA_DEVICE",
            Json.encodeToString(Device.serializer(), device)
        )
        // All three control PendingIntents share the request code appWidgetId. Intent equality
        // compares the action but not the extras, so the different actions keep them apart.
        val pendingPowerButtonIntent = PendingIntent.getBroadcast(
            context, appWidgetId, powerButtonIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val plusButtonIntent = Intent(context, NortanoWidgetProvider::class.java)
        plusButtonIntent.action = "com.nortano.app.widgets.ACTION_INCREASE_TEMPERATURE"
        plusButtonIntent.putExtra("appWidgetId", appWidgetId)
        plusButtonIntent.putExtra(
            "EXTRA_DEVICE",
            Json.encodeToString(Device.serializer(), device)
        )
        val pendingPlusButtonIntent = PendingIntent.getBroadcast(
            context, appWidgetId, plusButtonIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val minusButtonIntent = Intent(context, NortanoWidgetProvider::class.java)
        minusButtonIntent.action = "com.nortano.app.widgets.ACTION_DECREASE_TEMPERATURE"
        minusButtonIntent.putExtra("appWidgetId", appWidgetId)
        minusButtonIntent.putExtra(
            "EXTRA_DEVICE",
            Json.encodeToString(Device.serializer(), device)
        )
        val pendingMinusButtonIntent = PendingIntent.getBroadcast(
            context, appWidgetId, minusButtonIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The control layout id is saved just as buildErrorViews saves the error layout id.
        val layoutId = R.layout.nortano_widget
        val views = RemoteViews(context.packageName, layoutId)
        saveLayoutId(context, appWidgetId, layoutId)

        // setViewLayoutWidth and setViewLayoutHeight exist only from API 31. Older versions keep
        // the size given in the layout, and newer ones get a square whose side is the value from
        // getMinWidgetDimension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val options = getWidgetOptions(context, appWidgetId)
            val minDimension = getMinWidgetDimension(options)
            views.setViewLayoutWidth(R.id.widget_root, minDimension, TypedValue.COMPLEX_UNIT_DIP)
            views.setViewLayoutHeight(R.id.widget_root, minDimension, TypedValue.COMPLEX_UNIT_DIP)

        }

        val acState = device.acState
        // on is compared to true, so a null on renders as off.
        if (acState != null && acState.on == true) {
            views.setViewVisibility(R.id.widget_tv_off, View.GONE)
            views.setViewVisibility(R.id.widget_iv_ac_mode, View.VISIBLE)
            views.setViewVisibility(R.id.widget_tv_temperature, View.VISIBLE)
            views.setImageViewResource(R.id.widget_iv_ac_mode, device.getModeIcon()!!)

            // The temperature text is set only when a target temperature exists; otherwise it is
            // hidden even though the unit is on.
            if (device.acState?.targetTemperature != null){
                views.setTextViewText(R.id.widget_tv_temperature, device.formatTemperature()!!)
            }else{
                views.setViewVisibility(R.id.widget_tv_temperature, View.GONE)
            }
        } else {
            views.setViewVisibility(R.id.widget_tv_off, View.VISIBLE)
            views.setViewVisibility(R.id.widget_iv_ac_mode, View.GONE)
            views.setViewVisibility(R.id.widget_tv_temperature, View.GONE)
        }

        // The progress bar is hidden on every full build of the controls.
        views.setViewVisibility(R.id.widget_progress_bar, View.GONE)
        // The plus and minus buttons switch to their disabled drawables based on
        // canDecreaseTemperature and canIncreaseTemperature.
        views.setImageViewResource(
            R.id.widget_iv_btn_minus,
            if (device.canDecreaseTemperature()) R.drawable.minus else R.drawable.minus_disabled
        )
        views.setImageViewResource(
            R.id.widget_iv_btn_plus,
            if (device.canIncreaseTemperature()) R.drawable.plus else R.drawable.plus_disabled
        )
        views.setOnClickPendingIntent(R.id.widget_iv_btn_on_off, pendingPowerButtonIntent)
        views.setOnClickPendingIntent(R.id.widget_iv_btn_minus, pendingMinusButtonIntent)
        views.setOnClickPendingIntent(R.id.widget_iv_btn_plus, pendingPlusButtonIntent)
        views.setTextViewText(R.id.widget_tv_device_name, device.getRoomName())
        // A tap on the widget body opens the app with the device as JSON. This uses the same
        // action and extra as the not-alive error.
        val appOpenIntent = Intent(context, NortanoWidgetProvider::class.java)
        appOpenIntent.action = "com.nortano.app.widgets.ACTION_OPEN_APP"
        appOpenIntent.putExtra(
            "EXTRA_DEVICE",
            Json.encodeToString(Device.serializer(), device)
        )
        val pendingAppOpenIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            appOpenIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingAppOpenIntent)

        return views
    }

    /**
     * Returns the size options AppWidgetManager holds for this widget id.
     */
    fun getWidgetOptions(
        context: Context,
        appWidgetId: Int
    ): Bundle {
        val widget = AppWidgetManager.getInstance(context)
        val options = widget.getAppWidgetOptions(appWidgetId)
        return options
    }

    /**
     * Takes the larger of the two minimums, capped by the smaller of the two maximums. For
     * example, minW=110, minH=180, maxW=250 and maxH=400 gives min(180, 250)=180.
     */
    fun getMinWidgetDimension(
        options: Bundle
    ): Float {

        // Missing keys read as 0, so a bundle without them gives 0.
        val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        val minWidth = minOf(maxOf(minW, minH), minOf(maxW, maxH))
        return minWidth.toFloat()
    }

    /**
     * Shared by every error case. It records the error layout id, applies the same square sizing
     * on API 31 and later, and sets the message. Callers attach any tap handler afterwards.
     */
    @SuppressLint("LongLogTag")
    fun buildErrorViews(context: Context, appWidgetId: Int, error: String): RemoteViews {
        Log.d("👽NortanoWidgetProvider👽", "error: $error")
        val layoutId = R.layout.nortano_widget_error
        val views = RemoteViews(context.packageName, layoutId)
        saveLayoutId(context, appWidgetId, layoutId)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val options = getWidgetOptions(context, appWidgetId)
            val minDimension = getMinWidgetDimension(options)
            views.setViewLayoutWidth(R.id.widget_root, minDimension, TypedValue.COMPLEX_UNIT_DIP)
            views.setViewLayoutHeight(R.id.widget_root, minDimension, TypedValue.COMPLEX_UNIT_DIP)
        }

        views.setTextViewText(R.id.widget_tv_error, error)

        return views
    }

    /**
     * Returns the one shared instance, so changes made by any caller are seen by all.
     */
    fun getStateCache(): ConcurrentHashMap<String, Job> {
        return stateCache
    }

    /**
     * Like getStateCache, this returns the single map held by the object.
     */
    fun getIntegerCache(): ConcurrentHashMap<String, Int> {
        return integerCache
    }

}
