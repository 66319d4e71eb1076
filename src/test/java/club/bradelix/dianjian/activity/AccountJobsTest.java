/*
 * Drives the account screens in Robolectric against the replacement server, covering phone entry,
 * password and SMS login, three-step registration, password and phone changes, account deletion
 * and logout, and then the rules those jobs rest on. The helpers chain together: enterTel goes
 * from the splash screen to the phone screen and submits a number. next waits until a screen has
 * been started and then opens it through follow. sms polls server.state() for the code the server
 * logged. type feeds that code into whichever box has the focus. tap and find locate a shown view
 * by its text. The tests share the static server and DYApplication's in-memory session, and
 * settingsScreen holds the controller of the settings screen that accountSettings last built.
 */
package club.bradelix.dianjian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.account.AccountManager;
import app.api.ConfigStore;
import app.api.GlobalConfig;
import app.api.NavigationHelper;
import app.model.User;
import club.bradelix.dianjian.AppTest;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

/** The account jobs: phone entry, log in, register, account settings. */
public class AccountJobsTest extends AppTest {

    /** The app from its start to the phone screen, privacy terms accepted, with `tel` sent. */
    private static CheckTelActivity enterTel(String tel) {
        open(SplashActivity.class);
        idle(1600);
        CheckTelActivity check = follow(CheckTelActivity.class);
        // The privacy terms must be accepted first; without that, submitting only shows the
        // privacy notice, as the phone entry test checks.
        tap(check, "同意");
        ((EditText) check.findViewById(R.id.after_tel_input)).setText(tel);
        check.findViewById(R.id.after_tel_submit).performClick();
        return check;
    }

