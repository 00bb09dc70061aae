// Stand-in for Material's TabLayoutMediator: one tab per ViewPager2 page, selections kept in step.
package com.google.android.material.tabs;

import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

public class TabLayoutMediator {

    /** Configures the tab made for the page at position. */
    public interface TabConfigurationStrategy {
        void onConfigureTab(TabLayout.Tab tab, int position);
    }

    private final TabLayout tabLayout;
    private final ViewPager2 viewPager;
    private final TabConfigurationStrategy strategy;
    private boolean attached;

    public TabLayoutMediator(TabLayout tabLayout, ViewPager2 viewPager,
            TabConfigurationStrategy strategy) {
        this(tabLayout, viewPager, true, true, strategy);
    }

    /** autoRefresh and smoothScroll are accepted and ignored. */
    public TabLayoutMediator(TabLayout tabLayout, ViewPager2 viewPager, boolean autoRefresh,
            boolean smoothScroll, TabConfigurationStrategy strategy) {
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        this.strategy = strategy;
    }

    /**
     * Replaces the tabs with one per adapter item (each added, then configured), selects the tab of
     * the pager's current item, and from then on keeps tab and page selection in step.
     */
    public void attach() {
        if (attached) {
            throw new IllegalStateException("TabLayoutMediator is already attached");
        }
        FragmentStateAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("TabLayoutMediator attached before ViewPager2 has an adapter");
        }
        attached = true;
        tabLayout.removeAllTabs();
        // The tabs are built only once here, whereas Material, with autoRefresh, rebuilds them
        // whenever the adapter's data changes.
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            // Each tab is added before it is configured, whereas Material configures each tab and
            // then adds it.
            tabLayout.addTab(tab);
            strategy.onConfigureTab(tab, i);
        }
        selectTab(viewPager.getCurrentItem());

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab selected) {
                if (selected.position >= 0 && viewPager.getCurrentItem() != selected.position) {
                    viewPager.setCurrentItem(selected.position);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab unselected) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab reselected) {
            }
        });
    }

    private void selectTab(int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null && tab != tabLayout.selectedTab()) {
            tabLayout.selectTab(tab);
        }
    }
}
