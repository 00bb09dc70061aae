/*
 * Speaker module 0x01 for bass, treble and mute. AudioCommands build frames through
 * FeatureModule.buildCommand and hand them to the shared SpeakerConnection, which finishes and
 * sends them. SpeakerConnection.onReceive routes replies back to handleMessage, which decodes them
 * into AudioStore. Levels travel as 4-byte big-endian floats in message bytes 5 to 8, and the mute
 * flag travels as byte 5.
 */
package com.zalnedex.connect.protocol;

import com.google.common.primitives.Bytes;

import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.List;

public class AudioModule extends FeatureModule {

    public AudioCommands commands = new AudioCommands();
    public AudioStore settings = new AudioStore();

    public byte moduleId() {
        return 0x01;
    }

    public static class Opcode {
        public final byte code;
        Opcode(int code) {
            this.code = (byte)code;
        }
    }

    public void handleMessage(List<Byte> message) {
        // Byte 3 of every frame is the opcode; bytes 0 to 2 are the FF 55 head and the module id.
        var opcode = new AudioModule.Opcode(message.get(3));

        switch (opcode.code) {
            case 0x30:
                // subList(5, 9) covers bytes 5 to 8, and ByteBuffer reads them big-endian, the
                // same order putFloat uses when sending.
                byte[] rawBass = Bytes.toArray(message.subList(5, 9));
                float bassLevel = ByteBuffer.wrap(rawBass).getFloat();
                settings.setBassLevel(bassLevel);
                break;
            case 0x33:
                byte[] rawTreble = Bytes.toArray(message.subList(5, 9));
                float trebleLevel = ByteBuffer.wrap(rawTreble).getFloat();
                settings.setTrebleLevel(trebleLevel);
                break;
            case 0x04:
                // Any byte other than 1 counts as not muted.
                settings.setMuted(message.get(5) == 1);
                break;
        }
    }

    public class AudioCommands {
        public void requestBass() {
            connection.sendCommand((byte)0x01, (byte)0x2F);
        }

        public void requestTreble() {
            connection.sendCommand((byte)0x01, (byte)0x32);
        }

        public void requestMute() {
            connection.sendCommand((byte)0x01, (byte)0x03);
        }

        public void setBassLevel(float value) {
            // buildCommand declares a 4-byte payload, and the float's 4 bytes follow in big-endian
            // order; for example 1.0f becomes 3F 80 00 00.
            List<Byte> command = buildCommand((byte)0x2E, 0x04);
            command.addAll(Bytes.asList(ByteBuffer.allocate(4).putFloat(value).array()));
            connection.send(command);
        }

        public void setTrebleLevel(float value) {
            List<Byte> command = buildCommand((byte)0x31, 0x04);
            command.addAll(Bytes.asList(ByteBuffer.allocate(4).putFloat(value).array()));
            connection.send(command);
        }

        // The speaker expects 0 to mute and 1 to unmute
        public void setMuted(boolean mute) {
            List<Byte> command = buildCommand((byte)0x02, 0x01);
            command.add((byte)(mute ? 0 : 1));
            connection.send(command);
        }
    }

    /**
     * Cache of the last values the speaker reported; its setters are package-private and in this
     * module only handleMessage calls them, so the getters return 0, 0 and false until the first
     * reply.
     */
    public class AudioStore {
        private final Hashtable<String, Object> values;

        AudioStore() {
            values = new Hashtable<>();
        }

        void setBassLevel(float value) {
            values.put("Bass Level", value);
        }

        void setTrebleLevel(float value) {
            values.put("Treble Level", value);
        }

        void setMuted(boolean status) {
            values.put("Mute Status", status);
        }

        public float getBassLevel() {
            return ((float)values.getOrDefault("Bass Level", 0f));
        }

        public float getTrebleLevel() {
            return ((float)values.getOrDefault("Treble Level", 0f));
        }

        public boolean isMuted() {
            return ((boolean)values.getOrDefault("Mute Status", false));
        }
    }
}
