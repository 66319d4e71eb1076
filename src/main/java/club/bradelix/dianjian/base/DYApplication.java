package club.bradelix.dianjian.base;

import app.model.AuthToken;
import app.model.NetworkState;
import app.model.User;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.api.ChatDbHelper;
import app.api.ConfigStore;
import app.api.GifViewHolder;

import app.provider.ActivityClassProvider;


import app.net.AppUtils;
import app.net.ImageUtils;

import app.net.NetworkCallbackReceiver;

import club.bradelix.dianjian.activity.BaseActivity;

import crash.report.UrlUtils;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Application class: display metrics, per-user database and session,
 * the stack of live activities and the activities grouped by class.
 */
public class DYApplication extends android.app.Application {

    /**
     * Application context.
     */
    public static android.content.Context appContext;
    /**
     * Display density, set in onCreate from DisplayMetrics.
     */
    public static float density;
    /**
     * Scaled (font) density; refreshed when the font scale changes.
     */
    public static float scaledDensity;
    /**
     * Computed: displayWidth / 360.0f.
     */
    public static float widthScale;
    /**
     * Computed: scaledDensity / density * widthScale, capped at widthScale.
     */
    public static float fontScaleFactor;
    /**
     * Computed: (int)(widthScale * 160).
     */
    public static int densityDpi;
    /**
     * Auth token parsed from the stored config value.
     */
    public static AuthToken authToken;
    /**
     * Current user's info loaded from the stored config value.
     */
    public static User userInfo;
    /**
     * Chat files directory: {@code context.getFilesDir()/chat_files}, one sub-directory per friend.
     */
    public static File chatFilesDir;
    /**
     * Cache directory: {@code context.getCacheDir()/dy}.
     */
    public static File cacheDir;
    /**
     * Temporary directory: {@code context.getFilesDir()/tmp}; leftover files are cleaned up on launch.
     */
    public static File tmpDir;
    /**
     * Current user's database. Opened via openUserDatabase(userId).
     */
    public static android.database.sqlite.SQLiteDatabase database = null;
    public static boolean initialized = false;
    /**
     * Set once the third-party SDKs are started, after the user accepts the privacy terms.
     */
    public static boolean servicesInitialized = false;
    /**
     * Weak reference to the most recently resumed BaseActivity.
     */
    public static volatile java.lang.ref.WeakReference<BaseActivity> currentActivity = new WeakReference<>(null);
    /**
     * Activity group class -> list of WeakReference{@code <Activity>}.
     */
    public static final java.util.HashMap activityClassMap = new HashMap<>();
    /**
     * Linked list of all live activities in creation order.
     */
    public static final java.util.LinkedList<android.app.Activity> activityStack = new LinkedList<>();
    /**
     * When true, the next resumed activity triggers {@code ImageUtils.handleLoginExpired()}.
     */
    public static volatile boolean pendingRefresh = false;
    public static java.util.concurrent.atomic.AtomicLong sessionCounter = new AtomicLong(0L);
    public static java.util.concurrent.atomic.AtomicInteger activeCount = new AtomicInteger(0);
    /**
     * Network state; its connected flag is set while holding its lock.
     */
    public static final NetworkState networkLock = new NetworkState();
    public static final java.util.HashMap sharedMap = new HashMap<>(1);

    /**
     * Returns the class an activity is grouped under: the provider's own value,
     * or else the first interface it implements that extends ActivityClassProvider.
     */
    public static Class getActivityClass(DYApplication outer, Activity activity) {
        // Callers must pass an ActivityClassProvider, or this cast throws. The result may be null
        // and is then used as a null map key.
        Class c = ((ActivityClassProvider) activity).provideActivityClass();
        if (c != null) return c;
        // getInterfaces lists only interfaces declared directly on the activity's own class, not
        // those inherited from superclasses.
        for (Class iface : activity.getClass().getInterfaces()) {
            if (ActivityClassProvider.class.isAssignableFrom(iface)) {
                return iface;
            }
        }
        return c;
    }

