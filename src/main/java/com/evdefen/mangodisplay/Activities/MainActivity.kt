/*
 * Hosts the launch fragment in the content root under its tag and answers dialog buttons: a
 * positive answer of any type clears the display id, and a negative one does nothing.
 */
package com.evdefen.mangodisplay.Activities

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.settings.setDisplayId
import com.evdefen.mangodisplay.Fragments.LaunchFragment
import com.evdefen.mangodisplay.Fragments.StandardDialogFragment

/**
 * The launcher activity: shows the launch screen and answers its clear sign code confirmation.
 */
class MainActivity : BaseActivity(), StandardDialogFragment.StandardDialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a first start, because after recreation the fragment manager brings the fragment
        // back itself, and replacing it again would throw that one away and restart it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, LaunchFragment.newInstance(), LaunchFragment.tag)
                .commit()
        }
    }

    // The sign code is the stored display id.
    override fun onPositiveClicked(fragment: DialogFragment, type: Int) {
        setDisplayId(this, null)
    }

    override fun onNegativeClicked(fragment: DialogFragment, type: Int) {
    }
}
