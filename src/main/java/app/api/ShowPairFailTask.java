/*
 * UI-thread task whose mode is fixed by the constructor used. Kind 0 shows a notice on the
 * activity with the text and index. Kind 1 runs text as a script with two stored callback values.
 */
package app.api;

import club.bradelix.dianjian.service.AndroidWebViewLibrary;

public final class ShowPairFailTask implements Runnable {
    public final int index, kind;
    public final String text;
    public final AndroidWebViewLibrary library;

    public ShowPairFailTask(final AndroidWebViewLibrary library, final String text, final int index) {
        kind = 0;
        this.library = library;
        this.text = text;
        this.index = index;
    }

    /**
     * The order of the arguments, int before String, selects this kind 1 constructor; ForwardTask
     * uses it to report a failed upload index.
     */
    public ShowPairFailTask(final AndroidWebViewLibrary library, final int index, final String text) {
        kind = 1;
        this.library = library;
        this.index = index;
        this.text = text;
    }

    @Override
    public void run() {
        if (kind == 0)
            library.activity.showNotice(text, index);
        else {
            // "-2" is stored first and the index as text second, and both ids go to the script and
            // to ScriptValueCallback in that order.
            final int stateId = library.putCallbackData("-2");
            final int countId = library.putCallbackData(String.valueOf(index));
            final String js = AndroidWebViewLibrary.buildJavascriptCall(text, stateId, countId);
            library.webView.evaluateJavascript(js, new ScriptValueCallback(library, stateId, countId, 4));
        }
    }
}
