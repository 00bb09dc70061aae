/*
 * Abstract root type with no members, which BleDevice extends.
 */
package com.zalnedex.connect.bluetooth;

public abstract class BaseDevice {
}
