/*
 * Click handler that switches a ViewPager to one fixed page; TabTextIndicator gives each tab one
 * of these with the tab's index.
 */
package app.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public final class TabClickListener implements View.OnClickListener {
    public final ViewPager pager;
    public final int position;

    public TabClickListener(ViewPager viewpager, int i) {
        pager = viewpager;
        position = i;
    }

    @Override
    public final void onClick(View view) {
        pager.setCurrentItem(position);
    }
}
