/*
 * Serializable air-conditioner state whose fields are all optional, defaulting to null.
 */
package app.widgets.model

import kotlinx.serialization.Serializable

@Serializable
data class AcState(
    var on: Boolean? = null,
    val mode: String? = null,
    val targetTemperature: Float? = null,
    val temperatureUnit: String? = null,
) : java.io.Serializable
