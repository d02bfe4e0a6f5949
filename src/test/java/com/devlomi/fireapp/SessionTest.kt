/*
 * Tests how MainActivity handles the session through its BaseActivity lifecycle. A required update
 * sends the user to UpdateActivity instead of syncing, a logout broadcast acts only on a started
 * screen, and the lock screen opens on resume according to its settings. Tracked screens also
 * report foreground state and record lock_time on pause. UntrackedActivity turns tracking off, to
 * show that the pause bookkeeping depends on isSessionTracked.
 */
package com.devlomi.fireapp

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.devlomi.fireapp.activities.BaseActivity
import com.devlomi.fireapp.activities.LockscreenActivity
import com.devlomi.fireapp.activities.LoggedOutActivity
import com.devlomi.fireapp.activities.MainActivity
import com.devlomi.fireapp.activities.UpdateActivity
import com.devlomi.fireapp.utils.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UntrackedActivity : BaseActivity() {
    override fun isSessionTracked() = false
}

class SessionTest : AppTest() {
    private fun startMain() = screen(MainActivity::class.java).setup()

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call gives the next
     * started screen's class, or null.
     */
    private fun nextScreen(): String? = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun requiredUpdateOpensUpdateScreenInsteadOfSync() {
        val main = startMain()
        assertNull(nextScreen())
        main.pause().stop().destroy()

        // With a required version code of 2, the next start is expected to treat the app as
        // outdated: UpdateActivity opens, the screen finishes and m1 is never synced away.
        prefs.edit().putLong("min_version_code", 2).commit()
        val outdated = startMain()
        db.child("userMessages/me/m1").setValue(mapOf("messageId" to "m1"))
        idle()

        assertEquals(UpdateActivity::class.java.name, nextScreen())
        assertTrue(outdated.get().isFinishing)
        assertNotNull(valueAt("userMessages/me/m1"))
    }

    @Test
    fun logoutBroadcastActsOnlyWhileStarted() {
        val stopped = startMain().pause().stop()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("logout"))
        idle()
        assertNull(nextScreen())
        assertFalse(stopped.get().isFinishing)

        val main = startMain()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("logout"))
        idle()
        assertEquals(LoggedOutActivity::class.java.name, nextScreen())
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun lockScreenOnResumeFollowsSettingAndInterval() {
        val now = System.currentTimeMillis()
        // setting on, interval, last active: whether it locks
        for ((enabled, interval, lastActive, locks) in listOf(
            listOf(true, 0, now, true),
            listOf(true, 60_000, now, false),
            listOf(true, 60_000, now - 120_000, true),
            listOf(false, 0, now - 120_000, false)
        )) {
            // Casts are needed because the mixed rows are List<Any>. Traced: interval 0 locks even
            // right after activity. A 60000 interval with lock_time at now does not lock, but with
            // lock_time two minutes back (120000 ms > 60000) it does. With the setting off,
            // nothing locks.
            prefs.edit().putBoolean("lock_screen_enabled", enabled as Boolean).putInt("lock_interval", interval as Int)
                .putLong("lock_time", lastActive as Long).commit()
            startMain().pause().stop().destroy()
            assertEquals("$enabled $interval", if (locks == true) LockscreenActivity::class.java.name else null, nextScreen())
        }
    }

    @Test
    fun unlockingStoresTheTimeAndCloses() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val lock = screen(LockscreenActivity::class.java).setup().get()
        // On a secure device the lock screen asks for confirmation and waits for the result;
        // answering RESULT_OK stands for a successful unlock.
        shadowOf(lock).receiveResult(shadowOf(lock).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(lock.isFinishing)
        assertTrue(System.currentTimeMillis() - prefs.getLong("lock_time", 0) < 5_000)
    }

    @Test
    fun trackedScreenReportsPauseAndResume() {
        val main = startMain()
        assertTrue(MyApp.isInForeground)
        main.pause()
        assertFalse(MyApp.isInForeground)
        val lockTime = prefs.getLong("lock_time", 0)
        assertTrue(System.currentTimeMillis() - lockTime < 5_000)

        // A marker value: if the untracked screen's pause wrote lock_time, it would no longer be
        // 1.
        prefs.edit().putLong("lock_time", 1).commit()
        screen(UntrackedActivity::class.java).setup().pause()
        assertEquals(1, prefs.getLong("lock_time", 0))
        main.resume()
        assertTrue(MyApp.isInForeground)
    }
}
