/*
 * Drives the profile screens end to end against the seeded server. One test views another user's
 * profile and uses its more menu to follow, befriend, blacklist and report. Another edits one's
 * own profile from settings and checks each value on the server, on a fresh edit screen and on the
 * mine tab. A third saves a profile photo from the full-screen viewer into the device's media
 * store. The last checks that loading a profile leaves the current account unset and that a server
 * refusal starts no screen.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import app.account.AccountManager;
import app.api.NavigationHelper;
import app.home.MineFragment;
import app.post.PostGridAdapter;
import club.bradelix.dianjian.R;
import stubs.host.MediaStoreProvider;

/** Jobs 23, 24 and 26: someone's profile, one's own profile, and a photo full screen. */
public class ProfileJobsTest extends JobScreens {

    /** Another user with a profile photo and two album photos on the server. */
    private static JSONObject photographer(byte[] avatar) throws Exception {
        // Seeds a user under a fresh phone number, then writes avatar and albums straight into
        // that user's stored record. The albums value is two seeded file names joined by a comma,
        // which the first test splits back apart.
        JSONObject user = server.seedUser(newTel(), "阿强", "pass1234").getJSONObject("user");
        stored(user).put("avatar", server.seedFile(avatar))
                .put("albums", server.seedFile(picture(30, 40, 0xff0000)) + "," + server.seedFile(picture(30, 40, 0x0000ff)));
        return user;
    }

    /**
     * Opens the profile's more menu and taps the item with this exact text. The report item's text
     * starts with a space, so callers pass it as " 举报".
     */
    private static void more(ThirdPersonMineActivity profile, String item) {
        profile.findViewById(R.id.more_bg).performClick();
        tap(profile, item);
    }

