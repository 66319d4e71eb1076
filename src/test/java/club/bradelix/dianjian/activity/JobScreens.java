package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.api.NavigationHelper;
import app.home.MineFragment;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import stubs.host.MediaStoreProvider;

/** The screens the profile, settings, image, page and update jobs go through, and their inputs. */
abstract class JobScreens extends AppTest {

    /** The shown view under root whose text is `text`. */
    static View view(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = view(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** Taps the shown text on the screen, or in the sheet or dialog on top of it. */
    static void tap(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? view(dialog.getWindow().getDecorView(), text) : null;
        if (v == null) v = view(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in " + texts(activity), v);
        v.performClick();
        idle(600);
    }

    /** Draws the screen once, as the device does when it shows it. */
    static void render(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A picture file as a camera leaves one. */
    static byte[] picture(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The phone's gallery, holding one picture. */
    static MediaStoreProvider gallery(byte[] picture) throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MediaStoreProvider.addImage(app(), "IMG_0001.png", "image/png", picture);
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return media;
    }

    /** The home screen with its mine tab shown. */
    static MineFragment mineTab() {
        HomeActivity home = open(HomeActivity.class);
        home.findViewById(R.id.home_tab_mine_ll).performClick();
        idle(600);
        return (MineFragment) home.sections[3].status;
    }

    static SettingsActivity settings() {
        mineTab().getView().findViewById(R.id.fgm_mine_settings_rl).performClick();
        return follow(SettingsActivity.class);
    }

    /** Someone's profile, opened from the home screen the way a tap on their name opens it. */
    static ThirdPersonMineActivity profileOf(long uid) throws Exception {
        open(HomeActivity.class);
        NavigationHelper.loadUser(uid, null, null, null);
        waitFor("the profile", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return follow(ThirdPersonMineActivity.class);
    }

    /** The page a web screen shows, fetched the way its WebView fetches it (through the app's client). */
    static String page(WebViewActivity web) throws Exception {
        String url = shadowOf(web.webView).getLastLoadedUrl();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceResponse page = shadowOf(web.webView).getWebViewClient().shouldInterceptRequest(web.webView, request);
        return new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The server's row of a user. */
    static JSONObject stored(JSONObject user) {
        return server.state().optJSONObject("users").optJSONObject(user.optString("id"));
    }

    /** Hands a finished screen's result back to the screen that started it for one. */
    static void returnTo(Activity caller, Activity done) {
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle(600);
    }
}
