/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): the framing
 * of the IM socket, in this one class so that it can be aligned with the client's packet classes.
 *
 * A packet is an 18-byte header and a body:
 *   bytes 0-1   magic 0x44 0x59 ("DY")
 *   byte  2     version, IMService.IM_SVR_VERSION (0)
 *   byte  3     flags (0; bit 0 would mark an AES-encrypted body, unused)
 *   byte  4     reserved (0)
 *   byte  5     packet type, signed (ChatMessage.createCodec reads header[5])
 *   bytes 6-9   body length, big-endian int
 *   bytes 10-17 packet id, big-endian long: the client's header seq/msgId; on server packets the
 *               message mid for deliveries, the acknowledged packet's id for acks, 0 otherwise
 * Bodies are UTF-8 JSON, except the type 64 handshake reply (an RSA block).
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
