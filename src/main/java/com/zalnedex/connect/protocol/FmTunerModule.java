/*
 * Speaker module 0x03 for the FM tuner: station, presets, region, source and mode. Before sending,
 * the station and preset setters record the requested value in pendingValues and pendingIndices.
 * handleMessage applies that value to FmStore only when a status reply (opcode 0x01) acknowledges
 * the command with status 0. Direct reports (0x04, 0x0A, 0x0D, 0x10) are stored as they arrive.
 * When no transport exists, send returns false and the setters write the store at once instead.
 */
package com.zalnedex.connect.protocol;

import com.google.common.primitives.Bytes;
import com.zalnedex.connect.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class FmTunerModule extends FeatureModule {
    public FmCommands commands = new FmCommands();
    public FmStore settings = new FmStore();

    /**
     * These are FIFO queues in send order. A 0x02 ack takes the head of pendingValues, a 0x08 ack
     * the heads of both lists and a 0x0B ack the head of pendingIndices, so the lists must match
     * the commands in flight.
     */
    private ArrayList<Float> pendingValues = new ArrayList<>();
    private ArrayList<Integer> pendingIndices = new ArrayList<>();

    public byte moduleId() {
        return 0x03;
    }

    /**
     * Returns a new list and leaves both inputs unchanged.
     */
    private List<Byte> concat(List<Byte> list1, List<Byte> list2) {
        List<Byte> combined = new ArrayList<>();
        combined.addAll(list1);
        combined.addAll(list2);
        return combined;
    }

    public static class Opcode {
        public final byte code;
        Opcode(int code) {
            this.code = (byte)code;
        }
    }

    public void handleMessage(List<Byte> command) {
        var opcode = new FmTunerModule.Opcode(command.get(3));

        switch (opcode.code) {
            case 0x01:
                // Byte 5 of a status reply names the acknowledged opcode and byte 6 holds its
                // status; a nonzero status leaves both pending queues as they were.
                Byte statusCode = command.get(5);
                var status = command.get(6);
                if (status == 0) {
                    switch (statusCode) {
                        case 0x02:
                            settings.setStation(pendingValues.get(0));
                            pendingValues.remove(0);
                            break;
                        case 0x08:
                            // FmStore.setPresetFrequency writes only the "FM Preset n" key, so the
                            // station and active preset stay as they were here.
                            settings.setPresetFrequency(pendingIndices.get(0), pendingValues.get(0));
                            pendingIndices.remove(0);
                            pendingValues.remove(0);
                            break;
                        case 0x0B:
                            if (pendingIndices.size() > 0) {
                                // FmStore.setActivePreset also moves the station to that preset's
                                // stored frequency.
                                settings.setActivePreset(pendingIndices.get(0));
                                pendingIndices.remove(0);
                            }
                            break;
                    }
                }
                break;

            case 0x04:
                // The station is a big-endian float in bytes 5 to 8.
                var station = Bytes.toArray(command.subList(5, 9));
                var newStation = ByteBuffer.wrap(station).getFloat();
                settings.setStation(newStation);
                break;

            case 0x0A:
                // Preset reports carry the preset index in byte 5, so the float sits one byte
                // later, in bytes 6 to 9.
                var frequency = Bytes.toArray(command.subList(6, 10));
                var newFrequency = ByteBuffer.wrap(frequency).getFloat();
                settings.setPresetFrequency(command.get(5), newFrequency);
                break;
            case 0x0D:
                settings.setActivePreset(command.get(5));
                break;
            case 0x10:
                settings.setRegion(command.get(5));
                break;
        }
    }

    public class FmCommands {
        public void nextPreset() {
            connection.sendCommand((byte)0x03, (byte)0x03);
        }

        public void previousPreset() {
            connection.sendCommand((byte)0x03, (byte)0x0F);
        }

        public void requestRegion() {
            // With length 0, send turns this into FF 55 03 0C 01 plus checksum EF, the same shape
            // sendCommand builds.
            var command = buildCommand((byte)0x0C, 0);
            connection.send(command);
        }

        public void setActivePreset(int preset) {
            pendingIndices.add(preset);
            var command = buildCommand((byte)0x0B, 1);
            command.add((byte)preset);
            // send returns false only when no transport is set. No acknowledgement will come then,
            // so the value is applied locally and the pending entry added above is removed again.
            if (!connection.send(command)) {
                settings.setActivePreset(preset);
                pendingIndices.remove(pendingIndices.size() - 1);
            }
        }

        public void setMode(int mode) {
            var command = buildCommand((byte)0x0E, 1);
            command.add((byte)mode);
            connection.send(command);
        }

        public void setPresetFrequency(int index, float frequency) {
            // Both queues grow together, and a 0x08 acknowledgement removes one entry from each.
            pendingIndices.add(index);
            pendingValues.add(frequency);

            var command = buildCommand((byte)0x08, 0x05);
            command.add((byte)index);
            // The payload is one index byte followed by four float bytes, which matches the
            // declared length of 5.
            command.addAll(Bytes.asList(ByteBuffer.allocate(4).putFloat(frequency).array()));
            if (!connection.send(command)) {
                // Without a transport the preset is stored and also made active, which in turn
                // moves the station to this frequency.
                settings.setPresetFrequency(index, frequency);
                settings.setActivePreset(index);
                pendingIndices.remove(pendingIndices.size() - 1);
                pendingValues.remove(pendingValues.size() - 1);
            }
        }

        public void setRegion(int region) {
            var command = buildCommand((byte)0x09, 1);
            // Arrays.asList returns a fixed-size list; concat copies both parts into a new
            // ArrayList, which send can then extend with the checksum.
            var regionByte = Arrays.asList((byte)region);
            var fullCommand = concat(command, regionByte);
            connection.send(fullCommand);
        }

        public void setSource(int source) {
            var command = buildCommand((byte)0x05, 1);
            var sourceCode = Arrays.asList((byte)source);
            var fullCommand = concat(command, sourceCode);
            connection.send(fullCommand);
        }

        public void setStation(float station) {
            pendingValues.add(station);

            var command = buildCommand((byte)0x02, 0x04);
            command.addAll(Bytes.asList(ByteBuffer.allocate(4).putFloat(station).array()));
            if (!connection.send(command)) {
                settings.setStation(station);
                // remove is given a Float object, so it removes the first equal element, not the
                // element at an index.
                pendingValues.remove((Float)station);
            }
        }
    }

    /**
     * Tuner state keyed by string; preset frequencies use one key per index, so index 3 is stored
     * under "FM Preset 3".
     */
    public class FmStore {
        private final Hashtable<String, Object> values = new Hashtable<>();

        public int getActivePreset() {
            return ((int)values.getOrDefault("Active FM Preset", -1));
        }

        public float getPresetFrequency(int index) {
            // Unknown presets read as 93.7, and the value is passed through Util.roundToDecimals
            // with 1 before it is returned.
            var freq = (float)values.getOrDefault(String.format("FM Preset %d", index), 93.7f);
            return Util.roundToDecimals(freq, 1);
        }

        public int getRegion() {
            // The region reads as 2 until a 0x10 reply or setRegion stores one.
            return ((int)values.getOrDefault("FM Region", 2));
        }

        public float getStation() {
            var station = ((float)values.getOrDefault("FM Station", 93.7f));
            return Util.roundToDecimals(station, 1);
        }

        public void setActivePreset(int preset) {
            values.put("Active FM Preset", preset);
            // For example, with no frequency stored for preset 4, the station becomes the 93.7
            // default.
            setStation(getPresetFrequency(preset));
        }

        public void setPresetFrequency(int index, float frequency) {
            values.put(String.format("FM Preset %d", index), frequency);
        }

        public void setRegion(int region) {
            values.put("FM Region", region);
        }

        public void setStation(float station) {
            values.put("FM Station", station);
        }
    }
}
