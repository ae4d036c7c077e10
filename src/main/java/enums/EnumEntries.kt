package enums

/**
 * The entries of an enum, in ordinal order.
 */
interface EnumEntries<E : Enum<E>> : List<E>
