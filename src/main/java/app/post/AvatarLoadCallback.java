/*
 * Receives a loaded avatar bitmap and shows it in the circular avatar view, but only while that
 * view still carries the same tag. It then posts an AvatarSetTask to the container, which builds a
 * blurred background from the same bitmap.
 */
package app.post;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.model.Callback;
import club.bradelix.dianjian.customview.CircularImageView;

public final class AvatarLoadCallback implements Callback {
    public final SquareFeedAdapter owner;
    public final String tag;
    public final CircularImageView avatarView;
    public final FrameLayout container;
    public final LinearLayout.LayoutParams params;

    public AvatarLoadCallback(SquareFeedAdapter owner, String tag, CircularImageView avatarView, FrameLayout container, LinearLayout.LayoutParams params) {
        this.owner = owner;
        this.tag = tag;
        this.avatarView = avatarView;
        this.container = container;
        this.params = params;
    }

    @Override
    public final void accept(Object result) {
        Bitmap bitmap = (Bitmap) result;
        // the view may have been rebound to another avatar meanwhile
        if (tag.equals(avatarView.getTag())) {
            avatarView.setImageBitmap(bitmap);
            // Posting defers the background work to the container's message queue instead of doing
            // it inside this callback.
            container.post(new AvatarSetTask(bitmap, container, params, owner, avatarView, tag));
        }
    }
}
