/*
 * Stores synced data in the shared Cache. Messages append to their chat's list, a deletion removes
 * that id from every chat, and a group replaces any earlier entry with the same id.
 */
package helpers

import com.devlomi.fireapp.model.realms.Message
import constants.DBConstants

class Helper(private val cache: Cache) {
    fun saveMessage(jid: String, message: Message) {
        cache.messages.getOrPut(jid) { ArrayList() }.add(message)
    }

    fun deleteMessage(messageId: String) {
        cache.messages.values.forEach { chat -> chat.removeAll { it.messageId == messageId } }
    }

    fun saveGroup(group: Map<String, Any?>) {
        cache.groups[group[DBConstants.GROUP_ID] as String] = group
    }
}
