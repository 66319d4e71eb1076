/*
 * Shows a page from the API host in a WebView, with a path built from the intent's type, module
 * and path extras, and exposes an AndroidWebViewLibrary bridge to scripts as AWL.
 * shouldInterceptRequest re-fetches API-host and UGC-host requests through HttpRequest, answers
 * favicon and cross-site requests itself, and serves the error template on failure. Image or audio
 * file-chooser requests first ask for a permission, and onResult then opens the photo wall or the
 * voice panel. Picked images and locations return as local broadcasts, which the receiver hands to
 * the bridge and, for images, also to the pending chooser callback.
 */
package club.bradelix.dianjian.activity;

import app.model.LocationInfo;
import app.model.PoiInfo;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.VoiceRecorder;
import club.bradelix.dianjian.service.AndroidWebViewLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ActionConsumer;
import app.callbacks.BooleanResetTask;
import app.callbacks.LibraryActionRunnable;
import app.callbacks.OpenStatusCallback;
import app.callbacks.SwitchCallback;
import app.callbacks.TouchConsumeListener;
import app.callbacks.ToastMessageTask;
import app.callbacks.ViewUpdateTask;
import app.callbacks.WebViewActionTask;

import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.PermissionHelper;

import app.api.LocationHelper;

import app.ui.SwipeTouchHandler;

import inputcontent.CallbackDispatcher;

import app.util.IdGenerator;


import app.listener.BaseClickListener;

public class WebViewActivity extends BaseActivity {

    public WebView webView;
    /**
     * Taken from the intent extras type, module and path; each goes both into the URL loaded in
     * onCreate and into the initial JSON given to the bridge.
     */
    public String pageType;
    public String pageModule;
    public String pagePath;

    // android implements for js calls
    public AndroidWebViewLibrary webViewLibrary;
    // current activity unique broadcast ID
    public final int broadcastId;
    // broadcast manager for communication with dedicate activity
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Registered through localBroadcastManager in onCreate and unregistered in onDestroy.
     */
    public WebViewBroadcastReceiver broadcastReceiver;

    public WebViewActivity() {
        // Each instance increments the shared counter and keeps the new value, so two open
        // instances register different image-selection actions; the same id is passed to the photo
        // wall in onResult.
        broadcastId = IdGenerator.counter.addAndGet(1);
    }

    // indicate it is waiting for current location info
    public volatile boolean waitingForLocation = false;
    // recent saved location info
    public LocationInfo currentLocation;

