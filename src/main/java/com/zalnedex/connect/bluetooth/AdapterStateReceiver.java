/*
 * Receives system broadcasts about Bluetooth adapter state and location mode. Adapter state
 * changes are only logged. A location mode change reads the enabled flag and passes it to the
 * optional listener set through setListener.
 */
package com.zalnedex.connect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

public class AdapterStateReceiver extends BroadcastReceiver {

    /**
     * Stays null until setListener is called, so location changes are then only logged.
     */
    LocationStateListener listener;

    public void setListener(LocationStateListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        {
            // A missing extra yields BluetoothAdapter.ERROR, which matches no case and logs
            // nothing.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch(state)
            {
                case BluetoothAdapter.STATE_OFF:
                    Log.v("**BROADCAST RECEIVER", "Bluetooth Off");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.v("**BROADCAST RECEIVER", "Bluetooth Turning Off");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.v("**BROADCAST RECEIVER", "Bluetooth On");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.v("**BROADCAST RECEIVER", "Bluetooth Turning On");
                    break;
            }
        }
        if(action.equals(LocationManager.MODE_CHANGED_ACTION))
        {
            // Defaults to false when the broadcast carries no enabled extra.
            boolean enabled = intent.getBooleanExtra(LocationManager.EXTRA_LOCATION_ENABLED, false);
            if(listener != null)
                listener.onLocationStateChanged(enabled);
            Log.v("**BROADCAST RECEIVER**", "Location Services enabled");
        }
    }
}
