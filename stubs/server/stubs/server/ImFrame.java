/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): reads and writes
 * the IM socket's packets, in the framing that the app's app.im.packet.PacketHeader describes (an
 * 18-byte header: magic, version, flags, reserved, signed type, body length, seq; then the body).
 * On server packets the seq is the message mid for deliveries, the acknowledged packet's seq for
 * acks, 0 otherwise.
 */
package stubs.server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

final class ImFrame {
    static final int HEADER = 18;
    static final byte VERSION = 0;

    final byte type;
    final long id;
    final byte[] body;

    ImFrame(byte type, long id, byte[] body) {
        this.type = type;
        this.id = id;
        this.body = body;
    }

    /** The next packet, or null when the peer closed the stream. */
    static ImFrame read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[HEADER];
        try {
            data.readFully(header);
        } catch (EOFException e) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(header);
        if (b.get(0) != 0x44 || b.get(1) != 0x59) throw new IOException("bad magic");
        int length = b.getInt(6);
        if (length < 0 || length > (16 << 20)) throw new IOException("bad length " + length);
        byte[] body = new byte[length];
        data.readFully(body);
        return new ImFrame(header[5], b.getLong(10), body);
    }

    static byte[] encode(byte type, long id, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(HEADER + body.length);
        b.put((byte) 0x44).put((byte) 0x59).put(VERSION).put((byte) 0).put((byte) 0).put(type);
        b.putInt(body.length).putLong(id).put(body);
        return b.array();
    }
}
