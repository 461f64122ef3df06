/*
 * Shows a launch countdown on a progress bar and, when it finishes, notifies the host activity
 * through OnProgressCompleteListener. A right-hand settings drawer pauses the countdown while it
 * is open and restarts it when it closes. The drawer reads and writes the app.settings values:
 * kiosk, auto-restart, daily restart time and cache key, and it can also clear cookies and the
 * cache directory. Clicks are routed by view id in onClick and by row position in onItemClicked.
 * The progress and durationSeconds fields carry the remaining countdown across a pause, so
 * startProgressAnimation runs only after the view exists and builds a new animator from them on
 * each start.
 */
package com.evdefen.mangodisplay.Fragments

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.InputRangeFilter
import app.settings.getCacheKey
import app.settings.getHour
import app.settings.getMillisUntilRestart
import app.settings.getMinutes
import app.settings.getTimeString
import app.settings.isAutoRestartMode
import app.settings.isCacheEnabled
import app.settings.isKioskMode
import app.settings.isRestartTimeSet
import app.settings.setAutoRestartMode
import app.settings.setCacheEnabled
import app.settings.setCacheKey
import app.settings.setContentCached
import app.settings.setHour
import app.settings.setKioskMode
import app.settings.setMinutes
import app.settings.setRestartTime
import com.evdefen.mangodisplay.Activities.BaseActivity
import com.evdefen.mangodisplay.Models.SettingsItem
import com.evdefen.mangodisplay.Models.SettingsItemType
import com.evdefen.mangodisplay.Models.SwitchSettingsItem
import com.evdefen.mangodisplay.R
import common.base.app.adapters.SettingsAdapter
import java.io.File
import java.util.Calendar

/**
 * Acts as the switch listener for the autostart row that buildSettingsItems creates and as the
 * click listener for every drawer button registered in onViewCreated.
 */
class LaunchFragment : BaseFragment(), SwitchSettingsItem.OnCheckedChangedListener, View.OnClickListener {
    enum class LaunchOption {
        ClearSignCode,
        EnableAutoBoot
    }