    /**
     * Finishes every live activity except HomeActivity.
     */
    public static void finishNonHomeActivities() {
        // Activities are finished from a copy so that lifecycle callbacks changing activityStack
        // cannot disturb this loop.
        java.util.LinkedList<Activity> toFinish = new java.util.LinkedList<>();
        for (Activity act : activityStack) {
            if (!(act instanceof club.bradelix.dianjian.activity.HomeActivity) && !act.isDestroyed()) {
                toFinish.add(act);
            }
        }
        for (Activity act : toFinish) act.finish();
    }

    /**
     * Removes a friend locally from the DB, broadcasts the removal and deletes the friend's chat data.
     */
    public static void removeFriendLocally(long friendId) {
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(appContext);
        android.content.Intent intent = new android.content.Intent("club.bradelix.dianjian.broadcast_local_im");
        intent.putExtra("event", 9);
        intent.putExtra("fid", friendId);
        lb.sendBroadcast(intent);

        // database must have been opened by openUserDatabase first, or this throws
        // NullPointerException.
        android.database.sqlite.SQLiteDatabase db = database;
        // The friend row must be deleted before deleteFriendData runs. Its count then sees zero
        // and clears the user's cache there as well.
        db.execSQL("delete from zy_friends where uid = ?", new Object[]{friendId});
        UrlUtils.clearUserCache(friendId);
        deleteFriendData(friendId);
    }

    /**
     * Finishes all live activities registered under the given provider class.
     */
    public static void finishActivitiesOf(java.lang.Class<? extends ActivityClassProvider> cls) {
        // The key is removed before finishing. Later onActivityDestroyed calls then find no list
        // and leave the map alone.
        java.util.List refs = (java.util.List) activityClassMap.remove(cls);
        if (refs == null) return;
        // The list is walked backwards, so the newest activities finish first. References already
        // collected are skipped.
        for (int i = refs.size() - 1; i >= 0; i--) {
            android.app.Activity act = (android.app.Activity) ((java.lang.ref.Reference) refs.get(i)).get();
            if (act != null) act.finish();
        }
    }

