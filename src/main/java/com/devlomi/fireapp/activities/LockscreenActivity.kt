/*
 * Shows a locked screen and asks for the device credential. A confirmed credential, or a device
 * with no credential set, records the unlock time in Prefs and closes the screen.
 */
package com.devlomi.fireapp.activities

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.devlomi.fireapp.R
import common.Prefs

/** Asks for the device's screen lock; a tap asks again, and back leaves the app. */
class LockscreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            setText(R.string.locked)
            setOnClickListener { askToUnlock() }
        })
        askToUnlock()
    }

    /** A device with no screen lock has nothing to ask for. */
    private fun askToUnlock() {
        // createConfirmDeviceCredentialIntent returns null when no secure lock is set. The
        // prompt's answer comes back in onActivityResult under request code UNLOCK.
        getSystemService(KeyguardManager::class.java)!!.createConfirmDeviceCredentialIntent(getString(R.string.app_name), null)
            ?.let { startActivityForResult(it, UNLOCK) } ?: unlocked()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed prompt leaves this screen showing until the next tap.
        if (requestCode == UNLOCK && resultCode == RESULT_OK) unlocked()
    }

    private fun unlocked() {
        // The new lock time is where the next lock interval counts from.
        Prefs.setLockTime(System.currentTimeMillis())
        finish()
    }

    override fun onBackPressed() = finishAffinity()

    private companion object {
        const val UNLOCK = 1
    }
}
