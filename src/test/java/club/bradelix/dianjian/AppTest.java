package club.bradelix.dianjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.NavigationHelper;
import club.bradelix.dianjian.base.DYApplication;
import stubs.server.ReplacementServer;

/**
 * Base of the job tests: the app in Robolectric, pointed at one replacement server per test JVM.
 * Statics of the app outlive a test's application, so each test starts signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ReplacementServer server;
    private static int users;

    @Before
    public final void startSignedOut() throws Exception {
        if (server == null) server = ReplacementServer.start(0, 0, null);
        app().getSharedPreferences("global_config", 0).edit().putString("server_base", server.baseUrl()).commit();
        DYApplication.authToken = null;
        DYApplication.userInfo = null;
        DYApplication.activityStack.clear();
        DYApplication.database = null;
        app.api.GifViewHolder.instance = null;
        app.post.SquareFeedAdapter.tapLocked = false;
        app.post.SquareFeedAdapter.likeBusy = false;
        // The local broadcast manager is a static of its own: a new one, so no screen of an
        // earlier test still receives this test's broadcasts.
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new phone number that the server has not seen. */
    protected static String newTel() {
        return String.valueOf(13900000000L + (System.nanoTime() % 1000000) * 100 + (++users % 100));
    }

    /** A registered user with a complete profile, signed in the way the login screens do it. */
    protected static JSONObject signIn(String nickname) throws Exception {
        JSONObject login = server.seedUser(newTel(), nickname, "pass1234");
        NavigationHelper.saveLogin(login.getString("token"), login.getJSONObject("user").toString());
        return login.getJSONObject("user");
    }

    /** An endpoint of the server called as the user the token names (e.g. another user), through the app's HttpRequest; its data, or null on an error. */
    protected static JSONObject call(String token, String path, String... params) {
        app.net.HttpRequest request = new app.net.HttpRequest("https://api.example" + path);
        request.method = "POST";
        request.headers = java.util.Map.of("Authorization", "Bearer " + token);
        for (int i = 0; i < params.length; i += 2) request.addParam(params[i], params[i + 1]);
        JSONObject[] data = new JSONObject[1];
        request.jsonCallback = d -> data[0] = d;
        request.execute();
        return data[0];
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    /** Runs the main looper, with the server answering on its own threads, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets time pass on the main looper, e.g. past a click listener's debounce. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Touches the middle of the view where it stands on the window, as a finger does: a view drawn over it takes the touch. */
    protected static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        idle(100);
    }

    /** The screen the app starts next, opened with the app's intent. */
    protected static <T extends Activity> T follow(Class<T> expected) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return open(expected, next);
    }

    /** The texts the user sees in a view tree. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
