/*
 * Places widgets on a HomeScreen, presses their views and reads back a text rendering of what the
 * widget shows, including the link a click opens. It checks this against the pod data held by the
 * local pods API. Plus and minus presses are debounced, so tests call settle to let time pass
 * before reading a pod's stored temperature. The toggle reaches the API with no settle at all. The
 * last test calls DeviceApi directly to check its failure messages.
 */
package com.nortano.app.widgets

import HomeScreen
import api.DeviceApi
import app.widget.NortanoWidgetUtils
import app.widget.WidgetDeviceStore
import com.nortano.app.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import settle
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HomeScreen.PartialUpdates::class])
class NortanoWidgetProviderTest : WidgetTestSupport() {
    /**
     * Reads the target temperature the pods API holds now, not what the widget draws; !! fails if
     * the id is unknown.
     */
    private fun temperature(podId: String) = pods.pod(podId)!!.getJSONObject("acState").getDouble("targetTemperature")

    /** An API in place of the stand-in that answers every request 200 with this text. */
    private fun apiAnswering(text: String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A response length of 0 makes HttpServer send a chunked body, so the text is streamed
        // until the body stream closes.
        createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(text.toByteArray()) } }
        start()
        // Overwrites the base URL that WidgetTestSupport set, so the requests that follow go to
        // this server. The test relies on the app reading the property when it makes each request,
        // and the caller must stop the server.
        System.setProperty("nortano.api.baseUrl", "http://127.0.0.1:${address.port}")
    }

    @Test
    fun loggedOutWidgetAsksToLogInAndOpensTheApp() {
        home.add("pod-1")
        // The last line of the rendering is the link the pressed view opens.
        home.press(R.id.widget_root)
        val shown = home.show()
        assertTrue(shown, shown.contains("\"Please log in to see your device\"") && shown.endsWith("opens nortano:///"))
    }

    @Test
    fun widgetWithoutDeviceAsksToSelectOne() {
        login()
        // A null device leaves the widget bound to no pod.
        home.add(null)
        assertTrue(home.show().contains("\"Edit the widget to select a device\""))
    }

    @Test
    fun deviceWithoutTheWidgetsFeatureAsksForPlus() {
        login()
        // pod-4 has an empty features list, while every other pod in PODS lists "widgets".
        home.add("pod-4")
        home.press(R.id.widget_root)
        val shown = home.show()
        assertTrue(shown, shown.contains("\"Widgets need Plus on this device\"") && shown.endsWith("opens nortano://plus"))
    }

    @Test
    fun offlineDeviceIsNamedByItsRoomOrAsDevice() {
        login()
        // pod-3 is not alive and has the room "Office", so its room names it.
        home.add("pod-3")
        assertTrue(home.show().contains("\"Office is offline\""))
        // pod-5 is also not alive but has no room, so the generic word is used.
        home.add("pod-5")
        assertTrue(home.show(), home.show().contains("\"Device is offline\""))
    }

    @Test
    fun onDeviceShowsModeTemperatureAndButtonsAndOpensItsPage() {
        login()
        home.add("pod-1")
        home.press(R.id.widget_root)
        // The size reads 0x0 because this test never resizes, and the link carries the pod id.
        assertEquals("widget ${home.widgetId} size 0x0px shows: widget_root, widget_tv_device_name \"Living room\", " +
            "widget_iv_ac_mode [cool], widget_tv_temperature \"22°\", widget_iv_btn_minus [minus], " +
            "widget_iv_btn_on_off \"Power\", widget_iv_btn_plus [plus]\nopens nortano://device/pod-1/device", home.show())
    }

    @Test
    fun offDeviceShowsOffAndIgnoresPlus() {
        login()
        home.add("pod-2")
        // pod-2 is off, so plus changes nothing: even after a second of settling, its stored
        // temperature is still the 19 from PODS.
        home.press(R.id.widget_iv_btn_plus)
        settle(Duration.ofSeconds(1))
        assertTrue(home.show().contains("widget_tv_off \"Off\""))
        assertEquals(19.0, temperature("pod-2"), 0.0)
    }

    @Test
    fun toggleTurnsTheDeviceOffAndRedrawsFromTheAnswer() {
        login()
        home.add("pod-1")
        home.press(R.id.widget_iv_btn_on_off)
        // This is checked right after the press with no settle, so the toggle is not held back by
        // the debounce.
        assertEquals(false, pods.pod("pod-1")!!.getJSONObject("acState").getBoolean("on"))
        assertTrue(home.show().contains("widget_tv_off \"Off\""))
    }

    @Test
    fun aToggleTheServerCannotReadLeavesThePowerAsItWas() {
        login()
        home.add("pod-1")
        // "busy" is not a reply the app can read, so the widget keeps the on state and still shows
        // 22°.
        val server = apiAnswering("busy")
        home.press(R.id.widget_iv_btn_on_off)
        server.stop(0)
        assertTrue(home.show(), home.show().contains("widget_tv_temperature \"22°\""))
    }

    @Test
    fun clicksWithinTheDebouncePeriodAddUpToOneChange() {
        login()
        home.add("pod-1")
        // The presses net +2 (plus, plus, minus, plus). Nothing is sent inside the debounce
        // period, so the pod stays at 22 until settle lets the single change to 24 through.
        home.press(R.id.widget_iv_btn_plus)
        home.press(R.id.widget_iv_btn_plus)
        home.press(R.id.widget_iv_btn_minus)
        home.press(R.id.widget_iv_btn_plus)
        assertEquals(22.0, temperature("pod-1"), 0.0)
        settle(Duration.ofMillis(800))
        assertEquals(24.0, temperature("pod-1"), 0.0)
        assertTrue(home.show().contains("widget_tv_temperature \"24°\""))
    }

    @Test
    fun temperatureIsClampedToTheModesRangeAtBothEnds() {
        login()
        home.add("pod-1")
        // Four pluses from 22 would reach 26, but cool allows 20 to 24 in CAPABILITIES, so 24 is
        // sent and plus is drawn disabled.
        repeat(4) { home.press(R.id.widget_iv_btn_plus) }
        settle(Duration.ofMillis(800))
        assertEquals(24.0, temperature("pod-1"), 0.0)
        assertTrue(home.show().contains("widget_iv_btn_plus [plus_disabled]"))
        // Nine minuses from 24 would reach 15, which is clamped to the lowest cool value, 20, and
        // minus is drawn disabled.
        repeat(9) { home.press(R.id.widget_iv_btn_minus) }
        settle(Duration.ofMillis(800))
        assertEquals(20.0, temperature("pod-1"), 0.0)
        assertTrue(home.show().contains("widget_iv_btn_minus [minus_disabled]"))
    }

    @Test
    fun resizeMakesTheWidgetASquareThatFitsItsBounds() {
        login()
        home.add("pod-1")
        home.resize(110, 120, 200, 180)
        assertTrue(home.show().contains("size 120x120px"))
    }

    @Test
    fun deleteForgetsTheWidgetsDeviceAndLayout() {
        login()
        home.add("pod-2")
        // A non-default layout is saved first, so reading the default after delete shows the saved
        // entry was removed, not merely never set.
        NortanoWidgetUtils.saveLayoutId(app, home.widgetId, R.layout.nortano_widget_error)
        home.delete()
        assertEquals(null, WidgetDeviceStore.getDeviceId(app, home.widgetId))
        assertEquals(R.layout.nortano_widget, NortanoWidgetUtils.getLayoutId(app, home.widgetId))
    }

    @Test
    fun apiFailsWithoutASessionAndOnAStatusOtherThanSuccess() {
        var result: Result<*>? = null
        // With no session cookie, fetchDevice calls back before returning, which is why no settle
        // is needed.
        DeviceApi.fetchDevice(app, "pod-1") { result = it }
        assertEquals("Session ID Token missing", result!!.exceptionOrNull()!!.message)

        // The server answers 200, but its status field is not success, so the call must still
        // fail.
        val server = apiAnswering("""{"status":"error"}""")
        login()
        // login only writes AppConfig, so the cookie is loaded into DeviceApi explicitly before
        // the request.
        DeviceApi.loadSessionCookie(app, config.AppConfig.load(app))
        result = null
        DeviceApi.fetchDevice(app, "pod-1") { result = it }
        // settle lets the asynchronous request finish before the server is stopped.
        settle()
        server.stop(0)
        assertEquals("API did not return success", result!!.exceptionOrNull()!!.message)
    }
}
