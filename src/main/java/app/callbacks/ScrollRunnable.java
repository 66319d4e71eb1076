/*
 * Runs one of two photo-wall actions. Mode 0 animates the sticky nav layout's scroll from its
 * current Y back to 0 over 180, reporting each step to a PhotoWallScrollListener in mode 0. The
 * other mode toggles the album list.
 */
package app.callbacks;

import app.net.ImageUtils;

import club.bradelix.dianjian.activity.PhotoWallActivity;

public final class ScrollRunnable implements Runnable {
    public final int method;
    public final PhotoWallActivity activity;

    @Override
    public final void run() {
        switch (method) {
            case 0:
                // The start value is read when run executes, so the animation starts from wherever
                // the layout is scrolled at that time.
                ImageUtils.animateValue(180, new int[]{activity.stickyNavLayout.getScrollY(), 0}, new PhotoWallScrollListener(activity, 0), null);
                break;
            default:
                int type = PhotoWallActivity.AlbumAdapter.AlbumViewHolder.ITEM_TYPE;
                PhotoWallActivity.toggleAlbumList(activity);

        }
    }

    public ScrollRunnable(PhotoWallActivity photoWallActivity, int method) {
        this.method = method;
        this.activity = photoWallActivity;

    }
}
