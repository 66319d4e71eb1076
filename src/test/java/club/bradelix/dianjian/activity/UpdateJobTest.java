/*
 * Checks the update flow: the server offers a release, home shows the offer, the package
 * downloads, and it is handed to the installer only after its checks pass. pkg builds a real
 * package with aapt2, so the app's version check reads a genuine manifest. A mismatched hash, or a
 * package whose version differs from the offer, is downloaded but not installed. A minimum version
 * makes the offer forced and not dismissable. offerNothing clears the offer and the static flags
 * after each test, so later tests start with no update pending.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import app.net.ImageUtils;

/** Updating the app, and the checks the installer hand-over rests on. */
public class UpdateJobTest extends JobScreens {

    /** An app package of that version, as the build leaves one (aapt2 links its manifest). */
    private static byte[] pkg(String version) throws Exception {
        // Needs aapt2 on the PATH and the framework resources at that path. versionCode stays 2
        // while only versionName changes, and a non-zero exit fails the test.
        File dir = Files.createTempDirectory("release").toFile();
        File manifest = new File(dir, "AndroidManifest.xml"), out = new File(dir, "app.apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"club.bradelix.dianjian\" android:versionCode=\"2\" android:versionName=\"" + version + "\"><application/></manifest>");
        Process aapt2 = new ProcessBuilder("aapt2", "link", "--manifest", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-o", out.getPath()).inheritIO().start();
        assertEquals(0, aapt2.waitFor());
        return Files.readAllBytes(out.toPath());
    }

    private static File downloaded(String version) {
        // A package for a given version is stored in the app's external downloads folder, under
        // the name apkFileName gives for that version.
        return new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), BaseActivity.apkFileName(version));
    }

    /** Home after a start, with the update offer on it once the server has answered. */
    private static HomeActivity offered() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        // The offer counts as shown once a download controller exists and its dialog is visible.
        waitFor("the update offer", () -> home.downloadController != null && home.downloadController.dialog.visible);
        return home;
    }

    /** Taps the offer's button and waits until the download has ended. */
    private static void download(HomeActivity home) throws Exception {
        home.downloadController.installButton.performClick();
        // The download has ended when progress is 1 and the screen is no longer loading.
        waitFor("the download", () -> home.downloadController.progress == 1f && !home.isLoading);
        idle(600);
    }

    @After
    public void offerNothing() {
        // Removing version and minVersion from the config stops the server offering anything. The
        // two statics are reset so the next test's screens start with no alert and no pending
        // update.
        org.json.JSONObject config = server.state().optJSONObject("config");
        if (config != null) {
            config.remove("version");
            config.remove("minVersion");
        }
        ImageUtils.alertShown = false;
        BaseActivity.pendingUpdate = null;
    }

    @Test
    public void theSameVersionOffersNothingANewerOneIsDownloadedCheckedAndInstalled() throws Exception {
        signIn("升级的人");
        File leftover = downloaded("1.0.0");
        // A leftover package for 1.0.0 is deleted when home starts, and no offer appears for that
        // same version.
        Files.write(leftover.toPath(), new byte[]{1});
        HomeActivity same = open(HomeActivity.class);
        waitFor("the old package removed", () -> !leftover.exists());
        assertNull(same.downloadController);
        AboutActivity about = open(AboutActivity.class);
        about.findViewById(club.bradelix.dianjian.R.id.ac_about_update).performClick();
        // Checking from the about screen reports that the app is already up to date.
        waitFor("the answer", () -> about.titleView != null && "当前已是最新版本".contentEquals(about.titleView.getText()));

        byte[] release = pkg("1.0.1");
        server.release("1.0.1", release, false, "修复了一些问题");
        HomeActivity home = offered();
        assertTrue(texts(home).containsAll(java.util.Arrays.asList("1.0.1", "修复了一些问题")));
        download(home);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's file provider, under its downloads path,
        // with read permission granted.
        assertEquals("content://club.bradelix.dianjian.fileprovider/downloads/" + BaseActivity.apkFileName("1.0.1"), install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stored file holds exactly the released bytes.
        assertArrayEquals(release, Files.readAllBytes(downloaded("1.0.1").toPath()));
        assertTrue(texts(home).contains("安装"));
    }

    @Test
    public void onlyAPackageOfTheOfferedHashAndVersionGoesToTheInstaller() throws Exception {
        signIn("谨慎的人");
        server.release("1.0.1", pkg("1.0.1"), false, "");
        // Overwriting sig with a hash that does not match the package lets the download finish but
        // starts no installer.
        server.state().getJSONObject("config").getJSONObject("version").put("sig", "da39a3ee5e6b4b0d3255bfef95601890afd80709");
        HomeActivity home = offered();
        download(home);
        assertTrue(downloaded("1.0.1").exists());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Finishing the first home screen lets the second offer be shown on a fresh one.
        home.finish();

        // The hash matches, but the package inside is another version than the one offered.
        server.release("1.0.3", pkg("1.0.2"), false, "");
        HomeActivity other = offered();
        download(other);
        assertTrue(downloaded("1.0.3").exists());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anAppTheServerNoLongerAcceptsMustUpdate() throws Exception {
        signIn("老版本");
        server.release("1.0.1", pkg("1.0.1"), true, "");
        // With minVersion raised to the released version, the running app counts as no longer
        // accepted.
        server.state().getJSONObject("config").put("minVersion", "1.0.1");
        SettingsActivity settings = open(SettingsActivity.class);
        settings.findViewById(club.bradelix.dianjian.R.id.blacklist).performClick();
        BlacklistActivity blacklist = follow(BlacklistActivity.class);
        waitFor("the forced offer", () -> blacklist.downloadController != null && blacklist.downloadController.dialog.visible);
        assertTrue(texts(blacklist).contains("1.0.1"));
        // A forced offer appears on any screen, here the blacklist, and tapping outside it does
        // not dismiss it.
        assertFalse(blacklist.downloadController.dialog.disappearOnTouchShadow);
    }
}
