package app.wifi.exception

/**
 * The device joined the Wi-Fi network but could not reach its server.
 */
class ServerConnectionException : Exception()
