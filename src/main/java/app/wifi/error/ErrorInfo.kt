/*
 * A failure's message and two optional codes, carried into reply maps.
 */
package app.wifi.error

data class ErrorInfo(
    val errorMessage: String?,
    val errorCode: ErrorCode? = null,
    val errorCode2: ErrorCode2? = null,
)
