/*
 * Recovers from corrupt DataStore data by substituting a value built by the supplied function.
 */
package datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler
import java.io.IOException

class ProducingCorruptionHandler<T> (private val produceNewData: (CorruptionException) -> T) :
    CorruptionHandler<T> {

    @Throws(IOException::class)
    override suspend fun handleCorruption(ex: CorruptionException): T {
        // The returned value becomes the new data. An exception thrown here propagates to the
        // caller.
        return produceNewData(ex)
    }
}
