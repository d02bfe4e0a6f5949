/*
 * Runs one voice or video call at a time as a started and bound Android service, joining an RTC
 * channel through the app's RtcEngine and reporting every change to the screen as CallingViewEvent
 * posts on EventBus. Incoming calls and rejections arrive through onStartCommand, while the bound
 * activity drives the call by passing CallingStateEvent objects to CallBinder. Engine callbacks
 * are re-posted to the main looper and keep videoUids and answeredUids current. A 30 second
 * timeout runs until the first remote user joins, and then a duration timer takes over. The mute,
 * speaker and video flags, the timers and the notification id are shared across all of these paths
 * until cleanUpCall resets them and stops the service.
 */
package com.devlomi.fireapp.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import audio.AudioFocusHelper
import com.devlomi.fireapp.activities.calling.CallingActivity
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.utils.MyApp
import events.CallingStateEvent
import events.CallingViewEvent
import helpers.CallActionType
import helpers.CallNotifier
import helpers.CallRepository
import helpers.CallSignaler
import helpers.HeadsetUtils
import helpers.ProximitySensor
import helpers.RingtonePlayer
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoEncoderConfiguration
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import managers.CallManager
import managers.CallSettings
import org.greenrobot.eventbus.EventBus
import rtc.AudioSettings
import rtc.CallEndReason
import rtc.CallEventListener
import rtc.CallState
import rtc.CallType
import video.VideoConfig
import java.util.concurrent.TimeUnit

/**
 * Acts as its own proximity, audio focus and RTC event listener, so the helpers and the engine
 * callbacks all report back into this one instance's state.
 */
class CallingService: Service(),ProximitySensor.Listener,AudioManager.OnAudioFocusChangeListener,CallEventListener {
    init {
        CallSettings()
    }

    /**
     * Holds the request returned when focus was taken, so that cleanUpCall can hand the same
     * object back when it abandons focus.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Set only through SetRemoteVideoRequested, and checked by onProximityFar before the sensor is
     * turned back on.
     */
    private var remoteVideoRequested = false
    private var speakerphoneOn = false
    private var muted=false
    private var localVideoOn=false
    /**
     * Passed on to sendCallEnded and listenForEndingCall, so the signaling side knows which end of
     * the call this device is.
     */
    private var isIncoming=false
    private var proximitySensor: ProximitySensor?=null
    private var audioManager:AudioManager?=null
    private var ringtonePlayer: RingtonePlayer?=null
    /**
     * Becomes true on the first remote join and is read by Ready, so a newly bound incoming-call
     * screen also gets CallAnswered.
     */
    private var hasAnswered=false
    /**
     * Stays null until the first remote join; cleanUpCall uses it to tell whether a call duration
     * should be stored.
     */
    private var durationTimer: Disposable?=null
    private var callDuration=0L
    private var currentCall: FireCall?=null
    private var isVideoCall=false

    fun getAudioManager(): AudioManager? {
        return audioManager
    }

    fun getRingtonePlayer(): RingtonePlayer? {
        return ringtonePlayer
    }

    //the current state of the call
    private var callState: CallState=CallState.NONE
    /**
     * Stays non-null from startCallTimeout until a remote user joins or the call is cleaned up.
     */
    private var timeoutTimer: Disposable?=null

    companion object{
        /**
         * Packs the call fields and the action type into extras under fixed keys; onStartCommand
         * reads "call-action-type" and "call-id" back.
         */
        fun createIntent(context: Context, fireCall: FireCall, actionType:Int): Intent {
            val intent=Intent(context,CallingService::class.java)
            intent.putExtra("call-type", CallType.getTypeName(fireCall.type))
            intent.putExtra("call-direction",fireCall.direction)
            intent.putExtra("call-id",fireCall.callId)
            intent.putExtra("uid",fireCall.user.uid)
            intent.putExtra("phone",fireCall.phone)
            intent.putExtra("is_video",fireCall.isVideo)
            intent.putExtra("call-action-type",actionType)
            return intent
        }
    }

