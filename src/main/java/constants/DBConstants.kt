/*
 * Field names of message, group and call records, shared by the mappers that read them and by
 * CallManager, which writes call records.
 */
package constants

object DBConstants {
    const val MESSAGE_ID = "messageId"
    const val PHONE = "phone"
    const val CONTENT = "content"
    const val TIMESTAMP = "timestamp"
    const val GROUP_ID = "groupId"
    const val CALL_ID = "callId"
    const val CALLER_ID = "callerId"
    const val TYPE = "type"
    const val IS_VIDEO = "isVideo"
    const val IS_GROUP = "isGroup"
    const val CHANNEL = "channel"
}
