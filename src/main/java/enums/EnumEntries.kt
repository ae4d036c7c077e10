package enums

/**
 * Wraps the given array without copying it, so later changes to the array show through the list.
 */
public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)

/**
 * The entries of an enum, in ordinal order.
 */
interface EnumEntries<E : Enum<E>> : List<E>