    /**
     * Holds the commands from the calling screen. Each toggle updates the local flag and the
     * engine, then posts the matching view event so the screen mirrors the new value.
     */
    inner class CallBinder:Binder(){
        fun handleStateEvent(stateEvent: CallingStateEvent) {
            when(stateEvent){
                is  CallingStateEvent.StartCall ->{
                   startCall(stateEvent.fireCall,stateEvent.isIncoming)

                }
                is CallingStateEvent.ToggleSpeaker ->{
                    // setSpeakerphone writes speakerphoneOn first, so the event chosen on the next
                    // line already reflects the new state.
                    setSpeakerphone(!speakerphoneOn)
                    postViewEvent(if (speakerphoneOn) CallingViewEvent.SpeakerOn else CallingViewEvent.SpeakerOff)
                }
                is CallingStateEvent.ToggleVideo ->{
                    //toggle localVideoOn
                    localVideoOn = !localVideoOn
                    // The engine call takes a "mute" flag, so the new on value is inverted. For
                    // example, turning video on passes false.
                    rtcEngine.muteLocalVideoStream(!localVideoOn)
                    postViewEvent(if (localVideoOn) CallingViewEvent.VideoOn else CallingViewEvent.VideoOff)

                }
                is CallingStateEvent.ToggleMute ->{
                    muted = !muted
                    rtcEngine.muteLocalAudioStream(muted)
                    postViewEvent(CallingViewEvent.MuteChanged(muted))

                }
                is CallingStateEvent.SwitchCamera ->{
                    rtcEngine.switchCamera()

                }
                is CallingStateEvent.HangUp ->{
                    // sendCallEnded sends a signal only for a one-to-one call, and endCall then
                    // posts CallEnded and cleans up.
                    currentCall?.let { fireCall ->
                        sendCallEnded(fireCall.callId,fireCall.user.uid,isIncoming)
                    }
                    endCall(CallEndReason.LOCAL_HUNG_UP)
                }
                is CallingStateEvent.ActivityPaused ->{
                    // For every tracked remote uid whose video is off, stops receiving its stream.
                    // For each uid it then posts UserVideoStopped followed by UserVideoChanged
                    // with the tracked value.
                    MyApp.markPaused()


                        if (isVideoCall){
                            for (uid in videoUids.keys) {
                                // Indexing the map gives a nullable Boolean, so continue skips any
                                // uid without an entry.
                                val videoOn = videoUids[uid] ?: continue
                                if (!videoOn) {
                                    rtcEngine.muteRemoteVideoStream(uid, true)
                                }
                                postViewEvent(CallingViewEvent.UserVideoStopped(uid))
                                postViewEvent(CallingViewEvent.UserVideoChanged(uid,videoOn))

                            }

                        }

                }
                is CallingStateEvent.ActivityResumed ->{
                    MyApp.markResumed()
                    // Resumes only the remote streams that were tracked as video off, which are
                    // the ones the pause handler muted.
                    if (isVideoCall){
                        for (uid in videoUids.keys) {
                            val videoOn = videoUids[uid]
                            if (videoOn != null && !videoOn) {
                                rtcEngine.muteRemoteVideoStream(uid, false)
                            }

                        }

                    }

                }
                is CallingStateEvent.SetRemoteVideoRequested ->{
                    remoteVideoRequested = stateEvent.value
                    // A true value may start the proximity sensor on a voice call, and a false
                    // value stops it.
                    if (stateEvent.value)
                        updateAudioRoute()
                    else
                        stopProximityAlert()
                }

                is  CallingStateEvent.Retry ->{
                      // With no current call, Retry does nothing.
                      val fireCall = currentCall?:return
                      // The call's own direction: an outgoing call rings the callee again.
                      startCall(fireCall,isIncoming)
                }
                is CallingStateEvent.RejectCall ->rejectCallLocally()
                is CallingStateEvent.StopRingtone ->{
                    // Silences the incoming ringtone or the ringback of an outgoing call.
                    ringtonePlayer?.stop()
                }
                is CallingStateEvent.Ready ->{
                    // Replays the whole current state, meaning call state, answer, local video,
                    // speaker, mute and each remote user's video, so a screen that binds in the
                    // middle of a call catches up.
                    postViewEvent(CallingViewEvent.CallStateChanged(callState))

                    if (isIncoming&&hasAnswered)
                        postViewEvent(CallingViewEvent.CallAnswered)

                    if (localVideoOn) {
                        postViewEvent(CallingViewEvent.VideoStarted)
                        postViewEvent(CallingViewEvent.VideoOn)
                    } else
                        postViewEvent(CallingViewEvent.VideoOff)

                    if (speakerphoneOn)
                        postViewEvent(CallingViewEvent.SpeakerOn)
                    else
                        postViewEvent(CallingViewEvent.SpeakerOff)

                    postViewEvent(CallingViewEvent.MuteChanged(muted))

                    //show the video state of all remote users
                    for (uid in videoUids.keys) {
                        // Only an explicit false counts as off; any other value shows the user's
                        // video as on.
                        if (videoUids[uid] == false) {
                            postViewEvent(CallingViewEvent.UserVideoStopped(uid))
                            postViewEvent(CallingViewEvent.UserVideoChanged(uid,false))
                        }else{
                            postViewEvent(CallingViewEvent.UserVideoChanged(uid,true))

                        }
                    }
                }
            }
        }

    }

