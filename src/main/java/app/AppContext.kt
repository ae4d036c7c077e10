package app

import android.app.ActivityThread
import android.content.Context

/**
 * The application context of this process.
 */
object AppContext {
    @JvmStatic
    fun get(): Context = ActivityThread.currentApplication()
}
