/*
 * Drives the settings screen against the test server's JSON state, checking after each action what
 * the server stored. The first test covers unblocking a user, clearing the cache, switching off
 * recommendations, sending feedback with a picture, and opening the about screen and its user
 * agreement page. The second test checks that clearing the cache does nothing until it is
 * confirmed. It also checks that clearing deletes files and subfolders but keeps the image cache
 * folder itself.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.api.ConfigStore;
import app.post.PostGridAdapter;
import club.bradelix.dianjian.R;

/** Settings, and the cache clearing it rests on. */
public class SettingsJobsTest extends JobScreens {

    /**
     * Writes 200000 zero bytes at a path under the app's cache folder and returns the file. Parent
     * folders are created first, so nested paths such as image_manager_disk_cache/deep/b.0 can be
     * written.
     */
    private static File cached(SettingsActivity settings, String path) throws Exception {
        File file = new File(settings.getCacheDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[200000]);
        return file;
    }

    @Test
    public void blacklistCacheRecommendationsFeedbackAndAbout() throws Exception {
        gallery(picture(300, 400, 0x3366ff));
        JSONObject other = server.seedUser(newTel(), "讨厌鬼", "pass1234").getJSONObject("user");
        long me = signIn("小白").getLong("id");
        // Blacklist rows are keyed as blocker id, then '>', then blocked id (for example 7>9), so
        // this entry makes the signed-in user block the seeded one.
        String blocked = me + ">" + other.getLong("id");
        server.state().getJSONObject("blacklist").put(blocked, 1L);
        SettingsActivity settings = settings();

        settings.findViewById(R.id.blacklist).performClick();
        BlacklistActivity blacklist = follow(BlacklistActivity.class);
        waitFor("the blacklist", () -> texts(blacklist).contains("讨厌鬼"));
        ((RecyclerView) blacklist.findViewById(R.id.blacklist_container)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.item_user_action).performClick();
        // The row's action removes the block, so the name must leave the list and the key must
        // leave the server table.
        waitFor("the removal", () -> !texts(blacklist).contains("讨厌鬼"));
        assertFalse(server.state().getJSONObject("blacklist").has(blocked));

        // The file sits inside the image cache folder, so clearing has to reach below the top of
        // the cache folder.
        File cache = cached(settings, "image_manager_disk_cache/photo.0");
        settings.findViewById(R.id.clear_cache).performClick();
        tap(settings, "确定");
        waitFor("the cleared cache", () -> !cache.exists());
        // The shown size is expected to read 0.0M once the files are gone.
        waitFor("the cache size", () -> texts(settings).contains("0.0M"));

        settings.findViewById(R.id.recommend_switch).performClick();
        // Wheel value 1 is the off choice: after confirming, the label shows the closed state and
        // the stored rec_switch config is "0".
        settings.recommendPicker.wheel.setValue(1);
        tap(settings, "确定");
        assertTrue(texts(settings).contains("已关闭"));
        assertEquals("0", ConfigStore.getConfigValue("rec_switch"));

        settings.findViewById(R.id.feedback).performClick();
        FeedbackActivity feedback = follow(FeedbackActivity.class);
        tap(feedback, "提交");
        // Submitting with empty content is refused with a prompt and sends nothing.
        assertTrue(texts(feedback).contains("请填写反馈信息"));
        // A picture for it: the add tile, the gallery, the picture full screen, chosen there.
        ((RecyclerView) feedback.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        PhotoWallActivity wall = follow(PhotoWallActivity.class);
        waitFor("the gallery", () -> wall.photoAdapter.getItemCount() > 1);
        ((PostGridAdapter.PhotoViewHolder) wall.photoGrid.findViewHolderForAdapterPosition(1)).thumbView.performClick();
        PhotoDetailActivity detail = follow(PhotoDetailActivity.class);
        // The only gallery picture opens as 1 of 1.
        assertTrue(texts(detail).contains("1/1"));
        tap(detail, "确定(0/4)");
        // Confirming with nothing checked is refused with a toast.
        assertEquals("至少选择一个文件", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.ac_photo_detail_check_rl).performClick();
        idle(600);
        tap(detail, "确定(1/4)");
        assertEquals(2, feedback.selectedImages.size());
        ((EditText) feedback.findViewById(R.id.content_input)).setText("希望能加个夜间模式");
        ((EditText) feedback.findViewById(R.id.contact_input)).setText("xiaobai@example.com");
        tap(feedback, "提交");
        waitFor("the feedback", feedback::isFinishing);
        // This is the first feedback in the server state, so it is read back under key 1.
        JSONObject sent = server.state().getJSONObject("feedback").getJSONObject("1");
        assertEquals("希望能加个夜间模式", sent.getString("content"));
        assertEquals("xiaobai@example.com", sent.getString("contact"));
        // The picture's upload key is the feedback's ut followed by _0, the index of its first
        // image.
        assertTrue(server.state().getJSONObject("uploads").has(sent.getString("ut") + "_0"));

        settings.findViewById(R.id.about).performClick();
        AboutActivity about = follow(AboutActivity.class);
        waitFor("the version check", () -> texts(about).contains("当前已是最新版本"));
        about.findViewById(R.id.ac_about_ua).performClick();
        WebViewActivity page = follow(WebViewActivity.class);
        assertEquals("https://api.app.service.example/h5/1001/page/ua.html", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page(page).contains("<h1>用户协议</h1>"));
    }

    /**
     * Cancelling first, then confirming, shows that only the confirmed dialog clears anything.
     */
    @Test
    public void clearingTheCacheEmptiesItsFoldersAndKeepsThemButOnlyOnceConfirmed() throws Exception {
        signIn("小白");
        SettingsActivity settings = open(SettingsActivity.class);
        File loose = cached(settings, "a.tmp"), nested = cached(settings, "image_manager_disk_cache/deep/b.0");
        File folder = new File(settings.getCacheDir(), "image_manager_disk_cache");

        settings.findViewById(R.id.clear_cache).performClick();
        tap(settings, "取消");
        idle(600);
        // After a cancel, both the loose file and the nested one must still exist.
        assertTrue(loose.exists() && nested.exists());

        settings.findViewById(R.id.clear_cache).performClick();
        tap(settings, "确定");
        waitFor("the cleared cache", () -> texts(settings).contains("0.0M"));
        assertFalse(loose.exists());
        // The whole deep subfolder goes, not just the file inside it.
        assertFalse(nested.getParentFile().exists());
        // The image cache folder itself is kept, but left empty.
        assertTrue(folder.isDirectory());
        assertEquals(0, folder.list().length);
    }
}
