/*
 * Runs two small UI actions on the topic-chat screen. Kind 0 ends the progress animation, zeroes
 * the progress view and clears playbackStarted. Any other kind posts PostTopicChatAction kind 12
 * to the UI thread and sends a draft update with false.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.activity.PostTopicChatActivity.ViewClickListener;

public final class TopicChatRunnable implements Runnable {
    public final int kind;
    public final ViewClickListener owner;

    public TopicChatRunnable(ViewClickListener owner, int kind2) {
        this.kind = kind2;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind2 = this.kind;
        if (kind2 != 0) {
            ViewClickListener listener = this.owner;
            PostTopicChatActivity activity = listener.activity;
            activity.runOnUiThread(new PostTopicChatAction(activity, 12));
            PostTopicChatActivity postTopicChatActivity = listener.activity;
            int i = PostTopicChatActivity.DEFAULT_FLAG;
            // The draft update is sent right after posting, without waiting for the posted UI
            // action to run.
            postTopicChatActivity.sendDraftUpdate(false);
            return;
        }
        ViewClickListener listener2 = this.owner;
        // Ending the animator first keeps it from setting progress again after the reset to zero.
        listener2.activity.progressAnimator.end();
        listener2.activity.progressView.setProgress(0.0F);
        listener2.activity.playbackStarted = false;
    }
}
