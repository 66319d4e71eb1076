package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

import d2.c_2;

/**
 * The loaded resource is cast to Drawable and shown in the activity's voiceIcon. Anything else
 * fails the cast.
 */
public final class EditUserAvatarTarget extends c_2<Drawable> {

    public final EditUserInfoActivity.AvatarHolder avatarView;

    public EditUserAvatarTarget(EditUserInfoActivity.AvatarHolder avatarView) {
        this.avatarView = avatarView;
    }

    @Override
    public void f(Drawable placeholder) {}

    @Override
    public void a(Object resource) {
        Drawable drawable = (Drawable) resource;
        avatarView.activity.voiceIcon.setImageDrawable(drawable);
    }
}
