package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.api.ApiClient;
import app.api.ConfigStore;
import app.model.TopicChat;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.activity.TopicChatDetailActivity;
import club.bradelix.dianjian.activity.TopicChatFilterActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.DuplexSeekBar;

/** Other users' monologue cards on the meet/monologue tab, and the rules they rest on. */
public class TopicChatJobsTest extends AppTest {

    @Test
    public void swipingAMonologueRightOpensAResonanceChat() throws Exception {
        noMonologues();
        signIn("小红");
        publish(new JSONObject().put("txt", "今晚的月亮很圆").put("voice", upload(15, "voice".getBytes())));
        signIn("小明");
        deviceMediaPlayer();
        HomeActivity home = open(HomeActivity.class);
        TopicChatFragment cards = monologueTab(home);
        assertTrue(texts(cards.getView()).containsAll(List.of("今晚的月亮很圆", "小红")));

        // Listen to it on its detail screen.
        topCard(cards).performClick();
        TopicChatDetailActivity detail = followScene(home, TopicChatDetailActivity.class);
        assertTrue(texts(detail).containsAll(List.of("今晚的月亮很圆", "小红")));
        detail.findViewById(R.id.voice_layout).performClick();
        waitFor("the voice played to its end", () -> detail.audioPlayer != null && shadowOf(detail.audioPlayer.player).getCurrentPositionRaw() == 3000);

        TopicChat card = cards.adapter.items.get(0);
        swipe(cards, 0.7f);
        waitFor("the messages tab", () -> home.currentIndex == 2);
        JSONObject con = chatsOf(DYApplication.userInfo.getUid()).get(0);
        assertEquals(card.id, con.getLong("tc"));
        assertEquals(card.owner, con.getLong("b"));
        waitFor("the chat in the list", () -> texts(home).containsAll(List.of("小红", "你们之间产生了共鸣")));
    }

