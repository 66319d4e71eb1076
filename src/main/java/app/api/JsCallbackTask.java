package app.api;

import app.ui.ActionSheetDialog;

import club.bradelix.dianjian.service.AndroidWebViewLibrary;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Answers the page on the UI thread. Kind 0 shows the bottom menu whose items text lists (a JSON
 * array of labels); the picked item goes to the page function script. Kind 1 hands text (the
 * upload group of the page's files) to script.
 */
public final class JsCallbackTask implements Runnable {
    public final AndroidWebViewLibrary library;
    public final String text;
    public final String script;
    public final int kind;

    public JsCallbackTask(final AndroidWebViewLibrary library, final String text, final String script, final int kind) {
        this.library = library;
        this.text = text;
        this.script = script;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            final ActionSheetDialog sheet = new ActionSheetDialog(library.activity);
            sheet.buildDialog();
            final WebEventHandler handler = new WebEventHandler(library, script);
            try {
                final JSONArray items = new JSONArray(text);
                for (int i = 0; i < items.length(); i++) {
                    sheet.addItem(items.getString(i), handler);
                }
            } catch (final JSONException e) {
                throw new RuntimeException(e);
            }
            sheet.show();
        } else {
            final int dataId = library.putCallbackData(text);
            library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(script, dataId), new DataValueCallback(library, dataId, 1));
        }
    }
}
