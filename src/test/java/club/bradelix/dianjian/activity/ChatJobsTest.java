/*
 * Drives the one-to-one chat screen end to end, with Peer objects acting as the other users who
 * send, upload, call the server and read the packets the app sends them. Each test signs in, opens
 * the home screen, often lets a peer start a conversation, and then opens ChatActivity through
 * openConversation. The tests cover text, emoji, pictures, voice, closing or blacklisting a
 * stranger, ending a resonance and the assistant's service panel. Results are checked in three
 * places: the text on screen, the packets a peer receives, and the test server's state JSON or the
 * app's SQLite tables. Timing rests on waitFor polling and idle pauses between taps.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

import app.im.packet.TextContent;
import app.im.packet.UrlContent;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.im.ImTest;

/** Chatting one to one. */
public class ChatJobsTest extends ImTest {

    /**
     * Encodes a blank RGB image as PNG bytes in memory; only the size tells two pictures apart, so
     * png(60, 80) and png(50, 30) come back later as "60x80" and "50x30".
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The messages tab, its row of the conversation with `nickname` tapped: the chat it opens. */
    private static ChatActivity openConversation(HomeActivity home, String nickname, String latest) throws Exception {
        // The conversation list belongs to the messages tab, so that tab is selected before the
        // list is looked up.
        home.findViewById(R.id.home_tab_msg_ll).performClick();
        RecyclerView list = home.findViewById(R.id.fgm_msg_con_rcy_view);
        // Polls until the first row shows both the nickname and the latest preview, which is the
        // row tapped next.
        waitFor("the conversation with " + nickname, () -> list.getChildCount() > 1 && texts(list.getChildAt(0)).containsAll(List.of(nickname, latest)));
        list.getChildAt(0).findViewById(R.id.item_fgm_msg_con_item_left_view).performClick();
        // follow returns the ChatActivity that the row's tap started.
        return follow(ChatActivity.class);
    }

    /**
     * Returns the first stored message from `from` with the given type that the key iteration
     * meets; if none exists it throws AssertionError instead of returning null, so the failure
     * names the type and sender.
     */
    private static JSONObject storedMessage(long from, int type) throws Exception {
        JSONObject messages = server.state().getJSONObject("messages");
        for (String id : messages.keySet()) {
            JSONObject m = messages.getJSONObject(id);
            if (m.getLong("sender") == from && m.getInt("type") == type) return m;
        }
        throw new AssertionError("no message of type " + type + " from " + from);
    }

