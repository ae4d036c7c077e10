/*
 * Holds the temperature capabilities of one mode, which may be absent.
 */
package app.widgets.model

import java.io.Serializable

@kotlinx.serialization.Serializable
data class Mode(
    val temperatures: Temperatures? = null
) : Serializable
