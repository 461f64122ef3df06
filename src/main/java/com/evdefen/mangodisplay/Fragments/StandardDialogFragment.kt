package com.evdefen.mangodisplay.Fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A dialog with an optional title, message and up to two buttons; button clicks
 * and cancellation are reported to the attached listener together with the dialog type.
 */
class StandardDialogFragment : DialogFragment() {

    /**
     * Type is the value given to newInstance, or -1 if the argument is missing.
     */
    interface StandardDialogListener {
        fun onPositiveClicked(fragment: DialogFragment, type: Int)
        fun onNegativeClicked(fragment: DialogFragment, type: Int)
    }

    /**
     * Stays null unless the hosting context implements the listener. In that case clicks and
     * cancellation are not reported.
     */
    private var listener: StandardDialogListener? = null


    private fun onPositiveClicked(fragment: StandardDialogFragment, dialog: DialogInterface,
                                  id: Int) {
        if (listener != null) {
            // Arguments are set only by newInstance. An instance created another way has null
            // arguments and throws here.
            listener?.onPositiveClicked(fragment, arguments!!.getInt("TYPE", -1))
        }
    }

    private fun onNegativeClicked(fragment: StandardDialogFragment, dialog: DialogInterface,
                                  id: Int) {
        if(listener != null) {
            listener?.onNegativeClicked(fragment, arguments!!.getInt("TYPE", -1))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // as? leaves the listener null instead of throwing when the context does not implement it.
        listener = context as? StandardDialogListener
    }

    companion object {
        private const val TITLE_KEY = "TITLE"
        private const val MESSAGE_KEY = "MESSAGE"
        private const val POSITIVE_BUTTON_KEY = "POSITIVE_BUTTON_TEXT"
        private const val NEGATIVE_BUTTON_KEY = "NEGATIVE_BUTTON_TEXT"

        private const val TAG = "StandardDialogFragment"

        /**
         * Creates the dialog with the supplied title, message, and button text.
         *
         * @param title The title of the dialog.
         * @param message the message text of the dialog.
         * @param positiveButtonText The positive button.
         * @param negativeButtonText The negative button text.
         * @param type The type of dialog being displayed, passed to listener.
         */
        fun newInstance(
            title: String = "",
            message: String = "",
            positiveButtonText: String = "",
            negativeButtonText: String = "",
            type: Int = -1
        ) : StandardDialogFragment {
            // The options are kept in the arguments bundle so they are restored when the fragment
            // is recreated.
            val fragment = StandardDialogFragment()
            val args = Bundle()
            args.putString(TITLE_KEY, title)
            args.putString(MESSAGE_KEY, message)
            args.putString(POSITIVE_BUTTON_KEY, positiveButtonText)
            args.putString(NEGATIVE_BUTTON_KEY, negativeButtonText)
            args.putInt("TYPE", type)
            fragment.arguments = args
            return fragment
        }

        /**
         * Returns one fixed tag shared by every instance.
         */
        fun getTag(): String {
            return TAG
        }
    }

    /**
     * Overrides to allow a dialog to be created.
     *
     * @param savedInstanceState  the saved instance state, or null
     * @return The created dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        // An empty string means the part is left out. With both button texts empty the dialog has
        // no buttons and can only be cancelled.
        if(arguments?.getString(TITLE_KEY, "")!!.isNotEmpty()) {
            builder.setTitle(arguments?.getString(TITLE_KEY))
        }

        if(arguments?.getString(MESSAGE_KEY, "")!!.isNotEmpty()) {
            builder.setMessage(arguments?.getString(MESSAGE_KEY))
        }

        if(arguments?.getString(POSITIVE_BUTTON_KEY, "")!!.isNotEmpty()) {
            builder.setPositiveButton(arguments?.getString(POSITIVE_BUTTON_KEY))
            { dialog, id ->  this.onPositiveClicked(this, dialog, id)}
        }

        if(arguments?.getString(NEGATIVE_BUTTON_KEY, "")!!.isNotEmpty()) {
            builder.setNegativeButton(arguments?.getString(NEGATIVE_BUTTON_KEY))
            { dialog, id ->  this.onNegativeClicked(this, dialog, id)}
        }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    /**
     * Cancelling is reported as a negative click with the same type, so the listener cannot tell
     * the two apart.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if(listener != null) {
            listener?.onNegativeClicked(this, arguments!!.getInt("TYPE", -1))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
