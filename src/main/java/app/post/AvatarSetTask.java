/*
 * Builds a blurred, slightly darkened copy of an avatar bitmap with Glide, sized to the container.
 * It hands the result to SquareFeedAdapter.BlurredBackgroundTarget along with the owner and layout
 * params. It runs only while the avatar view's tag still matches, so a recycled view never gets
 * another item's background.
 */
package app.post;

import android.graphics.Bitmap;
import com.bumptech.glide.RequestBuilder;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import club.bradelix.dianjian.customview.CircularImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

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
        // Checked again because this runs later from the container's queue, after
        // AvatarLoadCallback's check, and the row can be rebound in between.
        if (tag.equals(avatarView.getTag())) {
            RequestBuilder request = Glide.with(owner.activity).asBitmap();
            request.load(bitmap);
            // The request uses the container's current width and height as its target size. It is
            // blurred with radius 9 and sampling 1, then overlaid with black at alpha 20 out of
            // 255.
            DiskCacheStrategy cacheStrategy = DiskCacheStrategy.ALL;
            ((RequestBuilder) request.apply((RequestOptions) new RequestOptions().diskCacheStrategy(cacheStrategy)).override(container.getWidth(), container.getHeight()))
                    .apply(new RequestOptions().transform(new BlurTransformation(9, 1), new ColorFilterTransformation(Color.argb(20, 0, 0, 0))))
                    .into(new SquareFeedAdapter.BlurredBackgroundTarget(owner, params, container));
        }
    }
}
