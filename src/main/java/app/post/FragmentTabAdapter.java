/*
 * Supplies a pager from a plain list of Fragments. The page count is the list size, or 0 while the
 * list is null, and each page is the fragment at that index.
 */
package app.post;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 以 Fragment 列表为数据的翻页适配器。
 */
public final class FragmentTabAdapter extends FragmentPagerAdapter {
    /** 各页对应的 Fragment 列表。 */
    public List<Fragment> pages;

    public FragmentTabAdapter(FragmentManager fm, List<Fragment> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return this.pages == null ? 0 : this.pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Unlike getCount, this has no null guard.
        return this.pages.get(position);
    }
}
