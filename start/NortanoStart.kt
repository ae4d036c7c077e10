// The start: runs the app in its host, Robolectric. It starts the device and pods API stand-ins on
// 127.0.0.1 from the data files, points the app at them through its settings, launches
// MainActivity and plays the Dart side (and the system's part) from the script file. See README.
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import app.widget.WidgetDeviceStore
import com.nortano.app.MainActivity
import com.nortano.app.R
import com.nortano.app.widgets.NortanoWidgetConfigureActivity
import com.nortano.app.widgets.NortanoWidgetProvider
import config.AppConfig
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.DeviceStandIn
import standin.PodsApiStandIn
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NortanoStart.WidgetHost::class])
class NortanoStart {
    /** The system's part in a partial widget update: the new views are applied to the shown ones. */
    @Implements(AppWidgetManager::class)
    class WidgetHost : ShadowAppWidgetManager() {
        @Implementation
        fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) =
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId))
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: DeviceStandIn
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private var configure: NortanoWidgetConfigureActivity? = null

    @Test
    fun start() {
        device = DeviceStandIn(JSONObject(File(setting("nortano.device")).readText()))
        val pods = PodsApiStandIn(JSONObject(File(setting("nortano.pods")).readText()))
        System.setProperty("nortano.device.host", "127.0.0.1")
        System.setProperty("nortano.device.port", device.port.toString())
        System.setProperty("nortano.api.baseUrl", "http://127.0.0.1:${pods.port}/api/v2")
        installOkHttp()
        // Only the start's own lines go to standard output; the host's and the app's go to none.
        val out = System.out
        System.setOut(java.io.PrintStream(java.io.OutputStream.nullOutputStream()))
        System.setErr(System.out)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity, device.ssid)
        for (line in File(setting("nortano.script")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            out.println("> $line")
            val words = line.split(Regex("\\s+"))
            out.println(
                when (words[0]) {
                    "call" -> "reply: " + toJson(dart.call(words[1], line.split(Regex("\\s+"), limit = 3).getOrNull(2)?.let { fromJson(JSONObject(it)) }))
                    "permission" -> answerPermission(activity, words[1] == "granted")
                    "login" -> storeCookies("""[{"name":"sessionid","value":"${words[1]}"}]""")
                    "logout" -> storeCookies(null)
                    "wait" -> settle(Duration.ofMillis(words[1].toLong())).let { showWidget() }
                    "widget" -> widget(words.drop(1))
                    "configure" -> configure(words.getOrNull(1), words.getOrNull(2))
                    else -> "unknown line"
                }
            )
        }
        System.setOut(out)
        device.close()
        pods.close()
    }

    private fun setting(name: String) = System.getProperty(name) ?: error("-D$name=FILE is missing")

    /** Android's HttpURLConnection is OkHttp's; the JVM's refuses PATCH. */
    private fun installOkHttp() {
        try {
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        } catch (alreadySet: Error) {
        }
    }

    private fun answerPermission(activity: Activity, granted: Boolean): String {
        val request = shadowOf(activity).lastRequestedPermission ?: return "no permission was asked"
        val before = ShadowLog.getLogs().size
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 })
        return "request ${request.requestCode} for ${request.requestedPermissions.joinToString()} answered" +
            ShadowLog.getLogs().drop(before).joinToString("") { "\nlog ${it.tag}: ${it.msg}" }
    }

    /** The Dart side keeps the session cookies in the widget's preferences. */
    private fun storeCookies(cookies: String?): String {
        AppConfig.load(app).edit().putString("cookies", cookies).commit()
        return if (cookies == null) "cookies cleared" else "cookies stored"
    }

    private fun widget(words: List<String>): String {
        val manager = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, NortanoWidgetProvider::class.java)
        when (words.getOrNull(0)) {
            "add" -> {
                widgetId = shadowOf(manager).createWidget(NortanoWidgetProvider::class.java, R.layout.nortano_widget)
                words.getOrNull(1)?.let { WidgetDeviceStore.saveDeviceId(app, widgetId, it) }
                app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
            }
            "update" -> app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
            "toggle" -> press(R.id.widget_iv_btn_on_off)
            "plus" -> press(R.id.widget_iv_btn_plus)
            "minus" -> press(R.id.widget_iv_btn_minus)
            "open" -> press(R.id.widget_root)
            "resize" -> {
                val options = Bundle().apply {
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, words[1].toInt())
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, words[2].toInt())
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, words[3].toInt())
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, words[4].toInt())
                }
                manager.updateAppWidgetOptions(widgetId, options)
                app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
            }
            "delete" -> {
                app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                settle(Duration.ZERO)
                return "widget $widgetId deleted; its device: ${WidgetDeviceStore.getDeviceId(app, widgetId)}"
            }
            else -> return "unknown widget line"
        }
        settle(Duration.ZERO)
        return showWidget()
    }

    private fun press(id: Int) {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById<View>(id).performClick()
    }

    /** What the widget shows: each shown view with its text or image, and an app it opened. */
    private fun showWidget(): String {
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
        val root = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
        walk(root)
        val size = root.layoutParams?.let { " size ${it.width}x${it.height}px" } ?: ""
        val opened = shadowOf(app).nextStartedActivity?.data?.let { "\nopens $it" } ?: ""
        return "widget $widgetId$size shows: ${shown.joinToString(", ")}$opened"
    }

    private fun image(resId: Int) = if (resId == 0) "none" else app.resources.getResourceEntryName(resId)

    private fun configure(action: String?, position: String?): String {
        if (action == "pick") {
            val activity = configure ?: return "no configure screen"
            val list = activity.findViewById<android.widget.ListView>(R.id.device_list)
            list.performItemClick(null, position!!.toInt(), position.toLong())
            settle(Duration.ZERO)
            val result = shadowOf(activity)
            return "result ${if (result.resultCode == Activity.RESULT_OK) "OK" else "CANCELED"} for widget " +
                "${result.resultIntent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)}\n${showWidget()}"
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) widget(listOf("add"))
        ShadowToast.reset()
        val intent = Intent(app, NortanoWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val activity = Robolectric.buildActivity(NortanoWidgetConfigureActivity::class.java, intent).setup().get()
        configure = activity
        settle(Duration.ZERO)
        val views = listOf(R.id.devices_header, R.id.not_logged_in_view, R.id.loading_indicator, R.id.empty_view, R.id.device_list)
            .filter { activity.findViewById<View>(it).visibility == View.VISIBLE }
            .joinToString(", ") { app.resources.getResourceEntryName(it) }
        val adapter = activity.findViewById<android.widget.ListView>(R.id.device_list).adapter
        val items = (0 until (adapter?.count ?: 0)).joinToString(", ") { i ->
            "$i: ${(adapter.getView(i, null, android.widget.FrameLayout(activity)) as TextView).text}"
        }
        val toast = ShadowToast.getTextOfLatestToast()?.let { "\ntoast: $it" } ?: ""
        return "configure screen for widget $widgetId shows: $views\ndevices: ${items.ifEmpty { "none" }}$toast"
    }

    /** Runs the main thread, advancing its clock by wait, until the app's background work is answered. */
    private fun settle(wait: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(wait)
        var quiet = 0
        while (quiet < 30) {
            Thread.sleep(10)
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) quiet++ else quiet = 0
            looper.idle()
        }
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun toJson(value: Any?): String = JSONObject.wrap(value).toString()
}
