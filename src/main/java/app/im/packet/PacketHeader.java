package app.im.packet;

import app.message.ChatMessage;

import club.bradelix.dianjian.im.IMService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The header in front of every IM packet, both ways (the IM server in stubs/server speaks the same
 * framing in its ImFrame):
 * <pre>
 *   bytes 0-1    magic 0x44 0x59
 *   byte  2      version, IMService.IM_SVR_VERSION
 *   byte  3      flags, 0
 *   byte  4      reserved, 0
 *   byte  5      packet type, signed (ChatMessage.createCodec dispatches on it)
 *   bytes 6-9    body length, big-endian
 *   bytes 10-17  seq, big-endian: the sender's id of the packet. A client message keeps its seq
 *                (the stored client_seq) when it is resent; the server echoes it as data.seq in
 *                the send ack (type 3) and the heartbeat answer (type 2), and sends deliveries
 *                under the message's mid.
 * </pre>
 * Bodies are UTF-8 JSON, except the two handshake packets:
 * <pre>
 *   client 64, empty body (HandshakePacket())     server 64, a block RSA-encrypted with the private
 *                                                 key of im_config's pbk; the client only checks that
 *                                                 it decrypts with pbk (MessageSendTask type 3)
 *   client 1 {"token"} (HandshakePacket(token, 0)) server 1 {"code":"OK"|...} (AuthStatusTask)
 *   client 2, empty body (HeartbeatContent)       server 2 {"data":{"seq","bid"?}} (BroadcastSeqHandler)
 *   client -127 {"to","msg"} (TextContent), -126/-125 {"to","ut"} (UrlContent), -93 {"msg"}
 *          (HandshakePacket(text, 1)), -92 {"ut"} (UrlContent(ut))
 *                                                 server 3 {"code","data":{"seq","mid","sort","conType"}}
 *   client 3 {"mid"} (MessageContent), 5 {"mid"} (Event): acknowledge a delivery
 *   server deliveries: the message type with {"data":{"uid","mid","sort","timestamp","msg","conType"}}
 * </pre>
 */
public final class PacketHeader {
    public static final int LENGTH = 18;

    public final byte type;
    public long seq;

    public PacketHeader(byte type, long seq) {
        this.type = type;
        this.seq = seq;
    }

    public byte[] encode(int bodyLength) {
        ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
        buffer.put((byte) 0x44).put((byte) 0x59).put((byte) IMService.IM_SVR_VERSION).put((byte) 0).put((byte) 0).put(type);
        return buffer.putInt(bodyLength).putLong(seq).array();
    }

    /**
     * Reads the next packet off the stream and hands its header and body to ChatMessage.createCodec,
     * so null stands for a type the client does not handle. End of stream throws EOFException.
     */
    public static ChatMessage read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[LENGTH];
        data.readFully(header);
        if (header[0] != 0x44 || header[1] != 0x59) throw new IOException("not an IM packet");
        int length = ByteBuffer.wrap(header).getInt(6);
        if (length < 0) throw new IOException("bad body length " + length);
        byte[] body = new byte[length];
        data.readFully(body);
        return ChatMessage.createCodec(header, body);
    }
}
