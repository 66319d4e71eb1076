/*
 * Callback for PostVoiceToolBar whose behaviour depends on id. id 0 takes an Integer and shows or
 * hides the play-state view. Any other id takes a Boolean and resets the voice recorder on false.
 */
package app.ui;

import android.view.View;

import app.model.Callback;
import club.bradelix.dianjian.customview.PostVoiceToolBar;

public final class VoiceToolBarConsumer implements Callback {

    public final int id;
    public final PostVoiceToolBar ctr;

    public VoiceToolBarConsumer(PostVoiceToolBar ps1, int mode) {
        this.id = mode;
        ctr = ps1;
    }

    @Override
    public final void accept(Object arg) {
        switch(id) {
            case 0:
                // 0 hides the view with INVISIBLE, so it keeps its space; any other value shows it
                // again. Each branch checks the current state first, so a GONE view is left alone
                // by both.
                if (((Integer) arg).intValue() == 0) {
                    if (ctr.playStateView.getVisibility() == View.VISIBLE) {
                        ctr.playStateView.setVisibility(View.INVISIBLE);
                    }
                } else if (ctr.playStateView.getVisibility() == View.INVISIBLE) {
                    ctr.playStateView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                // false resets the voice recorder; true does nothing.
                if (!((Boolean) arg).booleanValue()) {
                    ctr.voiceRecorder.reset(true);
                }
                break;
        }
    }
}
