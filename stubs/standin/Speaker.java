// Stand-in for a Bluetooth LE speaker (a device, not here): plays one under Robolectric's Bluetooth shadows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Appears in scans under its name, accepts the GATT connection, offers the service with its TX
 * and RX characteristics (RX allowing notifications), acknowledges each command written to TX
 * with status 0 (the product info request, module 0 opcode 7, with its product code instead) and
 * sends replies as RX notifications on the main looper, where discovery and descriptor writes
 * also answer, as a radio link would, later. push() sends any other frame a speaker sends.
 */
public class Speaker {
    private static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID TX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID RX = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every command the app has written, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    private final int productCode;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;

    public Speaker(String address, String name, int productCode) {
        this.productCode = productCode;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Shows the speaker to every scan running now. */
    public void advertise() {
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
    }

    /** Sends one frame FF 55 module opcode length payload checksum to the app. */
    public void push(int module, int opcode, int... payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x55;
        frame[2] = (byte) module;
        frame[3] = (byte) opcode;
        frame[4] = (byte) (payload.length + 1);
        int sum = module + opcode + payload.length + 1;
        for (int i = 0; i < payload.length; i++) {
            frame[5 + i] = (byte) payload[i];
            sum += payload[i];
        }
        frame[frame.length - 1] = (byte) ~sum;
        main.post(() -> {
            rx.setValue(frame);
            app.onCharacteristicChanged(gatt, rx);
        });
    }

    /** The speaker goes out of range. */
    public void disconnect() {
        main.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                main.post(() -> { if (!shadowOf(g).isClosed()) app.onDescriptorWrite(g, descriptor, status); });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                byte[] command = written.getValue().clone();
                received.add(command);
                app.onCharacteristicWrite(g, written, status);
                if (command[2] == 0 && command[3] == 7) {
                    push(0, 8, productCode >> 8, productCode);
                } else {
                    push(command[2], 1, command[3], 0);
                }
            }
        });
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadowOf(gatt).allowCharacteristicNotification(rx);
        shadowOf(gatt).addDiscoverableService(service);
        main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }
}
