/*
 * Writes call signals. A one-to-one end stores the given uid in the ending side's slot under
 * callEnds, and a group rejection marks this user under the group call.
 */
package helpers

import android.content.Context
import common.DatabaseRefs
import firebase.FireManager

/** The signals one side of a call leaves on the server for the other. */
object CallSignaler {
    /** Tells the peer [uid] that this side ended the call: the callee's side when [isIncoming]. */
    fun sendCallEnd(context: Context, callId: String, uid: String, isIncoming: Boolean) =
        endRef(callId, isIncoming).setValue(uid)

    /** Tells the group [groupId] that this user rejected the call. */
    fun sendCallRejected(context: Context, callId: String, groupId: String) =
        DatabaseRefs.groupCalls.child(groupId).child(callId).child("rejected").child(FireManager.uid).setValue(true)

    /**
     * Each side watches the other slot, because CallManager.listenForEndingCall passes the
     * opposite flag, so caller and callee never read their own write.
     */
    fun endRef(callId: String, byCallee: Boolean) =
        DatabaseRefs.callEnds.child(callId).child(if (byCallee) "callee" else "caller")
}
