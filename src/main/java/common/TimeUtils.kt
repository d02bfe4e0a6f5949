/*
 * Compares elapsed time to an interval strictly, so last 0, now 1000 and interval 1000 is not yet
 * expired.
 */
package common

object TimeUtils {
    /** Whether more than [interval] milliseconds have passed from [last] to [now]. */
    fun isTimeExpired(now: Long, last: Long, interval: Int) = now - last > interval
}
