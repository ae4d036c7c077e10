/*
 * Wraps a location name, serializable by kotlinx.serialization and Java serialization alike.
 */
package app.widgets.model

import kotlinx.serialization.Serializable

@Serializable
data class Location(
    val name: String
) : java.io.Serializable
