package app.post;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import club.bradelix.dianjian.customview.CircularImageView;

/**
 * Builds the container's background from the avatar bitmap, requested at the container's current
 * width and height.
 */
public final class AvatarSetTask implements Runnable {
    public final SquareFeedAdapter owner;
    public final String tag;
    public final CircularImageView avatarView;
    public final Bitmap bitmap;
    public final FrameLayout container;
    public final LinearLayout.LayoutParams params;

    public AvatarSetTask(Bitmap bitmap, FrameLayout container, LinearLayout.LayoutParams params, SquareFeedAdapter owner, CircularImageView avatarView, String tag) {
        this.owner = owner;
        this.tag = tag;
        this.avatarView = avatarView;
        this.bitmap = bitmap;
        this.container = container;
        this.params = params;
    }

    @Override
    public final void run() {
        // Checked again because the view can be rebound between posting and running.
        if (tag.equals(avatarView.getTag())) {
            com.bumptech.glide.g_2 request = com.bumptech.glide.b_2.f(owner.context).j();
            request.F = bitmap;
            request.H = true;
            // The overlay below is black at alpha 20 of 255, about 8%.
            n1.l_2 cacheStrategy = n1.l_2.a;
            ((com.bumptech.glide.g_2) request.s((c2.e_2) new c2.e_2().d(cacheStrategy)).g(container.getWidth(), container.getHeight()))
                    .s(new c2.e_2().q(new t2.a_2(9, 1), new t2.b_2(Color.argb(20, 0, 0, 0))))
                    .v(new SquareFeedAdapter.BlurredBackgroundTarget(owner, params, container));
        }
    }
}
