/*
 * A switch settings entry that adds text for its disabled state and passes its checked-change
 * listener to the base as the click listener.
 */
package com.evdefen.mangodisplay.Models

class SwitchSettingsItem(
    mSettingsItemType: SettingsItemType,
    mText: String,
    val mDisableText: String,
    val onCheckedChangedListener: OnCheckedChangedListener
) : SettingsItem(mSettingsItemType, mText, onCheckedChangedListener) {
    interface OnCheckedChangedListener: OnItemClickedListener {
        fun onCheckedChanged(isChecked: Boolean)
    }
}
