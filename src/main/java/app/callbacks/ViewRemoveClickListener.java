/*
 * Click listener that removes one topic from a post screen: PostActivity for kind 0,
 * PostCardActivity for kind 1, PostVoiceActivity otherwise. It takes the view out of the topic
 * container and the key out of the topic collection. When the collection becomes empty, it hides
 * the topic scroll view. The view and key are given separately, so they must refer to the same
 * topic for the list and the screen to stay in step.
 */
package app.callbacks;

import android.view.View;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.PostActivity;
import club.bradelix.dianjian.activity.PostCardActivity;
import club.bradelix.dianjian.activity.PostVoiceActivity;

public final class ViewRemoveClickListener implements View.OnClickListener {
    public final int kind;
    public final BaseActivity activity;
    public final View view;
    /**
     * Removed from the screen's topic collection; if the key is not present, that removal is
     * skipped while the view is still taken out.
     */
    public final String key;

    public ViewRemoveClickListener(BaseActivity activity, View view, String key, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
        this.key = key;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                PostActivity self = (PostActivity) activity;
                View view_ = this.view;
                String key_ = this.key;
                self.topicContainer.removeView(view_);
                self.topicList.remove(key_);
                // GONE also frees the scroll view's space in the layout once the last topic is
                // removed.
                if (self.topicList.isEmpty()) {
                    self.topicScroll.setVisibility(View.GONE);
                }
                break;
            }
            case 1: {
                PostCardActivity self = (PostCardActivity) activity;
                View view_ = this.view;
                String key_ = this.key;
                self.topicContainer.removeView(view_);
                self.topicList.remove(key_);
                if (self.topicList.isEmpty()) {
                    self.topicScroll.setVisibility(View.GONE);
                }
                break;
            }
            default: {
                PostVoiceActivity self = (PostVoiceActivity) activity;
                View view_ = this.view;
                String key_ = this.key;
                self.topicContainer.removeView(view_);
                // PostVoiceActivity keeps its topics in a field named topics, not topicList, but
                // is updated the same way.
                self.topics.remove(key_);
                if (self.topics.isEmpty()) {
                    self.topicScroll.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