    /**
     * Returns the chat file directory for a friend, creating it if needed.
     */
    public static java.io.File getChatFileDir(long friendId) {
        // For example, friend 42 maps to chatFilesDir/42.
        java.io.File f = new java.io.File(chatFilesDir, String.valueOf(friendId));
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * Opens or switches to the database for the given user, closing the previous one.
     * Synchronized — thread-safe, ref-counted handle.
     */
    public static void openUserDatabase(long userId) {
        // Each user has a separate database file; user 1001 uses "dy_1001".
        ChatDbHelper helper = new ChatDbHelper(appContext, "dy_" + userId);
        GifViewHolder mgr;
        synchronized (GifViewHolder.class) {
            if (GifViewHolder.instance != null) {
                SQLiteDatabase currentDb = (SQLiteDatabase) GifViewHolder.instance.gifDrawable;
                // The previous user's database is closed before the new holder replaces it.
                if (currentDb.isOpen()) ((SQLiteDatabase) GifViewHolder.instance.gifDrawable).close();
            }
            mgr = new GifViewHolder(helper);
            GifViewHolder.instance = mgr;
        }
        // Only the first reference on this holder opens the writable database; later calls reuse
        // it.
        if (((AtomicInteger) mgr.callback).getAndIncrement() == 0) {
            mgr.gifDrawable = ((ChatDbHelper) mgr.view).getWritableDatabase();
        }
        database = (SQLiteDatabase) mgr.gifDrawable;
    }

    /**
     * Load UserInfo from persisted config value (config key "user_info").
     */
    public static void loadUserInfo() {
        User info = new User();
        try {
            String json = ConfigStore.getConfigValue("user_info");
            // A missing config value, missing required key or bad date ends in a RuntimeException.
            // userInfo then keeps its old value.
            JSONObject j = new JSONObject(json);
            info.setUid(j.getLong("id"));
            if (j.has("nickname")) {
                info.setNickname(j.getString("nickname"));
                // Once nickname is present, gender, birthday and avatar are required too.
                info.setGender(j.getInt("gender"));
                // The birthday must match "yyyy-MM-dd", for example "1995-03-08".
                info.setBirthday(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(j.getString("birthday")));
                info.setAvatar(j.getString("avatar"));
            }
            if (j.has("albums")) info.setAlbums(j.getString("albums"));
            if (j.has("slogan")) info.setSlogan(j.getString("slogan"));
            if (j.has("video")) info.setVideo(j.getString("video"));
            // voice is stored as a JSON string and is parsed a second time into an object.
            if (j.has("voice")) info.setVoice(new org.json.JSONObject(j.getString("voice")));
            info.setCanFriend(j.getInt("canFriend"));
            info.setCanStrangerTalk(j.getInt("canStrangerTalk"));
            info.setCertification(j.getInt("certification"));
        }
        catch (Exception e) {
            throw new java.lang.RuntimeException(e);
        }
        // userInfo is assigned only after every field has parsed.
        userInfo = info;
    }

    /**
     * Deletes the conversation and messages with a user, clears the user's cache
     * if they are no longer a friend, and deletes the user's chat files.
     */
    public static void deleteFriendData(long fid) {
        database.execSQL("delete from zy_conversation where cid = ?", new Object[]{fid});
        database.execSQL("delete from zy_message where fid = ?", new Object[]{fid});
        // The cache is cleared only when the user no longer has a row in zy_friends.
        Cursor cur = database.rawQuery("select count(*) as c from zy_friends where uid = ?",
                new String[]{String.valueOf(fid)});
        cur.moveToFirst();
        boolean exists = cur.getLong(cur.getColumnIndex("c")) > 0;
        cur.close();
        if (!exists) {
            UrlUtils.clearUserCache(fid);
        }
        java.io.File dir = getChatFileDir(fid);
        if (dir.exists()) {
            // Files are deleted first because a non-empty directory cannot be deleted. Only direct
            // children are removed, so nested directories keep dir in place.
            java.io.File[] files = dir.listFiles();
            if (files != null) {
                for (java.io.File f : files) f.delete();
            }
            dir.delete();
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Registered before anything else so that every activity created afterwards is tracked.
        registerActivityLifecycleCallbacks(new ActivityTracker());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        scaledDensity = metrics.scaledDensity;
        registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public final void onConfigurationChanged(Configuration configuration) {
                if (configuration.fontScale > 0.0f) {
                    DYApplication.scaledDensity = getResources().getDisplayMetrics().scaledDensity;
                }
            }

            @Override
            public final void onLowMemory() {
            }
        });
        // Layouts scale against a 360-unit-wide screen; 1080 px gives widthScale 3.0 and
        // densityDpi 480.
        widthScale = metrics.widthPixels / 360.0f;
        fontScaleFactor = scaledDensity / density * widthScale;
        // The font factor never exceeds widthScale. With density 3.0, scaledDensity 3.3 and width
        // 1080, 3.3 is capped to 3.0. It is computed once here and is not updated on configuration
        // changes.
        if (fontScaleFactor > widthScale) fontScaleFactor = widthScale;
        densityDpi = (int) (160.0f * widthScale);
        SharedPreferences sp = appContext.getSharedPreferences("global_config", 0);
        String currentUserId = sp.getString("current_user", "");
        // An empty current_user means no one is logged in, so no database is opened and database
        // stays null. A non-numeric value throws NumberFormatException.
        Long userId = AppUtils.isEmpty(currentUserId) ? null : Long.valueOf(currentUserId);
        if (userId != null) {
            openUserDatabase(userId);
            String token = ConfigStore.getConfigValue("auth_token");
            // User info is loaded only when a token is stored. Bad stored user info stops startup
            // with a RuntimeException.
            if (!AppUtils.isEmpty(token)) {
                authToken = AppUtils.parseToken(token);
                loadUserInfo();
            }
        }
        cacheDir = new File(appContext.getCacheDir(), "dy");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        tmpDir = new File(appContext.getFilesDir(), "tmp");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        } else {
            File[] oldTmpFiles = tmpDir.listFiles();
            if (oldTmpFiles != null && oldTmpFiles.length > 0) {
                // Leftover files are deleted on their own thread, keeping the file work off
                // startup.
                new Thread(() -> {
                    for (File file : oldTmpFiles) AppUtils.deleteDir(file);
                }).start();
            }
        }
        chatFilesDir = new File(appContext.getFilesDir(), "chat_files");
        if (!chatFilesDir.exists()) chatFilesDir.mkdirs();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // The initial state is set before the callback is registered. It is set only to
                // true, under the NetworkState lock.
                synchronized (networkLock) {
                    networkLock.connected = true;
                }
            }
            cm.registerNetworkCallback(new NetworkRequest.Builder().addCapability(12).build(), new NetworkCallbackReceiver());
        }
    }

    /**
     * Application termination callback.
     * Closes the per-user database once its reference count drops to zero.
     */
    @Override
    public final void onTerminate() {
        super.onTerminate();
        GifViewHolder lm = GifViewHolder.instance;
        if (lm != null) {
            // The database is closed only when this was the last reference to it.
            int val = ((AtomicInteger) lm.callback).decrementAndGet();
            if (val == 0) {
                ((SQLiteDatabase) lm.gifDrawable).close();
                GifViewHolder.instance = null;
            }
        }
    }

    /**
     * Returns the currently resumed BaseActivity, or null if it has been collected.
     */
    public static BaseActivity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Activity lifecycle tracker.
     * Maintains the activity stack, class map, and current-activity reference.
     */
    public final class ActivityTracker implements android.app.Application.ActivityLifecycleCallbacks {

        /**
         * onCreate: add to activityStack, add WeakReference to activityClassMap.
         */
        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityStack.add(activity);
            if (activity instanceof ActivityClassProvider) {
                Class cls = getActivityClass(DYApplication.this, activity);
                HashMap map = activityClassMap;
                List list = (List) map.get(cls);
                if (list == null) {
                    list = new ArrayList();
                    map.put(cls, list);
                }
                // Weak references let an activity be collected even if its destroy callback never
                // removes it.
                list.add(new WeakReference<Activity>(activity));
            }
        }

        @Override
        public final void onActivityStarted(Activity activity) {}

        /**
         * onResumed: set currentActivity weak ref; if pendingRefresh -> handleLoginExpired().
         */
        @Override
        public final void onActivityResumed(Activity activity) {
            // Every activity must be a BaseActivity, or this cast throws ClassCastException.
            DYApplication.currentActivity = new WeakReference<BaseActivity>((BaseActivity) activity);
            if (pendingRefresh) {
                // The flag is cleared before the call so the expiry handling runs once per
                // request.
                pendingRefresh = false;
                ImageUtils.handleLoginExpired();
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {}

        @Override
        public final void onActivityStopped(Activity activity) {}

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        /**
         * onDestroyed: remove from activityStack; remove from activityClassMap,
         * dropping the class key once its list is empty.
         */
        @Override
        public final void onActivityDestroyed(Activity activity) {
            Iterator<Activity> it = activityStack.iterator();
            while (it.hasNext()) {
                // Activities are matched by identity, so only the exact instance is removed.
                if (it.next() == activity) {
                    it.remove();
                    break;
                }
            }
            if (activity instanceof ActivityClassProvider) {
                Class cls = getActivityClass(DYApplication.this, activity);
                List refs = (List) activityClassMap.get(cls);
                if (refs != null) {
                    Iterator rit = refs.iterator();
                    while (rit.hasNext()) {
                        Reference ref = (Reference) rit.next();
                        if (ref.get() == activity) {
                            // The loop breaks right after this removal, so the iterator is never
                            // advanced over the changed list.
                            refs.remove(ref);
                            break;
                        }
                    }
                    if (refs.size() == 0) {
                        // The empty list is dropped so the class key does not linger in the map.
                        activityClassMap.remove(cls);
                    }
                }
            }
        }
    }
}
