/*
 * Reads the full screen size in pixels, including system bar areas, by filling a fresh
 * DisplayMetrics from the activity's default display.
 */
package app.settings

import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity

fun getScreenHeight(activity: AppCompatActivity): Int {
    val metrics = DisplayMetrics()
    activity.windowManager.defaultDisplay.getRealMetrics(metrics)
    return metrics.heightPixels
}
fun getScreenWidth(activity: AppCompatActivity): Int {
    val metrics = DisplayMetrics()
    activity.windowManager.defaultDisplay.getRealMetrics(metrics)
    return metrics.widthPixels
}
