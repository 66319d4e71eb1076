/*
 * Static gateway to the app's HTTP API plus the parsers that turn its JSON replies into model
 * objects. Each request method builds one HttpRequest, sets POST, form parameters, timeouts and
 * callbacks, then either calls start() and hands results to the caller's callbacks, or calls
 * execute() and returns a value that a response handler writes into a Holder or array. Those
 * holders are pre-filled with defaults (empty list, false, an empty Pair2), so a call whose
 * handler never writes returns the default. The parse methods read fixed JSON keys; several nested
 * values arrive as JSON text inside strings and are parsed again. parsePost and parseCommentDetail
 * reuse parseComment and parseTopic for nested items.
 */
package app.api;

import android.util.Pair;

import club.bradelix.dianjian.activity.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Activity2;
import app.model.BooleanProvider;
import app.model.Broadcast;
import app.model.Callback;
import app.model.Holder;
import app.model.LocationInfo;
import app.model.Pair2;
import app.model.Post;
import app.model.SquarePost;
import app.model.Topic;
import app.model.TopicChat;
import app.model.User;

import app.net.ErrorCallback;
import app.net.FailureCallback;
import app.net.HttpRequest;
import app.net.SuccessCallback;

import static app.net.AppUtils.isEmpty;

import app.callbacks.ItemMenuAction;
import app.callbacks.ActionTask2;
import app.callbacks.BaseActivityCallback;
import app.callbacks.DispatchCallback;
import app.callbacks.MultiActionCallback;
import app.callbacks.NoticeEventHandler;
import app.callbacks.OpenStatusCallback;
import app.callbacks.ProgressCallback;
import app.callbacks.ResultCallback;
import app.callbacks.ResultCallback2;
import app.callbacks.SwitchCallback;
import app.callbacks.VerifyCodeCallback;
import app.callbacks.VerifyCodeRunnable;

import app.im.sync.JsonResultConverter;

import app.home.CollectionConsumer;

import app.ui.ActionRunnable;

import inputcontent.CallbackDispatcher;

/**
 * 服务器 API
 */
public final class ApiClient {

    /**
     * Fire-and-forget update: start() is used, so the caller learns the outcome only through
     * callback (wrapped in ResponseCallback), errorDispatcher or finalCallback, never through a
     * return value.
     */
    public static void updateChatLocation(long chatId, String location, Runnable callback, CallbackDispatcher errorDispatcher, Runnable finalCallback) {
        HttpRequest request = new HttpRequest("https://api.service.example/topic/chat/location/update");
        request.method = "POST";
        request.addParam("id", String.valueOf(chatId));
        request.addParam("location", location);
        request.jsonCallback = new ResponseCallback(6, callback);
        request.exceptionCallback = errorDispatcher;
        request.onFinally = finalCallback;
        request.start();
    }

    /**
     * noAuth is set because this call obtains the session, so no prior credentials can be
     * attached; the numeric loginType is sent as its decimal string, and success or server errors
     * go straight to the caller's callbacks.
     */
    public static void login(int loginType, String tel, String code, SuccessCallback callback, ErrorCallback errorCallback, Runnable finallyCallback) {
        HttpRequest request = new HttpRequest("https://api.service.example/login");
        request.noAuth = true;
        request.method = "POST";
        request.addParam("tel", tel);
        request.addParam("code", code);
        request.addParam("type", String.valueOf(loginType));
        request.jsonCallback = callback;
        request.errorCallback = errorCallback;
        request.exceptionCallback = null;
        request.onFinally = finallyCallback;
        request.start();
    }

    /**
     * Unlike login, this request keeps auth enabled, so it runs against the current session;
     * failureCallback is used as the error callback and finallyCallback runs after either outcome.
     */
    public static void verifyUser(int loginType, String code, VerifyCodeCallback successCallback, VerifyCodeCallback failureCallback, VerifyCodeRunnable finallyCallback) {
        HttpRequest request = new HttpRequest("https://api.service.example/user/verify");
        request.method = "POST";
        request.addParam("type", String.valueOf(loginType));
        request.addParam("code", code);
        request.jsonCallback = successCallback;
        request.errorCallback = failureCallback;
        request.exceptionCallback = null;
        request.onFinally = finallyCallback;
        request.start();
    }

    /**
     * The caller's runnable is wrapped in ResponseCallback and server errors go to a
     * DispatchCallback, so only finallyCallback is guaranteed to reach the caller on every path.
     */
    public static void updateBlacklist(long toUid, int op, Runnable runnable, Runnable finallyCallback) {
        HttpRequest request = new HttpRequest("https://api.service.example/user/blacklist");
        request.method = "POST";
        request.addParam("uid", String.valueOf(toUid));
        request.addParam("op", String.valueOf(op));
        request.jsonCallback = new ResponseCallback(5, runnable);
        request.errorCallback = new DispatchCallback(15);
        request.exceptionCallback = null;
        request.onFinally = finallyCallback;
        request.start();
    }

    /**
     * Adds a single Referer header for the CDN and delegates to downloadFile with no
     * BaseActivityCallback, so only callback, fail and onFinally report the outcome.
     */
    public static void downloadFileWithReferer(String url, File file, Runnable callback, FailureCallback fail, Runnable onFinally) {
        HashMap headers = new HashMap(1);
        headers.put("Referer", "https://ugc.cdn.service.example");
        downloadFile(url, headers, file, null, callback, fail, onFinally);
    }

