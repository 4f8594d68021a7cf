/*
 * Measures one server over TCP with a non-blocking SocketChannel driven by a shared Selector.
 * start opens the channel, registers it for OP_CONNECT with this tester attached, and begins
 * connecting. When the connect is reported, send completes it, switches the key to OP_READ and
 * writes a two-byte length header followed by the payload. receive takes the first bytes read as
 * the reply and then cancels the key and closes the channel. Each call of receive or
 * closeConnection adds one to finishedCount.
 */
package core.lib.speedtest;

import com.lorlavo.comm.utils.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TcpSpeedTester extends SpeedTestBase {

    private SocketChannel channel;

    public TcpSpeedTester(Selector selector, SpeedTestTask task) {
        super(selector, task);
    }

    @Override
    public void start() {
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            SpeedTestTask task = getTask();
            // Registering before connecting, with this tester as the attachment, lets the code
            // handling the selected key find its tester once the connect event fires.
            channel.register(selector, SelectionKey.OP_CONNECT).attach(this);
            this.channel = channel;
            channel.connect(new InetSocketAddress(task.getServerIp(), task.getServerPort()));
            // recordSend runs here, when the connect starts, and again in send after the payload
            // has been written.
            recordSend();
            Logger.d("SpeedTester", "tcp 测速开始: " + task.getServerIp());
        } catch (IOException e) {
            Logger.e("SpeedTester", e.getMessage());
            // If open() itself threw, channel is still null here, so close() throws too and that
            // exception is only logged.
            try {
                channel.close();
            } catch (Exception e1) {
                Logger.e("SpeedTester", e1.getMessage());
            }
        }
    }

    @Override
    public void send() {
        SocketChannel channel = this.channel;
        if (channel == null) return;
        try {
            // finishConnect returns false while the connection is still pending, and also when it
            // failed, since the helper logs that exception; in either case nothing is written.
            if (finishConnect()) {
                // Registering an already registered channel with the same selector updates that
                // key, so its interest changes from connect to read and the attachment stays this
                // tester.
                channel.register(selector, SelectionKey.OP_READ).attach(this);
                ByteBuffer payload = buildPacket(getTask());
                ByteBuffer header = buildLengthHeader(payload);
                channel.write(header);
                channel.write(payload);
                recordSend();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // two-byte big-endian length prefix for the payload
    private ByteBuffer buildLengthHeader(ByteBuffer payload) {
        ByteBuffer lengthHeader = ByteBuffer.allocate(2);
        int payloadLength = payload.capacity();
        byte[] header = lengthHeader.array();
        header[0] = (byte) ((payloadLength >> 8) & 0xff);
        header[1] = (byte) ((payloadLength) & 0xff);
        return lengthHeader;
    }

    private boolean finishConnect() {
        try {
            return channel.finishConnect();
        } catch (Exception e) {
            Logger.e("SpeedTester", e.getMessage());
        }
        return false;
    }

    @Override
    public void receive() {
        ByteBuffer packet = ByteBuffer.allocate(1024);
        final SpeedTestTask task = getTask();
        try {
            if (channel != null && channel.isConnected()) {
                // Any data counts as the reply and its content is not inspected. Cancelling the
                // key stops further events for this tester, and the channel is closed.
                int read = channel.read(packet);
                // A read of zero leaves the key registered so that a later selection can read
                // again, but the finally block still increments finishedCount.
                if (read > 0) {
                    ((Buffer) packet).flip();
                    recordReceive();
                    channel.keyFor(selector).cancel();
                    channel.close();
                    Logger.d("SpeedTester", "tcp 测速完成: " + task.getServerIp() + " -> " + task.getEndTime());
                } else if (read < 0) {
                    // closed by the server without a reply
                    recordFailure();
                    channel.keyFor(selector).cancel();
                    channel.close();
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

    /**
     * Marks the test finished and records a receive without reading anything. It cancels the key
     * and closes the channel.
     */
    void closeConnection() {
        // The count goes up before any channel check, so it is counted even when start never
        // stored a channel.
        finishedCount++;
        recordReceive();
        if (channel != null) {
            channel.keyFor(selector).cancel();
            try {
                channel.close();
            } catch (IOException e) {
                Logger.e("SpeedTester", e.getMessage());
            }
        }
        Logger.d("SpeedTester",
                "tcp 测速完成,关闭链接 " + getTask().getServerIp() + " -> " + getTask().getEndTime());
    }

    @Override
    protected ByteBuffer buildPacket(SpeedTestTask task) {
        // TCP ignores the extended flag: the payload is either the fixed one or a random one
        // seeded from random.nextLong().
        return task.isFixedPayload() ? PayloadFactory.fixedPayload()
                : PayloadFactory.randomPayload(random.nextLong());
    }

}
