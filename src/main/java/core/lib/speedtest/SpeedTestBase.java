package core.lib.speedtest;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.Random;

/**
 * Base of the testers: one server test on a shared selector. Send and receive times are kept in
 * the task as wall-clock milliseconds.
 */
public abstract class SpeedTestBase {

    protected final Selector selector;
    protected final Random random = new Random();
    // Counted by the testers on every receive attempt.
    protected int finishedCount;

    private final SpeedTestTask task;

    SpeedTestBase(Selector selector, SpeedTestTask task) {
        this.selector = selector;
        this.task = task;
    }

    public SpeedTestTask getTask() {
        return task;
    }

    public abstract void start();

    public abstract void send();

    public abstract void receive();

    protected abstract ByteBuffer buildPacket(SpeedTestTask task);

    protected void recordSend() {
        task.setStartTime(System.currentTimeMillis());
    }

    protected void recordReceive() {
        task.setEndTime(System.currentTimeMillis());
    }

    // A negative end time means no reply (see SpeedTestTask.hasEndTime).
    protected void recordFailure() {
        task.setEndTime(-1);
    }

    /**
     * Receive time minus send time in ms, at least 1, or -1 while no reply has been recorded.
     */
    public long getRtt() {
        if (!task.hasEndTime()) return -1;
        return Math.max(1, task.getEndTime() - task.getStartTime());
    }
}
