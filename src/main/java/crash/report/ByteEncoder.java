/*
 * Stand-in for a Bugly-internal helper that the served crashreport 4.1.9.3 offers under no public
 * name: the bytes a JceWriter has written.
 */
package crash.report;

import java.nio.ByteBuffer;

public final class ByteEncoder {
    public static byte[] encode(ByteBuffer buffer) {
        byte[] data = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, data, 0, data.length);
        return data;
    }
}
