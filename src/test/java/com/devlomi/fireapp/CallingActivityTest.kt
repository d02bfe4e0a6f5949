/*
 * Robolectric tests of the calling screen wired to a real CallingService. ring() sends the service
 * an incoming-call start command for call c4. open() builds CallingActivity with that call's id
 * and direction as extras, registers the service's binder for binds to CallingService, and only
 * then runs setup, so the screen can reach the service as it starts.
 */
package com.devlomi.fireapp

import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import com.devlomi.fireapp.activities.calling.CallingActivity
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.services.CallingService
import events.CallingViewEvent.CallEnded
import helpers.CallActionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rtc.CallEndReason

class CallingActivityTest : AppTest() {
    /**
     * Lazy, so the service is created on first use; JUnit makes a new test instance for each test,
     * so each test gets its own service.
     */
    private val service by lazy { Robolectric.buildService(CallingService::class.java).create() }

    private fun ring() = call("c4").also {
        service.withIntent(CallingService.createIntent(app, it, CallActionType.INCOMING_CALL)).startCommand(0, 1)
    }

    private fun open(call: FireCall) = screen(CallingActivity::class.java, Intent()
        .putExtra("call-id", call.callId).putExtra("call-direction", call.direction)).also {
        // This must come before setup below, so that when the screen binds during its lifecycle,
        // Robolectric connects it to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CallingService::class.java), service.get().onBind(Intent())
        )
        it.setup()
        idle()
    }.get()

    @Test
    fun answerShowsTheCallAndHangUpClosesTheScreen() {
        val screen = open(ring())
        screen.findViewById<TextView>(R.id.answer)!!.performClick()
        app.rtcEngine!!.handler.onUserJoined(7, 0)
        idle()
        pass(2)
        assertEquals("ANSWERED", screen.findViewById<TextView>(R.id.status)!!.text)
        assertEquals("00:02", screen.findViewById<TextView>(R.id.duration)!!.text)
        assertNull(valueAt("callEnds/c4"))

        screen.findViewById<TextView>(R.id.hang_up)!!.performClick()
        idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun screenOpenedForOutgoingCallStartsIt() {
        open(call("c1", 1))
        assertNotNull(valueAt("userCalls/peer/c1"))
    }

    @Test
    fun declineOnNotificationRejects() {
        ring()
        // The first action of the ringing notification is used as decline. Replaying its pending
        // intent as a second start command acts as the user's tap.
        val decline = shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent
        service.withIntent(shadowOf(decline).savedIntent).startCommand(0, 2)
        idle()
        assertEquals(listOf(CallEnded(CallEndReason.LOCAL_REJECTED)), events.filterIsInstance<CallEnded>())
    }
}
