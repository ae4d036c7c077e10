package source

/**
 * Something that holds metadata.
 */
interface MetadataSource
