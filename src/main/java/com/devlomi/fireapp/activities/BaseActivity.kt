/*
 * Mirrors server-side inbox nodes into the app for any screen built on this base: after a session
 * check, it subscribes to the user's pending messages, deleted-message notices, new groups and
 * calls, hands each entry to NewMessageHandler and then deletes it from the server. The same
 * CompositeDisposable is shared with the handler and with every subscription and deletion, and it
 * is cleared in onDestroy. Lifecycle callbacks also drive the optional ActivityTracker, the
 * app-wide paused/resumed flags, the lock screen and a local "logout" receiver. onCreate must run
 * before onStart, because onStart reads the session result that onCreate stores.
 */
package com.devlomi.fireapp.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.devlomi.fireapp.utils.MyApp
import common.ActivityTracker
import common.CallMapper
import common.DatabaseRefs
import common.MessageMapper
import common.NewMessageHandler
import common.Prefs
import common.TimeUtils
import constants.DBConstants
import extensions.observeChildEvent
import extensions.removeValueRx
import extensions.toMap
import firebase.FireManager
import helpers.Cache
import helpers.Helper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import session.SessionChecker

/**
 * Subclasses decide through isSessionTracked whether pause/resume is reported to ActivityTracker
 * and MyApp.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Collects every listener and server deletion made here and in NewMessageHandler, so one clear
     * in onDestroy stops them together.
     */
    open val disposables = CompositeDisposable()
    val fireManager = FireManager()
    private val cache: Cache by lazy {
        Cache()
    }
    private val helper: Helper by lazy {
        Helper(cache)
    }

    /**
     * Set only when no update is required; every observer that uses it is also started only in
     * that branch, so it is never read unset.
     */
    private lateinit var newMessageHandler: NewMessageHandler

    abstract fun isSessionTracked(): Boolean
    /**
     * Written in onCreate and read in onStart, where true sends the user to UpdateActivity instead
     * of staying here.
     */
    private var updateRequired = false
    private var activityTracker: ActivityTracker? = null
    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Hook that runs just before this screen is replaced by UpdateActivity; empty by default.
     */
    open fun prepareUpdate() {

    }

    fun redirectToLogin() {
        startActivity(Intent(this, LoggedOutActivity::class.java))
        finish()
    }

    fun openUpdateScreen() {
        prepareUpdate()
        startActivity(Intent(this, UpdateActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Check is made before any listener starts, so a screen that needs an update never syncs
        // data.
        updateRequired = SessionChecker(this).check()

        if (!updateRequired) {


            if (isSessionTracked()) {
                activityTracker = ActivityTracker()
            }

            newMessageHandler = NewMessageHandler(this, fireManager, helper, disposables)

            // With sync off, no listener is attached and server entries stay in place until a
            // later screen syncs them.
            if (Prefs.isSyncEnabled()) {
                observeUserMessages()
                observeDeletedMessages()
                observeNewGroups()
                observeNewCalls()
            }
        }

        // Built even when an update is required; it is only registered between onStart and onStop,
        // so a logout broadcast redirects only a started screen.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                redirectToLogin()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes current subscriptions but keeps the container reusable, unlike dispose.
        disposables.clear()
        activityTracker?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Untracked screens leave the app-wide paused/resumed state untouched.
        if (isSessionTracked()) {
            activityTracker?.onPause()
            MyApp.markPaused()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isSessionTracked()) {
            activityTracker?.onResume()
            MyApp.markResumed()
        }

        //lock screen if enabled
        val myApp = application as? MyApp
 if (myApp?.isLockEnabled == true && Prefs.isLockScreenEnabled()) {
          val lastActiveTime = Prefs.lockTime()
           val interval = Prefs.lockInterval()
            // An interval of 0 locks on every resume; otherwise TimeUtils compares the current
            // time with the stored lock time against the interval.
            if(interval == 0 || TimeUtils.isTimeExpired(System.currentTimeMillis(), lastActiveTime, interval))
                startActivity(Intent(this, LockscreenActivity::class.java))
        }
    }

    override fun onStart() {
        super.onStart()
        if (updateRequired) openUpdateScreen()

        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                it,
                IntentFilter("logout")
            )
        }
    }

    override fun onStop() {
        super.onStop()

        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
    }


    /**
     * Removes the processed entry under the current user's node; the caller subscribes and adds
     * the result to disposables.
     */
    private fun deleteNewGroupEvent(groupId: String) =
        DatabaseRefs.newGroups.child(FireManager.uid).child(groupId).removeValueRx(null)

    private fun deleteUserMessage(messageId: String) =
        DatabaseRefs.userMessages.child(FireManager.uid).child(messageId).removeValueRx(null)


    private fun deleteDeletedMessage(messageId: String) =
        DatabaseRefs.deletedMessages.child(FireManager.uid).child(messageId).removeValueRx(null)


    private fun deleteNewCall(callId: String) =
        DatabaseRefs.userCalls.child(FireManager.uid).child(callId).removeValueRx(null)

    private fun observeDeletedMessages() {
        DatabaseRefs.deletedMessages.child(FireManager.uid).observeChildEvent()
            .subscribe(
                { childEvent ->
                    val snapshot = childEvent.value
                    // Entries with no value or no string message id are skipped and stay on the
                    // server.
                    if (snapshot.value != null) {
                        (snapshot.child(DBConstants.MESSAGE_ID).value as? String)?.let { messageId ->


                            newMessageHandler.handleDeletedMessage(
                                snapshot.toMap()
                            )

                            // Deletion runs only after the handler returns, so an entry is not
                            // lost before it is handled.
                            deleteDeletedMessage(messageId).subscribe().addTo(disposables)
                        }
                    }
                },
                { error -> }

            ).addTo(disposables)
    }


    private fun observeNewCalls() {
        DatabaseRefs.userCalls.child(FireManager.uid).observeChildEvent()
            .subscribe(
                { childEvent ->
                    val snapshot = childEvent.value
                    // A null mapping result leaves the call entry on the server untouched.
                    val fireCall = CallMapper.mapToFireCall(snapshot)
                    fireCall?.let {


                        newMessageHandler.handleNewCall(fireCall)

                        deleteNewCall(fireCall.callId)
                            .subscribe()
                            .addTo(disposables)
                    }
                },
                { error -> }

            ).addTo(disposables)
    }

    // Each pending message is passed to the handler and then removed from the server
    private fun observeUserMessages() {
        // Entries missing a message id are ignored; a missing phone falls back to an empty jid.
        DatabaseRefs.userMessages.child(FireManager.uid).observeChildEvent()
            .subscribe(
                { childEvent ->
                    val snapshot = childEvent.value
                    if (snapshot.value != null) {
                        (snapshot.child(DBConstants.MESSAGE_ID).value as? String)?.let { messageId ->
                            val jid = snapshot.child(DBConstants.PHONE).value as? String
                                ?: ""

                            val message = MessageMapper.mapToMessage(snapshot)

                            // Runs in lifecycleScope, so unfinished handling is cancelled when the
                            // activity is destroyed.
                            lifecycleScope.launch(Dispatchers.Main) {
                                try {

                                    newMessageHandler.handleNewMessage(
                                        jid,
                                        message
                                    )

                                    // Reached only if handleNewMessage completes without throwing;
                                    // a failure skips the deletion, so the entry remains on the
                                    // server.
                                    deleteUserMessage(messageId)
                                        .subscribe()
                                        .addTo(disposables)


                                } catch (e: Exception) {
                                    // Exceptions are logged and swallowed so one bad message does
                                    // not end the coroutine's parent scope.
                                    e.printStackTrace()
                                }
                            }

                        }
                    }
                },
                { error -> }

            ).addTo(disposables)
    }


    private fun observeNewGroups() {
        DatabaseRefs.newGroups.child(FireManager.uid).observeChildEvent().subscribe(
            { childEvent ->
                val snapshot = childEvent.value
                // Same pattern as deleted messages, keyed by group id instead of message id.
                if (snapshot.value != null) {
                    (snapshot.child(DBConstants.GROUP_ID).value as? String)?.let { groupId ->

                        newMessageHandler.handleNewGroup(snapshot.toMap())
                        // Group node is removed after handleNewGroup returns, so each event is
                        // handled before it disappears from the server.
                        deleteNewGroupEvent(groupId).subscribe().addTo(disposables)
                    }
                }
            },
            { error -> }


        ).addTo(disposables)
    }

}
