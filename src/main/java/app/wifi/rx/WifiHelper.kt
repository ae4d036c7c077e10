package app.wifi.rx

import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import java.util.Locale
import app.wifi.model.AccessPoint

/**
 * Utility methods.
 */
object WifiHelper {

    /**
     * Builds a WiFi configuration object for connecting to the given access point.
     * An access point without a password is treated as open, otherwise WPA/WPA2 personal is used.
     *
     * @param accessPoint  The access point to connect to.
     * @return the resulting WifiConfiguration
     */
    fun buildWifiConfiguration(accessPoint: AccessPoint): WifiConfiguration {

        // Throws if the access point has no SSID.
        val accessPointSsid = accessPoint.ssid!!
        val accessPointPwd = accessPoint.password

        val config = WifiConfiguration()
        config.status = WifiConfiguration.Status.DISABLED
        // The highest possible priority value, so this entry ranks above every other saved
        // network.
        config.priority = Integer.MAX_VALUE
        config.allowedAuthAlgorithms.clear()
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        // Android expects a plain-text SSID in double quotes, so Home becomes "Home".
        config.SSID = "\"" + accessPointSsid + "\""

        // Only null means open. An empty password still takes the WPA_PSK path.
        if (accessPointPwd == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else { // WPA/WPA2 personal
            // The password is quoted like the SSID, which marks it as a plain-text passphrase.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            //Both WPA & WPA2
            config.preSharedKey = "\"" + accessPointPwd + "\""

            // Allowing RSN and WPA with both CCMP and TKIP lets either WPA or WPA2 routers match.
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        }

        return config
    }


    // Disable WiFi networks other than the one having the passed in ssid.
    // Return the id of the WiFi network having this ssid.
    fun disableOtherNetworks(exceptSsid:String, wifiManager: WifiManager, disabledNetworksOut:MutableList<Int>):Int {

        // Stays -1 if no saved network has the SSID. If several match, the last one wins.
        var result:Int = -1;
        val configuredNetworks = wifiManager.configuredNetworks
        // The list may be null. Then nothing is disabled and -1 is returned.
        if (configuredNetworks != null) {

            for (conf in configuredNetworks) {

                // Saved SSIDs are stored quoted, so quotes are added before comparing.
                if ((conf.SSID != null) && (conf.SSID == "\"$exceptSsid\"")) {
                    result = conf.networkId
                }
                else {
                    // Networks that are already disabled are skipped and not recorded. The out
                    // list is appended to and never cleared.
                    if (conf.status != WifiConfiguration.Status.DISABLED) {
                        wifiManager.disableNetwork(conf.networkId)
                        disabledNetworksOut.add(conf.networkId)
                    }
                }

           }

        }

        return result
    }

    // Returns current network id.
    fun getCurrentNetworkId(wifiManager: WifiManager): Int
    {
        // Returns -1 when there is no connection info.
        return wifiManager.connectionInfo?.networkId ?: -1
    }

    fun getIpAddress(wifiManager: WifiManager): String
    {
        val wifiInfo = wifiManager.getConnectionInfo()

        val ip = wifiInfo.getIpAddress()

        // The lowest byte is the first octet, so 0x0100A8C0 formats as 192.168.0.1. Masking drops
        // the sign bits that shr copies in when the top byte is 128 or more.
        val ipString = String.format(
            Locale.US,
            "%d.%d.%d.%d",
            ip and 0xff,
            ip shr 8 and 0xff,
            ip shr 16 and 0xff,
            ip shr 24 and 0xff
        )

        return ipString
    }

    fun isConnectedTo(wifiManager: WifiManager, ssid:String): Boolean
    {
        // Disabled Wi-Fi counts as not connected.
        if (!wifiManager.isWifiEnabled) {
            return false
        }

        val wifiInfo = wifiManager.connectionInfo ?: return false
        val wifiSSID = wifiInfo.ssid ?: return false

        // The reported SSID may be wrapped in quotes
        val replacedQuotes = wifiSSID.replace("\"","")
        "ReplacedQuotes: $replacedQuotes".logDebug()

        // Case-sensitive exact match after removing every quote, including any inside the name.
        return ssid == replacedQuotes
    }
}
