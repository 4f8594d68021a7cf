/*
 * Shows the region list, with a header row for the automatic region above one row per region, or a
 * loading list in its place. Each onStart asks the shared presenter to fetch servers, and results
 * come in later through setRegions; resetAdapter swaps the loading list back in. A row click hands
 * the region to the presenter, and a header click asks for the fastest server. Views are bound in
 * onViewCreated, so the setters other than setBackgroundAlpha must not run before it.
 */
package app.lorlavo.vpn.free.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.activities.UpgradeActivity
import app.lorlavo.vpn.free.adapter.HeaderListAdapter
import app.lorlavo.vpn.free.adapter.LoadingListAdapter
import app.lorlavo.vpn.free.adapter.ServerListAdapter
import app.lorlavo.vpn.free.billing.VipManager
import app.lorlavo.vpn.free.main.presenter.MainPresenter
import app.lorlavo.vpn.free.main.presenter.PresenterProvider
import app.lorlavo.vpn.free.pojo.Regions
import app.lorlavo.vpn.free.utils.ScreenUtils
import app.lorlavo.vpn.free.widget.RoundedItemDecoration
import app.lorlavo.vpn.free.widget.ServerHeaderView
import core.lib.VpnState

import java.util.LinkedHashMap

class LocationsFragment : Fragment(), View.OnClickListener, HeaderListAdapter.ItemClickListener<Regions> {

    lateinit var adapter: ServerListAdapter
    private lateinit var headView: ServerHeaderView
    private lateinit var listView: RecyclerView
    private lateinit var bgView: ImageView


    /**
     * Looked up again from PresenterProvider in onSaveInstanceState, so later calls reach
     * whichever presenter the provider returns then.
     */
    private var connection: MainPresenter = PresenterProvider.getMainPresenter()

    private val layoutManager = LinearLayoutManager(context)

    companion object {
        fun newInstance():  LocationsFragment {
            val args = Bundle()
            val fragment = LocationsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return View.inflate(context, R.layout.main_fragment_locations, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.list_view)
        bgView = view.findViewById(R.id.bg_view)
        headView = ServerHeaderView(context)

        listView.addItemDecoration(RoundedItemDecoration(listView).apply { setRadius(ScreenUtils.dp2px(30f)) })
    }

    override fun onStart() {
        super.onStart()
        connection.fetchServers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        connection = PresenterProvider.getMainPresenter()
    }

    fun setRegions(autoRegion: Regions?, regions: LinkedHashMap<String, Regions>) {
        listView.layoutManager = layoutManager
        // Reuse path: taken only if a ServerListAdapter was built and resetAdapter has not put a
        // LoadingListAdapter in place since. After resetAdapter, the next call falls through and
        // builds a new adapter.
        if (::adapter.isInitialized && listView.adapter !is LoadingListAdapter) {
            headView.updateRegion(autoRegion)
            adapter.setItems(regions)
            return
        }
        // The new adapter gets the header and this fragment as click listener before it is
        // attached, so both row and header clicks arrive here.
        adapter = ServerListAdapter().also {
            it.setItems(regions)
        }
        headView.updateRegion(autoRegion)

        headView.setOnClickListener(this)

        adapter.setHeaderView(headView)
        listView.adapter = adapter
        adapter.setClickListener(this)
    }

    fun resetAdapter() {
        listView.layoutManager = layoutManager

        listView.adapter = LoadingListAdapter()
    }

    override fun onItemClick(position: Int, item: Regions?) {
        // A non-VIP user picking a VIP region is sent to UpgradeActivity and nothing is selected.
        // item must be non-null, because !! throws otherwise.
        if (!VipManager.isVip()) {
            if (item!!.isVipRegion) {
                startActivity(Intent(context, UpgradeActivity::class.java))
                return
            } else {
                // Clears the header's connected mark before passing the position and region on,
                // which is the reverse of the header click in onClick.
                headView.hideConnected()
                connection.onRegionSelected(position, item)
            }
        } else {
            headView.hideConnected()
            connection.onRegionSelected(position, item!!)
        }
    }


    override fun onClick(v: View?) {
        // Only the header is registered with this listener, in setRegions.
        if (v == headView) {
            headView.showConnected()
            connection.selectFastest()
        }
    }

    fun setHeaderConnected(connected: Boolean) {
        if (connected) {
            headView.showConnected()
        } else {
            headView.hideConnected()
        }
    }

    /**
     * Applies alpha only when it is at or below the cap, which is 0.6 while VpnState.isConnected
     * and 0.2 otherwise. Larger values are ignored and the old alpha stays. Example: connected
     * with 0.5 sets 0.5, while 0.8 changes nothing. Before onViewCreated the call does nothing.
     */
    fun setBackgroundAlpha(alpha: Float) {
        if (::bgView.isInitialized) {
            if (VpnState.isConnected) {
                if ( alpha <= 0.6f) {
                    bgView.alpha = alpha
                }
            } else {
                if (alpha <= 0.2f) {
                    bgView.alpha = alpha
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    fun resetHeader() {
        headView.updateRegion(null)
    }
}
