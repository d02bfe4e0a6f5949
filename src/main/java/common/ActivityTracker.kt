/*
 * Tracks one screen's resumed state and stamps the lock time on each pause. A destroy while still
 * resumed counts as a pause.
 */
package common

/** Keeps the time the app was last in use, from which the lock screen counts. */
class ActivityTracker {
    private var resumed = false

    fun onResume() {
        resumed = true
    }

    fun onPause() {
        resumed = false
        Prefs.setLockTime(System.currentTimeMillis())
    }

    fun onDestroy() {
        if (resumed) onPause()
    }
}
