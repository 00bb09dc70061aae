// Small stand-in for the AndroidX class androidx.viewpager2.adapter.FragmentStateAdapter.
package androidx.viewpager2.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

/** Gives a ViewPager2 its pages as fragments, which the pager adds through this adapter's manager. */
public abstract class FragmentStateAdapter {
    private final FragmentManager fragmentManager;
    private Runnable onDataSetChanged;

    /** Pages hosted by the fragment (its child manager): they go when the fragment goes. */
    public FragmentStateAdapter(Fragment fragment) {
        this(fragment.getChildFragmentManager(), fragment.getLifecycle());
    }

    public FragmentStateAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        // The lifecycle argument is ignored, while AndroidX watches it in managing the page
        // fragments.
        this.fragmentManager = fragmentManager;
    }

    public abstract int getItemCount();

    public abstract Fragment createFragment(int position);

    /** Makes the pager show its current page again (pages already made are kept). */
    public final void notifyDataSetChanged() {
        if (onDataSetChanged != null) {
            onDataSetChanged.run();
        }
    }

    /** The manager the pager adds the pages through (used by ViewPager2). */
    public final FragmentManager fragmentManager() {
        return fragmentManager;
    }

    /** What notifyDataSetChanged runs (set by ViewPager2). */
    public final void setOnDataSetChanged(Runnable action) {
        onDataSetChanged = action;
    }
}