    /**
     * A card's voice plays from the card itself: the first tap downloads and plays it, the next
     * pauses and the one after resumes; passing that card and liking the next, whose voice plays
     * the same way, reach the server.
     */
    @Test
    public void aCardsVoicePlaysPausesAndResumesOnTheCard() throws Exception {
        noMonologues();
        signIn("小兰");
        publish(new JSONObject().put("txt", "第一段").put("voice", upload(15, "voice1".getBytes())));
        signIn("小红");
        publish(new JSONObject().put("txt", "第二段").put("voice", upload(15, "voice2".getBytes())));
        JSONObject me = signIn("小明");
        deviceMediaPlayer();
        HomeActivity home = open(HomeActivity.class);
        TopicChatFragment cards = monologueTab(home);
        // Frames come as the clock passes, as on a device: the playing disc's endless spin would
        // otherwise run the clock on to the voice's end within one frame.
        ShadowChoreographer.setPaused(true);
        idle(100);

        for (int card = 0; card < 2; card++) {
            long id = cards.adapter.items.get(0).id;
            View voice = cards.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.audio_vp_container);
            voice.performClick();
            waitFor("the voice playing", () -> cards.adapter.player != null && cards.adapter.player.isPlaying());
            idle(600);
            voice.performClick();
            assertTrue(!cards.adapter.player.isPlaying());
            idle(600);
            voice.performClick();
            assertTrue(cards.adapter.player.isPlaying());
            swipe(cards, card == 0 ? -0.35f : 0.35f);
            waitFor("the swipe on the server", () -> server.state().optJSONObject("swipes").has(me.optLong("id") + ">" + id));
        }
        waitFor("the messages tab", () -> home.currentIndex == 2);
        assertEquals(1, chatsOf(me.getLong("id")).size());
    }

    /** Leaving the tab while the first voice still downloads: it plays once it comes. */
    @Test
    public void aVoiceStillDownloadingOutlivesLeavingTheTab() throws Exception {
        noMonologues();
        signIn("小兰");
        publish(new JSONObject().put("txt", "第一段").put("voice", upload(15, "voice1".getBytes())));
        signIn("小明");
        deviceMediaPlayer();
        HomeActivity home = open(HomeActivity.class);
        TopicChatFragment cards = monologueTab(home);
        ShadowChoreographer.setPaused(true);
        cards.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.audio_vp_container).performClick();
        home.findViewById(R.id.home_tab_msg_ll).performClick();
        idle(600);
        monologueTab(home);
        waitFor("the voice playing", () -> cards.adapter.player != null && cards.adapter.player.isPlaying());
    }

    /**
     * A card goes only when dragged past half its width: left passes, right likes and opens a
     * chat. A like on someone one already resonates with gets the code's message and the card
     * comes back on top.
     */
    @Test
    public void swipesPassLikeOrReturnTheCard() throws Exception {
        noMonologues();
        signIn("小兰");
        publish(new JSONObject().put("txt", "第一段"));
        signIn("小红");
        publish(new JSONObject().put("txt", "第二段"));
        publish(new JSONObject().put("txt", "第三段"));
        JSONObject me = signIn("小明");
        HomeActivity home = open(HomeActivity.class);
        TopicChatFragment cards = monologueTab(home);

        long first = cards.adapter.items.get(0).id;
        swipe(cards, 0.25f);
        assertEquals("第一段", cards.adapter.items.get(0).content);
        swipe(cards, -0.35f);
        waitFor("the pass", () -> server.state().optJSONObject("swipes").has(me.optLong("id") + ">" + first));
        assertEquals("第二段", cards.adapter.items.get(0).content);
        assertEquals(0, chatsOf(me.getLong("id")).size());
        swipe(cards, 0.35f);
        waitFor("the messages tab", () -> home.currentIndex == 2);

        home.findViewById(R.id.layout_tabbehavior).performClick();
        idle(600);
        swipe(cards, 0.35f);
        waitFor("the message", () -> texts(home).contains("您已经与对方建立共鸣。\n可以先关闭上一个，再右滑"));
        assertEquals("第三段", cards.adapter.items.get(0).content);
        assertEquals(1, chatsOf(me.getLong("id")).size());
    }

    /**
     * A card's words stand whole in its text band, clear of the name, place and voice rows: one
     * line where the card's gravity is left, three where it is bottom right, and three from the
     * top of a card that is all text. Text is measured with the device's fonts.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCardsTextStandsWholeClearOfTheUsersRows() throws Exception {
        noMonologues();
        signIn("小兰");
        publish(new JSONObject().put("txt", "周末想去爬香山，有人一起吗").put("location", "{\"city\":\"北京市\",\"poi\":\"香山公园\"}")
                .put("voice", upload(15, "voice1".getBytes())));
        signIn("小红");
        publish(new JSONObject().put("txt", "今晚的月亮\n很圆\n一起散步吗").put("gravity", 4)
                .put("location", "{\"city\":\"北京市\",\"poi\":\"王府井\"}").put("voice", upload(15, "voice2".getBytes())));
        signIn("小芳");
        publish(new JSONObject().put("txt", "整张卡片\n都是我的\n文字").put("full", true)
                .put("location", "{\"city\":\"北京市\",\"poi\":\"后海\"}").put("voice", upload(15, "voice3".getBytes())));
        signIn("小明");
        HomeActivity home = open(HomeActivity.class);
        TopicChatFragment cards = monologueTab(home);
        int[][] cases = {{1, Gravity.LEFT | Gravity.TOP}, {3, Gravity.BOTTOM | Gravity.RIGHT}, {3, Gravity.LEFT | Gravity.TOP}};
        for (int[] card : cases) {
            View top = topCard(cards);
            TextView text = top.findViewById(R.id.content_text_tv);
            assertEquals(card[0], text.getLineCount());
            assertTrue(text.getMaxLines() >= card[0]);
            assertEquals(card[1], text.getGravity());
            Rect words = onWindow(text);
            words.top += text.getTotalPaddingTop();
            words.bottom = words.top + text.getLayout().getLineBottom(card[0] - 1);
            assertTrue(onWindow(top).contains(words));
            for (int row : new int[]{R.id.nickname_container, R.id.geo_location_container, R.id.audio_vp_container}) {
                assertFalse(Rect.intersects(words, onWindow(top.findViewById(row))));
            }
            swipe(cards, -0.7f);
        }
    }

    private static Rect onWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * The filter: 女 is sent as sex 0, a narrowed age range as ageMax and a distance other than
     * the limit as distance with the user's location; a monologue failing any of them is left out.
     * The limit itself means any distance.
     */
    @Test
    public void theFilterSendsGenderAgeAndDistance() throws Exception {
        noMonologues();
        String near = "{\"lat\":39.92,\"lon\":116.40,\"city\":\"北京市\",\"poi\":\"王府井\"}";
        JSONObject users = server.state().getJSONObject("users");
        users.getJSONObject(signIn("小红").getString("id")).put("gender", 0);
        publish(new JSONObject().put("txt", "她在附近").put("location", near));
        users.getJSONObject(signIn("小兰").getString("id")).put("gender", 0).put("birthday", "1985-01-01");
        publish(new JSONObject().put("txt", "年纪大些").put("location", near));
        users.getJSONObject(signIn("小芳").getString("id")).put("gender", 0);
        publish(new JSONObject().put("txt", "离得很远").put("location", "{\"lat\":41.5,\"lon\":116.40}"));
        signIn("小刚");
        publish(new JSONObject().put("txt", "他是男生").put("location", near));
        signIn("小明");
        shadowOf(app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        HomeActivity home = open(HomeActivity.class);
        TopicChatFragment cards = monologueTab(home);
        assertEquals(5, cards.adapter.items.size());

        cards.getView().findViewById(R.id.setup_filter_btn).performClick();
        waitFor("the filter screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent request = shadowOf(app()).peekNextStartedActivity();
        TopicChatFilterActivity filter = follow(TopicChatFilterActivity.class);
        filter.findViewById(R.id.sex).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "女");
        drag(filter.findViewById(R.id.ageSlider), 30);
        drag(filter.findViewById(R.id.distanceSlider), 5);
        assertTrue(texts(filter).containsAll(List.of("女", "18 - 30", "5km")));
        idle(600);
        filter.findViewById(R.id.confirmButton).performClick();
        assertTrue(filter.isFinishing());
        shadowOf(home).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitFor("the filtered cards", () -> cards.adapter.items.size() == 2);
        assertEquals("她在附近", cards.adapter.items.get(0).content);

        // The distance at its limit (无限制) sends no distance: the far one comes back.
        cards.getView().findViewById(R.id.setup_filter_btn).performClick();
        Intent again = shadowOf(app()).peekNextStartedActivity();
        TopicChatFilterActivity unlimited = follow(TopicChatFilterActivity.class);
        drag(unlimited.findViewById(R.id.distanceSlider), 100);
        assertTrue(texts(unlimited).containsAll(List.of("女", "18 - 30", "无限制")));
        unlimited.findViewById(R.id.confirmButton).performClick();
        shadowOf(home).receiveResult(again, shadowOf(unlimited).getResultCode(), shadowOf(unlimited).getResultIntent());
        waitFor("the cards at any distance", () -> cards.adapter.items.size() == 3);
        assertEquals("离得很远", cards.adapter.items.get(1).content);

        // Both ages kept alike, one thumb dragged onto the other: a touch there still moves one.
        ConfigStore.setConfigValue("topic_chat_filter_params", "{\"ageMin\":25,\"ageMax\":25}");
        idle(600);
        cards.getView().findViewById(R.id.setup_filter_btn).performClick();
        TopicChatFilterActivity alike = follow(TopicChatFilterActivity.class);
        drag(alike.findViewById(R.id.ageSlider), 30);
        assertTrue(texts(alike).contains("25 - 30"));
    }

    /** The server's stored monologues are those of this test only. */
    static void noMonologues() {
        server.state().remove("topicChats");
    }

    /** The resonance chats the user opened. */
    static List<JSONObject> chatsOf(long uid) {
        List<JSONObject> out = new java.util.ArrayList<>();
        JSONObject cons = server.state().optJSONObject("cons");
        for (String id : cons == null ? java.util.Set.<String>of() : cons.keySet()) {
            if (cons.optJSONObject(id).optLong("a") == uid) out.add(cons.optJSONObject(id));
        }
        return out;
    }

    /** Taps the view showing the text. */
    static void click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /** Drags a slider's right thumb to the value. */
    static void drag(DuplexSeekBar bar, int value) {
        float y = bar.getHeight() / 2f, to = bar.leftBound + (value - bar.min) * (bar.rightBound - bar.leftBound + 1f) / (bar.max - bar.min + 1) + 1;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.rightThumbX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, y, 0));
    }

    /**
     * The JVM's MediaPlayer as a device's: any file plays for 3 s, and a call in the wrong state
     * reports an error instead of failing.
     */
    static void deviceMediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** Another user's monologue, sent the way the app sends one. */
    static void publish(JSONObject monologue) throws Exception {
        assertTrue(ApiClient.publishTopicChat(monologue.toString()));
    }

    /** Uploads a file the way TopicChatPublishConsumer does; returns its upload group. */
    static String upload(int action, byte[] bytes) throws Exception {
        Pair[] tokens = ApiClient.fetchUploadTokens(action, 1, null);
        String ut = ((String) tokens[0].first).split("_")[0];
        File file = File.createTempFile("upload", ".aac");
        Files.write(file.toPath(), bytes);
        assertTrue(ApiClient.uploadFile(DYApplication.authToken.uid, (String) tokens[0].first, (String) tokens[0].second, ut, file.getAbsolutePath(), null));
        return ut;
    }

    /**
     * The screen opened with a shared-element transition. The opener's exit transition holds its
     * layout until the opened screen answers, which a device does and the JVM host does not.
     */
    static <T extends Activity> T followScene(Activity opener, Class<T> type) {
        T next = follow(type);
        ((ViewGroup) opener.getWindow().getDecorView()).suppressLayout(false);
        return next;
    }

    /** Opens the meet/monologue tab and waits for its cards. */
    static TopicChatFragment monologueTab(HomeActivity home) throws Exception {
        home.findViewById(R.id.layout_tabbehavior).performClick();
        TopicChatFragment cards = ((TabSwitchFragment) home.sections[1].status).feedFragment;
        waitFor("cards", () -> cards.adapter != null && cards.adapter.items.size() > 1 && cards.recyclerView.getChildCount() > 1);
        return cards;
    }

    static View topCard(TopicChatFragment cards) {
        return cards.recyclerView.getChildAt(cards.recyclerView.getChildCount() - 1);
    }

    /** Drags the top card sideways by the fraction of the list's width, slowly, and lets go. */
    static void swipe(TopicChatFragment cards, float fraction) {
        RecyclerView list = cards.recyclerView;
        View top = topCard(cards);
        float x = top.getLeft() + top.getWidth() / 2f, y = top.getTop() + top.getHeight() / 2f, dx = fraction * list.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(1000);
    }
}
