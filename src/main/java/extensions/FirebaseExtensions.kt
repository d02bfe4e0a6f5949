/*
 * Adapts Realtime Database listeners and writes to RxJava. observeChildEvent streams added
 * children, removeValueRx defers a delete until subscription, and toMap flattens a snapshot's
 * direct children into key-value pairs.
 */
package extensions

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler

class ChildEvent(val value: DataSnapshot)

/** Emits each child under this reference: those there now, then each one added, until disposed. */
fun DatabaseReference.observeChildEvent(): Observable<ChildEvent> = Observable.create { emitter ->
    val listener = addChildEventListener(object : ChildEventListener {
        // Only additions are forwarded; changed, moved or removed children emit nothing.
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) =
            emitter.onNext(ChildEvent(snapshot))
    })
    /**
     * Disposing the subscription removes the listener, so nothing is emitted afterwards.
     */
    emitter.setCancellable { removeEventListener(listener) }
}

/** Removes the value when subscribed, on [scheduler] if one is given. */
fun DatabaseReference.removeValueRx(scheduler: Scheduler?): Completable =
    Completable.fromAction { removeValue() }.let { if (scheduler == null) it else it.subscribeOn(scheduler) }

fun DataSnapshot.toMap(): Map<String, Any?> = children.associate { it.key!! to it.value }
