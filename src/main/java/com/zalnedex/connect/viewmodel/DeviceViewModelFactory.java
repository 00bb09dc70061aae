/*
 * Builds a SettingsViewModel from the stored connection manager and lifecycle owner whatever class
 * is requested, so callers must ask for SettingsViewModel or the unchecked cast fails where the
 * result is used.
 */
package com.zalnedex.connect.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zalnedex.connect.connection.DeviceConnectionManager;

public class DeviceViewModelFactory implements ViewModelProvider.Factory {

    protected DeviceConnectionManager connectionManager;

    protected LifecycleOwner lifecycleOwner;

    public DeviceViewModelFactory(DeviceConnectionManager connectionManager, LifecycleOwner lifecycleOwner) {
        this.connectionManager = connectionManager;
        this.lifecycleOwner = lifecycleOwner;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
    //noinspection unchecked
        return (T) new SettingsViewModel(connectionManager, lifecycleOwner);
    }

}
