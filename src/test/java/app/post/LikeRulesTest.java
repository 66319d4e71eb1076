/*
 * Checks that a like tapped in the hot feed ends as the server answers, not as the tap first
 * showed it. Each test seeds another user's post through the API, changes it on the server behind
 * the screen's back, then taps the like and waits for SquareFeedAdapter.likeBusy to clear.
 * openHotFeedAt must run first: it sets home and hot, which likeOf and the asserts read.
 */
package app.post;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import app.home.HotListFragment;
import app.home.SquareFragment;
import app.model.SquarePost;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.base.DYApplication;

/** What a like shows once the server has answered: its answer, not the tap's guess. */
public class LikeRulesTest extends AppTest {
    private HomeActivity home;
    private HotListFragment hot;

    /**
     * Opens the first square tab, waits until the post is listed, and returns the adapter's item
     * for it, whose liked and count fields the tests read after the answer.
     */
    private SquarePost openHotFeedAt(long pid) throws Exception {
        home = open(HomeActivity.class);
        SquareFragment square = (SquareFragment) home.sections[0].status;
        square.tabViews[0].performClick();
        hot = (HotListFragment) square.fragments.get(0);
        waitFor("the post in the hot feed", () -> hot.adapter.contentAdapter.indexOfPost(pid) >= 0);
        return hot.adapter.getItem(hot.adapter.contentAdapter.indexOfPost(pid));
    }

    private View likeOf(long pid) {
        int pos = hot.adapter.contentAdapter.indexOfPost(pid);
        // The holder only exists once its position is laid out; findViewHolderForAdapterPosition
        // returns null otherwise, so the scroll and short idle come first.
        hot.recyclerView.scrollToPosition(pos);
        idle(100);
        return hot.recyclerView.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.post_like_button_slot);
    }

    @Test
    public void aLikeMadeElsewhereMeanwhileEndsAsTheServerSays() throws Exception {
        JSONObject other = server.seedUser(newTel(), "阿花", "pass1234");
        long pid = call(other.getString("token"), "/post/add", "type", "5", "txt", "点个赞吧").getJSONObject("post").getLong("id");
        signIn("小明");
        SquarePost post = openHotFeedAt(pid);
        // The same account likes the post through the API, so the server already holds the like
        // while the card still shows none.
        call(DYApplication.authToken.token, "/post/like", "pid", String.valueOf(pid), "op", "1");

        View like = likeOf(pid);
        like.performClick();
        // Read at once after the tap, before the server answers: the count is the tap's guess.
        assertEquals("1", ((TextView) like.findViewById(R.id.post_like_count_view)).getText().toString());
        waitFor("the answer", () -> !SquareFeedAdapter.likeBusy);
        // Lets the card be bound again with the answer before it is read.
        idle(100);
        // The server ends with no like on the post, and both the item and a fresh look at the card
        // must agree.
        assertEquals(0, server.state().getJSONObject("posts").getJSONObject(String.valueOf(pid)).optInt("likes"));
        assertEquals(0, (int) post.getLiked());
        assertEquals("0", ((TextView) likeOf(pid).findViewById(R.id.post_like_count_view)).getText().toString());
    }

    @Test
    public void aLikeOnAPostDeletedMeanwhileIsUndoneWithTheMessage() throws Exception {
        JSONObject other = server.seedUser(newTel(), "阿花", "pass1234");
        long pid = call(other.getString("token"), "/post/add", "type", "5", "txt", "马上删掉").getJSONObject("post").getLong("id");
        signIn("小明");
        SquarePost post = openHotFeedAt(pid);
        // The post is deleted by its author after the feed was loaded, so the card is still shown
        // when tapped.
        call(other.getString("token"), "/post/del", "id", String.valueOf(pid));

        likeOf(pid).performClick();
        waitFor("the message", () -> texts(home).contains("动态不可见或已删除"));
        waitFor("the answer", () -> !SquareFeedAdapter.likeBusy);
        idle(100);
        // After the message, the item is rolled back: neither liked nor counted.
        assertEquals(0, (int) post.getLiked());
        assertEquals(0, (int) post.getLikeCount());
    }
}
