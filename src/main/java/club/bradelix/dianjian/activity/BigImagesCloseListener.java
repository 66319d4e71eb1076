/*
 * Closes the image carousel screen when one of its items is tapped, reaching the activity through
 * the item holder's adapter.
 */
package club.bradelix.dianjian.activity;

import android.view.View;

import app.listener.BaseClickListener;

public final class BigImagesCloseListener extends BaseClickListener {

    public final BigImagesCarouselActivity.ImageCarouselAdapter.ImageViewHolder itemHolder;

    public BigImagesCloseListener(BigImagesCarouselActivity.ImageCarouselAdapter.ImageViewHolder itemHolder) {
        this.itemHolder = itemHolder;
    }

    @Override
    public void onViewClick(View v) {
        itemHolder.adapter.activity.finish();
    }
}
