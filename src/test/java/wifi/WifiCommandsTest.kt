/*
 * Exercises the device Wi-Fi commands that MainActivity handles on its method channel, with
 * DeviceStandIn answering as the device on a local port. Each test relaunches the activity pointed
 * at that port. DartSide sends a command and waits for the reply, answering any network request
 * the app files by joining the device network. Replies are maps: success values sit under keys
 * such as "value", and failures under "error" with errorCode, errorCode2 and errorMessage. Access
 * points saved by one command are used by later ones, so tests set them up before reset, connect
 * or go home.
 */
package wifi

import DartSide
import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import app.devicewifi.CommandsManager
import com.nortano.app.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import standin.DeviceStandIn
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class WifiCommandsTest {
    /**
     * The device reports NTP_FAILURE as its fail phase and scans two networks, "Home" and "Cafe",
     * in that order.
     */
    private val device = DeviceStandIn(JSONObject(
        """{"ssid": "Nortano-AC", "failPhase": "NTP_FAILURE",
            "networks": [{"ssid": "Home", "rssi": -40, "securityType": "WPA2"}, {"ssid": "Cafe", "rssi": -70, "securityType": "OPEN"}]}"""))
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide

    /**
     * Every test starts against the device's port; anUnreachableDeviceFailsEachStepWithItsOwnCode
     * launches again against a closed one.
     */
    @Before
    fun launch() = launch(device.port)

    /** A fresh app process: CommandsManager's handlers are built once a process. */
    private fun launch(port: Int) {
        // Host and port are set before the handlers are rebuilt, so the new handlers use them.
        System.setProperty("nortano.device.host", "127.0.0.1")
        System.setProperty("nortano.device.port", port.toString())
        // Clearing the handlers field by reflection makes CommandsManager build them again for
        // this launch. Otherwise the port from an earlier test would be kept.
        CommandsManager::class.java.getDeclaredField("handlers").apply { isAccessible = true }.set(CommandsManager, null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity, device.ssid)
    }

    @After
    fun stop() = device.close()

    /**
     * The cast throws ClassCastException when DartSide returns its text for an error, a missing
     * implementation or no reply.
     */
    private fun call(method: String, arguments: Any? = null) = dart.call(method, arguments) as Map<*, *>

    private fun error(reply: Map<*, *>) = reply["error"] as Map<*, *>

    /**
     * A getter, so it always reads the activity from the latest launch.
     */
    private val connectivity get() = shadowOf(activity.getSystemService(ConnectivityManager::class.java))

    /**
     * Saves the device access point and the user's home network, which connect, reset and going
     * home use later.
     */
    private fun init() = call("INIT_DEVICE_WIFI_CONFIGURATION", mapOf(
        "DEVICE_ACCESS_POINT" to mapOf("ssid" to device.ssid),
        "USER_WIFI_NETWORK_ACCESS_POINT" to mapOf("ssid" to "Home", "password" to "home-pass")))

    @Test
    fun initSavesTheAccessPointsAndConnectJoinsTheDeviceNetwork() {
        assertEquals(true, init()["sysParams"])
        assertEquals(true, call("CONNECT_TO_DEVICE_NETWORK")["value"])
    }

    @Test
    fun initWithoutAnAccessPointRepliesAccessPointNull() {
        // The user network is left out, which gives ACCESS_POINT_NULL as errorCode2.
        val reply = call("INIT_DEVICE_WIFI_CONFIGURATION", mapOf("DEVICE_ACCESS_POINT" to mapOf("ssid" to "x")))
        assertEquals("ERROR_DURING_STARTING_CONFIGURING_WIFI", error(reply)["errorCode"])
        assertEquals("ACCESS_POINT_NULL", error(reply)["errorCode2"])
    }

    @Test
    fun networkListIsTheDeviceScan() {
        // Only the SSIDs come back, in the order the device scanned them.
        assertEquals(listOf("Home", "Cafe"), call("GET_WIFI_NETWORK_LIST")["value"])
    }

    @Test
    fun rewrittenUserAccessPointIsWhatResetSendsTheDevice() {
        // No init is needed: the rewritten access point alone is what reset sends. tryForSeconds
        // 1800 is not among the arguments, so the app adds it.
        call("REWRITE_USER_ACCESS_POINT", mapOf("ssid" to "Office", "password" to "pw"))
        assertEquals(true, call("RESET_DEVICE_PROFILES")["value"])
        assertEquals("Office", device.profile!!.getString("ssid"))
        assertEquals("pw", device.profile!!.getString("password"))
        assertEquals(1800, device.profile!!.getInt("tryForSeconds"))
    }

    @Test
    fun resetWithAUserAccessPointWithoutSsidFailsWithoutContactingTheDevice() {
        // Without an ssid, reset fails before any request is made, so the device's profile stays
        // null.
        call("REWRITE_USER_ACCESS_POINT", mapOf("password" to "pw"))
        val reply = call("RESET_DEVICE_PROFILES")
        assertEquals("ERROR_DURING_RESETTING_DEVICE_WIFI", error(reply)["errorCode"])
        assertEquals(null, device.profile)
    }

    @Test
    fun stationModeIsEnabledOnTheDevice() {
        assertEquals(true, call("ENABLE_DEVICE_STATION_MODE")["value"])
        assertTrue(device.stationMode)
    }

    @Test
    fun deviceWifiConfigurationResetsEnablesAndGoesBackHome() {
        init()
        call("CONNECT_TO_DEVICE_NETWORK")
        // One command resets the device, enables station mode and returns home. The profile holds
        // "Home", which init saved.
        assertEquals(true, call("DEVICE_WIFI_CONFIGURATION")["value"])
        assertEquals("Home", device.profile!!.getString("ssid"))
        assertTrue(device.stationMode)
    }

    @Test
    fun backToHomeNetworkLeavesTheDeviceNetwork() {
        init()
        call("CONNECT_TO_DEVICE_NETWORK")
        assertEquals(true, call("BACK_TO_HOME_NETWORK")["value"])
        // Going home unregisters the network callback that joining the device network filed.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun belowQGoingHomeRemovesTheAddedDeviceNetworkAndAMissingOneFilesNoRequest() {
        // SDK_INT is forced to P for the pre-Q path, which adds the device network to
        // WifiManager's configured list. The finally block sets it back to VANILLA_ICE_CREAM so
        // later tests don't see P.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            val wifi = activity.getSystemService(WifiManager::class.java)
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            init()
            assertEquals(true, call("CONNECT_TO_DEVICE_NETWORK")["value"])
            // WifiConfiguration stores SSIDs in double quotes, hence the quoted device SSID.
            assertEquals(listOf("\"${device.ssid}\""), wifi.configuredNetworks.map { it.SSID })
            call("BACK_TO_HOME_NETWORK")
            assertTrue(wifi.configuredNetworks.isEmpty())
            // addNetwork now fails, so connecting reports DeviceApNotFoundException and files no
            // connectivity request: the callback count is unchanged.
            shadowOf(wifi).setAddNetworkFailure()
            init()
            val filed = connectivity.networkCallbacks.size
            assertEquals("DeviceApNotFoundException", error(call("CONNECT_TO_DEVICE_NETWORK"))["errorMessage"])
            assertEquals(filed, connectivity.networkCallbacks.size)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun failPhaseTellsAServerFailureFromAWifiFailure() {
        init()
        // NTP_FAILURE is reported as a server connection failure, and the check leaves no network
        // callback behind.
        val server = error(call("TRY_TO_CHECK_DEVICE_FAIL_PHASE"))
        assertEquals("ERROR_DURING_TRY_TO_CHECK_DEVICE_FAIL_PHASE", server["errorCode"])
        assertEquals("DEVICE_CONNECTION_TO_SERVER_FAILED_EXCEPTION", server["errorCode2"])
        assertTrue(connectivity.networkCallbacks.isEmpty())
        // The device's fail phase is changed between calls, and the next check reports the new
        // one.
        device.failPhase = "WIFI_CONNECTION_FAILED"
        assertEquals("DEVICE_WIFI_CONNECTION_FAILED_EXCEPTION", error(call("TRY_TO_CHECK_DEVICE_FAIL_PHASE"))["errorCode2"])
    }

    @Test
    fun anUnreachableDeviceFailsEachStepWithItsOwnCode() {
        // Binding and releasing a port leaves nothing listening there when the commands try to
        // reach the device.
        val closedPort = ServerSocket(0).use { it.localPort }
        launch(closedPort)
        // An ssid is saved first, so reset gets past its ssid check and fails on the connection
        // with its own code.
        call("REWRITE_USER_ACCESS_POINT", mapOf("ssid" to "Home"))
        val codes = listOf("GET_WIFI_NETWORK_LIST", "RESET_DEVICE_PROFILES", "ENABLE_DEVICE_STATION_MODE")
            .map { error(call(it))["errorCode"] }
        assertEquals(listOf("ERROR_DURING_GETTING_WIFI_NETWORK_LIST", "ERROR_DURING_RESETTING_DEVICE_WIFI",
            "ERROR_DURING_ENABLING_STATION_MODE"), codes)
    }

    @Test
    fun cryptDecryptsWhatItEncryptedAndRejectsABadCommand() {
        // The same key goes with every crypt command, so decrypting the sealed text must give back
        // the original.
        val key = mapOf("key" to "MDEyMzQ1Njc4OWFiY2RlZg==")
        val sealed = call("cryptCommand", key + mapOf("command" to "encrypt", "data" to "secret text"))["value"] as String
        assertNotEquals("secret text", sealed)
        assertEquals("secret text", call("cryptCommand", key + mapOf("command" to "decrypt", "data" to sealed))["value"])
        assertEquals("Unknown crypt command", error(call("cryptCommand", key + mapOf("command" to "sign", "data" to "x")))["errorMessage"])
        // A different key string makes encrypt report an error message instead of a value.
        assertTrue(error(call("cryptCommand", mapOf("command" to "encrypt", "key" to "c2hvcnQ=", "data" to "x")))["errorMessage"] != null)
    }

    @Test
    fun aCommandAsksForTheWifiPermissionAndTheAnswerReachesThePlugin() {
        // Any command starts the permission request, and the request code and permissions are then
        // read back and answered as granted.
        call("GET_WIFI_NETWORK_LIST")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CHANGE_WIFI_STATE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The grant is seen through the log tag written once the permission result has been
        // handled.
        assertTrue(ShadowLog.getLogs().any { it.tag == "REQUEST_CHANGE_WIFI_STATE_PERMISSION granted" })
    }
}