    /** Taps the shown view with this text, the topmost if several (an overlay's button). */
    private static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        // The failure message lists the texts the screen shows, so a missing or renamed label can
        // be seen at once.
        assertNotNull("no " + text + " in " + texts(activity), v);
        v.performClick();
        // Gives the click's posted work 600 ms of looper time before the next step.
        idle(600);
    }

    /**
     * Searches depth-first, over shown views only. Children are tried from last to first, so a
     * view added later (an overlay's 确定, say) wins over one with the same text beneath it.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // For a view that is not a ViewGroup the index starts at -1, so the loop never runs and
        // the cast is never reached.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View v = find(((ViewGroup) view).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    private static <T extends Activity> T next(Class<T> expected) throws Exception {
        // peek leaves the started intent queued, so follow can still take it, check its class and
        // open it.
        waitFor(expected.getSimpleName(), () -> shadowOf(app()).peekNextStartedActivity() != null);
        return follow(expected);
    }

    /** The code the server "sent" for a purpose (r, l, v1, v2, v3, n<uid>) to a number, as the SMS shows it. */
    private static String sms(String purpose, String tel) throws Exception {
        // The code goes out on a background request, so this waits until the server's codes map
        // holds the key purpose:tel, e.g. r followed by the number for a registration code.
        waitFor("code for " + tel, () -> server.state().has("codes") && server.state().optJSONObject("codes").has(purpose + ":" + tel));
        return server.state().getJSONObject("codes").getJSONObject(purpose + ":" + tel).getString("code");
    }

    /** Types a code digit by digit into the box that has the focus. */
    private static void type(VerifyCodeLoginActivity screen, String code) throws Exception {
        // The first box must hold the focus before typing starts. Each character then goes to
        // whichever box is focused at that moment, so the result depends on the screen moving the
        // focus on after each digit.
        waitFor("the first box", () -> screen.codeInputs[0].isFocused());
        for (char c : code.toCharArray()) {
            for (EditText box : screen.codeInputs) {
                if (box.isFocused()) {
                    box.getText().append(c);
                    break;
                }
            }
        }
    }

    @After
    public void forgetTheRegistration() {
        // startSignedOut does not clear the registration account saved under this key, so without
        // this it would reach the next test.
        AccountManager.clear(AccountManager.accountKey);
    }

    private static JSONObject user(long uid) {
        // The server's stored record for this uid; the deletion test expects null once the account
        // is gone.
        return server.state().optJSONObject("users").optJSONObject(String.valueOf(uid));
    }

    @Test
    public void phoneEntryRoutesAKnownNumberToThePasswordAndANewOneToRegistration() throws Exception {
        String known = newTel();
        server.seedUser(known, "老用户", "pass1234");
        open(SplashActivity.class);
        idle(1600);
        CheckTelActivity check = follow(CheckTelActivity.class);
        // Declining the terms and then submitting must show the privacy notice and go nowhere.
        tap(check, "拒绝");
        check.findViewById(R.id.after_tel_submit).performClick();
        idle(600);
        assertTrue(texts(check).contains("请先阅读我们的隐私政策并同意"));
        tap(check, "同意");
        ((EditText) check.findViewById(R.id.after_tel_input)).setText("1390000");
        check.findViewById(R.id.after_tel_submit).performClick();
        assertTrue(texts(check).contains("手机号码格式错误"));

        ((EditText) check.findViewById(R.id.after_tel_input)).setText(known);
        check.findViewById(R.id.after_tel_submit).performClick();
        // A number the server knows leads to the password screen, and the phone screen has stored
        // it as login_tel.
        next(PwdLoginActivity.class);
        assertEquals(known, app().getSharedPreferences("global_config", 0).getString("login_tel", ""));

        String fresh = newTel();
        ((EditText) check.findViewById(R.id.after_tel_input)).setText(fresh);
        check.findViewById(R.id.after_tel_submit).performClick();
        // A number the server has not seen leads to the code screen in action 1, showing the
        // number as its first three digits, four stars and its last four, e.g. 13912345678 becomes
        // 139****5678; finding an r code proves a registration code was asked for.
        VerifyCodeLoginActivity verify = next(VerifyCodeLoginActivity.class);
        assertEquals(1, verify.action);
        assertTrue(texts(verify).toString(), texts(verify).contains("验证手机号 " + fresh.substring(0, 3) + "****" + fresh.substring(7)));
        sms("r", fresh);
    }

    @Test
    public void passwordLoginReachesHomeWithTheSessionStored() throws Exception {
        String tel = newTel();
        long uid = server.seedUser(tel, "小明", "pass1234").getJSONObject("user").getLong("id");
        enterTel(tel);
        PwdLoginActivity login = next(PwdLoginActivity.class);
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong-pass");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password keeps the user on the screen and shows the error text.
        waitFor("the error", () -> texts(login).contains("账号或者密码错误"));

        idle(600);
        ((EditText) login.findViewById(R.id.login_password)).setText("pass1234");
        login.findViewById(R.id.btn_login).performClick();
        next(HomeActivity.class);
        // The session is held in memory and in the config store, and the server lists its nonce
        // among the user's sessions.
        assertEquals(uid, DYApplication.authToken.uid);
        assertEquals(DYApplication.authToken.token, ConfigStore.getConfigValue("auth_token"));
        assertEquals("小明", DYApplication.userInfo.getNickname());
        assertTrue(user(uid).getJSONArray("sessions").toString().contains(DYApplication.authToken.nonce));
    }

    @Test
    public void smsLoginWithTheLoggedCodeReachesHome() throws Exception {
        String tel = newTel();
        long uid = server.seedUser(tel, "小红", "pass1234").getJSONObject("user").getLong("id");
        enterTel(tel);
        PwdLoginActivity login = next(PwdLoginActivity.class);
        login.findViewById(R.id.login_verify_code).performClick();
        VerifyCodeLoginActivity verify = next(VerifyCodeLoginActivity.class);
        String code = sms("l", tel);
        // This is a code that surely differs from the one sent: all ones if the real code starts
        // with 0, otherwise all zeros, so 012345 gives 111111 and 987654 gives 000000.
        type(verify, code.startsWith("0") ? "111111" : "000000");
        waitFor("the error", () -> texts(verify).contains("验证码错误"));

        // type waits again for the first box to hold the focus, so the screen must hand the focus
        // back after the error.
        type(verify, code);
        next(HomeActivity.class);
        assertEquals(uid, DYApplication.authToken.uid);
        assertEquals("小红", DYApplication.userInfo.getNickname());
        assertTrue(user(uid).getJSONArray("sessions").toString().contains(DYApplication.authToken.nonce));
    }

    /** A restart: a new process, whose application reads what the app stored. */
    private static void restart() {
        // The in-memory session is dropped and the application's onCreate runs again, so whatever
        // the splash screen decides comes from what the app stored.
        DYApplication.authToken = null;
        DYApplication.userInfo = null;
        ((DYApplication) app()).onCreate();
        open(SplashActivity.class);
        idle(1600);
    }

    /** Step 1 filled in (nickname, female, the birthday the picker is turned to) and sent on. */
    private static RegisterFillInfoStep2Activity fillStep1(RegisterFillInfoStep1Activity step1, int year) throws Exception {
        ((EditText) step1.findViewById(R.id.nickname)).setText("新用户");
        step1.findViewById(R.id.birthday).performClick();
        // Month 4 is May because DatePicker months count from 0, which is why the registration
        // test expects 2000-05-20.
        step1.datePicker.datePicker.updateDate(year, 4, 20);
        // 确定 closes the date dialog; tap picks the topmost match.
        tap(step1, "确定");
        step1.findViewById(R.id.female_layout).performClick();
        idle(600);
        step1.findViewById(R.id.btn_register_step_1_submit).performClick();
        return next(RegisterFillInfoStep2Activity.class);
    }

    @Test
    public void registrationInThreeStepsReachesHomeAndARestartGoesStraightHome() throws Exception {
        String tel = newTel();
        enterTel(tel);
        VerifyCodeLoginActivity verify = next(VerifyCodeLoginActivity.class);
        type(verify, sms("r", tel));
        RegisterFillInfoStep1Activity step1 = next(RegisterFillInfoStep1Activity.class);
        // The code login has already made a session before any profile exists; its uid names the
        // server record that is checked at the end.
        long uid = DYApplication.authToken.uid;
        assertEquals(tel, user(uid).getString("tel"));
        // A birthday in the current year puts the user under 18, so step 3 will be refused.
        RegisterFillInfoStep2Activity step2 = fillStep1(step1, Calendar.getInstance().get(Calendar.YEAR));

        // The storage permission is granted first; the tap must then start PhotoWallActivity with
        // action 3.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        step2.findViewById(R.id.register_step_2_layout).performClick();
        Intent wall = shadowOf(app()).getNextStartedActivity();
        assertEquals(PhotoWallActivity.class.getName(), wall.getComponent().getClassName());
        assertEquals(3, wall.getIntExtra("action", 0));
        // The cropped picture, handed on as PhotoWallActivity hands it (PhotoWallRunnable).
        File picked = new File(DYApplication.tmpDir, "picked.png");
        // A 64 by 64 PNG written to the app's tmp dir is the picture handed back to step 2.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The action ends with the broadcastId that step 2 put on the wall's intent, so only that
        // screen receives the picked file's path.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("club.bradelix.dianjian.broadcast_local_select_images_" + wall.getIntExtra("broadcastId", 0))
                        .putExtra("name", picked.getAbsolutePath()));
        idle(600);
        step2.findViewById(R.id.btn_register_step_2_submit).performClick();
        RegisterFillInfoStep3Activity step3 = next(RegisterFillInfoStep3Activity.class);
        ((EditText) step3.findViewById(R.id.password_input)).setText("secret-pass");
        ((EditText) step3.findViewById(R.id.confirm_input)).setText("secret-pass");
        step3.findViewById(R.id.btn_register_step_3_submit).performClick();
        // Born this year: outside the server's age window, whose confirm leads back to step 1.
        waitFor("the age window", () -> texts(step3).contains("注册用户的年龄必须在 18 岁到 100 岁之间"));
        // Confirming the age message starts step 1 again, which follow then opens.
        tap(step3, "确定");

        // Born in 2000, the second pass gets through the age window. Steps 2 and 3 are submitted
        // without a new avatar or password, and the checks below show the earlier ones were kept.
        step2 = fillStep1(follow(RegisterFillInfoStep1Activity.class), 2000);
        step2.findViewById(R.id.btn_register_step_2_submit).performClick();
        next(RegisterFillInfoStep3Activity.class).findViewById(R.id.btn_register_step_3_submit).performClick();
        next(HomeActivity.class);
        JSONObject u = user(uid);
        assertEquals("新用户", u.getString("nickname"));
        assertEquals(0, u.getInt("gender"));
        assertEquals("2000-05-20", u.getString("birthday"));
        assertTrue(u.getBoolean("complete") && !u.getString("avatar").isEmpty());
        // The password is checked through hash, since the server keeps only the digest.
        assertEquals(hash(u.getString("salt"), "secret-pass"), u.getString("pwd"));

        // After a restart the stored session is read back and the splash screen goes home.
        restart();
        assertEquals(uid, DYApplication.authToken.uid);
        follow(HomeActivity.class);
    }

    /** A signed-in user (as the login screens leave one, with the number the phone screen stored) on the account settings. */
    private AccountSettingActivity accountSettings(String tel) throws Exception {
        JSONObject login = server.seedUser(tel, "小明", "pass1234");
        // The session is stored as signIn stores it, with login_tel saved as the phone screen
        // saves it.
        NavigationHelper.saveLogin(login.getString("token"), login.getJSONObject("user").toString());
        GlobalConfig.saveGlobalConfig("login_tel", tel);
        // The controller is kept so that a test can pause and resume the screen later.
        settingsScreen = Robolectric.buildActivity(AccountSettingActivity.class).setup();
        return settingsScreen.get();
    }

    /**
     * Set by accountSettings; the phone change test pauses and resumes it so the settings screen
     * shows the new number.
     */
    private ActivityController<AccountSettingActivity> settingsScreen;

    /** Opens a row's security check, asks for the code and types the one the server sent. */
    private static VerifyCodeLoginActivity verify(AccountSettingActivity settings, int row, int type, String tel) throws Exception {
        settings.findViewById(row).performClick();
        VerifyCodeLoginActivity verify = next(VerifyCodeLoginActivity.class);
        tap(verify, "点击发送");
        type(verify, sms("v" + type, tel));
        return verify;
    }

    private static String hash(String salt, String pwd) throws Exception {
        // Hex of SHA-256 over the salt followed by the password in UTF-8; it must equal the pwd
        // field the server stores.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((salt + pwd).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void changingThePasswordStoresTheNewOne() throws Exception {
        String tel = newTel();
        AccountSettingActivity settings = accountSettings(tel);
        VerifyCodeLoginActivity verify = verify(settings, R.id.ac_account_setting_pwd_item, 2, tel);
        ResetPwdActivity reset = next(ResetPwdActivity.class);
        ((EditText) reset.findViewById(R.id.ed_password)).setText("short");
        reset.findViewById(R.id.btn_submit).performClick();
        idle(600);
        assertTrue(texts(reset).contains("密码格式错误，\n密码为8-32位任意字符"));
        tap(reset, "确定");

        ((EditText) reset.findViewById(R.id.ed_password)).setText("new-secret");
        ((EditText) reset.findViewById(R.id.ed_confirm_pwd)).setText("new-secret");
        reset.findViewById(R.id.btn_submit).performClick();
        // On success both the reset screen and the code screen close, leaving the settings screen.
        waitFor("back on the settings", () -> reset.isFinishing() && verify.isFinishing());
        JSONObject u = user(DYApplication.authToken.uid);
        assertEquals(hash(u.getString("salt"), "new-secret"), u.getString("pwd"));
    }

    @Test
    public void changingThePhoneNumberBindsTheNewOne() throws Exception {
        String tel = newTel(), newTel = newTel();
        AccountSettingActivity settings = accountSettings(tel);
        VerifyCodeLoginActivity verifyOld = verify(settings, R.id.ac_account_setting_tel_item, 1, tel);
        ResetTelActivity reset = next(ResetTelActivity.class);
        ((EditText) reset.findViewById(R.id.ed_phone_number)).setText(newTel.substring(1));
        reset.findViewById(R.id.btn_next).performClick();
        assertTrue(texts(reset).contains("手机号码格式错误"));
        idle(600);
        ((EditText) reset.findViewById(R.id.ed_phone_number)).setText(newTel);
        reset.findViewById(R.id.btn_next).performClick();
        VerifyCodeLoginActivity verifyNew = next(VerifyCodeLoginActivity.class);
        // A code for the new number has purpose n followed by the user's uid.
        type(verifyNew, sms("n" + DYApplication.authToken.uid, newTel));
        waitFor("back on the settings", () -> verifyNew.isFinishing() && reset.isFinishing() && verifyOld.isFinishing());
        assertEquals(newTel, user(DYApplication.authToken.uid).getString("tel"));
        // Pausing and resuming the settings screen makes it show the new number, masked the same
        // way as on the code screen.
        settingsScreen.pause().resume();
        assertTrue(texts(settings).toString(), texts(settings).contains(newTel.substring(0, 3) + "****" + newTel.substring(7)));
    }

    @Test
    public void deletingTheAccountRemovesItAndReturnsToThePhoneScreen() throws Exception {
        String tel = newTel();
        AccountSettingActivity settings = accountSettings(tel);
        long uid = DYApplication.authToken.uid;
        VerifyCodeLoginActivity verify = verify(settings, R.id.ac_account_setting_unregister_item, 3, tel);
        waitFor("the warning", () -> texts(verify).contains("确定要注销么？\n该操作不可挽回哦！"));
        tap(verify, "立刻");
        next(CheckTelActivity.class);
        assertEquals(null, user(uid));
        // The local database file, named dy_ plus the uid, must be gone, and current_user must be
        // left empty.
        assertTrue(!app().getDatabasePath("dy_" + uid).exists());
        assertEquals("", app().getSharedPreferences("global_config", 0).getString("current_user", ""));
        // Opened again while the process lives: the phone screen, as a new install.
        open(SplashActivity.class);
        idle(1600);
        follow(CheckTelActivity.class);
    }

    @Test
    public void loggingOutEndsTheSessionAndReturnsToThePhoneScreen() throws Exception {
        String tel = newTel();
        AccountSettingActivity settings = accountSettings(tel);
        String nonce = DYApplication.authToken.nonce;
        long uid = DYApplication.authToken.uid;
        // 退出登录 opens a confirmation, and 确定 in it confirms.
        tap(settings, "退出登录");
        assertTrue(texts(settings).contains("确定退出登录？"));
        tap(settings, "确定");
        next(CheckTelActivity.class);
        // The stored token is already gone when the phone screen opens, while the server's session
        // list and the in-memory token are waited for, as the logout request ends in the
        // background.
        assertEquals(null, ConfigStore.getConfigValue("auth_token"));
        waitFor("the session to end", () -> !user(uid).optJSONArray("sessions").toString().contains(nonce));
        waitFor("the logout request to end", () -> DYApplication.authToken == null);

        // Opened again while the process lives: the phone screen, and a new login reaches home.
        enterTel(tel);
        PwdLoginActivity login = next(PwdLoginActivity.class);
        ((EditText) login.findViewById(R.id.login_password)).setText("pass1234");
        login.findViewById(R.id.btn_login).performClick();
        next(HomeActivity.class);
        // The new login makes a new session with a different nonce.
        assertTrue(!nonce.equals(DYApplication.authToken.nonce));
    }

    // The rules the jobs rest on.

    @Test
    public void anUnfinishedRegistrationLogsInBySmsAtStep1AndItsTokenDoesNotLeadHome() throws Exception {
        String tel = newTel();
        enterTel(tel);
        type(next(VerifyCodeLoginActivity.class), sms("r", tel));
        next(RegisterFillInfoStep1Activity.class);
        // Restarted while still at step 1, the app goes to the phone screen: the token of an
        // incomplete account does not lead home.
        restart();
        follow(CheckTelActivity.class);

        enterTel(tel);
        VerifyCodeLoginActivity verify = next(VerifyCodeLoginActivity.class);
        // The number is now known to the server, but the phone screen still opens the code screen,
        // in action 2, with an l code.
        assertEquals(2, verify.action);
        String code = sms("l", tel);
        waitFor("the first box", () -> verify.codeInputs[0].isFocused());
        verify.codeInputs[0].getText().append("x");
        verify.codeInputs[0].getText().append("12");
        assertEquals("\ufeff", verify.codeInputs[0].getText().toString());
        // The whole code appended to the first box still completes the login.
        verify.codeInputs[0].getText().append(code);
        next(RegisterFillInfoStep1Activity.class);
        // The token is of type 0 and is stored, and a restart still leads to the phone screen, not
        // home.
        assertEquals(0, DYApplication.authToken.type);
        assertEquals(DYApplication.authToken.token, ConfigStore.getConfigValue("auth_token"));
        restart();
        follow(CheckTelActivity.class);
    }

    @Test
    public void aNewCodeCanBeAskedForOnlyAfterSixtySeconds() throws Exception {
        String tel = newTel();
        enterTel(tel);
        VerifyCodeLoginActivity verify = next(VerifyCodeLoginActivity.class);
        String first = sms("r", tel);
        waitFor("the countdown", () -> verify.codeInputs[0].isFocused());
        idle(30000);
        // After 30 s the countdown label shows 30 seconds left.
        assertTrue(texts(verify).contains("重新获取(30)"));
        // Sent now, the request would meet the server's refusal (its minute has not passed).
        verify.resendView.performClick();
        idle(30000);
        // After the full 60 s the label reads 点击发送 again.
        assertTrue(texts(verify).contains("点击发送"));
        JSONObject row = server.state().getJSONObject("codes").getJSONObject("r:" + tel);
        // idle moves only the looper's clock, so by the server's own time a minute has not passed;
        // moving sent back by 60000 ms makes the resend acceptable.
        row.put("sent", row.getLong("sent") - 60000);
        tap(verify, "点击发送");
        // The server puts a new row object in place of the old one, so a different object means a
        // new code was sent. No rate error shows, and the old row still holds the first code.
        waitFor("a new code", () -> server.state().optJSONObject("codes").optJSONObject("r:" + tel) != row);
        assertTrue(!texts(verify).contains("操作频率过高，1分钟后再试"));
        assertEquals(first, row.getString("code"));
        type(verify, sms("r", tel));
        next(RegisterFillInfoStep1Activity.class);
    }

    @Test
    public void passwordsAre8To32CharactersWhenRegisteringAndResetting() throws Exception {
        // An empty User saved under the account key gives step 3 a registration user when the
        // screen is opened directly.
        AccountManager.saveUser(new User(), AccountManager.accountKey);
        RegisterFillInfoStep3Activity step3 = open(RegisterFillInfoStep3Activity.class);
        // With lengths 7, 33 and 32, only the 32-character password passes the length check, and
        // step 3 then asks for the confirmation instead.
        for (String pwd : new String[]{"1234567", "123456789012345678901234567890123", "12345678901234567890123456789012"}) {
            ((EditText) step3.findViewById(R.id.password_input)).setText(pwd);
            step3.findViewById(R.id.btn_register_step_3_submit).performClick();
            idle(600);
            assertEquals(pwd, pwd.length() == 32, !texts(step3).contains("密码为8-32位任意字符"));
        }
        assertTrue(texts(step3).contains("请确认密码"));

        ResetPwdActivity reset = open(ResetPwdActivity.class);
        for (String pwd : new String[]{"1234567", "123456789012345678901234567890123", "12345678901234567890123456789012"}) {
            ((EditText) reset.findViewById(R.id.ed_password)).setText(pwd);
            reset.findViewById(R.id.btn_submit).performClick();
            idle(600);
            // Only with the 32-character password does reset get past length and report the
            // mismatch with the empty confirm field; each message's dialog is dismissed with 确定.
            assertEquals(pwd, pwd.length() == 32, texts(reset).contains("确认密码输入不一致"));
            tap(reset, "确定");
        }
    }
}
