/*
 * Wraps a room name, serializable by kotlinx.serialization and Java serialization alike.
 */
package app.widgets.model

import kotlinx.serialization.Serializable

@Serializable
data class Room(
    val name: String
) : java.io.Serializable
