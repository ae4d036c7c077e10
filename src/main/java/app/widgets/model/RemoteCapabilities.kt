/*
 * Wraps an optional Modes set; a missing modes field decodes as null.
 */
package app.widgets.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCapabilities(
    val modes: Modes? = null
) : java.io.Serializable
