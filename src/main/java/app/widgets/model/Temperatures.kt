/*
 * Holds optional Celsius and Fahrenheit values, serialized under keys "C" and "F", each defaulting
 * to null.
 */
package app.widgets.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Temperatures(
    @SerialName("C") val celsius: TemperatureValue? = null,
    @SerialName("F") val fahrenheit: TemperatureValue? = null
) : java.io.Serializable
