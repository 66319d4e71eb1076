/*
 * Runs one of two web-view library actions on demand. Kind 0 reports that the soft keyboard was
 * hidden, and any other kind acts as a back press.
 */
package app.callbacks;

import club.bradelix.dianjian.service.AndroidWebViewLibrary;

public final class LibraryActionRunnable implements Runnable
{
    public final int kind;
    public final AndroidWebViewLibrary library;

    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0:
                library.onSoftKeyboardHide();
                break;
            default:
                AndroidWebViewLibrary lib = library;
                // Back steps through the web view's history first. The hosting activity is
                // finished only when there is no earlier page to return to.
                if (lib.webView.canGoBack())
                {
                    lib.webView.goBack();
                }
                else
                {
                    lib.activity.finish();
                }
                break;
        }
    }

    public LibraryActionRunnable(AndroidWebViewLibrary library, int kind)
    {
        this.kind = kind;
        this.library = library;
    }
}
