/*
 * Walks the square's three feeds end to end: the followed feed pages from 20 to 25 posts and then
 * reports its end, a pull from the top refreshes it, the hot feed shows a new post, and the nearby
 * feed shows only the post with a location. Also holds the helpers the other feed tests reuse:
 * finding a view by its text, listing a feed's post texts, and the touch gestures that refresh a
 * list or load its next page.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import app.model.SquarePost;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.base.DYApplication;

public class SquareFeedTest extends AppTest {

    /**
     * Depth-first search for the first TextView whose whole text equals text; null when none
     * matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of a feed's posts, without its footer and its banner of recommended topics (type 1025). */
    public static List<String> posts(List<?> feed) {
        List<String> out = new ArrayList<>();
        // Null entries and type 1025 entries are left out, so the count is of real posts only.
        for (Object p : feed) if (p != null && ((SquarePost) p).getType() != 1025) out.add(((SquarePost) p).getTxt());
        return out;
    }

    /** A finger dragging the list down from its top and letting go. */
    static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Five moves, at y 60, 420, 780, 1140 and 1500, drag the list well past its top.
        for (int y = 60; y <= 1500; y += 360) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 1500, 0));
    }

    /** A finger at the list's end pushing it up and letting go. */
    static void pullUp(View list) {
        long t = SystemClock.uptimeMillis();
        // One move from y 1500 to 10 pushes the list up from its end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void theSquareShowsFollowedHotAndNearbyPostsWithPagingAndRefresh() throws Exception {
        JSONObject other = server.seedUser(newTel(), "阿花", "pass1234");
        String token = other.getString("token");
        // The other user posts 25 texts, and the signed-in user then follows that user with op 1.
        for (int i = 1; i <= 25; i++) call(token, "/post/add", "type", "5", "txt", "第" + i + "条");
        signIn("小明");
        call(DYApplication.authToken.token, "/user/follow", "uid", other.getJSONObject("user").getString("id"), "op", "1");

        HomeActivity home = open(HomeActivity.class);
        SquareFragment square = (SquareFragment) home.sections[0].status;
        FavoriteListFragment followed = (FavoriteListFragment) square.fragments.get(1);
        waitFor("the followed feed", () -> texts(followed.getView()).contains("第25条"));
        // The first page holds 20 of the 25 posts.
        assertEquals(20, posts(followed.adapter.dataList).size());
        followed.recyclerView.scrollToPosition(followed.adapter.dataList.size() - 1);
        idle(100);
        // A pull while the list still loads on its own is let go, as the footer's task does; the
        // user pulls again.
        waitFor("the next page", () -> {
            // Pulling only while the adapter is idle means each pull asks for a new page.
            if (!followed.adapter.loading) pullUp(followed.recyclerView);
            return posts(followed.adapter.dataList).size() == 25;
        });
        followed.recyclerView.scrollToPosition(followed.adapter.dataList.size() - 1);
        idle(100);
        assertTrue(texts(followed.getView()).contains("第1条"));
        // Once all 25 posts are loaded, further pulls bring the footer's end text.
        waitFor("the end of the feed", () -> {
            if (!followed.adapter.loading) pullUp(followed.recyclerView);
            return texts(home).contains("没有更多了...");
        });

        call(token, "/post/add", "type", "5", "txt", "刚发的");
        followed.recyclerView.scrollToPosition(0);
        idle(100);
        pull(followed.recyclerView);
        waitFor("the refreshed feed", () -> texts(followed.getView()).contains("刚发的"));
        // A refresh starts again from one page: 20 posts, the new one included.
        assertEquals(20, posts(followed.adapter.dataList).size());

        square.tabViews[0].performClick();
        HotListFragment hot = (HotListFragment) square.fragments.get(0);
        waitFor("the hot feed", () -> posts(hot.adapter.dataList).contains("刚发的"));

        // The only post carrying a location; its id finds it in the nearby feed.
        long pid = call(token, "/post/add", "type", "5", "txt", "在天安门", "location",
                "{\"lat\":39.9,\"lon\":116.39,\"city\":\"北京市\",\"poi\":\"天安门\"}").getJSONObject("post").getLong("id");
        // Permissions are granted before the nearby tab opens, so it can load.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        square.tabViews[2].performClick();
        NearbyFeedFragment nearby = (NearbyFeedFragment) square.fragments.get(2);
        waitFor("the nearby feed", () -> nearby.adapter.contentAdapter.indexOfPost(pid) >= 0);
        int at = nearby.adapter.contentAdapter.indexOfPost(pid);
        nearby.recyclerView.scrollToPosition(at);
        idle(100);
        // The post's city and poi are joined with a middle dot.
        assertTrue(texts(nearby.recyclerView.findViewHolderForAdapterPosition(at).itemView).contains("北京市·天安门"));
        // The post without a location is not part of the nearby feed.
        assertFalse(posts(nearby.adapter.dataList).contains("刚发的"));
    }
}
