/*
 * A JavaScript bridge for a page hosted in a WebView: methods marked @JavascriptInterface let the
 * page build backend URLs, send HTTP requests, register callback function names and ask the host
 * activity for UI work. Native events such as image selection, location, keyboard changes and
 * voice recordings flow back in two steps. Their payload is stored in callbackData under a new
 * integer key, and a "javascript:callback(key,...)" call is evaluated; the page then pulls each
 * payload once through getData, which removes it. The register methods and
 * requestLocationPermission set the callback name fields that the on-event methods read.
 * submitPreSelectedImages fills selectedImages for getSelectedImages, and UI requests are posted
 * with runOnUiThread because bridge calls arrive off the UI thread.
 */
package club.bradelix.dianjian.service;

import app.model.LocationInfo;
import app.model.PoiInfo;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.api.DataValueCallback;
import app.api.ForwardTask;
import app.api.JsCallTask;
import app.api.JsCallbackTask;
import app.api.BroadcastHideTask;
import app.api.ApiClient;
import app.api.LocationJson;
import app.api.NavigationHelper;
import app.api.ScriptValueCallback;
import app.api.ShowPairFailTask;
import app.api.WebEventHandler;

import app.callbacks.LibraryActionRunnable;
import app.callbacks.TaskRunnable2;
import app.callbacks.WebViewActionTask;

import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.PermissionHelper;

import club.bradelix.dianjian.activity.PhotoWallActivity;
import club.bradelix.dianjian.activity.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge exposed to the page's JavaScript.
 */
public class AndroidWebViewLibrary {
    public final WebViewActivity activity;
    public final WebView webView;
    /**
     * One-shot value: set by setInitialParams and cleared by the first getInitialParams call.
     */
    public String initialParams;
    /**
     * Keys start at 0 and go up by one for each stored payload.
     */
    public final AtomicInteger callbackIdCounter;
    /**
     * Maps Integer keys to String payloads. An entry stays until the page takes it through
     * getData, and all access goes through the synchronized putCallbackData and getData.
     */
    public final HashMap callbackData;
    public String imageSelectedCallback;
    /**
     * A single name serves both keyboard events; the first payload, "0" for hide or "1" for show,
     * tells them apart.
     */
    public String softKeyboardCallback;
    public String locationCallback;
    /**
     * Set by requestLocationPermission and read back through isSelectPoiWithLocation.
     */
    public boolean selectPoiWithLocation;
    public String voiceRecordedCallback;
    public SelectedImages selectedImages;

