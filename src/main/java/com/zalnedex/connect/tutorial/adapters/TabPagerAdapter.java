/*
 * Feeds a fixed list of tab fragments to a ViewPager2, handing out the same fragment instances and
 * their icon resources by position.
 */
package com.zalnedex.connect.tutorial.adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zalnedex.connect.fragments.BaseTabFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentStateAdapter {

    private List<BaseTabFragment> tabs;

    public TabPagerAdapter(Fragment fa, List<BaseTabFragment> tabs) {
        super(fa);
        this.tabs = tabs;
    }

    /**
     * Indexes the same list as createFragment, so tab icons line up with pages.
     */
    public int getTabIconRes(int position) {
        return tabs.get(position).getIconRes();
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    @Override
    public Fragment createFragment(int i) {
        return tabs.get(i);
    }
}
