/*
 * Robolectric tests of the settings helpers: the device description, the delay until the daily
 * restart, the 12-hour time text and the time zone offset. Tests that move the default time zone
 * rely on the saved zone being put back after each test.
 */
package com.evdefen.mangodisplay

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.net.wifi.WifiManager
import android.os.Build
import app.settings.getMillisUntilRestart
import app.settings.getOffsetMinutes
import app.settings.getTimeString
import app.settings.setHour
import app.settings.setMinutes
import com.evdefen.mangodisplay.Activities.MainActivity
import com.evdefen.mangodisplay.Models.DeviceInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is made, before any test changes the default.
     */
    private val timeZone = TimeZone.getDefault()

    @After
    fun restoreTimeZone() = TimeZone.setDefault(timeZone)

    /**
     * Stores the restart time, then asks for the delay until it in milliseconds.
     */
    private fun restartAt(hour: Int, minutes: Int): Long {
        setHour(context, hour)
        setMinutes(context, minutes)
        return getMillisUntilRestart(context, true)
    }

    /**
     * At mdpi one dp is one pixel, so the 480dp by 800dp screen reports 480 by 800.
     */
    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    fun deviceInfoDescribesAppDeviceNetworkAndScreen() {
        // A connected Wi-Fi network whose type name is written straight into its field.
        val network = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED)
        ReflectionHelpers.setField(network, "mTypeName", "WIFI")
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(network)
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(byteArrayOf(192.toByte(), 0, 2, 7)))
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "120.0" })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val info = DeviceInfo(activity, activity)
        assertEquals("Android", info.OS)
        // The expected details put each field on its own line after a trailing space.
        assertEquals("App Package Name: com.evdefen.mangodisplay \nApp Version Name: 1.0 \nApp Version Code: 1 \n" +
            "OS Version: ${System.getProperty("os.version")} (${Build.VERSION.INCREMENTAL}) \nOS API: 35 \nDevice: ${Build.DEVICE}", info.OSDetails)
        assertEquals("WIFI", info.ConnectionType)
        assertEquals("192.0.2.7", info.NetworkInfo)
        assertEquals(Build.MODEL, info.Model)
        assertEquals("WebView Version Name: 120.0 \n WebView Version Code: 0 \n WebView Package Name: com.android.webview", info.WebViewInfo)
        assertEquals(480, info.HRes)
        assertEquals(800, info.VRes)
    }

    @Test
    fun millisUntilRestartCountsToLaterTodayOrTomorrow() {
        // Local time is made 12:00:30 now, so 13:30 is later today, and 11:30 and 12:00 are tomorrow.
        TimeZone.setDefault(SimpleTimeZone((43_230_000 - System.currentTimeMillis() % 86_400_000).toInt(), "Noon"))
        // 13:30 minus 12:00:30 is 1 h 29 min 30 s, or 5,370,000 ms; the lower bound allows up to
        // 10 s spent running the test.
        assertTrue(restartAt(13, 30) in 5_360_000..5_370_000)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Restart Scheduled in 1 hours 29 minutes and "))
        // 11:30 has passed, so the next one is tomorrow: 23 h 29 min 30 s, or 84,570,000 ms.
        assertTrue(restartAt(11, 30) in 84_560_000..84_570_000)
        assertEquals("Restart Scheduled in 23 hours and 29 minutes", ShadowToast.getTextOfLatestToast())
        // 12:00 passed 30 s ago, so it also falls tomorrow: 23 h 59 min 30 s, or 86,370,000 ms.
        assertTrue(restartAt(12, 0) in 86_360_000..86_370_000)
    }

    @Test
    fun timeStringShowsTheStoredTimeOnATwelveHourClock() {
        // With no stored time the text reads 2:00am; hour 0 shows as 12am, 12 as 12pm and 13 as
        // 1pm, with minutes kept to two digits.
        assertEquals("2:00am", getTimeString(context))
        for ((time, shown) in listOf(Pair(0, 0) to "12:00am", Pair(12, 5) to "12:05pm", Pair(13, 5) to "1:05pm")) {
            setHour(context, time.first)
            setMinutes(context, time.second)
            assertEquals(shown, getTimeString(context))
        }
    }

    @Test
    fun offsetMinutesFollowTheDefaultTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // Asia/Kolkata is five and a half hours ahead of UTC, which is 330 minutes.
        assertEquals(330L, getOffsetMinutes())
    }
}
