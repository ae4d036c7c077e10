package app.widgets.model

import kotlinx.serialization.Serializable

/**
 * The target temperatures a mode allows on one scale, in order.
 */
@Serializable
data class TemperatureValue(
    val values: List<Float>
) : java.io.Serializable
