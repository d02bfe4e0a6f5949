/*
 * Each case is one request from the calling screen to the service. StartCall carries the call and
 * whether it is being answered rather than placed, and SetRemoteVideoRequested carries its flag.
 */
package events

import com.devlomi.fireapp.model.realms.FireCall

/** What the calling screen asks of CallingService. */
sealed class CallingStateEvent {
    class StartCall(val fireCall: FireCall, val isIncoming: Boolean) : CallingStateEvent()
    object ToggleSpeaker : CallingStateEvent()
    object ToggleVideo : CallingStateEvent()
    object ToggleMute : CallingStateEvent()
    object SwitchCamera : CallingStateEvent()
    object HangUp : CallingStateEvent()
    object ActivityPaused : CallingStateEvent()
    object ActivityResumed : CallingStateEvent()
    class SetRemoteVideoRequested(val value: Boolean) : CallingStateEvent()
    object Retry : CallingStateEvent()
    object RejectCall : CallingStateEvent()
    object StopRingtone : CallingStateEvent()
    object Ready : CallingStateEvent()
}
