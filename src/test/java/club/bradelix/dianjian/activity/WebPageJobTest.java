/*
 * Checks that tapping the activity banner on the home square opens the server's activity page in
 * the app's WebView, and that the bridge calls the page makes all work. The test seeds one
 * activity in the server's state, signs in, taps the banner and follows the WebViewActivity it
 * starts. It then checks the loaded URL and the page's text before calling the registered AWL
 * object directly: initial params, a GET, a POST, a toast and an error path. Each answer lands in
 * the bridge's callbackData under a key, and the test expects keys 0, 1 and 2 in call order.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

import app.home.SquareFragment;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.service.AndroidWebViewLibrary;

/**
 * An activity page of the server. The WebView of the host runs no script, so the test
 * calls the bridge the way the page's script does, and checks that the page the app fetches
 * holds those calls.
 */
public class WebPageJobTest extends JobScreens {

    /** What the page's script gets through AWL.getData for an answer. */
    private static JSONObject answer(AndroidWebViewLibrary awl, int key) throws Exception {
        // The bridge answers asynchronously, so this polls until the key's slot is filled; calling
        // getData before then would have nothing to parse.
        waitFor("the answer", () -> awl.callbackData.containsKey(key));
        return new JSONObject(awl.getData(key));
    }

    @Test
    public void anActivityPageSignsUpThroughTheBridge() throws Exception {
        // The activity id 100001 seeded here reappears below in the page URL, the module param and
        // the server's entry key "activity/100001".
        server.state().put("activities", new JSONObject().put("100001", new JSONObject().put("id", 100001)
                .put("name", "周末活动报名").put("topic", "#").put("cover", "").put("startTime", 0).put("endTime", 0)));
        long me = signIn("活动达人").getLong("id");
        HomeActivity home = open(HomeActivity.class);
        SquareFragment square = (SquareFragment) home.sections[0].status;
        // The banner gets its click listener only once the square has loaded the activities, so a
        // click before this would do nothing.
        waitFor("the activity banner", () -> square.getView().findViewById(R.id.moreLayout).hasOnClickListeners());
        square.getView().findViewById(R.id.moreLayout).performClick();
        WebViewActivity web = follow(WebViewActivity.class);

        assertEquals("https://api.app.service.example/activity/100001/page/index.html", shadowOf(web.webView).getLastLoadedUrl());
        String page = page(web);
        assertTrue(page.contains("周末活动报名"));
        // The served page must have its template placeholder filled in, not left as raw text.
        assertFalse(page.contains("#{scale}"));
        // Every bridge call the test makes below must appear in the page's script, so the direct
        // calls mirror what the real page does.
        for (String call : new String[]{"AWL.getInitialParams()", "AWL.httpGet(", "AWL.httpPost(", "AWL.getData(", "AWL.showToast("}) {
            assertTrue(call, page.contains(call));
        }

        // This is the object registered under the same name the page's script uses.
        AndroidWebViewLibrary awl = (AndroidWebViewLibrary) shadowOf(web.webView).getJavascriptInterface("AWL");
        JSONObject params = new JSONObject(awl.getInitialParams());
        assertEquals("100001", params.getString("module"));
        // Nobody has signed up yet, so this first answer, at key 0, reports a count of 0.
        awl.httpGet(2, params.getString("module"), "show", "failed", "done");
        assertEquals(0, answer(awl, 0).getInt("count"));
        // The POST's answer fills key 1: the count rises to 1 and "mine" echoes this user's own
        // choice.
        awl.httpPost(2, params.getString("module"), "{\"choice\":\"offline\"}", "joined", "failed", "done");
        JSONObject joined = answer(awl, 1);
        assertEquals(1, joined.getInt("count"));
        assertEquals("offline", joined.getJSONObject("mine").getString("choice"));
        // After the answer, the bridge runs the last callback name passed, "done", in the WebView.
        assertEquals("javascript:done()", shadowOf(web.webView).getLastEvaluatedJavascript());
        awl.showToast("报名成功", 3);
        idle(300);
        assertTrue(texts(web).contains("报名成功"));
        // The entry is stored under pageEntries, then the page key, then the signed-in user's id,
        // so the sign-up reached the server as this user.
        assertEquals("offline", server.state().getJSONObject("pageEntries").getJSONObject("activity/100001")
                .getJSONObject(String.valueOf(me)).getJSONObject("params").getString("choice"));

        // A sign-up without a choice: the server's code reaches the page's error callback.
        awl.httpPost(2, params.getString("module"), "{}", "joined", "failed", "done");
        // The third call fills key 2, and on error it holds the bare code string rather than JSON,
        // so the value is compared as text.
        waitFor("the error", () -> awl.callbackData.containsKey(2));
        assertEquals("INVALID_PARAMS", awl.getData(2));
    }
}