    // use to process files selected message
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Answers a pending chooser with an empty array, so the page sees no files picked, then clears
     * the field so the callback is answered at most once; with nothing pending it does nothing.
     */
    public final void clearFileChooserCallback() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[0]);
            filePathCallback = null;
        }
    }

    // fills the error template from the assets with the given message
    public static String loadErrorPage(WebViewActivity activity, String error) {
        // Reads error.tpl from the assets on every call, then replaces each #{error} with the
        // message; since replaceAll treats the replacement specially, a '$' or '\' in the message
        // is interpreted rather than copied.
        String template;
        try {
            template = new String(AppUtils.readAllBytes(DYApplication.appContext.getAssets().open("error.tpl")));
        } catch (IOException e) {
            // A failed asset read becomes an unchecked exception, so callers get no fallback page.
            throw new RuntimeException(e);
        }
        return template.replaceAll("#\\{error\\}", error);
    }

    public static final int NO_FLAGS = 0;

    /**
     * The page's showError: replaces the page with the error template carrying the message.
     */
    public final void showError(String error) {
        // A null base URL makes WebView use about:blank as the page's origin.
        webView.loadDataWithBaseURL(null, loadErrorPage(this, error), "text/html", "utf-8", null);
    }

    public final class WebViewClickListener extends BaseClickListener {
        @Override
        public void onViewClick(View v) {
            // Only the voice panel's send view is handled; clicks on other views using this
            // listener do nothing.
            if (v.getId() == R.id.post_voice_send) {
                if (recordingBusy) {
                    // do not allow to perform other task when recording busy
                    return;
                }
                // The flag is true whenever the panel's bottom margin is not 0; for example, a
                // margin of 0 passes false to ViewUpdateTask code 2.
                boolean needToShow = voiceLayoutParams.bottomMargin != 0;
                runOnUiThread(new ViewUpdateTask(2, WebViewActivity.this, needToShow));
            }
        }
    }

    /**
     * Created once in onCreate and attached to the send view when the voice panel is first set up
     * in onResult.
     */
    public WebViewClickListener clickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        ImageUtils.makeStatusBarTransparent(this);

        webView = findViewById(R.id.webview);
        pageType = getIntent().getStringExtra("type");
        pageModule = getIntent().getStringExtra("module");
        pagePath = getIntent().getStringExtra("path");

        clickListener = new WebViewClickListener();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The image-selection action ends with this instance's broadcastId, but the location
        // action is shared by every instance, so each open WebViewActivity receives location
        // results and relies on waitingForLocation to ignore ones it did not ask for.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_select_images_" + broadcastId);
        intentFilter.addAction("club.bradelix.dianjian.broadcast_local_location_result");

        broadcastReceiver = new WebViewBroadcastReceiver();
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        webView.setWebViewClient(new WebViewClient() {

            public static final int DEFAULT_FLAG = 0;

            @Override
            public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // After every history change, swipeHelper.swiping is set to whether the WebView
                // can go back; swipeHelper may be null, and then the update is skipped.
                boolean canGoBack = webView.canGoBack();
                SwipeTouchHandler handler = swipeHelper;
                if (handler != null) {
                    handler.swiping = canGoBack;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces the page with the bundled error.html, passing the message in its error
                // query parameter; this is a different asset from the error.tpl used by
                // loadErrorPage.
                webView.loadUrl("file:///android_asset/error.html?error=发生了点意外~");
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only main-frame HTTP errors replace the page; failed subresources are left for
                // the page to handle.
                if (request.isForMainFrame()) {
                    webView.loadUrl("file:///android_asset/error.html?error=发生了点意外~");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                String path = request.getUrl().getPath();
                // For any host, a path ending in /favicon.ico gets an empty 200 response without a
                // network request.
                if (!AppUtils.isEmpty(path) && path.endsWith("/favicon.ico")) {
                    return new WebResourceResponse(null, null, 200, "ok", null, null);
                } else {
                    String host = request.getUrl().getHost();
                    // Requests with an empty host fall back to default loading.
                    if (AppUtils.isEmpty(host)) {
                        // ignore it
                        return super.shouldInterceptRequest(view, request);
                    } else {
                        String[] parts = host.split("\\.");
                        // The last two host labels form mainSite; for example,
                        // api.app.service.example gives service.example, and
                        // ".app.service.example" ends with ".service.example", so the host counts
                        // as the app's own.
                        String mainSite = parts[parts.length - 2] + "." + parts[parts.length - 1];

                        // only for the app's own host sites
                        if (".app.service.example".endsWith("." + mainSite)) {

                            // shouldInterceptRequest runs off the UI thread. The code reads status
                            // and res right after execute(), so it depends on execute() finishing
                            // the request and running its callbacks before returning.
                            if (host.equals("api.app.service.example")) {
                                // response API request
                                boolean[] status = new boolean[]{true};
                                // Single-element arrays let the callback objects write back a
                                // success flag and a message that this method reads afterwards;
                                // status starts true, and only those callbacks receive it.
                                String[] errorMessage = new String[]{"发生了点意外~"};

                                HttpRequest httpRequest = new HttpRequest(request.getUrl().toString());

                                // Any method other than GET, for example PUT or HEAD, is re-sent
                                // as POST.
                                if (request.getMethod().equalsIgnoreCase("GET")) {
                                    httpRequest.method = "GET";
                                } else {
                                    httpRequest.method = "POST";
                                }

                                final String[] res = new String[1];

                                // The string callback is given res, and the code below expects
                                // res[0] to hold the response text once execute() returns.
                                httpRequest.stringCallback = new CallbackDispatcher(17, res);
                                httpRequest.onNetworkError = new ToastMessageTask(status, errorMessage, 0);
                                httpRequest.onVersionError = new ToastMessageTask(status, errorMessage, 1);
                                httpRequest.exceptionCallback = new SwitchCallback(status, errorMessage, 8);

                                httpRequest.execute();
                                // On success the fetched text, after macro substitution, becomes
                                // the page's response.
                                if (status[0]) {
                                    // the body below is always sent as UTF-8 bytes
                                    String mediaType = null, encoding = "utf-8";

                                    if (httpRequest.responseHeaders.containsKey("Content-Type")) {

                                        // Only the first Content-Type value is used, e.g.
                                        // "text/html;charset=utf-8" gives media type "text/html".
                                        // Without the header, the media type stays null.
                                        String[] temp = httpRequest.responseHeaders.get("Content-Type").get(0).split(";");

                                        mediaType = temp[0];
                                    }

                                    DisplayMetrics outMetrics = new DisplayMetrics();
                                    Display display = WebViewActivity.this.getWindowManager().getDefaultDisplay();
                                    // The scale macro is ImageUtils.getScreenDensity divided by
                                    // DisplayMetrics.density; for example, 3.0 over 2.0 gives
                                    // "1.5".
                                    display.getMetrics(outMetrics);

                                    // deal with simple macro transform
                                    String texts = res[0];
                                    Map<String, String> macros = Collections.singletonMap("scale", String.valueOf(ImageUtils.getScreenDensity(WebViewActivity.this) / outMetrics.density));

                                    // replace, replaceall methods all using regex
                                    // in here, use text based find and replace of the first macro
                                    int posStart = texts.indexOf("#{");
                                    // Only the first "#{" is handled, and any later macros stay in
                                    // the text as written; for example, "a#{scale}b" with scale
                                    // "1.5" becomes "a1.5b".
                                    if (posStart >= 0) {
                                        StringBuilder buffer = new StringBuilder();
                                        buffer.append(texts, 0, posStart);

                                        int posEnd = texts.indexOf('}', posStart + 2);
                                        // Setting posEnd to posStart - 1 makes the final append
                                        // start at posStart, so the prefix plus the untouched rest
                                        // rebuild the input; for example, "x#{y" stays "x#{y".
                                        if (posEnd < 0) {
                                            // no closing brace, keep the text as it is
                                            posEnd = posStart - 1;
                                        } else {
                                            String name = texts.substring(posStart + 2, posEnd);
                                            String value = macros.get(name);

                                            if (value == null) {
                                                // The map holds only scale, so any other name, such
                                                // as #{width}, throws a RuntimeException out of
                                                // shouldInterceptRequest.
                                                throw new RuntimeException("params [" + name + "] not been provided");
                                            }

                                            buffer.append(value);
                                        }

                                        // Copies everything after the closing brace; in
                                        // "a#{scale}b" that is "b".
                                        texts = buffer.append(texts, posEnd + 1, texts.length()).toString();
                                    }

                                    res[0] = texts;

                                    return new WebResourceResponse(mediaType, encoding, new ByteArrayInputStream(res[0].getBytes(StandardCharsets.UTF_8)));
                                } else {
                                    // A failed subresource gets an empty 502, so the page's own
                                    // request sees an error. A failed main frame gets the error
                                    // template with errorMessage[0], which starts as the generic
                                    // message and is also handed to the failure callbacks.
                                    if (!request.isForMainFrame()) {
                                        return new WebResourceResponse(null, null, 502, "Bad Gateway", null, null);
                                    }
                                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(loadErrorPage(WebViewActivity.this, errorMessage[0]).getBytes(StandardCharsets.UTF_8)));
                                }
                            } else if (host.equals("ugc.cdn.app.service.example")) {
                                // response UGC file request

                                boolean[] status = new boolean[]{true};

                                HttpRequest httpRequest = new HttpRequest(request.getUrl().toString());
                                // headers may be null after construction, so a map is made before
                                // Referer is put in.
                                if (httpRequest.headers == null) {
                                    httpRequest.headers = new HashMap<>();
                                }
                                httpRequest.headers.put("Referer", "https://ugc.cdn.app.service.example");

                                if (request.getMethod().equalsIgnoreCase("GET")) {
                                    httpRequest.method = "GET";
                                } else {
                                    httpRequest.method = "POST";
                                }

                                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                                // The stream callback gets buffer; its bytes become the response
                                // body once execute() returns.
                                httpRequest.streamCallback = new CallbackDispatcher(18, buffer);
                                httpRequest.responseType = 2;
                                httpRequest.onNetworkError = new BooleanResetTask(status, 0);
                                httpRequest.onVersionError = new BooleanResetTask(status, 1);
                                httpRequest.exceptionCallback = new OpenStatusCallback(status);

                                httpRequest.execute();

                                if (status[0]) {
                                    String mediaType = null, encoding = null;

                                    if (httpRequest.responseHeaders.containsKey("Content-Type")) {

                                        String[] temp = httpRequest.responseHeaders.get("Content-Type").get(0).split(";");

                                        mediaType = temp[0];
                                        // A Content-Type with no ';', such as "image/png", leaves
                                        // encoding null.
                                        encoding = temp.length > 1 ? temp[1] : null;
                                    }
                                    // UGC file response
                                    return new WebResourceResponse(mediaType, encoding, new ByteArrayInputStream(buffer.toByteArray()));
                                } else {
                                    // A failed UGC fetch gets an empty 200 response, not an error
                                    // status.
                                    return new WebResourceResponse(null, null, 200, "ok", null, null);
                                }
                            }
                            // Other hosts within the app's domain load normally.
                            return super.shouldInterceptRequest(view, request);
                        } else {
                            // cross site request

                            if (request.isForMainFrame()) {
                                // response error page
                                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(loadErrorPage(WebViewActivity.this, "页面走丢了~").getBytes(StandardCharsets.UTF_8)));
                            } else {
                                // Cross-site subresources get an empty 200, so no content from
                                // those hosts reaches the page.
                                return new WebResourceResponse(null, null, 200, "ok", null, null);
                            }
                        }
                    }
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A new chooser request first answers any still-pending one with no files, so at
                // most one callback is held.
                clearFileChooserCallback();

                WebViewActivity.this.filePathCallback = filePathCallback;
                String[] types = fileChooserParams.getAcceptTypes();
                if (types != null) {

                    String acceptType = types[0];

                    if ("image/*".equals(acceptType)) {
                        PermissionHelper.requestPermissions2(WebViewActivity.this, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
                        return true;
                    } else if ("audio/*".equals(acceptType)) {
                        PermissionHelper.requestPermissions2(WebViewActivity.this, 3, Manifest.permission.RECORD_AUDIO);
                        return true;
                    }
                }

                // For any other type, or when there are no accept types, the callback is dropped
                // and false is returned, telling WebView the chooser was not handled here.
                WebViewActivity.this.filePathCallback = null;
                return false;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setMinimumFontSize(1);
        // Cached resources are used even when expired, and the network only when nothing is
        // cached; onDestroy clears that cache.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        webViewLibrary = new AndroidWebViewLibrary(this, webView);

        // Page scripts see the bridge under the name AWL.
        webView.addJavascriptInterface(webViewLibrary, "AWL");

        // JSONObject.put with a null value removes the key, so a missing extra is simply absent
        // from the JSON handed to the bridge before the first load.
        JSONObject jsVars = new JSONObject();

        try {
            jsVars.put("type", pageType);
            jsVars.put("module", pageModule);
            jsVars.put("path", pagePath);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        webViewLibrary.setInitialParams(jsVars.toString());

        // A missing extra reads as "null" in the path; for example, type a, module null and path p
        // give /a/null/page/p. The URL is on the API host, so its main-frame load goes through the
        // interception above.
        webView.loadUrl("https://api.app.service.example/" + pageType + "/" + pageModule + "/page/" + pagePath);
    }

    @Override
    public void onDestroy() {

        // WebView.destroy should be called only after the view is detached from the view system,
        // hence clearing the cache and removing it from its parent first.
        webView.clearCache(true);

        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }

        webView.destroy();

        super.onDestroy();

        // Any pending chooser is answered with no files, so the page is not left waiting on it.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        clearFileChooserCallback();
    }

    @Override
    public void onPause() {
        webView.onPause();
        // pauseTimers is process-wide and pauses JavaScript timers in every WebView; onResume
        // resumes them.
        webView.pauseTimers();

        super.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        webView.resumeTimers();

        super.onResume();

        // Each resume adds a KeyboardLayoutListener to the decor view's tree observer and keeps
        // the latest one in layoutListener; both of its callbacks act on webViewLibrary.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new KeyboardLayoutListener(new ActionConsumer(17, webViewLibrary), new LibraryActionRunnable(webViewLibrary, 0)));
    }

    /**
     * Handles both registered actions; the image branch answers the filePathCallback set earlier
     * by onShowFileChooser.
     */
    public final class WebViewBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (("club.bradelix.dianjian.broadcast_local_select_images_" + broadcastId).equals(action)) {

                // If the list extra is missing, the method returns early and leaves the chooser
                // pending.
                List<PhotoWallActivity.FlattenedCroppedImage> result = (List<PhotoWallActivity.FlattenedCroppedImage>) intent.getSerializableExtra("croppedImages");
                if (result == null) {
                    return;
                }

                // scaleMode defaults to 0 and scaleWhr to 1.0 when absent; the bridge gets the
                // list before the chooser callback does.
                int mode = intent.getIntExtra("scaleMode", 0);
                float whRatio = intent.getFloatExtra("scaleWhr", 1.0f);
                webViewLibrary.onImageSelected(result, mode, whRatio);

                // Each cropped path becomes a file Uri in list order; for example, two images give
                // a two-element array.
                List<Uri> uris = new ArrayList<>(result.size());
                for (int i = 0; i < result.size(); i++) {
                    PhotoWallActivity.FlattenedCroppedImage image = result.get(i);
                    uris.add(Uri.fromFile(new File(image.croppedPath)));
                }

                // Answering and then clearing the callback keeps clearFileChooserCallback from
                // answering it a second time.
                filePathCallback.onReceiveValue((Uri[]) uris.toArray(new Uri[uris.size()]));
                filePathCallback = null;

            } else if ("club.bradelix.dianjian.broadcast_local_location_result".equals(action)) {

                // The flag is cleared before anything else, so later location broadcasts are
                // ignored until a new grant under code 7 sets it again.
                if (waitingForLocation) {
                    waitingForLocation = false;
                    currentLocation = (LocationInfo) intent.getSerializableExtra("location");

                    if (currentLocation == null) {
                        // no location info, do nothing
                        return;
                    }

                    // With POI selection on, the user picks a place under request code 13, and
                    // onActivityResult sends location and place together; otherwise the location
                    // goes to the bridge with a null POI.
                    if (webViewLibrary.isSelectPoiWithLocation()) {
                        Intent startIntent = new Intent(WebViewActivity.this, SelectLocationActivity.class);
                        startIntent.putExtra("location", currentLocation);

                        startActivityForResult(startIntent, 13);
                    } else {
                        webViewLibrary.onLocation(currentLocation, null);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // currentLocation still holds the value saved by the receiver and is paired with the
        // chosen POI; a cancelled pick, another request code or a null poi sends nothing.
        if (resultCode == RESULT_OK && requestCode == 13) {
            PoiInfo poi = (PoiInfo) intent.getSerializableExtra("poi");

            if (poi == null) {
                return;
            }

            webViewLibrary.onLocation(currentLocation, poi);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResult(int requestCode, boolean ok) {
        switch (requestCode) {
            case 1: {
                // A refusal answers the pending chooser with no files.
                if (!ok) {
                    clearFileChooserCallback();
                    return;
                }

                // Opens the photo wall with action 1, a limit of 9, and this instance's
                // broadcastId, the same id that ends the image action registered in onCreate.
                Intent intent = new Intent(WebViewActivity.this, PhotoWallActivity.class);

                intent.putExtra("action", 1);
                intent.putExtra("broadcastId", broadcastId);
                intent.putExtra("selectLimited", 9);

                AndroidWebViewLibrary.SelectedImages selected = webViewLibrary.getSelectedImages();

                // If the bridge holds an earlier selection, its images, pointTo, scale mode and
                // ratio are passed along too.
                if (selected != null) {
                    intent.putExtra("preSelected", selected.images);
                    intent.putExtra("preSelectedPointTo", selected.pointTo);
                    intent.putExtra("scaleMode", selected.scaleMode);
                    intent.putExtra("scaleWhr", selected.scaleWhr);
                }

                // Started without expecting a result: the picked images come back through the
                // local broadcast, which also answers filePathCallback.
                startActivity(intent);
            }
            break;

            case 7: {
                if (!ok) {
                    waitingForLocation = false;
                } else {
                    // The flag is set before location starts, so the receiver accepts the result
                    // broadcast.
                    waitingForLocation = true;
                    // start getting location info
                    LocationHelper.startLocation();
                }
            }
            break;

            case 3: {
                if (!ok) {
                    clearFileChooserCallback();
                    return;
                }

                // The voice panel views and their listeners are looked up and wired only on the
                // first audio grant; initialBottomMargin keeps the panel's starting margin for
                // onWindowFocusChanged to compare against.
                if (voiceRecorder == null) {
                    voiceRecorder = findViewById(R.id.post_voice_recorder);
                    voiceLayout = findViewById(R.id.post_voice_panel_layout);
                    voiceLayoutParams = (ViewGroup.MarginLayoutParams) voiceLayout.getLayoutParams();
                    initialBottomMargin = voiceLayoutParams.bottomMargin;

                    voiceTouchLayout = findViewById(R.id.post_voice_touch_layout);

                    TextView sendView = findViewById(R.id.post_voice_send);

                    voiceRecorder.setOnTouchListener(new TouchConsumeListener(0));
                    voiceTouchLayout.setOnTouchListener(new TouchConsumeListener(1));
                    sendView.setOnClickListener(clickListener);
                }

                // Each grant makes two new .aac names in the temp dir. recordFile stays on the
                // activity, while playFile goes to the recorder setup and to its SwitchCallback.
                recordFile = new File(DYApplication.tmpDir, IdGenerator.nextId() + ".aac");
                File playFile = new File(DYApplication.tmpDir, IdGenerator.nextId() + ".aac");

                voiceRecorder.setup(3, 60, playFile, new WebViewActionTask(this, 0), new SwitchCallback(this, playFile, 7));

                // Makes the same ViewUpdateTask code 2 call as the send button, here always with
                // true.
                runOnUiThread(new ViewUpdateTask(2, WebViewActivity.this, true));
            }
            break;
        }
    }

    /**
     * Null until the first audio permission grant sets it up in onResult; onWindowFocusChanged
     * checks voiceRecorder for that reason.
     */
    public LinearLayout voiceLayout;
    public ViewGroup.MarginLayoutParams voiceLayoutParams;
    public int initialBottomMargin;
    public RelativeLayout voiceTouchLayout;

    // voice recorder
    public VoiceRecorder voiceRecorder;

    /**
     * Replaced with a fresh temp path on every audio grant.
     */
    public File recordFile;

    // while set, the send button does nothing
    public boolean recordingBusy = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus && voiceRecorder != null) {
            // window lost focus

            if (voiceLayoutParams.bottomMargin != initialBottomMargin) {
                // Runs with false whenever the margin has moved from its initial value; for
                // example, with an initial margin of -300 and the panel now at 0, losing focus
                // triggers it.
                runOnUiThread(new ViewUpdateTask(2, WebViewActivity.this, false));
            }
        }
    }
}
