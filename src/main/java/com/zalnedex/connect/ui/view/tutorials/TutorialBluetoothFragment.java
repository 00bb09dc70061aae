/*
 * Shows a tutorial page whose button opens the system Bluetooth settings through an
 * ACTION_BLUETOOTH_SETTINGS intent. onCreateView inflates the layout, stores the button and wires
 * its click listener. setBluetoothLayout receives the layout view but keeps nothing.
 */
package com.zalnedex.connect.ui.view.tutorials;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zalnedex.connect.R;

public final class TutorialBluetoothFragment extends Fragment {
   /**
    * Stays null until onCreateView assigns it from the inflated layout.
    */
   public Button bluetoothButton;

   private final void openBluetoothSettings() {
      Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
      this.startActivity(intent);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fragment_tutorial_b_t, container, false);
      this.setBluetoothLayout(root.findViewById(R.id.bluetoothLayout));
      this.setBluetoothButton(root.findViewById(R.id.to_bluetooth));
      // The listener is attached on each onCreateView, so a recreated view gets its new button
      // wired again.
      this.getBluetoothButton().setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View it) {
            TutorialBluetoothFragment.this.openBluetoothSettings();
         }
      });
      return root;
   }

   public final Button getBluetoothButton() {
      return this.bluetoothButton;
   }

   public final void setBluetoothButton(Button button) {
      this.bluetoothButton = button;
   }

   public final void setBluetoothLayout(ConstraintLayout layout) {
   }
}