    private val binder = CallBinder()


    fun postViewEvent(viewEvent: CallingViewEvent) {
        EventBus.getDefault().post(viewEvent)
    }

    /**
     * The value -1 means "not generated yet". The id is created lazily and then reused by the
     * incoming and ongoing notifications, so the later one replaces the earlier. cleanUpCall
     * resets it so the next call gets a fresh id.
     */
    private var notificationId:Int=-1
    private fun getNotificationId():Int{
        if (notificationId== -1){
            notificationId= CallNotifier.generateNotificationId()
        }
        return notificationId
    }
    private var channelName:String=""
    /**
     * Maps a remote uid to whether its video is on, as reported by onUserVideoChanged.
     */
    private val videoUids=HashMap<Int,Boolean>()
    /**
     * Holds the uids that have joined. Its first insertion starts the call timer, and becoming
     * empty on a leave ends a one-to-one call.
     */
    private val answeredUids=HashMap<Int,Boolean>()

    /**
     * Seconds to wait for the first remote join before the call ends with NO_ANSWER.
     */
    private val callTimeoutDuration=30L
    /**
     * Holds the timers and call-signaling subscriptions, and is cleared as a whole in cleanUpCall.
     */
    private val disposables= CompositeDisposable()

    private val callManager = CallManager()

    override fun onAudioFocusChange(focusChange: Int) {

    }

