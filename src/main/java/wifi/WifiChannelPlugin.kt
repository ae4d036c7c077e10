/*
 * Connects a Flutter method channel to native Wi-Fi and crypt handling. Building the plugin
 * registers the channel handler, gives CommandsManager a WifiSetupManager made from the system
 * Wi-Fi and connectivity services, and then creates the crypt handler. Calls named "cryptCommand"
 * go to the crypt handler. Every other call first checks CHANGE_WIFI_STATE, asks for it if it is
 * missing, and then goes to CommandsManager.
 */
package wifi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.devicewifi.CommandsManager
import app.wifi.manager.WifiSetupManager
import app.wifi.rx.logDebug
import permission.PermissionManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import crypt.CryptCommandHandler

class WifiChannelPlugin(
    private val activity: FlutterActivity, private val engine: FlutterEngine,
    ) : PluginRegistry.RequestPermissionsResultListener {

    private var channel: MethodChannel? = null
    /**
     * Property initializers run in declaration order before the init block, so this manager exists
     * by the time init passes it to CommandsManager.
     */
    private val wifiSetupManager: WifiSetupManager = WifiSetupManager(getWifiManager(), getConnectivityManager())
    private val permissionName = Manifest.permission.CHANGE_WIFI_STATE

    /**
     * Checks use the application context, while requests need the activity because the system
     * shows its dialog there.
     */
    private val permissionManager: PermissionManager = object : PermissionManager {

        override fun askForPermission(permissionName: String, requestCode: Int) {
            logDebug("permissionManager askForPermission permissionName:$permissionName requestCode:$requestCode")
            ActivityCompat.requestPermissions(activity, arrayOf(permissionName), requestCode)
        }

        override fun isPermissionGranted(permissionName: String): Boolean {
            val isGranted = ContextCompat.checkSelfPermission(
                activity.applicationContext, permissionName
            ) == PackageManager.PERMISSION_GRANTED
            logDebug("isPermissionGranted: $isGranted permissionName: $permissionName")
            return isGranted
        }
    }
    private val cryptHandler: CryptCommandHandler

    init {
        setupChannel()
        CommandsManager.initHandlers(wifiSetupManager)
        cryptHandler = CryptCommandHandler()
    }


    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Crypt calls skip the Wi-Fi permission check entirely.
        if (call.method == "cryptCommand") {
            cryptHandler.handleCall(call, result)
        } else {
            // The request is asynchronous, so the command below runs at once, before the user has
            // answered.
            ensureWifiPermission()
            CommandsManager.handleCall(call, result)
        }
    }

    private fun setupChannel() {
        // The Dart side must use exactly CHANNEL_NAME on the same engine, or calls never arrive
        // here.
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        channel?.setMethodCallHandler { call, result -> onMethodCall(call, result) }
    }

    private fun ensureWifiPermission() {
        if (!permissionManager.isPermissionGranted(permissionName)) {
            logDebug("getWifiList askPermission ACCESS_FINE_LOCATION_PERMISSION")
            permissionManager.askForPermission(permissionName, REQUEST_CHANGE_WIFI_STATE_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ): Boolean {
        // Only the first result is read because each request asks for one permission. An empty
        // array, as from a cancelled dialog, counts as not granted.
        val isGranted = (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)

        logDebug(
            "onRequestPermissionsResult isGranted: $isGranted, RequestCode: ${
                if (requestCode == REQUEST_CHANGE_WIFI_STATE_PERMISSION) "REQUEST_CHANGE_WIFI_STATE_PERMISSION"
                else "Not_defined($requestCode)"
            }"
        )

        // Returning true claims this result for this listener. Other request codes return false so
        // that other listeners can handle them.
        if (requestCode == REQUEST_CHANGE_WIFI_STATE_PERMISSION) {
            if (isGranted) {
                logDebug("REQUEST_CHANGE_WIFI_STATE_PERMISSION granted")
            }
            return true
        }

        return false
    }

    /**
     * The cast throws if the service is unavailable, which fails plugin construction through the
     * wifiSetupManager initializer.
     */
    private fun getConnectivityManager() = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun getWifiManager() = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    companion object {
        private const val CHANNEL_NAME = "nortano_communication_channel"
        private const val REQUEST_CHANGE_WIFI_STATE_PERMISSION = 1
    }
}
