/*
 * Holds calls in memory by id in one shared instance. Entries are never removed, and updates to an
 * unknown id are ignored.
 */
package helpers

import com.devlomi.fireapp.model.realms.FireCall

/** The process-wide call log, by call id. */
class CallRepository private constructor() {
    private val calls = HashMap<String, FireCall>()

    fun save(call: FireCall) {
        calls[call.callId] = call
    }

    fun getCall(callId: String?) = calls[callId]

    /** This side took the call: it is logged, as answered. */
    fun markAnswered(call: FireCall) {
        // Unlike markAsCalling, this also logs a call that was not there yet.
        save(call)
        call.answered = true
    }

    /** The peer joined the call. */
    fun markAsCalling(callId: String) {
        calls[callId]?.answered = true
    }

    fun updateDuration(callId: String, duration: Int) {
        calls[callId]?.duration = duration
    }

    companion object {
        private val instance = CallRepository()

        fun getInstance() = instance
    }
}
