/*
 * Lists the updates the service posts for the screen: speaker, video and mute changes, peers'
 * video and presence, the call state and end reason, and the running duration. Objects carry no
 * data, and data classes compare by value, so equal updates are equal events.
 */
package events

import rtc.CallEndReason
import rtc.CallState

/** What CallingService tells the calling screen, through EventBus. */
sealed class CallingViewEvent {
    object SpeakerOn : CallingViewEvent()
    object SpeakerOff : CallingViewEvent()
    object VideoOn : CallingViewEvent()
    object VideoOff : CallingViewEvent()
    object VideoStarted : CallingViewEvent()
    object CallAnswered : CallingViewEvent()
    object NoRemoteUsers : CallingViewEvent()
    object DurationReset : CallingViewEvent()
    data class MuteChanged(val muted: Boolean) : CallingViewEvent()
    data class UserVideoStopped(val uid: Int) : CallingViewEvent()
    data class UserVideoChanged(val uid: Int, val available: Boolean) : CallingViewEvent()
    data class UserLeft(val uid: Int) : CallingViewEvent()
    data class UserOffline(val uid: Int) : CallingViewEvent()
    data class CallStateChanged(val state: CallState) : CallingViewEvent()
    data class CallEnded(val reason: CallEndReason) : CallingViewEvent()

    /** Whole seconds since the first peer joined. */
    data class UpdateDuration(val seconds: Long) : CallingViewEvent()
}
