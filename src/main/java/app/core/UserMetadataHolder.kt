/*
 * Holds a UserMetadata value and offers it as a MetadataSource.
 */
package app.core

import metadata.UserMetadata
import source.MetadataSource

class UserMetadataHolder(private val userMetadata: UserMetadata) : MetadataSource
