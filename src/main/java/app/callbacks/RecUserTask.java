/*
 * Stops the current playback on the recommended user list, or hides its header panel. Kind 0 does
 * nothing when the adapter's mode is 1. Otherwise it resets the current holder's progress and
 * rotation, posts an ItemMenuAction and kind 1, then clears the stored state for playingUid. Kind
 * 1 hides the header.
 */
package app.callbacks;

import app.model.Pair2;
import club.bradelix.dianjian.activity.RecUserActivity;

/** Stops the current playback state, or hides the header panel ------------ */
public final class RecUserTask implements Runnable {

    public final int kind;
    public final RecUserActivity activity;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (activity.adapter.mode != 1) {
                    RecUserActivity.UserAdapter.UserViewHolder holder = activity.currentHolder();
                    if (holder != null) {
                        holder.progressView.setProgress(0.0f);
                        // end() moves the animator to its final value, so the rotation is set back
                        // to 0 afterwards to leave the avatar upright.
                        holder.rotateAnimator.end();
                        holder.avatarView.setRotation(0.0f);
                        activity.runOnUiThread(new ItemMenuAction(activity, holder, 4));
                    }
                    activity.runOnUiThread(new RecUserTask(activity, 1));
                    // playbackStates must hold an entry for playingUid; the lookup uses the old uid, so
                    // it must come before the reset below.
                    Pair2 st = (Pair2) activity.playbackStates.get(activity.playingUid);
                    st.first = null;
                    st.second = 1.0f;
                    activity.playingUid = -1L;
                }
                break;
            default:
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the hidden panel keeps its layout
                // space.
                if (activity.headerLayout.getVisibility() == 0) {
                    activity.headerLayout.setVisibility(4);
                    activity.slidePanel(null, false);
                }
                break;
        }
    }

    public RecUserTask(RecUserActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

}
