/*
 * When a photo-detail animation ends, clears the activity's dismissing flag, reached through the
 * view holder's adapter, so the flag drops only once the animation has finished.
 */
package club.bradelix.dianjian.activity;

import android.animation.Animator;

import app.ui.AnimatorEndAdapter;

public final class PhotoDetailAnimEndListener extends AnimatorEndAdapter {

    public final PhotoDetailActivity.PhotoAdapter.PhotoViewHolder holder;

    public PhotoDetailAnimEndListener(PhotoDetailActivity.PhotoAdapter.PhotoViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        PhotoDetailActivity activity = holder.adapter.activity;
        activity.dismissing = false;
    }

}
