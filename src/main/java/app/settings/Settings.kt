/*
 * Reads and writes the app's settings as keys in the default shared preferences. Each setter
 * commits synchronously, so a getter called next sees the new value. Getters return a fallback
 * when a key is absent, such as a restart at 2:00, kiosk mode on and cache key 100.
 * getMillisUntilRestart turns the stored restart hour and minute into a delay, and getTimeString
 * formats the same two values on a 12-hour clock. Changing the display id also clears the
 * content-cached flag.
 */
package app.settings

import android.content.Context
import android.preference.PreferenceManager
import android.widget.Toast
import java.util.Calendar
import java.util.concurrent.TimeUnit

//region Preferences
fun setDisplayId(context: Context, displayId: String?) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putString("displayId", displayId)
    // commit writes to storage before returning, unlike apply, so the value is persisted before
    // the next step runs.
    editor.commit()
    // Content stored for the old display id no longer matches, so the cached flag is reset after
    // the new id is committed.
    setContentCached(context, false)
}
fun setUserName(context: Context, userName: String) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putString("PREFERENCE_USERNAME", userName)
    editor.commit()
}
/**
 * Stores the flag that isRestartTimeSet reads; the hour and minute values are stored separately.
 */
fun setRestartTime(context: Context, restartTime: Boolean) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putBoolean("PREFERENCE_RESTART_TIME", restartTime)
    editor.commit()
}
fun getCacheKey(context: Context): Int {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    // Falls back to 100 when no cache key has been stored yet.
    return settings.getInt("PREFERENCE_CACHE_KEY", 100)
}
fun getHour(context: Context): Int {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    // The default hour 2, with the minutes default 0, gives a restart at 2:00.
    return settings.getInt("PREFERENCE_HOUR", 2)
}
fun isContentCached(context: Context): Boolean {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    return settings.getBoolean("CONTENT_CACHED", false)
}
fun getMinutes(context: Context): Int {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    return settings.getInt("PREFERENCE_MINUTES", 0)
}
fun getPassword(context: Context): String? {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    return settings.getString("PREFERENCE_PASSWORD", "")
}
fun getProxyName(context: Context): String? {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    return settings.getString("PREFERENCE_PROXYNAME", "")
}
fun getProxyPort(context: Context): String? {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    return settings.getString("PREFERENCE_PROXYPORT", "")
}
/**
 * Computes the milliseconds from now to the next occurrence of the stored restart hour and minute,
 * optionally showing the delay in a toast. Both times are first reduced to milliseconds since
 * midnight to decide whether today's restart time is still ahead.
 */
fun getMillisUntilRestart(context: Context, toast: Boolean): Long {
    val now = Calendar.getInstance()
    val hour = now.get(Calendar.HOUR_OF_DAY)
    val minutes = now.get(Calendar.MINUTE)
    val seconds = now.get(Calendar.SECOND)
    val restartHour = getHour(context)
    val restartMins = getMinutes(context)
    // Example: a 2:00 restart gives 7,200,000; a current time of 14:30:15 gives 52,215,000, so the
    // restart has passed and the first branch targets tomorrow.
    val restartMillis = restartHour * 3600 * 1000 + restartMins * 60 * 1000
    val nowMillis = hour * 3600 * 1000 + minutes * 60 * 1000 + seconds * 1000
    // A restart time equal to the current time counts as passed, so the delay is about a full day
    // rather than zero.
    return if (restartMillis <= nowMillis) {
        val restartDate = Calendar.getInstance()
        // start from the current time and move to the restart time
        restartDate.timeInMillis = System.currentTimeMillis()
        // Seconds and milliseconds are zeroed so the target falls exactly on the minute.
        restartDate[Calendar.HOUR_OF_DAY] = restartHour
        restartDate[Calendar.MINUTE] = restartMins
        restartDate[Calendar.SECOND] = 0
        restartDate[Calendar.MILLISECOND] = 0
        // increase start date by 1 to get "tomorrow"
        restartDate.add(Calendar.DAY_OF_MONTH, 1)
        // Measured against the earlier now snapshot; in the example, 2:00 tomorrow minus 14:30:15
        // gives 11 h 29 m 45 s.
        val diff = restartDate.timeInMillis - now.timeInMillis
        val diffHours = TimeUnit.MILLISECONDS.toHours(diff)
        // Minutes left after the whole hours: total minutes minus the hours converted back to
        // minutes, so 689 minutes gives 29 with 11 hours.
        val diffMinutes = TimeUnit.MILLISECONDS
                .toMinutes(diff) - TimeUnit.HOURS
                .toMinutes(TimeUnit.MILLISECONDS.toHours(diff))
        if (toast) {
            Toast.makeText(context, "Restart Scheduled in $diffHours hours and $diffMinutes minutes", Toast.LENGTH_SHORT).show()
        }
        diff
    } else {
        // Same-day case: the difference of the two offsets from midnight. Example: a 2:00 restart
        // at 1:15:30 gives 2,670,000 ms.
        val diff = (restartMillis - nowMillis).toLong()
        // Splits the delay into clock parts: 2,670,000 gives 0 hours, 44 minutes and 30 seconds.
        val diffSeconds = diff / 1000 % 60
        val diffMinutes = diff / 60000 %60
        val diffHours = diff / 3600000 % 24
        if (toast) {
            Toast.makeText(context, "Restart Scheduled in $diffHours hours $diffMinutes minutes and $diffSeconds seconds", Toast.LENGTH_SHORT).show()
        }
        diff
    }
}
/**
 * Formats the stored restart time on a 12-hour clock, reading the same keys and defaults as
 * getHour and getMinutes.
 */
