/*
 * Tests friend requests and the contacts screens through the UI, with Peer objects as the other
 * users. The first test sends a request to 小红 twice from her profile, then accepts 小蓝's request
 * and refuses 小绿's from the notice screen. It checks the screens, the -96 packets the peers
 * receive, the local zy_message table and the server's friends and applies. The second test sets
 * up fans, follows and friends through API calls, then reads the mine tab's counts, the three
 * contacts lists and the friend search. befriend sets up a friendship without the UI, and row
 * finds a list row by its text.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import app.home.FriendListFragment;
import app.im.packet.TextContent;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.im.ImTest;

/** Jobs 21 and 22: friend requests, and the contacts. */
public class FriendJobsTest extends ImTest {

    /**
     * 小明 asks 小红 twice, then handles the requests from 小蓝 and 小绿 and checks each side of the
     * result.
     */
    @Test
    public void aFriendRequestIsSentAndOthersAreAcceptedOrRefused() throws Exception {
        long me = signIn("小明").getLong("id");
        try (Peer red = new Peer("小红").online(); Peer blue = new Peer("小蓝").online()) {
            // 小绿 is never brought online; it only makes API calls.
            Peer green = new Peer("小绿");
            HomeActivity home = openHome();
            home.findViewById(R.id.home_tab_msg_ll).performClick();
            red.send(new TextContent(me, "加个好友吧", true));
            RecyclerView list = home.findViewById(R.id.fgm_msg_con_rcy_view);
            waitFor("the conversation", () -> list.getChildCount() > 1 && texts(list.getChildAt(0)).contains("小红"));
            idle(600);
            // Tapping the avatar in the conversation row starts 小红's profile.
            list.getChildAt(0).findViewById(R.id.item_fgm_msg_con_avatar).performClick();
            waitFor("the profile", () -> shadowOf(app()).peekNextStartedActivity() != null);
            ThirdPersonMineActivity page = follow(ThirdPersonMineActivity.class);
            // A second request within 3 hours is stored but does not notify 小红 again.
            for (String answer : List.of("已向对方发送好友申请通知", "您已经发送过好友申请，3小时内的重复申请不会通知对方")) {
                idle(600);
                page.findViewById(R.id.more_area).performClick();
                tap(dialog(), "加好友");
                RequestWithSimpleTextActivity request = follow(RequestWithSimpleTextActivity.class);
                ((EditText) request.findViewById(R.id.ed_with_counter)).setText("我是小明");
                request.findViewById(R.id.btn_action).performClick();
                waitFor("the answer", () -> texts(request).contains(answer));
                idle(600);
                request.confirmDialog.positiveButton.performClick();
                assertTrue(request.isFinishing());
            }
            // Only one -96 packet is read from 小红, and it must carry action 1.
            assertEquals(1, new JSONObject(red.next((byte) -96).getJSONObject("data").getString("msg")).getInt("action"));
            blue.call("/friend/apply", "uid", String.valueOf(me), "greeting", "你好呀");
            green.call("/friend/apply", "uid", String.valueOf(me), "greeting", "认识一下");
            page.finish();
            TextView badge = home.findViewById(R.id.fgm_con_fri_nf_count_rtv);
            // The badge reaches 2 from the requests of 小蓝 and 小绿.
            waitFor("the request count", () -> "2".contentEquals(badge.getText()));
            idle(600);
            home.findViewById(R.id.fgm_con_fri_nf_rl).performClick();
            FriendNoticeActivity notices = follow(FriendNoticeActivity.class);
            RecyclerView rows = notices.findViewById(R.id.notice_recycler_view);
            waitFor("the requests", () -> texts(notices).containsAll(List.of("你好呀", "认识一下", "等待验证")));
            // The state view of 小蓝's row is the agree control; that row then leaves the list.
            row(rows, "你好呀").findViewById(R.id.state_view).performClick();
            waitFor("the agreement", () -> texts(notices).contains("已添加对方为好友") && !texts(rows).contains("你好呀"));
            // A -96 row from 小蓝 with direction 2 must be stored locally with conType 1.
            try (android.database.Cursor added = DYApplication.database.rawQuery("select conType from zy_message where fid = ? and type = -96 and direction = 2", new String[]{String.valueOf(blue.uid)})) {
                assertTrue(added.moveToFirst());
                assertEquals(1, added.getInt(0));
            }
            idle(600);
            row(rows, "认识一下").findViewById(R.id.refuse_button).performClick();
            waitFor("the refusal", () -> texts(row(rows, "认识一下")).contains("已拒绝"));
            // The -96 packet read from 小蓝 must carry action 2.
            assertEquals(2, new JSONObject(blue.next((byte) -96).getJSONObject("data").getString("msg")).getInt("action"));
            // The server keys a friendship as the smaller id, a colon and the larger id, so ids 7
            // and 3 give "3:7" whoever asked.
            assertTrue(server.state().getJSONObject("friends").has(Math.min(me, blue.uid) + ":" + Math.max(me, blue.uid)));
            JSONObject applies = server.state().getJSONObject("applies");
            for (String id : applies.keySet()) {
                JSONObject a = applies.getJSONObject(id);
                // Only requests that involve 小明 are checked: 小蓝's must have status 1, 小绿's status
                // 2, and all others, meaning the two to 小红, status 0.
                if (a.getLong("receiver") != me && a.getLong("sender") != me) continue;
                assertEquals(a.getLong("sender") == blue.uid ? 1 : a.getLong("sender") == green.uid ? 2 : 0, a.getInt("status"));
            }
            notices.finish();
            waitFor("the new friend", () -> texts(home).containsAll(List.of("小蓝", "你们已经成为好友")));
        }
    }

