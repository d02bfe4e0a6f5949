/*
 * Shows one call from CallRepository and turns button taps into CallingStateEvents sent through
 * the binder of the bound CallingService. The service's CallingViewEvents come back on EventBus
 * and update the status and duration texts. A local "finish_calling_activity" broadcast closes the
 * screen. onCreate registers with EventBus, the broadcast and the service, and onDestroy undoes
 * all three, but only when a call was found. Until the service connects, taps and lifecycle events
 * are dropped.
 */
package com.devlomi.fireapp.activities.calling

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.devlomi.fireapp.R
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.services.CallingService
import com.devlomi.fireapp.utils.MyApp
import events.CallingStateEvent
import events.CallingViewEvent
import helpers.CallRepository
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** The screen of the call "call-id": it drives CallingService through its binder and shows its view events. */
class CallingActivity : AppCompatActivity() {
    /**
     * Set in onCreate; when the id is unknown it stays unset, which onDestroy checks.
     */
    private lateinit var call: FireCall
    private var binder: CallingService.CallBinder? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Ready is sent on every connection, ahead of any StartCall.
            binder = (service as CallingService.CallBinder).apply {
                handleStateEvent(CallingStateEvent.Ready)
                // Opened for an outgoing call that has not started yet (4 is incoming).
                if (intent.getIntExtra("call-direction", 0) != 4 && !MyApp.isInCall)
                    // A missing direction extra reads as 0 and counts as outgoing. An incoming
                    // call waits for the answer button, which sends StartCall with isIncoming
                    // true. While MyApp.isInCall is set, no StartCall is sent here.
                    handleStateEvent(CallingStateEvent.StartCall(call, false))
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            binder = null
        }
    }

    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no such call in the log, the screen finishes before setting a layout, so none of
        // the later registrations happen.
        call = CallRepository.getInstance().getCall(intent.getStringExtra("call-id")) ?: return finish()
        setContentView(R.layout.activity_calling)
        // Each button sends one fixed event object built here, so repeated answer taps send the
        // same StartCall instance.
        mapOf(
            R.id.answer to CallingStateEvent.StartCall(call, true),
            R.id.reject to CallingStateEvent.RejectCall,
            R.id.hang_up to CallingStateEvent.HangUp,
            R.id.speaker to CallingStateEvent.ToggleSpeaker,
            R.id.mute to CallingStateEvent.ToggleMute,
            R.id.video to CallingStateEvent.ToggleVideo,
            R.id.camera to CallingStateEvent.SwitchCamera
        ).forEach { (id, event) -> findViewById<View>(id)!!.setOnClickListener { binder?.handleStateEvent(event) } }
        EventBus.getDefault().register(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, IntentFilter("finish_calling_activity"))
        bindService(Intent(this, CallingService::class.java), connection, BIND_AUTO_CREATE)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onViewEvent(event: CallingViewEvent) {
        // Other view events, such as speaker, mute or video changes, are ignored by this screen.
        when (event) {
            is CallingViewEvent.CallStateChanged -> show(R.id.status, event.state.name)
            is CallingViewEvent.CallEnded -> show(R.id.status, event.reason.name)
            is CallingViewEvent.UpdateDuration -> show(R.id.duration, DateUtils.formatElapsedTime(event.seconds))
            else -> {}
        }
    }

    private fun show(id: Int, text: String) {
        findViewById<TextView>(id)!!.text = text
    }

    /**
     * A resume that comes before the service connects is never forwarded.
     */
    override fun onResume() {
        super.onResume()
        binder?.handleStateEvent(CallingStateEvent.ActivityResumed)
    }

    override fun onPause() {
        super.onPause()
        binder?.handleStateEvent(CallingStateEvent.ActivityPaused)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the early finish in onCreate, where none of the three registrations happened.
        if (!::call.isInitialized) return
        EventBus.getDefault().unregister(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver)
        unbindService(connection)
    }
}
