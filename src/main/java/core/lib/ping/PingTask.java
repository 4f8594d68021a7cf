package core.lib.ping;

import android.content.Context;
import android.os.Handler;

import com.lorlavo.comm.utils.Logger;

import core.lib.speedtest.SpeedTestBase;
import core.lib.speedtest.SpeedTestTask;
import core.lib.speedtest.TcpSpeedTester;
import core.lib.speedtest.UdpSpeedTester;
import core.lib.subscription.VpnServer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Measures the servers of one region on its own thread with one selector: each server gets a TCP
 * or UDP tester by its protocol. The first server to answer within WAIT_MILLIS is reported with
 * its avgRtt; if none answers, the region is reported as failed. Reports are posted to the main
 * thread, where the caller's views and animators live.
 */
public class PingTask {

    private static final String TAG = "PingTask";
    // How long replies are awaited.
    static final long WAIT_MILLIS = 3000;
    // No server answered in time.
    private static final int ERROR_NO_REPLY = 1;
    // The selector could not be opened or used, or a tester could not start.
    private static final int ERROR_IO = 2;

    private PingCallback callback;
    private final Handler mainHandler;

    public PingTask(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setCallback(PingCallback callback) {
        this.callback = callback;
    }

    public void start(final List<VpnServer> servers) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                measure(servers);
            }
        }, TAG).start();
    }

    private void measure(List<VpnServer> servers) {
        VpnServer fastest = null;
        int errorCode = ERROR_NO_REPLY;
        Selector selector = null;
        List<SelectableChannel> channels = new ArrayList<>();
        try {
            selector = Selector.open();
            for (VpnServer server : servers) {
                SpeedTestTask task = new SpeedTestTask(server, false, false);
                SpeedTestBase tester;
                if (server.isTCPProto()) {
                    tester = new TcpSpeedTester(selector, task);
                } else if (server.isUDPProto()) {
                    tester = new UdpSpeedTester(selector, task);
                } else {
                    continue;
                }
                tester.start();
            }
            // The testers register their channels; keep them to close at the end, since a tester
            // closes its channel only once answered.
            for (SelectionKey key : selector.keys()) {
                channels.add(key.channel());
            }
            long deadline = System.currentTimeMillis() + WAIT_MILLIS;
            while (fastest == null && !selector.keys().isEmpty()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                selector.select(left);
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (fastest == null && it.hasNext()) {
                    SelectionKey key = it.next();
                    it.remove();
                    if (!key.isValid()) continue;
                    SpeedTestBase tester = (SpeedTestBase) key.attachment();
                    if (key.isConnectable()) {
                        tester.send();
                    } else if (key.isReadable()) {
                        tester.receive();
                    }
                    long rtt = tester.getRtt();
                    if (rtt > 0) {
                        fastest = tester.getTask().getServer();
                        fastest.setAvgRtt(rtt);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_IO;
            Logger.e(TAG, String.valueOf(e.getMessage()));
        } finally {
            for (SelectableChannel channel : channels) {
                close(channel);
            }
            if (selector != null) {
                close(selector);
            }
        }
        final PingCallback callback = this.callback;
        if (callback == null) return;
        final VpnServer server = fastest;
        final int error = errorCode;
        mainHandler.post(() -> {
            if (server != null) {
                Logger.d(TAG, "fastest " + server.getIp() + " -> " + server.getAvgRtt());
                callback.onPingSuccess(server);
            } else {
                callback.onPingFailed(error);
            }
        });
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.e(TAG, String.valueOf(e.getMessage()));
        }
    }
}
