package app.wifi.model

/**
 * An access point as the Dart side sends it: a map with "ssid" and "password".
 */
class AccessPoint(map: Map<String, Any?>) {
    val ssid: String? = map["ssid"] as String?
    val password: String? = map["password"] as String?
}
