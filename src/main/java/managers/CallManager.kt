/*
 * Writes outgoing call records and watches for the peer's end signal. A one-to-one call goes under
 * the callee's userCalls node with this user as caller, and a group call goes under its groupCalls
 * node with the group as caller. Both records use toRecord's fields, the same ones CallMapper
 * reads back. The save methods return Completables that write only when subscribed, while
 * setGroupCallStarted writes at once.
 */
package managers

import com.devlomi.fireapp.model.realms.FireCall
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ValueEventListener
import common.DatabaseRefs
import constants.DBConstants
import firebase.FireManager
import helpers.CallSignaler
import io.reactivex.Completable
import io.reactivex.Observable

class CallManager {
    /** Puts the call where the callee [uid] receives it. */
    fun saveOutgoingCallOnFirebase(fireCall: FireCall, uid: String) = Completable.fromAction {
        DatabaseRefs.userCalls.child(uid).child(fireCall.callId).setValue(toRecord(fireCall, FireManager.uid))
    }

    /** Puts the call under the group; its members receive it from there, with the group as caller. */
    fun saveOutgoingGroupCallOnFirebase(fireCall: FireCall, groupId: String) = Completable.fromAction {
        DatabaseRefs.groupCalls.child(groupId).child(fireCall.callId).setValue(toRecord(fireCall, groupId))
    }

    fun setGroupCallStarted(callId: String, groupId: String) =
        DatabaseRefs.groupCalls.child(groupId).child(callId).child("started").setValue(true)

    /** Emits the peer's end signal of a one-to-one call (existing or not) now and on each change. */
    fun listenForEndingCall(callId: String, uid: String, isIncoming: Boolean): Observable<DataSnapshot> =
        Observable.create { emitter ->
            val ref = CallSignaler.endRef(callId, !isIncoming)
            // Watches the opposite slot from the one this side writes: an incoming call reads the
            // caller's end, and an outgoing call reads the callee's.
            val listener = ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) = emitter.onNext(snapshot)
            })
            emitter.setCancellable { ref.removeEventListener(listener) }
        }

    /**
     * The timestamp is taken when the record is built, and the phone is this user's, so the
     * receiving side sees who is calling.
     */
    private fun toRecord(fireCall: FireCall, callerId: String) = mapOf(
        DBConstants.CALL_ID to fireCall.callId,
        DBConstants.CALLER_ID to callerId,
        DBConstants.PHONE to FireManager.phone,
        DBConstants.TYPE to fireCall.type,
        DBConstants.IS_VIDEO to fireCall.isVideo,
        DBConstants.IS_GROUP to fireCall.isGroup,
        DBConstants.CHANNEL to fireCall.channel,
        DBConstants.TIMESTAMP to System.currentTimeMillis()
    )
}
