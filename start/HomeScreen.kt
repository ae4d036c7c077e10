// Part of the start (and of the tests): the home screen that hosts the app's widget. It plays the
// system's part: placing, updating, resizing and removing the widget, pressing its views, opening
// its configure screen, and shows what the widget shows.
import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import app.widget.WidgetDeviceStore
import com.nortano.app.R
import com.nortano.app.widgets.NortanoWidgetConfigureActivity
import com.nortano.app.widgets.NortanoWidgetProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowToast
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import java.net.URL
import java.time.Duration

class HomeScreen(private val app: Application) {
    var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
        private set
    private var configureScreen: NortanoWidgetConfigureActivity? = null
    private val manager get() = AppWidgetManager.getInstance(app)
    private val provider = ComponentName(app, NortanoWidgetProvider::class.java)

    /** The system's part in a partial widget update: the new views are applied to the shown ones. */
    @Implements(AppWidgetManager::class)
    class PartialUpdates : ShadowAppWidgetManager() {
        @Implementation
        fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) =
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId))
    }

    /** Places a widget, bound to the device when one is given, and updates it. */
    fun add(deviceId: String?) {
        widgetId = shadowOf(manager).createWidget(NortanoWidgetProvider::class.java, R.layout.nortano_widget)
        deviceId?.let { WidgetDeviceStore.saveDeviceId(app, widgetId, it) }
        update()
    }

    fun update() = broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))

    /** Presses the view when the widget shows it. */
    fun press(viewId: Int) {
        view().findViewById<View>(viewId)?.performClick()
        settle()
    }

    fun resize(minWidth: Int, minHeight: Int, maxWidth: Int, maxHeight: Int) {
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight)
        }
        manager.updateAppWidgetOptions(widgetId, options)
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    }

    fun delete() = broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent.setComponent(provider))
        settle()
    }

    fun view(): View = shadowOf(manager).getViewFor(widgetId)

    /** Each shown view of the widget with its text or image, its size, and the link it opened. */
    fun show(): String {
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return "no widget"
        val shown = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view.id != View.NO_ID) {
                val name = app.resources.getResourceEntryName(view.id)
                shown += when (view) {
                    is TextView -> "$name \"${view.text}\""
                    is ImageView -> "$name [${view.drawable?.let { image(shadowOf(it).createdFromResId) }}]"
                    else -> name
                }
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        val root = view()
        walk(root)
        val size = root.layoutParams?.let { " size ${it.width}x${it.height}px" } ?: ""
        val opened = shadowOf(app).nextStartedActivity?.data?.let { "\nopens $it" } ?: ""
        return "widget $widgetId$size shows: ${shown.joinToString(", ")}$opened"
    }

    private fun image(resId: Int) = if (resId == 0) "none" else app.resources.getResourceEntryName(resId)

    /** Opens the configure screen for the widget, placing one first if there is none. */
    fun configure(): String {
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) add(null)
        ShadowToast.reset()
        val intent = Intent(app, NortanoWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val activity = Robolectric.buildActivity(NortanoWidgetConfigureActivity::class.java, intent).setup().get()
        configureScreen = activity
        settle()
        val views = listOf(R.id.devices_header, R.id.not_logged_in_view, R.id.loading_indicator, R.id.empty_view, R.id.device_list)
            .filter { activity.findViewById<View>(it).visibility == View.VISIBLE }
            .joinToString(", ") { app.resources.getResourceEntryName(it) }
        val adapter = activity.findViewById<ListView>(R.id.device_list).adapter
        val items = (0 until (adapter?.count ?: 0)).joinToString(", ") { i ->
            "$i: ${(adapter.getView(i, null, FrameLayout(activity)) as TextView).text}"
        }
        val toast = ShadowToast.getTextOfLatestToast()?.let { "\ntoast: $it" } ?: ""
        return "configure screen for widget $widgetId shows: $views\ndevices: ${items.ifEmpty { "none" }}$toast"
    }

    /** Picks the device at position on the open configure screen. */
    fun pick(position: Int): String {
        val activity = configureScreen ?: return "no configure screen"
        activity.findViewById<ListView>(R.id.device_list).performItemClick(null, position, position.toLong())
        settle()
        val result = shadowOf(activity)
        return "result ${if (result.resultCode == Activity.RESULT_OK) "OK" else "CANCELED"} for widget " +
            "${result.resultIntent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)}\n${show()}"
    }
}

/**
 * Runs the main thread, its clock first moved on by wait, until the app's background work is
 * answered: 300 ms with nothing for the main thread and no coroutine worker running, 30 s at most.
 */
fun settle(wait: Duration = Duration.ZERO) {
    shadowOf(Looper.getMainLooper()).idleFor(wait)
    var quiet = 0
    val end = System.currentTimeMillis() + 30_000
    while (quiet < 30 && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        val looper = shadowOf(Looper.getMainLooper())
        val working = Thread.getAllStackTraces().keys
            .any { it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE }
        if (looper.isIdle && !working) quiet++ else quiet = 0
        looper.idle()
    }
}

/** The host's part: Android's HttpURLConnection is OkHttp's, which takes PATCH; the JVM's refuses it. */
fun installOkHttp() {
    try {
        URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
    } catch (alreadySet: Error) {
    }
}
