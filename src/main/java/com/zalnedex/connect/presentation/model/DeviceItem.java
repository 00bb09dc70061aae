/*
 * Holds one listed device's name and address, fixed at construction, and a state number with its
 * display text, which change together through updateState.
 */
package com.zalnedex.connect.presentation.model;

/**
 * One row of the available-devices list: the device's name and address, and its connection state
 * with that state's display text.
 */
public class DeviceItem {
    private String name;
    private String address;
    private String stateText;
    private int state;

    public DeviceItem(String name, String address, String stateText, int state) {
        this.name = name;
        this.address = address;
        this.stateText = stateText;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getStateText() {
        return stateText;
    }

    public int getState() {
        return state;
    }

    /**
     * The only setter, and it replaces the number and its text together, so each stays paired with
     * the other.
     */
    public void updateState(int state, String stateText) {
        this.state = state;
        this.stateText = stateText;
    }
}