fun getTimeString(context: Context): String {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    var hour = settings.getInt("PREFERENCE_HOUR", 2)
    val minutes = settings.getInt("PREFERENCE_MINUTES", 0)
    var suffix = "pm"
    // Hours 12 through 23 keep the pm suffix; 12 stays 12 and 13 becomes 1, so 13:05 shows as
    // 1:05pm.
    if (hour >= 12) {
        if (hour > 12) {
            hour -= 12
        }
    } else {
        suffix = "am"
        // midnight is shown as 12 on a 12-hour clock
        if (hour == 0) {
            hour = 12
        }
    }
    // Minutes are zero-padded to two digits, so the default time reads 2:00am.
    return  hour.toString() + ":" +
            String.format("%02d", minutes)+ suffix
}
fun getDisplayId(context: Context): String? {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    return settings.getString("displayId", "")
}
fun getUserName(context: Context): String? {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    return settings.getString("PREFERENCE_USERNAME", "")
}
fun isAutoRestartMode(context: Context): Boolean {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    return settings.getBoolean("AUTO_RESTART_MODE", false)
}
fun isCacheEnabled(context: Context): Boolean {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    return settings.getBoolean("PREFERENCE_CACHE_BOOLEAN_KEY", false)
}
fun isKioskMode(context: Context): Boolean {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    // Kiosk mode defaults to on, while the other boolean flags here default to false.
    return settings.getBoolean("KIOSK_MODE", true)
}
fun isRestartTimeSet(context: Context): Boolean {
    val settings = PreferenceManager.getDefaultSharedPreferences(context)
    return settings.getBoolean("PREFERENCE_RESTART_TIME", false)
}
fun setCacheKey(context: Context, cacheKey: Int) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putInt("PREFERENCE_CACHE_KEY", cacheKey)
    editor.commit()
}
fun setCacheEnabled(context: Context, cacheEnabled: Boolean) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putBoolean("PREFERENCE_CACHE_BOOLEAN_KEY", cacheEnabled)
    editor.commit()
}
fun setAutoRestartMode(context: Context, autoRestartMode: Boolean) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putBoolean("AUTO_RESTART_MODE", autoRestartMode)
    editor.commit()
}
/**
 * Stored as given, with no range check; getMillisUntilRestart uses it as a 24-hour HOUR_OF_DAY
 * value.
 */
fun setHour(context: Context, hour: Int) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putInt("PREFERENCE_HOUR", hour)
    editor.commit()
}
/**
 * setDisplayId also clears this flag whenever the display id changes.
 */
fun setContentCached(context: Context, contentCached: Boolean) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putBoolean("CONTENT_CACHED", contentCached)
    editor.commit()
}

fun setKioskMode(context: Context, kioskMode: Boolean) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putBoolean("KIOSK_MODE", kioskMode)
    editor.commit()
}
/**
 * The minutes feed both the restart delay and the zero-padded field in getTimeString.
 */
fun setMinutes(context: Context, minutes: Int) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putInt("PREFERENCE_MINUTES", minutes)
    editor.commit()
}
fun setPassword(context: Context, password: String) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putString("PREFERENCE_PASSWORD", password)
    editor.commit()
}
fun setProxyName(context: Context, proxyName: String) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putString("PREFERENCE_PROXYNAME", proxyName)
    editor.commit()
}
/**
 * The port is kept as a string, like the proxy name, and read back by getProxyPort.
 */
fun setProxyPort(context: Context, proxyPort: String) {
    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    editor.putString("PREFERENCE_PROXYPORT", proxyPort)
    editor.commit()
}
//endregion
