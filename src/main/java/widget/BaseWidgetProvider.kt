/*
 * Turns each widget update into a call to a subclass overload that also receives the preferences
 * from AppConfig.load.
 */
package widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import config.AppConfig

/**
 * An AppWidgetProvider whose updates also get the app's preferences.
 */
abstract class BaseWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Loads the preferences on every update call and passes them along with the unchanged
        // widget ids.
        onUpdate(context, appWidgetManager, appWidgetIds, AppConfig.load(context))
    }

    /**
     * Subclasses draw the widgets here; appWidgetIds can hold several ids in one call.
     */
    abstract fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    )
}
