/*
 * Ends an animation on the web view screen: it always clears recordingBusy, and it hides
 * voiceTouchLayout only when this listener's position equals initialBottomMargin.
 */
package app.callbacks;

import android.animation.Animator;
import android.view.View;

import app.ui.AnimatorEndAdapter;
import club.bradelix.dianjian.activity.WebViewActivity;

public final class WebViewFadeListener extends AnimatorEndAdapter {
    public final WebViewActivity webView;
    public final int position;


    @Override
    public final void onAnimationEnd(Animator animation) {
        WebViewActivity webView = this.webView;
        webView.recordingBusy = false;
        // Any other position leaves the layout visible.
        if (this.position == webView.initialBottomMargin) {
            webView.voiceTouchLayout.setVisibility(View.GONE);
        }
    }


    public WebViewFadeListener(WebViewActivity v, int i) {
        this.webView = v;
        this.position = i;
    }

}
