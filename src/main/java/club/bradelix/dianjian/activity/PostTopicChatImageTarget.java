package club.bradelix.dianjian.activity;

import android.graphics.drawable.Drawable;

import d2.c_2;

public final class PostTopicChatImageTarget extends c_2<Drawable> {

    public final PostTopicChatActivity.ImageHolder owner;

    public PostTopicChatImageTarget(PostTopicChatActivity.ImageHolder owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    public void f(Drawable placeholder) {

    }

    /**
     * The resource is cast to Drawable and set on the activity's topicImage.
     */
    @Override
    public void a(Object resource) {
        Drawable drawable = (Drawable) resource;
        owner.activity.topicImage.setImageDrawable(drawable);
    }
}
