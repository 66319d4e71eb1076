package club.bradelix.dianjian.activity;

import android.view.View;

import listener.BaseClickListener;

/**
 * Any click on an item closes the whole carousel activity.
 */
public final class BigImagesCloseListener extends BaseClickListener {

    public final BigImagesCarouselActivity.ImageAdapter.ImageViewHolder itemHolder;

    public BigImagesCloseListener(BigImagesCarouselActivity.ImageAdapter.ImageViewHolder itemHolder) {
        this.itemHolder = itemHolder;
    }

    @Override
    public void onSingleClick(View v) {
        itemHolder.adapter.activity.finish();
    }
}
