/*
 * Builds and posts the notifications for a call. Both kinds share a builder that makes sure a
 * high-importance "calls" channel exists. That builder opens CallingActivity with the call's id
 * and direction, the extras that screen reads. The incoming kind adds a Decline action that starts
 * CallingService with REJECT_CALL. Ids come from a counter shared across instances, and cancel
 * removes only the most recently generated id.
 */
package helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.devlomi.fireapp.R
import com.devlomi.fireapp.activities.calling.CallingActivity
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.services.CallingService

class CallNotifier(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    /** Opens the calling screen; its Decline action rejects the call. */
    fun buildIncomingNotification(call: FireCall, id: Int): Notification {
        val reject = CallingService.createIntent(context, call, CallActionType.REJECT_CALL)
        // The notification id doubles as the request code, so each call gets its own
        // PendingIntent, while FLAG_UPDATE_CURRENT refreshes the extras for a reused id.
        val decline = PendingIntent.getService(context, id, reject, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return builder(call, id, R.string.incoming_call, android.R.drawable.sym_call_incoming)
            .addAction(Notification.Action.Builder(null, context.getString(R.string.decline), decline).build())
            .build()
    }

    fun buildOngoingNotification(call: FireCall, id: Int): Notification =
        builder(call, id, R.string.ongoing_call, android.R.drawable.sym_call_outgoing).build()

    fun showNotification(id: Int, notification: Notification) = manager.notify(id, notification)

    /** Removes the last call notification. */
    fun cancel() = manager.cancel(lastId)

    private fun builder(call: FireCall, id: Int, title: Int, icon: Int): Notification.Builder {
        // Creating a channel that already exists only updates its name, so this runs on every
        // build.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.calls), NotificationManager.IMPORTANCE_HIGH))
        val screen = Intent(context, CallingActivity::class.java)
            .putExtra("call-id", call.callId)
            .putExtra("call-direction", call.direction)
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle(context.getString(title))
            .setContentText(call.phone)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(context, id, screen, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    companion object {
        private const val CHANNEL = "calls"
        private var lastId = 0

        /**
         * Pre-increment makes ids start at 1; cancel() before any id is generated targets id 0.
         */
        fun generateNotificationId() = ++lastId
    }
}
