package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

import d2.c_2;

import app.net.ImageUtils;

public final class PostVoiceImageTarget extends c_2<Drawable> {

    public final PostVoiceActivity.CoverHolder owner;
    public final int width;
    public final int height;

    public PostVoiceImageTarget(PostVoiceActivity.CoverHolder owner, int width, int height) {
        super(0);
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    @Override
    public void f(Drawable placeholder) {}

    /**
     * The cover is redrawn at the size fixed at construction, with a corner radius of 10 dp in
     * pixels, e.g. density 3.0 gives 30.
     */
    @Override
    public void a(Object resource) {
        Drawable drawable = (Drawable) resource;
        PostVoiceActivity activity = owner.activity;
        activity.addCoverView.setImageBitmap(ImageUtils.roundedBitmap(width, height, (int) (activity.density * 10.0F), drawable));
    }
}
