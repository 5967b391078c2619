package app.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.brinomex.R;

import java.util.List;

/**
 * Draws each BleDeviceItem in the list it shares with the devices fragment as one row: the name, a
 * signal icon, a battery icon, and which of the door-open or door-closed labels is enabled. Rows
 * are recycled, so getView sets every indicator on each call instead of trusting what a reused row
 * already shows. The remove button of each row carries its current item as a tag. A click on it is
 * sent back to the owning fragment's remove, which changes the shared list and calls
 * notifyDataSetChanged.
 */
public class BleDeviceItemAdapter extends ArrayAdapter<BleDeviceItem> implements View.OnClickListener {
    private int resource;
    List<BleDeviceItem> bleDeviceItemList;
    private Boolean isRunning;
    private Context context;
    private ImageView img_door_state;
    private long stopAlert = 5000;
    private ImageView img_warning;
    private Handler handler;
    private Intent intent;
    private PendingIntent pendingIntent;

    private BleDevicesFragment bleDevicesFragment = null;

    /**
     * The list passed in is the one the fragment edits, so the adapter shows its changes after
     * each notifyDataSetChanged.
     */
    public BleDeviceItemAdapter(Context context, BleDevicesFragment bleDevicesFragment, int resource, List<BleDeviceItem> list) {
        super(context, resource, list);
        this.bleDevicesFragment = bleDevicesFragment;

        this.context = context;
        this.resource = resource;

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        isRunning = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BleDeviceItem bleDeviceItem = getItem(position);
        LinearLayout bleDeviceInterfaceHolder;

        Log.e("adapter devicename = ", bleDeviceItem.getName());
        // New rows wrap the inflated layout in a LinearLayout, so the cast below holds for every
        // recycled row this adapter made.
        if (convertView == null) {
            bleDeviceInterfaceHolder = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, bleDeviceInterfaceHolder, true);
        } else {
            bleDeviceInterfaceHolder = (LinearLayout) convertView;
        }
        // An item that has not yet been scanned holds 0 for both values, so it shows rssi_5 and
        // battery_1.
        double rssi = bleDeviceItem.getRSSI();
        double battery_level = bleDeviceItem.getBatteryLevel();

        TextView txt_device_name = bleDeviceInterfaceHolder.findViewById(R.id.txt_device_name);
        txt_device_name.setText(bleDeviceItem.getName());


        ImageView img_rssi = bleDeviceInterfaceHolder.findViewById(R.id.img_rssi);
        // Same bands as the add dialog, except that anything below -80, even below -100, shows
        // the weakest icon, so a recycled row never keeps another device's.
        if (rssi < -80) {
            img_rssi.setImageResource(R.drawable.rssi_1);
        }
        if (rssi >= -80 && rssi < -60) {
            img_rssi.setImageResource(R.drawable.rssi_2);
        }
        if (rssi >= -60 && rssi < -40) {
            img_rssi.setImageResource(R.drawable.rssi_3);
        }
        if (rssi >= -40 && rssi < -20) {
            img_rssi.setImageResource(R.drawable.rssi_4);
        }
        if (rssi >= -20) {
            img_rssi.setImageResource(R.drawable.rssi_5);
        }

        ImageView img_battery_level = bleDeviceInterfaceHolder.findViewById(R.id.img_battery_level);
        // A negative level matches no band, so a reused row keeps its previous battery icon.
        if (battery_level >= 0 && battery_level < 10) {
            img_battery_level.setImageResource(R.drawable.battery_1);
        }
        if (battery_level >= 10 && battery_level < 20) {
            img_battery_level.setImageResource(R.drawable.battery_2);
        }
        if (battery_level >= 20 && battery_level < 40) {
            img_battery_level.setImageResource(R.drawable.battery_3);
        }
        if (battery_level >= 40 && battery_level < 60) {
            img_battery_level.setImageResource(R.drawable.battery_4);
        }
        if (battery_level >= 60 && battery_level < 80) {
            img_battery_level.setImageResource(R.drawable.battery_5);
        }
        if (battery_level >= 80) {
            img_battery_level.setImageResource(R.drawable.battery_6);
        }

        final TextView txt_door_open = bleDeviceInterfaceHolder.findViewById(R.id.txt_door_open);
        final TextView txt_door_closed = bleDeviceInterfaceHolder.findViewById(R.id.txt_door_closed);


        // With the top bit of byte 2 set, the "open" label is enabled. An item without scan data
        // shows "closed".
        if (bleDeviceItem.isToggleState()) {
            txt_door_open.setEnabled(true);
            txt_door_closed.setEnabled(false);
        } else {
            txt_door_open.setEnabled(false);
            txt_door_closed.setEnabled(true);
        }
        Button bt_remove = bleDeviceInterfaceHolder.findViewById(R.id.button_remove);

        // The tag is reset on every call so that a recycled button removes the row's current item.
        bt_remove.setTag(bleDeviceItem);
        bt_remove.setOnClickListener(this);

        return bleDeviceInterfaceHolder;
    }


    @Override
    public void onClick(View v) {
        // Only the remove button is handled here; clicks on any other view are ignored.
        switch (v.getId()) {
            case R.id.button_remove:
                // Without an owning fragment, the click does nothing.
                if (bleDevicesFragment != null) {
                    bleDevicesFragment.remove((BleDeviceItem) v.getTag());
                }
                break;
        }
    }
}
