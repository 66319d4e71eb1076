/*
 * Tests the monologue publish screen and the list of one's own monologues against the test server.
 * The first test builds a monologue with a gallery background, a colour taken from it, alignment,
 * a voice take and a place, and checks the format, files and location the server stores. The
 * second saves a draft, reopens it from the draft box and publishes it. The third publishes up to
 * the open limit, then opens, filters, closes, clears and deletes monologues through each card's
 * menu. The helpers navigate to the screens, press the toolbar tools, pick sheet items, drive the
 * VoiceRecorder and read the server's topicChats.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;
import android.view.View;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import app.api.ApiClient;
import app.net.HttpRequest;
import app.post.PostGridAdapter;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.VoiceRecorder;
import stubs.host.MediaStoreProvider;

/** Publishing a monologue, its drafts, and managing one's own monologues. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonologueJobsTest extends AppTest {
    /**
     * Storage, microphone and location permissions, granted together so that none of the publish
     * tools asks.
     */
    static final String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    @Test
    public void aMonologueIsPublishedWithItsBackgroundColourAlignmentVoiceAndPlace() throws Exception {
        // The gallery holds one 300x400 picture of a single colour.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MediaStoreProvider.addImage(app(), "IMG_0001.png", "image/png", JobScreens.picture(300, 400, 0x3366cc));
        shadowOf(app()).grantPermissions(PERMISSIONS);
        JSONObject me = signIn("小明");
        PostTopicChatActivity post = publishScreen();
        post.contentEdit.setText("今晚的月亮很圆");
        // Horizontal alignment is tapped first and vertical alignment after the picture; the
        // stored gravity 2 reflects the final state.
        tool(post, R.id.cv_post_tc_tb_align_horizontal_icon_iv);

        tool(post, R.id.cv_post_tc_tb_img_icon_iv);
        PhotoWallActivity wall = follow(PhotoWallActivity.class);
        // The picked picture is taken from grid position 1, so the test waits for more than one
        // item.
        waitFor("the gallery", () -> wall.photoAdapter.getItemCount() > 1);
        ((PostGridAdapter.PhotoViewHolder) wall.photoGrid.findViewHolderForAdapterPosition(1)).thumbView.performClick();
        JobScreens.render(wall);
        wall.findViewById(R.id.iv_confirm).performClick();
        // Waits until both the chosen image file and the colour list derived from it exist,
        // because the colour picker reads that list.
        waitFor("the colours of the background", () -> post.imageFile != null && post.toolBar.colorPickerToolSpace.colors.size() > 0);
        tool(post, R.id.cv_post_tc_tb_align_vertical_icon_iv);
        tool(post, R.id.cv_post_tc_tb_color_picker_icon_iv);
        post.toolBar.colorPickerToolSpace.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The first colour offered is kept to compare with the stored format's color.
        int colour = (Integer) post.toolBar.colorPickerToolSpace.colors.get(0);

        tool(post, R.id.cv_post_tc_tb_voice_icon_iv);
        // A take left while the microphone still fills its buffer: the clock goes back to the
        // full time and stays there. speak(0) gives the encoder; the microphone below holds on.
        VoiceRecorder recorder = post.toolBar.voiceRecorder;
        // The clock's text before any recording is the full time that it must return to.
        String full = recorder.timeText.getText().toString();
        PublishTest.speak(0);
        CountDownLatch filling = new CountDownLatch(1);
        // Each read blocks until the latch is released and then returns 0 bytes, so the microphone
        // delivers nothing while the take runs.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    filling.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        // Recording starts, and after 1.9 seconds the voice tool is tapped to leave the take while
        // the read is still blocked.
        touch(recorder.recordButton);
        idle(1900);
        tool(post, R.id.cv_post_tc_tb_voice_icon_iv);
        idle(2000);
        assertEquals(full, recorder.timeText.getText().toString());
        // Releasing the latch lets the blocked read end; the next take waits until the old one has
        // stopped and its PCM queue is empty.
        filling.countDown();
        waitFor("the take let go", () -> !recorder.audioRecorder.recording && recorder.audioRecorder.pcmQueue.isEmpty());
        tool(post, R.id.cv_post_tc_tb_voice_icon_iv);
        record(recorder);
        tool(post, R.id.cv_post_tc_tb_location_icon_iv);
        waitFor("the place list", () -> shadowOf(app()).peekNextStartedActivity() != null);
        SelectLocationActivity places = follow(SelectLocationActivity.class);
        waitFor("the places", () -> texts(places).contains("东城区"));
        tap(places, "东城区");
        // The chosen place reaches the publish screen by receiveResult, using the intent that
        // started the place list.
        shadowOf(post).receiveResult(places.getIntent(), shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertTrue(texts(post).contains("东城区"));

        post.findViewById(R.id.activity_post_topic_chat_submit_btn_view).performClick();
        waitFor("the notice", () -> texts(post).contains("发布成功！"));
        post.confirmDialog.positiveButton.performClick();
        assertTrue(post.isFinishing());
        // mine lists the newest monologue first, which is the one just published.
        JSONObject chat = mine(me).get(0);
        assertEquals("今晚的月亮很圆", chat.getString("txt"));
        JSONObject format = new JSONObject(chat.getString("format"));
        assertEquals(2, format.getInt("gravity"));
        assertEquals(colour, format.getInt("color"));
        // full is checked true, together with the cover and the voice file.
        assertTrue(format.getBoolean("full"));
        JSONObject files = new JSONObject(chat.getString("files"));
        assertTrue(files.has("cover") && files.has("voice"));
        assertEquals("东城区", new JSONObject(chat.getString("location")).getString("poi"));
    }

    /**
     * A draft: none without text (the code's message), then kept, found in the draft box,
     * reopened and published, which takes it out of the box.
     */
    @Test
    public void aDraftIsKeptReopenedAndPublished() throws Exception {
        // A draft without text is refused with "请输入文字内容"; with text it is kept, reopened from the
        // draft box, published and removed from the box.
        JSONObject me = signIn("小明");
        PostTopicChatActivity post = publishScreen();
        tool(post, R.id.cv_post_tc_tb_setting_icon_iv);
        tap(post, "存草稿");
        assertTrue(texts(post).contains("请输入文字内容"));
        tap(post, "确定");

        post.contentEdit.setText("先存着这句话");
        tap(post, "存草稿");
        waitFor("the draft kept", () -> texts(post).contains("已存入草稿"));
        tap(post, "草稿箱");
        waitFor("the draft box", () -> shadowOf(app()).peekNextStartedActivity() != null);
        TopicChatDraftActivity drafts = follow(TopicChatDraftActivity.class);
        waitFor("the draft", () -> texts(drafts).contains("先存着这句话"));
        tap(drafts, "先存着这句话");
        PostTopicChatActivity reopened = follow(PostTopicChatActivity.class);
        assertEquals("先存着这句话", reopened.contentEdit.getText().toString());
        reopened.findViewById(R.id.activity_post_topic_chat_submit_btn_view).performClick();
        waitFor("the notice", () -> texts(reopened).contains("发布成功！"));
        assertEquals("先存着这句话", mine(me).get(0).getString("txt"));
        // Publishing the reopened draft must leave no rows in the draft table.
        android.database.Cursor left = DYApplication.database.rawQuery("select count(*) from zy_topic_chat_draft", null);
        assertTrue(left.moveToFirst());
        assertEquals(0, left.getInt(0));
    }

    /**
     * One's own monologues from the cards' list button: at most 3 open (the code's message), none
     * closed while a chat on it is open (the code's message) until its chats are ended, then
     * closed, deleted, and another opened.
     */
    @Test
    public void ownMonologuesAreOpenedClosedClearedAndDeleted() throws Exception {
        // topicChats is cleared first, so mine sees only this test's monologues.
        server.state().remove("topicChats");
        JSONObject me = server.seedUser(newTel(), "小明", "pass1234");
        as(me);
        // Three publishes succeed and the fourth must fail.
        for (String txt : new String[]{"第一段", "第二段", "第三段"}) assertTrue(ApiClient.publishTopicChat(new JSONObject().put("txt", txt).toString()));
        assertFalse(ApiClient.publishTopicChat(new JSONObject().put("txt", "第四段").toString()));
        // The monologue used below is the entry at index 3 of mine's newest-first list.
        JSONObject first = mine(me.getJSONObject("user")).get(3);
        signIn("小红");
        // 小红 likes that monologue through a direct swipe request, which opens a chat on it; 小明
        // then signs back in with as.
        HttpRequest like = new HttpRequest("https://api.app.example/topic/chat/swipe");
        like.method = "POST";
        like.addParam("cid", first.getString("id"));
        like.addParam("like", "1");
        like.execute();
        as(me);
        HomeActivity home = open(HomeActivity.class);
        home.findViewById(R.id.layout_tabbehavior).performClick();
        idle(600);
        ((app.home.TabSwitchFragment) home.sections[1].status).feedFragment.getView().findViewById(R.id.open_list_btn).performClick();
        TopicChatListActivity list = follow(TopicChatListActivity.class);
        // The list must show 5 cards before any action.
        waitFor("my monologues", () -> list.chatAdapter.dataList.size() == 5);

        // Opening card 0 with three monologues already open must show the limit "最多同时开启3个话题聊天".
        menu(list, 0, "开启");
        waitFor("the limit", () -> !list.chatAdapter.isUpdating && texts(list).contains("最多同时开启3个话题聊天"));
        tap(list, "确定");
        list.findViewById(R.id.topic_toolbar_show_status_button_fl).performClick();
        sheet("仅看已开启的独白");
        // The open filter leaves 4 cards, with "第三段" first.
        waitFor("the open ones", () -> list.chatAdapter.dataList.size() == 4);
        assertEquals("第三段", list.chatAdapter.dataList.get(0).content);
        idle(600);
        list.findViewById(R.id.topic_toolbar_show_status_button_fl).performClick();
        sheet("查看全部");
        waitFor("all of them", () -> list.chatAdapter.dataList.size() == 5);
        // Closing card 3 is refused while a chat on it is open; ending its chats first lets the
        // close succeed.
        menu(list, 3, "关闭");
        waitFor("the open chat", () -> !list.chatAdapter.isUpdating && texts(list).contains("请先关闭该话题聊天下所有已开启的会话"));
        tap(list, "确定");
        menu(list, 3, "结束所有进行中的聊天");
        waitFor("the chats ended", () -> !list.chatAdapter.clearing);
        menu(list, 3, "关闭");
        waitFor("closed", () -> !list.chatAdapter.isUpdating && list.chatAdapter.dataList.get(3).status == 0);
        // The server's row for that monologue reads status 0 after the close and -1 after the
        // delete.
        assertEquals(0, first.getInt("status"));
        menu(list, 3, "删除");
        waitFor("deleted", () -> !list.chatAdapter.isUpdating && list.chatAdapter.dataList.size() == 4);
        assertEquals(-1, first.getInt("status"));
        // With one fewer monologue open, opening card 0 now succeeds.
        menu(list, 0, "开启");
        waitFor("opened", () -> !list.chatAdapter.isUpdating && list.chatAdapter.dataList.get(0).status == 1);
        assertEquals(1, mine(me.getJSONObject("user")).get(0).getInt("status"));
        JSONObject cons = server.state().getJSONObject("cons");
        boolean ended = false;
        // Passes if any conversation on this monologue has status 0.
        for (String id : cons.keySet()) ended |= cons.getJSONObject(id).getLong("tc") == first.getLong("id") && cons.getJSONObject(id).getInt("status") == 0;
        assertTrue(ended);
    }

    /** Signs in as a seeded user (its login), as the login screens end. */
    static void as(JSONObject login) throws Exception {
        // Saves the token and user JSON the way the login screens do, so later screens run as this
        // user.
        app.api.NavigationHelper.saveLogin(login.getString("token"), login.getJSONObject("user").toString());
    }

    /** Chooses an item of the menu of the card at the position. */
    static void menu(TopicChatListActivity list, int position, String item) {
        // Scrolls first so that the card's view holder exists before its menu button is looked up.
        list.chatRecyclerView.scrollToPosition(position);
        idle(600);
        list.chatRecyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.topic_swipe_chat_menu_layout).performClick();
        sheet(item);
    }

    /** Chooses an item of the sheet on screen. */
    static void sheet(String item) {
        idle(600);
        // Searches the latest dialog's views by text and climbs to the nearest clickable parent,
        // because the text may sit inside a clickable row.
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(600);
    }

    /** The meet/monologue tab's publish button opens the publish screen. */
    static PostTopicChatActivity publishScreen() {
        // Clearing topicChats makes mine(...).get(0) the monologue this test publishes.
        server.state().remove("topicChats");
        HomeActivity home = open(HomeActivity.class);
        home.findViewById(R.id.layout_tabbehavior).performClick();
        idle(600);
        home.findViewById(R.id.ac_home_post_btn).performClick();
        return follow(PostTopicChatActivity.class);
    }

    /** Taps a tool of the publish screen's bar. */
    static void tool(PostTopicChatActivity post, int id) {
        post.findViewById(id).performClick();
        idle(600);
    }

    /**
     * Four seconds recorded: the JVM's microphone hears a tone and its AAC encoder gives frames;
     * the recorder's buttons, touched, start and stop it and hand the take on.
     */
    static void record(VoiceRecorder recorder) throws Exception {
        // speak(4) returns a counter that the test waits to fall to 0 or below before the second
        // touch stops the take.
        AtomicInteger left = PublishTest.speak(4);
        touch(recorder.recordButton);
        waitFor("the words", () -> left.get() <= 0);
        idle(600);
        touch(recorder.recordButton);
        // The confirm button is touched only after the PCM queue is empty, that is, after the take
        // has been encoded.
        waitFor("the take encoded", () -> recorder.audioRecorder.pcmQueue.isEmpty());
        idle(600);
        touch(recorder.confirmButton);
        idle(600);
    }

    /** The user's monologues stored on the server, newest first. */
    static List<JSONObject> mine(JSONObject me) {
        List<JSONObject> out = new java.util.ArrayList<>();
        JSONObject chats = server.state().optJSONObject("topicChats");
        // Matching is on the owner id; each match is put at the front, so the list reverses the
        // key order, and it is newest first only when the keys iterate oldest first.
        for (String id : chats.keySet()) if (chats.optJSONObject(id).optLong("owner") == me.optLong("id")) out.add(0, chats.optJSONObject(id));
        return out;
    }

    /** Taps the shown text (or the row holding it). */
    static void tap(Activity activity, String text) {
        // Unlike JobScreens.tap, this searches only the activity's own window, and hidden views
        // are included; it climbs to the first clickable ancestor before clicking.
        View v = find(activity.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(600);
    }

    static View find(View root, String text) {
        // contentEquals compares the text as a CharSequence, so styled text matches too; the
        // search is depth-first, ignores visibility and returns the first match.
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View v = find(((android.view.ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }
}
