/*
 * Runs PostVoiceActivity steps chosen by kind. Kind 0 posts PostVoiceActionRunnable 11 to the UI
 * thread and then calls notifyDraftUpdated(false). Any other kind ends the progress animator, sets
 * the progress to zero and clears voiceStarted.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.PostVoiceActivity;

public final class PostVoiceTask implements Runnable {
    public final int kind;
    public final PostVoiceActivity.ClickHandler owner;

    public PostVoiceTask(PostVoiceActivity.ClickHandler owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                PostVoiceActivity.ClickHandler handler = this.owner;
                handler.activity.progressAnimator.end();
                handler.activity.voiceProgress.setProgress(0.0F);
                handler.activity.voiceStarted = false;
                return;
            case 0:
                handler = this.owner;

                handler.activity.runOnUiThread(new PostVoiceActionRunnable(handler.activity, 11));

                handler.activity.notifyDraftUpdated(false);
                return;
        }
    }
}
