/*
 * Tests what the IM service brings in the background: chat messages and a broadcast popup missed
 * while offline, new messages after a reconnect, a broadcast carried by a heartbeat answer, a
 * resend of an unanswered message, and a refused sign-in. Each test signs in, seeds the server's
 * state tables, starts the service through ImTest.openHome and uses a Peer as the other user. The
 * tests read and set ImSyncManager, BroadcastSeqHandler and MessageQueue statics directly, and
 * ImTest's @After resets them between tests.
 */
package club.bradelix.dianjian.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import app.im.packet.TextContent;
import app.im.sync.BroadcastSeqHandler;
import app.im.sync.ImSyncManager;
import app.im.sync.MessageQueue;
import app.model.Message3;
import app.util.IdGenerator;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.activity.WebViewActivity;
import club.bradelix.dianjian.base.DYApplication;
import crash.report.UrlUtils;

/** What arrives in the background, and the IM connection that brings it. */
public class ImServiceTest extends ImTest {

    @Test
    public void missedMessagesAndAPopupArriveOnConnectAndNewOnesAfterAReconnect() throws Exception {
        long me = signIn("小明").getLong("id");
        try (Peer red = new Peer("小红").online()) {
            // The other user sends while this client is not connected; "OK" means the server
            // accepted the message and holds it for later delivery.
            assertEquals("OK", red.ack(new TextContent(me, "在吗？", true)).getString("code"));
            assertEquals("OK", red.ack(new TextContent(me, "看到回我", true)).getString("code"));
            // The popup and status flags make this broadcast show as a dialog, and its activity
            // 1001 is the module the poster opens below.
            server.state().put("broadcasts", new JSONObject().put("1", new JSONObject().put("id", 1).put("activity", 1001).put("path", "index.html")
                    .put("poster", "poster.png").put("title", "新功能上线").put("ignorable", 1).put("popup", 1).put("status", 1)));

            HomeActivity home = openHome();
            // The message tab is opened so its list renders the conversation that the text check
            // looks for.
            home.findViewById(R.id.home_tab_msg_ll).performClick();
            TextView badge = home.findViewById(R.id.home_tab_msg_count_tv);
            // The badge reads 2 for the two messages sent while offline.
            waitFor("the missed messages", () -> texts(home).containsAll(List.of("小红", "看到回我")) && "2".contentEquals(badge.getText()));
            waitFor("the popup", () -> home.broadcastPresenter != null && home.broadcastPresenter.dialog.isShown());
            JSONObject messages = server.state().getJSONObject("messages");
            // Each message addressed to this user must be marked delivered once the client has
            // fetched it.
            for (String id : messages.keySet()) if (messages.getJSONObject(id).getLong("to") == me) assertTrue(messages.getJSONObject(id).getBoolean("delivered"));
            // The read mark is keyed as "userId>broadcastId".
            assertTrue(server.state().getJSONObject("broadcastsRead").has(me + ">1"));

            idle(600);
            home.broadcastPresenter.dialog.findViewById(R.id.image_poster).performClick();
            // A tap on the poster starts WebViewActivity with the broadcast's activity, 1001, as a
            // string module extra.
            Intent page = shadowOf(app()).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("1001", page.getStringExtra("module"));

            // The current id is recorded so the wait can tell a new connection from the old one.
            int connection = ImSyncManager.connectionId;
            // Closing the socket from outside stands for a dropped link, and the manager must
            // reconnect and sign in again by itself.
            ImSyncManager.socket.close();
            waitFor("the reconnect", () -> ImSyncManager.connectionId > connection && ImSyncManager.authenticated);
            red.send(new TextContent(me, "还在吗", true));
            // 3 is the two earlier messages plus this one.
            waitFor("the new message", () -> texts(home).contains("还在吗") && "3".contentEquals(badge.getText()));
        }
    }

    // The rules the connection rests on.

