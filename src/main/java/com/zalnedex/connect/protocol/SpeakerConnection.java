/*
 * Central link to the speaker: it owns the modules (through ModuleRegistry), the single
 * CommandTransport and the listener list. Outgoing frames from every module pass through send,
 * which finishes each frame and either hands it to the transport at once or queues it. sendNext
 * sends at most one queued frame per call. Incoming frames enter through onReceive, which clears
 * the pending-reply flag, lets the owning module update its store and then notifies listeners.
 */
package com.zalnedex.connect.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public class SpeakerConnection extends ModuleRegistry {
    public final static String TAG = SpeakerConnection.class.getSimpleName();

    private boolean waiting = false;
    /**
     * Its pending flag marks that a sent frame awaits a reply: send calls sendNext for queued
     * frames only while the flag is clear, and onReceive clears it.
     */
    private ResponseTimer responseTimer = new ResponseTimer(750);
    private List<Byte> currentCommand = new ArrayList<>();
    private List<List<Byte>> queue = new ArrayList<List<Byte>>();
    private List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    private CommandTransport transport;

    public SpeakerConnection() {
        // Each module needs its connection before any of its commands are called; DeviceModule's
        // attach also seeds its device count.
        system.attach(this);
        audio.attach(this);
        settings.attach(this);
        input.attach(this);
        fmTuner.attach(this);
        device.attach(this);
    }

    public void addListener(ConnectionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Handles a received message: dispatches it to the matching module and notifies the listeners.
     */
    public void onReceive(List<Byte> commandBytes) {
        responseTimer.stop();
        // An empty frame stops the timer and is otherwise ignored; any other frame needs at least
        // four bytes, and a status reply needs seven.
        if (commandBytes.size() <= 0) return;

        // Module ids 0x04 and 0x05 have no module here, so such frames reach only the listeners.
        switch (commandBytes.get(2)) {
            case 0x00:
                system.handleMessage(commandBytes);
                break;
            case 0x01:
                audio.handleMessage(commandBytes);
                break;
            case 0x02:
                settings.handleMessage(commandBytes);
                break;
            case 0x06:
                device.handleMessage(commandBytes);
                break;
            case 0x03:
                fmTuner.handleMessage(commandBytes);
                break;
            case 0x07:
                input.handleMessage(commandBytes);
                break;
        }

        // Notify listeners that update is required. A copy is walked, so a listener may remove
        // itself while it is told.
        var module = commandBytes.get(2);
        var command = commandBytes.get(3);

        // Command 1 is a status reply: byte 5 holds the acknowledged command, byte 6 the status.
        if (command == 1) {
            var realCommand = commandBytes.get(5);
            var status = commandBytes.get(6);
            for (var listener : new ArrayList<>(listeners)) {
                if (status == 0) {
                    // For status 0, onRead gets 1 as the command and the acknowledged opcode as
                    // the value; the transport is in the list, so it is told here too.
                    listener.onRead(module, command, realCommand);
                } else {
                    listener.onWrite(module, realCommand, status);
                }
            }
        } else {
            // The transport is notified before the other listeners, and once: the loop passes it.
            if (transport != null) {
                transport.onMessage(module, command, commandBytes);
            }
            for (var listener : new ArrayList<>(listeners)) {
                if (listener != transport) listener.onMessage(module, command, commandBytes);
            }
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public void sendNext() {
        if (queue.size() > 0) {
            waiting = false;
            if (transport.trySend(queue.get(0))) {
                responseTimer.start();
                currentCommand = queue.get(0);
                queue.remove(0);
            }
        }
    }

    public void sendCommand(byte module, byte command) {
        var msg = new ArrayList<Byte>(Arrays.asList((byte)0xFF, (byte)0x55, module, command, (byte)0x00));
        send(msg);
    }

    boolean send(List<Byte> command) {
        // Changes the caller's list by raising the length byte by one and appending the checksum,
        // so a list must not be sent twice; a float payload declared as 4 goes out with length 5.
        command.set(4, (byte)(command.get(4) + 1));

        command.add(checksum(command));

        if (transport == null) {
            return false;
        }
        waiting = false;
        // A frame goes straight out only when nothing is queued, which keeps send order. Otherwise
        // it joins the queue, and sendNext tries the head at once unless a reply is pending.
        if (queue.isEmpty() && transport.trySend(command)) {
            if (!responseTimer.pending && !waiting) {
                responseTimer.start();
                currentCommand = new ArrayList<Byte>(command);
            }
        } else {
            queue.add(new ArrayList<Byte>(command));
            if (!responseTimer.pending) {
                sendNext();
            }
        }
        return transport != null;
    }

    static byte checksum(List<Byte> command) {
        int sum = 0;
        // Sums from the module id on, skipping FF 55, and then inverts the low 8 bits; signed
        // bytes leave those bits unchanged. For example, FF 55 01 2F 01 sums to 0x31 and gives
        // 0xCE.
        for (int i = 2; i < command.size(); i++) {
            sum += command.get(i);
        }

        return ((byte)(~sum & 0xFF));
    }

    public void setTransport(CommandTransport transport) {
        // The old transport leaves the listener list, so only the current one receives callbacks.
        if (this.transport != null) {
            removeListener(this.transport);
        }
        addListener(transport);
        this.transport = transport;
    }

    private class ResponseTimer extends Timer {
        public boolean pending = false;

        public ResponseTimer(long duration) {}

        public void start() {
            pending = true;
        }

        public void stop() {
            super.cancel();
            pending = false;
        }
    }
}
