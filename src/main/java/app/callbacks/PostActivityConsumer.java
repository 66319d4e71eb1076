/*
 * Receives results for PostActivity. Mode 0 stores a Boolean as the activity's private-mode flag,
 * and any other mode shows a saved-as-draft notice when a post submission reports back.
 * PostActivityTask passes mode 1 when it saves a post.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.PostActivity;

import app.model.Callback;

import org.json.JSONObject;

public final class PostActivityConsumer implements Callback {
    public final int mode;
    public final PostActivity activity;

    @Override
    public final void accept(Object object) {
        switch (this.mode)
        {
            case 0:{
                PostActivity activity = this.activity;
                // The argument must be a Boolean here; a null value fails on unboxing and any
                // other type fails the cast.
                boolean privateMode = (Boolean) object;
                activity.privateMode = privateMode;
                break;}
            default:{
                BaseActivity activity = this.activity;
                JSONObject response = (JSONObject) object;
                activity.showNotice("已存入草稿",1);
                break;}
        }
    }

    public PostActivityConsumer(PostActivity activity,int mode) {
        this.mode=mode;
        this.activity = activity;
    }
}
