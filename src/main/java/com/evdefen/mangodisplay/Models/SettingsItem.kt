/*
 * A base settings list entry that holds a type, label text and a click listener.
 */
package com.evdefen.mangodisplay.Models

open class SettingsItem(
    val mSettingsItemType: SettingsItemType,
    val mText: String,
    val onClickListener: OnItemClickedListener)
    {
    interface OnItemClickedListener{
        fun onItemClicked(position: Int)
    }
}
