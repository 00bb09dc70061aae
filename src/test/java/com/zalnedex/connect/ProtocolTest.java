package com.zalnedex.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnedex.connect.protocol.SpeakerConnection;
import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /** Waits until the speaker has had nothing new for a while. */
    private static void settle(Speaker speaker) {
        // The loop repeats until a whole 300 ms window passes with no new frame, so a burst still
        // arriving is not cut short.
        int seen = -1;
        while (seen != speaker.received.size()) {
            seen = speaker.received.size();
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end) App.idle();
        }
    }

    private static String hex(byte[] frame) {
        return Util.toHexString(frame);
    }

    @Test
    public void commandsGoOutFramedInOrderAndRepliesFillTheStores() {
        MainActivity activity = App.start(true).get();
        Speaker speaker = App.connect(activity, 0x0100);
        settle(speaker);
        // Frames up to here come from connecting, more than 20 of them, so the three taps are
        // found by their offset.
        int before = speaker.received.size();
        activity.findViewById(R.id.control_volume_up).performClick();
        activity.findViewById(R.id.control_volume_down).performClick();
        activity.findViewById(R.id.control_toggle_mute).performClick();
        settle(speaker);
        List<String> last = new ArrayList<>();
        for (byte[] frame : speaker.received.subList(before, before + 3)) last.add(hex(frame));
        // For volume up the summed bytes are 02+13+02+01 = 18 hex, and inverting gives E7; volume
        // down's 00 payload lowers the sum by one, giving E8.
        assertEquals(List.of("FF:55:02:13:02:01:E7", "FF:55:02:13:02:00:E8", "FF:55:01:02:02:00:FA"), last);
        assertTrue(before > 20);
        for (byte[] frame : speaker.received) {
            int sum = 0;
            // Bytes are summed as signed values, and the cast to byte keeps only the low eight
            // bits, which signed and unsigned sums share.
            for (int i = 2; i < frame.length - 1; i++) sum += frame[i];
            assertEquals(hex(frame), 0xFF55, ((frame[0] & 0xFF) << 8) | frame[1] & 0xFF);
            // Byte 4 counts every byte after it, checksum included: a 7-byte frame holds 2.
            assertEquals(hex(frame), frame.length - 5, frame[4]);
            assertEquals(hex(frame), (byte) ~sum, frame[frame.length - 1]);
        }

        // Module 0 replies fill the system state, module 1 the audio settings, module 2 the
        // settings store and module 3 the tuner, as the assertions below show.
        speaker.push(0, 0x27, 80);
        speaker.push(0, 0x0F, 2, 1, 0);
        speaker.push(1, 0x04, 1);
        speaker.push(2, 0x1D, 4, 2, 0, 0);
        // A frame for a module the app has not got is left alone.
        speaker.push(9, 0x04, 0);
        speaker.push(3, 0x10, 1);
        App.idle();
        SpeakerConnection connection = activity.settings.getPrimary().getConnection();
        assertEquals(80, connection.system.state.getBatteryLevel());
        assertEquals("2.1.0", connection.system.state.getFirmwareVersion());
        assertTrue(connection.audio.settings.isMuted());
        assertEquals("4.2", connection.settings.settings.getFirmwareVersion());
        assertEquals(1, connection.fmTuner.settings.getRegion());
        // The toggle's payload follows the stored mute state: 00 before the mute report, 01 after
        // it.
        activity.findViewById(R.id.control_toggle_mute).performClick();
        settle(speaker);
        assertTrue(speaker.received.stream().anyMatch(f -> hex(f).equals("FF:55:01:02:02:01:F9")));
    }

    @Test
    public void packetsOver18BytesGoOutIn18ByteChunks() {
        MainActivity activity = App.start(true).get();
        Speaker speaker = App.connect(activity, 0x0100);
        settle(speaker);
        int before = speaker.received.size();
        byte[] packet = new byte[40];
        List<Byte> list = new ArrayList<>();
        for (int i = 0; i < packet.length; i++) list.add(packet[i] = (byte) (0x20 + i));
        // write takes the whole packet as a byte list and splits it itself, so 40 bytes arrive as
        // 18, 18 and 4.
        activity.connectedDevice.write(list);
        settle(speaker);
        List<byte[]> writes = speaker.received.subList(before, speaker.received.size());
        assertEquals(3, writes.size());
        assertArrayEquals(Arrays.copyOfRange(packet, 0, 18), writes.get(0));
        assertArrayEquals(Arrays.copyOfRange(packet, 18, 36), writes.get(1));
        assertArrayEquals(Arrays.copyOfRange(packet, 36, 40), writes.get(2));

        // 36 bytes divide evenly, so exactly two more writes follow and no empty third, five in
        // all.
        list = new ArrayList<>(list.subList(0, 36));
        activity.connectedDevice.write(list);
        settle(speaker);
        assertEquals(5, speaker.received.size() - before);
    }
}
