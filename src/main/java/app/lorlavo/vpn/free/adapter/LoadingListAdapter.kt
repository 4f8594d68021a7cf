/*
 * Shows ten identical placeholder rows inflated from locations_list_loading. It needs no data
 * source, so it has no state and never changes its count.
 */
package app.lorlavo.vpn.free.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.lorlavo.vpn.free.R

class LoadingListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        LoadingHolder(LayoutInflater.from(parent.context).inflate(R.layout.locations_list_loading, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Placeholder rows have nothing to bind
    }

    // Fixed number of placeholder rows
    override fun getItemCount() = 10

    /**
     * A bare holder is enough here, because binding never touches the row's views.
     */
    inner class LoadingHolder(view: View) : RecyclerView.ViewHolder(view)
}
