/*
 * Robolectric tests of the launch screen: the countdown, the settings rows, the locked options
 * drawer and its switches, the restart picker, the cache key panel and exit. The top-level helpers
 * start the activity with the frame clock paused, so timers and animations advance only as idle
 * moves the looper's clock in 50 ms steps, and views are then driven by clicks. CountdownHost
 * stands in for any host that implements the completion listener.
 */
package com.evdefen.mangodisplay

import android.app.ActivityManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.settings.getCacheKey
import app.settings.getHour
import app.settings.getMinutes
import app.settings.isAutoRestartMode
import app.settings.isCacheEnabled
import app.settings.isContentCached
import app.settings.isKioskMode
import app.settings.isRestartTimeSet
import app.settings.setContentCached
import com.evdefen.mangodisplay.Activities.MainActivity
import com.evdefen.mangodisplay.Fragments.LaunchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Starts the launcher activity with frames at real pace, so the countdown runs on the clock. */
fun launch(): MainActivity {
    // Paused before the activity is built so that even its first frames follow the looper's clock.
    ShadowChoreographer.setPaused(true)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Lets the first frames and posted work run so the screen is laid out before a test reads it.
    idle(100)
    return activity
}

/** Frames run once per step, as they would on a device's clock. */
fun idle(millis: Long) = repeat((millis / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

/**
 * The result type comes from the call site, so a wrong type fails there with a ClassCastException.
 */
fun <T : View> AppCompatActivity.view(id: Int): T = findViewById(id)

/**
 * Idles 100 ms after the click so handlers, toasts and dialogs it posts have run before the caller
 * checks them.
 */
fun AppCompatActivity.click(id: Int) {
    view<View>(id).performClick()
    idle(100)
}

/** A host that listens for the end of the countdown, as the fragment allows. */
class CountdownHost : AppCompatActivity(), LaunchFragment.OnProgressCompleteListener {
    var completed = false
    override fun onProgressComplete() {
        completed = true
    }
}

@RunWith(RobolectricTestRunner::class)
class LaunchScreenTest {

    private fun MainActivity.fragment() = supportFragmentManager.findFragmentByTag(LaunchFragment.tag) as LaunchFragment

    /**
     * Fails the test if the row at that position has no laid-out view holder.
     */
    private fun MainActivity.row(position: Int) =
        view<RecyclerView>(R.id.settingsRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * After launch the screen reads 10 with the progress bar full at 1000, and the list has two
     * rows, the auto-start switch and more options. About 4.1 s after start, launch's 0.1 s plus 4
     * s, it must read 7.
     */
    @Test
    fun startShowsLaunchScreenCountingDownWithSettingsRows() {
        val activity = launch()
        val timer = activity.view<TextView>(R.id.timerText)
        assertEquals("10", timer.text.toString())
        assertEquals(1000, activity.view<ProgressBar>(R.id.progressBar).progress)
        assertEquals(2, activity.view<RecyclerView>(R.id.settingsRecyclerView).adapter!!.itemCount)
        assertEquals(activity.getString(R.string.fragment_show_more_options), (activity.row(1) as TextView).text)
        assertEquals(activity.getString(R.string.fragment_launch_autostart_enable), activity.view<Switch>(R.id.autoStartSwitch).text)
        idle(4000)
        assertEquals("7", timer.text.toString())
    }

    @Test
    fun countdownStartsAfterTwoSecondsAndTellsTheHostAtZero() {
        // Hosted in a plain activity, the fragment reports completion through the host's listener
        // interface.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(CountdownHost::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, LaunchFragment.newInstance()).commitNow()
        val timer = controller.get().view<TextView>(R.id.timerText)
        // Still 10 at 1.9 s; at 7.5 s it reads 4 and the host has not been told, and at 12.5 s it
        // reads 0 with an empty bar and the host has been told.
        idle(1900)
        assertEquals("10", timer.text.toString())
        idle(5600)
        assertEquals("4", timer.text.toString())
        assertFalse(controller.get().completed)
        idle(5000)
        assertEquals("0", timer.text.toString())
        assertEquals(0, controller.get().view<ProgressBar>(R.id.progressBar).progress)
        assertTrue(controller.get().completed)

        // A fragment removed before its countdown ends must not report completion, even after 10 s
        // more.
        controller.get().completed = false
        val replaced = LaunchFragment.newInstance()
        controller.get().supportFragmentManager.beginTransaction().replace(android.R.id.content, replaced).commitNow()
        idle(4000)
        controller.get().supportFragmentManager.beginTransaction().remove(replaced).commitNow()
        idle(10000)
        assertFalse(controller.get().completed)
    }

    /**
     * Kiosk mode starts on, so the switch is checked; clicking the row turns it off and stores
     * that, and clicking the switch turns it back on with the enable text and a toast.
     */
    @Test
    fun autoStartRowFlipsKioskModeFromRowOrSwitch() {
        val activity = launch()
        val switch = activity.view<Switch>(R.id.autoStartSwitch)
        assertTrue(switch.isChecked)
        activity.row(0).performClick()
        assertFalse(switch.isChecked)
        assertFalse(isKioskMode(activity))
        assertEquals(activity.getString(R.string.fragment_launch_autostart_disable), switch.text)
        switch.performClick()
        assertTrue(isKioskMode(activity))
        assertEquals(activity.getString(R.string.fragment_launch_autostart_enable), switch.text)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kiosk mode enabled"))
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as each drawn frame would. */
    private fun settle(drawer: DrawerLayout) = repeat(20) {
        // Twenty 50 ms steps give each slide one second of clock time.
        idle(50)
        // Advances the drawer's settling slide to where it should be at the current clock time.
        drawer.computeScroll()
    }

    @Test
    fun moreOptionsOpensLockedDrawerAndPausesCountdownUntilGoBack() {
        val activity = launch()
        val drawer = activity.view<DrawerLayout>(R.id.drawerLayout)
        val timer = activity.view<TextView>(R.id.timerText)
        // Waiting 4.5 s puts the countdown partway down before the drawer opens.
        idle(4500)
        activity.row(1).performClick()
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(Gravity.END))
        // The drawer is locked open with the kiosk switch checked and focused, and the count must
        // not move during five idle seconds.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(Gravity.END))
        assertTrue(activity.view<Switch>(R.id.kioskSwitch).isChecked)
        assertTrue(activity.view<Switch>(R.id.kioskSwitch).isFocused)
        val paused = timer.text.toString()
        idle(5000)
        assertEquals(paused, timer.text.toString())

        // Go back closes the drawer and restarts the count, and settle's one second brings it
        // exactly one lower.
        activity.click(R.id.goBackButton)
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(Gravity.END))
        assertEquals((paused.toInt() - 1).toString(), timer.text.toString())

        activity.fragment().toggleDrawer()
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(Gravity.END))
        activity.fragment().toggleDrawer()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(Gravity.END))

        // Clicking more options while the drawer is open closes it, and counting resumes below the
        // value read when it opened.
        activity.row(1).performClick()
        settle(drawer)
        val reopened = timer.text.toString()
        activity.row(1).performClick()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(Gravity.END))
        assertTrue(timer.text.toString().toInt() < reopened.toInt())
    }

    @Test
    fun kioskAndAutoRestartSwitchesStoreTheirModes() {
        val activity = launch()
        // Kiosk mode starts on, so the first click stores it off, and the auto-start switch in the
        // list follows the stored value.
        activity.click(R.id.kioskSwitch)
        assertFalse(isKioskMode(activity))
        assertFalse(activity.view<Switch>(R.id.autoStartSwitch).isChecked)
        activity.click(R.id.kioskSwitch)
        assertTrue(isKioskMode(activity))
        assertTrue(activity.view<Switch>(R.id.autoStartSwitch).isChecked)

        // Auto-restart starts off, so the first click enables it with a toast and the second
        // disables it.
        activity.click(R.id.autoRestartSwitch)
        assertTrue(isAutoRestartMode(activity))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AutoRestart Enabled"))
        activity.click(R.id.autoRestartSwitch)
        assertFalse(isAutoRestartMode(activity))
    }

    @Test
    fun dailyRestartDefaultsToFiveAndIsSetWithThePicker() {
        val activity = launch()
        val restartSwitch = activity.view<Switch>(R.id.restartSwitch)
        val restartText = activity.view<TextView>(R.id.restartTimeText)
        // A daily restart starts switched on at 5:00am.
        assertTrue(restartSwitch.isChecked)
        assertEquals("Daily restart scheduled at 5:00am", restartText.text.toString())

        // Switching off clears the stored time and hides its text.
        activity.click(R.id.restartSwitch)
        assertEquals("Restart Disabled", ShadowToast.getTextOfLatestToast())
        assertFalse(isRestartTimeSet(activity))
        assertEquals(View.GONE, restartText.visibility)

        // Switching on opens a time picker; 14:30 confirmed is stored and shown as 2:30pm.
        activity.click(R.id.restartSwitch)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(14, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        assertEquals(14, getHour(activity))
        assertEquals(30, getMinutes(activity))
        assertTrue(isRestartTimeSet(activity))
        assertEquals("Daily restart scheduled at 2:30pm", restartText.text.toString())

        // Off and on again, but with the picker cancelled, leaves the switch unchecked and no time
        // set.
        activity.click(R.id.restartSwitch)
        activity.click(R.id.restartSwitch)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).cancel()
        idle(100)
        assertFalse(restartSwitch.isChecked)
        assertFalse(isRestartTimeSet(activity))
    }

    @Test
    fun cacheKeyIsSavedInRangeAndShownOnNextStart() {
        val activity = launch()
        val panel = activity.view<View>(R.id.cachePanel)
        val key = activity.view<EditText>(R.id.cacheKeyEditText)
        // Opening the panel shows it and focuses the key field; saving with no key changes nothing
        // and keeps the panel open.
        activity.click(R.id.setCacheButton)
        assertEquals(View.VISIBLE, panel.visibility)
        assertTrue(key.isFocused)

        activity.click(R.id.saveCacheButton)
        assertFalse(isCacheEnabled(activity))
        assertEquals(View.VISIBLE, panel.visibility)

        // Each value is refused, and since the field was empty it stays empty.
        for (outOfRange in listOf("0", "10001")) {
            key.setText(outOfRange)
            assertEquals("", key.text.toString())
        }
        // Appending 1 to 1000 would give 10001, and deleting the first digit would give 000, which
        // is 0; both edits are refused and 1000 stays.
        key.setText("1000")
        key.text.append("1")
        assertEquals("1000", key.text.toString())
        key.text.delete(0, 1)
        assertEquals("1000", key.text.toString())

        // A key in range is stored, turns caching on and hides the panel, and a second launch
        // shows it in the field.
        key.setText("250")
        activity.click(R.id.saveCacheButton)
        assertEquals(250, getCacheKey(activity))
        assertTrue(isCacheEnabled(activity))
        assertEquals(View.GONE, panel.visibility)

        assertEquals("250", launch().view<EditText>(R.id.cacheKeyEditText).text.toString())
    }

    @Test
    fun clearLocalCacheRemovesCookiesAndCacheFolder() {
        val activity = launch()
        // Seeds a cookie, a file two folders deep and the cached flag so each has something to
        // clear; the whole folder must then be gone.
        CookieManager.getInstance().setCookie("https://sign.example", "session=1")
        val cacheDir = File(activity.filesDir, "evdefen_cache_dir/media")
        cacheDir.mkdirs()
        File(cacheDir, "clip.mp4").writeText("data")
        setContentCached(activity, true)

        activity.click(R.id.clearLocalCacheButton)
        assertFalse(CookieManager.getInstance().hasCookies())
        assertFalse(File(activity.filesDir, "evdefen_cache_dir").exists())
        assertFalse(isContentCached(activity))
        assertEquals("Local Cache Cleared", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exitEndsKioskModeAndTheProcess() {
        val activity = launch()
        // Lock-task mode is entered so the test can see exit leave it.
        activity.startLockTask()
        var exitStatus: Int? = null
        // Catches System.exit: the status is recorded and an exception stops the JVM from exiting,
        // while every other permission check passes so the manager can be removed afterwards.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("exit")
            }
        })
        try {
            // The exception thrown from checkExit ends the click early and is expected.
            activity.click(R.id.exitButton)
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        // Exit must pass status 0, leave lock-task mode and finish the activity.
        assertEquals(0, exitStatus)
        val activityManager = activity.getSystemService(ActivityManager::class.java)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
        assertTrue(activity.isFinishing)
    }
}
