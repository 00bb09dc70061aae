// Small stand-in for the AndroidX class androidx.viewpager2.widget.ViewPager2.
package androidx.viewpager2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows one page of its adapter at a time in its child 0. A page's fragment is added there the
 * first time it is shown and hidden or shown after that. A horizontal swipe of more than a quarter
 * of the width turns the page.
 */
public class ViewPager2 extends FrameLayout {
    private final FrameLayout page;
    private final Map<Integer, Fragment> pages = new HashMap<>();
    private final List<OnPageChangeCallback> callbacks = new ArrayList<>();
    private FragmentStateAdapter adapter;
    private int currentItem;
    private float downX;

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
        page = new FrameLayout(context);
        page.setId(View.generateViewId());
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Sets the adapter; the pages of a previous adapter are removed. */
    public void setAdapter(FragmentStateAdapter newAdapter) {
        if (adapter != null) {
            adapter.setOnDataSetChanged(null);
            FragmentTransaction transaction = adapter.fragmentManager().beginTransaction();
            pages.values().forEach(transaction::remove);
            transaction.commit();
            pages.clear();
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.setOnDataSetChanged(this::showCurrentItem);
            showCurrentItem();
        }
    }

    public FragmentStateAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Goes to the page (kept within the adapter's pages); tells the callbacks when it changes. */
    public void setCurrentItem(int item) {
        int count = adapter == null ? 0 : adapter.getItemCount();
        item = Math.max(0, Math.min(item, count - 1));
        if (item != currentItem) {
            currentItem = item;
            showCurrentItem();
            callbacks.forEach(callback -> callback.onPageSelected(currentItem));
        }
    }

    public void registerOnPageChangeCallback(OnPageChangeCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Only the distance at release turns the page here, whereas AndroidX also turns it on
            // a fast fling.
            float moved = event.getX() - downX;
            if (moved < -getWidth() / 4f) {
                setCurrentItem(currentItem + 1);
            } else if (moved > getWidth() / 4f) {
                setCurrentItem(currentItem - 1);
            }
        }
        return handled;
    }

    /** Hides every page but the current one, drops pages past the count, and shows (or adds) it. */
    private void showCurrentItem() {
        int count = adapter.getItemCount();
        int item = Math.max(0, Math.min(currentItem, count - 1));
        FragmentTransaction transaction = adapter.fragmentManager().beginTransaction();
        for (Iterator<Map.Entry<Integer, Fragment>> it = pages.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Fragment> entry = it.next();
            if (entry.getKey() >= count) {
                transaction.remove(entry.getValue());
                it.remove();
            } else if (entry.getKey() != item) {
                // Pages that are left stay added but hidden, whereas AndroidX's adapter removes
                // the fragments of pages that scroll far away and saves their state.
                transaction.hide(entry.getValue());
            }
        }
        if (count > 0) {
            Fragment shown = pages.get(item);
            if (shown == null) {
                shown = adapter.createFragment(item);
                pages.put(item, shown);
                transaction.add(page.getId(), shown);
            } else {
                transaction.show(shown);
            }
        }
        transaction.commit();
        if (item != currentItem) {
            currentItem = item;
            callbacks.forEach(callback -> callback.onPageSelected(currentItem));
        }
    }

    /** Told when the current page changes. */
    public abstract static class OnPageChangeCallback {
        /**
         * This is the only method and the only one called, whereas AndroidX's callback also has
         * onPageScrolled and onPageScrollStateChanged.
         */
        public void onPageSelected(int position) {
        }
    }
}
