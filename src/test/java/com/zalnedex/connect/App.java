/*
 * Shared helpers for the Robolectric tests. They seed stored preferences, Bluetooth, location and
 * permission state, build MainActivity, connect it to a Speaker and decode what that speaker
 * receives. The app works on background threads, so most helpers end in idle or waitFor, which
 * drain the main looper until a condition holds. On the first start a versions server is created
 * and published through a system property. It answers from VERSIONS and counts each lookup in
 * ASKED, so tests can set the latest firmware and also see how often it was asked for.
 */
package com.zalnedex.connect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnedex.connect.ui.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.Speaker;
import standin.VersionsServer;

/** Opens the app as a user would, and waits for what runs on other threads. */
public final class App {
    static final String ADDRESS = "00:11:22:33:44:55";
    /** How many times the versions server was asked for each product code. */
    static final Map<Object, Integer> ASKED = new ConcurrentHashMap<>();
    /** The versions server's table: product code to latest firmware. */
    static final Map<Integer, String> VERSIONS = new ConcurrentHashMap<>() {
        @Override
        public String get(Object code) {
            // Each get through this map, whether or not it finds an entry, adds one to that code's
            // count, starting from 1.
            ASKED.merge(code, 1, Integer::sum);
            return super.get(code);
        }
    };
    private static VersionsServer versions;
    /**
     * Same four permissions in the same order as the app's request, so index 1 is fine location
     * and indexes 0 and 2 are the Bluetooth ones.
     */
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Bluetooth and location on, the first run's tutorial seen; the permission answer as given. */
    static ActivityController<MainActivity> start(boolean locationGranted) {
        serveVersions();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the stored version code is in place before the activity
        // is created below.
        app.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit().putInt("version_code", 8).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Without the location grant only indexes 0 and 2, scan and connect, are granted, and both
        // location permissions stay denied.
        if (locationGranted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        } else {
            shadowOf(app).grantPermissions(PERMISSIONS[0], PERMISSIONS[2]);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The answer is delivered by hand right after create and before start, with request code
        // 100. Index 1 holds denied (-1) or granted (0) to match the grants above.
        controller.get().onRequestPermissionsResult(100, PERMISSIONS, new int[] {0, locationGranted ? 0 : -1, 0, 0});
        controller.start().resume().visible();
        idle();
        return controller;
    }

    /** Opens the device list, picks the speaker stand-in and waits for its controls. */
    static Speaker connect(MainActivity activity, int productCode) {
        Speaker speaker = new Speaker(ADDRESS, "Kicker Speaker", productCode);
        activity.findViewById(R.id.button_available_devices).performClick();
        idle();
        speaker.advertise();
        idle();
        ListView list = activity.findViewById(R.id.listview_available_devices);
        // Clicks position 0, so the speaker must be the first row listed; getView with no recycled
        // view builds the row the click passes along.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Returns only once a primary product is set and the controls view exists and is shown,
        // and fails after five seconds otherwise.
        waitFor(() -> activity.settings.getPrimary() != null && activity.findViewById(R.id.mainControlsView) != null
                && activity.findViewById(R.id.mainControlsView).isShown());
        return speaker;
    }

    /** The commands the speaker receives from the action (n at least), as "module/opcode payload". */
    static List<String> sends(Speaker speaker, int n, Runnable action) throws InterruptedException {
        int from = speaker.received.size();
        action.run();
        App.waitFor(() -> speaker.received.size() >= from + n);
        // let any further command in
        Thread.sleep(50);
        App.idle();
        // Each command is a byte array with the module at index 2 and the opcode at 3. When index
        // 4 holds 5, the payload is a four-byte float from index 5; otherwise it is the byte at 5.
        // For example, module 2, opcode 0x13 and payload byte 1 give "2/13 1".
        return speaker.received.subList(from, speaker.received.size()).stream()
                .map(c -> String.format("%d/%02X %s", c[2], c[3], c[4] == 5 ? "" + ByteBuffer.wrap(c, 5, 4).getFloat() : "" + c[5]))
                .collect(Collectors.toList());
    }

    /** Whether the speaker has received a command for this module and opcode. */
    static boolean sent(Speaker speaker, int module, int opcode) {
        // Casting the opcode to byte lets values above 0x7F match the signed byte at index 3, as
        // 0xA0 matches -96.
        return speaker.received.stream().anyMatch(c -> c[2] == module && c[3] == (byte) opcode);
    }

    /** Points the app at the versions server stand-in, started once. */
    static void serveVersions() {
        // The static field keeps one server for later calls, and only its creation sets the system
        // property and resets the table.
        if (versions == null) {
            try {
                versions = new VersionsServer(VERSIONS);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            System.setProperty("connect.versions.url", versions.url());
            resetVersions();
        }
    }

    /** Every product's latest firmware on the versions server back to 1.0.0. */
    static void resetVersions() {
        for (int code = 0x0100; code <= 0x0103; code++) VERSIONS.put(code, "1.0.0");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to five seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Real time bounds the loop, since the wait is for background threads and not for the
        // looper's scheduled delays.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the text views a user sees below the given view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view adds nothing and its subtree is skipped. Empty texts are dropped, and the
        // order is depth-first, each view before its children.
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
