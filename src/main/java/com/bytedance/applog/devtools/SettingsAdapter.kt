/*
 * RecyclerView adapter over a fixed list of SettingItem rows, using one layout that holds a label,
 * a switch and a drop menu. Binding hides both controls, then reveals the switch for a
 * BooleanSetting or the menu for a SelectionItem and wires that control to the item. Any other
 * SettingItem shows only its label.
 */
package com.bytedance.applog.devtools

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.ui.component.DropMenu

class SettingsAdapter(private val items: List<SettingItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class SettingItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val switchView: Switch = itemView.findViewById(R.id.switch_btn)
        val menuView: DropMenu = itemView.findViewById(R.id.menu)
        val labelView: TextView = itemView.findViewById(R.id.label)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.applog_devtools_settings_item, parent, false)
        return SettingItemViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates SettingItemViewHolder.
        holder as SettingItemViewHolder
        val item = items[position]
        holder.labelView.text = item.label
        holder.switchView.visibility = View.GONE
        // Both controls are hidden first, so a recycled row does not keep showing the control of
        // its previous item.
        holder.menuView.visibility = View.GONE
        when (item) {
            is BooleanSetting -> {
                holder.switchView.visibility = View.VISIBLE
                // A recycled row's old listener is dropped first, so setting isChecked does not
                // write into the setting the row showed before.
                holder.switchView.setOnCheckedChangeListener(null)
                holder.switchView.isChecked = item.isOn
                holder.switchView.setOnCheckedChangeListener { _, checked ->
                    item.setSwitchOn(checked)
                }
            }
            is SelectionItem -> {
                holder.menuView.visibility = View.VISIBLE
                // The shown text is the item's selectedValue at bind time.
                holder.menuView.textView.text = item.selectedValue
                holder.menuView.setItems(item.options)
                holder.menuView.setOnSelectListener {
                    item.onSelect(it)
                }
            }
        }
    }


}
