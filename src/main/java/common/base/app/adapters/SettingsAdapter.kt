/*
 * Binds settings items to list rows: an item's type ordinal picks the view type and so the layout,
 * and each bind wires clicks back to the item's own listeners. A switch row reads the stored kiosk
 * mode on every bind, so it shows the saved value rather than whatever the reused view showed
 * before.
 */
package common.base.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.settings.isKioskMode
import com.evdefen.mangodisplay.Models.SettingsItem
import com.evdefen.mangodisplay.Models.SettingsItemType
import com.evdefen.mangodisplay.Models.SwitchSettingsItem
import com.evdefen.mangodisplay.R

/**
 * One row per item: a Base row shows its text, a Switch row holds the auto-start switch, which
 * starts from the stored kiosk mode. A click on any row reports its position.
 */
class SettingsAdapter(private val items: ArrayList<SettingsItem>, private val context: Context?) :
    RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].mSettingsItemType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every type but Switch, Base included, gets the plain item layout.
        val layout = if (viewType == SettingsItemType.Switch.ordinal) R.layout.settings_switch_item else R.layout.settings_item
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The position is captured at bind time; a holder reused for another row gets a new
        // listener on its next bind.
        holder.itemView.setOnClickListener { item.onClickListener.onItemClicked(position) }
        if (item is SwitchSettingsItem) {
            val switch = holder.itemView.findViewById<Switch>(R.id.autoStartSwitch)
            // Cleared first so that setting isChecked below does not call an earlier listener and
            // report a change the user never made.
            switch.setOnCheckedChangeListener(null)
            // A non-null context is needed whenever a switch row binds.
            switch.isChecked = isKioskMode(context!!)
            switch.text = if (switch.isChecked) item.mText else item.mDisableText
            switch.setOnCheckedChangeListener { _, isChecked ->
                switch.text = if (isChecked) item.mText else item.mDisableText
                item.onCheckedChangedListener.onCheckedChanged(isChecked)
            }
        } else {
            (holder.itemView as TextView).text = item.mText
        }
    }
}