    companion object {
        val tag = "LaunchFragment"
        val signStatusKey = "SIGN_STATUS"
        /**
         * Stores signStatus in the arguments bundle under signStatusKey; callers that pass nothing
         * store an empty string.
         */
        fun newInstance(signStatus: String = ""): LaunchFragment {
            val fragment = LaunchFragment()
            val bundle = Bundle()
            bundle.putString(signStatusKey, signStatus)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Holds the most recently started countdown set; pauseAnimation and onDestroyView act on it,
     * and each startProgressAnimation replaces it.
     */
    private var animatorSet: AnimatorSet? = null

    /**
     * Null when the host context does not implement the interface, in which case the end of the
     * countdown reports to nobody.
     */
    private var listener: OnProgressCompleteListener? = null
    /**
     * Stays false until the first startProgressAnimation, so only that first run gets the
     * two-second start delay.
     */
    private var animationStarted: Boolean = false
    /**
     * Starts collapsed and is flipped only by toggleCachePanel.
     */
    private var panelExpanded = false

    /**
     * Called by the autostart settings row; unchecking goes through disableKioskMode, which also
     * clears autoStartSwitch.
     */
    override fun onCheckedChanged(isChecked: Boolean) {
        if(isChecked) {
            enableKioskMode()
            Toast.makeText(context,"Kiosk mode enabled, disable to prevent auto starting.",Toast.LENGTH_SHORT).show()
        } else {
            disableKioskMode()
        }
    }

    interface OnProgressCompleteListener {
        fun onProgressComplete()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnProgressCompleteListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //screen always-on when LaunchFragment displays
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_launch, container, false)
        val calendar = Calendar.getInstance()
        // Writes the current hour and minute to standard output only; nothing else uses this
        // calendar.
        print(">>Date ${calendar.get(Calendar.HOUR_OF_DAY)} ${calendar.get(Calendar.MINUTE)}")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The drawer starts closed, and it is locked closed further down so it cannot be swiped
        // open; only toggleDrawer or the second settings row opens it.
        requireView().findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
        requireView().findViewById<RecyclerView>(R.id.settingsRecyclerView).setHasFixedSize(true)
        // This layout manager refuses vertical scrolling, so the short settings list is laid out
        // in full and never scrolls.
        val layoutManager: LinearLayoutManager = object : LinearLayoutManager(this.context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        layoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.settingsRecyclerView).layoutManager = layoutManager
        startProgressAnimation() // Requires Layout, must be run after we have View created/layout
        val adapter = SettingsAdapter(buildSettingsItems(), this.context)
        requireView().findViewById<RecyclerView>(R.id.settingsRecyclerView).adapter = adapter

        val kioskSwitch = requireView().findViewById<Switch>(R.id.kioskSwitch)
        kioskSwitch.isChecked = isKioskMode(this.activity!!)
        val autoRestartSwitch = requireView().findViewById<Switch>(R.id.autoRestartSwitch)
        autoRestartSwitch.isChecked = isAutoRestartMode(this.activity!!)
        // Does the same work as onCheckedChanged and also sets autoStartSwitch to the new state,
        // which keeps the two switches in step.
        kioskSwitch.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                enableKioskMode()
                Toast.makeText(context,"Kiosk mode enabled, disable to prevent auto starting.",Toast.LENGTH_SHORT).show()
            } else {
                disableKioskMode()
            }
            requireView().findViewById<Switch>(R.id.autoStartSwitch).isChecked = isChecked
        }
        // Only the stored flag changes here; the toast tells the user the app must be restarted
        // for it to take effect.
        autoRestartSwitch.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                setAutoRestartMode(context!!, true)
                Toast.makeText(context,"AutoRestart Enabled, you must restart the application .",Toast.LENGTH_SHORT).show()
            } else {
                setAutoRestartMode(context!!, false)
            }

        }
        requireView().findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        requireView().findViewById<View>(R.id.clearSignCodeButton).setOnClickListener(this)
        requireView().findViewById<View>(R.id.clearLocalCacheButton).setOnClickListener(this)
        requireView().findViewById<View>(R.id.setCacheButton).setOnClickListener(this)
        requireView().findViewById<View>(R.id.exitButton).setOnClickListener(this)
        requireView().findViewById<View>(R.id.cachePanelButton).setOnClickListener(this)
        requireView().findViewById<View>(R.id.saveCacheButton).setOnClickListener(this)
        requireView().findViewById<View>(R.id.goBackButton).setOnClickListener(this)
        // Restart set up AutoRestart Event Handler
        requireView().findViewById<View>(R.id.restartSwitch).setOnClickListener(this)


        requireView().findViewById<View>(R.id.setUserCredentialsButton).setOnClickListener(this)
        requireView().findViewById<View>(R.id.setProxyButton).setOnClickListener(this)

        val activity = this.activity!!

        // When no restart time is flagged and the stored time is exactly 2:00, it becomes 5:00 and
        // is flagged as set; any other stored time leaves the flag off, and restart stays
        // disabled.
        if(!isRestartTimeSet(activity)) {
            val hour = getHour(activity)
            val minutes = getMinutes(activity)

            if(hour == 2 && minutes == 0) {
                setHour(activity, 5) // 5am
                setMinutes(activity, 0)
                setRestartTime(activity,true)

            }

        }

        // The switch is checked before its listener is attached below, so restoring the state here
        // does not open the time picker.
        if(isRestartTimeSet(activity)) {
            requireView().findViewById<Switch>(R.id.restartSwitch).isChecked = true
            requireView().findViewById<TextView>(R.id.restartTimeText).text = "Daily restart scheduled at ${getTimeString(activity)}"
        } else {
            requireView().findViewById<TextView>(R.id.restartTimeText).visibility = View.GONE
        }
        // Checking the switch opens the picker. Cancelling the picker unchecks the switch again,
        // which runs the else branch to store the disabled flag and hide the time text.
        requireView().findViewById<Switch>(R.id.restartSwitch).setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                showRestartTimePicker()

            } else {

                Toast.makeText(this.activity,"Restart Disabled", Toast.LENGTH_LONG).show()

                setRestartTime(this.activity!!, false)
                requireView().findViewById<TextView>(R.id.restartTimeText).visibility = View.GONE
            }

        }
        // The key field is prefilled only when caching is enabled; otherwise it keeps the layout's
        // content.
        if(isCacheEnabled(activity)) {
            val cacheKey = getCacheKey(activity)
            requireView().findViewById<EditText>(R.id.cacheKeyEditText).setText("${cacheKey}")
        }
        // Typed text goes through InputRangeFilter with bounds "1" and "10000"; saveCacheSettings
        // still parses it and ignores text that is not an integer.
        requireView().findViewById<EditText>(R.id.cacheKeyEditText).filters = arrayOf<InputFilter>(InputRangeFilter("1", "10000"))
    }

    override fun onDestroyView() {
        // Stops the countdown with its view; the listeners go first so a cancel does not report
        // completion.
        animatorSet?.removeAllListeners()
        animatorSet?.cancel()
        super.onDestroyView()
    }

    /**
     * Re-reads the stored kiosk flag into the switch, because the autostart row can change it
     * while the drawer is closed; requireView throws if the view is gone.
     */
    fun updateKioskSwitch() {
        val kioskSwitch = requireView().findViewById<Switch>(R.id.kioskSwitch)
        kioskSwitch.isChecked = isKioskMode(activity!!)
    }

    /**
     * A value of -1 means not yet read from the layout. After a pause, these fields hold the
     * remaining progress and seconds.
     */
    private var progress = -1
    private var durationSeconds = -1
    fun startProgressAnimation() {
        // On the first run, if the bar max is 1000 and the timer text is "10", the bar animates
        // from 1000 to 0 over 10000 ms.
        if(progress < 0) {
            progress = requireView().findViewById<android.widget.ProgressBar>(R.id.progressBar).max
        }
        if(durationSeconds < 0) {
            // Falls back to 10 seconds when the timer text is not an integer.
            durationSeconds = requireView().findViewById<android.widget.TextView>(R.id.timerText).text.toString().toIntOrNull() ?: 10
        }

        val animator = ObjectAnimator.ofInt(requireView().findViewById<android.widget.ProgressBar>(R.id.progressBar), "progress", progress, 0)
        animator.duration = durationSeconds * 1000L // Convert seconds to milliseconds
        animator.interpolator = LinearInterpolator() // Constant speed
        // The shown seconds are the progress divided by 100, so they match only when the bar max
        // is 100 times the timer seconds. For example, progress 550 shows 5.
        animator.addUpdateListener { animation ->
            val currentProgress = animation.animatedValue as Int
            val timerTextView = view?.findViewById<TextView>(R.id.timerText)
            if (timerTextView != null) {
                val currentSeconds = timerTextView.text.toString().toInt()
                val newSeconds = currentProgress / 100
                // The text is rewritten only when the whole second changes, not on every animation
                // frame.
                if (newSeconds != currentSeconds) {
                    timerTextView.text = newSeconds.toString()
                }
            }
        }

        if (!animationStarted) {
            animator.startDelay = 2000 // Start with a delay the first time
        }

        // The end listener reports completion to the host. On Android, a cancel also calls
        // onAnimationEnd, which is why onDestroyView removes the listeners before cancelling.
        animatorSet = AnimatorSet().apply {
            play(animator)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    listener?.onProgressComplete()
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        animationStarted = true
        animatorSet?.start()
    }

    /**
     * Captures the bar progress and timer text, then pauses. closeDrawer later starts a fresh
     * animator from those values without a delay, rather than resuming this set. Paused at 430
     * with "4" shown, the countdown restarts from 430 to 0 over 4000 ms.
     */
    private fun pauseAnimation() {
        saveProgressState()
        animatorSet?.pause()
    }
    /**
     * Restarts the countdown before closing the drawer, so every close path resumes it.
     */
    private fun closeDrawer() {
        startProgressAnimation()
        requireView().findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
    }

    /**
     * Opens the drawer locked open so it cannot be swiped shut, then refreshes the kiosk switch
     * and moves focus to it so key navigation starts inside the drawer. The countdown pauses while
     * the drawer is open.
     */
    fun toggleDrawer() {
        val drawer = requireView().findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)
        if (drawer.isDrawerOpen(Gravity.END)) {
            closeDrawer()
        } else {
            drawer.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_OPEN)
            drawer.openDrawer(Gravity.END)
            updateKioskSwitch()
            requireView().findViewById<Switch>(R.id.kioskSwitch).requestFocus()
            pauseAnimation()
        }

    }

    /**
     * Skips any view that is missing. Timer text that is not an integer stores 0; since 0 is not
     * below zero, the next start keeps it, and a zero-length animation ends at once and reports
     * completion.
     */
    private fun saveProgressState() {
        // Store current progress and remaining time
        val progressBar = view?.findViewById<android.widget.ProgressBar>(R.id.progressBar)
        if (progressBar != null) {
            progress = progressBar.progress
        }
        val timerTextView = view?.findViewById<android.widget.TextView>(R.id.timerText)
        if (timerTextView != null) {
            durationSeconds = timerTextView.text.toString().toIntOrNull() ?: 0
        }
    }
    private var stringList = ArrayList<String>()

    /**
     * Empty or non-integer text returns before anything is saved, and the panel stays open.
     * Otherwise the key is stored, caching is enabled and the panel collapses.
     */
    private fun saveCacheSettings() {
        val activity = this.activity!!
        val key  = requireView().findViewById<EditText>(R.id.cacheKeyEditText).text.toString().toIntOrNull() ?: return
        setCacheKey(activity, key)
        setCacheEnabled(activity, true)
        toggleCachePanel()
    }
    /**
     * Shown under the same tag string as StandardDialogFragment.
     */
    private fun showUserCredentialsDialog() {
        val dialog = SignInDialogFragment()
        dialog.show(parentFragmentManager, StandardDialogFragment.getTag())
    }

    private fun showProxyDialog() {
        val dialog = ProxyDialogFragment()
        dialog.show(parentFragmentManager, StandardDialogFragment.getTag())
    }

    /**
     * Both fields are reset to 5:00 each time the picker opens, so the picker always starts at
     * 5:00 rather than at the stored time.
     */
    private var hour = 0
    private var minute = 0
    private fun showRestartTimePicker() {
        val calendar = Calendar.getInstance()
        hour = 5
        minute = 0

        // The final false gives 12-hour display. On confirm, the callback stores the flag, hour
        // and minute, shows the scheduled time, and then calls getMillisUntilRestart with the
        // application context.
        val timePickerDialog = TimePickerDialog(
            activity,
            android.R.style.Theme_Holo_Dialog,
            { _, hourOfDay, minutePicked ->
                // Start the restart timer
                setRestartTime(activity!!, true)
                setHour(activity!!, hourOfDay)
                setMinutes(activity!!, minutePicked)
                requireView().findViewById<TextView>(R.id.restartTimeText).apply {
                    visibility = View.VISIBLE
                    text = "Daily restart scheduled at ${getTimeString(activity!!)}"
                }
                val context = this.context!!

                getMillisUntilRestart(context.applicationContext, false)
            },
            hour,
            minute,
            false
        )

        // When the centre key is released while neither dialog button has focus, focus moves to
        // the positive button. Returning false still lets the dialog handle the key normally.
        timePickerDialog.setOnKeyListener { dialog, keyCode, event ->

            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.action == KeyEvent.ACTION_UP) {

                val negativeButton = timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                val positiveButton = timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                if (!negativeButton.isFocused && !positiveButton.isFocused) {
                    positiveButton.isFocusable = true
                    positiveButton.isFocusableInTouchMode = true
                    positiveButton.requestFocus()
                }

            }
            false
        }

        // A cancel, such as the back key, unchecks the restart switch, and that switch's listener
        // then stores restart as disabled.
        timePickerDialog.setOnCancelListener { _ ->
            requireView().findViewById<Switch>(R.id.restartSwitch).isChecked = false
        }

        try {
            timePickerDialog.show()
        } catch (e : Exception) {
        }

    }

    /**
     * Removes all WebView cookies and flushes the cookie store to disk, deletes the cache
     * directory, and marks content as not cached.
     */
    private fun clearLocalCache() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        clearCacheDirectory(activity!!)
        setContentCached(context!!, false)
        Toast.makeText(activity,"Local Cache Cleared", Toast.LENGTH_LONG).show()
    }


    /**
     * The cast throws if the host is not a BaseActivity. Kiosk mode is stopped before the activity
     * finishes, and System.exit then ends the whole process.
     */
    private fun exitApp(activity: FragmentActivity?) {
        (this.activity as BaseActivity).stopKioskMode()
        activity!!.finish()

        System.exit(0)
    }

    /**
     * Focus follows the panel: it moves to the key field on open and back to setCacheButton on
     * close, so focus never stays on a hidden view.
     */
    private fun toggleCachePanel() {
        panelExpanded = !panelExpanded

        if (panelExpanded) {
            requireView().findViewById<LinearLayout>(R.id.cachePanel).visibility= View.VISIBLE
            requireView().findViewById<EditText>(R.id.cacheKeyEditText).requestFocus()

        } else {
            requireView().findViewById<LinearLayout>(R.id.cachePanel).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.setCacheButton).requestFocus()
        }
    }




    //MARK: Helper methods
    private fun buildSettingsItems(): ArrayList<SettingsItem> {
        // Row order fixes the positions in onItemClicked: 0 is the autostart switch row and 1 is
        // the more-options row.
        val array = ArrayList<SettingsItem>()
        array.add(SwitchSettingsItem(SettingsItemType.Switch, getString(R.string.fragment_launch_autostart_enable), getString(R.string.fragment_launch_autostart_disable), this))
        // Options Section
        array.add(SettingsItem(mSettingsItemType = SettingsItemType.Base, mText = getString(R.string.fragment_show_more_options),  this))
        return array
    }

    /** Show Clear Sign code confirmation dialog */
    fun showClearSignCodeDialog() {
        val message = getString(R.string.fragment_launch_dialog_message)
        val positive = getString(R.string.fragment_launch_dialog_positive_text)
        val negative = getString(R.string.fragment_launch_dialog_negative_text)

        val dialog = StandardDialogFragment.newInstance(message = message, positiveButtonText = positive, negativeButtonText = negative)
        dialog.show(parentFragmentManager, StandardDialogFragment.getTag())
    }

    /**
     * cachePanelButton and restartSwitch are registered but have no branch here, so their clicks
     * fall to the empty else.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.clearSignCodeButton -> showClearSignCodeDialog()
            R.id.clearLocalCacheButton -> clearLocalCache()
            R.id.setCacheButton -> toggleCachePanel()
            R.id.exitButton -> exitApp(activity)
            R.id.saveCacheButton -> saveCacheSettings()
            R.id.goBackButton -> closeDrawer()
            R.id.setUserCredentialsButton -> showUserCredentialsDialog()
            R.id.setProxyButton -> showProxyDialog()
            else -> {}
        }
    }

    /**
     * Position 0 flips autoStartSwitch, and position 1 opens or closes the drawer; any other
     * position is ignored.
     */
    override fun onItemClicked(position: Int) {
        when(position) {

            0 -> {
                val autoStartSwitch = requireView().findViewById<Switch>(R.id.autoStartSwitch)
                autoStartSwitch.isChecked = !autoStartSwitch.isChecked
            }
            1 -> {
                val drawer = requireView().findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)
                if (drawer.isDrawerOpen(Gravity.END)) {
                    closeDrawer()
                } else {
                    drawer.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_OPEN)
                    drawer.openDrawer(Gravity.END)
                    updateKioskSwitch()
                    requireView().findViewById<Switch>(R.id.kioskSwitch).requestFocus()
                    // Same open and close paths as toggleDrawer.
                    pauseAnimation()
                }
            }
        }
    }

    /**
     * Deletes the directory under filesDir. The boolean result is ignored, and any exception is
     * swallowed.
     */
    fun clearCacheDirectory(context: Context) {
        try {
            val cacheDirectory = File(context.filesDir, "evdefen_cache_dir")
            deleteRecursively(cacheDirectory)
        }
        catch(e: Exception) { }
    }

    /**
     * Deletes depth first and stops at the first failure, returning false and leaving the
     * remaining entries. A null or missing file gives false. If list() returns null, the loop
     * throws, and the catch in clearCacheDirectory absorbs it. For a directory holding a.txt and
     * sub/b.txt, it deletes a.txt, b.txt, sub and then the directory, and returns true.
     */
    fun deleteRecursively(file: File?): Boolean {
        if (file != null && file.isDirectory) {
            val files = file.list()
            for (name in files) {
                val subfile = File(file, name)
                if (!deleteRecursively(subfile)) return false
            }
            return file.delete()
        } else {
            return file != null && file.isFile && file.delete()
        }
    }

    /**
     * The !! throws when the fragment is detached. autoStartSwitch is unchecked only while the
     * view exists.
     */
    fun disableKioskMode() {
        val context = this.context?.applicationContext!!
        setKioskMode(context,false)
        val autoStartSwitch = view?.findViewById<Switch>(R.id.autoStartSwitch)
        autoStartSwitch?.isChecked = false
    }

    /**
     * Does not touch autoStartSwitch; the kiosk switch listener sets that switch itself.
     */
    fun enableKioskMode() {
        val context = this.context?.applicationContext!!
        setKioskMode(context,true)
    }
}
