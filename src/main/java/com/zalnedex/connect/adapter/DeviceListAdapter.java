/*
 * Feeds a ListView one row per DeviceItem: getView reuses a recycled row when given one, otherwise
 * inflates the row layout, then writes the item's name, address and state text into its three text
 * views.
 */
package com.zalnedex.connect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnedex.connect.R;
import com.zalnedex.connect.presentation.model.DeviceItem;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

    /**
     * Stored as passed in, not copied, so getCount and getView read the caller's current list.
     */
    private ArrayList<DeviceItem> items;
    private Context context;

    public DeviceListAdapter(Context context, ArrayList<DeviceItem> items) {
        this.items = items;
        this.context = context;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View viewMine = null;
        if(view== null){
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            // Passing the parent with attachToRoot false applies its layout params while leaving
            // the ListView to add the row.
            viewMine = layoutInflater.inflate(R.layout.available_devices_listview_item, viewGroup, false);
        }else{
            viewMine = view;
        }

        final DeviceItem currentItem = (DeviceItem) getItem(i);

        TextView deviceName = viewMine.findViewById(R.id.textview_bluetooth_name);
        TextView deviceUUID = viewMine.findViewById(R.id.textview_bluetooth_uuid);
        TextView stateText = viewMine.findViewById(R.id.textview_bluetooth_state_text);
        deviceName.setText(currentItem.getName());
        // The view named for a UUID shows the address.
        deviceUUID.setText(currentItem.getAddress());
        stateText.setText(currentItem.getStateText());

        return viewMine;
    }
}
