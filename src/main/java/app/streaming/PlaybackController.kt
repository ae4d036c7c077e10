/*
 * Declares the lifecycle controls that a playback implementation must provide.
 */
package app.streaming

interface PlaybackController {
    fun pause()
    fun resume()
    fun release()
    fun start()
    fun stop()
}
