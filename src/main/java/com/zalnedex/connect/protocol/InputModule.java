/*
 * Speaker module 0x07 for input presets. selectPreset sends opcode 0x0F with the preset in one
 * byte, and requestState sends 0x10. A 0x11 reply stores byte 5 as the selected preset in
 * InputStore.
 */
package com.zalnedex.connect.protocol;

import java.util.Hashtable;
import java.util.List;

public class InputModule extends FeatureModule {
    public InputCommands commands = new InputCommands();
    public InputStore settings = new InputStore();

    @Override
    public byte moduleId() {
        return 0x07;
    }

    public void handleMessage(List<Byte> command) {
        var opcode = new Opcode(command.get(3));

        switch (opcode.code) {
            case 0x11:
                // The Byte is sign-extended, so values above 0x7F become negative.
                settings.setSelectedPreset(command.get(5));
                break;
        }
    }

    public class Opcode {
        public final byte code;
        Opcode(int code) {
            this.code = (byte)code;
        }
    }

    public class InputStore {
        private Hashtable<String, Object> values;

        InputStore() {
            this.values = new Hashtable<>();
        }

        void setSelectedPreset(int preset) {
            values.put("Selected Preset", preset);
        }

        public int getSelectedPreset() {
            // Reads as -1 until a 0x11 reply has been handled.
            return (int)values.getOrDefault("Selected Preset", -1);
        }
    }

    public class InputCommands {
        public void requestState() {
            connection.sendCommand((byte)0x07, (byte)0x10);
        }

        public void selectPreset(int preset) {
            var command = buildCommand((byte)0x0F, 1);
            // Only the low 8 bits of preset are sent.
            command.add((byte)preset);
            connection.send(command);
        }
    }
}
