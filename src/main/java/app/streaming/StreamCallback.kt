/*
 * Receives stream data, completion and errors, and supports reading into ByteBuffers.
 */
package app.streaming

import java.nio.ByteBuffer

interface StreamCallback {
    fun onError(exception: Exception)
    fun onComplete()
    fun onData(data: ByteArray?)
    fun readInto(buffer: ByteBuffer?): Int
    fun available(): Int
}
