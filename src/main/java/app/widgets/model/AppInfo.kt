package app.widgets.model

import app.AppContext

/**
 * The running app as the user sees it.
 */
class AppInfo private constructor(private val displayName: String) {
    fun displayName(): String = displayName

    companion object {
        fun current(): AppInfo {
            val context = AppContext.get()
            return AppInfo(context.applicationInfo.loadLabel(context.packageManager).toString())
        }
    }
}
