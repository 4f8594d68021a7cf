/*
 * Measures one server over UDP with a non-blocking DatagramChannel on a shared Selector. start
 * binds an ephemeral local port, registers for OP_READ with this tester attached, connects the
 * channel to the server's test port and sends the first datagram straight away. receive takes the
 * first non-empty datagram as the reply, then cancels the key and closes the channel. Every
 * receive call increments finishedCount, including calls that read nothing.
 */
package core.lib.speedtest;

import com.lorlavo.comm.utils.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class UdpSpeedTester extends SpeedTestBase {

    private DatagramChannel channel;

    public UdpSpeedTester(Selector selector, SpeedTestTask task) {
        super(selector, task);
    }

    @Override
    public void start() {
        DatagramChannel channel = null;
        try {
            channel = DatagramChannel.open();
            channel.configureBlocking(false);
            // Binding to null lets the system pick the local address and an ephemeral port.
            channel.socket().bind(null);
            SpeedTestTask task = getTask();
            channel.register(selector, SelectionKey.OP_READ).attach(this);
            // Connecting a datagram channel fixes its peer, so plain write and read can be used
            // and only datagrams from that address are received.
            channel.connect(new InetSocketAddress(task.getServerIp(), task.getServerPort()));
            Logger.d("SpeedTester", "udp 测速开始: " + task.getServerIp() + ":" + task.getServerPort());
            // The field has to be set before send(), which returns without sending while it is
            // null.
            this.channel = channel;
            send();
        } catch (IOException e) {
            Logger.e("SpeedTester", e.getMessage());
            try {
                channel.close();
            } catch (Exception e1) {
                Logger.e("SpeedTester", e1.getMessage());
            }
        }
    }

    @Override
    public void send() {
        DatagramChannel channel = this.channel;
        if (channel == null) return;
        try {
            ByteBuffer packet = buildPacket(getTask());
            // On a connected datagram channel the buffer goes out as a single datagram.
            channel.write(packet);
            recordSend();
        } catch (IOException e) {
            Logger.e("SpeedTester", "发送udp测速包失败");
        }
    }

    @Override
    public void receive() {
        ByteBuffer packet = ByteBuffer.allocate(1024);
        final SpeedTestTask task = getTask();
        try {
            if (channel != null) {
                // read returns 0 when no datagram is waiting; the key then stays registered for a
                // later attempt.
                if (channel.read(packet) > 0) {
                    ((Buffer) packet).flip();
                    recordReceive();
                    channel.keyFor(selector).cancel();
                    channel.close();
                    Logger.d("SpeedTester", "udp 测速完成: " + task.getServerIp() + ":" + task.getServerPort()
                            + " -> " + task.getEndTime());
                }
            }
        } catch (Exception e) {
            recordFailure();
            Logger.e("SpeedTester", task.getServerIp() + " 测速失败 ->" + e.getMessage());
            e.printStackTrace();
        } finally {
            finishedCount++;
        }
    }

    @Override
    protected ByteBuffer buildPacket(SpeedTestTask task) {
        // Later checks override earlier ones: with both flags set the combined payload wins, and
        // with neither flag a random payload seeded from random.nextLong() is used.
        ByteBuffer packet = null;
        if (task.isFixedPayload()) {
            packet = PayloadFactory.fixedPayload();
        }
        if (task.isExtendedPayload()) {
            packet = PayloadFactory.extendedPayload();
        }
        if (task.isExtendedPayload() && task.isFixedPayload()) {
            packet = PayloadFactory.fixedExtendedPayload();
        }
        if (packet == null) {
            packet = PayloadFactory.randomPayload(random.nextLong());
        }
        return packet;
    }
}
