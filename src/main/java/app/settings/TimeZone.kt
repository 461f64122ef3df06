/*
 * Returns the default time zone's current UTC offset in minutes, including daylight saving.
 */
package app.settings

import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

fun getOffsetMinutes(): Long {
    val tz = TimeZone.getDefault()
    val millis = tz.getOffset(Date().time).toLong()
    return TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS)
}
