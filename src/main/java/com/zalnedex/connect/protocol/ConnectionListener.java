package com.zalnedex.connect.protocol;

import java.util.List;

/**
 * Used for subscribing to connection events.
 */
public interface ConnectionListener {
    /**
     * Called on a status-0 reply. value is the acknowledged opcode.
     */
    void onRead(Byte module, Byte command, Byte value);
    /**
     * Called on a nonzero status reply with the refused opcode and that status code.
     */
    void onWrite(Byte module, Byte command, Byte status);
    void onMessage(Byte module, Byte command, List<Byte> message);
}
