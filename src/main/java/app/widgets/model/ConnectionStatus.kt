/*
 * Whether a device is reachable, serializable by kotlinx and Java.
 */
package app.widgets.model

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionStatus(
    val isAlive: Boolean
) : java.io.Serializable
