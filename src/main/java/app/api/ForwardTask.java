/*
 * Background job that uploads a list of files and reports the outcome to a page script in the
 * WebView. It asks for one upload token per file, parses the JSON array of strings, uploads each
 * entry in order and posts the result to the UI thread under key. Each failing stage posts its own
 * code (5 for tokens, 6 for JSON, 7 for an unexpected exception, or a per-index failure) and
 * stops. A completion script, when given, is always evaluated afterwards.
 */
package app.api;

import android.util.Pair;

import app.net.AppUtils;

import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.service.AndroidWebViewLibrary;

import org.json.JSONArray;
import org.json.JSONException;

public final class ForwardTask implements Runnable {
    public final int mode, count;
    public final String key, json, fallbackScript;
    public final AndroidWebViewLibrary library;

    public ForwardTask(final AndroidWebViewLibrary library, final int mode, final int count, final String key, final String json, final String fallbackScript) {
        this.library = library;
        this.mode = mode;
        this.count = count;
        this.key = key;
        this.json = json;
        this.fallbackScript = fallbackScript;
    }

    @Override
    public void run() {
        // Upload bucket depends on the media mode.
        final int bucket = mode == 1 ? 21 : mode == 2 ? 22 : 23;
        try {
            Pair<String, String>[] entries = null;
            // Token errors are swallowed here, so entries stays null and the size check below
            // reports code 5.
            try {
                entries = ApiClient.fetchUploadTokens(bucket, count, null);
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // Only exactly count entries pass; a shorter or longer reply counts as failure, which
            // lets entries[i] give a token for each item.
            if (entries != null && entries.length == count) {
                JSONArray array = null;
                try {
                    array = new JSONArray(json);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                if (array != null) {
                    // The text before the first underscore of the first token's first element is
                    // shared by all uploads and sent to the page on success; with no underscore
                    // the whole string is used.
                    final String s = String.valueOf(entries[0].first.split("_")[0]);
                    for (int i = 0; i < array.length(); i++) {
                        boolean result = false;
                        try {
                            result = ApiClient.uploadFile(DYApplication.authToken.uid, entries[i].first, entries[i].second, s, array.getString(i), null);
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                        // Stops at the first failed upload and reports its index; later items are
                        // not tried and no success callback is sent.
                        if (!result) {
                            library.activity.runOnUiThread(new ShowPairFailTask(library, i, key));
                            return;
                        }
                    }
                    // Reached only when every upload returned true; an empty JSON array also lands
                    // here.
                    library.activity.runOnUiThread(new JsCallbackTask(library, s, key, 1));
                } else {
                    library.activity.runOnUiThread(new JsCallTask(library, key, 6));
                }
            } else {
                library.activity.runOnUiThread(new JsCallTask(library, key, 5));
            }
        } catch (final Exception e) {
            library.activity.runOnUiThread(new JsCallTask(library, key, 7));
        } finally {
            // The completion script runs on every path.
            if (!AppUtils.isEmpty(fallbackScript)) {
                library.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(fallbackScript), null);
                    }
                });
            }
        }
    }
}
