package app.callbacks;

import android.animation.ValueAnimator;

import club.bradelix.dianjian.activity.EditUserInfoActivity;

/**
 * Kind 0 moves the voice recorder by its top margin (Integer values); any other kind turns the
 * avatar while the voice intro plays (Float degrees).
 */
public final class EditUserInfoAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final EditUserInfoActivity activity;
    public final int kind;

    public EditUserInfoAnimListener(EditUserInfoActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0:
                activity.recorderLayoutParams.topMargin = (Integer) animation.getAnimatedValue();
                activity.voiceRecorder.setLayoutParams(activity.recorderLayoutParams);
                break;
            default:
                activity.avatarView.setRotation((Float) animation.getAnimatedValue());
                break;
        }
    }
}