    /**
     * Because of the null guard, a second call made while the timer is armed does not restart it.
     * For example, if an incoming call arrives at t=0 and nobody joins, then at t=30 the end
     * signal is sent and endCall(NO_ANSWER) runs on the main thread.
     */
    private fun startCallTimeout(){
        if (timeoutTimer == null) {
            timeoutTimer = Completable.complete()
                .delay(callTimeoutDuration, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    currentCall?.let {
                        sendCallEnded(it.callId, it.user.uid, isIncoming)

                    }
                    endCall(CallEndReason.NO_ANSWER)
                },{

                })
                .addTo(disposables)
        }
    }
    /**
     * Runs for both directions on every startCall. It shows the ongoing notification as the
     * foreground notification, marks the call answered in the repository, and requests focus for
     * the voice call stream.
     */
    private fun startForegroundCall(){
        setInCallMode(true)
        currentCall?.let { currentCallNonNull ->
            val notification = CallNotifier(this).buildOngoingNotification(
                currentCallNonNull,
                getNotificationId()
            )
            startForeground(getNotificationId(),notification)
            CallRepository.getInstance().markAnswered(currentCallNonNull)
            setAudioRoute(AudioManager.STREAM_VOICE_CALL)
        }

    }

    @SuppressLint("NewApi")
    private fun cleanUpCall(){
        videoUids.clear()
        answeredUids.clear()

        // Posts NONE, so the screen sees the state reset after any CallEnded that the caller
        // posted first.
        setCallState(CallState.NONE)
        localVideoOn=false
        leaveChannel()
        setInCallMode(false)
        ringtonePlayer?.stop()

        setBluetoothSco(false)

        audioManager?.let { AudioFocusHelper.abandonAudioFocus(it, this, audioFocusRequest) }

        stopProximityAlert()

        // Must run before callDuration is reset to 0 below, and only while the duration timer of
        // the call runs: a second clean-up (onDestroy after stopSelf) must not store zero.
        if (durationTimer != null) currentCall?.let {
            CallRepository.getInstance().updateDuration(it.callId, callDuration.toInt())
        }

        // Cancels the call notification, and the id reset makes the next call generate a new one.
        CallNotifier(this).cancel()
        notificationId=-1
        myApp.unregisterService(this)
        durationTimer?.dispose()
        timeoutTimer?.dispose()
        durationTimer=null
        timeoutTimer=null
        callDuration=0
        // clear() keeps the container usable, so the next call on this service can arm its timers
        // and listeners again.
        disposables.clear()
        // The calling screen listens for this local broadcast in order to close itself.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("finish_calling_activity"))

        // Passing true removes the foreground notification as the service leaves the foreground.
        stopForeground(true)
        stopSelf()
    }

    private fun stopProximityAlert() {
        proximitySensor?.stop()
        proximitySensor?.release()
    }

    override fun onProximityNear() {
    proximitySensor?.release()
    }

    override fun onProximityFar() {
        // The sensor is re-enabled only while remote video is requested.
        if (remoteVideoRequested) proximitySensor?.turnOn()
    }

    /**
     * Fails with a NullPointerException if the application has no engine, so every engine call
     * assumes one exists.
     */
    private val rtcEngine: RtcEngine
        get() = myApp.rtcEngine!!

    /**
     * Example: {5: false, 7: true} gives false, while {5: false} and an empty map both give true.
     */
    private fun allRemoteVideoOff(): Boolean {

        return videoUids.isEmpty()||videoUids.none { it.value }
    }

    /**
     * Whatever the reason, the uid is treated as gone. A one-to-one call ends once no
     * answered uid remains; group calls keep running.
     */
    override fun onUserLeft(uid: Int, reason: Int) {
        // The engine callbacks re-post to the main looper, so these map updates and endCall run on
        // the main thread, as the binder commands and the timeout do.
        Handler(Looper.getMainLooper()).post {
            videoUids.remove(uid)
            answeredUids.remove(uid)
            postViewEvent(CallingViewEvent.UserLeft(uid))
            // allRemoteVideoOff is true when no uid is tracked or no tracked uid has video on.
            if (videoUids.isEmpty()||allRemoteVideoOff()) {
                postViewEvent(CallingViewEvent.NoRemoteUsers)
            }
            // A null currentCall makes the comparison false, so no call is ended when no call is
            // set.
            if (answeredUids.isEmpty()&&currentCall?.isGroup == false)
                endCall(CallEndReason.REMOTE_HUNG_UP)
        }
    }

    override fun onUserVideoChanged(uid: Int, muted: Int) {
        Handler(Looper.getMainLooper()).post {
            // A value of 0 means the video is on, and any other value means it stopped. For
            // example, muted=1 stores false and posts UserVideoStopped.
            videoUids[uid] = muted == 0
            postViewEvent(if (muted == 0) CallingViewEvent.UserVideoChanged(uid, true) else CallingViewEvent.UserVideoStopped(uid))
        }


    }

    /**
     * Only the first join changes the call state and starts the timer. For example, in a group
     * where uid 11 joins and then uid 12, ANSWERED is posted once.
     */
    override fun onUserJoined(uid: Int) {
        Handler(Looper.getMainLooper()).post {
            hasAnswered = true
            if (answeredUids.isEmpty()) {
                setCallState(CallState.ANSWERED)
                startCallTimer()
            }
            answeredUids[uid] = true
        }
    }

    /**
     * Type 6 forwards a uid and an availability flag to the screen without touching videoUids.
     * Type 19 maps connection states 2 to 5 onto call states and ignores any other value,
     * including a data[0] that is not an Int.
     */
    override fun onRtcDataEvent(eventType: Int, data: Array<Any?>) {
        Handler(Looper.getMainLooper()).post {
            when (eventType) {
                6 -> {
                    val uid = data[0] as Int
                    val available = data[1] as Boolean
                    postViewEvent(CallingViewEvent.UserVideoChanged(uid,available))
                }
                19 ->{
                    val state = data[0] as? Int ?:return@post
                    val callState = when(state){
                        2 -> CallState.CONNECTING
                        3 -> CallState.CONNECTED
                        4 -> CallState.RECONNECTING
                        5 -> CallState.FAILED
                        else -> return@post
                    }
                    setCallState(callState)
                }
            }
        }
    }

    /**
     * With the speaker on, the proximity sensor is stopped. With it off, updateAudioRoute decides
     * whether to start the sensor.
     */
    fun setSpeakerphone(on: Boolean) {
        speakerphoneOn = on
        rtcEngine.setEnableSpeakerphone(speakerphoneOn)

        if (on) stopProximityAlert() else updateAudioRoute()
    }

    private fun setBluetoothSco(on: Boolean) {
        // The mode is set to normal before SCO starts and to in-call afterwards. Turning SCO off
        // leaves the mode at normal.
        if (on) {
            audioManager?.mode = AudioManager.MODE_NORMAL
            audioManager?.isBluetoothScoOn = true
            audioManager?.startBluetoothSco()
            audioManager?.mode = AudioManager.MODE_IN_CALL
        } else {
            audioManager?.isBluetoothScoOn = false
            audioManager?.stopBluetoothSco()
            audioManager?.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * Keeps whatever request the helper returns, or null when there is no audio manager, for the
     * later abandon in cleanUpCall.
     */
    private fun setAudioRoute(stream: Int) {
        audioFocusRequest = audioManager?.let {
            AudioFocusHelper.requestAudioFocus(it, this, stream, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    /**
     * Only informs the screen; the uid stays in videoUids and answeredUids until onUserLeft.
     */
    override fun onUserDropped(channel: String?, uid: Int, reason: Int) {
        Handler(Looper.getMainLooper()).post {
            postViewEvent(CallingViewEvent.UserOffline(uid))
        }

    }

    private fun setCallState(state: CallState) {
        callState = state
        postViewEvent(CallingViewEvent.CallStateChanged(state))
    }

    /**
     * Any reason ends in the same full clean-up; the reason only travels in the posted CallEnded
     * event.
     */
    fun endCall(reason: CallEndReason) {
        postViewEvent(CallingViewEvent.CallEnded(reason))//post at first because cleanUpCall() will clear everything, we must post it first
        cleanUpCall()
    }


    /**
     * A group call sends a rejection through CallSignaler, and a one-to-one call sends the end
     * signal. With no current call, nothing is posted or sent and only the clean-up runs.
     */
    private fun rejectCallLocally(){
        val fireCall = currentCall
        fireCall?.let {
            postViewEvent(CallingViewEvent.CallEnded(CallEndReason.LOCAL_REJECTED))//post at first because cleanUpCall() will clear everything, we must post it first
            if (fireCall.isGroup)
                CallSignaler.sendCallRejected(this,fireCall.callId,fireCall.user.uid)
            else
                sendCallEnded(fireCall.callId,fireCall.user.uid,isIncoming)
        }



        cleanUpCall()
    }

    /**
     * Runs on the first remote join. It cancels the no-answer timeout, resets the shown duration,
     * starts the duration timer once, and stops the ringtone or ringback. It also switches to
     * Bluetooth SCO when a Bluetooth headset is connected.
     */
    private fun startCallTimer() {
        timeoutTimer?.dispose()
        postViewEvent(CallingViewEvent.DurationReset)
        if (durationTimer==null) {
            // interval emits 0, 1, 2… starting one second after subscribing, so n+1 is the whole
            // seconds since the first join. It runs on the computation scheduler, so these events
            // are posted off the main thread.
            durationTimer = Observable.interval(1, TimeUnit.SECONDS)
                .subscribe({
                    // Example: after three ticks, it is 2, so callDuration becomes 3 seconds.
                    callDuration = it + 1
                    postViewEvent(CallingViewEvent.UpdateDuration(callDuration))
                }, {

                })
                .addTo(disposables)

        }
        ringtonePlayer?.stop()

        if (HeadsetUtils.isBluetoothHeadsetConnected(audioManager)) setBluetoothSco(true)

        setInCallMode()

        currentCall?.apply {
            // 4 is the direction of an incoming call
            if (direction== 4) {
                if (isGroup) callManager.setGroupCallStarted(callId, user.uid)
                CallRepository.getInstance().markAsCalling(callId)

                val notifier = CallNotifier(this@CallingService)
                // Uses the same id as the incoming notification, so the ongoing notification
                // replaces it.
                val notification = notifier.buildOngoingNotification(this, getNotificationId())
                notifier.showNotification(getNotificationId(), notification)
            }
        }

    }
    /**
     * With no argument the flag is set; cleanUpCall and startForegroundCall pass the value
     * explicitly.
     */
    private fun setInCallMode(isInCall: Boolean = true) {
        MyApp.isInCall = isInCall
    }
    private val myApp: MyApp
        get() = application as MyApp

    /**
     * Fails with a NullPointerException if the application has no audio settings; both the channel
     * join and the channel leave rely on them.
     */
    private val audioSettings: AudioSettings
        get() = myApp.audioSettings!!


    /**
     * Configures the encoder with the given dimensions and frame rate, the standard bitrate, and a
     * fixed portrait orientation.
     */
    private fun setVideoEncoding(
        videoDimensions: VideoEncoderConfiguration.VideoDimensions, frameRate: VideoEncoderConfiguration.FRAME_RATE, audioChannel: String?,
        audioSource: String?
    ) {
        rtcEngine.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                videoDimensions, frameRate, VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
            )
        )
    }
    private fun applyVideoConfig() {
        setVideoEncoding(VideoConfig.videoDimensions, VideoConfig.frameRate, null, null)
    }

    /**
     * Returns the engine's result unchanged, and startCall treats anything other than 0 as
     * failure. The channel is recorded in audioSettings only after a successful join.
     */
    private fun joinChannel(channel: String, uid: Int): Int {
        channelName=channel
        val result = rtcEngine.joinChannel(null, channel, null, uid)
        if (result == 0) {
            audioSettings.channelName = channel
        }
        return result
    }

    /**
     * Clears the recorded channel before leaving and resets the audio settings afterwards.
     */
    private fun leaveChannel() {
        audioSettings.channelName = null
        rtcEngine.leaveChannel()

        audioSettings.reset()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }


    /**
     * Creates the helpers once per service instance; the public getters expose the audio manager
     * and the ringtone player.
     */
    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        proximitySensor = ProximitySensor(this, this)
        ringtonePlayer= RingtonePlayer(this)

    }

    override fun onDestroy() {
        cleanUpCall()
        super.onDestroy()
    }
    /**
     * The order matters. The video encoder is configured before video is enabled, and the timeout
     * is armed before the join. The foreground notification is shown before any ringback plays.
     * For an outgoing call, a successful join is followed by saving the call, and a failed save
     * ends the call with ERROR. A failed join ends the call the same way.
     */
    fun startCall(fireCall: FireCall, isIncoming: Boolean) {
        MyApp.isInCall = true
        this.currentCall = fireCall
        this.isIncoming=isIncoming
        setCallState(CallState.INITIATING)
        myApp.registerService(this)
        val channel = fireCall.channel
        channelName=channel
        if (fireCall.isVideo) {
            localVideoOn=true
            isVideoCall=true

            applyVideoConfig()
            rtcEngine.enableVideo()
            //videoStarted
            postViewEvent(CallingViewEvent.VideoStarted)

        }else{
            rtcEngine.disableVideo()

        }
        // Video calls start with the speaker on and voice calls with it off.
        setSpeakerphone(fireCall.isVideo)


        startCallTimeout()
        // The local uid comes from audioSettings, not from the FireCall.
        val res = joinChannel(channelName, audioSettings.uid)
        startForegroundCall()
        if (!isIncoming)
            ringtonePlayer?.playRingback()


        if (res == 0) {


            if (!isIncoming) {
                val subscription = if (fireCall.isGroup) {
                    callManager.saveOutgoingGroupCallOnFirebase(fireCall,fireCall.user.uid)
                        .subscribe({

                        },{
                            endCall(CallEndReason.ERROR)

                        })
                } else {
                    callManager.saveOutgoingCallOnFirebase(fireCall,fireCall.user.uid)
                        .subscribe({

                        },{
                            endCall(CallEndReason.ERROR)

                        }).addTo(disposables)

                    // For an outgoing one-to-one call, an emitted value that exists means the
                    // other side ended the call, so it ends as REMOTE_HUNG_UP.
                    callManager.listenForEndingCall(fireCall.callId,
                        fireCall.user.uid,
                        isIncoming).subscribe({
                        if (it.exists()){
                            endCall(CallEndReason.REMOTE_HUNG_UP)

                        }
                    },{

                    })
                }

                // Adds the group save, or the one-to-one end listener; the one-to-one save is
                // added inline.
                subscription
                    .addTo(disposables)
            }

        }else{
            endCall(CallEndReason.ERROR)
        }

    }

    /**
     * Never starts the sensor on a video call. On a voice call it starts the sensor only when no
     * headset is plugged in and the speaker is off.
     */
    private fun updateAudioRoute() {
        val call = currentCall
        if (call?.isVideo == true) return

        if (!HeadsetUtils.isHeadsetPlugged(audioManager) && !speakerphoneOn) proximitySensor?.start()
    }
    /**
     * Group calls, and the case with no current call, send nothing; otherwise the given callId and
     * uid are passed through unchanged.
     */
    private fun sendCallEnded(callId: String, uid: String, isIncoming: Boolean) {
        val fireCall = currentCall
        if (fireCall != null&&!fireCall.isGroup)
        CallSignaler.sendCallEnd(this,callId, uid, isIncoming)
    }
    /**
     * When an incoming call arrives and another call is already flagged by MyApp.isInCall, nothing
     * is done for it. Otherwise the service opens the calling screen as an incoming call and goes
     * to the foreground with the incoming notification. It then arms the timeout and, for a
     * one-to-one call, listens for the caller ending it, which ends the call as REMOTE_REJECTED.
     * START_NOT_STICKY means the service is not recreated after the system kills it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (intent.hasExtra("call-action-type")){
            val actionType = intent.getIntExtra("call-action-type",-1)
            val callId = intent.getStringExtra("call-id")


            when(actionType){
                CallActionType.INCOMING_CALL ->{
                    // With an unknown call id the lookup gives null, and the intent is ignored.
                    val fireCall= CallRepository.getInstance().getCall(callId)
                    if (fireCall != null) {
                        if (!MyApp.isInCall) {
                            MyApp.isInCall=true
                            currentCall = fireCall
                            this.isIncoming=true

                            val callActivityIntent=Intent(this, CallingActivity::class.java).apply {

                                putExtra("call-direction",4)
                                putExtra("call-type",fireCall.type)
                                putExtra("call-id",fireCall.callId)
                                putExtra("uid",fireCall.user.uid)
                                putExtra("phone",fireCall.phone)
                                putExtra("call-action-type",CallActionType.INCOMING_CALL)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            startActivity(callActivityIntent)

                            val notifier=CallNotifier(this)
                            val notification=notifier.buildIncomingNotification(fireCall,getNotificationId())

                            startForeground(getNotificationId(),notification)

                            // The ringtone plays only in normal ringer mode, so silent and vibrate
                            // modes play nothing here.
                            if (ringtonePlayer!=null&&audioManager!!.ringerMode==AudioManager.RINGER_MODE_NORMAL) {
                                setAudioRoute(AudioManager.STREAM_VOICE_CALL)
                                ringtonePlayer!!.play()
                            }
                            startCallTimeout()

                            //listen for the call to be ended by the caller
                            if (!fireCall.isGroup) {
                                callManager.listenForEndingCall(
                                    fireCall.callId,
                                    fireCall.user.uid,
                                    isIncoming
                                ).subscribe({
                                    if (it.exists()) {
                                        endCall(CallEndReason.REMOTE_REJECTED)
                                    }
                                }, {

                                }).addTo(disposables)
                            }

                        }

                    }
                }
                CallActionType.REJECT_CALL ->{
                    rejectCallLocally()
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Removing the app's task also ends the call and stops the service through cleanUpCall.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        cleanUpCall()
    }


}
