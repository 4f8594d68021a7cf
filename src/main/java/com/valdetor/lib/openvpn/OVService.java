/*
 * Runs the VPN as an Android VpnService: each start command binds a local server socket, passes it
 * to a new ManagementThread and starts an OpenVpnProcessThread. Tunnel settings arrive through the
 * public setters and wait in fields until establishTunnel builds the interface from them and
 * clears them. The static instance lets stop() reach the running service, and teardown releases
 * threads, receiver, timer and settings. A connectivity receiver, registered on a TimeEvent with
 * state 7, schedules a delayed check that stops the VPN when it or the network is down.
 */
package com.valdetor.lib.openvpn;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import core.lib.ConnectTimeUpdater;
import core.lib.R;
import core.lib.utils.FileCache;
import core.lib.utils.PrefsUtils;
import core.lib.utils.TextHelper;

import com.lorlavo.comm.utils.TimeEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OVService extends VpnService {

    public static String TAG = "OVService";
    /**
     * Set in onCreate and cleared by stop(); lets the static stop() and the timer task reach the
     * running service.
     */
    private static OVService instance = null;
    /**
     * Set by stop() and reset on each create and start command.
     */
    private static boolean stopRequested = false;

    /**
     * File name of the management socket, placed under the cache directory by bindLocalSocket.
     */
    private static String socketName = TextHelper.decode("");

    /**
     * Pending tunnel settings from the setters; establishTunnel reads them and then resets all but
     * mtu, which keeps its last value.
     */
    private String searchDomain = null;
    private CidrAddress localAddress = null;
    private String localCidr = null;
    private int mtu;

    private OpenVpnProcessThread openVpnThread = null;
    private NetworkStateReceiver networkReceiver = null;
    private ManagementThread managementThread = null;
    private ArrayList<String> dnsServers = new ArrayList<>();
    /**
     * Routes as "address/prefix" strings from addRoute; ipRoutes below holds address-and-netmask
     * routes from addIpRoute, added and read under this object's lock.
     */
    private ArrayList<String> routes = new ArrayList<>();
    private ArrayList<CidrAddress> ipRoutes = new ArrayList<>();
    private Timer checkTimer = null;
    private ConnectTimeUpdater connectTimeUpdater;


    /**
     * The first connectivity broadcast after registration only sets this flag; each later one
     * schedules a connectivity check.
     */
    private boolean connectivitySeen = false;

    public OVService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        showForegroundNotification();

        stopRequested = false;
        connectivitySeen = false;
        networkReceiver = new NetworkStateReceiver();
        connectTimeUpdater = new ConnectTimeUpdater();

        // Registration lets onEvent receive TimeEvent posts; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "Channel1";

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .build();

            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        stopRequested = false;

        // On the first start managementThread is null and the catch swallows that; finally clears
        // the field in every case, so the check below always creates a new thread.
        try {
            managementThread.interrupt();
        } catch (Exception ignore) {
        }finally {
            managementThread = null;
        }

        // Two bind attempts; if no server socket results, the service returns without starting
        // either thread.
        LocalServerSocket serverSocket = bindLocalSocket(2);
        if (serverSocket == null) {
            return START_NOT_STICKY;
        }

        if (managementThread == null) {
            managementThread = new ManagementThread(serverSocket, this,connectTimeUpdater);
            managementThread.start();
        }

        try {
            openVpnThread.interrupt();
        } catch (Exception ignore) {
        }finally {
            openVpnThread = null;
        }

        if (openVpnThread == null) {
            openVpnThread = new OpenVpnProcessThread(this);
            openVpnThread.start();
        }

        return START_NOT_STICKY;
    }

    public static void stop() {
        stopRequested = true;

        // this will trigger onDestroy()
        if (instance != null) {
            instance.teardown();
            instance = null;
        }
    }


    /**
     * Releases in order the receiver, the timer, the process thread and the management thread,
     * then reports state 9, leaves the foreground and clears routes, address, CIDR and search
     * domain. stopSelf leads to onDestroy, which calls this again, so every step tolerates fields
     * already null.
     */
    public void teardown() {
        if (networkReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, which happens if no TimeEvent with state 7 arrived; that is caught
                // here.
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                networkReceiver = null;
            }
        }
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        if (openVpnThread != null) {
            openVpnThread.stopProcess();
            try {
                if (openVpnThread.isAlive())
                    openVpnThread.interrupt();
            } catch (Exception e) {
                logError(e.getMessage());
            }
            openVpnThread = null;
        }
        try {
            if (managementThread != null)
                managementThread.shutdown();
        } catch (Exception ignore) {
        }

        try {
            if (managementThread.isAlive())
                managementThread.interrupt();
        } catch (Exception e) {
            logError(e.getMessage());
        }finally {
            managementThread = null;
        }

        connectTimeUpdater.updateState(9L);

        stopSelf();
        stopForeground(true);

        ipRoutes.clear();
        routes.clear();
        localAddress = null;
        localCidr = null;
        searchDomain = null;
        connectivitySeen = false;

    }

    /**
     * Each failed bind waits 50 ms and every pass uses up one of maxTries; the server socket is
     * then built on the local socket's descriptor, and an IOException there yields null.
     */
    private LocalServerSocket bindLocalSocket(int maxTries) {
        String rootPath = getCacheDir().getAbsolutePath();
        String socketFilePath = rootPath + "/" + socketName;
        LocalSocket localSocket = new LocalSocket();

        while (maxTries > 0 && !localSocket.isConnected()) {
            try {
                localSocket.bind(new LocalSocketAddress(socketFilePath,
                        LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignore) {
                }
            }
            maxTries--;
        }

        try {
            return new LocalServerSocket(localSocket.getFileDescriptor());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the tunnel descriptor, or null when neither a local address nor a CIDR is set or
     * when establish fails. After building, the pending DNS servers, routes, addresses and search
     * domain are cleared, so each call needs them supplied afresh.
     */
    public ParcelFileDescriptor establishTunnel() {
        ParcelFileDescriptor tunnel = null;

        Builder builder = new Builder();

        if (mtu > 0) {
            builder.setMtu(mtu);
        }

        // The stored list is split on ';' and the second '#'-separated field of each entry is
        // taken as a package name to keep outside the VPN.
        String appListStr = PrefsUtils.getInstance(getApplicationContext()).getString(PrefsUtils.BYPASS_PKG_KEY, "");
        if (!appListStr.isEmpty()) {
            String[] appList = appListStr.split(";");
            if (appList != null && appList.length > 0) {
                for (int i = 0; i < appList.length; i++) {
                    Log.e("byPassList",appList[i].split("#")[1]);
                    // an app uninstalled since it was bypassed is passed over
                    try {
                        builder.addDisallowedApplication(appList[i].split("#")[1]);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        if (localAddress == null && localCidr == null) {
            return null;
        } else {
            if (localAddress != null) {
                builder.addAddress(localAddress.address, localAddress.prefixLength);
            }
            if (localCidr != null) {
                String[] cidrParts = localCidr.split("/");
                builder.addAddress(cidrParts[0], Integer.parseInt(cidrParts[1]));
            }
        }

        // addDnsServer rejects malformed addresses with IllegalArgumentException; those are
        // skipped so one bad entry does not abort the tunnel.
        for (String dnsServer : dnsServers) {
            try {
                builder.addDnsServer(dnsServer);
            } catch (IllegalArgumentException ignore) {
            }
        }

        // Holds the same lock as addIpRoute, so the list is not changed while it is iterated.
        synchronized (this) {
            for (CidrAddress ipRoute : ipRoutes) {
                try {
                    builder.addRoute(ipRoute.address, ipRoute.prefixLength);
                } catch (IllegalArgumentException iae) {
                    logError(ipRoute + " " + iae.getLocalizedMessage());
                }
            }
        }

        // NumberFormatException extends IllegalArgumentException, so a non-numeric prefix is
        // skipped like a rejected route.
        for (String route : routes) {
            try {
                String[] cidrParts = route.split("/");
                builder.addRoute(cidrParts[0], Integer.parseInt(cidrParts[1]));
            } catch (IllegalArgumentException ignore) {
            }
        }

        if (searchDomain != null) {
            builder.addSearchDomain(searchDomain);
        }

        String sessionName = getString(R.string.app_name);

        if (localAddress != null) {
            sessionName += " - " + localAddress;
        }

        if (localCidr != null) {
            sessionName += " - " + localCidr;
        }

        builder.setSession(sessionName);

        if (dnsServers.size() != 0) {
            dnsServers.clear();
        }

        ipRoutes.clear();
        routes.clear();

        localAddress = null;
        localCidr = null;
        searchDomain = null;

        try {
            // establish returns null when the app lacks VPN permission and throws on an invalid
            // configuration; both end as a null return.
            tunnel = builder.establish();
        } catch (Exception e) {
            //we use null as error
        }

        return tunnel;
    }

    public void addDnsServer(String dnsServer) {
        dnsServers.add(dnsServer);
    }

    public void setSearchDomain(String domain) {
        // The first domain set wins; later calls are ignored until establishTunnel or teardown
        // clears it.
        if (searchDomain == null) {
            searchDomain = domain;
        }
    }

    public void addIpRoute(String address, String subnetmask) {
        synchronized (this) {
            CidrAddress cidrAddress = new CidrAddress(address, subnetmask);
            ipRoutes.add(cidrAddress);
        }
    }

    public void addRoute(String route) {
        routes.add(route);
    }

    public void setLocalAddress(String ifconfigRemote, String ifconfigLocal, int ifconfigMTU, String ifconfigNetmask) {
        localAddress = new CidrAddress(ifconfigRemote, ifconfigLocal);
        mtu = ifconfigMTU;

        if (localAddress.prefixLength == 32 &&
                !ifconfigLocal.equals("") &&
                Math.abs(CidrAddress.ipToLong(ifconfigLocal) - localAddress.addressAsLong()) == 1
        ) {
            if (ifconfigNetmask.equals("net30")) {
                localAddress.prefixLength = 30;
            } else {
                localAddress.prefixLength = 31;
            }
        }
    }

    public void setLocalCidr(String cidrAddress) {
        localCidr = cidrAddress;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        teardown();
    }

    @Override
    public void onRevoke() {
        teardown();
        super.onRevoke();
    }

    /**
     * At most one check is pending; while checkTimer is set, calls return it unchanged. The
     * one-shot task waits 6 s below API 21, 180 s otherwise, stops the service if the VPN or
     * network is down, and clears checkTimer so a later broadcast can schedule again.
     */
    private Timer scheduleConnectivityCheck() {
        if (checkTimer == null) {
            checkTimer = new Timer();
            int delayMillis;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                delayMillis = 6000;
            } else {
                delayMillis = 180000;
            }
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!FileCache.isVpnConnected(instance) ||
                            !FileCache.isNetworkAvailable(getApplicationContext())) {
                        stop();
                    }

                    if (checkTimer != null) {
                        checkTimer.cancel();
                        checkTimer = null;
                    }
                }

            }, delayMillis);
        }
        return checkTimer;
    }

    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!connectivitySeen) {
                connectivitySeen = true;
            } else {
                scheduleConnectivityCheck();
            }
        }
    }

    private void logError(String error) {
        if (error == null || error.length() == 0) {
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TimeEvent event) {
        // Receiving state 7 registers the connectivity receiver; teardown unregisters it.
        if (event.state == 7L) {
            registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

}
