/*
 * Applies one UI change to EditUserInfoActivity, chosen by mode. Mode 0 ends voice playback and
 * resets the duration text and avatar rotation, mode 1 starts the rotation, and every other mode
 * refreshes the photo adapter. It touches views, so it must run on the UI thread.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.EditUserInfoActivity;

import app.net.AppUtils;

public final class VoiceAnimationTask implements Runnable {

    public final int mode;
    public final EditUserInfoActivity activity;

    public VoiceAnimationTask(EditUserInfoActivity editUserInfoActivity, int flag) {
        mode = flag;
        this.activity = editUserInfoActivity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                activity.stopVoicePlayback();
                activity.voiceDurationText.setText(AppUtils.formatDuration(activity.userInfo.getVoiceDuration() * 1000 * 1000));
                // end() jumps the animator to its final state, so the rotation is then set back to
                // 0 explicitly to leave the avatar unrotated.
                activity.rotateAnimator.end();
                activity.avatarView.setRotation(0);

                break;
            case 1:
                activity.rotateAnimator.start();
                break;
            case 2:
                activity.photoAdapter.notifyDataSetChanged();
                break;
            case 3:
                activity.photoAdapter.notifyDataSetChanged();
                break;
            case 4:
                activity.photoAdapter.notifyDataSetChanged();
                break;
            default:
                activity.photoAdapter.notifyDataSetChanged();
                break;
        }
    }
}
