/*
 * Writes packets with the client's own content classes and reads them back with PacketHeader.read,
 * which picks the handler type for each packet and keeps its header bytes in payload and its body
 * bytes in rawJson. The round trip puts two packets on one stream, so each read must consume
 * exactly one packet for the next to line up. A packet's seq is read as a big-endian long at byte
 * 10, both in the kept header and in the full encoded packet. The handshake test sets the static
 * IdGenerator.publicKey and MessageSendTask.sendLatch before any read, since the reply's
 * processing uses both.
 */
package app.im.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.im.sync.BroadcastSeqHandler;
import app.im.sync.MessageSendTask;
import app.message.ChatMessage;
import app.util.IdGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The IM framing (PacketHeader): what the client writes, its reader reads back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PacketFramingTest {

    @Test
    public void packetsRoundTripThroughTheClientsWriterAndReader() throws Exception {
        TextContent text = new TextContent(42L, "你好", true);
        HeartbeatContent heartbeat = new HeartbeatContent();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The heartbeat follows the text on the same stream, so a read that took too few or too
        // many bytes would misread the second packet.
        wire.write(text.encode());
        wire.write(heartbeat.encode());
        ByteArrayInputStream in = new ByteArrayInputStream(wire.toByteArray());

        ChatMessage first = PacketHeader.read(in);
        assertTrue(first instanceof MessageSendTask);
        byte[] header = (byte[]) first.payload;
        assertEquals(-127, header[5]);
        // ByteBuffer reads big-endian by default, so the seq is written most significant byte
        // first at offset 10.
        assertEquals(text.header.seq, ByteBuffer.wrap(header).getLong(10));
        JSONObject body = new JSONObject(new String((byte[]) first.rawJson, StandardCharsets.UTF_8));
        assertEquals(42L, body.getLong("to"));
        assertEquals("你好", body.getString("msg"));

        ChatMessage second = PacketHeader.read(in);
        assertTrue(second instanceof BroadcastSeqHandler);
        assertEquals(heartbeat.header.seq, ByteBuffer.wrap((byte[]) second.payload).getLong(10));
        // A heartbeat has no body: rawJson is an empty array, not null.
        assertEquals(0, ((byte[]) second.rawJson).length);
    }

    @Test
    public void aResentMessageKeepsTheSeqOfItsFirstSend() {
        TextContent resent = new TextContent(42L, "hi", false);
        // With reset set, encode takes the generator's seed as the seq instead of a new one, so a
        // resend keeps 1234.
        resent.idGenerator.reset = true;
        resent.idGenerator.seed = 1234L;
        // The encoded packet starts with its header, so offset 10 of the whole packet is the
        // header's seq.
        assertEquals(1234L, ByteBuffer.wrap(resent.encode()).getLong(10));
    }

    @Test
    public void theHandshakeGoesOnOnlyOnAReplySignedForPbk() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key makes each RSA block, and so the reply body, 128 bytes.
        generator.initialize(1024);
        KeyPair server = generator.generateKeyPair();
        KeyPair stranger = generator.generateKeyPair();
        IdGenerator.publicKey = server.getPublic().getEncoded();

        // A reply from a server without pbk's private key is dropped: connect() keeps waiting and
        // gives up after 5 s.
        MessageSendTask.sendLatch = new CountDownLatch(1);
        // The stranger's reply does not check out against the public key, so the latch stays at 1.
        PacketHeader.read(new ByteArrayInputStream(handshakeReply(stranger.getPrivate()))).process();
        assertEquals(1, MessageSendTask.sendLatch.getCount());

        PacketHeader.read(new ByteArrayInputStream(handshakeReply(server.getPrivate()))).process();
        assertEquals(0, MessageSendTask.sendLatch.getCount());
    }

    /** The server's type 64 answer: a random block RSA-encrypted with its private key. */
    private static byte[] handshakeReply(PrivateKey key) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        byte[] body = rsa.doFinal(new byte[32]);
        // The buffer is sized to header plus body exactly, so array() carries no trailing bytes
        // for the reader.
        return ByteBuffer.allocate(PacketHeader.LENGTH + body.length)
                .put(new PacketHeader((byte) 64, 0).encode(body.length)).put(body).array();
    }
}
