/*
 * Shows a dialog for editing a proxy host and port, prefilled with the values returned by
 * app.settings. When the positive button is pressed, both values are saved back through
 * app.settings and then applied process-wide. A non-empty host sets the standard Java HTTP and
 * HTTPS proxy system properties. An empty host removes all four properties instead.
 */
package com.evdefen.mangodisplay.Fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.evdefen.mangodisplay.R

class ProxyDialogFragment : DialogFragment() {

    /**
     * Overrides to allow a dialog to be created.
     *
     * @param savedInstanceState the saved instance state, or null
     * @return The created dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = this.activity
        var alertDialog: Dialog? = null
        // With no attached activity, no dialog is built, alertDialog stays null and the return
        // line throws.
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.proxy_signin, null)

            val etProxyName = view.findViewById<EditText>(R.id.f_proxyname)
            etProxyName.setText(app.settings.getProxyName(activity.applicationContext))
            val etProxyPort = view.findViewById<EditText>(R.id.f_proxyport)
            etProxyPort.setText(app.settings.getProxyPort(activity.applicationContext))
            builder.setView(view).setPositiveButton(R.string.signin)
            { _, _ ->
                val sProxyName = view.findViewById<EditText>(R.id.f_proxyname).text.toString()
                // The fields are read again at click time, so the saved and applied values are
                // whatever the user typed, not the prefilled ones.
                val sProxyPort = view.findViewById<EditText>(R.id.f_proxyport).text.toString()
                app.settings.setProxyName(activity.applicationContext, sProxyName)
                app.settings.setProxyPort(activity.applicationContext, sProxyPort)
                // Only the host decides the branch: a blank host clears the proxy whatever the
                // port holds, and a non-empty host is applied even with an empty port.
                if(sProxyName.isNotEmpty()) {
                    setSystemProxy(sProxyName, sProxyPort)
                } else {
                    clearSystemProxy()
                }
            }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            alertDialog = builder.create()
        }
        // Throws IllegalStateException when no activity was attached.
        return alertDialog ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The same host and port go to both HTTP and HTTPS. Because these are JVM system properties,
     * they affect every later connection in the process that reads them.
     */
    private fun setSystemProxy(sProxyName: String, sProxyPort: String) {
        System.setProperty("http.proxyHost", sProxyName)
        System.setProperty("http.proxyPort", sProxyPort)
        System.setProperty("https.proxyHost", sProxyName)
        System.setProperty("https.proxyPort", sProxyPort)
    }

    /**
     * Removes host and port for both schemes, so none of the four keys set above remains.
     */
    private fun clearSystemProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }
}
