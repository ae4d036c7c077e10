package config

import android.content.Context
import android.content.SharedPreferences

/**
 * The preferences that the app's Flutter side writes for the widget, the "cookies" among them.
 */
object AppConfig {
    fun load(context: Context): SharedPreferences =
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
}
