/*
 * Builds an alert dialog from the sign-in layout with both fields filled from the stored user name
 * and password, so it edits the saved values rather than starting blank; only the positive button
 * writes the fields back, and the negative one cancels and stores nothing.
 */
package com.evdefen.mangodisplay.Fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.evdefen.mangodisplay.R

/**
 * Edits the saved user name and password.
 */
class SignInDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        // No parent is given because the dialog, not a view group, takes this view.
        val view = activity.layoutInflater.inflate(R.layout.signin, null)
        val etUserName = view.findViewById<EditText>(R.id.f_username)
        etUserName.setText(app.settings.getUserName(activity.applicationContext))
        val etPassword = view.findViewById<EditText>(R.id.f_password)
        etPassword.setText(app.settings.getPassword(activity.applicationContext))
        // Both values are stored exactly as typed, so emptied fields store empty strings.
        return AlertDialog.Builder(activity).setView(view)
            .setPositiveButton(R.string.signin) { _, _ ->
                app.settings.setUserName(activity.applicationContext, etUserName.text.toString())
                app.settings.setPassword(activity.applicationContext, etPassword.text.toString())
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .create()
    }
}
