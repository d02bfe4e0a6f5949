/*
 * Implemented by the call in progress and registered with MyApp, which calls these methods from
 * the engine's handler callbacks with the engine's numeric uids.
 */
package rtc

/** What MyApp forwards from the RTC engine to the call in progress. */
interface CallEventListener {
    fun onUserJoined(uid: Int)

    /** The uid left the channel. */
    fun onUserLeft(uid: Int, reason: Int)

    fun onUserVideoChanged(uid: Int, muted: Int)

    /** 6: a uid's video availability (uid, enabled); 19: the connection state (state). */
    fun onRtcDataEvent(eventType: Int, data: Array<Any?>)

    /** The uid dropped out of [channel]. */
    fun onUserDropped(channel: String?, uid: Int, reason: Int)
}
