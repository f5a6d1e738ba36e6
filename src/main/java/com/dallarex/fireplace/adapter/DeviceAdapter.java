/*
 * Keeps a list of DeviceInfo entries for a ListView and renders each row with the device's name
 * and a connected or disconnected label. Rows are inflated once and then reused through a holder
 * stored in the view's tag. clear and removeItem refresh the list themselves, but addDevice leaves
 * the refresh to the caller. Each item id is its list position, so ids shift when an earlier entry
 * is removed.
 */
package com.dallarex.fireplace.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallarex.device.model.DeviceInfo;
import com.dallarex.fireplace.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Created once in the constructor and not reassigned here, so getCount's null branch is not
     * reached while addDevice keeps entries unique.
     */
    private List<DeviceInfo> devices;
    private Resources resources;

    public DeviceAdapter(Activity act) {
        devices = new ArrayList<DeviceInfo>();
        resources = act.getResources();
        inflater = act.getLayoutInflater();
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * This is the index overload of List.remove, so an index outside 0..getCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public void removeItem(int i) {
        devices.remove(i);
        notifyDataSetChanged();
    }

    public void addDevice(DeviceInfo device) {
        // Duplicates are judged by DeviceInfo.equals. Unlike clear and removeItem, this does not
        // notify, so the caller must call notifyDataSetChanged to show the new row.
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    public DeviceInfo getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the current index, so after removeItem(0) the device that had id 1 now has id
        // 0.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // General ListView optimization code.
        DeviceViewHolder deviceViewHolder = null;
        // A null view means the row is new: inflate it and cache its child lookups once, while a
        // recycled row gets its holder back from the tag.
        if (view == null) {
            // Inflating with no parent drops the root's layout params, which is why the lint
            // warning is suppressed.
            view = inflater.inflate(R.layout.item_save_device, null);
            deviceViewHolder = new DeviceViewHolder();
            deviceViewHolder.headImage = (ImageView) view.findViewById(R.id.item_image_head);
            deviceViewHolder.stateView = (TextView) view.findViewById(R.id.txt_state);
            deviceViewHolder.nameView = (TextView) view.findViewById(R.id.item_txt);
            view.setTag(deviceViewHolder);
        } else {
            deviceViewHolder = (DeviceViewHolder) view.getTag();
        }
        // The position must be below getCount, or get throws.
        DeviceInfo device = devices.get(position);
        deviceViewHolder.nameView.setText(device.getName());

        // The label is set on both branches because a recycled row still shows the previous
        // device's state.
        if (device.isConnected()) {
            deviceViewHolder.stateView.setText(resources.getString(R.string.item_device_connected));
        } else {
            deviceViewHolder.stateView.setText(resources.getString(R.string.item_device_disconnect));
        }
        return view;
    }

    private static class DeviceViewHolder {
        ImageView headImage;
        TextView nameView;
        TextView stateView;
    }

}
