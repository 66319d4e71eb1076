/*
 * Exercises topics: reaching one from the followed feed's banner, following and unfollowing it,
 * reporting it, applying to edit it, and creating a new one. Checks use the server's JSON tables,
 * with last returning the newest report or edit application. The tap and find helpers search the
 * view tree by visible text. sheet taps items in the latest dialog, and next waits for a started
 * activity before following it. pickCover stands in for the photo wall by answering the create
 * screen's local broadcast with a picture file.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.home.FavoriteListFragment;
import app.home.SquareFragment;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

public class TopicJobsTest extends AppTest {

    /**
     * Searches the tree depth first and returns the first shown TextView, in child order, whose
     * text equals the given text exactly; it returns null when none matches. Hidden views are
     * skipped, so a label on an inactive page cannot be found.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the shown view with this text (its nearest clickable ancestor). */
    private static void tap(View root, String text) {
        View v = find(root, text);
        // The failure message lists the visible texts, so a wrong label is easy to spot.
        assertTrue("no " + text + " in " + texts(root), v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static void sheet(String item) {
        // The menu opened from the topic header is a dialog, so its items are searched in the
        // latest dialog's window.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        idle(600);
    }

    /** The row of a server table with the highest id. */
    private static JSONObject last(String table) throws Exception {
        JSONObject rows = server.state().getJSONObject(table), last = null;
        // Compares the id field, not the key string, so the row with id 10 beats id 9 even though
        // "10" sorts before "9". Returns null for an empty table.
        for (String id : rows.keySet()) if (last == null || rows.getJSONObject(id).getLong("id") > last.getLong("id")) last = rows.getJSONObject(id);
        return last;
    }

    private static <T extends android.app.Activity> T next(Class<T> type) throws InterruptedException {
        // The screen may be started only after a server answer, so this waits for the start before
        // following it.
        waitFor("the next screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return follow(type);
    }

    @Test
    public void openAFollowReportAndApplyToEditATopic() throws Exception {
        JSONObject other = server.seedUser(newTel(), "阿花", "pass1234");
        // Six text posts from the followed user fill the followed feed; the topic banner is then
        // found at adapter position 3.
        for (int i = 1; i <= 6; i++) call(other.getString("token"), "/post/add", "type", "5", "txt", "日常" + i);
        SquareSearchTest.imagePost(other.getString("token"), "去旅行啦", "旅行");
        signIn("小明");
        // Following through the API directly means the followed feed shows her posts as soon as
        // home opens.
        call(DYApplication.authToken.token, "/user/follow", "uid", other.getJSONObject("user").getString("id"), "op", "1");
        HomeActivity home = open(HomeActivity.class);
        SquareFragment square = (SquareFragment) home.sections[0].status;
        // The square's second fragment is the followed feed.
        FavoriteListFragment followed = (FavoriteListFragment) square.fragments.get(1);
        waitFor("the topic banner", () -> followed.adapter.contentAdapter.topicBannerShown);
        followed.recyclerView.scrollToPosition(3);
        idle(100);
        followed.recyclerView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.square_banner_container).performClick();
        RecTopicActivity recs = next(RecTopicActivity.class);
        waitFor("the recommended topics", () -> texts(recs).contains("旅行"));
        tap(recs.getWindow().getDecorView(), "旅行");
        TopicDetailActivity topic = next(TopicDetailActivity.class);
        waitFor("the topic's posts", () -> texts(topic).contains("去旅行啦"));
        assertTrue(texts(topic).contains(SquareSearchTest.postsOf("旅行") + "动态"));
        // Topic follows are keyed as user id, '>' and topic name, like the blacklist keys.
        String me = DYApplication.authToken.uid + ">旅行";

        topic.findViewById(R.id.header_more).performClick();
        sheet("关注");
        waitFor("the follow", () -> server.state().optJSONObject("topicFollows").has(me));
        waitFor("the notice", () -> texts(topic).contains("操作成功"));

        ((SquareFragment) home.sections[0].status).getView().findViewById(R.id.searchView).performClick();
        SearchActivity search = follow(SearchActivity.class);
        waitFor("the search screen", () -> texts(search).contains("关注的话题"));
        tap(search.getWindow().getDecorView(), "关注的话题");
        ConcernedTopicActivity concerned = follow(ConcernedTopicActivity.class);
        waitFor("the followed topics", () -> texts(concerned).contains("旅行"));

        // Waiting lets the previous sheet and its notice settle, so the next header tap opens the
        // dialog that sheet() then reads as the latest.
        idle(600);
        topic.findViewById(R.id.header_more).performClick();
        sheet("取消关注");
        waitFor("the unfollow", () -> !server.state().optJSONObject("topicFollows").has(me));

        idle(600);
        topic.findViewById(R.id.header_more).performClick();
        sheet("举报");
        ReportActivity report = next(ReportActivity.class);
        find(report.getWindow().getDecorView(), "侵犯隐私").performClick();
        idle(600);
        report.findViewById(R.id.btn_next).performClick();
        waitFor("the report", report::isFinishing);
        JSONObject reported = last("reports");
        assertEquals("topic", reported.getString("target"));
        assertEquals("旅行", reported.getString("tid"));
        // Type 5 is stored for the privacy reason that was picked on the report screen.
        assertEquals(5, reported.getInt("type"));

        idle(600);
        topic.findViewById(R.id.header_more).performClick();
        sheet("申请编辑话题信息");
        CreateTopicActivity edit = next(CreateTopicActivity.class);
        ((EditText) edit.findViewById(R.id.editText_content)).setText("到处走走");
        pickCover(edit);
        edit.findViewById(R.id.btn_submit).performClick();
        waitFor("the application", () -> texts(edit).contains("已提交申请"));
        // Confirming the success dialog finishes the edit screen.
        edit.confirmDialog.positiveButton.performClick();
        assertTrue(edit.isFinishing());
        JSONObject application = last("topicEdits");
        assertEquals("旅行", application.getString("name"));
        assertEquals("到处走走", application.getString("info"));
        // The application records the applicant's uid, the topic name and the new description.
        assertEquals(DYApplication.authToken.uid, application.getLong("uid"));
    }

    @Test
    public void createATopicWithANameADescriptionAndACover() throws Exception {
        signIn("小明");
        HomeActivity home = open(HomeActivity.class);
        ((SquareFragment) home.sections[0].status).getView().findViewById(R.id.searchView).performClick();
        SearchActivity search = follow(SearchActivity.class);
        search.findViewById(R.id.activity_search_toolbar_create_button).performClick();
        CreateTopicActivity create = follow(CreateTopicActivity.class);
        ((EditText) create.findViewById(R.id.editText_name)).setText("周末 爬山");
        ((EditText) create.findViewById(R.id.editText_content)).setText("一起去爬山");
        pickCover(create);
        create.findViewById(R.id.btn_submit).performClick();
        // A name containing a space is refused with a message. After dismissing it, the name
        // without the space is accepted.
        waitFor("the message", () -> texts(create).contains("话题名称不能包含空字符"));
        create.confirmDialog.positiveButton.performClick();
        ((EditText) create.findViewById(R.id.editText_name)).setText("周末爬山");
        idle(600);
        create.findViewById(R.id.btn_submit).performClick();
        waitFor("the topic created", () -> texts(create).contains("创建成功"));
        create.confirmDialog.positiveButton.performClick();
        assertTrue(create.isFinishing());
        // Topics are stored under their name, together with the owner's uid and the uploaded cover
        // key.
        JSONObject topic = server.state().optJSONObject("topics").optJSONObject("周末爬山");
        assertEquals("一起去爬山", topic.getString("info"));
        assertEquals(DYApplication.authToken.uid, topic.getLong("owner"));
        assertTrue(server.state().optJSONObject("uploads").getJSONObject(topic.getString("cover")).getBoolean("done"));
    }

    /** Taps the cover and picks a picture the way the photo wall hands back a cropped one. */
    private static void pickCover(CreateTopicActivity screen) throws Exception {
        // Granting read permission first means tapping the cover starts the photo wall instead of
        // asking for permission.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.coverAddContainer).performClick();
        // The intent is taken from the queue, not peeked, so later next() calls wait only for
        // starts that come after it.
        Intent wall = shadowOf(app()).getNextStartedActivity();
        assertEquals(PhotoWallActivity.class.getName(), wall.getComponent().getClassName());
        // The wall is opened with action 3, and the cropped picture comes back through a
        // broadcast.
        assertEquals(3, wall.getIntExtra("action", 0));
        // nanoTime gives each call its own file name, so both tests can pick a cover.
        File picture = new File(app().getCacheDir(), "cover" + System.nanoTime() + ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The action ends with the broadcastId that the screen put in its own intent, so only the
        // screen that asked receives the path.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("club.bradelix.dianjian.broadcast_local_select_images_"
                + wall.getIntExtra("broadcastId", 0)).putExtra("name", picture.getPath()));
        idle(600);
    }
}
