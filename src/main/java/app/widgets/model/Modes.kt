package app.widgets.model

import kotlinx.serialization.Serializable

/**
 * Every mode defaults to null, so decoded JSON may omit any mode key.
 */
@Serializable
data class Modes(
    val dry: Mode? = null,
    val auto: Mode? = null,
    val heat: Mode? = null,
    val fan: Mode? = null,
    val cool: Mode? = null
) : java.io.Serializable {

    // Lists the modes in a different order than they are declared and serialized.
    override fun toString(): String =
        "Modes(cool=$cool, heat=$heat, dry=$dry, auto=$auto, fan=$fan)"
}
