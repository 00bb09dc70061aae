/*
 * Pages through a replaceable list of tutorial fragments in a ViewPager2, returning the stored
 * fragment at each position.
 */
package com.zalnedex.connect.tutorial.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public final class TutorialPagerAdapter extends FragmentStateAdapter {
    /**
     * Must be set through setTutorialFragments or updateFragments before the pager asks for its
     * count; while it is null, getItemCount throws.
     */
    public List<? extends Fragment> tutorialFragments;

    public TutorialPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    public final List<Fragment> getTutorialFragments() {
        List<? extends Fragment> list = this.tutorialFragments;
        // Unchecked cast: reading elements as Fragment is valid for a list of any Fragment
        // subtype.
        return (List<Fragment>) list;
    }

    /**
     * Only swaps the stored list.
     */
    public final void updateFragments(List<? extends Fragment> fragmentList) {
        setTutorialFragments(fragmentList);
    }

    public final void setTutorialFragments(List<? extends Fragment> list) {
        this.tutorialFragments = list;
    }

    @Override
    public int getItemCount() {
        return getTutorialFragments().size();
    }

    @Override
    public Fragment createFragment(int i) {
        return getTutorialFragments().get(i);
    }
}
