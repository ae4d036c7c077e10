/*
 * Saves, reads and removes one session id string in private shared preferences; load gives null
 * before any save and after clear.
 */
package api

import android.content.Context
import androidx.core.content.edit

/**
 * The session id of the pods API, kept for the widget.
 */
object SessionStore {
    /**
     * The same file name WidgetDeviceStore uses, so both keep their keys in one preferences file.
     */
    private const val PREFS = "com.nortano.app.NortanoWidgetProvider"
    private const val KEY = "sessionid"

    fun save(context: Context, sessionId: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putString(KEY, sessionId) }

    fun load(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    fun clear(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { remove(KEY) }
}
