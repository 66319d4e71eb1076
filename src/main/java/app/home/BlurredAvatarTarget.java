/*
 * Glide target that sets a loaded drawable as the background of the cardHead view inside the owner
 * NearbyFragment's infoCard.
 */
package app.home;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import club.bradelix.dianjian.R;

/**
 * Puts the blurred avatar behind the head of the user card.
 */
public final class BlurredAvatarTarget extends CustomTarget<Drawable> {
    public final NearbyFragment owner;

    public BlurredAvatarTarget(NearbyFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        // The head is looked up on each delivery, so the owner's infoCard must exist by the time
        // the load finishes.
        View cardHead = owner.infoCard.findViewById(R.id.cardHead);
        cardHead.setBackground(resource);
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {
    }
}
