/*
 * Creates the app-wide RTC engine at startup and routes its callbacks to whichever
 * CallEventListener registered last, dropping them while none is. Prefs is opened first so the
 * settings are readable from then on. The companion keeps the in-call and foreground flags that
 * screens and the calling code share.
 */
package com.devlomi.fireapp.utils

import android.app.Application
import com.devlomi.fireapp.R
import common.Prefs
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import rtc.AudioSettings
import rtc.CallEventListener

class MyApp : Application() {
    var rtcEngine: RtcEngine? = null
    var audioSettings: AudioSettings? = null

    /** A screen turns this off to keep the lock screen away. */
    var isLockEnabled = true

    /** The call in progress, which hears the engine's events. */
    private var callEventListener: CallEventListener? = null

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        audioSettings = AudioSettings()
        // One engine lives for the whole process. The handler reads callEventListener at each
        // callback, so a listener registered later still receives events.
        rtcEngine = RtcEngine.create(this, getString(R.string.rtc_app_id), object : IRtcEngineEventHandler() {
            override fun onUserJoined(uid: Int, elapsed: Int) {
                callEventListener?.onUserJoined(uid)
            }

            /** Reason 1: the peer dropped out; any other: it left. */
            override fun onUserOffline(uid: Int, reason: Int) {
                if (reason == 1) callEventListener?.onUserDropped(audioSettings?.channelName, uid, reason)
                else callEventListener?.onUserLeft(uid, reason)
            }

            override fun onUserMuteVideo(uid: Int, muted: Boolean) {
                callEventListener?.onUserVideoChanged(uid, if (muted) 1 else 0)
            }

            override fun onUserEnableVideo(uid: Int, enabled: Boolean) {
                // Event 6 carries the uid and whether its video is on. Event 19 carries only the
                // connection state; the reason is dropped.
                callEventListener?.onRtcDataEvent(6, arrayOf(uid, enabled))
            }

            override fun onConnectionStateChanged(state: Int, reason: Int) {
                callEventListener?.onRtcDataEvent(19, arrayOf(state))
            }
        })
    }

    fun registerService(listener: CallEventListener) {
        callEventListener = listener
    }

    fun unregisterService(listener: CallEventListener) {
        // Only the current listener can clear itself, so an old call unregistering late does not
        // cut off a newer one.
        if (callEventListener === listener) callEventListener = null
    }

    companion object {
        var isInCall = false

        /** Whether a tracked screen is in front. */
        var isInForeground = false
            private set

        fun markPaused() {
            isInForeground = false
        }

        fun markResumed() {
            isInForeground = true
        }
    }
}
