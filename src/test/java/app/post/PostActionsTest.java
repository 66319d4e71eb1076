/*
 * Drives post actions from the hot feed end to end and checks each against the server's stored
 * rows. The first test likes and unlikes a post, comments on it, replies to the comment, likes the
 * comment and deletes it; the second forwards a post, hides then deletes the forward, and reports
 * the original with pictures. openHotFeed sets home and hot, which card and send need. The server
 * is read through row, which looks a row up by id, and rowWith, which finds one by a field's
 * value; the screen is read through card and find.
 */
package app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.home.HotListFragment;
import app.home.SquareFragment;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.activity.PublishTest;
import club.bradelix.dianjian.activity.ReportActivity;

public class PostActionsTest extends AppTest {
    private HomeActivity home;
    private HotListFragment hot;

    private void openHotFeed() throws Exception {
        home = open(HomeActivity.class);
        SquareFragment square = (SquareFragment) home.sections[0].status;
        square.tabViews[0].performClick();
        hot = (HotListFragment) square.fragments.get(0);
        // Waits only for the feed to fill; card then looks the post up by id.
        waitFor("the hot feed", () -> hot.recyclerView.getChildCount() > 1);
    }

    /** The card of a post in the hot feed, scrolled into view. */
    private View card(long pid) {
        int pos = hot.adapter.contentAdapter.indexOfPost(pid);
        // Scrolls first so the holder is laid out; an unlaid position gives null.
        hot.recyclerView.scrollToPosition(pos);
        idle(100);
        return hot.recyclerView.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Depth-first search in child order for the first TextView whose text equals the string
     * exactly; null when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps an item of the action sheet on screen. */
    private static void sheet(String item) {
        // An item missing from the sheet gives null here and fails the test at the click.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item).performClick();
        idle(600);
    }

    private static JSONObject row(String table, Object id) {
        // Rows are keyed by the id's string form, so a long or a string id both work; a deleted
        // row comes back null, which the asserts after deletion rely on.
        return server.state().optJSONObject(table).optJSONObject(String.valueOf(id));
    }

    /** The newest row of a table that has the field at the value. */
    private static JSONObject rowWith(String table, String field, Object value) {
        // Every row is checked and the last match in key order kept. Values compare as strings, so
        // a long pid of 5 matches a stored 5 through optString giving "5".
        JSONObject rows = server.state().optJSONObject(table), found = null;
        for (String id : rows.keySet()) {
            if (String.valueOf(value).equals(rows.optJSONObject(id).optString(field))) found = rows.optJSONObject(id);
        }
        return found;
    }

    private void send(String text) {
        // The comment, reply and forward all go through this one input layer in the home window.
        View root = home.getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.layer_comment_input_edt)).setText(text);
        root.findViewById(R.id.layer_comment_input_submit_panel).performClick();
    }

    @Test
    public void likeUnlikeCommentReplyAndLikeOrDeleteTheComment() throws Exception {
        JSONObject other = server.seedUser(newTel(), "阿花", "pass1234");
        long pid = call(other.getString("token"), "/post/add", "type", "5", "txt", "今天天气真好").getJSONObject("post").getLong("id");
        signIn("小明");
        openHotFeed();

        card(pid).findViewById(R.id.post_like_button_slot).performClick();
        // Both conditions are needed: the flag alone could clear before the server count changes,
        // and the count alone before the card is rebound.
        waitFor("the like", () -> !SquareFeedAdapter.likeBusy && row("posts", pid).optInt("likes") == 1);
        assertEquals("1", ((TextView) card(pid).findViewById(R.id.post_like_count_view)).getText().toString());
        idle(600);
        card(pid).findViewById(R.id.post_like_button_slot).performClick();
        waitFor("the unlike", () -> !SquareFeedAdapter.likeBusy && row("posts", pid).optInt("likes") == 0);
        assertEquals("0", ((TextView) card(pid).findViewById(R.id.post_like_count_view)).getText().toString());

        card(pid).findViewById(R.id.post_comment_button_slot).performClick();
        idle(600);
        send("说得对");
        // The comment header's count going to 1 marks the comment's arrival on screen.
        waitFor("the comment", () -> texts(home).contains("评论(1)"));
        JSONObject comment = rowWith("comments", "content", "说得对");
        assertEquals(pid, comment.getLong("pid"));

        RecyclerView comments = home.getWindow().getDecorView().findViewById(R.id.comment_lmm_comment_rcl_);
        // Tapping the comment row makes the next send a reply to it, which the server stores with
        // the comment's id as parent.
        comments.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(600);
        send("谢谢");
        waitFor("the reply", () -> texts(home).contains("小明：谢谢"));
        assertEquals(comment.getLong("id"), rowWith("comments", "content", "谢谢").getLong("parent"));

        idle(600);
        comments.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_post_comment_like_ll).performClick();
        waitFor("the comment like", () -> row("comments", comment.optLong("id")).optInt("likes") == 1);
        // The count on the row changes only after the server answers, so it is waited for rather
        // than read at once.
        waitFor("the count", () -> "1".equals(((TextView) comments.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_post_comment_like_tv)).getText().toString()));

        idle(600);
        comments.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_post_comment_menu_ll).performClick();
        sheet("删除");
        assertTrue(texts(home).contains("确定删除？"));
        home.confirmDialog.positiveButton.performClick();
        // Deleting the comment also takes its reply off the screen; that text leaving marks the
        // delete done, and the post's comment count falls back to 0.
        waitFor("the comment gone", () -> !texts(home).contains("小明：谢谢"));
        assertNull(row("comments", comment.getLong("id")));
        assertEquals(0, row("posts", pid).optInt("comments"));
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone tall enough to show the report screen's picture grid
    public void forwardHideDeleteOnesOwnPostAndReportAnother() throws Exception {
        JSONObject other = server.seedUser(newTel(), "阿花", "pass1234");
        long pid = call(other.getString("token"), "/post/add", "type", "5", "txt", "今天天气真好").getJSONObject("post").getLong("id");
        JSONObject me = signIn("小明");
        openHotFeed();

        card(pid).findViewById(R.id.post_forward_button_slot).performClick();
        idle(600);
        send("转一下");
        // The forward is a new post row that points at the original through forwardPid.
        waitFor("the forward", () -> rowWith("posts", "forwardPid", pid) != null);
        long fid = rowWith("posts", "forwardPid", pid).getLong("id");
        waitFor("the publish bar", () -> texts(home).contains("发布成功"));
        idle(600);
        // After this tap on the first section's container, the feed must come to list the forward.
        home.sections[0].container.performClick();
        waitFor("the forward in the feed", () -> hot.adapter.contentAdapter.indexOfPost(fid) >= 0);
        List<String> forward = texts(card(fid));
        // Positions 0, 2, 3 and 5 of the forward card's texts hold the forwarder, the forward's
        // words, the original author and the original words; the positions between are not
        // checked.
        assertEquals(Arrays.asList("小明", "转一下", "阿花", "今天天气真好"), Arrays.asList(forward.get(0), forward.get(2), forward.get(3), forward.get(5)));
        assertEquals("1", ((TextView) card(pid).findViewById(R.id.post_forward_count_view)).getText().toString());

        card(fid).findViewById(R.id.post_follow_slot).performClick();
        sheet("设为仅自己可见");
        assertTrue(texts(home).contains("确定设为仅自己可见？"));
        home.confirmDialog.positiveButton.performClick();
        // Hiding changes the row's status but keeps the row, so the delete that follows still
        // finds the post on the server.
        waitFor("the post hidden", () -> row("posts", fid).optInt("status") == -2);
        idle(600);
        card(fid).findViewById(R.id.post_follow_slot).performClick();
        sheet("删除");
        home.confirmDialog.positiveButton.performClick();
        waitFor("the post gone", () -> hot.adapter.contentAdapter.indexOfPost(fid) < 0);
        assertNull(row("posts", fid));

        card(pid).findViewById(R.id.post_follow_slot).performClick();
        sheet("举报");
        waitFor("the report screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        ReportActivity report = follow(ReportActivity.class);
        // Going on with no reason chosen only shows the hint and keeps the screen open.
        report.findViewById(R.id.btn_next).performClick();
        waitFor("the hint", () -> texts(report).contains("请选择举报理由"));
        ((RadioButton) find(report.getWindow().getDecorView(), "垃圾广告")).setChecked(true);
        ((EditText) report.findViewById(R.id.ed_desc)).setText("发广告");
        // Four pictures picked and one taken out again: the add tile comes back, three go along.
        ArrayList<Uri> pictures = new ArrayList<>();
        for (int i = 0; i < 4; i++) pictures.add(Uri.fromFile(PublishTest.picture(40, 30)));
        // Four picture files reach the report screen as a local broadcast whose action ends with
        // its broadcastId.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("club.bradelix.dianjian.broadcast_local_select_images_" + report.broadcastId).putExtra("images", pictures));
        idle(300);
        ((RecyclerView) report.findViewById(R.id.grid_uploading_images)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_del).performClick();
        idle(600);
        report.findViewById(R.id.btn_next).performClick();
        waitFor("the report sent", report::isFinishing);
        // The report is found by its target id, which is the original post's pid.
        JSONObject sent = rowWith("reports", "tid", pid);
        assertEquals("post", sent.getString("target"));
        assertEquals("发广告", sent.getString("txt"));
        assertEquals(3, sent.getJSONArray("images").length());
    }
}
