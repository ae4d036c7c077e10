package app.wifi.exception

/**
 * The device could not join the Wi-Fi network.
 */
class WifiConnectionException : Exception()
