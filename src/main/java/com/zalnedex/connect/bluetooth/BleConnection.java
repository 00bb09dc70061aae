/*
 * Manages a Bluetooth LE link to one device: connect opens a GATT client whose callback drives the
 * setup, and write queues outgoing packets for a background sender. On connection the callback
 * starts service discovery. Discovery picks the TX and RX characteristics from one service and
 * enables RX notifications, and the completed descriptor write starts a Transmitter thread. Along
 * this path the state field moves through 2, 3, 4 and 5, and write only queues once it is above 4.
 * Incoming notifications reach the DeviceCallback as byte lists, and disconnect stops the threads
 * and then releases or parks the GATT client.
 */
package com.zalnedex.connect.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.google.common.primitives.Bytes;
import com.zalnedex.connect.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleConnection extends BleDevice {

    private static final String TAG = BleConnection.class.getSimpleName();
    /**
     * Receives data, status and readiness events; every use checks for null, so events that arrive
     * before setCallback are dropped.
     */
    private DeviceCallback listener;
    /**
     * Null until the first notification descriptor write completes, and replaced on each one after
     * that.
     */
    private Transmitter transmitter;

    /**
     * Each event from the GATT client opened in connect arrives here; the connection, discovery
     * and descriptor-write handlers together advance the setup.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(device.getAddress(), "packetReceived <:  " + Util.toHexString(characteristic.getValue()));
            if (listener != null) {
                // Boxes the notification bytes one by one into a list, the form that
                // DeviceCallback.onDataReceived takes.
                List<Byte> list = new ArrayList<>();
                for (byte b : characteristic.getValue()) {
                    list.add(b);
                }
                listener.onDataReceived(list);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (transmitter != null) {
                // Ends the wait loops in writePacket and disconnect. Every completed write
                // signals here, whatever its status.
                transmitter.done = true;
            }
            if (listener != null) {
                listener.onDone();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    Log.d(device.getAddress(), "Device connected");
                    // Discovery runs asynchronously, and its result arrives in
                    // onServicesDiscovered.
                    gatt.discoverServices();
                    setState(3);
                    for (DeviceStateListener stateListener : stateListeners) {
                        stateListener.onConnected();
                    }
                    break;
                }
                case BluetoothProfile.STATE_DISCONNECTED: {
                    Log.d("Bluetooth", "Bluetooth disconnect");
                    // Only a link that had reached state 3 or higher is set to -1; a drop while
                    // connecting leaves the state as it was.
                    if (getState() >= 3) {
                        setState(-1);
                    }
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(device.getAddress(), "Device fully connected");
            setState(4);
            // Sending starts only after the notification descriptor write completes. Each such
            // write creates a new Transmitter and thread, and the previous thread is interrupted
            // so that it ends.
            if (transmitThread != null) transmitThread.interrupt();
            transmitter = new Transmitter();
            transmitThread = new Thread(transmitter);
            transmitThread.start();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(device.getAddress(), "Services discovered");
            List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
            Log.v(TAG, String.valueOf(bluetoothGattServices));
            for (int i = 0; i < bluetoothGattServices.size(); i++) {
                Log.v(TAG, "Service: " + bluetoothGattServices.get(i).getUuid().toString());
                // UUIDs are compared as upper-case strings, so the case that toString returns does
                // not affect the match.
                if (bluetoothGattServices.get(i).getUuid().toString().toUpperCase().equals("49535343-FE7D-4AE5-8FA9-9FAFD205E455")) {
                    List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = bluetoothGattServices.get(i).getCharacteristics();
                    for (int j = 0; j < bluetoothGattCharacteristics.size(); j++) {
                        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattCharacteristics.get(j);
                        if (bluetoothGattCharacteristic.getUuid().toString().toUpperCase().equals("49535343-8841-43F4-A8D4-ECBE34729BB3")) {
                            Log.v(TAG, "Characteristic TX:" + bluetoothGattCharacteristic.getProperties());
                            // listener.onReady fires as soon as the TX characteristic is found,
                            // before notifications are on and before any transmitter exists.
                            txCharacteristic = bluetoothGattCharacteristic;
                            if (listener != null) {
                                listener.onReady();
                            }
                        } else if (bluetoothGattCharacteristic.getUuid().toString().toUpperCase().equals("49535343-1E4D-4BD9-BA61-23C647249616")) {
                            Log.v(TAG, "Characteristic RX:" + bluetoothGattCharacteristic.getProperties());
                            rxCharacteristic = bluetoothGattCharacteristic;
                            // A failed notification enable is reported to the listener, but the
                            // descriptor write below still goes ahead.
                            if (!gatt.setCharacteristicNotification(rxCharacteristic, true) && listener != null) {
                                listener.onError();
                            }
                            // 0x2902 is the standard Client Characteristic Configuration
                            // descriptor; writing it asks the peripheral to send notifications,
                            // and its completion arrives in onDescriptorWrite.
                            BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
            // State 4 is set here whether or not the service was found; the transmitter is only
            // started later, from onDescriptorWrite.
            setState(4);
            for (DeviceStateListener stateListener : stateListeners) {
                stateListener.onServicesDiscovered();
            }
        }
    };

    public BleConnection(BluetoothDevice deviceBT, int state) {
        device = deviceBT;
    }

    /**
     * Notifications are switched off before the link goes down. With standby true, only
     * disconnect() is called and gatt is kept. Otherwise the client is closed and gatt is cleared,
     * so the next connect creates a new one.
     */
    private void disconnectGatt(boolean standby) {
        // Skipped when no RX characteristic was found, since then there is no notification to
        // switch off.
        if (rxCharacteristic != null) {
            gatt.setCharacteristicNotification(rxCharacteristic, false);
            BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        if (standby) {
            gatt.disconnect();
        } else {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Every state change goes through here so the listener hears of it; stateListeners are
     * notified separately by the callers.
     */
    private void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.onStatusChanged(state);
        }
    }

    @Override
    public void disconnect(boolean standby) {
        // Ends at 0 when standby is true, and at -1 otherwise.
        int state = -1;
        Log.d(device.getAddress(), standby ? "disconnecting to standby" : "finalize disconnect");
        // The read thread is only interrupted, not waited on.
        if (readThread != null) {
            if (readThread.isAlive() && !readThread.isInterrupted()) {
                readThread.interrupt();
            }
        }
        if (transmitThread != null) {
            if (transmitThread.isAlive() && !transmitThread.isInterrupted()) {
                if (transmitter != null) {
                    // Spins until the current write is acknowledged, times out or fails, so the
                    // transmit thread is not interrupted in the middle of a write.
                    while (!transmitter.done) {
                        // Wait for the pending write to finish
                    }
                }
                transmitThread.interrupt();
            }
        }
        // Without a GATT client there is nothing to release, but the final state is still set
        // below.
        if (gatt != null) {
            Log.d(TAG, String.valueOf(gatt));
            disconnectGatt(standby);
        }
        if (standby) {
            state = 0;
        }
        setState(state);
    }

    @Override
    public void connect(Context context) {
        Log.v(TAG, String.valueOf(context));
        // State 2 and onConnecting are reported before the GATT client exists.
        setState(2);
        for (DeviceStateListener stateListener : stateListeners) {
            stateListener.onConnecting();
        }
        Log.v(TAG, "GATT CONNECTION:" + gatt);
        // A client left from an earlier connection, including one kept by a standby disconnect, is
        // closed first so it is not left open when gatt is replaced.
        if (gatt != null) {
            disconnectGatt(false);
        }
        // autoConnect is false, so a direct connection attempt is made rather than waiting for the
        // device to appear.
        gatt = this.device.connectGatt(context, false, this.gattCallback);
    }

    @Override
    public void setCallback(DeviceCallback listener) {
        this.listener = listener;
    }

    @Override
    public void write(List<Byte> packet) {
        // Only state 5, set when the transmitter thread starts, passes this check; packets written
        // earlier are not queued.
        if (getState() > 4) {
            if (this.transmitter != null) {
                this.transmitter.enqueue(packet);
            }
        }
    }

    /**
     * Sends queued packets on its own thread, one chunk at a time, waiting for each write to be
     * acknowledged so only one characteristic write is outstanding.
     */
    private class Transmitter implements Runnable {
        /**
         * False only while a chunk write is outstanding; the transmit thread and the GATT callback
         * both write it, hence volatile.
         */
        public volatile boolean done;
        /**
         * Filled by write() on the caller's thread and drained by run(); the copy-on-write list
         * lets both touch it without locking.
         */
        private List<Collection<Byte>> queue;
        /**
         * Replaced by run() on each pass; volatile so that enqueue counts down the latch run is
         * currently waiting on.
         */
        private volatile CountDownLatch signal;

        private Transmitter() {
            this.queue = new CopyOnWriteArrayList<>();
            this.signal = new CountDownLatch(1);
            // Starts true so that a disconnect before any write does not spin.
            this.done = true;
        }

        /**
         * The packet is added before the latch is released, so run finds it when it wakes.
         */
        private void enqueue(Collection<Byte> packet) {
            queue.add(packet);
            signal.countDown();
        }

        /**
         * Writes one chunk and busy-waits up to 300 ms for onCharacteristicWrite to set done. An
         * interrupt also ends the wait. On a timeout or an exception, done is set so the loop in
         * disconnect can finish.
         */
        public void writePacket(Collection<Byte> p) {
            // Cleared before the write is issued, so an acknowledgement that arrives quickly is
            // not overwritten.
            done = false;
            try {
                txCharacteristic.setValue(Bytes.toArray(p));
                gatt.writeCharacteristic(txCharacteristic);
                // The wait spins without sleeping; 300 ms is the longest one chunk can hold the
                // thread.
                long time = System.currentTimeMillis();
                while (!done && !Thread.currentThread().isInterrupted()) {
                    if ((System.currentTimeMillis() - time) > 300) {
                        Log.d(device.getAddress(), "write timeout");
                        done = true;
                        break;
                    }
                }
            }
            catch (Exception ex) {
                done = true;
                Log.d("DeviceBluetooth", "ERROR:\n" + ex.getMessage());
            }
        }


        @Override
        public void run() {
            Log.d(device.getAddress(), "Transmitter opened");
            // Setting state 5 here is what lets write() start queueing packets.
            setState(5);
            for (DeviceStateListener stateListener : stateListeners) {
                stateListener.onReady();
            }

            do {
                // A fresh latch is made for each wait, because a CountDownLatch cannot be reset
                // once it reaches zero. It is made before the queue is checked, so a packet
                // enqueued after the check counts down this latch and is not left waiting.
                signal = new CountDownLatch(1);
                if (queue.size() == 0) {
                    try {
                        signal.await();
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                // If the list is empty, remove(0) throws; the exception is logged, p stays null
                // and the loop goes round again.
                Collection<Byte> p = null;
                try {
                    p = queue.remove(0);
                } catch (Exception ex) {
                    Log.d("DeviceBluetooth", "ERROR:\n" + ex.getMessage());
                }
                if (p != null) {
                    Log.d(device.getAddress(), String.format("transmit packet :> %s", Util.toHexString(Bytes.toArray(p))));
                    // With Util.simulation set, nothing is written and the packet is only logged.
                    if (!Util.simulation) {
                        // Packets longer than 18 bytes are sent in chunks of 18 bytes
                        if (p.size() > 18) {
                            // For a 40-byte packet c is 2, giving chunks 0–18 and 18–36, and the
                            // 4-byte tail 36–40 is sent below; the interrupt check stops between
                            // chunks.
                            for (int i = 0, c = (int) Math.floor(p.size() / 18.0); i < c; i++) {
                                if (Thread.currentThread().isInterrupted()) {
                                    break;
                                }
                                writePacket(new ArrayList<>(p).subList(i * 18, (i + 1) * 18));
                            }

                            // An interrupt during the chunks ends the whole loop, so the rest of
                            // this packet and the queue are not sent.
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                            // start is the first byte not yet sent; for a 36-byte packet it equals
                            // the size, and no tail write is made.
                            int start = (int) Math.floor(p.size() / 18.0) * 18;
                            if (start < p.size()) {
                                writePacket(new ArrayList<>(p).subList(start, p.size()));
                            }

                        } else {
                            writePacket(p);
                        }
                    } else if (p != null) {
                        Log.d(device.getAddress(), "transmit packet :> SIMULATION_SUCCESS");
                    }
                }
            } while (!Thread.currentThread().isInterrupted());
            Log.d(device.getAddress(), "Transmitter closed");
        }
    }
}
