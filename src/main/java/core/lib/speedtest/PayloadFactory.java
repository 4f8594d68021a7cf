package core.lib.speedtest;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * OpenVPN client hard-reset packets (no tls-auth HMAC), which an OpenVPN server answers with its
 * own hard reset. Each buffer is at position 0 and its capacity is the packet length.
 * <p>
 * Plain form (fixed/random, 14 bytes): opcode P_CONTROL_HARD_RESET_CLIENT_V2 (7) << 3 | key_id 0,
 * 8-byte session id, ack packet-id array length 0, message packet-id 0 (4 bytes).
 * Extended form (20 bytes): the plain form plus one early-negotiation TLV in the reset payload
 * (type 1 = flags, length 2, value 0 = no flags), which OpenVPN 2.6 reads from a client reset.
 * "fixed" uses a constant session id, the others a random one.
 */
public final class PayloadFactory {

    private static final byte HARD_RESET_CLIENT_V2 = (byte) (7 << 3);
    private static final long FIXED_SESSION_ID = 0x4f56504e50494e47L;
    private static final short TLV_TYPE_EARLY_NEG_FLAGS = 1;

    private PayloadFactory() {
    }

    public static ByteBuffer fixedPayload() {
        return hardReset(FIXED_SESSION_ID, false);
    }

    public static ByteBuffer randomPayload(long seed) {
        return hardReset(new Random(seed).nextLong(), false);
    }

    public static ByteBuffer extendedPayload() {
        return hardReset(new Random().nextLong(), true);
    }

    public static ByteBuffer fixedExtendedPayload() {
        return hardReset(FIXED_SESSION_ID, true);
    }

    private static ByteBuffer hardReset(long sessionId, boolean extended) {
        ByteBuffer packet = ByteBuffer.allocate(extended ? 20 : 14);
        packet.put(HARD_RESET_CLIENT_V2);
        packet.putLong(sessionId);
        packet.put((byte) 0);
        packet.putInt(0);
        if (extended) {
            packet.putShort(TLV_TYPE_EARLY_NEG_FLAGS);
            packet.putShort((short) 2);
            packet.putShort((short) 0);
        }
        ((Buffer) packet).rewind();
        return packet;
    }
}
