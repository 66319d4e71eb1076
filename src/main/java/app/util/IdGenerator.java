package app.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for the app. counter numbers requests and local broadcasts within one run. nextId() gives
 * ids that stay unique across runs too (file names, client sequence numbers): the current time in
 * ms, moved past the last id given when two calls fall in the same ms.
 */
public final class IdGenerator {

    public static final AtomicInteger counter = new AtomicInteger();

    private static long lastId;

    /** The IM server's RSA public key (X.509), im_config's pbk: the handshake reply must decrypt with it. */
    public static byte[] publicKey;

    /**
     * Per packet: when reset is set, the packet is sent again under seed, the sequence number of
     * its first send, instead of a new one.
     */
    public boolean reset;
    public long seed;

    public static synchronized long nextId() {
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return lastId;
    }
}
