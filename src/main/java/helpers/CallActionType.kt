/*
 * Values for the intent extra that tells CallingService whether to ring or to reject.
 */
package helpers

/** What CallingService is started for ("call-action-type"). */
object CallActionType {
    const val INCOMING_CALL = 1
    const val REJECT_CALL = 2
}
