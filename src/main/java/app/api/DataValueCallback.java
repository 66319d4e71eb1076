/*
 * WebView script-result callback that, once evaluateJavascript reports back, calls getData on the
 * library with the id it was built with. The script's result is cast to String but not otherwise
 * used.
 */
package app.api;

import android.webkit.ValueCallback;

import club.bradelix.dianjian.service.AndroidWebViewLibrary;

public final class DataValueCallback implements ValueCallback {
    public final int kind, valueId;
    public final AndroidWebViewLibrary library;

    public DataValueCallback(final AndroidWebViewLibrary library, final int valueId, final int kind) {
        this.library = library;
        this.valueId = valueId;
        this.kind = kind;
    }

    @Override
    public void onReceiveValue(final Object input) {
        // evaluateJavascript delivers its result as a String; any other value passed in would
        // throw ClassCastException here.
        final String ignored = (String) input;
        // Every case, including default for values outside 0 to 8, makes the same getData call, so
        // the outcome does not depend on kind.
        switch (kind) {
            case 0:
                library.getData(valueId);
                break;
            case 1:
                library.getData(valueId);
                break;
            case 2:
                library.getData(valueId);
                break;
            case 3:
                library.getData(valueId);
                break;
            case 4:
                library.getData(valueId);
                break;
            case 5:
                library.getData(valueId);
                break;
            case 6:
                library.getData(valueId);
                break;
            case 7:
                library.getData(valueId);
                break;
            case 8:
                library.getData(valueId);
                break;
            default:
                library.getData(valueId);
                break;
        }
    }
}
