package app.lorlavo.vpn.free.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.lorlavo.vpn.free.screens.LocationsFragment
import app.lorlavo.vpn.free.screens.MainFragment
import app.lorlavo.vpn.free.screens.SettingsFragment

/**
 * A view pager adapter
 *
 * @param fragmentManager to use
 */
class TabsPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    /**
     * Gets the fragment based on position
     *
     * @param position to use
     * @return fragment to show
     */
    override fun getItem(position: Int): Fragment =
        if (position == 0) LocationsFragment.newInstance() else if (position == 1) MainFragment.newInstance() else SettingsFragment.newInstance()

    /**
     * Total amount of pages
     *
     * @return amount of fragments maintained
     */
    override fun getCount(): Int {
        // Must match the branches in getItem: 0 and 1 map to their own fragments, and every other
        // position maps to SettingsFragment.
        return 3
    }
}
