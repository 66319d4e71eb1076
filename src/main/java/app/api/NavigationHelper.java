package app.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import androidx.viewpager2.widget.ViewPager2;

import app.account.AccountManager;
import app.callbacks.BackgroundTask;
import app.callbacks.BaseActivityCallback;
import app.im.sync.ImSyncManager;
import app.im.sync.JsonResultConverter;
import app.model.Conversation;
import app.model.User;
import app.net.AppUtils;
import app.net.HttpRequest;

import club.bradelix.dianjian.activity.AtContactsListActivity;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.BigImagesCarouselActivity;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.activity.CheckTelActivity;
import club.bradelix.dianjian.activity.ReportActivity;
import club.bradelix.dianjian.activity.RequestWithSimpleTextActivity;
import club.bradelix.dianjian.activity.ThirdPersonMineActivity;
import club.bradelix.dianjian.activity.VerifyCodeLoginActivity;
import club.bradelix.dianjian.activity.WebViewActivity;
import club.bradelix.dianjian.base.DYApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opens the app's screens and keeps the login session. Screens take their larger inputs from
 * AccountManager rather than from extras. Calls without an activity start the screen from the
 * resumed one.
 */
public final class NavigationHelper {

    /**
     * Set while a topic is being fetched for openTopic, so a second tap does not open it twice.
     * Cleared by BackgroundTask 13 when the request ends.
     */
    public static volatile boolean isTopicPending;

    /**
     * Fetches the user and opens their profile. The seq arguments point the profile at a post, a
     * comment of it and a reply; null leaves them out.
     */
    public static void loadUser(long uid, Integer postSeq, Integer commentSeq, Integer subCommentSeq) {
        ApiClient.fetchUserInfo(uid, user -> {
            AccountManager.put(user, AccountManager.KEY_CURRENT);
            BaseActivity activity = DYApplication.getCurrentActivity();
            if (activity == null) {
                return;
            }
            Intent intent = new Intent(activity, ThirdPersonMineActivity.class);
            if (postSeq != null) {
                intent.putExtra("pointToPostSeq", postSeq.intValue());
            }
            if (commentSeq != null) {
                intent.putExtra("pointToCommentSeq", commentSeq.intValue());
            }
            if (subCommentSeq != null) {
                intent.putExtra("pointToSubCommentSeq", subCommentSeq.intValue());
            }
            activity.startActivity(intent);
        }, null);
    }

    /**
     * Uids up to 10000000 are visibility codes of deleted or hidden users. For those this shows
     * the code's text and returns false; real users give true.
     */
    public static boolean showUserError(int uid) {
        if (uid > 10000000) {
            return true;
        }
        BaseActivity activity = DYApplication.getCurrentActivity();
        if (activity != null) {
            activity.showToast(User.getVisibilityExceptionStr(uid));
        }
        return false;
    }

    /**
     * type is "h5" for the app's own pages or "activity" for an event page; module and path pick
     * the page, e.g. ("h5", "1001", "ps.html").
     */
    public static void openWebView(Context context, String type, String module, String path) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("module", module);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    /**
     * Fetches the topic by name; BaseActivityCallback caches it and opens TopicDetailActivity.
     */
    public static void openTopic(String name) {
        BaseActivity activity = DYApplication.getCurrentActivity();
        if (isTopicPending || activity == null) {
            return;
        }
        isTopicPending = true;
        HttpRequest request = new HttpRequest("https://api.service.example/topic/get");
        request.method = "POST";
        request.addParam("name", name);
        request.jsonCallback = new JsonResultConverter(new BaseActivityCallback(activity), 2);
        request.onFinally = new BackgroundTask(13);
        request.start();
    }

