/*
 * Lists scanned devices for a ListView in order of signal strength, strongest first, with each row
 * showing the device's name and one of five signal icons. addDevice skips devices already present,
 * re-sorts the list after each insert and leaves the refresh to the caller. The order comes from
 * SignalComparator, which compares only rssi values. Rows are reused through a holder kept in the
 * view's tag.
 */
package com.dallarex.fireplace.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallarex.ble.model.ScanDevice;
import com.dallarex.fireplace.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScanAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Kept sorted by descending rssi after each insert made by addDevice.
     */
    private List<ScanDevice> devices;
    private Comparator<ScanDevice> comparator;

    public ScanAdapter(Activity act) {
        devices = new ArrayList<ScanDevice>();
        inflater = act.getLayoutInflater();
        comparator = new SignalComparator(this);
    }

    public ScanDevice getDevice(int position) {
        return devices.get(position);
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    public void addDevice(ScanDevice device) {
        // A device that equals one already held is skipped, so the stored entry and its rssi are
        // not updated.
        if (!devices.contains(device)) {
            devices.add(device);
            // Collections.sort is stable, so devices with equal rssi keep their arrival order;
            // each insert costs a full sort.
            Collections.sort(devices, comparator);
        }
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
        // Because sorting reorders the list, a device's id can change after any later addDevice.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // General ListView optimization code.
        ScanViewHolder scanViewHolder = null;
        if (view == null) {
            // Inflating with no parent ignores the root's layout params, hence the suppressed lint
            // warning.
            view = inflater.inflate(R.layout.item_scan_device, null);
            scanViewHolder = new ScanViewHolder();
            scanViewHolder.headImage = (ImageView) view.findViewById(R.id.item_image_head);
            scanViewHolder.signalView = (ImageView) view.findViewById(R.id.item_single);
            scanViewHolder.nameView = (TextView) view.findViewById(R.id.item_txt);
            view.setTag(scanViewHolder);
        } else {
            scanViewHolder = (ScanViewHolder) view.getTag();
        }
        ScanDevice device = devices.get(position);
        scanViewHolder.nameView.setText(device.name);

        int rssi = device.rssi;
        // Each threshold includes its bound: -110 or lower gives signal0, -95 gives signal1, -80
        // gives signal2, -60 gives signal3 and -59 gives signal4.
        if (rssi <= -110) {
            scanViewHolder.signalView.setImageResource(R.drawable.ic_signal0);
        } else if (rssi <= -90) {
            scanViewHolder.signalView.setImageResource(R.drawable.ic_signal1);
        } else if (rssi <= -75) {
            scanViewHolder.signalView.setImageResource(R.drawable.ic_signal2);
        } else if (rssi <= -60) {
            scanViewHolder.signalView.setImageResource(R.drawable.ic_signal3);
        } else {
            scanViewHolder.signalView.setImageResource(R.drawable.ic_signal4);
        }

        return view;
    }

    private static class ScanViewHolder {
        ImageView headImage;
        TextView nameView;
        ImageView signalView;
    }

    // Sorts devices by signal strength, strongest first
    private static class SignalComparator implements Comparator<ScanDevice> {
        final private WeakReference<ScanAdapter> adapterRef;
        ScanAdapter adapter;

        SignalComparator(ScanAdapter adapter) {
            adapterRef = new WeakReference<ScanAdapter>(adapter);
            this.adapter = adapterRef.get();
        }

        public int compareSignal(ScanDevice x, ScanDevice y) {
            // A positive result puts x after y: with x=-70 and y=-50 this gives 20, so the
            // stronger y sorts first.
            return y.rssi - x.rssi;
        }

        @Override
        public int compare(ScanDevice o1, ScanDevice o2) {
            return compareSignal(o1, o2);
        }
    }
}
