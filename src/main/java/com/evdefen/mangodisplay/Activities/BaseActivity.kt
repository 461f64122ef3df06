/*
 * A shared AppCompatActivity base that lets subclasses end the task's kiosk lock.
 */
package com.evdefen.mangodisplay.Activities

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    /**
     * Ends lock-task (kiosk) mode for this activity's task.
     */
    fun stopKioskMode() {
        stopLockTask()
    }
}
