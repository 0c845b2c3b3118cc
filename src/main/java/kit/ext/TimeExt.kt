/*
 * Thin wrappers for wall-clock time, time since boot and Android DateUtils formatting.
 */
package kit.ext

import android.os.SystemClock
import android.text.format.DateUtils

val currentTimeMillis: Long
    get() = System.currentTimeMillis()

/**
 * Counts from boot, including deep sleep, so it is unaffected by wall-clock changes.
 */
val millisFromPowerOn: Long
    get() = SystemClock.elapsedRealtime()


fun getRelativeTimeSpanString(
    startTime: Long,
    endTime: Long = currentTimeMillis,
    minResolution: Long = DateUtils.SECOND_IN_MILLIS
): CharSequence {
    return DateUtils.getRelativeTimeSpanString(startTime, endTime, minResolution)
}

/**
 * For example, 125 seconds gives "02:05".
 */
fun formatElapsedTime(elapsedSeconds: Long): String {
    return DateUtils.formatElapsedTime(elapsedSeconds)
}
