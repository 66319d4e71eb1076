package club.bradelix.dianjian.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.im.packet.HandshakePacket;
import app.im.packet.MessageContent;
import app.im.packet.PacketHeader;
import app.im.sync.ActionStatsHandler;
import app.im.sync.BroadcastSeqHandler;
import app.im.sync.ImSyncManager;
import app.im.sync.MessageQueue;
import app.message.ChatMessage;
import app.net.HttpRequest;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.base.DYApplication;

/**
 * Base of the tests of the IM jobs: the app's IM service started the way Android starts it, and
 * the other user of a chat. The app's statics hold one signed-in user, so the other user is driven
 * through the server with that user's token: IM packets built by the app's own packet classes on
 * a socket of its own, and HTTP calls through the app's HttpRequest.
 */
public abstract class ImTest extends AppTest {

    /** Home, with the IM service that it asked for running and signed in to the IM server. */
    protected static HomeActivity openHome() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(IMService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(IMService.class, service).create().startCommand(0, 1);
        waitFor("the IM sign-in", () -> ImSyncManager.authenticated);
        return home;
    }

    /** A table of the server's storage, made when it is not there yet: for data an admin enters. */
    protected static JSONObject table(String name) throws JSONException {
        synchronized (server.state()) {
            if (!server.state().has(name)) server.state().put(name, new JSONObject());
            return server.state().getJSONObject(name);
        }
    }

    /** Taps the shown view with this text (its nearest ancestor that takes clicks). */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text + " in " + texts(root), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Touches the shown view with this text where it stands on the window, as a finger does. */
    protected static void touch(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text + " in " + texts(root), view);
        touch(view);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The sheet, picker or other dialog shown last. */
    protected static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @After
    public final void stopIm() {
        ImSyncManager.disconnect();
        ImSyncManager.syncStarted = false;
        MessageQueue.taskQueue.clear();
        MessageQueue.pendingMessages.clear();
        MessageQueue.retryQueue.clear();
        ActionStatsHandler.action1Count.set(0);
        ActionStatsHandler.action2Count.set(0);
        ActionStatsHandler.action3Count.set(0);
        ActionStatsHandler.action4Count.set(0);
        BroadcastSeqHandler.lastMsgId = 0;
        BroadcastSeqHandler.seq = 0;
    }

    /** Another user of the server. */
    protected static final class Peer implements AutoCloseable {
        public final long uid;
        public final String token;
        private Socket socket;
        private OutputStream out;
        private final LinkedBlockingQueue<ChatMessage> inbox = new LinkedBlockingQueue<>();

        public Peer(String nickname) throws Exception {
            JSONObject login = server.seedUser(newTel(), nickname, "pass1234");
            token = login.getString("token");
            uid = login.getJSONObject("user").getLong("id");
        }

        private Peer(long uid, String token) {
            this.uid = uid;
            this.token = token;
        }

        /** The signed-in user, for what that user did before the test's screens (server calls only). */
        public static Peer me() {
            return new Peer(DYApplication.authToken.uid, DYApplication.authToken.token);
        }

        /** Signs in to the IM server the way ImSyncManager does. */
        public Peer online() throws Exception {
            socket = new Socket("127.0.0.1", server.imPort());
            out = socket.getOutputStream();
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        ChatMessage packet = PacketHeader.read(socket.getInputStream());
                        if (packet != null) inbox.add(packet);
                    }
                } catch (Exception closed) {
                    // the connection ended
                }
            });
            reader.setDaemon(true);
            reader.start();
            send(new HandshakePacket());
            next((byte) 64);
            send(new HandshakePacket(token, 0));
            assertEquals("OK", next((byte) 1).getString("code"));
            return this;
        }

        public void send(MessageContent packet) throws Exception {
            out.write(packet.encode());
            out.flush();
        }

        /** Sends a message and returns the server's answer to it (type 3). */
        public JSONObject ack(MessageContent packet) throws Exception {
            send(packet);
            JSONObject ack;
            do ack = next((byte) 3); while (ack.getJSONObject("data").getLong("seq") != packet.header.seq);
            return ack;
        }

        /** The JSON body of the next packet of this type the server sends, while the app runs. */
        public JSONObject next(byte type) throws Exception {
            JSONObject[] body = new JSONObject[1];
            waitFor("a packet of type " + type, () -> {
                for (ChatMessage p; (p = inbox.poll()) != null; ) {
                    if (((byte[]) p.payload)[5] != type) continue;
                    try {
                        body[0] = type == 64 ? new JSONObject() : new JSONObject(new String((byte[]) p.rawJson, StandardCharsets.UTF_8));
                    } catch (JSONException e) {
                        throw new AssertionError(e);
                    }
                    return true;
                }
                return false;
            });
            return body[0];
        }

        /** An API call as this user; returns its data, or fails with the error code. */
        public JSONObject call(String path, String... params) throws Exception {
            HttpRequest request = new HttpRequest("https://api.service.example" + path);
            request.method = "POST";
            request.headers = Map.of("Authorization", "Bearer " + token);
            for (int i = 0; i < params.length; i += 2) request.addParam(params[i], params[i + 1]);
            return answer(request);
        }

        /** Uploads a chat file as this user, the way MediaSender does; returns its key, the message's ut. */
        public String upload(byte[] data) throws Exception {
            JSONObject tokens = call("/upload/token", "action", "7", "count", "1").getJSONObject("tokens");
            String key = tokens.keys().next();
            HttpRequest request = new HttpRequest("https://upload.qiniup.com");
            request.method = "POST";
            request.noAuth = true;
            request.useSsl = false;
            request.addParam("x:upload_token", key.split("_")[0]);
            request.addParam("token", tokens.getString(key));
            request.addParam("key", key);
            request.requestType = 3;
            request.parts.add(new HttpRequest.BytesPart(data));
            answer(request);
            return key;
        }

        private static JSONObject answer(HttpRequest request) throws Exception {
            String[] body = new String[1];
            request.stringCallback = text -> body[0] = text;
            request.execute();
            assertNotNull("no answer from " + request.url, body[0]);
            JSONObject result = new JSONObject(body[0]);
            assertEquals(result.toString(), "OK", result.getString("code"));
            return result.optJSONObject("data") == null ? new JSONObject() : result.getJSONObject("data");
        }

        @Override
        public void close() throws Exception {
            if (socket != null) socket.close();
        }
    }
}