    /**
     * Streams the response body into file through ResultCallback, which also receives the request
     * itself, the optional activity callback and runnable.
     */
    public static void downloadFile(String url, HashMap headers, File file, BaseActivityCallback callback, Runnable runnable, FailureCallback fail, Runnable onFinally) {
        HttpRequest request = new HttpRequest(url);
        // When the request has no header map yet, the caller's map is adopted directly, so the
        // putAll below copies it onto itself and the caller's map becomes the request's header
        // map.
        if (request.headers == null) {
            request.headers = headers;
        }
        request.headers.putAll(headers);
        // Both timeouts are 3,600,000 ms, one hour, so a large download is not cut off by the
        // short defaults used elsewhere.
        request.timeouts.readTimeout = 3600000;
        request.timeouts.connectTimeout = 3600000;
        request.useSsl = false;
        request.method = "POST";
        request.streamCallback = new ResultCallback(request, file, callback, runnable, 4);
        // responseType 2 pairs with streamCallback here and in fetchFriendList, both of which take
        // the body as a stream instead of parsed JSON.
        request.responseType = 2;
        request.exceptionCallback = fail;
        request.onFinally = onFinally;
        request.start();
    }

    /**
     * Blocking lookup of one config value by name; the Holder starts null, so null is returned
     * when the response handler never writes a value, for example after an exception reported to
     * onError.
     */
    public static String requestConfig(String key, boolean silent, DispatchCallback onError) {
        String url = "https://api.service.example/config";
        HttpRequest request = new HttpRequest(url);
        Holder<String> result = new Holder<>();
        request.method = "POST";
        // Three-second connect and read limits keep this synchronous call from stalling its caller
        // for long.
        request.timeouts.connectTimeout = 3000;
        request.timeouts.readTimeout = 3000;
        request.silent = silent;
        request.addParam("name", key);
        request.jsonCallback = new ResponseHandler(result, 16);
        request.exceptionCallback = onError;
        request.onFinally = null;
        // execute() is used instead of start() because result.value is read immediately after,
        // which relies on the handler having run before execute() returns.
        request.execute();
        return result.value;
    }

    /**
     * Synchronous like requestConfig, but without the app version parameter and without any error
     * callback, so failures surface only as a null return.
     */
    public static String fetchConfigVersion() {
        HttpRequest request = new HttpRequest("https://api.service.example/config/version");
        Holder<String> versionRef = new Holder<>();
        request.method = "POST";
        request.sendAppVersion = false;
        request.jsonCallback = new ResponseHandler(versionRef, 19);
        request.exceptionCallback = null;
        request.onFinally = null;
        request.execute();

        return versionRef.value;
    }

    /**
     * Work runs in CachedPostTask on HttpRequest.runAsync rather than through an HttpRequest built
     * here; the full URL is the CDN base plus path, so a path of a/b.jpg yields the base followed
     * by /a/b.jpg, and path is also passed on by itself.
     */
    public static void loadImage(String path, Callback<FileInputStream> returnResult, BooleanProvider checkCancelled, SuccessCallback<FileInputStream> callback, FailureCallback before, Runnable onFinally) {
        HashMap headers = new HashMap(1);
        headers.put("Referer", "https://ugc.cdn.service.example");
        String url = ("https://ugc.cdn.service.example/" + path);
        HttpRequest.runAsync(new CachedPostTask(returnResult, checkCancelled, before, callback, onFinally, path, url, headers));
    }

    /**
     * Blocking multipart upload to the upload host; returns true only if the string response
     * handler sets the holder, since it starts as FALSE.
     */
    public static boolean uploadFile(long uid, String name, String remote, String authToken, Serializable local, ProgressCallback progressCallback) {
        HttpRequest request = new HttpRequest("https://upload.qiniup.com");
        Holder<Boolean> result = new Holder<>();
        result.value = Boolean.FALSE;
        // noAuth is set because this host authenticates with the token parameters added below, not
        // with the app session.
        request.noAuth = true;
        request.timeouts.readTimeout = 10000;
        request.useSsl = false;
        request.method = "POST";
        request.addParam("x:uid", String.valueOf(uid));
        request.addParam("x:upload_token", authToken);
        request.addParam("token", remote);
        request.addParam("key", name);
        request.progressListener = progressCallback;
        // A String local is taken as a file path and sent as a FilePart with requestType 2;
        // anything else is cast to byte[] and sent as a BytesPart with requestType 3, so another
        // Serializable type fails that cast with ClassCastException.
        if (local instanceof String) {
            File file = new File(local.toString());
            request.requestType = 2;
            request.parts.add(new HttpRequest.FilePart(file));
        } else {
            byte[] data = (byte[]) local;
            request.requestType = 3;
            request.parts.add(new HttpRequest.BytesPart(data));
        }
        request.stringCallback = new ResponseHandler(result, 15);
        request.exceptionCallback = new DispatchCallback(16);
        request.execute();
        return result.value;
    }

