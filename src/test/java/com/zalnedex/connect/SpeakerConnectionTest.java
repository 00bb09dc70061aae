/*
 * Drives SpeakerConnection through its CommandTransport with no device attached. Commands are
 * recorded as hex strings when the transport accepts them. Speaker frames are built by hand and
 * fed to onReceive. Every incoming message reaches a transport callback that calls sendNext, and
 * that call is what lets the next queued command go out. The tests therefore show both the wire
 * format and the one-command-per-reply pacing. The other tests check which module store each reply
 * opcode updates, and that FM writes change the store only once they are acknowledged.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnedex.connect.protocol.CommandTransport;
import com.zalnedex.connect.protocol.SpeakerConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeakerConnectionTest {
    /**
     * Hex form of every command the transport accepted, in order. JUnit makes a new instance for
     * each test, so the list starts empty every time.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * When false, trySend records nothing and reports failure. A test uses this to make the
     * connection hold a command it could not send.
     */
    private boolean accept = true;

    /** A connection whose transport records what it accepts and, as the app's does, sends the next command on a reply. */
    private SpeakerConnection connection() {
        SpeakerConnection c = new SpeakerConnection();
        c.setTransport(new CommandTransport() {
            public Boolean trySend(List<Byte> command) {
                if (accept) sent.add(hex(command));
                return accept;
            }

            public void onRead(Byte module, Byte command, Byte value) {
                // Every kind of incoming message releases the next queued command. Without these
                // calls, only the first command of a test would ever be sent.
                c.sendNext();
            }

            public void onWrite(Byte module, Byte command, Byte status) {
                c.sendNext();
            }

            public void onMessage(Byte module, Byte command, List<Byte> message) {
                c.sendNext();
            }
        });
        return c;
    }

    /** A speaker's frame; a Float part is four big-endian bytes. */
    private static List<Byte> frame(int module, int opcode, Object... parts) {
        // Sixteen bytes covers the largest payload used here, an index plus a float. A larger
        // payload would overflow the buffer.
        ByteBuffer payload = ByteBuffer.allocate(16);
        for (Object part : parts) {
            if (part instanceof Float) payload.putFloat((Float) part);
            else payload.put((byte) (int) (Integer) part);
        }
        // Header FF 55, then module and opcode, then a length byte one more than the payload size;
        // a single float payload gives 05.
        List<Byte> frame = new ArrayList<>(List.of((byte) 0xFF, (byte) 0x55, (byte) module, (byte) opcode, (byte) (payload.position() + 1)));
        for (int i = 0; i < payload.position(); i++) frame.add(payload.get(i));
        int sum = 0;
        // The checksum covers the bytes from the module onward, not the FF 55 header. The bytes
        // are added as signed values, which leaves the low eight bits the same as unsigned
        // addition.
        for (int i = 2; i < frame.size(); i++) sum += frame.get(i);
        // The checksum is the inverted low byte of the sum. For module 01, opcode 2E, length 05
        // and payload 40 00 00 00, the sum is 74, so the checksum is 8B.
        frame.add((byte) ~sum);
        return frame;
    }

    private static String hex(List<Byte> bytes) {
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < array.length; i++) array[i] = bytes.get(i);
        return Util.toHexString(array);
    }

    @Test
    public void commandsAreFramedWithLengthPlusOneAndChecksum() {
        SpeakerConnection c = connection();
        // 2.0f is 40 00 00 00 as a big-endian float, so this frame has length 05.
        c.audio.commands.setBassLevel(2.0f);
        // A status-0 acknowledgement of command 2E releases the next command. The product info
        // reply below does the same.
        c.onReceive(frame(1, 1, 0x2E, 0));
        c.system.commands.requestProductInfo();
        c.onReceive(frame(0, 8, 1, 0));
        // Worked checksum: 03+08+06+05+42+D7+CC+CD is 2C8, whose low byte C8 inverts to 37.
        c.fmTuner.commands.setPresetFrequency(5, 107.9f);
        assertEquals(List.of("FF:55:01:2E:05:40:00:00:00:8B", "FF:55:00:07:01:F7", "FF:55:03:08:06:05:42:D7:CC:CD:37"), sent);
    }

    @Test
    public void queuedCommandsWaitForOneReplyEachAndNoTransportAppliesFmLocally() {
        SpeakerConnection c = connection();
        accept = false;
        // The refused mute command is not recorded, but the connection keeps it queued.
        c.audio.commands.setMuted(true);
        assertEquals(List.of(), sent);
        accept = true;
        // Once the transport accepts again, this call lets the kept mute command out first (module
        // 01, command 02). The volume change and the preset selection wait behind it.
        c.settings.commands.changeVolume(true);
        c.input.commands.selectPreset(2);
        assertEquals(List.of("FF:55:01:02:02:00:FA"), sent);
        // The acknowledgement of module 01, command 02 releases exactly one command, the volume
        // change.
        c.onReceive(frame(1, 1, 2, 0));
        assertEquals(List.of("FF:55:01:02:02:00:FA", "FF:55:02:13:02:01:E7"), sent);
        // A non-zero status is a reply too.
        c.onReceive(frame(2, 1, 0x13, 3));
        assertEquals("FF:55:07:0F:02:02:E5", sent.get(2));
        // This last acknowledgement finds the queue empty, so nothing more is sent.
        c.onReceive(frame(7, 1, 0x0F, 0));
        assertEquals(3, sent.size());
        // a message that is no reply lets one queued command go, not two
        accept = false;
        // The first of these two is refused, and the second stays queued behind it.
        c.audio.commands.setMuted(false);
        c.audio.commands.setMuted(true);
        accept = true;
        // A product info frame answers no pending command, yet it still sends one command: the
        // first mute change, with value 01.
        c.onReceive(frame(0, 0x08, 1, 2));
        assertEquals(List.of("FF:55:01:02:02:00:FA", "FF:55:02:13:02:01:E7", "FF:55:07:0F:02:02:E5", "FF:55:01:02:02:01:F9"), sent);

        // Without a transport, FM commands are written straight into the settings store.
        SpeakerConnection local = new SpeakerConnection();
        local.fmTuner.commands.setStation(101.1f);
        local.fmTuner.commands.setPresetFrequency(3, 101.1f);
        assertEquals(101.1f, local.fmTuner.settings.getStation(), 0);
        assertEquals(101.1f, local.fmTuner.settings.getPresetFrequency(3), 0);
        // Selecting a preset also sets the station to that preset's frequency. Preset 0 was never
        // set, so it reads 93.7.
        local.fmTuner.commands.setActivePreset(0);
        assertEquals(0, local.fmTuner.settings.getActivePreset());
        assertEquals(93.7f, local.fmTuner.settings.getStation(), 0);
        local.fmTuner.commands.setActivePreset(3);
        assertEquals(101.1f, local.fmTuner.settings.getStation(), 0);
    }

    @Test
    public void systemRepliesGoIntoItsState() {
        SpeakerConnection c = connection();
        // The product id is the two payload bytes read big-endian, so 01, 02 gives 0x0102. The
        // firmware and hardware versions join three bytes with dots.
        c.onReceive(frame(0, 0x08, 0x01, 0x02));
        c.onReceive(frame(0, 0x0F, 1, 2, 3));
        c.onReceive(frame(0, 0x0D, 0, 4, 1));
        c.onReceive(frame(0, 0x30, 15.0f));
        c.onReceive(frame(0, 0x25, 1));
        c.onReceive(frame(0, 0x27, 75));
        c.onReceive(frame(0, 0x19, 5));
        c.onReceive(frame(0, 0x23, 1));
        c.onReceive(frame(0, 0x14, 2));
        assertEquals(0x0102, c.system.state.getProductId());
        assertEquals("1.2.3", c.system.state.getFirmwareVersion());
        assertEquals("0.4.1", c.system.state.getHardwareRev());
        assertEquals(15.0f, c.system.state.getOffDelayTime(), 0);
        assertTrue(c.system.state.isCharging());
        assertEquals(75, c.system.state.getBatteryLevel());
        assertEquals(5, c.system.state.getActiveSource());
        assertEquals(1, c.system.state.getPowerStatus());
        assertEquals(2, c.system.state.getSystemColor());
        c.onReceive(frame(0, 0x25, 0));
        assertFalse(c.system.state.isCharging());
    }

    @Test
    public void audioRepliesGoIntoItsStore() {
        SpeakerConnection c = connection();
        // The treble level accepts a negative float. Opcode 04 carries the mute flag as 1 or 0.
        c.onReceive(frame(1, 0x30, 2.5f));
        c.onReceive(frame(1, 0x33, -1.5f));
        c.onReceive(frame(1, 0x04, 1));
        assertEquals(2.5f, c.audio.settings.getBassLevel(), 0);
        assertEquals(-1.5f, c.audio.settings.getTrebleLevel(), 0);
        assertTrue(c.audio.settings.isMuted());
        c.onReceive(frame(1, 0x04, 0));
        assertFalse(c.audio.settings.isMuted());
    }

    @Test
    public void settingsRepliesGoIntoItsStoreAndPairingWaitsForItsAcknowledgement() {
        SpeakerConnection c = connection();
        c.onReceive(frame(2, 0x15, 0));
        c.onReceive(frame(2, 0x1B, 0));
        assertFalse(c.settings.settings.isAutoConnect());
        assertFalse(c.settings.settings.isAutoPlay());
        c.onReceive(frame(2, 0x15, 1));
        assertTrue(c.settings.settings.isAutoConnect());
        // Four version bytes are shown without trailing zero parts but with at least two parts. An
        // inner zero stays, as in 5.1.0.3.
        String[] versions = {"5.0", "5.1.2", "5.1.0.3"};
        int[][] parts = {{5, 0, 0, 0}, {5, 1, 2, 0}, {5, 1, 0, 3}};
        for (int i = 0; i < versions.length; i++) {
            c.onReceive(frame(2, 0x1D, parts[i][0], parts[i][1], parts[i][2], parts[i][3]));
            assertEquals(versions[i], c.settings.settings.getFirmwareVersion());
        }

        ShadowLog.clear();
        // Sending the pairing command logs nothing; the logs come only from acknowledgements of
        // command 04.
        c.settings.commands.setPairingStatus(true);
        assertEquals(0, pairingLogs().size());
        // This status-0 acknowledgement after enabling logs nothing. The status-2 acknowledgement
        // after disabling logs the ready message, and the next status-0 one logs the cancel
        // message.
        c.onReceive(frame(2, 1, 4, 0));
        c.settings.commands.setPairingStatus(false);
        c.onReceive(frame(2, 1, 4, 2));
        assertEquals(List.of("Ready to pair new speaker."), pairingLogs());
        c.onReceive(frame(2, 1, 4, 0));
        assertEquals(List.of("Ready to pair new speaker.", "Additional speaker pairing cancelled"), pairingLogs());
    }

    private static List<String> pairingLogs() {
        List<String> out = new ArrayList<>();
        // Only messages under SpeakerConnection.TAG are collected, so other logging does not
        // disturb the assertions.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SpeakerConnection.TAG)) out.add(item.msg);
        return out;
    }

    @Test
    public void inputRepliesGoIntoItsStore() {
        SpeakerConnection c = connection();
        c.onReceive(frame(7, 0x11, 3));
        assertEquals(3, c.input.settings.getSelectedPreset());
    }

    @Test
    public void deviceCountIsUnknownUntilReported() {
        SpeakerConnection c = connection();
        // -1 means module 6 has not yet reported a count.
        assertEquals(-1, c.device.settings.getConnectedDeviceCount());
        c.onReceive(frame(6, 0x0A, 2));
        assertEquals(2, c.device.settings.getConnectedDeviceCount());
    }

    @Test
    public void fmRepliesGoIntoItsStoreAndWritesOnlyOnAcknowledgement() {
        SpeakerConnection c = connection();
        // Opcode 0A carries a preset index followed by its float frequency. Opcode 0D selects a
        // preset and copies that preset's frequency into the station.
        c.onReceive(frame(3, 0x04, 101.5f));
        c.onReceive(frame(3, 0x0A, 2, 99.9f));
        c.onReceive(frame(3, 0x10, 1));
        assertEquals(101.5f, c.fmTuner.settings.getStation(), 0);
        assertEquals(99.9f, c.fmTuner.settings.getPresetFrequency(2), 0);
        assertEquals(1, c.fmTuner.settings.getRegion());
        c.onReceive(frame(3, 0x0D, 2));
        assertEquals(2, c.fmTuner.settings.getActivePreset());
        assertEquals(99.9f, c.fmTuner.settings.getStation(), 0);

        // These three commands are queued and only the first is sent. The store keeps 99.9 until
        // an acknowledgement arrives.
        c.fmTuner.commands.setStation(88.1f);
        c.fmTuner.commands.setStation(90.3f);
        c.fmTuner.commands.setPresetFrequency(4, 105.3f);
        assertEquals(99.9f, c.fmTuner.settings.getStation(), 0);
        // A non-zero status applies nothing. The next status-0 acknowledgement of command 02 still
        // applies the first pending value, 88.1, and the one after that applies 90.3.
        c.onReceive(frame(3, 1, 2, 1));
        assertEquals(99.9f, c.fmTuner.settings.getStation(), 0);
        c.onReceive(frame(3, 1, 2, 0));
        assertEquals(88.1f, c.fmTuner.settings.getStation(), 0);
        c.onReceive(frame(3, 1, 2, 0));
        assertEquals(90.3f, c.fmTuner.settings.getStation(), 0);
        // Preset 4 reads 93.7 until command 08 is acknowledged. The station acknowledgements do
        // not touch it.
        assertEquals(93.7f, c.fmTuner.settings.getPresetFrequency(4), 0);
        c.onReceive(frame(3, 1, 8, 0));
        assertEquals(105.3f, c.fmTuner.settings.getPresetFrequency(4), 0);
        assertEquals(90.3f, c.fmTuner.settings.getStation(), 0);
        // a preset selected before a preset write: each ack takes its own index
        c.fmTuner.commands.setActivePreset(4);
        c.fmTuner.commands.setPresetFrequency(1, 89.1f);
        c.onReceive(frame(3, 1, 0x0B, 0));
        assertEquals(4, c.fmTuner.settings.getActivePreset());
        c.onReceive(frame(3, 1, 8, 0));
        assertEquals(89.1f, c.fmTuner.settings.getPresetFrequency(1), 0);
    }
}
