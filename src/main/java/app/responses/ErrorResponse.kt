package app.responses

import app.wifi.error.ErrorInfo

/**
 * The reply map of every command, built here alone: the value, the system parameters and, when the
 * command failed, the error with its codes by name, in types Flutter's standard codec carries.
 */
fun ErrorResponse(value: Any? = null, sysParams: Any? = null, error: ErrorInfo? = null): Map<String, Any?> = mapOf(
    "value" to value,
    "sysParams" to sysParams,
    "error" to error?.let {
        mapOf("errorMessage" to it.errorMessage, "errorCode" to it.errorCode?.name, "errorCode2" to it.errorCode2?.name)
    }
)