    /**
     * Requests count upload tokens for action and returns them as an array of pairs, or null when
     * neither handler writes the holder.
     */
    public static Pair[] fetchUploadTokens(int action, int count, HashMap params) {
        Holder<Pair[]> result = new Holder<>();
        HttpRequest request = new HttpRequest("https://api.service.example/upload/token");
        request.method = "POST";
        if (params != null) {
            // Every caller-supplied entry becomes a form parameter before action and count are
            // added; keys and values are cast to String, so non-string entries throw
            // ClassCastException.
            for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                request.addParam((String) entry.getKey(), (String) entry.getValue());
            }
        }
        request.addParam("action", String.valueOf(action));
        request.addParam("count", String.valueOf(count));
        request.jsonCallback = new ResponseHandler(result, 20);
        // The same holder is given to both the JSON handler and the exception handler, each with
        // its own mode, so the exception path can also decide what is returned.
        request.exceptionCallback = new ResponseHandler(result, 21);
        request.execute();
        return result.value;
    }

    /**
     * The raw SuccessCallback is wrapped by JsonResultConverter, so the caller receives converted
     * data rather than the JSON object itself.
     */
    public static void fetchUserInfo(long uid, SuccessCallback jsonCallback, Runnable finallyRunnable) {
        HttpRequest request = new HttpRequest("https://api.service.example/user/getInfo");
        request.method = "POST";
        request.addParam("uid", String.valueOf(uid));
        request.jsonCallback = new JsonResultConverter(jsonCallback, 4);
        request.errorCallback = new DispatchCallback(13);
        request.exceptionCallback = null;
        request.onFinally = finallyRunnable;
        request.start();
    }

    /**
     * Optional filters are added only when present: keyword and location are skipped when empty,
     * refresh when null, so the server sees no key at all rather than an empty value.
     */
    public static ArrayList<SquarePost> fetchPostList(int type, String keyword, String location, Integer refresh) {
        Holder<ArrayList<SquarePost>> result = new Holder<>();
        result.value = new ArrayList<>(0);
        HttpRequest request = new HttpRequest("https://api.service.example/post/list");
        request.method = "POST";
        request.addParam("type", String.valueOf(type));
        if (!isEmpty(keyword)) {
            request.addParam("keyword", keyword);
        }
        if (!isEmpty(location)) {
            request.addParam("location", location);
        }
        if (refresh != null) {
            request.addParam("refresh", refresh.toString());
        }
        // The holder already holds an empty list, so a failed or empty request returns an empty
        // list, never null, unless the handler writes null itself.
        request.jsonCallback = new ResponseHandler(result, 24);
        request.execute();
        return result.value;
    }

    public static ArrayList<Topic> fetchTopicRecommendations(Integer count, boolean withPost) {
        Holder<ArrayList<Topic>> result = new Holder<>();
        result.value = new ArrayList<>(0);
        HttpRequest request = new HttpRequest("https://api.service.example/topic/recs");
        request.method = "POST";
        // Here a null count is passed on as a null parameter value instead of being omitted as in
        // fetchPostList; withPost is sent as 1 or 0.
        request.addParam("size", count == null ? null : String.valueOf(count));
        request.addParam("withPost", String.valueOf(withPost ? 1 : 0));
        request.jsonCallback = new ResponseHandler(result, 10);
        request.execute();
        return result.value;
    }

    /**
     * Same pattern as fetchTopicRecommendations: a size parameter that may be null and an
     * empty-list default returned when the handler writes nothing.
     */
    public static ArrayList<User> fetchUserRecommendations(Integer count) {
        Holder<ArrayList<User>> result = new Holder<>();
        result.value = new ArrayList<>(0);
        HttpRequest request = new HttpRequest("https://api.service.example/user/recs");
        request.method = "POST";
        request.addParam("size", count == null ? null : String.valueOf(count));
        request.jsonCallback = new ResponseHandler(result, 3);
        request.execute();
        return result.value;
    }

    /**
     * Asynchronous search with every filter passed through even when null; results reach the
     * CollectionConsumer via JsonResultConverter, and nothing reports exceptions or completion to
     * the caller.
     */
    public static void fetchTopicChatList(Integer gender, Integer ageFrom, Integer ageTo, String label, String location, Integer range, CollectionConsumer result) {
        HttpRequest request = new HttpRequest("https://api.service.example/topic/chat/list");
        request.method = "POST";
        request.addParam("sex", gender == null ? null : gender.toString());
        request.addParam("ageMin", ageFrom == null ? null : ageFrom.toString());
        request.addParam("ageMax", ageTo == null ? null : ageTo.toString());
        request.addParam("topic", label);
        request.addParam("location", location);
        request.addParam("distance", range == null ? null : range.toString());
        request.jsonCallback = new JsonResultConverter(result, 3);
        request.exceptionCallback = null;
        request.onFinally = null;
        request.start();
    }

    /**
     * The two extra flags are fixed, withConcern at 0 and withAttachedPost at 1, so each returned
     * topic may carry the attachedPost data read by parseTopic.
     */
    public static ArrayList fetchTopicList(int size, boolean isRefresh, String keywords) {
        Holder<ArrayList<Topic>> result = new Holder<>();
        result.value = new ArrayList<>(0);
        HttpRequest request = new HttpRequest("https://api.service.example/topic/list");
        request.method = "POST";
        request.addParam("size", String.valueOf(size));
        request.addParam("refresh", String.valueOf(isRefresh ? 1 : 0));
        request.addParam("keyword", keywords);
        request.addParam("withConcern", String.valueOf(0));
        request.addParam("withAttachedPost", String.valueOf(1));
        request.jsonCallback = new ResponseHandler(result, 4);
        request.execute();
        return result.value;
    }

    /**
     * A one-element boolean array carries the outcome from OpenStatusCallback back to this thread;
     * it starts false, so any error path returns false.
     */
    public static boolean publishTopicChat(String content) {
        boolean[] result = new boolean[1];
        HttpRequest request = new HttpRequest("https://api.service.example/topic/chat/add");
        request.method = "POST";
        request.addParam("content", content);
        request.jsonCallback = new OpenStatusCallback(result);
        request.errorCallback = new DispatchCallback(19);
        request.onFinally = null;
        request.execute();
        return result[0];
    }

    public static void listUnreadBroadcasts(NoticeEventHandler handler) {
        HttpRequest request = new HttpRequest("https://api.service.example/msg/broadcast/listUnread");
        request.method = "POST";
        // Silent request: the response goes to handler through JsonResultCallback mode 3.
        request.silent = true;
        request.jsonCallback = new JsonResultCallback(handler, 3);
        request.exceptionCallback = new DispatchCallback(21);
        request.start();
    }

    /**
     * ids is sent as a single bids value, so the caller must join several ids into one string in
     * whatever form the server expects.
     */
    public static void markBroadcastsRead(BroadcastHideTask toast, String ids) {
        HttpRequest request = new HttpRequest("https://api.service.example/msg/broadcast/read");
        request.method = "POST";
        request.silent = true;
        request.addParam("bids", ids);
        request.jsonCallback = new ResponseCallback(4, toast);
        request.exceptionCallback = new DispatchCallback(14);
        request.start();
    }

    /**
     * execAtOnce selects between the blocking execute() and the asynchronous start(); either way
     * the streamed body goes to SwitchCallback, and silent is forwarded to the request unchanged.
     */
    public static void fetchFriendList(boolean execAtOnce, boolean unNotifiedOnly, boolean silent, Runnable uiTask, NoticeEventHandler handler, DispatchCallback onError) {
        HttpRequest request = new HttpRequest("https://api.service.example/friend/list");
        request.method = "POST";
        // The unNotified filter is sent only when requested, and always as the literal 1.
        if (unNotifiedOnly) {
            request.addParam("unNotified", "1");
        }
        request.silent = silent;
        request.streamCallback = new SwitchCallback(handler, uiTask, 10);
        request.responseType = 2;
        request.exceptionCallback = onError;
        request.onFinally = null;
        if (execAtOnce) {
            request.execute();
        } else {
            request.start();
        }
    }

    /**
     * No UI runnable, error handler or completion callback is supplied, so the caller gets no
     * signal of success or failure.
     */
    public static void markFriendsNotified(String peers) {
        HttpRequest request = new HttpRequest("https://api.service.example/friend/notified");
        request.method = "POST";
        request.addParam("peers", peers);
        request.jsonCallback = new ResponseCallback(14, null);
        request.exceptionCallback = null;
        request.onFinally = null;
        request.start();
    }

    /**
     * uiTask runs through ResponseCallback on success, while onFinally runs regardless of outcome.
     */
    public static void deleteFriend(long uid, Runnable uiTask, Runnable onFinally) {
        HttpRequest request = new HttpRequest("https://api.service.example/friend/relieve");
        request.method = "POST";
        request.addParam("uid", String.valueOf(uid));
        request.jsonCallback = new ResponseCallback(12, uiTask);
        request.exceptionCallback = null;
        request.onFinally = onFinally;
        request.start();
    }

    /**
     * Blocking report submission; the holder defaults to false, so true comes back only if the
     * response handler writes it. type is a long and is sent as its decimal string.
     */
    public static boolean reportContent(String target, String tid, long type, String txt, String ut) {
        Holder<Boolean> result = new Holder<>();
        result.value = false;
        HttpRequest request = new HttpRequest("https://api.service.example/report/");
        request.method = "POST";
        request.addParam("target", target);
        request.addParam("tid", tid);
        request.addParam("type", String.valueOf(type));
        request.addParam("txt", txt);
        request.addParam("ut", ut);
        request.jsonCallback = new ResponseHandler(result, 13);
        request.execute();
        return result.value;
    }

    /*
     * 通用的列表获取，按 offset 分页。
     */
    public static ArrayList fetchUrlList(String url, int offsetOrPage) {
        // The list is typed as SquarePost, but the raw ArrayList return type leaves the element
        // type to whatever handler mode 5 adds.
        Holder<ArrayList<SquarePost>> result = new Holder<>();
        result.value = new ArrayList<>(0);
        HttpRequest request = new HttpRequest(url);
        request.method = "POST";
        request.addParam("offset", String.valueOf(offsetOrPage));
        request.jsonCallback = new ResponseHandler(result, 5);
        request.exceptionCallback = null;
        request.onFinally = null;
        request.execute();
        return result.value;
    }

    /**
     * refresh is sent as 1 when clear is true and 0 otherwise; results default to an empty list.
     */
    public static ArrayList searchUsers(String keywords, boolean clear, int type) {
        Holder<ArrayList<User>> result = new Holder<>();
        result.value = new ArrayList<>(0);
        HttpRequest request = new HttpRequest("https://api.service.example/user/search");
        request.method = "POST";
        request.addParam("type", String.valueOf(type));
        request.addParam("keyword", keywords);
        request.addParam("refresh", String.valueOf(clear ? 1 : 0));
        request.jsonCallback = new ResponseHandler(result, 6);
        request.execute();
        return result.value;
    }

    /**
     * isExe picks blocking or asynchronous execution; server errors go to FriendErrorCallback,
     * which receives fieldName so it can tell which field failed.
     */
    public static void editUserField(boolean isExe, String fieldName, String fieldValue, Runnable action, Runnable onFinally) {
        HttpRequest request = new HttpRequest("https://api.service.example/user/edit");
        request.method = "POST";
        request.addParam("name", fieldName);
        request.addParam("value", fieldValue);
        request.jsonCallback = new ResponseCallback(8, action);
        request.errorCallback = new FriendErrorCallback(fieldName, 3);
        request.exceptionCallback = null;
        request.onFinally = onFinally;
        if (isExe) {
            request.execute();
        } else {
            request.start();
        }
    }

    /**
     * Blocking wrapper over editUserField: ActionTask2 is the success action holding the result
     * holder, isExe is true so the request completes before the return, and false comes back
     * unless the task sets the holder.
     */
    public static boolean updateUserField(String fieldName, String fieldValue) {
        Holder<Boolean> result = new Holder<>();
        result.value = false;
        ActionTask2 task = new ActionTask2(26, result);
        editUserField(true, fieldName, fieldValue, task, null);
        return result.value;
    }

    /**
     * content is handed to FriendErrorCallback rather than sent to the server, so it only affects
     * how a server error is handled.
     */
    public static void followUser(long uid, int op, String content, Runnable ui, Runnable end) {
        HttpRequest request = new HttpRequest("https://api.service.example/user/follow");
        request.method = "POST";
        request.addParam("uid", String.valueOf(uid));
        request.addParam("op", String.valueOf(op));
        request.jsonCallback = new ResponseCallback(1, ui);
        request.errorCallback = new FriendErrorCallback(content, 0);
        request.exceptionCallback = null;
        request.onFinally = end;
        request.start();
    }

    /**
     * Errors are routed to errorCallback through ResponseCallback, the same wrapper other methods
     * use for success runnables.
     */
    public static void fetchComment(long cid, SuccessCallback callback, ActionRunnable errorCallback) {
        HttpRequest request = new HttpRequest("https://api.service.example/comment/get");
        request.method = "POST";
        request.addParam("cid", String.valueOf(cid));
        request.jsonCallback = new JsonResultConverter(callback, 5);
        request.errorCallback = new ResponseCallback(2, errorCallback);
        request.exceptionCallback = null;
        request.onFinally = null;
        request.start();
    }

    /**
     * cid is sent only when non-null and atList only when non-empty, so a top-level comment omits
     * both; fromId, extra and activity are not sent and serve only the error callback.
     */
    public static void addComment(BaseActivity activity, String fromId, String extra, long pid, Long cid, String content, String atList, long clientId, SuccessCallback callback, ActionTask2 onFinally) {
        HttpRequest request = new HttpRequest("https://api.service.example/comment/add");
        request.method = "POST";
        request.addParam("pid", String.valueOf(pid));
        if (cid != null) {
            request.addParam("cid", cid.toString());
        }
        if (!isEmpty(atList)) {
            request.addParam("atList", atList);
        }
        request.addParam("content", content);
        request.addParam("clientId", String.valueOf(clientId));
        request.jsonCallback = new JsonResultConverter(callback, 21);
        request.errorCallback = new ReportReasonCallback(fromId, extra, activity, 2);
        request.exceptionCallback = null;
        request.onFinally = onFinally;
        request.start();
    }

    /**
     * The reply is turned into a pair for jsonResult by PairResultCallback, which is given pid and
     * cid; a null op is passed on as a null parameter value.
     */
    public static void likeComment(BaseActivity activity, long pid, long cid, Integer op, long clientId, String fromId, String extra, SuccessCallback<Pair<String, Integer>> jsonResult
            , FailureCallback onError, Runnable onFinally) {
        HttpRequest request = new HttpRequest("https://api.service.example/comment/like");
        request.method = "POST";
        request.addParam("pid", String.valueOf(pid));
        request.addParam("cid", String.valueOf(cid));
        request.addParam("clientId", String.valueOf(clientId));
        request.addParam("op", op == null ? null : op.toString());
        request.jsonCallback = new PairResultCallback(jsonResult, pid, cid);
        request.errorCallback = new ReportReasonCallback(fromId, extra, activity, 1);
        request.exceptionCallback = onError;
        request.onFinally = onFinally;
        request.start();
    }

    /**
     * The boolean array is shared between ResultCallback2, given it on success, and the
     * ItemMenuAction run as onFinally, so the completion step can read what the success path
     * recorded.
     */
    public static void likePost(BaseActivity activity, long pid, Integer op, long clientId, String fromId, SuccessCallback callback, MultiActionCallback onFinally) {
        HttpRequest request = new HttpRequest("https://api.service.example/post/like");
        boolean[] result = {false};
        request.method = "POST";
        request.addParam("pid", String.valueOf(pid));
        request.addParam("op", op == null ? null : op.toString());
        request.addParam("clientId", String.valueOf(clientId));
        request.jsonCallback = new ResultCallback2(callback, pid, result, 1);
        request.errorCallback = new SwitchCallback(fromId, activity, 11);
        request.onFinally = new ItemMenuAction(onFinally, result, 29);
        request.start();
    }

    /**
     * Every optional parameter is passed through, with null kept as null; descending and refresh
     * become 1 or 0. The result defaults to a Pair2 of 0 and an empty list when nothing is
     * written.
     */
    public static Pair2 fetchComments(long pid, Long cid, int type, Integer offsetOrPage, Boolean descending, Boolean refresh) {
        Holder<Pair2> result = new Holder<>();
        result.value = new Pair2<>(0L, new ArrayList<>(0));
        HttpRequest request = new HttpRequest("https://api.service.example/comment/list");
        request.method = "POST";
        request.addParam("pid", String.valueOf(pid));
        request.addParam("cid", cid == null ? null : cid.toString());
        request.addParam("type", String.valueOf(type));
        request.addParam("offset", offsetOrPage == null ? null : String.valueOf(offsetOrPage));
        request.addParam("desc", descending == null ? null : descending ? "1" : "0");
        request.addParam("refresh", refresh == null ? null : refresh ? "1" : "0");
        request.jsonCallback = new ResponseHandler(result, 25);
        request.errorCallback = new DispatchCallback(22);
        request.exceptionCallback = null;
        request.onFinally = null;
        request.execute();
        return result.value;
    }

    // 读取整个流，按 gzip 解压后转成字符串
    public static String readGzip(InputStream stream) throws IOException {
        // The whole compressed input is buffered in memory before any decompression, so memory use
        // grows with the full stream size.
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        while (true) {
            int read = stream.read(buffer, 0, 2048);
            // read with a length of 2048 returns -1 at end of stream, so the loop ends there; for
            // 5000 bytes the reads return 2048, 2048, 904 and then -1.
            if (read <= 0) {
                break;
            }
            compressed.write(buffer, 0, read);
        }
        byte[] compressedBytes = compressed.toByteArray();
        ByteArrayInputStream compressedInput = new ByteArrayInputStream(compressedBytes);
        // GZIPInputStream reads the gzip header on construction, so input that does not start with
        // that header throws IOException here.
        GZIPInputStream gzipInput = new GZIPInputStream(compressedInput);
        ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
        byte[] buffer2 = new byte[2048];
        while (true) {
            int read = gzipInput.read(buffer2, 0, 2048);
            if (read <= 0) {
                break;
            }
            decompressed.write(buffer2, 0, read);
        }
        byte[] decompressedBytes = decompressed.toByteArray();
        // The bytes are decoded with the platform default charset, since no charset is given.
        return new String(decompressedBytes);
    }

    /**
     * Builds a detailed comment Post; keys read with getLong, getInt or getString are required and
     * throw JSONException when absent, while repliedUser, atList and hotReplies are optional.
     */
    public static Post parseCommentDetail(JSONObject detail) throws JSONException {
        Post result = new Post();
        result.id = detail.getLong("id");
        result.parentId = detail.getLong("uid");
        result.content = detail.getString("content");
        result.createTime = new Date(detail.getLong("time"));
        result.seq = detail.getInt("seq");
        result.likeCount = detail.getInt("likeCount");
        result.replyCount = detail.getInt("commentCount");
        // Fields are copied as the code maps them: liked goes into shareCount and reply into
        // topicId.
        result.shareCount = detail.getInt("liked");
        result.topicId = detail.getLong("reply");

        if (detail.has("repliedUser")) {
            User target = new User();
            JSONObject obj = detail.getJSONObject("repliedUser");
            long uid = obj.getLong("id");
            target.setUid(uid);
            // The replied user's nickname is read, and the user attached as target, only when its
            // id is above 10000000; otherwise target stays unset.
            if (uid > 10000000L) {
                target.setNickname(obj.getString("nickname"));
                result.target = target;
            }
        }

        if (detail.has("atList")) {
            // atList arrives as JSON text inside a string and is parsed into an object.
            result.extra = new JSONObject(detail.getString("atList"));
        }

        Object replies;
        if (detail.has("hotReplies")) {
            // hotReplies is likewise JSON text; each element goes through parseComment, which does
            // not set seq, so seq is copied from the element afterwards.
            JSONArray array = new JSONArray(detail.getString("hotReplies"));
            replies = new Post[array.length()];
            for (int i = 0; i < array.length(); ++i) {
                JSONObject comment = array.getJSONObject(i);
                Post temp = parseComment(comment);
                ((Post[]) replies)[i] = temp;
                temp.seq = comment.getInt("seq");
            }
        } else {
            // With no hotReplies the children are an empty array, never null.
            replies = new Post[0];
        }

        result.children = (Post[]) replies;
        // The user object is required even when its fields are not used; the author's id is the
        // comment's uid, and nickname and avatar are read only above 10000000.
        JSONObject user = detail.getJSONObject("user");
        User author = new User();
        author.setUid(result.parentId);
        if (author.getUid() > 10000000L) {
            author.setNickname(user.getString("nickname"));
            author.setAvatar(user.getString("avatar"));
        }
        result.author = author;
        return result;
    }

    /**
     * Builds a lighter comment used for replies and post previews; the text key here is txt, not
     * content as in parseCommentDetail.
     */
    public static Post parseComment(JSONObject obj) throws JSONException {
        Post comment = new Post();
        comment.id = obj.getLong("id");
        comment.content = obj.getString("txt");
        long uid = obj.getLong("uid");
        comment.parentId = uid;
        User user = new User();
        user.setUid(uid);
        // Nickname is read only above the same 10000000 id limit used in parseCommentDetail.
        if (uid > 10000000L) {
            user.setNickname(obj.getString("nickname"));
        }
        comment.author = user;
        // optString returns an empty string for a missing key, so a missing or empty atList leaves
        // extra unset.
        String atJson = obj.optString("atList");
        if (!isEmpty(atJson)) {
            comment.extra = new JSONObject(atJson);
        }
        // topicId defaults to 0 and is overwritten only when reply is an object carrying cid.
        comment.topicId = 0L;
        Object replyObj = obj.opt("reply");
        if (replyObj != null) {
            User target = new User();
            // reply can be an object with nickname, id and cid, or a bare number used as the
            // target uid; the number branch casts to Integer, so a value stored as Long throws
            // ClassCastException.
            if (replyObj instanceof JSONObject) {
                JSONObject reply = (JSONObject) replyObj;
                target.setNickname(reply.getString("nickname"));
                target.setUid(reply.getLong("id"));
                comment.topicId = reply.getLong("cid");
            } else {
                target.setUid(((Integer) replyObj).intValue());
            }
            comment.target = target;
        }
        return comment;
    }

    /**
     * Maps one chat entry; id, owner, txt and format are required, and every other field is read
     * only when present.
     */
    public static TopicChat parseChatMessage(JSONObject item) throws ParseException, JSONException {
        TopicChat result = new TopicChat();
        result.id = item.getLong("id");
        result.owner = item.getLong("owner");
        result.content = item.getString("txt");

        // files is JSON text; cover contributes just its name string, while voice is kept as the
        // whole JSON object.
        String filesJson = item.optString("files");
        if (!isEmpty(filesJson)) {
            JSONObject filesObj = new JSONObject(filesJson);
            JSONObject coverObj = filesObj.optJSONObject("cover");
            if (coverObj != null) {
                result.cover = coverObj.getString("name");
            }
            JSONObject voiceObj = filesObj.optJSONObject("voice");
            if (voiceObj != null) {
                result.voice = voiceObj;
            }
        }

        // format must be a string holding JSON, and parsing it is not optional.
        result.formatConfig = new JSONObject(item.getString("format"));

        if (item.has("time")) {
            result.time = new Date(item.getLong("time"));
        }

        if (item.has("status")) {
            result.status = item.getInt("status");
        }

        if (item.has("chatCount")) {
            result.chatCount = item.getInt("chatCount");
        }

        if (item.has("user")) {
            result.user = parseUser(item.getJSONObject("user"));
        }

        // location is JSON text whose city and poi fall back to empty strings when missing.
        String locJson = item.optString("location");
        if (!isEmpty(locJson)) {
            JSONObject locObj = new JSONObject(locJson);
            LocationInfo info = new LocationInfo();
            info.setCity(locObj.optString("city"));
            info.setPoi(locObj.optString("poi"));
            result.location = info;
        }

        return result;
    }

    /**
     * Every field is optional, so a User built from an empty object keeps all its defaults;
     * ParseException reaches the caller when birthday does not match the pattern.
     */
    public static User parseUser(JSONObject obj) throws ParseException, JSONException {
        User user = new User();
        if (obj.has("id")) {
            user.setUid(obj.getLong("id"));
        }
        if (obj.has("nickname")) {
            user.setNickname(obj.getString("nickname"));
        }
        if (obj.has("gender")) {
            user.setGender(obj.getInt("gender"));
        }
        if (obj.has("birthday")) {
            // A new SimpleDateFormat is built per call; the yyyy-MM-dd pattern means 2000-01-31
            // parses to midnight of that day in the device time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            user.setBirthday(format.parse(obj.getString("birthday")));
        }
        if (obj.has("avatar")) {
            user.setAvatar(obj.getString("avatar"));
        }
        if (obj.has("canFriend")) {
            user.setCanFriend(obj.getInt("canFriend"));
        }
        if (obj.has("canStrangerTalk")) {
            user.setCanStrangerTalk(obj.getInt("canStrangerTalk"));
        }
        if (obj.has("certification")) {
            user.setCertification(obj.getInt("certification"));
        }
        if (obj.has("slogan")) {
            user.setSlogan(obj.getString("slogan"));
        }
        if (obj.has("albums")) {
            user.setAlbums(obj.getString("albums"));
        }
        if (obj.has("video")) {
            user.setVideo(obj.getString("video"));
        }
        if (obj.has("voice")) {
            // voice is stored as JSON text and is parsed into a JSONObject here.
            user.setVoice(new JSONObject(obj.getString("voice")));
        }
        if (obj.has("mutualConcern")) {
            user.setMutualConcern(obj.getInt("mutualConcern"));
        }
        if (obj.has("likeCount")) {
            user.setLikeCount(obj.getInt("likeCount"));
        }
        if (obj.has("friendCount")) {
            user.setFriendCount(obj.getLong("friendCount"));
        }
        if (obj.has("concernCount")) {
            user.setConcernCount(obj.getLong("concernCount"));
        }
        if (obj.has("fanCount")) {
            user.setFanCount(obj.getLong("fanCount"));
        }
        if (obj.has("friend")) {
            user.setFriend(obj.getBoolean("friend"));
        }
        if (obj.has("concerned")) {
            user.setConcerned(obj.getBoolean("concerned"));
        }
        if (obj.has("blacklist")) {
            user.setBlacklist(obj.getBoolean("blacklist"));
        }
        return user;
    }

    /**
     * Only name is required; cover, info, counts and concern are set when present, and the
     * attached posts and activity are built from nested data.
     */
    public static Topic parseTopic(JSONObject topic) throws JSONException {
        Topic result = new Topic();
        result.name = topic.getString("name");
        if (topic.has("cover")) {
            result.cover = topic.getString("cover");
        }
        if (topic.has("info")) {
            result.info = topic.getString("info");
        }

        if (topic.has("postCount")) {
            result.postCount = topic.getInt("postCount");
        }

        if (topic.has("followCount")) {
            result.followCount = topic.getInt("followCount");
        }

        if (topic.has("concern")) {
            result.concern = topic.getBoolean("concern");
        }

        // attachedPost is JSON text holding an array; each element needs uid, seq and cover, and a
        // missing one throws JSONException.
        String attachedPost = topic.optString("attachedPost");
        if (!isEmpty(attachedPost)) {
            JSONArray posts = new JSONArray(attachedPost);
            ArrayList<SquarePost> result1 = new ArrayList<>(posts.length());
            for (int i = 0; i < posts.length(); ++i) {
                JSONObject post = posts.getJSONObject(i);
                SquarePost post2 = new SquarePost();
                post2.setUid(post.getLong("uid"));
                post2.setSeq(post.getInt("seq"));
                post2.setCover(post.getString("cover"));
                result1.add(post2);
            }
            result.attachedPosts = result1;
        }

        // An activity object needs id, name and cover; its absence leaves result.activity unset.
        JSONObject activity = topic.optJSONObject("activity");
        if (activity != null) {
            Activity2 activity2 = new Activity2();
            activity2.id = activity.getLong("id");
            activity2.name = activity.getString("name");
            activity2.cover = activity.getString("cover");
            result.activity = activity2;
        }

        return result;
    }

    /**
     * Builds a feed post; id, uid, type, time, status and seq are required, counts default to 0
     * via optInt, and liked starts at 0 until overwritten.
     */
    public static SquarePost parsePost(JSONObject item) throws JSONException {
        SquarePost result = new SquarePost();
        result.setId(item.getLong("id"));
        long uid = item.getLong("uid");
        result.setUid(uid);
        if (item.has("user")) {
            User user = new User();
            result.setUser(user);
            user.setUid(uid);
            // When the user object exists it must carry nickname and avatar, and its uid is taken
            // from the post's own uid, not from the nested object.
            JSONObject userSub = item.getJSONObject("user");
            user.setNickname(userSub.getString("nickname"));
            user.setAvatar(userSub.getString("avatar"));
        }

        result.setType(item.getInt("type"));
        result.setLikeCount(item.optInt("likeCount", 0));
        result.setCommentCount(item.optInt("commentCount", 0));
        result.setForwardCount(item.optInt("forwardCount", 0));
        result.setTime(new Date(item.getLong("time")));
        result.setStatus(item.getInt("status"));
        result.setSeq(item.getInt("seq"));
        result.setLiked(0);

        if (item.has("liked")) {
            result.setLiked(item.getInt("liked"));
        }

        if (item.has("activity")) {
            result.setActivity(item.getString("activity"));
        }

        if (item.has("topicList")) {
            JSONArray topicList = item.getJSONArray("topicList");
            ArrayList<Topic> topics = new ArrayList<>(topicList.length());

            for (int i = 0; i < topicList.length(); ++i) {
                JSONObject topicJson = topicList.getJSONObject(i);
                // Each topic goes through parseTopic, so every topicList element needs at least a
                // name.
                Topic topic = parseTopic(topicJson);
                topics.add(topic);
            }
            result.setTopicList(topics);
        }

        JSONObject location = item.optJSONObject("location");
        if (location != null) {
            String city = location.optString("city");
            String poi = location.optString("poi");
            // The address joins city and poi with a middle dot unless they are equal: city
            // Hangzhou and poi West Lake give Hangzhou·West Lake, two equal values give the city
            // once, and two missing values give an empty string.
            String addr = !Objects.equals(city, poi) ? (city + "\u00b7" + poi) : city;
            result.setAddress(addr);
        }

        if (item.has("txt")) {
            result.setTxt(item.getString("txt"));
        }
        if (item.has("files")) {
            result.setFiles(new JSONArray(item.getString("files")));
        }
        if (item.has("extra")) {
            result.setExtra(item.getString("extra"));
        }

        Object posts;
        // latestComments is JSON text; each element goes through parseComment, and without it the
        // array is empty, never null.
        if (item.has("latestComments")) {
            JSONArray commentList = new JSONArray(item.getString("latestComments"));
            posts = new Post[commentList.length()];

            for (int i = 0; i < commentList.length(); ++i) {
                Post post3 = parseComment(commentList.getJSONObject(i));
                ((Post[]) posts)[i] = post3;
            }
        } else {
            posts = new Post[0];
        }

        result.setLatestComments((Post[]) posts);
        // The atList map is applied only to posts without forwardPid; a post with forwardPid gets
        // forwardList instead, which must then exist and hold JSON text.
        if (!item.has("forwardPid")) {
            if (item.has("atList")) {
                JSONObject atline = new JSONObject(item.getString("atList"));
                result.setAtMap(atline);
            }
        }

        if (item.has("forwardPid")) {
            result.setForwardPid(item.getLong("forwardPid"));
            JSONObject forward = new JSONObject(item.getString("forwardList"));
            result.setForwardList(forward);
        }

        return result;
    }

    /**
     * id, name and topic are required; a topic equal to # is stored as null, so # means no topic.
     */
    public static Activity2 parseActivity(JSONObject json) throws JSONException {
        Activity2 result = new Activity2();
        result.id = json.getLong("id");
        result.name = json.getString("name");
        String topic = json.getString("topic");
        result.topic = "#".equals(topic) ? null : topic;
        result.cover = json.optString("cover");

        // A missing or zero start or end time leaves the date unset instead of creating a date at
        // epoch 0.
        long startTime = json.optLong("startTime", 0L);
        if (startTime > 0L) {
            result.startTime = new Date(startTime);
        }

        long endTime = json.optLong("endTime", 0L);
        if (endTime > 0L) {
            result.endTime = new Date(endTime);
        }

        return result;
    }

    /**
     * activity and path come as a set: when activity is present, path is required too.
     */
    public static Broadcast parsePopup(JSONObject item) throws JSONException {
        Broadcast result = new Broadcast();
        result.id = item.getLong("id");

        if (item.has("activity")) {
            result.aid = item.getLong("activity");
            result.path = item.getString("path");
        }

        result.poster = item.getString("poster");
        // optString with a null fallback returns null for a missing key, so absent cover, title,
        // summary and items stay null rather than empty strings.
        result.cover = item.optString("cover", null);
        result.title = item.optString("title", null);
        result.summary = item.optString("summary", null);
        result.items = item.optString("items", null);
        // ignorable and popup are required integers and throw JSONException when absent.
        result.ignorable = item.getInt("ignorable");
        result.popup = item.getInt("popup");

        return result;
    }
}
