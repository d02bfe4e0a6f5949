/*
 * Names the top-level database nodes; CallManager and CallSignaler build their paths from these.
 * Each getter builds its reference from the current default database instance on every access, so
 * nothing is cached.
 */
package common

import com.google.firebase.database.FirebaseDatabase

object DatabaseRefs {
    private val root get() = FirebaseDatabase.getInstance().reference

    /** userMessages/{uid}/{messageId}: messages waiting for the user. */
    val userMessages get() = root.child("userMessages")

    /** deletedMessages/{uid}/{messageId}: messages deleted by their sender. */
    val deletedMessages get() = root.child("deletedMessages")

    /** newGroups/{uid}/{groupId}: groups the user was added to. */
    val newGroups get() = root.child("newGroups")

    /** userCalls/{uid}/{callId}: calls to the user. */
    val userCalls get() = root.child("userCalls")

    /** callEnds/{callId}/{caller or callee}: the side that ended a one-to-one call. */
    val callEnds get() = root.child("callEnds")

    /** groupCalls/{groupId}/{callId}: group calls, with their start and rejections. */
    val groupCalls get() = root.child("groupCalls")
}