    /**
     * Sets up one fan (小红), one follow (小蓝) and friends (小绿, then 小橙), and checks the counts, the
     * contacts lists and the friend search.
     */
    @Test
    public void fansFollowsAndFriends() throws Exception {
        long me = signIn("小明").getLong("id");
        Peer red = new Peer("小红"), blue = new Peer("小蓝"), green = new Peer("小绿");
        Peer orange = new Peer("小橙");
        // 小紫 exists but has no link to 小明, so the friends list must not show it.
        new Peer("小紫");
        red.call("/user/follow", "uid", String.valueOf(me), "op", "1");
        Peer.me().call("/user/follow", "uid", String.valueOf(blue.uid), "op", "1");
        befriend(green);
        HomeActivity home = openHome();
        home.findViewById(R.id.home_tab_mine_ll).performClick();
        TextView friendCount = home.findViewById(R.id.fgm_mine_friend_count_tv);
        // Only 小绿 is a friend when the tab first shows.
        waitFor("the friend count", () -> "1".contentEquals(friendCount.getText()));
        // A new friend shows when the tab shows again.
        befriend(orange);
        // 小橙 is befriended while the tab is showing, so the count can only reach 2 after switching
        // away to the messages tab and back.
        idle(600);
        home.findViewById(R.id.home_tab_msg_ll).performClick();
        idle(600);
        home.findViewById(R.id.home_tab_mine_ll).performClick();
        waitFor("the new friend count", () -> "2".contentEquals(friendCount.getText()));
        idle(600);
        home.findViewById(R.id.fgm_mine_fan_count_ll).performClick();
        ContactsActivity contacts = follow(ContactsActivity.class);
        waitFor("the fans", () -> texts(contacts).contains("小红"));
        idle(600);
        contacts.findViewById(R.id.concernedTitle).performClick();
        waitFor("the follows", () -> texts(contacts).contains("小蓝"));
        idle(600);
        contacts.findViewById(R.id.friendsTitle).performClick();
        waitFor("the friends", () -> texts(contacts).contains("小绿"));
        assertFalse(texts(contacts).contains("小紫"));

        idle(600);
        // The search box lives in the FriendListFragment, which is found among the fragments.
        for (androidx.fragment.app.Fragment page : contacts.getSupportFragmentManager().getFragments()) {
            if (page instanceof FriendListFragment) page.getView().findViewById(R.id.fgm_contacts_friends_search_input).performClick();
        }
        SearchUserActivity search = follow(SearchUserActivity.class);
        ((EditText) search.findViewById(R.id.search_input)).setText("绿");
        // Typing one character, 绿, must be enough to find 小绿.
        waitFor("the friend found", () -> texts(search).contains("小绿"));
    }

    /** The other user asks to be friends and the signed-in user agrees. */
    private static void befriend(Peer other) throws Exception {
        // The other user asks 小明 with an empty greeting.
        other.call("/friend/apply", "uid", String.valueOf(Peer.me().uid), "greeting", "");
        JSONObject applies = server.state().getJSONObject("applies");
        // Agrees, as 小明, to every stored request whose sender is this user, so an older request
        // from the same user is agreed to as well.
        for (String id : applies.keySet()) {
            if (applies.getJSONObject(id).getLong("sender") == other.uid) Peer.me().call("/friend/agree", "applyId", id);
        }
    }

    private static android.view.View row(RecyclerView list, String text) {
        // Checks only the children that are laid out and returns the first whose texts contain
        // `text`; it throws AssertionError when none does.
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row with " + text);
    }
}
