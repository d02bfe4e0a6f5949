/*
 * Holds one call's fixed details plus two mutable fields, duration and answered, which
 * CallRepository updates as the call goes on.
 */
package com.devlomi.fireapp.model.realms

/**
 * A call in the call log. [direction] 4 is an incoming call; [user] is the peer, or the group of a
 * group call. [duration] is in seconds.
 */
class FireCall(
    val callId: String,
    val user: User,
    val phone: String,
    val type: Int,
    val direction: Int,
    val isVideo: Boolean,
    val isGroup: Boolean,
    val channel: String,
    var duration: Int = 0
) {
    var answered = false
}