    @Test
    public void anotherUsersProfileFollowsBefriendsBlacklistsAndReports() throws Exception {
        JSONObject other = photographer(picture(40, 40, 0x00ff00));
        long me = signIn("小红").getLong("id"), id = other.getLong("id");
        ThirdPersonMineActivity profile = profileOf(id);
        assertTrue(texts(profile).containsAll(Arrays.asList("阿强", "ID:" + id)));
        // The screen's album URLs match the stored list in the same order.
        assertEquals(Arrays.asList(stored(other).getString("albums").split(",")), profile.albumUrls);
        ((ThirdPersonMineActivity.TPMThumbAdapter.ThumbnailViewHolder) profile.thumbList.findViewHolderForAdapterPosition(1)).thumb.performClick();
        // Tapping the thumbnail at adapter position 1 moves the album pager to item 1 once the 600
        // ms pass.
        idle(600);
        assertEquals(1, profile.albumPager.getCurrentItem());

        more(profile, "关注");
        waitFor("the follow", () -> !profile.followRequesting);
        // Follows are keyed on the server as follower>followee, for example "7>12" when user 7
        // follows user 12.
        assertTrue(server.state().getJSONObject("follows").has(me + ">" + id));
        assertTrue(texts(profile).contains("操作成功"));

        more(profile, "加好友");
        RequestWithSimpleTextActivity request = follow(RequestWithSimpleTextActivity.class);
        ((EditText) request.findViewById(R.id.ed_with_counter)).setText("你好，交个朋友");
        request.findViewById(R.id.btn_action).performClick();
        waitFor("the application", () -> texts(request).contains("已向对方发送好友申请通知"));
        // The typed greeting reaches the server's applies store.
        assertTrue(server.state().getJSONObject("applies").toString().contains("你好，交个朋友"));
        request.finish();

        more(profile, "拉黑");
        waitFor("the blacklist", () -> !profile.blacklistRequesting);
        // The blacklist uses the same follower>followee key form as follows.
        assertTrue(server.state().getJSONObject("blacklist").has(me + ">" + id));
        // Applying to someone one has blacklisted gets the server's refusal as the app words it.
        more(profile, "加好友");
        RequestWithSimpleTextActivity again = follow(RequestWithSimpleTextActivity.class);
        ((EditText) again.findViewById(R.id.ed_with_counter)).setText("再试一次");
        again.findViewById(R.id.btn_action).performClick();
        // The refusal names the blacklisted user's nickname, 阿强.
        waitFor("the refusal", () -> texts(again).contains("您已经拉黑 阿强"));
        again.finish();

        more(profile, " 举报");
        // Waits until the app has started an activity, then follow picks up the report screen.
        waitFor("the report screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        ReportActivity report = follow(ReportActivity.class);
        assertEquals("user", report.getIntent().getStringExtra("target"));
        // The report targets a user, and its tid is the profile's id as a string.
        assertEquals(String.valueOf(id), report.getIntent().getStringExtra("tid"));
    }

    @Test
    public void ownProfileEditsReachTheServerAndTheMineTab() throws Exception {
        // One gallery picture is put in place for the photo wall step, and RECORD_AUDIO is granted
        // for the voice introduction.
        gallery(picture(300, 400, 0xffcc00));
        shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        JSONObject me = signIn("小红");
        MineFragment mine = mineTab();
        // The tab was laid out hidden; shown, its list of posts fills the screen below the header.
        assertTrue(mine.getView().findViewById(R.id.fgm_mine_post_rcy_ll).getHeight() > 0);
        mine.getView().findViewById(R.id.fgm_mine_settings_rl).performClick();
        follow(SettingsActivity.class).findViewById(R.id.edit_info).performClick();
        EditUserInfoActivity edit = follow(EditUserInfoActivity.class);

        edit.findViewById(R.id.nicknameItem).performClick();
        RequestWithSimpleTextActivity nickname = follow(RequestWithSimpleTextActivity.class);
        // A blank nickname is not sent.
        ((EditText) nickname.findViewById(R.id.ed_with_counter)).setText("  ");
        nickname.findViewById(R.id.btn_action).performClick();
        idle(600);
        // After 600 ms the nickname screen is still open, because the blank text was not accepted.
        assertFalse(nickname.isFinishing());
        ((EditText) nickname.findViewById(R.id.ed_with_counter)).setText("小红花");
        nickname.findViewById(R.id.btn_action).performClick();
        waitFor("the nickname", nickname::isFinishing);
        returnTo(edit, nickname);
        edit.findViewById(R.id.sloganItem).performClick();
        RequestWithSimpleTextActivity slogan = follow(RequestWithSimpleTextActivity.class);
        ((EditText) slogan.findViewById(R.id.ed_with_counter)).setText("今天也要开心");
        slogan.findViewById(R.id.btn_action).performClick();
        waitFor("the slogan", slogan::isFinishing);
        returnTo(edit, slogan);

        edit.findViewById(R.id.birthdayItem).performClick();
        // DatePicker months start at 0, so this picks 1 January 1990, which the server later
        // stores as "1990-01-01".
        edit.birthdayPicker.datePicker.updateDate(1990, 0, 1);
        tap(edit, "确定");
        // selectionLocked clears once the birthday request has finished, so the next picker can be
        // used.
        waitFor("the birthday", () -> !edit.selectionLocked);
        edit.findViewById(R.id.isAllowFriendItem).performClick();
        // Wheel value 1 is the choice the screen shows as 不允许 and the server stores as canFriend
        // 0, as the checks at the end read.
        edit.canFriendPicker.wheel.setValue(1);
        tap(edit, "确定");
        waitFor("the friend switch", () -> !edit.selectionLocked);

        // A photo for the wall: the add tile, the gallery, the crop.
        RecyclerView photos = edit.findViewById(R.id.photosRow);
        // The add tile sits at position photoPaths.size() - 1 in the row.
        photos.findViewHolderForAdapterPosition(edit.photoPaths.size() - 1).itemView.performClick();
        PhotoWallActivity wall = follow(PhotoWallActivity.class);
        // The gallery holds one picture, so more than one item means it has loaded past the first
        // tile.
        waitFor("the gallery", () -> wall.photoAdapter.getItemCount() > 1);
        ((PostGridAdapter.PhotoViewHolder) wall.photoGrid.findViewHolderForAdapterPosition(1)).thumbView.performClick();
        render(wall);
        wall.findViewById(R.id.iv_confirm).performClick();
        // The upload is done when the stored user has albums and the edit screen has dropped its
        // loading dialog.
        waitFor("the album", () -> stored(me).has("albums") && edit.loadingDialog == null);

        // A voice introduction, recorded on the recorder's buttons.
        edit.findViewById(R.id.recordButton).performClick();
        idle(600);
        // It opens below the fold: the user scrolls down to it.
        ScrollView scroll = (ScrollView) edit.findViewById(R.id.photosRow).getParent().getParent();
        // Scrolling by the full height of the scroll view's child reaches the bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        idle(100);
        // Uses the recorder helper from MonologueJobsTest to record on edit.voiceRecorder.
        MonologueJobsTest.record(edit.voiceRecorder);
        waitFor("the voice", () -> "00:04".equals(edit.voiceDurationText.getText().toString()));
        // A newly opened edit screen shows the same length, so the value comes from the saved
        // profile and not only from the screen that recorded it.
        assertEquals("00:04", open(EditUserInfoActivity.class).voiceDurationText.getText().toString());

        JSONObject user = stored(me);
        assertEquals("小红花", user.getString("nickname"));
        assertEquals("今天也要开心", user.getString("slogan"));
        assertEquals("1990-01-01", user.getString("birthday"));
        assertEquals(0, user.getInt("canFriend"));
        assertEquals(1, user.getString("albums").split(",").length);
        // The voice is stored as a JSON string whose duration, 4, matches the 00:04 shown.
        assertEquals(4, new JSONObject(user.getString("voice")).getInt("duration"));
        // 上传照片(1/9) counts the one album photo out of nine places.
        assertTrue(texts(edit).containsAll(Arrays.asList("小红花", "今天也要开心", "不允许", "上传照片(1/9)")));
        // The expected age comes from the app's own helper, so the check holds on any run date.
        int age = app.net.AppUtils.getAgeYears(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("1990-01-01"));
        assertTrue(texts(mine.getView()).containsAll(Arrays.asList("小红花", "今天也要开心", String.valueOf(age))));
    }

    @Test
    public void aProfilePhotoFullScreenIsSavedToTheGallery() throws Exception {
        // Registers MediaStoreProvider under the media store authority, so the saved image lands
        // there and can be read back.
        MediaStoreProvider gallery = org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        byte[] avatar = picture(40, 40, 0x00ff00);
        JSONObject other = photographer(avatar);
        signIn("看客");
        ThirdPersonMineActivity profile = profileOf(other.getLong("id"));
        profile.findViewById(R.id.avatar_image).performClick();
        BigImagesCarouselActivity big = follow(BigImagesCarouselActivity.class);
        big.findViewById(R.id.big_images_carousel_save).performClick();
        waitFor("the save", () -> texts(big).contains("文件保存成功"));
        android.database.Cursor saved = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertTrue(saved.moveToFirst());
        // The first row's first column, appended to the images URI, names the saved entry.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getString(0));
        // The file behind that entry holds the same bytes as the avatar seeded on the server.
        assertArrayEquals(avatar, Files.readAllBytes(gallery.file(uri).toPath()));
    }

    @Test
    public void theViewedUserIsHandedOverOnceAndNotWhenTheServerRefuses() throws Exception {
        JSONObject first = server.seedUser(newTel(), "甲", "pass1234").getJSONObject("user");
        JSONObject blocker = server.seedUser(newTel(), "乙", "pass1234");
        long me = signIn("丙").getLong("id");
        // The key blocker>me records that 乙 has blacklisted 丙, so loading 乙 is refused.
        server.state().getJSONObject("blacklist").put(blocker.getJSONObject("user").getLong("id") + ">" + me, 1L);

        ThirdPersonMineActivity profile = profileOf(first.getLong("id"));
        assertEquals(first.getLong("id"), profile.profileUser.getUid());
        // Opening a profile gives the screen its user but leaves the current-account entry unset.
        assertNull(AccountManager.get(AccountManager.KEY_CURRENT));

        // Loads the blocker directly with null for the other arguments. The refusal text shows on
        // the open profile, no screen is started and the current account stays empty.
        NavigationHelper.loadUser(blocker.getJSONObject("user").getLong("id"), null, null, null);
        waitFor("the refusal", () -> texts(profile).contains("您已经被 对方 拉黑"));
        assertNull(shadowOf(app()).peekNextStartedActivity());
        assertNull(AccountManager.get(AccountManager.KEY_CURRENT));
    }
}
