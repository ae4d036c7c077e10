/*
 * An exception that carries only a message and no cause.
 */
package app.wifi.exception

class WifiSetupException(message: String) : Exception(message)
