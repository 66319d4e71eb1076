/*
 * Searches from the square and from contacts, through the real upload and post API, and checks the
 * results on the users, topics and posts tabs and in the recommended people list. Each matching
 * user result is tapped to check that it opens the user's profile. imagePost and postsOf are
 * package-visible statics, and TopicJobsTest reuses them to seed and count topic posts.
 * waitForScreen reads the started activity without consuming it, so later checks on the same
 * intent still see it.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

import app.api.ApiClient;
import app.home.ActivityListFragment;
import app.home.KeywordListFragment;
import app.home.SquareFeedTest;
import app.home.SquareFragment;
import app.home.UserListFragment;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.SuggestionEditText;

public class SquareSearchTest extends AppTest {

    /** An image post made by the user the token names, through the server's upload. */
    static long imagePost(String token, String txt, String topics) throws Exception {
        // Asks for one upload token; the first key of the returned map names the upload slot and
        // maps to its token.
        JSONObject tokens = call(token, "/upload/token", "action", "1", "count", "1").getJSONObject("tokens");
        String key = tokens.keys().next();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x6 black PNG serves as the image content.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        // The upload group is the key's part before its first underscore; a key such as abc_0
        // gives abc. /post/add links the post to the upload through this group.
        String ut = key.substring(0, key.indexOf('_'));
        // The upload must succeed before the post is added, or the post would point at nothing.
        assertTrue(ApiClient.uploadFile(0, key, tokens.getString(key), ut, png.toByteArray(), null));
        return call(token, "/post/add", "type", "1", "txt", txt, "ut", ut, "topics", topics).getJSONObject("post").getLong("id");
    }

    /** How many public posts the server holds in a topic. */
    static int postsOf(String topic) throws Exception {
        int n = 0;
        JSONObject posts = server.state().getJSONObject("posts");
        for (String id : posts.keySet()) {
            JSONObject p = posts.getJSONObject(id);
            // The posts count only when status is 1 and the topics array contains the topic as a
            // quoted JSON string. So ["旅行","美食"] matches 旅行, but ["去旅行"] does not, because its
            // text has no quote right before 旅. Posts with no topics array are skipped.
            if (p.optInt("status") == 1 && p.optJSONArray("topics") != null && p.getJSONArray("topics").toString().contains("\"" + topic + "\"")) n++;
        }
        return n;
    }

    private static String waitForScreen() throws InterruptedException {
        // Peeks instead of taking the intent, so the caller can still read its extras afterwards.
        waitFor("the next screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).peekNextStartedActivity().getComponent().getClassName();
    }

    private static SearchActivity openSearch() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        ((SquareFragment) home.sections[0].status).getView().findViewById(R.id.searchView).performClick();
        return follow(SearchActivity.class);
    }

    @Test
    public void searchTopicsPostsAndUsersFromTheSquare() throws Exception {
        JSONObject other = server.seedUser(newTel(), "背包客", "pass1234");
        imagePost(other.getString("token"), "去旅行啦", "旅行");
        signIn("小明");
        SearchActivity search = openSearch();
        // Before any search, the screen's recommendations already list the seeded user.
        waitFor("the recommendations", () -> texts(search).contains("背包客"));

        search.findViewById(R.id.activity_search_results_tab_user).performClick();
        search.searchInput.setText("背包客");
        // Tab fragments are indexed 0 for topics, 1 for posts and 2 for users, matching the tabs
        // clicked around them.
        UserListFragment users = (UserListFragment) search.tabFragments.get(2);
        String uid = other.getJSONObject("user").getString("id");
        waitFor("the users found", () -> texts(users.getView()).contains(uid));
        assertTrue(texts(users.getView()).contains("背包客"));
        users.adapter.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(ThirdPersonMineActivity.class.getName(), waitForScreen());

        search.searchInput.setText("旅行");
        search.findViewById(R.id.activity_search_results_tab_activity).performClick();
        View topics = ((ActivityListFragment) search.tabFragments.get(0)).getView();
        waitFor("the topics found", () -> texts(topics).contains("旅行"));
        // A topic row shows the same post count that the server holds for that topic.
        assertTrue(texts(topics).contains(postsOf("旅行") + "条动态"));
        search.findViewById(R.id.activity_search_results_tab_title).performClick();
        KeywordListFragment posts = (KeywordListFragment) search.tabFragments.get(1);
        waitFor("the posts found", () -> SquareFeedTest.posts(posts.adapter.dataList).contains("去旅行啦"));
    }

    @Test
    public void recommendedPeopleShowTheirLatestPhotosThatOpenTheirProfile() throws Exception {
        JSONObject other = server.seedUser(newTel(), "小红", "pass1234");
        imagePost(other.getString("token"), "晒晒", "");
        // The second post's seq is kept, because the profile should open pointed at this latest
        // post.
        JSONObject post = server.state().getJSONObject("posts").getJSONObject(String.valueOf(imagePost(other.getString("token"), "再晒", "")));
        signIn("小明");
        SearchActivity search = openSearch();
        waitFor("the recommendations", () -> texts(search).contains("小红"));
        search.findViewById(R.id.list_item_title_more_layout).performClick();
        RecUserActivity recs = follow(RecUserActivity.class);
        waitFor("the recommended people", () -> texts(recs).contains("小红"));
        int pos = recs.indexOfUid(other.getJSONObject("user").getLong("id"));
        // Scrolling and then idling lets the row get laid out; RecyclerView returns no holder for
        // a position that is not bound.
        recs.recyclerView.scrollToPosition(pos);
        idle(100);
        recs.recyclerView.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.image_view_1).performClick();
        assertEquals(ThirdPersonMineActivity.class.getName(), waitForScreen());
        // The extra defaults to 0 when absent, so a missing pointer fails against the real seq.
        assertEquals(post.getInt("seq"), shadowOf(app()).peekNextStartedActivity().getIntExtra("pointToPostSeq", 0));
    }

    @Test
    public void searchUsersFromContacts() throws Exception {
        JSONObject other = server.seedUser(newTel(), "大壮", "pass1234");
        signIn("小明");
        ContactsActivity contacts = open(ContactsActivity.class);
        contacts.findViewById(R.id.nav_search).performClick();
        SearchUserActivity search = follow(SearchUserActivity.class);
        ((SuggestionEditText) search.findViewById(R.id.search_input)).setText("大壮");
        String uid = other.getJSONObject("user").getString("id");
        waitFor("the user found", () -> texts(search).contains(uid));
        // The first result is the only matching user, and tapping it opens that user's profile.
        search.adapter.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(ThirdPersonMineActivity.class.getName(), waitForScreen());
    }
}
