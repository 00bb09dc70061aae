/*
 * Base for speaker feature modules: it holds the SpeakerConnection set by attach, which every
 * command method needs, and builds the five-byte frame head FF 55, module id, opcode and payload
 * length.
 */
package com.zalnedex.connect.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FeatureModule {
    protected SpeakerConnection connection;
    protected abstract byte moduleId();

    protected final List<Byte> buildCommand(byte command, int length) {
        return new ArrayList<Byte>(Arrays.asList((byte)0xFF, (byte)0x55, moduleId(), command, (byte)length));
    }

    public void attach(SpeakerConnection connection) {
        this.connection = connection;
    }
}
