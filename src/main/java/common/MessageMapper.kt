/*
 * Reads a message record into a Message, and the sender's phone field becomes the jid. Every
 * missing or mistyped field becomes an empty string or 0 instead of failing.
 */
package common

import com.devlomi.fireapp.model.realms.Message
import com.google.firebase.database.DataSnapshot
import constants.DBConstants

object MessageMapper {
    fun mapToMessage(snapshot: DataSnapshot) = Message(
        snapshot.child(DBConstants.MESSAGE_ID).value as? String ?: "",
        snapshot.child(DBConstants.PHONE).value as? String ?: "",
        snapshot.child(DBConstants.CONTENT).value as? String ?: "",
        (snapshot.child(DBConstants.TIMESTAMP).value as? Number)?.toLong() ?: 0
    )
}
