/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): the IM server
 * the app's IMService dials at /config's im_config address. Plain TCP on the loopback address,
 * framed by ImFrame; the packets and their bodies are described once, in the app's
 * app.im.packet.PacketHeader. The handshake reply is a random block RSA-encrypted with the private
 * key of im_config's pbk; a send is acknowledged under its seq, and a resend (same seq) gets the
 * same ack. A message stays undelivered until acknowledged here or by /msg/readMsg; /msg/missed
 * returns it.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.JSONObject;

final class ImServer {
    private final ReplacementServer s;
    private final Store db;
    private final ServerSocket server;
    private final PrivateKey privateKey;
    private final String publicKey;
    private final Map<Long, Conn> online = new ConcurrentHashMap<>();
    private final Map<Long, Long> seen = new ConcurrentHashMap<>();
    private final Api api;

    ImServer(ReplacementServer s, int port) throws Exception {
        this.s = s;
        this.db = s.store;
        JSONObject keys = db.t("keys");
        if (!keys.has("imPrivate")) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            J.put(keys, "imPrivate", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            J.put(keys, "imPublic", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        }
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.optString("imPrivate"))));
        publicKey = keys.optString("imPublic");
        server = new ServerSocket(port, 50, InetAddress.getByName(ReplacementServer.HOST));
        api = new Api(s) {
        };
    }

    int port() {
        return server.getLocalPort();
    }

    String publicKey() {
        return publicKey;
    }

    void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread c = new Thread(() -> serve(socket), "im-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    if (!server.isClosed()) ReplacementServer.log("IM accept failed: " + e);
                }
            }
        }, "im-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Conn c : online.values()) c.close();
    }

    boolean online(long uid) {
        return online.containsKey(uid);
    }

    long lastSeen(long uid) {
        return seen.getOrDefault(uid, 0L);
    }

    int nextSort(long a, long b) {
        return (int) db.next("sort " + Api.pair(a, b), 0);
    }

    /** Ends the IM connection of a user (logout, account deleted). */
    void drop(long uid) {
        Conn c = online.remove(uid);
        if (c != null) c.close();
    }

    /**
     * Sends a message of `type` from `from` to `to`. Kept messages are stored until acknowledged
     * and come back from /msg/missed; others (badge ticks) only go to a connected client.
     */
    long push(long to, long from, byte type, String msg, int sort, int conType, boolean keep) {
        long mid = db.next("mid", 0);
        long now = System.currentTimeMillis();
        if (keep) {
            db.put("messages", mid, J.o("id", mid, "to", to, "sender", from, "type", (int) type, "content", msg, "timestamp", now,
                    "clientId", 0L, "sort", sort, "conType", conType, "delivered", false));
        }
        deliver(to, type, J.o("uid", from, "mid", mid, "sort", sort, "timestamp", now, "msg", msg, "conType", conType));
        return mid;
    }

    private void deliver(long to, byte type, JSONObject data) {
        Conn c = online.get(to);
        if (c != null) c.send(type, data.optLong("mid"), J.o("data", data));
    }

    /** Marks the user's message `mid` delivered, or with upTo every message up to it. */
    void delivered(long uid, long mid, boolean upTo) {
        synchronized (db) {
            for (JSONObject m : upTo ? db.rows("messages") : List.of(db.row("messages", mid) == null ? J.o() : db.row("messages", mid))) {
                if (m.optLong("to") == uid && (upTo ? m.optLong("id") <= mid : m.optLong("id") == mid)) J.put(m, "delivered", true);
            }
        }
    }

    private void serve(Socket socket) {
        Conn c = new Conn(socket);
        try {
            InputStream in = socket.getInputStream();
            ImFrame f;
            while ((f = ImFrame.read(in)) != null) {
                if (c.uid != 0) seen.put(c.uid, System.currentTimeMillis());
                if (f.type == 64) {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, privateKey);
                    c.send((byte) 64, 0, rsa.doFinal(Tokens.random(32)));
                } else if (f.type == 1) {
                    JSONObject claims;
                    synchronized (db) {
                        JSONObject body = J.obj(new String(f.body, StandardCharsets.UTF_8));
                        claims = s.tokens.check(body == null ? null : body.optString("token"));
                    }
                    if (claims == null) {
                        c.send((byte) 1, f.id, J.o("code", "TOKEN_INVALID"));
                        continue;
                    }
                    c.uid = claims.optLong("uid");
                    Conn before = online.put(c.uid, c);
                    if (before != null && before != c) before.close();
                    seen.put(c.uid, System.currentTimeMillis());
                    c.send((byte) 1, f.id, J.o("code", "OK"));
                } else if (c.uid == 0) {
                    break;
                } else if (f.type == 2) {
                    long bid = 0;
                    synchronized (db) {
                        for (JSONObject b : db.rows("broadcasts")) if (b.optInt("status", 1) == 1) bid = Math.max(bid, b.optLong("id"));
                    }
                    c.send((byte) 2, f.id, J.o("data", J.o("seq", f.id, "bid", bid > 0 ? bid : null)));
                } else if (f.type == 3 || f.type == 5) {
                    JSONObject body = J.obj(new String(f.body, StandardCharsets.UTF_8));
                    if (body != null) delivered(c.uid, body.optLong("mid"), false);
                } else {
                    JSONObject body = J.obj(new String(f.body, StandardCharsets.UTF_8));
                    JSONObject ack;
                    synchronized (db) {
                        ack = send(c.uid, f.type, f.id, body == null ? new JSONObject() : body);
                    }
                    c.send((byte) 3, f.id, ack);
                }
            }
        } catch (Exception e) {
            if (!socket.isClosed()) ReplacementServer.log("IM connection of " + c.uid + " ended: " + e);
        } finally {
            online.remove(c.uid, c);
            c.close();
        }
    }

    /** A message a client sends: checks it, stores it, delivers it, and returns the ack body. */
    private JSONObject send(long me, byte type, long clientSeq, JSONObject body) {
        JSONObject dup = db.row("sent", me + ":" + clientSeq);
        if (dup != null) return J.o("code", "OK", "data", J.o("seq", clientSeq, "mid", dup.optLong("mid"), "sort", dup.optInt("sort"), "conType", dup.optInt("conType")));
        boolean kf = type == -93 || type == -92;
        long peer = kf ? Api.SYSTEM : body.optLong("to");
        String error = null;
        int conType = 0;
        JSONObject target = api.user(peer);
        if (kf) {
            if (ChatApi.kf(db, me) == null) error = "KF_CON_NOT_OPEN";
        } else if (peer <= Api.SYSTEM || peer == me || (type != -127 && type != -126 && type != -125)) {
            error = "INVALID_PEER";
        } else if (target == null || !target.optBoolean("complete")) {
            error = "USER_NOT_EXIST";
        } else if (api.blocks(peer, me)) {
            error = "BLACKLISTED";
        } else if (api.blocks(me, peer)) {
            error = "BLACKLIST_PEER";
        } else if (api.friends(me, peer)) {
            conType = 1;
        } else if (Objects.requireNonNullElse(ChatApi.con(api, me, peer), J.o()).optInt("status") == 1) {
            conType = 2;
        } else if (target.optInt("canStrangerTalk", 1) != 1 || db.has("tmpClosed", peer + ">" + me)) {
            error = "NOT_FRIEND";
        } else {
            conType = 3;
        }
        String content = null;
        if (error == null && (type == -127 || type == -93)) {
            content = body.optString("msg");
            if (content.trim().isEmpty() || content.length() > 5000) error = "INVALID_STRING";
        } else if (error == null) {
            List<JSONObject> files = api.uploads(body.optString("ut", null), me);
            if (files.isEmpty()) {
                error = "INVALID_FILE_TOKEN";
            } else {
                JSONObject f = files.get(0);
                String url = ReplacementServer.CDN + f.optString("key");
                content = type == -125 ? J.o("url", url, "duration", f.optInt("duration")).toString()
                        : J.o("thumbnail", url, "origin", url, "compressed", "1".equals(f.optString("compressed")) ? 1 : 0,
                        "info", J.o("width", f.optInt("width"), "height", f.optInt("height"))).toString();
            }
        }
        if (error != null) return J.o("code", error, "data", J.o("seq", clientSeq));
        int sort = nextSort(me, peer);
        long mid = db.next("mid", 0);
        long now = System.currentTimeMillis();
        db.put("messages", mid, J.o("id", mid, "to", peer, "sender", me, "type", (int) type, "content", content, "timestamp", now,
                "clientId", clientSeq, "sort", sort, "conType", conType, "delivered", kf));
        db.put("sent", me + ":" + clientSeq, J.o("mid", mid, "sort", sort, "conType", conType));
        db.set("tmpClosed", me + ">" + peer, false);
        if (!kf) deliver(peer, type, J.o("uid", me, "mid", mid, "sort", sort, "timestamp", now, "msg", content, "conType", conType));
        return J.o("code", "OK", "data", J.o("seq", clientSeq, "mid", mid, "sort", sort, "conType", conType));
    }

    /** One client connection; uid is 0 until the token checks out. */
    private static final class Conn {
        final Socket socket;
        volatile long uid;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void send(byte type, long id, JSONObject body) {
            send(type, id, body.toString().getBytes(StandardCharsets.UTF_8));
        }

        synchronized void send(byte type, long id, byte[] body) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(ImFrame.encode(type, id, body));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
