/*
 * Passes network results and action-sheet choices back to a page script in the WebView. Errors and
 * successes are posted to the WebView's queue as separate tasks that carry the script. A sheet
 * item click stores the chosen index and calls the script with its id.
 */
package app.api;

import app.callbacks.JsErrorTask;
import app.net.ErrorCallback;
import app.net.SuccessCallback;
import app.ui.ActionSheetDialog;

import club.bradelix.dianjian.service.AndroidWebViewLibrary;

import org.json.JSONObject;

public final class WebEventHandler implements SuccessCallback, ErrorCallback, ActionSheetDialog.OnSheetItemClickListener {
    public final String script;
    public final AndroidWebViewLibrary library;

    public WebEventHandler(final AndroidWebViewLibrary library, final String script) {
        this.library = library;
        this.script = script;
    }

    @Override
    public void onError(final String msg, final JSONObject obj) {
        library.webView.post(new JsErrorTask(library, msg, script, obj));
    }

    @Override
    public void onSuccess(final Object object) {
        // The result object is cast to JSONObject, so any other type throws here.
        library.webView.post(new app.callbacks.IndexedRunnable(library, (JSONObject) object, script, 19));
    }

    @Override
    public void onItemClick(final int index) {
        // The index is stored as text, e.g. item index 2 becomes "2", and its id is what the
        // script receives.
        final int dataId = library.putCallbackData(String.valueOf(index));
        library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(script, dataId), new DataValueCallback(library, dataId, 3));
    }
}
