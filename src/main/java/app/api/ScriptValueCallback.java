/*
 * WebView script-result callback for scripts called with two stored values: when evaluation
 * finishes, it calls getData on the first id and then on the second. The script's own result is
 * ignored, and every kind takes the same path.
 */
package app.api;

import android.webkit.ValueCallback;

import club.bradelix.dianjian.service.AndroidWebViewLibrary;

public final class ScriptValueCallback implements ValueCallback {
    public final int kind, firstId, secondId;
    public final AndroidWebViewLibrary library;

    public ScriptValueCallback(final AndroidWebViewLibrary library, final int firstId, final int secondId, final int kind) {
        this.library = library;
        this.firstId = firstId;
        this.secondId = secondId;
        this.kind = kind;
    }

    @Override
    public void onReceiveValue(final Object value) {
        // ShowPairFailTask passes kind 4, which reaches the default branch; each branch makes the
        // same two calls in the same order.
        switch (kind) {
            case 0:
                library.getData(firstId);
                library.getData(secondId);
                break;
            case 1:
                library.getData(firstId);
                library.getData(secondId);
                break;
            case 2:
                library.getData(firstId);
                library.getData(secondId);
                break;
            case 3:
                library.getData(firstId);
                library.getData(secondId);
                break;
            default:
                library.getData(firstId);
                library.getData(secondId);
                break;
        }
    }
}
