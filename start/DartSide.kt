// Part of the start (and of the tests): plays the Dart side's calls on the app's method channel,
// and the system's part in them: each network request of the app finds the device's network.
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import com.nortano.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

class DartSide(private val activity: MainActivity, private val deviceSsid: String) {
    private val seenCallbacks = HashSet<ConnectivityManager.NetworkCallback>()

    /** The reply's value; an error, no implementation or no reply within 30 s comes back as text. */
    fun call(method: String, arguments: Any?): Any? {
        var reply: Any? = NO_REPLY
        activity.flutterEngine.dartExecutor.binaryMessenger.invokeMethod(
            "nortano_communication_channel", method, arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error: $errorCode $errorMessage" }
                override fun notImplemented() { reply = "not implemented" }
            })
        val end = System.currentTimeMillis() + 30_000
        while (reply === NO_REPLY && System.currentTimeMillis() < end) {
            joinDeviceNetwork()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply
    }

    private fun joinDeviceNetwork() {
        val app = activity.application
        for (callback in shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.toList()) {
            if (seenCallbacks.add(callback)) {
                val info = ShadowWifiInfo.newInstance()
                shadowOf(info).setSSID(deviceSsid)
                shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
                shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
                callback.onAvailable(ShadowNetwork.newInstance(1))
            }
        }
    }

    private companion object {
        const val NO_REPLY = "no reply"
    }
}
