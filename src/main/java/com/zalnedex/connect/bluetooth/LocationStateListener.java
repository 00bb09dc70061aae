/*
 * Single callback reporting whether location services are enabled after a change.
 */
package com.zalnedex.connect.bluetooth;

public interface LocationStateListener {
    void onLocationStateChanged(boolean enabled);
}
