/*
 * One visible network: its ssid, rssi signal strength and security type.
 */
package app.wifi.model

data class WifiNetwork(val ssid: String, val rssi: Int, val securityType: String)
