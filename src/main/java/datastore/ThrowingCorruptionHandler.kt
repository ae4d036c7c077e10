package datastore

import i0.CorruptionException
import i0.CorruptionHandler

/**
 * Never recovers: every corruption error is rethrown unchanged to the caller.
 */
class ThrowingCorruptionHandler<T> : CorruptionHandler<T> {
    @Throws(CorruptionException::class)
    override suspend fun a(ex: CorruptionException): T {
        throw ex
    }
}
