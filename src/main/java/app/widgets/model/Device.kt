/*
 * Models a device record and derives widget display values from its AC state and remote
 * capabilities. The temperature step checks look up the target temperature in the list returned by
 * getAvailableTemperatures. That method picks the current mode's capability, then takes its
 * Celsius or Fahrenheit values. Any missing piece yields null or false.
 */
package app.widgets.model

import com.nortano.app.R
import java.io.Serializable
import kotlin.math.floor

@kotlinx.serialization.Serializable
data class Device(
    val id: String,
    val room: Room? = null,
    var acState: AcState? =  null,
    val location: Location? = null,
    val connectionStatus: ConnectionStatus? = null,
    val productModel: String,
    val features: List<String>,
    val remoteCapabilities: RemoteCapabilities? = null,
) : Serializable {

    /**
     * Returns null when the state or mode is absent, or for any mode outside the five listed.
     */
    fun getModeIcon(): Int? =
        when (acState?.mode ?: return null) {
            "dry" -> R.drawable.dry
            "fan" -> R.drawable.fan
            "auto" -> R.drawable.auto
            "cool" -> R.drawable.cool
            "heat" -> R.drawable.heat
            else -> null
        }

    fun canDecreaseTemperature(): Boolean{
        val currentTemperature = acState?.targetTemperature ?: return false

        val availableTemperatures: List<Float> = getAvailableTemperatures() ?: return false
        // Decreasing is possible only when the current value is in the list and is not its first
        // entry; a missing value gives index -1.
        return (availableTemperatures.indexOf(currentTemperature) > 0)
    }

    fun canIncreaseTemperature(): Boolean{
        val currentTemperature = acState?.targetTemperature ?: return false
        val availableTemperatures: List<Float> = getAvailableTemperatures() ?: return false
        val indexOfTemp = availableTemperatures.indexOf(currentTemperature)
        // The range 0 until size-1 excludes both -1 and the last index; a list of three allows
        // indices 0 and 1.
        return indexOfTemp in 0..<availableTemperatures.size-1
    }

    fun getAvailableTemperatures() : List<Float>?{
        val temperatureUnit = acState?.temperatureUnit ?: return null

        val currentMode = this.acState?.mode ?: return null

        val mode: Mode = when (currentMode) {
            "dry" -> remoteCapabilities?.modes?.dry
            "fan" -> remoteCapabilities?.modes?.fan
            "auto" -> remoteCapabilities?.modes?.auto
            "cool" -> remoteCapabilities?.modes?.cool
            "heat" -> remoteCapabilities?.modes?.heat
            else -> return null
        } ?: return null

        // Any unit other than "C" or "F" gives null.
        return when (temperatureUnit) {
            "C" -> mode.temperatures?.celsius?.values
            "F" -> mode.temperatures?.fahrenheit?.values
            else -> null
        }
    }

    fun formatTemperature(): String? {
        val temp = this.acState?.targetTemperature ?: return null
        val tempDouble = temp.toDouble()
        // Whole values drop the decimal, so 24.0 shows as "24°" and 24.5 as "24.5°".
        return if (floor(tempDouble) == tempDouble) {
            "${temp.toInt()}°"
        } else {
            "$temp°"
        }
    }

    fun getRoomName(): String {
        // Yields an empty text when there is no room, so the widget falls back to "Device".
        return this.room?.name ?: ""
    }
}
