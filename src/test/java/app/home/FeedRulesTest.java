/*
 * Checks that loading the next page follows the list's real position after it changed. One test
 * deletes a post of the followed feed before paging on, the other pages through followed topics;
 * each one seeds the server through call, opens the screen, waits for the first page, scrolls to
 * the end and pushes up with SquareFeedTest.pullUp.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import androidx.recyclerview.widget.RecyclerView;

import app.model.SquarePost;
import app.model.Topic;
import app.post.PagedAdapter;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.ConcernedTopicActivity;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.base.DYApplication;

/** Paging of the square's lists: what the next page brings after the list changed under it. */
public class FeedRulesTest extends AppTest {

    @Test
    public void deletingAPostOfThePageLeavesTheNextPageWhole() throws Exception {
        signIn("小明");
        String token = DYApplication.authToken.token;
        // Posts 1 to 25 in order, so the feed starts at the newest, 第25条.
        for (int i = 1; i <= 25; i++) call(token, "/post/add", "type", "5", "txt", "第" + i + "条");
        HomeActivity home = open(HomeActivity.class);
        FavoriteListFragment followed = (FavoriteListFragment) ((SquareFragment) home.sections[0].status).fragments.get(1);
        // The first page holds 20 posts: 第25条 down to 第6条.
        waitFor("the first page", () -> SquareFeedTest.posts(followed.adapter.dataList).size() == 20);

        // Deletes the top post through its menu and the home screen's confirm dialog.
        followed.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_follow_slot).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        SquareFeedTest.find(sheet, "删除").performClick();
        home.confirmDialog.positiveButton.performClick();
        waitFor("the post removed", () -> SquareFeedTest.posts(followed.adapter.dataList).size() == 19);
        assertEquals("第24条", SquareFeedTest.posts(followed.adapter.dataList).get(0));

        followed.recyclerView.scrollToPosition(followed.adapter.dataList.size() - 1);
        idle(100);
        // 24 posts are left on the server; a next page taken at offset 20 would start at 第4条 and
        // drop 第5条, so the checks below need exactly 第5条 to 第1条 appended, 24 in all.
        SquareFeedTest.pullUp(followed.recyclerView);
        waitFor("the next page", () -> SquareFeedTest.posts(followed.adapter.dataList).size() > 19);
        idle(100);
        List<String> shown = SquareFeedTest.posts(followed.adapter.dataList);
        assertEquals(24, shown.size());
        assertEquals("第1条", shown.get(23));
        assertTrue(shown.contains("第5条"));
    }

    @Test
    public void followedTopicsGoOnFromTheOffsetReached() throws Exception {
        signIn("小明");
        for (int i = 1; i <= 25; i++) call(DYApplication.authToken.token, "/topic/add", "name", "话题" + i, "type", "2");
        ConcernedTopicActivity screen = open(ConcernedTopicActivity.class);
        RecyclerView list = screen.findViewById(R.id.topic_list);
        PagedAdapter<Topic> adapter = (PagedAdapter<Topic>) list.getAdapter();
        // 21 entries on the first page; entries may be null, which the name loop below skips.
        waitFor("the first page", () -> adapter.dataList.size() == 21);
        list.scrollToPosition(20);
        idle(100);
        SquareFeedTest.pullUp(list);
        waitFor("the next page", () -> adapter.dataList.size() > 21);
        Set<String> names = new HashSet<>();
        for (Topic t : adapter.dataList) if (t != null) names.add(t.name);
        assertEquals(25, names.size());
        // All 25 topics show up, in 26 entries.
        assertEquals(26, adapter.dataList.size());
    }
}
