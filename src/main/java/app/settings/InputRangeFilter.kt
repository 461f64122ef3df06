/*
 * Keeps a field either empty or holding a whole number within a range, by building the text each
 * edit would leave and undoing any edit whose text fails.
 */
package app.settings

import android.text.InputFilter
import android.text.Spanned

/**
 * Refuses an edit whose resulting number falls outside min..max. An emptied field is allowed, so a
 * value can be typed anew.
 */
class InputRangeFilter(min: String, max: String) : InputFilter {
    private val range = min.toInt()..max.toInt()

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // With min "1" and max "100", typing "0" after "10" gives "100" and is kept; another "0"
        // would give "1000" and is refused, as is any text toIntOrNull cannot read.
        val result = dest.substring(0, dstart) + source.substring(start, end) + dest.substring(dend)
        // null keeps the edit; the replaced part of dest puts back what was there.
        return if (result.isEmpty() || result.toIntOrNull() in range) null else dest.subSequence(dstart, dend)
    }
}
