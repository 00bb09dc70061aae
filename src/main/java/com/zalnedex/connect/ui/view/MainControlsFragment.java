/*
 * Shows the primary device's controls above a tab strip backed by a ViewPager2. It takes the
 * activity-scoped SettingsViewModel and observes its device state. Each update passes through
 * onDeviceChanged, which forwards the list to the activity. When the primary object changes, it
 * moves the connection listener, rebuilds the pager from tabTypes and points the controls view at
 * the new device. That listener requests power state or mute on some reads and refreshes the
 * controls view on each message. It also posts updates of the FM tab label from the tuner's
 * station to the main looper.
 */
package com.zalnedex.connect.ui.view;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zalnedex.connect.R;
import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.tutorial.adapters.TabPagerAdapter;
import com.zalnedex.connect.viewmodel.DeviceViewModelFactory;
import com.zalnedex.connect.fragments.BaseTabFragment;
import com.zalnedex.connect.fragments.EqualizerFragment;
import com.zalnedex.connect.fragments.FmFragment;
import com.zalnedex.connect.fragments.HomeFragment;
import com.zalnedex.connect.fragments.SettingsFragment;
import com.zalnedex.connect.viewmodel.SettingsViewModel;
import com.zalnedex.connect.protocol.ConnectionListener;

import java.util.ArrayList;
import java.util.List;

public class MainControlsFragment extends Fragment {
    public static final String TAG = MainControlsFragment.class.getSimpleName();
    private MainControlsView controlsView;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private SettingsViewModel viewModel;
    private Product device;
    /**
     * The instance currently registered on device's connection; replaced when the primary changes
     * and removed in onDestroyView.
     */
    private ConnectionListener connectionListener;
    private TabPagerAdapter pagerAdapter;
    /**
     * Tab order for the pager. setupPager removes FmFragment from this list for a primary without
     * the FM source, and nothing adds it back for a later primary.
     */
    private List<Class> tabTypes = new ArrayList<Class>() {{
        add(HomeFragment.class);
        add(EqualizerFragment.class);
        add(FmFragment.class);
        add(SettingsFragment.class);
    }};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with the primary device's theme, or with the activity's own while
        // there is no primary yet, so the host must be MainActivity.
        Product primary = ((MainActivity) getActivity()).settings.getPrimary();
        LayoutInflater themedInflater = primary == null ? inflater
                : inflater.cloneInContext(new ContextThemeWrapper(getActivity(), primary.getThemeResId()));

