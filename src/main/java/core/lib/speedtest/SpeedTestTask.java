/*
 * Holds one speed test's target server, its payload flags and the start and end timestamps that
 * the testers fill in. Testers connect to the server's IP and its test port, not its VPN port.
 * hasEndTime treats any positive end time as a finished measurement, so the default of zero means
 * nothing was recorded.
 */
package core.lib.speedtest;

import core.lib.subscription.VpnServer;

public class SpeedTestTask {

    private VpnServer server;
    private boolean fixedPayload;
    private boolean extendedPayload;
    private long startTime;
    private long endTime;

    public SpeedTestTask(VpnServer server, boolean fixedPayload, boolean extendedPayload) {
        this.server = server;
        this.fixedPayload = fixedPayload;
        this.extendedPayload = extendedPayload;
    }

    public String getServerIp() {
        return server.getIp();
    }

    int getServerPort() {
        return server.getTestPort();
    }

    public VpnServer getServer() {
        return server;
    }

    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    long getEndTime() {
        return endTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    boolean isFixedPayload() {
        return fixedPayload;
    }

    boolean isExtendedPayload() {
        return extendedPayload;
    }

    boolean hasEndTime() {
        return getEndTime() > 0;
    }
}
