/*
 * Each test opens a post screen from home's publish menu and drives it with view taps and injected
 * inputs: photo wall broadcasts, shadowed microphone and encoder, and hand-delivered activity
 * results. It then reads the server's stored posts and uploads to check what was sent. fromMenu
 * stores the home screen in a field that published() and the card test use, so fromMenu must run
 * first in each test. The photo wall helpers take the wall's started intent off the queue before
 * answering on its broadcast action.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.api.NavigationHelper;
import app.post.PostGridAdapter;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.PhotoWallActivity.FlattenedCroppedImage;
import club.bradelix.dianjian.base.DYApplication;
import crash.report.UrlUtils;
import stubs.host.MediaStoreProvider;

/**
 * Publishing from the home screen's publish button and its post menu: image and text posts, card
 * posts and voice posts, their drafts, and the topics, @-mentions and place a post carries. Each
 * post goes up through the home screen's publish bar (DraftPostBar) to the server.
 */
public class PublishTest extends AppTest {

    /**
     * Set by fromMenu and read by published() and the card test, so it is null until fromMenu
     * runs.
     */
    private HomeActivity home;

    /** Home, its publish button, and the post menu item with this id: the screen it opens. */
    private <T extends BaseActivity> T fromMenu(Class<T> type, int item) {
        home = open(HomeActivity.class);
        home.findViewById(R.id.ac_home_post_btn).performClick();
        // Gives the post menu time to appear after the button tap.
        idle(300);
        // The menu item is searched from the window's decor view rather than the activity's
        // content view.
        home.getWindow().getDecorView().findViewById(item).performClick();
        T screen = follow(type);
        idle(100);
        return screen;
    }

