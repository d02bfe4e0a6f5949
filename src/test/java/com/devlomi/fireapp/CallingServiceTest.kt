package com.devlomi.fireapp

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import com.devlomi.fireapp.activities.calling.CallingActivity
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.services.CallingService
import com.devlomi.fireapp.utils.MyApp
import events.CallingStateEvent.*
import events.CallingViewEvent
import events.CallingViewEvent.*
import helpers.CallActionType
import helpers.CallRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToneGenerator
import rtc.CallEndReason.*
import rtc.CallState

class CallingServiceTest : AppTest() {
    private lateinit var service: ServiceController<CallingService>
    /**
     * Read again from app on every use; the !! fails the test if no engine exists yet.
     */
    private val engine get() = app.rtcEngine!!
    private val ringtones = ArrayList<MediaPlayer>()
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))

    @Before
    fun createService() {
        // Every data source gets media info with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> ringtones += player }
        // Added before create, so the service's SensorManager already has a proximity sensor to
        // find.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
        service = Robolectric.buildService(CallingService::class.java).create()
    }

    @After
    fun destroyService() {
        // runCatching drops any exception from destroy, so teardown cannot fail a test.
        // hangUpSignalsPeerAndLogsDuration destroys the service itself first.
        runCatching { service.destroy() }
    }

    private fun command(call: FireCall, action: Int) {
        service.withIntent(CallingService.createIntent(app, call, action)).startCommand(0, 1)
        idle()
    }

    private fun send(event: events.CallingStateEvent) {
        (service.get().onBind(Intent()) as CallingService.CallBinder).handleStateEvent(event)
        idle()
    }

    /**
     * Passes false as StartCall's second argument. The tests that pass true get no ringback tone
     * and no userCalls entry for the callee.
     */
    private fun outgoing(id: String, video: Boolean = false, group: Boolean = false) =
        send(StartCall(call(id, 1, video, group), false))

    /**
     * Reasons keep the order in which the CallEnded events arrived, so a list of two asserts that
     * the call ended twice.
     */
    private fun ended() = events.filterIsInstance<CallEnded>().map { it.reason }

    /**
     * single() throws unless exactly one player was created, so this also checks that only one
     * ringtone was made.
     */
    private fun ringing() = shadowOf(ringtones.single()).state == State.STARTED

    @Test
    fun incomingCallRingsUntilCallerEndsIt() {
        command(call("in1"), CallActionType.INCOMING_CALL)
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(CallingActivity::class.java.name, screen.component!!.className)
        assertEquals("in1", screen.getStringExtra("call-id"))
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(ringing())

        command(call("in2"), CallActionType.INCOMING_CALL)
        assertNull(shadowOf(app).nextStartedActivity)

        // The caller writing under callEnds for the ringing call ends it as REMOTE_REJECTED and
        // stops the ringtone.
        db.child("callEnds/in1/caller").setValue("me")
        idle()
        assertEquals(listOf(REMOTE_REJECTED), ended())
        assertFalse(ringing())
    }

    @Test
    fun silentRingerSkipsRingtoneButNotTimeout() {
        app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
        command(call("in3"), CallActionType.INCOMING_CALL)
        pass(30)
        assertTrue(ringtones.isEmpty())
        assertEquals(listOf(NO_ANSWER), ended())
    }

    @Test
    fun rejectSignalsCallerOrGroupAndCleansUp() {
        command(call("in4"), CallActionType.INCOMING_CALL)
        command(call("in4"), CallActionType.REJECT_CALL)
        assertEquals(listOf(LOCAL_REJECTED), ended())
        assertEquals("peer", valueAt("callEnds/in4/callee"))
        assertFalse(MyApp.isInCall || ringing())

        // A group call started with true and then rejected marks me under the group's rejected
        // node and leaves the engine's channel.
        send(StartCall(call("g1", group = true), true))
        send(RejectCall)
        assertEquals(true, valueAt("groupCalls/peer/g1/rejected/me"))
        assertNull(engine.channel)
    }

    @Test
    fun outgoingCallIsSavedForCalleeAndEndsWhenCalleeHangsUp() {
        outgoing("out1")
        assertEquals(CallStateChanged(CallState.INITIATING), events.first())
        assertEquals("ch", engine.channel)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().single().type())
        assertEquals("me", valueAt("userCalls/peer/out1/callerId"))

        db.child("callEnds/out1/callee").setValue("peer")
        idle()
        assertEquals(listOf(REMOTE_HUNG_UP), ended())
    }

    @Test
    fun answeringGroupAndFailedStarts() {
        send(StartCall(call("in5", video = true), true))
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertNull(valueAt("userCalls/peer/in5"))
        assertTrue(engine.videoEnabled && engine.speakerphoneEnabled)
        send(HangUp)

        outgoing("g2", group = true)
        assertEquals("peer", valueAt("groupCalls/peer/g2/callerId"))
        send(HangUp)

        send(StartCall(call("out2", 1, channel = ""), false))
        assertEquals(listOf(LOCAL_HUNG_UP, LOCAL_HUNG_UP, ERROR), ended())
    }

    @Test
    fun togglesChangeEngineAndScreen() {
        outgoing("out3")
        events.clear()
        // From the defaults, one toggle each turns the speaker on, mutes audio and turns video on.
        // SwitchCamera only bumps the engine's counter and sends no event.
        listOf(ToggleSpeaker, ToggleMute, ToggleVideo, SwitchCamera).forEach(::send)
        assertTrue(engine.speakerphoneEnabled && engine.localAudioMuted && !engine.localVideoMuted)
        assertEquals(1, engine.cameraSwitches)
        assertEquals(listOf(SpeakerOn, MuteChanged(true), VideoOn), events)
    }

    @Test
    fun hangUpSignalsPeerAndLogsDuration() {
        outgoing("out4")
        engine.handler.onUserJoined(7, 0)
        idle()
        // The stored duration checked below, 3, matches pass(3) counted from user 7 joining;
        // destroy runs before that check.
        pass(3)
        send(HangUp)
        service.destroy()
        assertEquals("peer", valueAt("callEnds/out4/caller"))
        assertEquals(listOf(LOCAL_HUNG_UP), ended())
        assertEquals(3, CallRepository.getInstance().getCall("out4")!!.duration)
    }

    @Test
    fun engineEventsReachTheCall() {
        outgoing("out5")
        engine.handler.onUserJoined(7, 0)
        idle()
        pass(1)
        assertTrue(events.containsAll(listOf(CallStateChanged(CallState.ANSWERED), UpdateDuration(1))))
        // A further pass(30) after the answer does not end the call: the only ending asserted
        // later is REMOTE_HUNG_UP.
        pass(30)
        engine.handler.apply {
            onUserEnableVideo(7, true)
            onUserMuteVideo(7, true)
            onUserMuteVideo(7, false)
            onConnectionStateChanged(3, 0)
            onUserOffline(7, 1)
        }
        idle()
        // Going offline with reason 1 only reports UserOffline(7). The same user going offline
        // with reason 0 below ends the call as REMOTE_HUNG_UP.
        assertEquals(listOf(UserVideoChanged(7, true), UserVideoStopped(7), UserVideoChanged(7, true), CallStateChanged(CallState.CONNECTED), UserOffline(7)), events.takeLast(5))
        engine.handler.onUserOffline(7, 0)
        idle()
        assertEquals(listOf(REMOTE_HUNG_UP), ended())
    }

    @Test
    fun groupCallGoesOnWhenAPeerLeaves() {
        outgoing("g3", group = true)
        engine.handler.apply {
            onUserJoined(1, 0)
            onUserJoined(2, 0)
            onUserMuteVideo(2, true)
        }
        idle()
        events.clear()
        engine.handler.onUserOffline(1, 0)
        idle()
        // User 2 is still in the call, with muted video, yet the events are UserLeft and
        // NoRemoteUsers, and no CallEnded follows.
        assertEquals(listOf<CallingViewEvent>(UserLeft(1), NoRemoteUsers), events)
    }

    @Test
    fun unansweredCallEndsAndRetryRingsAgain() {
        outgoing("out6")
        pass(30)
        assertEquals("peer", valueAt("callEnds/out6/caller"))
        // Removing the entry lets the check after Retry prove that Retry writes it again. Its own
        // pass(30) then ends the call a second time as NO_ANSWER.
        db.child("userCalls/peer/out6").removeValue()

        send(Retry)
        assertNotNull(valueAt("userCalls/peer/out6"))
        pass(30)
        assertEquals(listOf(NO_ANSWER, NO_ANSWER), ended())
    }

    @Test
    fun readyReplaysTheState() {
        outgoing("out7", video = true)
        send(ToggleMute)
        events.clear()
        send(Ready)
        // Ready sends no new change; it replays state, video, speaker and mute. Here that is a
        // video call muted once, which reports SpeakerOn although the speaker was never toggled.
        assertEquals(listOf(CallStateChanged(CallState.INITIATING), VideoStarted, VideoOn, SpeakerOn, MuteChanged(true)), events)
    }

    @Test
    fun screenPauseAndResumeReachAppAndRemoteVideo() {
        outgoing("out9", video = true)
        engine.handler.apply {
            onUserMuteVideo(7, true)
            onUserMuteVideo(8, false)
        }
        idle()
        send(ActivityResumed)
        assertTrue(MyApp.isInForeground && engine.mutedRemoteVideo.isEmpty())
        send(ActivityPaused)
        assertFalse(MyApp.isInForeground)
        // Resume clears the engine's muted remote streams. Pause mutes only uid 7, whose video was
        // muted, and not uid 8.
        assertEquals(setOf(7), engine.mutedRemoteVideo)
    }

    @Test
    fun remoteVideoRequestStartsAndStopsProximitySensor() {
        outgoing("out8")
        send(SetRemoteVideoRequested(false))
        assertTrue(sensors.listeners.isEmpty())
        send(SetRemoteVideoRequested(true))
        assertEquals(1, sensors.listeners.size)
    }

    @Test
    fun stopRingtoneSilencesIncomingCall() {
        command(call("in6"), CallActionType.INCOMING_CALL)
        send(StopRingtone)
        assertFalse(ringing())
    }
}
