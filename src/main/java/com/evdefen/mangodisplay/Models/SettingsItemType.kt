/*
 * Kinds of settings rows; each ordinal doubles as the adapter's view type.
 */
package com.evdefen.mangodisplay.Models

enum class SettingsItemType {
    Base,
    Switch
}
