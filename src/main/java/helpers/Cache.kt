/*
 * The maps live in the companion, so each new Cache is only a view onto the same process-wide
 * data, and clearing through one clears it for all.
 */
package helpers

import com.devlomi.fireapp.model.realms.Message

/** The process-wide store of synced messages (by chat jid) and groups (by group id): every Cache shares it. */
class Cache {
    val messages get() = chats
    val groups get() = storedGroups

    private companion object {
        val chats = HashMap<String, MutableList<Message>>()
        val storedGroups = HashMap<String, Map<String, Any?>>()
    }
}