    public AndroidWebViewLibrary(final WebViewActivity activity, final WebView webView) {
        this.callbackIdCounter = new AtomicInteger(0);
        this.callbackData = new HashMap();
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Builds a javascript: URL that calls the named function with the given integer keys as
     * arguments. For example, ("cb", 3, 4) gives "javascript:cb(3,4)", and with no keys the result
     * is "javascript:cb()". A comma follows every key, and the last one is removed after the loop.
     */
    public static String buildJavascriptCall(
            final String functionName, final int... callbackKey) {
        final StringBuilder sb =
                new StringBuilder().append("javascript:").append(functionName).append("(");

        if (callbackKey.length > 0) {
            int next;

            for (int count = callbackKey.length, index = 0; index < count; index = next) {
                sb.append(callbackKey[index]);

                next = (index + 1);

                sb.append(",");
            }
            // drop the trailing comma
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.append(")").toString();
    }

    public final HttpRequest createRequest(final int plugin, final String method,
                                      final String activityId, final String jsCallback,
                                      final String errorCallback, final String finallyCallback) {
        final HttpRequest request = new HttpRequest(new StringBuilder("https://api.service.example")
                .append((plugin == 1) ? "/h5/" : "/activity/").append(activityId).append("/action").toString());

        if ("post".equalsIgnoreCase(method)) {
            request.method = "POST";

        } else {
            request.method = "GET";
        }
        if (!AppUtils.isEmpty(jsCallback)) {
            request.jsonCallback = new WebEventHandler(this, jsCallback);
        }
        if (!AppUtils.isEmpty(errorCallback)) {
            request.errorCallback = new WebEventHandler(this, errorCallback);
        }
        if (!AppUtils.isEmpty(finallyCallback)) {
            request.onFinally = new JsCallTask(this, finallyCallback, 1);
        }
        return request;
    }

    // Stores data for the page to fetch through getData and returns its key.
    public final synchronized int putCallbackData(final String callbackData) {
        // The key is taken before storing. Because the method is synchronized, the map update
        // cannot interleave with getData.
        final int n = this.callbackIdCounter.getAndIncrement();

        this.callbackData.put(Integer.valueOf(n), callbackData);

        return n;
    }

    /**
     * Hands the params to the page once; later calls return null until setInitialParams runs
     * again.
     */
    @JavascriptInterface
    public String getInitialParams() {
        final String s = this.initialParams;

        this.initialParams = null;

        return s;
    }

    /**
     * Uses the same /h5/ or /activity/ prefix rule as createRequest, ending in /page/. For
     * example, plugin 2, "42" and "index.html" give ".../activity/42/page/index.html".
     */
    @JavascriptInterface
    public String getPluginUrl(final int plugin, final String activityId, final String page) {
        return new StringBuilder("https://api.service.example").append((plugin == 1) ? "/h5/" : "/activity/")
                .append(activityId).append("/page/").append(page).toString();
    }

    @JavascriptInterface
    public void httpGet(final int plugin, final String activityId, final String jsCallback, final String errorCallback, final String finallyCallback) {
        createRequest(plugin, "GET", activityId, jsCallback, errorCallback, finallyCallback).start();
    }

    /**
     * The body gets a "params" field only when the page supplies non-empty params.
     */
    @JavascriptInterface
    public void httpPost(final int plugin, final String activityId, final String params, final String jsCallback, final String errorCallback, final String finallyCallback) {
        final HttpRequest request = createRequest(plugin, "POST", activityId, jsCallback, errorCallback, finallyCallback);

        if (!AppUtils.isEmpty(params)) {
            request.addParam("params", params);
        }
        request.start();
    }

    /**
     * Packs each image's paths, mvs values and rect string into
     * {"images":[...],"scaleMode":..,"scaleWhr":..}. Only the key of the stored JSON goes into the
     * script call, and the page reads the JSON itself through getData. A JSONException is rethrown
     * unchecked.
     */
    public void onImageSelected(final List<PhotoWallActivity.FlattenedCroppedImage> selectedImages, final int scaleMode, final float scaleWhr) {
        final JSONObject jsonObject = new JSONObject();
        final JSONArray jsonArray = new JSONArray();

        try {
            for (PhotoWallActivity.FlattenedCroppedImage image : selectedImages) {
                JSONObject imageJson = new JSONObject();
                imageJson.put("originPath", image.originPath);
                imageJson.put("croppedPath", image.croppedPath);
                imageJson.put("mvs", new JSONArray(image.mvs));
                imageJson.put("rectStr", image.rectStr);
                jsonArray.put(imageJson);
            }

            jsonObject.put("images", jsonArray);
            jsonObject.put("scaleMode", scaleMode);
            jsonObject.put("scaleWhr", scaleWhr);

        } catch (final JSONException cause) {
            throw new RuntimeException(cause);
        }

        final int callbackId = this.putCallbackData(jsonObject.toString());

        webView.evaluateJavascript(
                buildJavascriptCall(this.imageSelectedCallback, callbackId),
                new DataValueCallback(this, callbackId, 2));
    }

    /**
     * The location payload is built by LocationJson from both infos and delivered by key, like
     * other event data.
     */
    public void onLocation(final LocationInfo locationInfo, final PoiInfo poiInfo) {
        final int put = this.putCallbackData(LocationJson.buildLocationJson(locationInfo, poiInfo));

        webView.evaluateJavascript(
                buildJavascriptCall(this.locationCallback, put),
                new DataValueCallback(this, put, 1));
    }

    /**
     * Does nothing when no keyboard callback is registered; otherwise it sends one key whose
     * payload is "0".
     */
    public void onSoftKeyboardHide() {
        if (this.softKeyboardCallback != null) {
            final int putData = this.putCallbackData("0");

            webView.evaluateJavascript(
                    buildJavascriptCall(this.softKeyboardCallback, putData),
                    new DataValueCallback(this, putData, 0));

        }
    }

    /**
     * Stores two payloads, "1" then the height as text, and passes both keys in that order. For
     * example, keys 5 and 6 give "javascript:cb(5,6)".
     */
    public void onSoftKeyboardShow(final Integer height) {
        if (this.softKeyboardCallback != null) {
            final int putData1 = this.putCallbackData("1");
            final int putData2 = this.putCallbackData(height.toString());

            webView.evaluateJavascript(
                    buildJavascriptCall(this.softKeyboardCallback, putData1, putData2),
                    new ScriptValueCallback(this, putData1, putData2, 1));
        }
    }

    /**
     * Sends two keys: the first holds the file path, and the second holds the duration as text.
     */
    public void onVoiceRecorded(final File file, final Float duration) {
        final int putData1 = this.putCallbackData(file.getPath());
        final int putData2 = this.putCallbackData(duration.toString());

        webView.evaluateJavascript(
                buildJavascriptCall(this.voiceRecordedCallback, putData1, putData2),
                new ScriptValueCallback(this, putData1, putData2, 0));
    }

    /**
     * Long.parseLong throws NumberFormatException for non-numeric ids. Ids above 1000000 go
     * through ApiClient.markBroadcastsRead with the task, while smaller ones run the task right
     * away on the calling thread; for example, "1000001" takes the API path and "1000000" does
     * not.
     */
    @JavascriptInterface
    public void readBroadcast(final String id) {
        final long broadcastId = Long.parseLong(id);
        final BroadcastHideTask task = new BroadcastHideTask(broadcastId);

        if (broadcastId > 1000000L) {
            ApiClient.markBroadcastsRead(task, id);

        } else {
            task.run();
        }
    }

    /**
     * Stores the POI flag and callback name before requesting coarse and fine location under
     * request code 7, so onLocation can later find locationCallback.
     */
    @JavascriptInterface
    public void requestLocationPermission(final boolean selectPoi, final String callback) {
        this.selectPoiWithLocation = selectPoi;
        this.locationCallback = callback;
        PermissionHelper.requestPermissions2(this.activity, 7, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Clears the previous selection and the activity's file chooser callback first. Null or empty
     * data, or an empty "images" array, therefore leaves selectedImages null. The top-level keys
     * images, pointTo, scaleMode and scaleWhr are required, as are mvs, originPath, croppedPath
     * and rectStr in each entry; a missing key raises JSONException, which is rethrown unchecked.
     */
    @JavascriptInterface
    public void submitPreSelectedImages(final String data) {
        this.selectedImages = null;

        activity.clearFileChooserCallback();

        if (!AppUtils.isEmpty(data)) {
            try {
                final JSONObject jsonObject = new JSONObject(data);
                final JSONArray jsonArray = jsonObject.getJSONArray("images");
                final int pointedTo = jsonObject.getInt("pointTo");
                final int scaleMode = jsonObject.getInt("scaleMode");
                final float scaleWhr = (float) jsonObject.getDouble("scaleWhr");

                if (jsonArray.length() > 0) {
                    final ArrayList<PhotoWallActivity.FlattenedCroppedImage> scaledImages = new ArrayList<PhotoWallActivity.FlattenedCroppedImage>(jsonArray.length());

                    int i;

                    int nextIndex;

                    for (i = 0; i < jsonArray.length(); i = nextIndex) {
                        final JSONObject innerJson = jsonArray.getJSONObject(i);

                        final JSONArray innerJsonArray = innerJson.getJSONArray("mvs");
                        final float[] mvs = new float[innerJsonArray.length()];

                        int j = 0;

                        int nextMvIndex;

                        // Narrows each mvs value from double to float in the same order.
                        for (j = 0; j < innerJsonArray.length(); j = nextMvIndex) {
                            final double mv = innerJsonArray.getDouble(j);

                            mvs[j] = (float) mv;

                            nextMvIndex = (j + 1);
                        }

                        final String originPath = innerJson.getString("originPath");
                        final String croppedPath = innerJson.getString("croppedPath");
                        final String rectStr = innerJson.getString("rectStr");

                        scaledImages.add(new PhotoWallActivity.FlattenedCroppedImage(originPath, croppedPath, mvs, rectStr));

                        nextIndex = (i + 1);
                    }

                    // The selection is published only after every entry parsed, so a failure
                    // partway leaves it null.
                    final SelectedImages selectedImages = new SelectedImages(scaledImages, pointedTo, scaleMode, scaleWhr);

                    this.selectedImages = selectedImages;
                }

            } catch (final JSONException cause) {
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * Fixed CDN base that ends in a slash, so the page can append relative paths.
     */
    @JavascriptInterface
    public String getCdn() {
        final StringBuilder sb = new StringBuilder();

        sb.append("https://ugc.cdn.service.example/");

        return sb.toString();
    }

    /**
     * Removes as it returns, so each payload can be read once; a repeated or unknown key returns
     * null. The int is boxed to an Integer to match the keys stored by putCallbackData.
     */
    @JavascriptInterface
    public synchronized String getData(final int key) {
        return (String) this.callbackData.remove(key);
    }

    @JavascriptInterface
    public float getDensity() {
        return ImageUtils.getScreenDensity(activity);
    }

    @JavascriptInterface
    public int getHtmlHeight() {
        // The WebView's own height, which can differ from getScreenHeight when the view does not
        // fill the screen.
        return webView.getHeight();
    }

    @JavascriptInterface
    public int getScreenHeight() {
        return ImageUtils.getScreenHeight(activity);
    }

    @JavascriptInterface
    public int getScreenWidth() {
        return ImageUtils.getScreenWidth(activity);
    }

    public SelectedImages getSelectedImages() {
        return this.selectedImages;
    }

    /**
     * Returns a data URI for an embedded PNG that the page can use directly as an image source.
     */
    @JavascriptInterface
    public String getTitleBarLeftArrowBlackBase64() {
        final StringBuilder sb = new StringBuilder().append("data:image/png;");

        sb.append("base64,");
        sb.append("iVBORw0KGgoAAAANSUhEUgAAACEAAAA2CAYAAABJN/BMAAAABGdBTUEAALGPC/xhBQAABV1JREFUWAm9mFtMnEUUx7sXQJStadRYAW0bDTTxUgy3JUAKFtq0go0Pq6ZGjT6AxsSH6oPxiZgYfTGNMT6YYqzRxFZTTCr10ovQgJjCkphGEwUFxMLWNt6C4goL+Du4s/k633zLXr7tJLMzc8685/znP2cuO+vWXcFUWVl5S1dXl1d3aRPoHdxqV1dXV2Ar3Nvbe0gH4nPLSTI7tbW1waWlpZP0uY68bXx8fEtHR8ex/v7+Ffku5yBqamruAcAn+FovDuNp29jY2ObOzs5VIB4lzUUJgLbl5eUPV1ZWrtLtezyeC8hrR0dHp3MWE8TAAzDQYwIAoJ/y8vIaBYCAywkTVVVVT+D8IPZtg4SBMXLLyMjIzwJAkq3T/+LMf1mGzwCg28H2ufz8/EYrAPHkKggYeAGbr5FNDJ8tLCxsGhoauiiOrck1EMTAKzDwktW4pd4XCARaBgcHf7fIElUT4oQylQqOPQB4nfJph/69AAixJ0Qd9EbanPra5KFQyDcxMfEWisdsSgQE4BHAPcIqWDTplSzj6SAA8yYnJw9jyAgAeXdbW9u+tQAIkIymo66urnBxcfEoo9wtRvQEAwfC4fB+Xe7UTpuJ+vr6AAA+dQKAoxfTASDA0mKioaFhQzQa/QwANQ6jeg76X3XQOYpTBsFJeGMsFjuBpbsM1pa9Xu+TbEKyS6adUgLBEryZ0Z8il+kemP8YskeZgvd1XartNUGwCm7F2GnyJoPRf2EgBAMfG3Qpi5IGJgzcjqUBsgnA3wC4N1sAgtQRBDFQCf1n6HOTdNTSHz6frxUAwlDWyXizYgoaAHCCvMHg4SIMyFEcNugyEtlAcBK2Yuk4uUi3SBCeJzcThN/qumzal00HAPYyegmyqw1Gf/T7/Y0A+N6gy0qUYIIp2McoZZnl6xaRy8ibmYLzus6N9ioTrIIOjL0LC37dKADCxMB2dsKIrnOr7YWB/dyI38TgZVMTdzDAKtgxPDz8q1sOTXa8jDRgUlxJmW92dvZMSUnJnzjdRdZ30E1MUWtpaWnPzMzMP7kClnBKXDyOw4PkRLAqpxKYAiZXcZGIAyL/bZw+RF5QzlUJgNXtOxgMblYyN8sEE8oof912yT8n2ra9AkZkiba4vVfYQAgY2bYpesnXSltLl1iyO2Hua02ecTMxHVYLzP0go25Gdskqj9dvYEn3wVidQZeRyMiEsgQjWwFzkpgoVTJLKUf5XhjJ+iQ1MqEcwch3/HeUqflBySzlNTBynPPmPosso2pSJpRFlu9GHMr98k4lUyVMxahndb1LyoRyBOUX+DO7nfZZJVMlU+Unvxc/f5Q4rdK2MTl9PT09HS0vLz+8sLAQpM8WrZ8HIO3FxcV/RSKRrzTdms2UQYilqamphYqKiiPz8/Ny7S83WN/JEeDhKOg36BxFKcWE/nVTU5N/bm7uEPKHdZ20iZMDTOGzlCsmvS7LCIQYgX4PK+MNqk/pRuPt7vb29k7eLJcd9AlxxiCUBfaSl6k/r9rWEiZSehpIKyasDlSdQDxNQMoDSIuSWco7qN9NQH9EPMlSNqasQYhVgHwJkF+o7iHr7JaxouoBclQCW/rrSf9A16fVZmrksvyO7B2GD+XhbLfp3cpVEOKYTasdEB+Qba+4qM8VFBS06i94roMQIDDSTHGMbPoDlfvHVAHBwdfHtOwg/yZta4KhMs6hAZ6cblPynDChjLOPyOqQq8BGJVMlAHP/wC7OuAZ+AwC5CkxJ25qQf8FmJtdF23Ky9nOtDvUlLNNTGNwqRmGhp6io6EEeWFf3jpxOh3UUBOv1tD8nR8j3EzdJH1it37pa5+FlPYefben+B4UDAIOKaPR2AAAAAElFTkSuQmCC");

        return sb.toString();
    }

    /**
     * Same data URI form as the black arrow, with a different embedded PNG.
     */
    @JavascriptInterface
    public String getTitleBarLeftArrowWhiteBase64() {
        final StringBuilder sb = new StringBuilder().append("data:image/png;");

        sb.append("base64,");
        sb.append("iVBORw0KGgoAAAANSUhEUgAAACEAAAA2CAYAAABJN/BMAAAABGdBTUEAALGPC/xhBQAAAuNJREFUWAnFmE+ITmEUxmcYoWamJvInzVAUxWKkRNkg2Rg2Uuwok5XEQlmxGqtZyWY2iFKyENmRrEgWIyVRlCIihPz3+R25vede57029/m+U0/33HPf7/yeO/N9733v29XVxmi1WkNoShuRZRTwYfQKnemIEaBr0FtUxGmS9v1FgG1AHwq6O54i1xsBsgV9dmCfvuBkqPxPa/gMwA70zVNd/pR8ScPIcjsAe9BPB/XpQ04Gy59o+AzAfvTLU10+ST6nYWS5HYAjDlhNb1EYKH+i4TMAx6tUd36dvLdhZGpH8250wgGr6WUKM9InGs5oPhXZ7z0X57kwrWFsamfN0YUcnfoE0k1GNJ+JrqJcjCe7ggxqH7qRo1M/JsCmlgAG0O0aA4fSaEEGeC6yySYKmx33CrCpJYBBZNNtFN8p7kyjBRmAxcgeOFF8oTgiwKaWAJaj5xGd2ke0MY0WZABWodcoClslrRVgU0sA69D7iE7tJRpOowUZgE3oE4riGcWlAmxqCWAbsi9bFI8pLkqjBRmAXch+blHcpzhfgE0tAYyi3HLsDtdmpdGCDMBBlIubXOgXYEst7VHbV6p06oS7PYByi1P9v6O4cUzsRj9QFPovpjOyHQdfIxfU9D9RZ2QzwM5NVs6ITdvvMn8Re73XTtvOyEpgBoxC/wBzRpbhwJ4XUegf5c7IQhw8ilxQs+fM1mKs9AhoHrqHotAv74q7g24rbXupjcKeO6PFWOkRUC+6Frn4W9Mu+Yu7AzYdXaoxcrQYKz1ioAedrTEyzrVuqQlrbhB0ssbIBNd0L8T+DgGN1RjRbg1UjByuMaLdJKkY2YeR3BJRu11UMVK3WLY5RrtxVpgBNIJyu7iTXNNuIToj64FF+9mU/7zdazdTnZHVAN8YNQh7y9duKzsjK4DZRnoUVtdusDsjtr/xJHBxjlp7JjMzA2wBeuCMXCTvKYy27Qh0NrqLriDdBuv/7gh4P/pni/k3Z8WdPtd76KEAAAAASUVORK5CYII=");

        return sb.toString();
    }

    public boolean isSelectPoiWithLocation() {
        return this.selectPoiWithLocation;
    }

    @JavascriptInterface
    public void log(final String message) {

    }

    /**
     * Posted to the UI thread because bridge calls arrive on a background thread.
     */
    @JavascriptInterface
    public void onTitleBarLeftPartClick() {
        activity.runOnUiThread(new LibraryActionRunnable(this, 1));
    }

    @JavascriptInterface
    public void openTopicDetailActivity(final String topicId) {
        NavigationHelper.openTopic(topicId);
    }

    /**
     * Each register call replaces the earlier name, so only the latest callback is invoked.
     */
    @JavascriptInterface
    public void registerOnImageSelectedCallback(final String callback) {
        this.imageSelectedCallback = callback;
    }

    @JavascriptInterface
    public void registerOnSoftKeyboardShowCallback(final String callback) {
        this.softKeyboardCallback = callback;
    }

    @JavascriptInterface
    public void registerOnVoiceRecordedCallback(final String callback) {
        this.voiceRecordedCallback = callback;
    }

    @JavascriptInterface
    public void releaseFileInput() {
        activity.clearFileChooserCallback();
    }

    /**
     * requireNonNull fails fast before posting; removeLoading and showLoading pass the action
     * codes 2 and 1 to the same task type.
     */
    @JavascriptInterface
    public void removeLoading() {
        final WebViewActivity activity = this.activity;

        Objects.requireNonNull(activity);

        activity.runOnUiThread(new WebViewActionTask(activity, 2));
    }

    /**
     * Called from native code before the page asks; getInitialParams consumes it.
     */
    public void setInitialParams(final String initialParams) {
        this.initialParams = initialParams;
    }

    /**
     * Shows the menu on the UI thread with the page's content and callback name.
     */
    @JavascriptInterface
    public void showBottomMenu(final String content, final String callback) {
        activity.runOnUiThread(new JsCallbackTask(this, content, callback, 0));
    }

    @JavascriptInterface
    public void showError(final String errorInfo) {
        activity.runOnUiThread(new JsCallTask(this, errorInfo, 0));
    }

    @JavascriptInterface
    public void showLoading() {
        final WebViewActivity activity = this.activity;

        Objects.requireNonNull(activity);

        activity.runOnUiThread(new WebViewActionTask(activity, 1));
    }

    @JavascriptInterface
    public void showTip(final String title, final String tip, final String okay, final String cancel) {
        // Passes all four dialog strings unchanged to a task posted on the UI thread.
        activity.runOnUiThread(new TaskRunnable2(this, title, tip, okay, cancel, 3));
    }

    @JavascriptInterface
    public void showToast(final String text, final int duration) {
        activity.runOnUiThread(new ShowPairFailTask(this, text, duration));
    }

    /**
     * The upload runs through HttpRequest.runAsync and does not block the bridge thread.
     */
    @JavascriptInterface
    public void uploadFile(final int plugin, final int uploadType, final String filePath, final String activityId, final String callback) {
        HttpRequest.runAsync(new ForwardTask(this, plugin, uploadType, activityId, filePath, callback));
    }

    /**
     * Holds the selection parsed by submitPreSelectedImages. The fields are final, but the list is
     * stored as passed, not copied.
     */
    public static final class SelectedImages {
        public final ArrayList<PhotoWallActivity.FlattenedCroppedImage> images;
        public final int pointTo;
        public final int scaleMode;
        public final float scaleWhr;

        public SelectedImages(final ArrayList<PhotoWallActivity.FlattenedCroppedImage> images, final int pointTo,
                              final int scaleMode, final float scaleWhr) {
            this.images = images;
            this.pointTo = pointTo;
            this.scaleMode = scaleMode;
            this.scaleWhr = scaleWhr;
        }
    }
}
