/*
 * Renders Regions items as RegionItemView rows through the hooks of HeaderListAdapter. The row
 * view is built in code rather than inflated from a layout. Binding is handed entirely to
 * RegionItemView.bind.
 */
package app.lorlavo.vpn.free.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.lorlavo.vpn.free.pojo.Regions
import app.lorlavo.vpn.free.widget.RegionItemView

class ServerListAdapter : HeaderListAdapter<Regions>() {
    @SuppressLint("SetTextI18n")
    override fun bindItem(holder: RecyclerView.ViewHolder?, position: Int, regions: Regions?) {
        val viewHolder = holder as VpnServiceListHolder
        val regionItemView = viewHolder.regionItemView
        // A null Regions throws NullPointerException here.
        regionItemView.bind(regions!!)
    }

    override fun createContentViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The holder's cast depends on the row view created here being a RegionItemView.
        val regionItemView = RegionItemView(parent.context)
        return VpnServiceListHolder(regionItemView)
    }

    internal inner class VpnServiceListHolder constructor(itemView: View) : HeaderViewHolder(itemView) {
        val regionItemView: RegionItemView = itemView as RegionItemView
    }
}
