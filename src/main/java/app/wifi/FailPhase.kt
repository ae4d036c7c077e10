package app.wifi

/**
 * The phase in which the device's own setup failed, as the device reports it by name.
 */
enum class FailPhase {
    WIFI_CONNECTION_FAILED,
    NTP_FAILURE,
    CONFIG_CALL_FAILED,
    MQTT_CONNECTION_FAILED,
}