        View root = themedInflater.inflate(R.layout.fragment_main_controls, container, false);
        // Observer callbacks arrive only once the view lifecycle has started, so the views bound
        // on the next line are in place by then.
        initViewModel();
        bindViews(root);
        setupTabColors();
        return root;
    }

    private void setupTabColors() {
        // Selecting tints the tab's drawable with the theme accent, unselecting clears that tint
        // and reselecting does nothing. Tabs whose getIcon() is null are skipped.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getIcon() == null) return;
                TypedValue accent = new TypedValue();
                // accent.data holds the colour resolved from the theme MainActivity.getThemeFor
                // returns for this context.
                Resources.Theme current = MainActivity.getThemeFor(getContext());
                current.resolveAttribute(R.attr.colorAccent, accent, true);
                int color = accent.data;
                tab.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getIcon() == null) return;
                tab.getIcon().clearColorFilter();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Settings reach the activity on every update that has a primary device. The pager is rebuilt
     * and a listener added only when the primary is a different object (reference compare); the
     * old primary's listener is removed. A null primary just clears the device field.
     */
    private void onDeviceChanged(ProductList devices) {
        if (devices.getPrimary() != null) {
            ((MainActivity)getActivity()).onSettingsChanged(devices);
        }
        if (device != devices.getPrimary()) {
            // The old connection is unregistered before the field is overwritten, since after that
            // its reference is gone.
            if (device != null) device.getConnection().removeListener(connectionListener);
            device = devices.getPrimary();
            if (device != null) {
                // setupPager runs before the listener is added and may drop FmFragment from
                // tabTypes for this device.
                setupPager();
                controlsView.setDevice(device);
                device.getConnection()
                        .addListener(connectionListener = new ConnectionListener() {
                            @Override
                            public void onRead(Byte major, Byte mid, Byte minor) {
                                // Read 0x00/0x21 requests power state and read 0x01/0x02 requests
                                // mute; the middle byte is not checked.
                                switch (major) {
                                    case 0x00:
                                        if (minor == 0x21) {
                                            device.getConnection().system.commands.requestPowerState();
                                        }
                                        break;

                                    case 0x01:
                                        if (minor == 0x02) {
                                            device.getConnection().audio.commands.requestMute();
                                            Log.v(TAG, "SET MUTE");
                                        }
                                        break;

                                }
                            }

                            @Override
                            public void onWrite(Byte major, Byte mid, Byte minor) {
                            }

                            @Override
                            public void onMessage(Byte major, Byte mid, List<Byte> values) {
                                // Message 0x00/0x23 requests mute again, and 0x03 with 0x04 or
                                // 0x0d refreshes the FM tab label.
                                switch (major) {
                                    case 0x00:
                                        if (mid == 0x23)
                                            device.getConnection().audio.commands.requestMute();
                                        break;

                                    case 0x03:
                                        if (mid == 0x04 || mid == 0x0d)
                                            scheduleTabUpdate();
                                        break;
                                }
                                // Runs for every message, including types the switch ignores.
                                controlsView.updateUi();
                            }
                        });
                // Sets the first station label for the new device; nothing is posted if the
                // mediator has not made tabs yet.
                scheduleTabUpdate();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes only this fragment's connection listener; the LiveData observer goes away with
        // the view lifecycle.
        if (device != null) device.getConnection().removeListener(connectionListener);
    }

    private void updateFmTabText() {
        // %s prints the float station as Float.toString does, e.g. "93.7".
        String station = String.format("%s", device.getConnection().fmTuner.settings.getStation());
        // Products with code 258 keep their FM tab text. For others, the tab at FmFragment's index
        // in tabTypes is relabelled.
        if (device.getProductCode() != 258) {
            TabLayout.Tab radioTab = tabLayout.getTabAt(tabTypes.indexOf(FmFragment.class));
            radioTab.setText(station);
        }
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        // The adapter's fragment at this position is used only to test its class. The FM tab shows
        // the fixed text "93.7" until updateFmTabText replaces it.
        if (pagerAdapter.createFragment(position).getClass() == FmFragment.class) {
            tab.setText("93.7");
        } else {
            tab.setIcon(pagerAdapter.getTabIconRes(position));
        }
        tab.select();
        tabLayout.selectTab(tabLayout.getTabAt(0));
    }

    private void bindViews(View root) {
        controlsView = root.findViewById(R.id.mainControlsView);
        tabLayout = root.findViewById(R.id.tab_layout);
        viewPager = root.findViewById(R.id.view_pager);
    }

    private void observeDevice() {
        // Tied to the view lifecycle, so updates stop after onDestroyView.
        viewModel.getDeviceState().observe(getViewLifecycleOwner(), this::onDeviceChanged);
    }

    /**
     * Posting to the main looper lets callers on any thread use this. Nothing is posted while the
     * strip has no tabs, because updateFmTabText looks up a tab.
     */
    private void scheduleTabUpdate() {
        if (tabLayout.getTabCount() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::updateFmTabText);
        }
    }

    private void initViewModel() {
        MainActivity activity = MainActivity.from(getActivity());
        // Scoped to the activity, so fragments using the same owner share one SettingsViewModel;
        // the factory matters only when that instance is first created.
        viewModel = new ViewModelProvider(
                requireActivity(),
                new DeviceViewModelFactory(activity.connectionManager, getViewLifecycleOwner())
        ).get(SettingsViewModel.class);
        observeDevice();
    }

    private void setupPager() {
        // Without FM, the FM fragment is left out of both the pager and the mediator's tabs.
        if (!device.sources.contains(Product.Source.FM))
            tabTypes.remove(FmFragment.class);

        List<BaseTabFragment> fragmentList = new ArrayList<>();
        tabTypes.forEach(tabType -> {
            try {
                // Class.forName on the class's own name gives back the same class. Each tab needs
                // a public no-argument constructor, and a tab whose creation throws is printed and
                // left out of fragmentList.
                Class<BaseTabFragment> tabClass = (Class<BaseTabFragment>) Class.forName(tabType.getName());
                BaseTabFragment tabInstance = tabClass.getConstructor().newInstance();
                fragmentList.add(tabInstance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The adapter must be set before attach, since TabLayoutMediator needs the pager's adapter
        // to create one tab per page.
        pagerAdapter = new TabPagerAdapter(this, fragmentList);
        viewPager.setAdapter(pagerAdapter);

        new TabLayoutMediator(
                tabLayout,
                viewPager,
                (tab, position) -> {
                    configureTab(tab, position);
                }).attach();
    }
}
