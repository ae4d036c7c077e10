package app.widgets.model

import kotlinx.serialization.Serializable

/**
 * One cookie as the app stores it under "cookies".
 */
@Serializable
data class Cookie(
    val name: String,
    val value: String
)
