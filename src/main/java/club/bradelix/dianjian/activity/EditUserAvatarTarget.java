/*
 * Glide target that shows each loaded drawable unchanged in the edit-info activity's voiceIcon
 * view; onLoadCleared does nothing, so the view is left holding whatever was last set.
 */
package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class EditUserAvatarTarget extends CustomTarget<Drawable> {

    public final EditUserInfoActivity activity;

    public EditUserAvatarTarget(EditUserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {}

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        Drawable drawable = (Drawable) resource;
        activity.voiceIcon.setImageDrawable(drawable);
    }
}
