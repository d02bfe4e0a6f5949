/*
 * reset restores both fields to their starting values, clearing the channel after a call.
 */
package rtc

/** The channel being joined, and this side's uid in it (0 lets the engine pick one). */
class AudioSettings {
    var channelName: String? = null
    var uid = 0

    fun reset() {
        channelName = null
        uid = 0
    }
}