    /**
     * 小红 opens with a text and a picture; 小明 is refused a blank message, sends text with an emoji,
     * sends two pictures at once, and finally opens 小红's picture at full size.
     */
    @Test
    public void twoStrangersSendEachOtherTextEmojiAndImages() throws Exception {
        // The signed-in user's id is the receiver that 小红's packets are addressed to.
        long me = signIn("小明").getLong("id");
        try (Peer red = new Peer("小红").online()) {
            HomeActivity home = openHome();
            red.send(new TextContent(me, "你好😀", true));
            // 小红 uploads a 40x30 PNG and sends its url, so the conversation preview that
            // openConversation waits for becomes "[图片]".
            red.send(new UrlContent(0, me, red.upload(png(40, 30))));
            ChatActivity chat = openConversation(home, "小红", "[图片]");
            waitFor("the messages", () -> texts(chat).contains("你好😀"));

            // Three spaces count as blank: sending must show "不能发送空白消息", and that dialog is closed
            // before anything else is typed.
            chat.inputLayer.editText.setText("   ");
            chat.inputLayer.sendButton.performClick();
            idle(100);
            assertTrue(texts(chat).contains("不能发送空白消息"));
            chat.confirmDialog.positiveButton.performClick();

            idle(600);
            chat.inputLayer.editText.setText("在的");
            // Puts the cursor after both characters of "在的", so the emoji goes at the end rather
            // than before the text.
            chat.inputLayer.editText.setSelection(2);
            chat.findViewById(R.id.cv_chat_input_layer_emoji_icon).performClick();
            idle(300);
            // Taps the first emoji in the panel; the test only requires the text to become 在的
            // followed by a bracketed code, and it does not pin the code's name.
            chat.inputLayer.emojiToolSpace.emojiList.getChildAt(0).performClick();
            String typed = chat.inputLayer.editText.getText().toString();
            assertTrue(typed, typed.matches("在的\\[.+]"));
            idle(600);
            chat.inputLayer.sendButton.performClick();
            // The -127 packet 小红 receives must carry exactly the typed text, bracketed emoji code
            // included.
            assertEquals(typed, red.next((byte) -127).getJSONObject("data").getString("msg"));

            // The two files have different sizes so that each message can be matched to its own
            // picture.
            File photo = new File(app().getCacheDir(), "photo.png");
            java.nio.file.Files.write(photo.toPath(), png(60, 80));
            File second = new File(app().getCacheDir(), "second.png");
            java.nio.file.Files.write(second.toPath(), png(50, 30));
            // The read permission is granted before the attach tool is used.
            shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
            idle(600);
            chat.inputLayer.attachIcon.performClick();
            idle(300);
            chat.inputLayer.toolList.getChildAt(0).performClick();
            Intent wall = shadowOf(app()).getNextStartedActivity();
            // The first tool in the attach list must start PhotoWallActivity, which is checked
            // from the next started intent.
            assertEquals(PhotoWallActivity.class.getName(), wall.getComponent().getClassName());
            ArrayList<Uri> picked = new ArrayList<>();
            picked.add(Uri.fromFile(photo));
            picked.add(Uri.fromFile(second));
            // The broadcast action ends with the broadcastId extra taken from the wall's intent,
            // so the selection goes back to the chat that started the wall.
            Intent pick = new Intent("club.bradelix.dianjian.broadcast_local_select_images_" + wall.getIntExtra("broadcastId", 0));
            pick.putExtra("images", picked);
            LocalBroadcastManager.getInstance(app()).sendBroadcast(pick);
            // Two pictures picked together: two messages, each with its own picture's file and size.
            Set<String> sizes = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                // Each picture message's msg is itself a JSON string that holds the origin url and
                // an info object with width and height.
                JSONObject image = new JSONObject(red.next((byte) -126).getJSONObject("data").getString("msg"));
                String origin = image.getString("origin");
                // Only the last path segment of origin is kept and fetched from the test server's
                // /cdn/ path, so the decoded image is the file that was actually uploaded.
                BufferedImage file = ImageIO.read(new java.net.URL(server.baseUrl() + "/cdn/" + origin.substring(origin.lastIndexOf('/') + 1)).openStream());
                JSONObject info = image.getJSONObject("info");
                assertEquals(info.getInt("width") + "x" + info.getInt("height"), file.getWidth() + "x" + file.getHeight());
                sizes.add(file.getWidth() + "x" + file.getHeight());
            }
            // The set proves both pictures were sent; two messages carrying the same picture would
            // leave a single entry.
            assertEquals(Set.of("60x80", "50x30"), sizes);

            // The server stores the text message with the same content that 小红 received.
            assertEquals(typed, storedMessage(me, -127).getString("content"));
            assertTrue(storedMessage(red.uid, -126).getBoolean("delivered"));

            // The picture 小红 sent, full size.
            int at = 0;
            while (chat.messageAdapter.messages.get(at).type != -126) at++;
            // Scrolls to the first -126 message in the adapter, because
            // findViewHolderForAdapterPosition gives null for rows that are not laid out.
            chat.messageList.scrollToPosition(at);
            idle(100);
            chat.messageList.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.item_chat_img_iv).performClick();
            ChatImageCarouselActivity carousel = follow(ChatImageCarouselActivity.class);
            // The carousel counts as loaded once its retry label "重试" is gone.
            waitFor("the full picture", () -> !texts(carousel).contains("重试"));
        }
    }

    /** Sound as the app's recorder writes it: ADTS frames of 1024 samples at 44.1 kHz. */
    private static byte[] voice(int seconds) {
        // For 3 seconds: 3*44100/1024 = 129 frames after integer division, each 15 bytes (a 7-byte
        // header and 8 zero bytes), so voice(3) is 1935 bytes.
        int frames = seconds * 44100 / 1024, length = 7 + 8;
        byte[] out = new byte[frames * length];
        for (int i = 0; i < frames; i++) {
            // The header is built from `length`, which the shifts and masks spread over three of
            // its bytes, so changing the frame length changes the header.
            byte[] header = {(byte) 255, (byte) -15, (byte) 80, (byte) ((length >> 11) + 64), (byte) ((length & 2047) >> 3), (byte) (((length & 7) << 5) + 31), (byte) -4};
            // Only the 7 header bytes are copied, so each frame's payload stays zero.
            System.arraycopy(header, 0, out, i * length, 7);
        }
        return out;
    }

    /**
     * A 3-second clip from 小红 is shown, then 小明 records and sends a 4-second clip.
     */
    @Test
    public void voiceMessagesBothWays() throws Exception {
        long me = signIn("小明").getLong("id");
        try (Peer red = new Peer("小红").online()) {
            HomeActivity home = openHome();
            // The 129 frames of 1024 samples last about 2.995 seconds, which the chat is expected
            // to show as 3".
            red.send(new UrlContent(2, me, red.upload(voice(3))));
            ChatActivity chat = openConversation(home, "小红", "[语音]");
            waitFor("the voice message", () -> texts(chat).contains("3\""));

            // The recording permission is granted before the voice icon is tapped.
            shadowOf(app()).grantPermissions("android.permission.RECORD_AUDIO");
            chat.inputLayer.voiceIcon.performClick();
            idle(300);
            // The take comes from MonologueJobsTest.record, which records about four seconds and
            // confirms, hence the duration 4 checked below.
            MonologueJobsTest.record(chat.inputLayer.voiceRecorder);
            JSONObject sent = new JSONObject(red.next((byte) -125).getJSONObject("data").getString("msg"));
            assertEquals(4, sent.getInt("duration"));
            // The whole JSON sent to 小红 must equal the content the server stored for 小明's -125
            // message.
            assertEquals(sent.toString(), storedMessage(me, -125).getString("content"));
            waitFor("the voice sent", () -> texts(chat).contains("4\""));
        }
    }

    /**
     * Counts rows of `table` whose column `where` equals fid; only the id is bound, the table and
     * column are pasted into the SQL, and the cursor is closed once the count is read.
     */
    private static int stored(String table, String where, long fid) {
        android.database.Cursor cursor = DYApplication.database.rawQuery("select count(*) from " + table + " where " + where + " = ?",
                new String[]{String.valueOf(fid)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Two strangers: 小红's chat is closed and deleted, 小蓝's is blacklisted, and afterwards each of
     * them is refused when sending again.
     */
    @Test
    public void aStrangersChatIsClosedAndDeletedOrBlacklisted() throws Exception {
        long me = signIn("小明").getLong("id");
        try (Peer red = new Peer("小红").online(); Peer blue = new Peer("小蓝").online()) {
            HomeActivity home = openHome();
            red.send(new TextContent(me, "在吗", true));
            ChatActivity chat = openConversation(home, "小红", "在吗");
            // The avatar menu is opened only after the session type reaches 3, the value this test
            // takes as a stranger's chat.
            waitFor("a stranger's chat", () -> chat.session.type == 3);
            idle(600);
            chat.avatarView.performClick();
            tap(dialog(), "关闭并删除会话");
            waitFor("the chat closed", chat::isFinishing);
            // The server records the closing under the key "me>peer", written from the signed-in
            // user's side.
            assertTrue(server.state().getJSONObject("tmpClosed").has(me + ">" + red.uid));
            // The message rows are matched on fid and the conversation rows on cid; together they
            // must reach zero for 小红.
            waitFor("the chat's rows deleted", () -> stored("zy_message", "fid", red.uid) + stored("zy_conversation", "cid", red.uid) == 0);
            waitFor("the row gone", () -> !texts(home).contains("小红"));
            // ack gives the server's reply to 小红's send, which must be refused with NOT_FRIEND
            // after the close.
            assertEquals("NOT_FRIEND", red.ack(new TextContent(me, "还在吗", true)).getString("code"));

            blue.send(new TextContent(me, "你好", true));
            ChatActivity second = openConversation(home, "小蓝", "你好");
            waitFor("a stranger's chat", () -> second.session.type == 3);
            idle(600);
            second.avatarView.performClick();
            tap(dialog(), "拉黑");
            waitFor("the chat closed", second::isFinishing);
            // The blacklist uses the same "me>peer" key as tmpClosed.
            assertTrue(server.state().getJSONObject("blacklist").has(me + ">" + blue.uid));
            assertEquals("BLACKLISTED", blue.ack(new TextContent(me, "为什么", true)).getString("code"));
        }
    }

    /**
     * 小明 posts a monologue and 小红 likes it, which opens a chat previewed as "你们之间产生了共鸣"; ending it
     * from the avatar menu must reach 小红, the home list and the server.
     */
    @Test
    public void aResonanceIsEnded() throws Exception {
        signIn("小明");
        try (Peer red = new Peer("小红").online()) {
            Peer.me().call("/topic/chat/add", "content", "{\"txt\":\"今晚的月亮\"}");
            HomeActivity home = openHome();
            // The first key of topicChats is taken as the monologue just added.
            String cid = server.state().getJSONObject("topicChats").keys().next();
            red.call("/topic/chat/swipe", "cid", cid, "like", "1");
            ChatActivity chat = openConversation(home, "小红", "你们之间产生了共鸣");
            waitFor("a resonance", () -> chat.session.type == 2);
            idle(600);
            chat.avatarView.performClick();
            tap(dialog(), "结束共鸣");
            // 小红's next -88 packet must carry status 0.
            assertEquals(0, new JSONObject(red.next((byte) -88).getJSONObject("data").getString("msg")).getInt("status"));
            waitFor("the chat closed", chat::isFinishing);
            waitFor("the ended resonance", () -> texts(home).contains("共鸣已结束"));
            // The resonance is expected to be the conversation stored under id "1".
            assertEquals(0, server.state().getJSONObject("cons").getJSONObject("1").getInt("status"));
        }
    }

    /** The assistant's chat, reached from the settings, its activities and a service request. */
    @Test
    public void customerServiceThroughTheAssistant() throws Exception {
        // The assistant is reached from settings; the service panel's activities and a service
        // request are exercised, and the request is then cancelled.
        signIn("小明");
        // The service types and the activity are seeded before the home screen opens, so the
        // screens reached later can list them.
        table("config").put("kfTypes", new org.json.JSONArray("[{\"id\":1,\"name\":\"账号问题\"},{\"id\":2,\"name\":\"举报申诉\"}]"));
        table("activities").put("1", new JSONObject("{\"id\":1,\"name\":\"夏日摄影赛\",\"topic\":\"#摄影\",\"startTime\":1}"));
        HomeActivity home = openHome();
        home.findViewById(R.id.home_tab_mine_ll).performClick();
        home.findViewById(R.id.fgm_mine_settings_rl).performClick();
        follow(SettingsActivity.class).findViewById(R.id.to_profile).performClick();
        // The profile opens after an asynchronous load, so the test polls until an activity has
        // been started.
        waitFor("the assistant's page", () -> shadowOf(app()).peekNextStartedActivity() != null);
        ThirdPersonMineActivity page = follow(ThirdPersonMineActivity.class);
        assertTrue(texts(page).contains("新手小助手"));
        page.findViewById(R.id.msg_bg_area).performClick();
        ChatActivity chat = follow(ChatActivity.class);

        chat.inputLayer.editText.setText("有人吗");
        chat.inputLayer.sendButton.performClick();
        // Sending before any service session is requested is refused with "客服会话未开启".
        waitFor("the refusal", () -> texts(chat).contains("客服会话未开启"));

        idle(600);
        tap(chat.kfPanel, "活动分类");
        ActivityActivity activities = follow(ActivityActivity.class);
        waitFor("the activities", () -> texts(activities).contains("夏日摄影赛"));

        idle(600);
        tap(chat.kfPanel, "客服申请");
        waitFor("the types", () -> chat.kfTypePicker != null);
        // Value 1 picks the second seeded type, 举报申诉, which the assertion at the end of the
        // request expects to see in brackets.
        chat.kfTypePicker.wheel.setValue(1);
        touch(chat.getWindow().getDecorView(), "确定");
        Intent started = shadowOf(app()).getNextStartedActivity();
        // The request screen is opened from the exact intent the chat started, so the same intent
        // can carry the result back by receiveResult.
        RequestWithSimpleTextActivity request = open(RequestWithSimpleTextActivity.class, started);
        assertTrue(texts(request).contains("客服申请"));
        ((android.widget.EditText) request.findViewById(R.id.ed_with_counter)).setText("我的帖子被误删了");
        request.findViewById(R.id.btn_action).performClick();
        waitFor("the request sent", request::isFinishing);
        shadowOf(chat).receiveResult(started, shadowOf(request).getResultCode(), shadowOf(request).getResultIntent());
        idle(100);
        assertTrue(texts(chat).containsAll(List.of("[举报申诉]", "排队等待中...", "申请客服会话:[举报申诉]")));
        // The server keeps the request under id "1", with the typed text as its tip.
        JSONObject kf = server.state().getJSONObject("kf").getJSONObject("1");
        assertEquals("我的帖子被误删了", kf.getString("tip"));

        idle(600);
        chat.inputLayer.editText.setText("在吗");
        chat.inputLayer.sendButton.performClick();
        // Polls with storedMessageTo, which returns null until a -93 message to that id appears.
        waitFor("the message sent", () -> storedMessageTo(Long.parseLong("10000001"), -93) != null);

        idle(600);
        // Cancelling from the info bar asks for confirmation; the request's status is then
        // expected to be 3.
        tap(chat.chatInfoBar, "取消");
        idle(600);
        chat.confirmDialog.positiveButton.performClick();
        waitFor("the request cancelled", () -> texts(chat).contains("取消申请") && !texts(chat).contains("排队等待中..."));
        assertEquals(3, kf.getInt("status"));
    }

    /**
     * Unlike storedMessage, this matches the receiver "to", returns null when nothing matches or
     * when there is no messages object, and so can be polled inside waitFor; optLong and optInt
     * give 0 for missing fields.
     */
    private static JSONObject storedMessageTo(long to, int type) {
        JSONObject messages = server.state().optJSONObject("messages");
        for (String id : messages == null ? java.util.Set.<String>of() : messages.keySet()) {
            JSONObject m = messages.optJSONObject(id);
            if (m.optLong("to") == to && m.optInt("type") == type) return m;
        }
        return null;
    }
}
