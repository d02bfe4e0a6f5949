/*
 * Compares the installed version code with the minimum in Prefs; with the default minimum of 0,
 * the check is never true.
 */
package session

import android.content.Context
import common.Prefs

class SessionChecker(private val context: Context) {
    /** True when this installed version is older than the lowest one the server supports. */
    fun check() =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode < Prefs.minVersionCode()
}
