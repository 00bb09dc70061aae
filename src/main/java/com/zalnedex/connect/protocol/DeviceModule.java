/*
 * Speaker module 0x06 that tracks connected source devices. requestStatus and selectDevice send
 * frames through the shared connection. Replies with opcode 0x0A give the connected device count
 * and replies with 0x0D give the active device index, both read from byte 5 and stored in
 * DeviceStore.
 */
package com.zalnedex.connect.protocol;

import java.util.Hashtable;
import java.util.List;

public class DeviceModule extends FeatureModule {
    public DeviceCommands commands = new DeviceCommands();
    public DeviceStore settings = new DeviceStore();

    public byte moduleId() {
        return 0x06;
    }

    public class Opcode {
        public final byte code;
        Opcode(int code) {
            this.code = (byte)code;
        }
    }

    @Override
    public void attach(SpeakerConnection connection) {
        super.attach(connection);
        // Overwrites the store's 0 default, so getConnectedDeviceCount returns -1 until a 0x0A
        // reply has been handled.
        settings.setConnectedDeviceCount(-1);
    }

    public void handleMessage(List<Byte> message) {
        var opcode = new DeviceModule.Opcode(message.get(3));

        switch (opcode.code) {
            case 0x0A:
                // The Byte is widened with its sign, so a byte above 0x7F is stored as a negative
                // int.
                settings.setConnectedDeviceCount(message.get(5));
                break;
            case 0x0D:
                settings.setActiveDeviceIndex(message.get(5));
                break;
        }
    }

    public class DeviceStore {
        private Hashtable<String, Object> values;

        DeviceStore() {
            this.values = new Hashtable<>();
        }

        void setActiveDeviceIndex(int index) {
            values.put("Active Device Index", index);
        }

        void setConnectedDeviceCount(int count) {
            values.put("Connected Device Count", count);
        }

        public int getConnectedDeviceCount() {
            return ((int)values.getOrDefault("Connected Device Count", 0));
        }
    }

    public class DeviceCommands {
        public void requestStatus() {
            connection.sendCommand((byte)0x06, (byte)0x09);
        }

        public void selectDevice(int device) {
            var command = buildCommand((byte)0x0B, 1);
            // Only the low 8 bits of device are sent.
            command.add((byte)device);
            connection.send(command);
        }
    }
}
