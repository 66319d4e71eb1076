package app.im.packet;

import app.util.IdGenerator;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One packet for the IM server, queued in MessageQueue.taskQueue and written by the writer thread.
 * This class itself acknowledges a received message (type 3 {"mid"}); the subclasses are the
 * other packets (see PacketHeader for the framing). A packet rebuilt for a resend keeps the seq of
 * the first send: idGenerator.reset with idGenerator.seed set to it.
 */
public class MessageContent {
    public final PacketHeader header;
    public final IdGenerator idGenerator = new IdGenerator();
    public final byte[] body;

    public MessageContent(long mid) {
        this((byte) 3, json("mid", mid));
    }

    public MessageContent(byte type, JSONObject body) {
        header = new PacketHeader(type, IdGenerator.nextId());
        this.body = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Header and body as they go on the socket. */
    public byte[] encode() {
        if (idGenerator.reset) {
            header.seq = idGenerator.seed;
        }
        byte[] packet = new byte[PacketHeader.LENGTH + body.length];
        System.arraycopy(header.encode(body.length), 0, packet, 0, PacketHeader.LENGTH);
        System.arraycopy(body, 0, packet, PacketHeader.LENGTH, body.length);
        return packet;
    }

    public static JSONObject json(String key, Object value, Object... more) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
            for (int i = 0; i + 1 < more.length; i += 2) {
                json.put((String) more[i], more[i + 1]);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }
}
