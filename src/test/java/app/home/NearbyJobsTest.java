/*
 * Covers the nearby side of the meet/monologue tab. One test shares a second user's position with
 * the server, then opens the map as the main user with a cached position and granted permissions,
 * checks who is listed, the info card and the profile it opens. The other turns the location
 * service off and expects the prompt to enable it.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import app.net.HttpRequest;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.activity.HomeActivity;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;

/** Nearby people on the map of the meet/monologue tab. */
public class NearbyJobsTest extends AppTest {
    static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION", COARSE = "android.permission.ACCESS_COARSE_LOCATION";

    @Test
    public void nearbyPeopleShowAroundTheUserAndOpenTheirProfile() throws Exception {
        JSONObject red = signIn("小红");
        // Sent with the session that is signed in at this point, so the position is stored for the
        // second user.
        HttpRequest share = new HttpRequest("https://api.app.example/ns/update");
        share.method = "POST";
        share.addParam("location", "{\"lat\":31.2439,\"lon\":121.4737,\"city\":\"上海市\",\"address\":\"上海市黄浦区\",\"poi\":\"南京路\"}");
        share.execute();
        JSONObject me = signIn("小明");
        // Caches the main user's position under the key read from global_config; the assertion on
        // the server's stored lat shows the tab uploads it.
        app().getSharedPreferences("global_config", 0).edit().putString("amap_location", "{\"lat\":31.2304,\"lon\":121.4737,"
                + "\"country\":\"中国\",\"province\":\"上海市\",\"city\":\"上海市\",\"district\":\"黄浦区\",\"address\":\"上海市黄浦区人民大道\",\"poiName\":\"人民广场\"}").commit();
        shadowOf(app()).grantPermissions(LOCATION, COARSE);
        HomeActivity home = open(HomeActivity.class);
        NearbyFragment nearby = nearbyTab(home);

        // More than one entry means the main user's own entry plus at least one neighbour.
        waitFor("the people around", () -> nearby.users.size() > 1);
        JSONObject stored = server.state().getJSONObject("users").getJSONObject(me.getString("id")).getJSONObject("location");
        assertEquals(31.2304, stored.getDouble("lat"), 1e-9);
        // The user's own entry comes first, the neighbour second.
        assertEquals(me.getLong("id"), (long) nearby.users.get(0).uid);
        assertEquals(red.getLong("id"), (long) nearby.users.get(1).uid);

        nearby.userList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemAvatar).performClick();
        waitFor("her card", () -> nearby.infoCard.getVisibility() == View.VISIBLE);
        // The two positions share a longitude and differ by 0.0135 degrees of latitude; at about
        // 111 km per degree that gives the 1.5km shown.
        assertTrue(texts(nearby.infoCard).containsAll(List.of("小红", "1.5km", "南京路", "刚刚在线")));
        nearby.infoCard.performClick();
        // Tapping the card starts an activity, which follow then brings up.
        waitFor("her profile", () -> shadowOf(app()).peekNextStartedActivity() != null);
        ThirdPersonMineActivity profile = follow(ThirdPersonMineActivity.class);
        waitFor("her profile's texts", () -> texts(profile).contains("小红"));
    }

    @Test
    public void withLocationOffTheMapAsksToTurnItOn() throws Exception {
        signIn("小明");
        // The permissions stay ungranted, and with the location service off the tab shows its
        // prompt.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        HomeActivity home = open(HomeActivity.class);
        nearbyTab(home);
        waitFor("the prompt", () -> texts(home).contains("手机没有开启定位服务\n请先开启定位服务"));
    }

    /** Opens the meet/monologue tab and its nearby side. */
    static NearbyFragment nearbyTab(HomeActivity home) {
        // Switches the home screen to its second section, whose status is the tab switcher.
        home.findViewById(R.id.layout_tabbehavior).performClick();
        TabSwitchFragment tabs = (TabSwitchFragment) home.sections[1].status;
        tabs.getView().findViewById(R.id.tab_home_switch_right).performClick();
        // Lets the switch to the right side settle before its fragment is used.
        idle(600);
        return tabs.secondFragment;
    }
}
