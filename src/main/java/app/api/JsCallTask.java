/*
 * UI-thread task that acts on the WebView library according to kind: show an error, re-post itself
 * as a plain script call, or run the script with one stored callback value. For the value-passing
 * kinds, putCallbackData stores a value first, and its id goes both into the generated JavaScript
 * and to a DataValueCallback, which calls getData on that id once the script finishes.
 */
package app.api;

import club.bradelix.dianjian.service.AndroidWebViewLibrary;

public final class JsCallTask implements Runnable {
    public final int kind;
    public final String script;
    public final AndroidWebViewLibrary library;

    public JsCallTask(final AndroidWebViewLibrary library, final String script, final int kind) {
        this.library = library;
        this.script = script;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                library.activity.showError(script);
                break;
            case 1:
                // Kind 1 defers the work by queueing a kind 4 copy on the WebView's message queue,
                // which later runs the script with no arguments.
                library.webView.post(new JsCallTask(library, script, 4));
                break;
            case 2: {
                final int dataId = library.putCallbackData("1");
                // Kind 2 stores "1", kind 3 stores "0", kind 5 stores "-1", and kind 6 and the
                // default store "-3".
                library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(script, dataId), new DataValueCallback(library, dataId, 5));
                break;
            }
            case 3: {
                final int dataId = library.putCallbackData("0");
                library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(script, dataId), new DataValueCallback(library, dataId, 9));
                break;
            }
            case 4:
                library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(script), null);
                break;
            case 5: {
                final int dataId = library.putCallbackData("-1");
                library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(script, dataId), new DataValueCallback(library, dataId, 6));
                break;
            }
            case 6: {
                final int dataId = library.putCallbackData("-3");
                library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(script, dataId), new DataValueCallback(library, dataId, 7));
                break;
            }
            // Any kind not listed, such as 7 from ForwardTask's exception path, lands here.
            default: {
                final int dataId = library.putCallbackData("-3");
                library.webView.evaluateJavascript(AndroidWebViewLibrary.buildJavascriptCall(script, dataId), new DataValueCallback(library, dataId, 4));
                break;
            }
        }
    }
}
