/*
 * Creates one instance of each module as final fields; because these are superclass field
 * initialisers, the modules exist before the SpeakerConnection constructor body attaches them.
 */
package com.zalnedex.connect.protocol;

public abstract class ModuleRegistry {
    public final ProtocolHandler system = new ProtocolHandler();
    public final AudioModule audio = new AudioModule();
    public final SettingsModule settings = new SettingsModule();
    public final InputModule input = new InputModule();
    public final FmTunerModule fmTuner = new FmTunerModule();
    public final DeviceModule device = new DeviceModule();
}
