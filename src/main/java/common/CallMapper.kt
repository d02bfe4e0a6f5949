/*
 * Turns a call record from the database into an incoming FireCall, filling missing optional fields
 * with defaults.
 */
package common

import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.model.realms.User
import com.google.firebase.database.DataSnapshot
import constants.DBConstants

object CallMapper {
    /** An incoming call from a call record, or null when its id, caller or channel is missing. */
    fun mapToFireCall(snapshot: DataSnapshot): FireCall? {
        fun field(key: String) = snapshot.child(key).value
        // Direction is always 4, incoming. The phone defaults to empty and the type to 0. The
        // flags are true only when stored as the boolean true.
        return FireCall(
            field(DBConstants.CALL_ID) as? String ?: return null,
            User(field(DBConstants.CALLER_ID) as? String ?: return null),
            field(DBConstants.PHONE) as? String ?: "",
            (field(DBConstants.TYPE) as? Number)?.toInt() ?: 0,
            4,
            field(DBConstants.IS_VIDEO) == true,
            field(DBConstants.IS_GROUP) == true,
            field(DBConstants.CHANNEL) as? String ?: return null
        )
    }
}