    @Test
    public void aHeartbeatIsAnsweredAndItsAnswerBringsANewBroadcast() throws Exception {
        signIn("小明");
        // An empty broadcasts table means no popup can come from the first sign-in.
        server.state().put("broadcasts", new JSONObject());
        long start = System.currentTimeMillis();
        HomeActivity home = openHome();
        // Signed in, the connection restarts the heartbeat's clock: then the test moves it on.
        waitFor("the heartbeat's clock", () -> BroadcastSeqHandler.lastSyncTime >= start);
        table("broadcasts").put("2", new JSONObject().put("id", 2).put("activity", 0).put("path", "").put("poster", "poster2.png").put("ignorable", 0).put("popup", 1).put("status", 1));
        // Setting the last sync 34 s in the past is what the test relies on to make the heartbeat
        // due now instead of after a full interval.
        BroadcastSeqHandler.lastSyncTime = System.currentTimeMillis() - 34000;
        // The heartbeat's answer sets lastMsgId, which @After leaves at 0, and seq comes to match
        // it.
        waitFor("the heartbeat answered", () -> BroadcastSeqHandler.lastMsgId != 0 && BroadcastSeqHandler.seq == BroadcastSeqHandler.lastMsgId);
        // Broadcast 2 was added after sign-in, so only the heartbeat's answer can have brought it.
        waitFor("the popup", () -> home.broadcastPresenter != null && home.broadcastPresenter.ad.id == 2 && home.broadcastPresenter.dialog.isShown());
        assertTrue(ImSyncManager.authenticated);
    }

    @Test
    public void aMessageLeftWithoutAnAnswerIsSentAgainAndStoredOnce() throws Exception {
        signIn("小明");
        try (Peer red = new Peer("小红").online()) {
            // Typed before the app stopped: stored, never answered.
            Message3 message = new Message3();
            message.fid = red.uid;
            // Direction 2 and status -1 make this an outgoing message stored but never answered, 4
            // s old.
            message.direction = 2;
            message.type = -127;
            message.content = "刚才没发出去";
            message.status = -1;
            // clientSeq is the key for MessageQueue.pendingMessages and for telling a resend from
            // a new message.
            message.clientSeq = IdGenerator.nextId();
            message.time = new Date(System.currentTimeMillis() - 4000);
            message.sort = 1;
            message.id = UrlUtils.saveMessage(message);

            openHome();
            // On connect the app sends the stored message, and the peer gets it as a packet of
            // type -127.
            assertEquals("刚才没发出去", red.next((byte) -127).getJSONObject("data").getString("msg"));
            // Status 0 shows the server answered, and the row now holds the server's mid.
            waitFor("the answer", () -> stored(message.id).status == 0);
            long mid = stored(message.id).mid;

            // The answer is lost on the way: the once-a-second pass sends the message again.
            message.time = new Date(System.currentTimeMillis() - 4000);
            // Putting the message back into both queues imitates an answer that never arrived.
            MessageQueue.pendingMessages.put(message.clientSeq, message);
            MessageQueue.retryQueue.add(message);
            // The second answer removes the message from pending.
            waitFor("the second answer", () -> !MessageQueue.pendingMessages.containsKey(message.clientSeq));
            // The same mid and a single server copy show that the resend was recognised as the
            // same message.
            assertEquals(mid, (long) stored(message.id).mid);
            int copies = 0;
            JSONObject messages = server.state().getJSONObject("messages");
            for (String id : messages.keySet()) if ("刚才没发出去".equals(messages.getJSONObject(id).optString("content"))) copies++;
            assertEquals(1, copies);
        }
    }

    /**
     * Reads a stored message back by its local row id through UrlUtils.messageFromCursor and
     * closes the cursor before returning.
     */
    private static Message3 stored(long id) {
        Cursor cursor = DYApplication.database.rawQuery("select * from zy_message where id = ?", new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        Message3 message = UrlUtils.messageFromCursor(cursor);
        cursor.close();
        return message;
    }

    @Test
    public void aRefusedSignInLeavesTheClientOfflineAndFreeToTryAgain() throws Exception {
        signIn("小明");
        // connect runs on its own thread and join waits at most 20 s, so a hang fails the
        // assertions instead of stalling the test.
        Thread refused = new Thread(() -> ImSyncManager.connect("not-a-token"));
        refused.start();
        refused.join(20000);
        // All four flags must be clear after the refusal, or the next connect below could not
        // proceed.
        assertFalse(ImSyncManager.authenticated || ImSyncManager.connected || ImSyncManager.connecting.get() || ImSyncManager.reconnectInProgress.get());

        // The same call with the real token must then succeed.
        Thread accepted = new Thread(() -> ImSyncManager.connect(DYApplication.authToken.token));
        accepted.start();
        accepted.join(20000);
        assertTrue(ImSyncManager.authenticated);
    }
}
