package app.wifi.error

/**
 * Why a step failed, where the step can tell.
 */
enum class ErrorCode2 {
    ACCESS_POINT_NULL,
    DEVICE_CONNECTION_TO_SERVER_FAILED_EXCEPTION,
    DEVICE_WIFI_CONNECTION_FAILED_EXCEPTION,
}
