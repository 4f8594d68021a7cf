/*
 * Holds one VPN endpoint's address, protocol, load and configuration tag, plus measured results
 * (average RTT, loss rate, access flag) that other code sets after testing. Unset RTT and loss
 * start at -1; their getters clamp negatives to 0 and store the 0, so after the first read the
 * unmeasured state can no longer be told apart. The configuration tag selects preference keys per
 * configuration and a file in the app's files directory, and an empty tag switches those lookups
 * to fixed answers.
 */
package core.lib.subscription;

import android.content.Context;
import android.text.TextUtils;

import core.lib.utils.PrefsUtils;

import java.io.File;
import java.util.Locale;

public class VpnServer {

    private int port;
    private int load;
    private String ip;
    private int signal;
    private long avgRtt;
    private String protocol;
    private String region;
    private float lostRate;
    private String configure;
    private boolean useTlsAuth = false;
    private boolean isCanAccess = false;
    private boolean isVip = false;
    // test connect port
    private int testPort;

    public VpnServer(String region, String ip, int port, String protocol, int load, String configure) {
        this.region = region;
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.load = load;
        this.signal = 3;
        this.lostRate = -1;
        this.avgRtt = -1;
        this.isCanAccess = false;
        this.configure = configure;
    }

    /**
     * With port 443 and protocol "TCP" this gives "remote <ip> 443 tcp"; a protocol that names
     * neither transport gives "unknown".
     */
    public String getRemoteConfig() {
        return String.format("remote %s %s %s",
                ip, String.valueOf(port), getStandardProto());
    }

    public String getRegion() {
        return region;
    }

    public String getIp() {
        return ip;
    }


    public void setAvgRtt(long rtt) {
        this.avgRtt = rtt;
    }

    public void setLostRate(float rate) {
        this.lostRate = rate;
    }


    public int getScore() {
        return (int) getAvgRtt();
    }

    /**
     * Reading clamps a negative RTT to 0 and writes it back, which also changes what toString
     * shows afterwards.
     */
    public long getAvgRtt() {
        if (avgRtt < 0) {
            avgRtt = 0;
        }
        return avgRtt;
    }

    public float getLostRate() {
        if (lostRate < 0) lostRate = 0;
        return lostRate;
    }

    public int getLoad() {
        return load;
    }


    /**
     * Produces "<ip>-<rtt>", going through getAvgRtt so that an unset RTT prints as 0.
     */
    public String getSpeedResult() {
        return String.format("%s-%s", getIp(), getAvgRtt());
    }

    public void setCanAccess(boolean canAccess) {
        this.isCanAccess = canAccess;
    }

    public boolean isCanAccess() {
        return isCanAccess;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * UDP is checked first, so a protocol mentioning both transports reads as udp. Only
     * all-lowercase or all-uppercase spellings match.
     */
    public String getStandardProto() {
        if (isUDPProto()) return UDP;
        if (isTCPProto()) return TCP;
        return "unknown";
    }

    private static final String UDP = "udp";
    private static final String TCP = "tcp";

    public String getConfigureVersion() {
        return configure;
    }

    public void setConfigure(String configure) {
        this.configure = configure;
    }

    public boolean useDefaultOriginConfigure() {
        // 默认为空，则表示未开启该功能
        return TextUtils.isEmpty(getConfigureVersion());
    }

    /**
     * The preference key is "tls_" plus the configuration tag and defaults to false.
     */
    public boolean isUseTlsAuth(Context context) {
        if (useDefaultOriginConfigure()) return false;
        String key = String.format(Locale.US, "tls_%s", getConfigureVersion());
        return PrefsUtils.getInstance(context).getBoolean(key, false);
    }

    /**
     * The key is "dust_" plus the tag; unlike the TLS flag it defaults to true when the preference
     * is absent.
     */
    public boolean isUseDustKitty(Context context) {
        if (useDefaultOriginConfigure()) return false;
        String key = String.format(Locale.US, "dust_%s", getConfigureVersion());
        return PrefsUtils.getInstance(context).getBoolean(key, true);
    }

    /**
     * An empty tag counts as present; otherwise the file named by the tag must exist in the app's
     * files directory.
     */
    public boolean isOriginFileExist(Context context) {
        if (useDefaultOriginConfigure()) return true;
        return new File(context.getFilesDir(), getConfigureVersion()).exists();
    }

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public boolean isUDPProto() {
        return getProtocol().contains("udp") || getProtocol().contains("UDP");
    }

    public boolean isTCPProto() {
        return getProtocol().contains("tcp") || getProtocol().contains("TCP");
    }

    public int getTestPort() {
        return testPort;
    }

    public void setTestPort(int testPort) {
        this.testPort = testPort;
    }

    @Override
    public String toString() {
        return "VpnServer{" +
                "port=" + port +
                ", load=" + load +
                ", ip='" + ip + '\'' +
                ", signal=" + signal +
                ", avgRtt=" + avgRtt +
                ", protocol='" + protocol + '\'' +
                ", region='" + region + '\'' +
                ", lostRate=" + lostRate +
                ", configure='" + configure + '\'' +
                ", useTlsAuth=" + useTlsAuth +
                ", isCanAccess=" + isCanAccess +
                ", isVip=" + isVip +
                ", testPort=" + testPort +
                '}';
    }
}
