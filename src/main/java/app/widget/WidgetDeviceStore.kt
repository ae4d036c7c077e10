/*
 * Keeps, for each widget id, the id of the device that widget shows, in the preferences file
 * SessionStore also uses.
 */
package app.widget

import android.content.Context
import androidx.core.content.edit

/**
 * The device that each widget shows.
 */
object WidgetDeviceStore {
    private const val PREFS = "com.nortano.app.NortanoWidgetProvider"

    /**
     * One key per widget: widget 7 is stored under appwidget_deviceId_7, and saving again for 7
     * replaces it.
     */
    fun saveDeviceId(context: Context, appWidgetId: Int, deviceId: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putString("appwidget_deviceId_$appWidgetId", deviceId) }

    /**
     * Null when nothing was saved or after remove.
     */
    fun getDeviceId(context: Context, appWidgetId: Int): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("appwidget_deviceId_$appWidgetId", null)

    fun remove(context: Context, appWidgetId: Int) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { remove("appwidget_deviceId_$appWidgetId") }
}
