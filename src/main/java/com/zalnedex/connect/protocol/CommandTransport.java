/*
 * Outgoing link used by SpeakerConnection: trySend reports whether a frame was accepted, and a
 * rejected frame stays queued for a later sendNext.
 */
package com.zalnedex.connect.protocol;

import java.util.List;

public interface CommandTransport extends ConnectionListener {
    public Boolean trySend(List<Byte> command);
}
