// Stand-in for the RTC media engine (io.agora.rtc), which no registry here serves: no media and no
// network. It keeps the state that the app sets in readable properties, and it has no peers: a run
// or a test plays the remote side by calling the handler's callbacks.
package io.agora.rtc

import android.content.Context
import io.agora.rtc.video.VideoEncoderConfiguration

open class IRtcEngineEventHandler {
    open fun onUserJoined(uid: Int, elapsed: Int) {}
    open fun onUserOffline(uid: Int, reason: Int) {}
    open fun onUserMuteVideo(uid: Int, muted: Boolean) {}
    open fun onUserEnableVideo(uid: Int, enabled: Boolean) {}
    open fun onConnectionStateChanged(state: Int, reason: Int) {}
}

/**
 * Unlike Agora's RtcEngine, whose calls such as enableVideo, leaveChannel and muteLocalAudioStream
 * return an int result code, these calls return Unit.
 */
class RtcEngine private constructor(val handler: IRtcEngineEventHandler) {
    var channel: String? = null
        private set
    var localAudioMuted = false
        private set
    var localVideoMuted = false
        private set
    var videoEnabled = false
        private set
    var speakerphoneEnabled = false
        private set
    var cameraSwitches = 0
        private set
    var videoEncoderConfiguration: VideoEncoderConfiguration? = null
        private set
    val mutedRemoteVideo = HashSet<Int>()

    /** 0, or -2 (an invalid argument) for a blank channel name. */
    fun joinChannel(token: String?, channelName: String, optionalInfo: String?, uid: Int): Int {
        if (channelName.isBlank()) return -2
        channel = channelName
        return 0
    }

    fun leaveChannel() {
        channel = null
        mutedRemoteVideo.clear()
    }

    fun enableVideo() {
        videoEnabled = true
    }

    fun disableVideo() {
        videoEnabled = false
    }

    fun muteLocalAudioStream(muted: Boolean) {
        localAudioMuted = muted
    }

    fun muteLocalVideoStream(muted: Boolean) {
        localVideoMuted = muted
    }

    fun muteRemoteVideoStream(uid: Int, muted: Boolean) {
        if (muted) mutedRemoteVideo.add(uid) else mutedRemoteVideo.remove(uid)
    }

    fun setEnableSpeakerphone(enabled: Boolean) {
        speakerphoneEnabled = enabled
    }

    fun switchCamera() {
        cameraSwitches++
    }

    fun setVideoEncoderConfiguration(config: VideoEncoderConfiguration) {
        videoEncoderConfiguration = config
    }

    companion object {
        /** The app id is ignored: there is no service to present it to. */
        @JvmStatic
        fun create(context: Context, appId: String, handler: IRtcEngineEventHandler) = RtcEngine(handler)
    }
}
