/*
 * Wraps one private SharedPreferences file named "prefs"; init must run before any getter, or the
 * lateinit field throws. By default sync is on, the lock screen is off, and the lock interval and
 * minimum version are 0.
 */
package common

import android.content.Context
import android.content.SharedPreferences

/** The app's settings, opened by MyApp. The lock times are in milliseconds. */
object Prefs {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    }

    fun isSyncEnabled() = prefs.getBoolean("sync_enabled", true)

    fun isLockScreenEnabled() = prefs.getBoolean("lock_screen_enabled", false)

    /** When the app was last in use, or last unlocked. */
    fun lockTime() = prefs.getLong("lock_time", 0)

    /**
     * apply writes to disk in the background, but readers in this process see the new value at
     * once.
     */
    fun setLockTime(time: Long) = prefs.edit().putLong("lock_time", time).apply()

    fun lockInterval() = prefs.getInt("lock_interval", 0)

    /** The lowest version code that the server still supports. */
    fun minVersionCode() = prefs.getLong("min_version_code", 0)
}