    /**
     * Opens the images full screen at index. A non-null pager follows the page shown there.
     */
    public static void openImageCarousel(Activity activity, ArrayList<String> images, int index, ViewPager2 pager) {
        AccountManager.put(pager, AccountManager.PAGER_KEY);
        Intent intent = new Intent(activity, BigImagesCarouselActivity.class);
        intent.putStringArrayListExtra("images", images);
        intent.putExtra("pointTo", index);
        activity.startActivity(intent);
    }

    public static void openChat(Conversation conversation) {
        AccountManager.put(conversation, AccountManager.currentKey);
        BaseActivity activity = DYApplication.getCurrentActivity();
        activity.startActivity(new Intent(activity, ChatActivity.class));
    }

    /**
     * action: 1 register, 2 SMS login, 3/4 change phone, 5 change password, 6 delete account.
     */
    public static void openVerifyCode(Activity activity, int action, int sendCodeTime, String title) {
        Intent intent = new Intent(activity, VerifyCodeLoginActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("send_code_time", sendCodeTime);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    /**
     * The picked contact comes back in the broadcast numbered requestSeq.
     */
    public static void openAtContacts(Activity activity, long requestSeq) {
        Intent intent = new Intent(activity, AtContactsListActivity.class);
        intent.putExtra("reqSeq", requestSeq);
        activity.startActivity(intent);
    }

    public static void openRequest(int action, HashMap extras) {
        AccountManager.put(extras, AccountManager.REQUEST_EXTRAS);
        BaseActivity activity = DYApplication.getCurrentActivity();
        Intent intent = new Intent(activity, RequestWithSimpleTextActivity.class);
        intent.putExtra("action", action);
        // The caller reads the result back on RESULT_OK: the profile editor a saved nickname (9) or
        // slogan (10), the chat the customer-service request's message (15).
        activity.startActivityForResult(intent, action == 2 ? 9 : action == 1 ? 10 : action == 4 ? 15 : 0);
    }

    /**
     * Loads the report reasons, then opens the report screen for the target ("post", "comment",
     * "topic", "user") with id tid.
     */
    public static void reportUser(String target, String tid) {
        BaseActivity activity = DYApplication.getCurrentActivity();
        HttpRequest request = new HttpRequest("https://api.service.example/report/reasons");
        request.method = "POST";
        request.jsonCallback = new JsonResultConverter(reasons -> {
            AccountManager.put(reasons, AccountManager.REPORT_REASONS);
            Intent intent = new Intent(activity, ReportActivity.class);
            intent.putExtra("target", target);
            intent.putExtra("tid", tid);
            activity.startActivity(intent);
        }, 14);
        request.start();
    }

    /**
     * Stores a new session: the token, the current user's id and database, and the user's JSON.
     */
    public static void saveLogin(String token, String userJson) {
        DYApplication.authToken = AppUtils.parseToken(token);
        long uid = DYApplication.authToken.uid;
        GlobalConfig.saveGlobalConfig("current_user", String.valueOf(uid));
        DYApplication.openUserDatabase(uid);
        ConfigStore.setConfigValue("auth_token", token);
        ConfigStore.setConfigValue("user_info", userJson);
        DYApplication.loadUserInfo();
    }

    /**
     * Ends the session and returns to the phone screen, closing every other screen. Like
     * ImageUtils.handleLoginExpired it clears the stored session only: authToken and userInfo are
     * kept, so callers can still tell the server (/user/logout) and read who was signed in; a
     * caller that ends the session clears authToken once it is done with it.
     */
    public static void logout() {
        GlobalConfig.saveGlobalConfig("current_user", null);
        ConfigStore.setConfigValue("auth_token", null);
        ImSyncManager.disconnect();
        Intent intent = new Intent(DYApplication.appContext, CheckTelActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        DYApplication.appContext.startActivity(intent);
    }

    /**
     * Number of enabled location sources (GPS and network).
     */
    public static int getLocationProviders() {
        LocationManager manager = (LocationManager) DYApplication.appContext.getSystemService(Context.LOCATION_SERVICE);
        int count = 0;
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            count++;
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            count++;
        }
        return count;
    }
}
