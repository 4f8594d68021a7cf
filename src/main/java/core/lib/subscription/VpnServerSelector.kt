/*
 * Picks the lowest-latency VpnServer of a region by folding pickFaster over its instances; null
 * only when there are none.
 */
package core.lib.subscription

object VpnServerSelector {
    fun selectBest(region: Region): VpnServer? {
        var best: VpnServer? = null
        for (instance in region.instances) {
            best = pickFaster(instance, best)
        }
        return best
    }

    private fun pickFaster(candidate: VpnServer, currentBest: VpnServer?): VpnServer? {
        return if (currentBest != null) {
            val rttCandidate = candidate.avgRtt
            val rttBest = currentBest.avgRtt
            // A non-positive avgRtt never replaces a best, and ties go to the later instance, e.g.
            // rtts 0,120,80,80 end on the last 80.
            if (rttCandidate <= 0L || (rttCandidate > rttBest && rttBest > 0L)) currentBest else candidate
        } else {
            candidate
        }
    }
}
