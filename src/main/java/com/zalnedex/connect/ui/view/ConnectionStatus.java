/*
 * Holds status text and colour as a data-binding observable, starting as "Not Connected" in red;
 * setting the text also sets the colour.
 */
package com.zalnedex.connect.ui.view;

import android.graphics.Color;

import androidx.databinding.BaseObservable;

public class ConnectionStatus extends BaseObservable {
    private String statusText;
    private int statusColor;

    public ConnectionStatus() {
        this.statusText = "Not Connected";
        this.statusColor = Color.RED;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getStatusColor() {
        return statusColor;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
        notifyPropertyChanged(1);
        // The lowercased text decides the colour, so "Not Connected" gives red and "Connected"
        // gives green, and the colour change is notified after the text change.
        this.setStatusColor(statusText.toLowerCase().contains("not") ? Color.RED : Color.GREEN);
    }

    public void setStatusColor(int statusColor) {
        this.statusColor = statusColor;
        notifyPropertyChanged(3);
    }
}
