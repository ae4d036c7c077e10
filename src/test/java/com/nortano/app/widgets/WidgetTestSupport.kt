/*
 * Shared setup for the widget tests. Before each test it starts a PodsApiStandIn that serves the
 * PODS data on a local port, and aims the app's base URL at it. It also provides a HomeScreen on
 * the Robolectric application. login stores a session cookie in AppConfig, and the pods cover the
 * cases the tests need: on, off, offline, without the widgets feature and without a room.
 */
package com.nortano.app.widgets

import HomeScreen
import config.AppConfig
import installOkHttp
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import standin.PodsApiStandIn

/** The pods API stand-in with these pods, the app pointed at it, and a home screen to place widgets on. */
abstract class WidgetTestSupport {
    protected val app = RuntimeEnvironment.getApplication()
    protected val home = HomeScreen(app)
    /**
     * JUnit makes a new instance for each test, so every test gets its own pods data, port and
     * HomeScreen, and presses in one test never show up in another.
     */
    protected val pods = PodsApiStandIn(JSONObject(PODS))

    @Before
    fun pointAtTheStandIn() {
        installOkHttp()
        // The base URL includes the /api/v2 prefix. apiAnswering in the provider test replaces it
        // with a bare host and port.
        System.setProperty("nortano.api.baseUrl", "http://127.0.0.1:${pods.port}/api/v2")
    }

    /**
     * Closing after each test releases the port that this test's instance opened.
     */
    @After
    fun stop() = pods.close()

    /**
     * The cookie is written as a JSON list holding one sessionid entry. The default matches the
     * sessionId in PODS, and tests pass any other value to get a rejected session.
     */
    protected fun login(sessionId: String = "session-1") =
        AppConfig.load(app).edit().putString("cookies", """[{"name":"sessionid","value":"$sessionId"}]""").commit()

    private companion object {
        // In Celsius, cool allows 20 to 24 and heat 18 to 20; the widget clamps its presses to
        // these lists.
        const val CAPABILITIES = """{"modes": {"cool": {"temperatures": {"C": {"values": [20, 21, 22, 23, 24]}}},
            "heat": {"temperatures": {"C": {"values": [18, 19, 20]}}}}}"""
        // pod-1 is on in cool at 22 and pod-2 is off in heat at 19, and only these two carry
        // CAPABILITIES. pod-3 and pod-5 are not alive, pod-4 lacks "widgets", and pod-5 has no
        // room.
        const val PODS = """{"sessionId": "session-1", "pods": [
            {"id": "pod-1", "room": {"name": "Living room"}, "productModel": "sky", "features": ["widgets"],
             "acState": {"on": true, "mode": "cool", "targetTemperature": 22, "temperatureUnit": "C"},
             "connectionStatus": {"isAlive": true}, "remoteCapabilities": $CAPABILITIES},
            {"id": "pod-2", "room": {"name": "Bedroom"}, "productModel": "sky", "features": ["widgets"],
             "acState": {"on": false, "mode": "heat", "targetTemperature": 19, "temperatureUnit": "C"},
             "connectionStatus": {"isAlive": true}, "remoteCapabilities": $CAPABILITIES},
            {"id": "pod-3", "room": {"name": "Office"}, "productModel": "pure", "features": ["widgets"],
             "acState": {"on": true}, "connectionStatus": {"isAlive": false}},
            {"id": "pod-4", "room": {"name": "Hall"}, "productModel": "sky", "features": [],
             "acState": {"on": true}, "connectionStatus": {"isAlive": true}},
            {"id": "pod-5", "productModel": "sky", "features": ["widgets"],
             "acState": {"on": true, "mode": "cool", "targetTemperature": 22, "temperatureUnit": "C"},
             "connectionStatus": {"isAlive": false}}]}"""
    }
}
