/*
 * Routes each kind of synced server item to local storage. Messages, deletions and groups go to
 * Helper's shared cache. Calls go to CallRepository before CallingService is started for the
 * incoming call.
 */
package common

import android.content.Context
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.services.CallingService
import constants.DBConstants
import firebase.FireManager
import helpers.CallActionType
import helpers.CallRepository
import helpers.Helper
import io.reactivex.disposables.CompositeDisposable

/** Stores what the server hands over; the caller removes it from the server afterwards. */
class NewMessageHandler(
    private val context: Context,
    private val fireManager: FireManager,
    private val helper: Helper,
    private val disposables: CompositeDisposable
) {
    fun handleNewMessage(jid: String, message: Message) = helper.saveMessage(jid, message)

    /**
     * The event must carry a string message id, or the cast throws.
     */
    fun handleDeletedMessage(event: Map<String, Any?>) = helper.deleteMessage(event[DBConstants.MESSAGE_ID] as String)

    fun handleNewGroup(group: Map<String, Any?>) = helper.saveGroup(group)

    fun handleNewCall(fireCall: FireCall) {
        // Saved first so the calling screen, opened later with only the call id, can find the
        // call.
        CallRepository.getInstance().save(fireCall)
        context.startService(CallingService.createIntent(context, fireCall, CallActionType.INCOMING_CALL))
    }
}
