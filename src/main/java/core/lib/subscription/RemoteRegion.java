/*
 * Groups the VPN servers of one region and derives region-wide figures from their round-trip
 * times, loads and access flags. getConfServers picks one usable server and keeps its index in
 * lastIndex, so repeated calls choose the same position while the usable list is long enough.
 * getRegionSignal turns the best load and best RTT into a level from 0 to 4, and compareTo orders
 * regions by that level, highest first. The server list is created lazily, so getServers never
 * returns null.
 */
package core.lib.subscription;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lorlavo.comm.utils.Logger;
import core.lib.utils.CountryNames;
import core.lib.utils.FlagUtil;

import java.util.ArrayList;
import java.util.Random;

public class RemoteRegion implements Comparable {

    public int countryLevel;
    /**
     * A value of -1 means no server position has been chosen yet.
     */
    private int lastIndex = -1;
    private int regionSignal = 0;
    private String regionName = null;
    private String countryName = null;
    private String name = null;
    private boolean isSelected = false;
    private Drawable regionDrawable = null;
    private ArrayList<VpnServer> servers = null;

    public RemoteRegion(String regionName) {
        this.regionName = regionName;
        this.regionSignal = 4;
        this.isSelected = false;
        // getCountryName falls back to the region name when this lookup gives an empty string.
        this.countryName = CountryNames.getCountryName(regionName);
        lastIndex = -1;
    }

    @Override
    public String toString() {
        return "regionName:= " + regionName + " --- " +
                "countryName: = " + countryName + " --- " +
                "regionSignal: = " + regionSignal + " --- " +
                "isSelected: = " + isSelected;
    }

    /**
     * Servers at load 90 or above, and servers not marked accessible, are skipped. With three
     * usable servers and lastIndex -1, a random index from 0 to 2 is drawn and kept; if a later
     * call finds only two usable servers and lastIndex is 2, a new index is drawn. The index
     * counts positions in the filtered list, so it can point to a different server once the list
     * changes. The result holds at most one server, and it is empty when none is usable.
     */
    public ArrayList<VpnServer> getConfServers() {
        ArrayList<VpnServer> serverList = new ArrayList<>();
        for (VpnServer vpnServer : getServers()) {
            if (vpnServer.getLoad() >= 90) continue;
            if (vpnServer.isCanAccess()) serverList.add(vpnServer);
        }
        if (serverList.size() > 0) {
            if (lastIndex == -1 || lastIndex >= serverList.size())
                lastIndex = new Random().nextInt(serverList.size());
            try {
                VpnServer server = serverList.get(lastIndex);
                serverList.clear();
                serverList.add(server);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return serverList;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Buckets servers by average RTT: counts[0] holds servers with RTT 0 or less, counts[1] every
     * server with a positive RTT, counts[4] those up to 1000, counts[3] those over 1000 up to
     * 2000, and counts[2] those over 2000. RTTs of 0, 300, 1500 and 2500 give {1, 3, 1, 1, 1}.
     */
    public int[] getServersInfo() {
        int[] counts = null;
        if (getServers() == null) return counts;
        counts = new int[5];
        for (VpnServer vpnServer : getServers()) {
            if (vpnServer.getAvgRtt() <= 0) {
                counts[0]++;
            } else if (vpnServer.getAvgRtt() > 0 && vpnServer.getAvgRtt() <= 1000) {
                counts[4]++;
                counts[1]++;
            } else if (vpnServer.getAvgRtt() > 1000 && vpnServer.getAvgRtt() <= 2000) {
                counts[3]++;
                counts[1]++;
            } else if (vpnServer.getAvgRtt() > 2000) {
                counts[2]++;
                counts[1]++;
            }
        }
        return counts;
    }

    public void setServers(ArrayList<VpnServer> servers) {
        this.servers = servers;
    }

    public ArrayList<VpnServer> getServers() {
        if (servers == null) servers = new ArrayList<>();
        return servers;
    }

    /**
     * The flag is looked up once and cached, so later calls ignore the context they pass.
     */
    public Drawable getRegionDrawable(Context context) {
        if (regionDrawable == null) {
            regionDrawable = FlagUtil.getFlagDrawable(context, regionName);
        }
        return regionDrawable;
    }

    /**
     * A minimum load of 90 or more forces 0. Otherwise the best RTT among accessible servers maps
     * as follows: -1 or over 5000 gives 0, 0 to 400 gives 4, up to 1500 gives 3, up to 4000 gives
     * 2, and up to 5000 gives 1. A best RTT of 1200 at load 50 gives 3. With no accessible server,
     * load and score are both -1, so the level is 0.
     */
    public int getRegionSignal() {
        if (getRegionLoad() >= 90) {
            regionSignal = 0;
        } else {
            long regionScore = getRegionScore();
            if (regionScore == -1 || regionScore > 5000) {
                regionSignal = 0;
            } else if (regionScore >= 0 && regionScore <= 400) {
                regionSignal = 4;
            } else if (regionScore > 400 && regionScore <= 1500) {
                regionSignal = 3;
            } else if (regionScore > 1500 && regionScore <= 4000) {
                regionSignal = 2;
            } else if (regionScore > 4000 && regionScore <= 5000) {
                regionSignal = 1;
            }
        }
        return regionSignal;
    }

    public boolean isCanAccess() {
        // Goes through getConfServers, so this check can also draw and store lastIndex.
        return getConfServers().size() > 0;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getCountryName() {
        if (TextUtils.isEmpty(countryName))
            return getRegionName();
        return countryName;
    }

    @Override
    public int compareTo(Object o) {
        RemoteRegion region = (RemoteRegion) o;
        int current = getRegionSignal();
        int other = region.getRegionSignal();
        if (current > other) {
            return -1;
        } else if (current == other) {
            return 0;
        } else return 1;
    }

    private void log(String msg) {
    }

    public long getRegionScore() {
        return getRegionMinRtt();
    }


    public int getRegionLoad() {
        return getRegionMinLoad();
    }

    /**
     * Returns the smallest average RTT among accessible servers, or -1 when none is accessible.
     */
    public long getRegionMinRtt() {
        long value = -1;
        if (getServers().size() < 0) return -1;
        for (VpnServer current : getServers()) {
            if (current.isCanAccess()) {
                if (value == -1 || value > (current.getAvgRtt()))
                    value = current.getAvgRtt();
            }
        }
        return value;
    }

    /**
     * Integer average over accessible servers only, giving -1 when there are none; every server is
     * logged along the way.
     */
    public long getRegionAverageRtt() {
        int counter = 0;
        long total = 0;
        for (VpnServer current : getServers()) {
            Logger.d("jdoe", "server: " + current.toString());
            if (current.isCanAccess()) {
                counter++;
                total += (current.getAvgRtt());
            }
        }
        return counter == 0 ? -1 : total / counter;
    }

    /**
     * Same scan as getRegionMinRtt but over load: the lowest load of an accessible server, or -1.
     */
    private int getRegionMinLoad() {
        int value = -1;
        if (getServers().size() < 0) return -1;
        for (VpnServer current : getServers()) {
            if (current.isCanAccess()) {
                if (value == -1 || value > (current.getLoad()))
                    value = current.getLoad();
            }
        }
        return value;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    /**
     * Uses only the first server's loss rate, truncated to an int, and returns 0 for an empty
     * region.
     */
    public int getRegionLoss() {
        if (getServers().size() > 0) {
            return (int) getServers().get(0).getLostRate();
        }
        return 0;
    }

    public boolean isLazyFastestRegion() {
        return regionName.length() > 3;
    }
}
