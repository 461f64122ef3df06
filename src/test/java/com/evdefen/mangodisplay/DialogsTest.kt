/*
 * Robolectric tests that drive the launch screen's dialogs through their buttons and then check
 * the stored settings and system properties. Each test opens a dialog by clicking the button that
 * shows it, edits fields or presses a dialog button, and idles the main looper so the dialog's
 * handlers have finished before anything is checked.
 */
package com.evdefen.mangodisplay

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import app.settings.getDisplayId
import app.settings.getPassword
import app.settings.getProxyName
import app.settings.getProxyPort
import app.settings.getUserName
import app.settings.isContentCached
import app.settings.setContentCached
import app.settings.setDisplayId
import com.evdefen.mangodisplay.Activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * Relies on the clicked button showing an AlertDialog, since getLatestAlertDialog returns
     * whichever alert was shown last.
     */
    private fun openDialog(activity: MainActivity, button: Int): AlertDialog {
        activity.click(button)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Clicks the real button view, so the dialog's own listener and dismissal run, then idles 100
     * ms.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle(100)
    }

    private fun AlertDialog.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun clearSignCodeAsksThenClearsTheDisplayIdOnlyOnPositive() {
        val activity = launch()
        setDisplayId(activity, "SIGN-42")
        setContentCached(activity, true)

        // The message confirms this is the clear sign code dialog; both the negative button and a
        // plain cancel must keep the id.
        val kept = openDialog(activity, R.id.clearSignCodeButton)
        assertEquals(activity.getString(R.string.fragment_launch_dialog_message), shadowOf(kept).message)
        kept.press(DialogInterface.BUTTON_NEGATIVE)
        openDialog(activity, R.id.clearSignCodeButton).cancel()
        idle(100)
        assertEquals("SIGN-42", getDisplayId(activity))

        // Only the positive button clears the id, which then reads back as an empty string, and
        // the cached-content flag is reset along with it.
        openDialog(activity, R.id.clearSignCodeButton).press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", getDisplayId(activity))
        assertFalse(isContentCached(activity))
    }

    @Test
    fun credentialsAreStoredOnSignInAndShownNextTime() {
        val activity = launch()
        val dialog = openDialog(activity, R.id.setUserCredentialsButton)
        // A fresh app has no stored user name, so the field starts empty.
        assertEquals("", dialog.field(R.id.f_username).text.toString())
        dialog.field(R.id.f_username).setText("operator")
        dialog.field(R.id.f_password).setText("s3cret")
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("operator", getUserName(activity))
        assertEquals("s3cret", getPassword(activity))

        val again = openDialog(activity, R.id.setUserCredentialsButton)
        assertEquals("operator", again.field(R.id.f_username).text.toString())
        assertEquals("s3cret", again.field(R.id.f_password).text.toString())
        // Edits followed by the negative button are dropped, and the stored name stays.
        again.field(R.id.f_username).setText("someone")
        again.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("operator", getUserName(activity))
    }

    @Test
    fun proxyIsStoredAndSetForTheProcessOrCleared() {
        val activity = launch()
        val dialog = openDialog(activity, R.id.setProxyButton)
        // A positive answer stores host and port and also sets them as the http and https proxy
        // properties for the whole JVM process.
        dialog.field(R.id.f_proxyname).setText("proxy.example")
        dialog.field(R.id.f_proxyport).setText("3128")
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("proxy.example", getProxyName(activity))
        assertEquals("3128", getProxyPort(activity))
        for (scheme in listOf("http", "https")) {
            assertEquals("proxy.example", System.getProperty("$scheme.proxyHost"))
            assertEquals("3128", System.getProperty("$scheme.proxyPort"))
        }

        val again = openDialog(activity, R.id.setProxyButton)
        assertEquals("proxy.example", again.field(R.id.f_proxyname).text.toString())
        // An emptied host clears the stored name and removes all four proxy properties.
        again.field(R.id.f_proxyname).setText("")
        again.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", getProxyName(activity))
        for (property in listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")) {
            assertNull(System.getProperty(property))
        }
    }
}
