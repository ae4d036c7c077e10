package metadata

/**
 * Metadata about the app's user.
 */
class UserMetadata
