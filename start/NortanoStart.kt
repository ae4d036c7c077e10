// The start: runs the app in its host, Robolectric. It starts the device and pods API stand-ins on
// 127.0.0.1 from the data files, points the app at them through its settings, launches
// MainActivity and plays the Dart side (and the system's part) from the script file. See README.
import android.app.Activity
import android.appwidget.AppWidgetManager
import app.widget.WidgetDeviceStore
import com.nortano.app.MainActivity
import com.nortano.app.R
import config.AppConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.DeviceStandIn
import standin.PodsApiStandIn
import java.io.File
import java.time.Duration

/**
 * The PartialUpdates shadow replaces AppWidgetManager's handling of partial updates. With it,
 * views that the app sends as a partial update are applied to the widget view that HomeScreen
 * reads, so the script lines that show the widget see those changes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HomeScreen.PartialUpdates::class])
class NortanoStart {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One home screen serves the whole script. Its widgetId stays invalid until a "widget add"
     * line places a widget.
     */
    private val home = HomeScreen(app)

    @Test
    fun start() {
        val device = DeviceStandIn(JSONObject(File(setting("nortano.device")).readText()))
        val pods = PodsApiStandIn(JSONObject(File(setting("nortano.pods")).readText()))
        // These properties are set before MainActivity is built below, so they are in place before
        // any app code runs.
        System.setProperty("nortano.device.host", "127.0.0.1")
        System.setProperty("nortano.device.port", device.port.toString())
        System.setProperty("nortano.api.baseUrl", "http://127.0.0.1:${pods.port}/api/v2")
        // The URL stream handler factory can be set only once per JVM, so a second install is
        // quietly ignored.
        installOkHttp()
        // Only the start's own lines go to standard output; the host's and the app's go to none.
        val out = System.out
        System.setOut(java.io.PrintStream(java.io.OutputStream.nullOutputStream()))
        // System.out is already the null stream here, so standard error is discarded too.
        System.setErr(System.out)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity, device.ssid)
        // Each line is trimmed, and blank lines or lines starting with "#" are skipped. Every
        // other line is echoed as "> line" and followed by one result line.
        for (line in File(setting("nortano.script")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            out.println("> $line")
            val words = line.split(Regex("\\s+"))
            // Any exception becomes a "failed: ..." result and the script goes on. This includes a
            // missing word, as in "wait" with no number, or a number that does not parse.
            out.println(runCatching {
                // For "call", the line is split again with a limit of three, so a JSON argument
                // that contains spaces stays whole. For example, call m {"a": 1} gives the
                // argument {"a": 1}.
                when (words[0]) {
                    "call" -> "reply: " + toJson(dart.call(words[1], line.split(Regex("\\s+"), limit = 3).getOrNull(2)?.let { fromJson(JSONObject(it)) }))
                    "permission" -> answerPermission(activity, words[1] == "granted")
                    "login" -> storeCookies("""[{"name":"sessionid","value":"${words[1]}"}]""")
                    "logout" -> storeCookies(null)
                    "wait" -> settle(Duration.ofMillis(words[1].toLong())).let { home.show() }
                    "widget" -> widget(words.drop(1))
                    "configure" -> if (words.getOrNull(1) == "pick") home.pick(words[2].toInt()) else home.configure()
                    else -> "unknown line"
                }
            }.getOrElse { "failed: $it" })
        }
        System.setOut(out)
        // close stops each server without waiting.
        device.close()
        pods.close()
    }

    private fun setting(name: String) = System.getProperty(name) ?: error("-D$name=FILE is missing")

    private fun answerPermission(activity: Activity, granted: Boolean): String {
        // If nothing asked for a permission, nothing is answered.
        val request = shadowOf(activity).lastRequestedPermission ?: return "no permission was asked"
        // The log count is taken first, so only the lines logged while the answer is handled are
        // appended.
        val before = ShadowLog.getLogs().size
        // Every requested permission gets the same answer: 0 when granted, -1 when refused.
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
        // Every widget line except "add" needs a placed widget.
        if (words.getOrNull(0) != "add" && home.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return "no widget"
        // Pressing a view that the widget does not show does nothing. A resize line takes min
        // width, min height, max width and max height, in that order.
        when (words.getOrNull(0)) {
            "add" -> home.add(words.getOrNull(1))
            "update" -> home.update()
            "toggle" -> home.press(R.id.widget_iv_btn_on_off)
            "plus" -> home.press(R.id.widget_iv_btn_plus)
            "minus" -> home.press(R.id.widget_iv_btn_minus)
            "open" -> home.press(R.id.widget_root)
            "resize" -> home.resize(words[1].toInt(), words[2].toInt(), words[3].toInt(), words[4].toInt())
            "delete" -> return home.delete().let { "widget ${home.widgetId} deleted; its device: ${WidgetDeviceStore.getDeviceId(app, home.widgetId)}" }
            else -> return "unknown widget line"
        }
        // Every action except delete ends by showing the widget.
        return home.show()
    }

    /**
     * JSON objects become maps and arrays become lists, recursively, and JSONObject.NULL becomes
     * null. For example, {"a":[1,null]} becomes a map from "a" to the list [1, null].
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * A null reply is wrapped as JSONObject.NULL and prints as null.
     */
    private fun toJson(value: Any?): String = JSONObject.wrap(value).toString()
}