    /** Taps the shown view with this text (its nearest clickable ancestor). */
    private static void tap(View root, String text) {
        View v = find(root, text);
        assertTrue("no " + text + " in " + texts(root), v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        // Depth-first in child order; the first shown TextView whose text matches exactly wins.
        // Hidden views never match, and null means no match anywhere below v.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The toolbar's setting icon, tapped past the toolbar's tap interval. */
    private static void settings(BaseActivity screen, int icon) {
        idle(600);
        screen.findViewById(icon).performClick();
    }

    /** A setting panel's tool (存草稿, 草稿箱) tapped past the toolbar's tap interval. */
    private static void tool(BaseActivity screen, int panel, String name) {
        idle(600);
        tap(screen.findViewById(panel), name);
    }

    private void published() throws Exception {
        waitFor("the publish bar", () -> texts(home).contains("发布成功"));
    }

    /** The post the server stored last. */
    private static JSONObject lastPost() throws Exception {
        JSONObject posts = server.state().getJSONObject("posts");
        JSONObject last = null;
        // Takes the post with the largest id field; with stored ids 3, 7 and 5 it returns 7, and
        // with no posts it returns null.
        for (String id : posts.keySet()) if (last == null || posts.getJSONObject(id).getLong("id") > last.getLong("id")) last = posts.getJSONObject(id);
        return last;
    }

    private static JSONObject upload(String key) throws Exception {
        // Uploads are keyed by the file name a post lists in its files.
        return server.state().getJSONObject("uploads").getJSONObject(key);
    }

    /** A picture file, as a cropped image is kept on the device. */
    public static File picture(int width, int height) throws Exception {
        // nanoTime keeps each file name distinct, and a new TYPE_INT_RGB image is all black at the
        // given size.
        File file = new File(app().getCacheDir(), "crop" + System.nanoTime() + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The screen the app started for the photo wall; its result goes back on this broadcast. */
    private static String photoWall() {
        // getNextStartedActivity takes the intent off the queue, so later peeks see only screens
        // started after it.
        Intent wall = shadowOf(app()).getNextStartedActivity();
        assertEquals(PhotoWallActivity.class.getName(), wall.getComponent().getClassName());
        // The action is the prefix plus the wall's broadcastId, 0 if absent; a broadcastId of 5
        // gives the suffix "_5".
        return "club.bradelix.dianjian.broadcast_local_select_images_" + wall.getIntExtra("broadcastId", 0);
    }

    private static void send(Intent result) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(result);
        // Lets the receiver handle the broadcast before the test goes on.
        idle(300);
    }

    /** Pictures picked on the photo wall, handed on the way PhotoWallActivity does (action 1). */
    private static void pick(String action, File... files) {
        ArrayList<FlattenedCroppedImage> images = new ArrayList<>();
        // Each file becomes a cropped image whose URI and path both point at it, with a
        // zero-filled 9-float array and null last field.
        for (File f : files) images.add(new FlattenedCroppedImage(Uri.fromFile(f), f.getAbsolutePath(), new float[9], null));
        send(new Intent(action).putExtra("croppedImages", images).putExtra("scaleMode", 1).putExtra("scaleWhr", 1f));
    }

    /**
     * The microphone hears a tone this long, then nothing until the recording stops. AudioRecord
     * and MediaCodec are device parts: Robolectric's stand-ins for them are fed here, the encoder
     * giving one AAC frame for each 1024 samples.
     */
    static AtomicInteger speak(double seconds) {
        // The counter holds bytes still to be heard: speak(4) gives 4 × 44100 × 2 = 352800.
        AtomicInteger left = new AtomicInteger((int) (seconds * 44100) * 2);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Each read takes up to 2048 bytes, no more than asked, and lowers the counter by
                // 2048 either way. With 1000 left and size 4096 it returns 1000 and the counter
                // drops to -1048; once the counter is at or below 0 every read returns 0.
                int n = Math.max(0, Math.min(Math.min(size, 2048), left.getAndAdd(-2048)));
                // Fills the read with a repeating ramp, 0, 2, … 126 and then 0 again.
                for (int k = 0; k < n; k++) buffer[offset + k] = (byte) (k % 64 * 2);
                // On silence the reading thread yields, so a caller that loops on reads gives
                // other threads a turn.
                if (n == 0) Thread.yield();
                return n;
            }
        });
        // Registers an encoder for audio/mp4a-latm whose every encode call writes the same 8 bytes
        // to the output.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 64,
                (in, out) -> out.put(new byte[]{0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c, 0, 0})));
        // Returned so the test can wait until the tone has been read out, that is, until it
        // reaches 0 or below.
        return left;
    }

    @Test
    public void anImageAndTextPostIsKeptAsADraftReopenedAndPublished() throws Exception {
        signIn("写字的人");
        PostActivity post = fromMenu(PostActivity.class, R.id.post_menu_pos_text_);
        settings(post, R.id.cv_post_tool_bar_setting_icon_iv);
        tool(post, R.id.setting_panel, "存草稿");
        // Keeping an empty draft shows a prompt instead, which 确定 then dismisses.
        assertTrue(texts(post).contains("请输入动态内容或选择图片"));
        tap(post.getWindow().getDecorView(), "确定");

        ((EditText) post.findViewById(R.id.content)).setText("今天天气真好");
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        post.findViewById(R.id.cv_post_tool_bar_img_icon_iv).performClick();
        // The first picture is wider than tall and the second taller than wide, so their order can
        // be checked on the server.
        pick(photoWall(), picture(40, 30), picture(30, 40));
        settings(post, R.id.cv_post_tool_bar_setting_icon_iv);
        tool(post, R.id.setting_panel, "存草稿");
        waitFor("the draft kept", () -> texts(post).contains("已存入草稿"));
        tool(post, R.id.setting_panel, "草稿箱");
        // Waits until the draft box has been started before following it.
        waitFor("the draft box", () -> shadowOf(app()).peekNextStartedActivity() != null);
        PostDraftActivity drafts = follow(PostDraftActivity.class);
        waitFor("the draft", () -> texts(drafts).contains("今天天气真好"));

        tap(drafts.getWindow().getDecorView(), "今天天气真好");
        PostActivity reopened = follow(PostActivity.class);
        assertEquals("今天天气真好", ((EditText) reopened.findViewById(R.id.content)).getText().toString());
        // Both pictures come back with the reopened draft.
        assertEquals(2, reopened.selectedImages.size());
        // The draft's pictures have no original left to edit: the photo wall gets none of them.
        reopened.findViewById(R.id.cv_post_tool_bar_img_icon_iv).performClick();
        Intent wall = shadowOf(app()).getNextStartedActivity();
        // With two pictures already on the post, the wall is told it may add 7.
        assertEquals(7, wall.getIntExtra("selectLimited", 0));
        assertTrue(((List<?>) wall.getSerializableExtra("preSelected")).isEmpty());
        reopened.findViewById(R.id.confirm_btn).performClick();
        published();
        JSONObject p = lastPost();
        assertEquals(1, p.getInt("type"));
        assertEquals("今天天气真好", p.getString("txt"));
        // Both pictures go up under the one upload group the post names, in the order picked.
        JSONArray files = new JSONArray(p.getString("files"));
        assertEquals(2, files.length());
        assertEquals(40, files.getJSONObject(0).getJSONObject("info").getInt("width"));
        // Width 40 on the first file and height 40 on the second show the 40×30 picture went first
        // and the 30×40 one second.
        assertEquals(40, files.getJSONObject(1).getJSONObject("info").getInt("height"));
        JSONObject first = upload(files.getJSONObject(0).getString("name")), second = upload(files.getJSONObject(1).getString("name"));
        // Image uploads are recorded with action 3; the card picture below gets 6 and the voice
        // 20.
        assertEquals(3, first.getInt("action"));
        // Both uploads share one ut value.
        assertEquals(first.getString("ut"), second.getString("ut"));
        // Publishing the reopened draft removes it from the draft list.
        assertTrue(UrlUtils.getDraftList(1, 0, 30).isEmpty());
    }

    /**
     * Pictures ticked on the photo wall go up in the order of their badges, whichever crop ends
     * first: nine of them, so that the two crop workers' results interleave.
     */
    @Test
    public void aPostsPicturesKeepTheOrderTheyWerePicked() throws Exception {
        signIn("拍照的人");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (int i = 1; i <= 9; i++) {
            // Each picture gets a different fill, so the bytes of every picture differ.
            MediaStoreProvider.addImage(app(), "IMG_" + i + ".png", "image/png", JobScreens.picture(300, 400, 0x1c1c1c * i));
        }
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        PostActivity post = fromMenu(PostActivity.class, R.id.post_menu_pos_text_);
        post.findViewById(R.id.cv_post_tool_bar_img_icon_iv).performClick();
        PhotoWallActivity wall = follow(PhotoWallActivity.class);
        // Position 0 is the camera's tile.
        waitFor("the gallery", () -> wall.photoAdapter.getItemCount() == 10);
        ArrayList<String> picked = new ArrayList<>();
        // Taps the tiles in an order unlike the gallery order, recording each URI in tap order.
        for (int position : new int[]{3, 1, 2, 9, 5, 4, 8, 6, 7}) {
            // Waits out the tap interval before each tile.
            idle(600);
            ((PostGridAdapter.PhotoViewHolder) wall.photoGrid.findViewHolderForAdapterPosition(position)).container.performClick();
            picked.add(wall.photoAdapter.uris.get(position).toString());
        }
        idle(600);
        wall.findViewById(R.id.iv_confirm).performClick();
        // Waits until all nine crops have reached the post.
        waitFor("the pictures on the post", () -> post.selectedImages.size() == 9);
        post.findViewById(R.id.confirm_btn).performClick();
        published();
        JSONArray files = new JSONArray(lastPost().getString("files"));
        for (int i = 0; i < 9; i++) {
            FlattenedCroppedImage image = post.selectedImages.get(i);
            // The i-th picture on the post comes from the i-th tap.
            assertEquals(picked.get(i), image.originPath);
            byte[] sent = new java.net.URL(server.baseUrl() + "/cdn/" + files.getJSONObject(i).getString("name")).openStream().readAllBytes();
            // The bytes served back from the server's cdn path equal the i-th cropped file.
            assertTrue("picture " + i, java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File(image.croppedPath).toPath()), sent));
        }
    }

    @Test
    public void draftsBelongToTheUserWhoKeptThem() throws Exception {
        JSONObject writer = signIn("留草稿的人");
        // The writer's token is kept so the writer can be signed back in after another user.
        String token = DYApplication.authToken.token;
        PostActivity post = fromMenu(PostActivity.class, R.id.post_menu_pos_text_);
        ((EditText) post.findViewById(R.id.content)).setText("只给自己看");
        settings(post, R.id.cv_post_tool_bar_setting_icon_iv);
        tool(post, R.id.setting_panel, "存草稿");
        waitFor("the draft kept", () -> texts(post).contains("已存入草稿"));

        signIn("别人");
        PostDraftActivity others = open(PostDraftActivity.class);
        idle(500);
        // The other user's draft box, after 500 ms, does not show the writer's draft.
        assertFalse(texts(others).contains("只给自己看"));
        // Restores the writer's session from the saved token and user JSON.
        NavigationHelper.saveLogin(token, writer.toString());
        PostDraftActivity mine = open(PostDraftActivity.class);
        waitFor("the writer's draft", () -> texts(mine).contains("只给自己看"));
    }

    @Test
    public void aCardPostKeepsItsColourAlignmentAndPictureThroughItsDraft() throws Exception {
        signIn("画卡片的人");
        PostCardActivity card = fromMenu(PostCardActivity.class, R.id.post_menu_pos_cardd_);
        settings(card, R.id.settingIcon);
        tool(card, R.id.settingToolSpace, "存草稿");
        // An empty card cannot be kept as a draft; 确定 dismisses the prompt.
        assertTrue(texts(card).contains("请输入文字内容"));
        tap(card.getWindow().getDecorView(), "确定");

        ((EditText) card.findViewById(R.id.content)).setText("风起于青萍之末");
        idle(600);
        card.findViewById(R.id.colorIcon).performClick();
        RecyclerView colors = card.findViewById(R.id.colorToolSpace);
        // Waits for more than two colour swatches, then picks the one at child index 2.
        waitFor("the colours", () -> colors.getChildCount() > 2);
        colors.getChildAt(2).performClick();
        idle(600);
        card.findViewById(R.id.horizontalAlignIcon).performClick();
        idle(600);
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        card.findViewById(R.id.cv_post_card_tb_img_icon_iv).performClick();
        // The card's picture comes back on the broadcast as a single "name" extra, not as
        // croppedImages.
        send(new Intent(photoWall()).putExtra("name", picture(50, 50).getAbsolutePath()));
        idle(600);
        settings(card, R.id.settingIcon);
        tool(card, R.id.settingToolSpace, "存草稿");
        waitFor("the draft kept", () -> texts(card).contains("已存入草稿"));
        tool(card, R.id.settingToolSpace, "草稿箱");
        PostCardDraftActivity drafts = follow(PostCardDraftActivity.class);
        waitFor("the draft", () -> texts(drafts).contains("风起于青萍之末"));

        tap(drafts.getWindow().getDecorView(), "风起于青萍之末");
        PostCardActivity reopened = follow(PostCardActivity.class);
        idle(100);
        EditText text = reopened.findViewById(R.id.content);
        // The reopened draft keeps the chosen colour and the centring.
        assertEquals(0xFFEB3223, text.getCurrentTextColor());
        assertEquals(Gravity.CENTER, text.getGravity());
        reopened.findViewById(R.id.send).performClick();
        published();
        JSONObject p = lastPost();
        // A card post is stored as type 4.
        assertEquals(4, p.getInt("type"));
        JSONObject extra = new JSONObject(p.getString("extra"));
        assertEquals(0xFFEB3223, extra.getInt("color"));
        // The centred text is stored as gravity 2, while the screens show Gravity.CENTER.
        assertEquals(2, extra.getInt("gravity"));
        assertEquals(6, upload(new JSONArray(p.getString("files")).getJSONObject(0).getString("name")).getInt("action"));
        // Publishing the card draft empties the list read with 2 as its first argument.
        assertTrue(UrlUtils.getDraftList(2, 0, 30).isEmpty());

        // The card in the square (a tap on the current tab refreshes it), opened full size.
        home.sections[0].container.performClick();
        waitFor("the card in the square", () -> texts(home).contains("风起于青萍之末"));
        tap(home.getWindow().getDecorView(), "风起于青萍之末");
        PostCardDetailActivity detail = follow(PostCardDetailActivity.class);
        assertTrue(texts(detail).contains("画卡片的人"));
        TextView shown = detail.findViewById(R.id.post_card_content_et);
        assertEquals(0xFFEB3223, shown.getCurrentTextColor());
        assertEquals(Gravity.CENTER, shown.getGravity());
    }

    @Test
    public void aVoicePostIsRecordedPlayedKeptAsADraftAndPublishedWithItsCover() throws Exception {
        signIn("说话的人");
        PostVoiceActivity voice = fromMenu(PostVoiceActivity.class, R.id.post_menu_pos_vvbd_);
        ((EditText) voice.findViewById(R.id.post_voice_content_edit_text)).setText("听我说");
        settings(voice, R.id.cv_post_voice_tb_setting_icon_iv);
        tool(voice, R.id.post_voice_tool_setting_space, "存草稿");
        // A voice post cannot be kept as a draft before anything is recorded.
        assertTrue(texts(voice).contains("请先录音"));
        tap(voice.getWindow().getDecorView(), "确定");

        shadowOf(app()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE");
        voice.findViewById(R.id.post_voice_content_voice_layout).performClick();
        idle(300);
        View record = voice.findViewById(R.id.record_button);
        // Feeds the microphone a 4-second tone, 352800 bytes.
        AtomicInteger mic = speak(4);
        // The first touch on the record button starts recording; the second, after the tone is
        // read out, stops it.
        touch(record);
        waitFor("the words", () -> mic.get() <= 0);
        idle(600);
        touch(record);
        // An empty pcmQueue means all captured audio has been passed to the encoder.
        waitFor("the take encoded", () -> voice.toolBar.voiceRecorder.audioRecorder.pcmQueue.isEmpty());
        idle(600);
        // The 4-second tone shows as 00:04.
        assertTrue(texts(voice).contains("00:04"));
        touch(voice.findViewById(R.id.confirm_button));
        idle(300);
        // The player reports 4000 ms for any source, so playback can start under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        voice.findViewById(R.id.post_voice_content_voice_layout).performClick();
        assertTrue(voice.voicePlayer.isPlaying());
        idle(600);
        voice.findViewById(R.id.post_voice_tool_image).performClick();
        // The cover is 30×39, whose height 39 the upload check below reads.
        send(new Intent(photoWall()).putExtra("name", picture(30, 39).getAbsolutePath()));

        settings(voice, R.id.cv_post_voice_tb_setting_icon_iv);
        tool(voice, R.id.post_voice_tool_setting_space, "存草稿");
        waitFor("the draft kept", () -> texts(voice).contains("已存入草稿"));
        tool(voice, R.id.post_voice_tool_setting_space, "草稿箱");
        waitFor("the draft box", () -> shadowOf(app()).peekNextStartedActivity() != null);
        PostVoiceDraftActivity drafts = follow(PostVoiceDraftActivity.class);
        waitFor("the draft", () -> texts(drafts).contains("听我说"));
        tap(drafts.getWindow().getDecorView(), "听我说");
        PostVoiceActivity reopened = follow(PostVoiceActivity.class);
        reopened.findViewById(R.id.post_voice_content_publish).performClick();
        published();
        JSONObject p = lastPost();
        // A voice post is stored as type 3.
        assertEquals(3, p.getInt("type"));
        assertEquals("听我说", p.getString("txt"));
        // The voice (its length as the server reads it) and the cover, each from its own upload.
        JSONArray files = new JSONArray(p.getString("files"));
        // The server reads the voice as 4 seconds long.
        assertEquals(4, files.getJSONObject(0).getInt("duration"));
        assertEquals(20, upload(files.getJSONObject(0).getString("name")).getInt("action"));
        assertEquals(39, upload(files.getJSONObject(1).getString("name")).getInt("height"));
        // Publishing the voice draft empties the list read with 3 as its first argument.
        assertTrue(UrlUtils.getDraftList(3, 0, 30).isEmpty());
    }

    @Test
    public void aPostCarriesTopicsAMentionAndAPlace() throws Exception {
        JSONObject friend = server.seedUser(newTel(), "阿强", "pass1234");
        call(friend.getString("token"), "/post/add", "type", "5", "txt", "逛街", "location",
                "{\"lat\":39.914,\"lon\":116.41,\"city\":\"北京市\",\"poi\":\"王府井\",\"address\":\"王府井大街\"}");
        long friendId = friend.getJSONObject("user").getLong("id");
        signIn("打标签的人");
        // Following the friend puts them in the @ contact list.
        call(DYApplication.authToken.token, "/user/follow", "uid", String.valueOf(friendId), "op", "1");
        PostActivity post = fromMenu(PostActivity.class, R.id.post_menu_pos_text_);
        EditText content = post.findViewById(R.id.content);
        content.setText("周末去哪 ");
        // The trailing space and the cursor at the end make the mention follow the text, giving
        // "周末去哪 @阿强".
        content.setSelection(content.length());

        post.findViewById(R.id.cv_post_tool_bar_topic_icon_iv).performClick();
        SelectTopicActivity topics = follow(SelectTopicActivity.class);
        ((EditText) topics.findViewById(R.id.search_edit)).setText("秋#天");
        // A keyword containing # is refused with a message, which 确定 dismisses.
        waitFor("the message", () -> texts(topics).contains("关键词不能包含#字符或空字符"));
        tap(topics.getWindow().getDecorView(), "确定");
        ((EditText) topics.findViewById(R.id.search_edit)).setText("秋天");
        // A topic the server lacks is offered as a new one, #秋天.
        waitFor("the new topic", () -> texts(topics).contains("#秋天"));
        idle(600);
        topics.findViewById(R.id.add_btn).performClick();
        idle(600);
        topics.findViewById(R.id.confirm_button).performClick();
        // Hands the topic screen's result code and intent back to the post screen, along with the
        // intent it started.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());

        idle(600);
        shadowOf(app()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        post.findViewById(R.id.cv_post_tool_bar_location_icon_iv).performClick();
        idle(300);
        SelectLocationActivity places = follow(SelectLocationActivity.class);
        waitFor("the places around", () -> texts(places).contains("王府井"));
        // The second text on the place screen is the city, 北京市.
        assertEquals("北京市", texts(places).get(1));
        tap(places.getWindow().getDecorView(), "王府井");
        // The chosen place is handed back the same way as the topic.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());

        idle(600);
        post.findViewById(R.id.cv_post_tool_bar_at_icon_iv).performClick();
        AtContactsListActivity contacts = follow(AtContactsListActivity.class);
        waitFor("the contacts", () -> texts(contacts).contains("阿强"));
        tap(contacts.getWindow().getDecorView(), "阿强");
        idle(500);
        // The mention, topic and place all show on the post screen before publishing.
        assertTrue(texts(post).containsAll(java.util.List.of("周末去哪 @阿强", "#秋天", "王府井")));

        post.findViewById(R.id.confirm_btn).performClick();
        published();
        JSONObject p = lastPost();
        assertEquals(5, p.getInt("type"));
        // Topics are stored without the leading #.
        assertEquals("[\"秋天\"]", p.getJSONArray("topics").toString());
        // atList maps the mentioned nickname to the friend's uid.
        assertEquals(friendId, new JSONObject(p.getString("atList")).getLong("阿强"));
        assertEquals("王府井", p.getJSONObject("location").getString("poi"));
        JSONObject notices = server.state().getJSONObject("notices");
        // The friend gets a type 4 notice for the post.
        assertTrue(notices.keySet().stream().map(notices::optJSONObject).anyMatch(n -> n.optLong("to") == friendId && n.optInt("type") == 4));
    }
}
