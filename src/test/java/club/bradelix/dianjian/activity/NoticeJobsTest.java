/*
 * Checks the notices one user gets when another acts on their post. A peer likes, comments on,
 * forwards and mentions the signed-in user. The test then checks that the home tab's unread badge
 * counts the four, that the notice list shows them and clears the badge, and that the filter
 * narrows the list to likes. Last, it checks that the server holds exactly four notices addressed
 * to this user.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.im.ImTest;

/** Notices of likes, comments, forwards and mentions. */
public class NoticeJobsTest extends ImTest {

    @Test
    public void noticesOfLikesCommentsForwardsAndMentions() throws Exception {
        signIn("小明");
        Peer red = new Peer("小红");
        // The post's id is read from the response's post.id and every peer action below points at
        // it.
        String pid = Peer.me().call("/post/add", "type", "5", "txt", "今天的晚霞").getJSONObject("post").getString("id");
        // Home is open before the peer acts, so its badge is expected to climb to exactly 4, one
        // for each of the four calls that follow.
        HomeActivity home = openHome();
        red.call("/post/like", "pid", pid, "op", "1");
        red.call("/comment/add", "pid", pid, "content", "好美");
        red.call("/post/add", "type", "5", "txt", "转发一下", "forwardPid", pid);
        // The mention is sent as atList, a JSON object from nickname to uid, turned into a string.
        red.call("/post/add", "type", "5", "txt", "一起看", "atList", new JSONObject().put("小明", Peer.me().uid).toString());
        TextView badge = home.findViewById(R.id.home_tab_mine_msg_count_tv);
        waitFor("the unread count", () -> badge.isShown() && "4".contentEquals(badge.getText()));
        home.findViewById(R.id.home_tab_mine_ll).performClick();
        home.findViewById(R.id.fgm_mine_msg_list_iv).performClick();
        PostNoticeListActivity notices = follow(PostNoticeListActivity.class);
        waitFor("the notices", () -> texts(notices).containsAll(List.of("@你", "转发一下", "评论", "好美")));
        // Opening the notice list clears the unread badge.
        assertFalse(badge.isShown());

        idle(600);
        tap(notices.getWindow().getDecorView(), "筛选");
        tap(dialog(), "点赞");
        waitFor("the likes", () -> texts(notices).contains("今天的晚霞"));
        System.out.println("NOTICES " + texts(notices));
        // Under the likes filter the liked post's text 今天的晚霞 shows while the comment 好美 is gone.
        assertFalse(texts(notices).contains("好美"));
        int mine = 0;
        JSONObject stored = server.state().getJSONObject("notices");
        // Counts stored notices whose to field is this user's uid, whatever their kind; the like,
        // comment, forward and mention make 4.
        for (String id : stored.keySet()) if (stored.getJSONObject(id).getLong("to") == Peer.me().uid) mine++;
        assertEquals(4, mine);
    }
}
