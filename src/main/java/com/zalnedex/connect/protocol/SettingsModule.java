/*
 * Speaker module 0x02 for general settings: auto connect, auto play, auto launch, volume steps,
 * pairing and the Bluetooth firmware version. SettingsCommands send frames through the shared
 * connection, and handleMessage decodes replies into SettingsStore. Flags come from byte 5 and are
 * true only when that byte is 1. The pairing state is the one value that waits for a status reply:
 * setPairingStatus keeps the requested value in pairingStatus, and a status-0 acknowledgement of
 * opcode 0x04 copies it into the store.
 */
package com.zalnedex.connect.protocol;

import android.util.Log;

import java.util.Hashtable;
import java.util.List;

public class SettingsModule extends FeatureModule {

    public SettingsCommands commands = new SettingsCommands();
    public SettingsStore settings = new SettingsStore();

    //region Fields
    private Boolean pairingStatus = false;
    //endregion

    public byte moduleId() {
        return 0x02;
    }

    public class Opcode {
        public final byte code;
        Opcode(int code) {
            this.code = (byte)code;
        }
    }

    public void handleMessage(List<Byte> command) {
        var opcode = new Opcode(command.get(3));

        switch (opcode.code) {
            case 0x01:
                // Status reply: the pairing command (0x04) was acknowledged with status 0
                if (command.get(6) == 0 && command.get(5) == 4) {
                    settings.setPairSpeakerStatus(pairingStatus);
                }
                break;
            case 0x15:
                settings.setAutoConnect(command.get(5) == 1);
                break;
            case 0x18:
                settings.setAutoLaunch(command.get(5) == 1);
                break;
            case 0x1B:
                settings.setAutoPlay(command.get(5) == 1);
                break;
            case 0x1D:
                // Builds the Bluetooth firmware version; trailing zero parts are left out
                var buildPart = command.get(8).byteValue() != 0 ?  String.format(".%d", command.get(8)) : "";
                var patchPart = (!buildPart.isEmpty() || command.get(7).byteValue() != 0) ?  String.format(".%d", command.get(7)) : "";
                var firmwareVersion = String.format("%d.%d%s%s", command.get(5), command.get(6), patchPart, buildPart);
                settings.setFirmwareVersion(firmwareVersion);
                break;
        }
    }

    public class SettingsCommands {
        public void requestState() {
            connection.sendCommand((byte)0x02, (byte)0x14);
        };

        public void requestFirmwareVersion() {
            connection.sendCommand((byte)0x02, (byte)0x1A);
        }

        public void requestPairingCancel() {
            connection.sendCommand((byte)0x02, (byte)0x1C);
        }

        // The value is kept until the speaker acknowledges the command
        public void setPairingStatus(Boolean pairingStatus) {
            var command = buildCommand((byte)0x04, 1);
            command.add((byte)(pairingStatus ? 1 : 0));
            // Set before send, because handleMessage reads it when the acknowledgement arrives;
            // only the latest request is held, so two acknowledgements in a row both store the
            // second value.
            SettingsModule.this.pairingStatus = pairingStatus;
            connection.send(command);
        }

        public void changeVolume(boolean up) {
            var command = buildCommand((byte)0x13, 1);
            command.add((byte)(up ? 1 : 0));
            connection.send(command);
        }

        public void setAutoPlay(boolean autoPlay) {
            var command = buildCommand((byte)0x19, 1);
            command.add((byte)(autoPlay ? 1 : 0));
            connection.send(command);
        }

        public void setAutoConnect(boolean autoConnect) {
            var command = buildCommand((byte)0x0C, 1);
            command.add((byte)(autoConnect ? 1 : 0));
            connection.send(command);
        }
    }

    public class SettingsStore {
        private Hashtable<String, Object> values;

        SettingsStore() {
            this.values = new Hashtable<>();
        }

        void setAutoConnect(boolean autoConnect) {
            values.put("Auto Connect", autoConnect);
        }

        void setAutoLaunch(boolean autoLaunch) {
            values.put("Auto Launch", autoLaunch);
        }

        void setAutoPlay(boolean autoPlay) {
            values.put("Auto Play", autoPlay);
        }

        void setFirmwareVersion(String firmwareVersion) {
            values.put("Bt Firmware Version", firmwareVersion);
        }

        // Set once the speaker acknowledges the pairing command
        void setPairSpeakerStatus(boolean pairSpeakerStatus) {
            values.put("Pair Speaker Status", pairSpeakerStatus);
            if (pairSpeakerStatus) {
                Log.i(SpeakerConnection.TAG, "Ready to pair new speaker.");
            } else {
                Log.i(SpeakerConnection.TAG, "Additional speaker pairing cancelled");
            }
        }

        public boolean isAutoConnect() {
            // Auto connect and auto play read as true, and the firmware version as N/A, until the
            // speaker reports them.
            return (boolean)values.getOrDefault("Auto Connect", true);
        }

        public boolean isAutoPlay() {
            return (boolean)values.getOrDefault("Auto Play",  true);
        }

        public String getFirmwareVersion() {
            return (String)values.getOrDefault("Bt Firmware Version", "N/A");
        }
    }
}
