// Stand-in for Material's TabLayout: a row of tabs showing an icon or text, one of them selected.
package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

    private static final int SELECTED_BACKGROUND = 0xFF9E9E9E;
    private static final int UNSELECTED_BACKGROUND = 0xFFDDDDDD;

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    /** Told when a tab is selected, unselected or selected again. */
    public interface OnTabSelectedListener {
        void onTabSelected(Tab selected);

        void onTabUnselected(Tab unselected);

        void onTabReselected(Tab reselected);
    }

    /** One tab: its view is a TextView with the icon drawn above the text. */
    public static class Tab {
        private final TabLayout parent;
        final TextView view;
        int position = -1;
        private Drawable icon;

        Tab(TabLayout parent) {
            this.parent = parent;
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> select());
        }

        /** The icon, or null when the tab has none. */
        public Drawable getIcon() {
            return icon;
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        /** Sets the icon from a drawable resource (a copy of its own, so tinting it stays here). */
        public Tab setIcon(int drawableResId) {
            Drawable drawable = view.getContext().getDrawable(drawableResId);
            icon = drawable == null ? null : drawable.mutate();
            view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            return this;
        }

        /** Selects this tab in its TabLayout; does nothing when the tab is not in one. */
        public void select() {
            // A tab not in the layout is ignored, where Material throws IllegalArgumentException
            // for a tab with no TabLayout.
            if (parent.tabs.contains(this)) {
                parent.selectTab(this);
            }
        }

        void showSelected(boolean isSelected) {
            view.setSelected(isSelected);
            // Selection shows as a grey background, whereas Material draws an indicator line under
            // the selected tab.
            view.setBackgroundColor(isSelected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
        }
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Adds a selection listener. */
    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The tab at index, or null when index is out of range. */
    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Selects tab (null selects none): listeners hear onTabUnselected for the old tab and
     * onTabSelected for the new one, or onTabReselected when it was selected already.
     */
    public void selectTab(Tab tab) {
        Tab old = selected;
        if (old == tab) {
            if (tab != null) {
                for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                    listener.onTabReselected(tab);
                }
            }
            return;
        }
        selected = tab;
        if (old != null) {
            old.showSelected(false);
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabUnselected(old);
            }
        }
        if (tab != null) {
            tab.showSelected(true);
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabSelected(tab);
            }
        }
    }

    /**
     * These are package-private here, whereas Material's newTab, addTab and removeAllTabs are
     * public.
     */
    Tab newTab() {
        return new Tab(this);
    }

    /** Adds tab at the end, unselected. */
    void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        // The tab is left unselected, unlike Material, which selects the first tab added to an
        // empty layout.
        tab.showSelected(false);
        addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Removes every tab without telling the listeners; afterwards no tab is selected. */
    void removeAllTabs() {
        for (Tab tab : tabs) {
            tab.position = -1;
        }
        tabs.clear();
        removeAllViews();
        selected = null;
    }

    Tab selectedTab() {
        return selected;
    }
}
