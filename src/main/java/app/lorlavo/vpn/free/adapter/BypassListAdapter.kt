/*
 * Renders AppInfo entries as rows showing an icon, a name and a switch, by filling in the
 * row-creation and row-binding hooks of HeaderListAdapter. createContentViewHolder inflates
 * bypass_list_apps and caches its views in an AppListHolder, and bindItem copies one AppInfo into
 * those views. The switch only shows isSelected, because no listener is attached in this adapter.
 */
package app.lorlavo.vpn.free.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.pojo.AppInfo

class BypassListAdapter(private val mContext: Context) : HeaderListAdapter<AppInfo>() {
    @SuppressLint("SetTextI18n")
    override fun bindItem(holder: RecyclerView.ViewHolder?, position: Int, data: AppInfo) {
        // The cast holds only while createContentViewHolder is the sole source of the holders
        // passed here. Any other holder type throws ClassCastException.
        val viewHolder = holder as AppListHolder
        viewHolder.appName.text = data.appName
        viewHolder.appIcon.setImageDrawable(data.icon)
        // The checked state is set on every bind because recycled rows would otherwise keep the
        // previous item's state.
        viewHolder.itemSwitch.isChecked = data.isSelected
    }

    /**
     * attachToRoot is false so that RecyclerView, not the inflater, adds the row to the parent.
     */
    override fun createContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        AppListHolder(LayoutInflater.from(parent.context).inflate(R.layout.bypass_list_apps, parent, false))

    /**
     * Each view is looked up once per holder instead of on every bind.
     */
    inner class AppListHolder(itemView: View) : HeaderViewHolder(itemView) {
        val itemSwitch: SwitchCompat = itemView.findViewById(R.id.item_switch)
        private val rootView: RelativeLayout = itemView.findViewById(R.id.root)
        val appName: TextView = itemView.findViewById(R.id.item_app_name)
        val appIcon: ImageView = itemView.findViewById(R.id.item_app_icon)
    }
}
