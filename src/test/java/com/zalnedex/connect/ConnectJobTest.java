/*
 * Drives a Bluetooth connection end to end. One path runs through MainActivity's device list
 * against a Speaker. The other calls a BleConnection directly and fires its GATT callbacks through
 * Robolectric's shadow. The checks cover the state names shown on the way to Ready, the setup
 * commands, which product the primary and secondary speakers get, reconnection to the saved
 * address, a disconnect while the transmitter waits, and a repeated descriptor write. states steps
 * the looper one task at a time, and transmitters counts live transmitter threads from their
 * stacks.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.widget.ListView;

import com.zalnedex.connect.bluetooth.BleConnection;
import com.zalnedex.connect.bluetooth.BleDevice;
import com.zalnedex.connect.bluetooth.DeviceCallback;
import com.zalnedex.connect.product.Bf200Product;
import com.zalnedex.connect.product.Bf400Product;
import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {
    @Test
    public void connectingSetsUpTheSpeakerAndItsSecondary() {
        MainActivity activity = App.start(true).get();
        Speaker speaker = new Speaker(App.ADDRESS, "Kicker BF200", 0x0101);
        activity.findViewById(R.id.button_available_devices).performClick();
        App.idle();
        speaker.advertise();
        App.idle();
        ListView list = activity.findViewById(R.id.listview_available_devices);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // states runs one looper task at a time so that each state name in between is seen; a full
        // idle would pass straight to the last one.
        assertEquals(List.of("Connecting", "Connected", "Services Discovered", "Ready"), states(activity));
        // Once 6/0x09 arrives, the four other setup commands are asserted without waiting, so they
        // must already have gone out.
        App.waitFor(() -> App.sent(speaker, 6, 0x09));
        assertTrue(activity.settings.getPrimary() instanceof Bf200Product);
        assertTrue(App.sent(speaker, 0, 0x07) && App.sent(speaker, 1, 0x2F) && App.sent(speaker, 2, 0x14)
                && App.sent(speaker, 7, 0x10));

        // A 6/0x0A report with payload 1 must give a Bf200Product as secondary and a 6/0x0B
        // command back to the speaker.
        speaker.push(6, 0x0A, 1);
        App.waitFor(() -> activity.settings.getSecondary() instanceof Bf200Product);
        assertTrue(App.sent(speaker, 6, 0x0B));

        // Losing the link starts a new MainActivity and finishes the current one.
        speaker.disconnect();
        App.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSavedSpeakerReconnectsOnTheNextStart() {
        MainActivity first = App.start(true).get();
        Speaker speaker = App.connect(first, 0x0100);
        assertTrue(first.settings.getPrimary() instanceof Bf400Product);
        // The connected address is stored, which is what the next start reconnects to.
        assertEquals(App.ADDRESS, first.connectionManager.readSavedDevice());

        // A second App.start builds a new activity with no list pick, so advertising alone must
        // bring the saved speaker back to the controls and to Ready.
        MainActivity activity = App.start(true).get();
        speaker.advertise();
        App.waitFor(() -> activity.settings.getPrimary() instanceof Bf400Product
                && activity.findViewById(R.id.mainControlsView).isShown());
        assertEquals("Ready", activity.connectedDevice.getStateName());
    }

    @Test
    public void aDisconnectBeforeAnyWriteEnds() throws InterruptedException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(App.ADDRESS);
        BleConnection connection = new BleConnection(device, 0);
        connection.connect(RuntimeEnvironment.getApplication());
        // The shadow device keeps every GATT opened on it. The first is the one connect just
        // created, and its stored callback belongs to the connection.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // the notifications are on: the transmitter starts and waits for a packet
        shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, null, 0);
        // The test waits for state 5 before disconnecting, so the transmitter is already waiting
        // when disconnect runs.
        App.waitFor(() -> connection.getState() == 5);
        // The disconnect runs on a daemon thread joined for at most 2 s, so it cannot hang the
        // test; the state assertion then decides the result.
        Thread disconnect = new Thread(() -> connection.disconnect(false));
        disconnect.setDaemon(true);
        disconnect.start();
        disconnect.join(2000);
        assertEquals(-1, connection.getState());
    }

    @Test
    public void eachStepIsToldByItsNameWithNoErrorOnTheWay() {
        Speaker speaker = new Speaker(App.ADDRESS, "Kicker Speaker", 0x0100);
        BleConnection connection = new BleConnection(speaker.device, 0);
        // A thread-safe list, because the listener and callback may be called off the main thread
        // while waitFor reads the list.
        List<String> told = new CopyOnWriteArrayList<>();
        connection.addStateListener(new BleDevice.DeviceStateListener() {
            public void onConnecting() { told.add("connecting"); }
            public void onConnected() { told.add("connected"); }
            public void onServicesDiscovered() { told.add("services discovered"); }
            public void onReady() { told.add("ready"); }
        });
        connection.setCallback(new DeviceCallback() {
            public void onDataReceived(List<Byte> dataIn) { }
            public void onDone() { }
            public void onStatusChanged(int state) { }
            // Errors go into the same list, so the exact-list assertion also proves that no error
            // occurred and that the four steps came in order.
            public void onError() { told.add("error"); }
            public void onReady() { }
        });
        connection.connect(RuntimeEnvironment.getApplication());
        App.waitFor(() -> told.contains("ready"));
        assertEquals(List.of("connecting", "connected", "services discovered", "ready"), told);
    }

    @Test
    public void aFurtherDescriptorWriteEndsTheEarlierTransmitterAndKeepsTheTwoConnections() {
        MainActivity activity = App.start(true).get();
        App.connect(activity, 0x0100);
        BluetoothGatt gatt = shadowOf(activity.connectedDevice.getDevice()).getBluetoothGatts().get(0);
        long transmitters = transmitters(false);
        shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, null, 0);
        // The new transmitter waits for packets only once its ready listeners have run.
        App.waitFor(() -> activity.connectedDevice.getState() == 5 && transmitters(false) == transmitters
                && transmitters(true) == transmitters);
        App.idle();
        List<Integer> connections = new ArrayList<>();
        // observe delivers the current device map once the activity is active and records how many
        // connections the speaker's entry holds. Exactly one delivery, of 2, is expected.
        activity.connectionManager.getDevices().observe(activity, devices -> connections.add(devices.get(App.ADDRESS).getConnections().size()));
        App.idle();
        assertEquals(List.of(2), connections);
    }

    /** How many transmitter threads are running, or with waiting set, wait for a packet. */
    private static long transmitters(boolean waiting) {
        // Scans every live thread's stack for a frame of BleConnection$Transmitter. With waiting
        // set, only threads in WAITING count, not those in TIMED_WAITING or BLOCKED.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> !waiting || thread.getKey().getState() == Thread.State.WAITING)
                .filter(thread -> Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().endsWith("BleConnection$Transmitter"))).count();
    }

    /** Runs the main looper a task at a time, noting each state the connected device goes through. */
    private static List<String> states(MainActivity activity) {
        List<String> states = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        while (!states.contains("Ready") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String state = activity.connectedDevice == null ? null : activity.connectedDevice.getStateName();
            // A name is added only when it differs from the last one, so repeated readings between
            // tasks collapse, and a timeout shows up as a shorter list.
            if (state != null && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        return states;
    }
}
