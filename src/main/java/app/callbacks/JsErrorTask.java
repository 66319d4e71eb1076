/*
 * Runs the page's error handler: the code and the data's JSON text are each stored in the library
 * under an id, and the script is evaluated with both ids instead of the raw values.
 */
package app.callbacks;

import app.api.ScriptValueCallback;

import club.bradelix.dianjian.service.AndroidWebViewLibrary;

import org.json.JSONObject;

/**
 * Hands a failed request's code and data to the page's error script, as two stored data ids.
 */
public final class JsErrorTask implements Runnable {
    public final AndroidWebViewLibrary library;
    public final String code;
    public final String script;
    public final JSONObject data;

    public JsErrorTask(final AndroidWebViewLibrary library, final String code, final String script, final JSONObject data) {
        this.library = library;
        this.code = code;
        this.script = script;
        this.data = data;
    }

    @Override
    public void run() {
        // The script is called with both ids, and the same ids and mode 2 go to
        // ScriptValueCallback; data must be non-null.
        final int codeId = library.putCallbackData(code);
        final int dataId = library.putCallbackData(data.toString());
        library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(script, codeId, dataId),
                new ScriptValueCallback(library, codeId, dataId, 2));
    }
}
