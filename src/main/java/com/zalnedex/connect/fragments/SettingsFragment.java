/*
 * Shows the settings tab for the primary product. It offers four two-button rows (auto connect,
 * auto play, FM region, standby), an about page with the app version and manual links, and a reset
 * confirmation dialog. onCreateView builds the rows and listeners first, then observes the view
 * model's ProductList, whose emissions reach bindDevice; that stores the primary product in device
 * and attaches a ConnectionListener. Row clicks send commands on device's connection, the listener
 * answers reads by requesting fresh values, and messages re-highlight rows from the connection's
 * cached settings. device and the listener are shared by all rows, detached in onPause and
 * reattached in onResume.
 */
package com.zalnedex.connect.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.zalnedex.connect.R;
import com.zalnedex.connect.Util;
import com.zalnedex.connect.viewmodel.SettingsViewModel;
import com.zalnedex.connect.viewmodel.DeviceViewModelFactory;
import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.product.ProductFactory;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.protocol.ConnectionListener;
import com.zalnedex.connect.ui.view.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends BaseTabFragment {
    public static final String TAG = SettingsFragment.class.getSimpleName();
    private Product device;
    private ConnectionListener connectionListener;
    private SettingsViewModel viewModel;
    private List<SettingRow> rows;
    private View settingsPage;
    private View aboutPage;
    /**
     * Main-thread handler passed to Util.animateViewSwap whenever the settings and about pages are
     * swapped.
     */
    private Handler handler = new Handler(android.os.Looper.getMainLooper());
    /**
     * Filled by setupViews with two entries: index 0 holds the formatted version text and index 1
     * the formatted build text, and toggleVersionText reads both.
     */
    private List<String> versionTexts = new ArrayList<>();

    // product codes whose devices have no FM region setting
    private final static List<Short> fmRegionHiddenTypes = new ArrayList<Short>() {{
        add(ProductFactory.ProductId._BF100.code);
    }};
    /**
     * Order matters: a row's position here becomes its tag number, which selects the command in
     * SettingRow, so 0 is auto connect, 1 auto play, 2 FM region and 3 standby.
     */
    private final static int[] settingsLayoutIds = new int[] {
            R.id.autoConnectLayout,
            R.id.autoPlayLayout,
            R.id.fmRegionLayout,
            R.id.standbyLayout
    };
    /**
     * Each of these views carries a numeric product id as its tag, which openLinkFromTag parses to
     * pick the manual URL.
     */
    private final static int[] manualButtonIds = new int[] {
            R.id.manual_bf100,
            R.id.manual_bf200,
            R.id.manual_bf400,
            R.id.manual_tgt
    };

    private void initDeviceObserver()
    {
        observeDevice();
    }

    private void postRefresh()
    {
        // Posting to the main looper lets the connection callback return before the activity's
        // factoryReset runs on the UI thread.
        new Handler(android.os.Looper.getMainLooper()).post(() -> { refreshActivity(); });
    }

    private void refreshActivity()
    {
        MainActivity.from(getContext()).factoryReset();
    }

    /**
     * Wraps one settings row layout: an icon that opens an explanation, plus a nested LinearLayout
     * whose TextViews are the two choices, the first of which stands for the true, region 2 or
     * one-hour option.
     */
    private class SettingRow {
        private List<TextView> buttons = new ArrayList<>();
        private View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        // The first button means true; for example a click on the second button of the standby row
        // sends 36.0 * 3600 = 129600 seconds, while the first sends 3600.
        boolean b = v.getId() == buttons.get(0).getId();
                switch ((int)v.getTag()) {
                    case 0: device.getConnection().settings.commands.setAutoConnect(b); break;
                    case 1: device.getConnection().settings.commands.setAutoPlay(b); break;
                    // Region 2 for the first button and 1 for the second; refresh maps them back
                    // the same way.
                    case 2: device.getConnection().fmTuner.commands.setRegion(b ? 2 : 1); break;
                    case 3: device.getConnection().system.commands.setOffDelay((b ? 1.0F : 36.0F) * 3600.0F); break;
                }
                // The highlight is set right after sending, before any reply, and the next refresh
                // from cached connection values can replace it.
                highlightSelected(v);
            }
        };
        private View.OnClickListener iconListener = v -> showExplanation(v);

        /**
         * tagNumber is the row's index in settingsLayoutIds; it is copied onto every direct child
         * and every button so the shared listeners can tell which setting was touched. Children
         * that are neither ImageView nor LinearLayout get the tag but no listener, and every child
         * of a nested LinearLayout is cast to TextView, so any other view there throws
         * ClassCastException.
         */
        public SettingRow(LinearLayout container, int tagNumber) {
            for (int i = 0; i < container.getChildCount(); ++i) {
                View kid = container.getChildAt(i);
                kid.setTag(tagNumber);
                if (kid instanceof ImageView) {
                    kid.setOnClickListener(iconListener);
                }
                else if (kid instanceof LinearLayout) {
                    LinearLayout p = (LinearLayout)kid;
                    for (int j = 0; j < p.getChildCount(); ++j) {
                        TextView b = (TextView)p.getChildAt(j);
                        b.setTag(tagNumber);
                        b.setOnClickListener(buttonListener);
                        buttons.add(b);
                    }
                }
            }
            // Rows built while no device is bound stay unhighlighted until refreshRows runs.
            if (device != null) refresh();
        }

        /**
         * Resolves the theme's selected tint and applies it only to the button whose id equals v's
         * id, clearing the tint on the others; an exception is logged and leaves the remaining
         * buttons untouched.
         */
        private void highlightSelected(View v) {
            TypedValue color = new TypedValue();
            MainActivity.getThemeFor(getActivity()).resolveAttribute(R.attr.buttonSelectedBackgroundTint, color, true);
            ColorStateList colorStateList = ColorStateList.valueOf(color.data);
            try {
                for (TextView b : buttons) {
                    b.setBackgroundTintList(b.getId() == v.getId() ? colorStateList : null);
                    b.postInvalidate();
                }
            }
            catch (Exception e) {
                Log.d(TAG, "ERROR:\n" + e.getMessage());
            }
        }

        /**
         * Reads the values cached on the connection rather than asking the device, and needs
         * buttons.get(0) to exist. For standby, 3600 seconds or less selects the first button, so
         * 7200 selects the second.
         */
        public void refresh() {
            if (device != null) {
                switch ((int)buttons.get(0).getTag()) {
                    case 0: highlightSelected(buttons.get(device.getConnection().settings.settings.isAutoConnect() ? 0 : 1)); break;
                    case 1: highlightSelected(buttons.get(device.getConnection().settings.settings.isAutoPlay() ? 0 : 1)); break;
                    case 2: highlightSelected(buttons.get(device.getConnection().fmTuner.settings.getRegion() == 2 ? 0 : 1)); break;
                    case 3: highlightSelected(buttons.get(device.getConnection().system.state.getOffDelayTime() <= 3600 ? 0 : 1)); break;
                }
            }
        }

        /**
         * A tag outside 0 to 3 leaves both ids at zero and no dialog is shown. The dialog takes
         * the primary product's theme, so that product must be non-null here.
         */
        private void showExplanation(View v) {
            int title = 0, question = 0;
            switch ((int)v.getTag()) {
                case 0: title = R.string.bullfrog_settings_auto_connect;
                        question = R.string.settings_auto_connect_explanation; break;
                case 1: title = R.string.bullfrog_settings_auto_play;
                        question = R.string.settings_auto_play_explanation; break;
                case 2: title = R.string.bullfrog_settings_fm_region;
                        question = R.string.settings_fm_region_explanation; break;
                case 3: title = R.string.bullfrog_settings_bt_standby;
                        question = R.string.settings_bt_standby_explanation; break;
            }
            if (title > 0 && question > 0) {
                final int theme = ((MainActivity)getActivity()).settings.getPrimary().getThemeResId();
                AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), theme));
                builder.setTitle(getString(title));
                builder.setMessage(getString(question));
                builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
                builder.create().show();
            }
        }
    }

    /**
     * If the shown text, lower-cased, contains "build", it is reset to the version alone;
     * otherwise the build text is appended, so each tap alternates between the two forms.
     */
    private void toggleVersionText(TextView t, View element) {
        String p = versionTexts.get(0);
        String text = t.getText().toString().toLowerCase();
        t.setText(text.contains("build") ? p : p + versionTexts.get(1));
    }

    private void openLinkFromTag(TextView t, View element) {
        // The tag must parse as an integer product id; a non-numeric tag throws
        // NumberFormatException.
        final Uri uri = ProductFactory.createFromId(Integer.parseInt(t.getTag().toString()), getContext()).getManualUrl();
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * The okay button sends requestStatus on the system commands and then cancels the dialog.
     */
    private void confirmFactoryReset(Dialog dialog, View view) {
        device.getConnection().system.commands.requestStatus();
        dialog.cancel();
    }

    /**
     * Reuses the master_simulation_question layout with the reset text; the cancel button only
     * closes the dialog.
     */
    private void showFactoryResetDialog(View element) {
        final Dialog dialog = new Dialog(getActivity());
        final View frv = View.inflate(getActivity(), R.layout.master_simulation_question, null);
        ((TextView)frv.findViewById(R.id.master_simulation_question_text)).setText(R.string.bullfrog_settings_factory_reset);
        frv.findViewById(R.id.master_simulation_question_okay).setOnClickListener(view -> confirmFactoryReset(dialog, view));
        frv.findViewById(R.id.master_simulation_question_cancel).setOnClickListener(view -> { dialog.cancel(); });
        // requestWindowFeature has to come before setContentView, or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(frv);
        dialog.show();
    }

    private void showAbout(View v) {
        Util.animateViewSwap(settingsPage, aboutPage, true, handler);
    }

    private void showSettings(View v) {
        Util.animateViewSwap(aboutPage, settingsPage, false, handler);
    }

    private void bindDevice(final ProductList devices) {
        // Rebinding happens only when the primary product changes, so repeated emissions of the
        // same product add no second listener. The old product's listener is removed.
        if (device != devices.getPrimary()) {
            if (device != null) device.getConnection().removeListener(connectionListener);
            if ((device = devices.getPrimary()) != null) {
                // Rows are refreshed from the new product's cached values before its listener
                // starts delivering updates.
                refreshRows();
                // The listener is kept in connectionListener so onPause, onResume and the next
                // rebind remove or re-add this same instance.
                device.getConnection().addListener(connectionListener = new ConnectionListener() {
                    @Override
                    public void onRead(Byte module, Byte command, Byte value) {
                        // A read makes the matching current value get requested again. module 0
                        // with value 2 posts the refresh, and value 46 requests standby time.
                        // module 2 with value 19 or 25 requests auto connect or auto play. module
                        // 2 or 3 with value 14 requests FM region.
                        switch (module) {
                            default: break;
                            case 0:
                                switch (value) {
                                    default: break;
                                    case 2: postRefresh(); break;
                                    case 46: device.getConnection().system.commands.requestOffDelayTime(); break;
                                }
                                break;

                            case 2:
                                switch (value) {
                                    case 19: device.getConnection().settings.commands.requestState(); break;
                                    case 25: device.getConnection().settings.commands.requestFirmwareVersion(); break;
                                }
                                // falls through to the FM region check
                            case 3:
                                if (value == 14) device.getConnection().fmTuner.commands.requestRegion();
                                break;
                        }
                    }

                    @Override
                    public void onWrite(Byte module, Byte command, Byte status) { }

                    @Override
                    public void onMessage(Byte module, Byte command, List<Byte> message) {
                        // Every incoming message, whatever its module, re-highlights all rows from
                        // the cached values.
                        refreshRows();
                    }
                });
            }
        }
    }

    /**
     * Must run before the view model is observed, since bindDevice calls refreshRows, which
     * iterates rows.
     */
    private void setupViews(View v) {
        rows = new ArrayList<>();
        MainActivity.from(getContext());

        for (int id : settingsLayoutIds) {
            // rows.size() read before each add gives tags 0, 1, 2 and 3 in array order.
            rows.add(new SettingRow(v.findViewById(id), rows.size()));
        }

        try {
            Resources r = getResources();
            // versionName is split on spaces and needs at least two parts: "1.4 57" gives version
            // "1.4" and build "57", while a name with no space makes get(1) throw
            // IndexOutOfBoundsException.
            List<String> p = Arrays.asList(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName.split(" "));
            versionTexts.add(r.getString(R.string.app_version, p.get(0)));
            versionTexts.add(r.getString(R.string.app_build, p.get(1)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final TextView versionText = (TextView)v.findViewById(R.id.app_version);
        // If the package lookup above failed, versionTexts is empty and this get(0) throws.
        versionText.setText(versionTexts.get(0));
        versionText.setOnClickListener(e -> toggleVersionText(versionText, e));

        for (int id : manualButtonIds) {
            final TextView button = v.findViewById(id);
            button.setOnClickListener(e -> openLinkFromTag(button, e));
        }

        settingsPage = v.findViewById(R.id.bf400_settings_settings);
        aboutPage = v.findViewById(R.id.bf400_settings_about);

        v.findViewById(R.id.button_factory_reset).setOnClickListener(this::showFactoryResetDialog);
        v.findViewById(R.id.button_about).setOnClickListener(this::showAbout);
        v.findViewById(R.id.bf400_settings_settings_button).setOnClickListener(this::showSettings);
    }

    private void observeDevice() {
        // Tied to the view lifecycle owner, so updates stop when the view is destroyed. It is
        // called from both initViewModel and initDeviceObserver, so one emission can reach
        // bindDevice more than once, and its identity check makes the repeats do nothing.
        viewModel.getDeviceState().observe(getViewLifecycleOwner(), this::bindDevice);
    }

    private void refreshRows() {
        for (SettingRow row : rows)
            row.refresh();

        // Uses getView, so it relies on being called while the fragment's view exists.
        if (device != null && fmRegionHiddenTypes.contains(device.getProductCode())) {
            getView().findViewById(R.id.fmRegionLayout).setVisibility(View.GONE);
        }
    }

    private void initViewModel()
    {
        MainActivity activity = MainActivity.from(getActivity());
        // The view model is scoped to the activity, and the factory is used only when the activity
        // has no SettingsViewModel yet, so a later fragment reuses the lifecycle owner passed on
        // first creation.
        viewModel = new ViewModelProvider(requireActivity(), new DeviceViewModelFactory(activity.connectionManager, getViewLifecycleOwner())).get(SettingsViewModel.class);
        observeDevice();
    }

    @Override
    public int getIconRes() { return R.drawable.tab_settings_50px; }

    @Override
    public void onResume() {
        super.onResume();
        // device is taken from the activity settings here and cleared to null in onPause, and its
        // listener is added here and removed there. While it is null, row refreshes do nothing.
        device = ((MainActivity)getActivity()).settings.getPrimary();
        if (device != null && connectionListener != null) device.getConnection().addListener(connectionListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (device != null) device.getConnection().removeListener(connectionListener);
        // With device null, the next bindDevice treats any non-null primary product as new and
        // binds it.
        device = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getPrimary must be non-null when the view is created, as its theme resource styles the
        // inflated layout.
        final int theme = ((MainActivity)getActivity()).settings.getPrimary().getThemeResId();
        final LayoutInflater localInflater = inflater.cloneInContext(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), theme));
        View v = localInflater.inflate(R.layout.fragment_settings, container, false);
        // setupViews runs before initViewModel so rows exist when the first ProductList arrives.
        setupViews(v);

        initViewModel();
        initDeviceObserver();

        return v;
    }
}
