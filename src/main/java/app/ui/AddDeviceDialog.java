/*
 * A dialog that waits for one unknown device from the scan, shows it, and lets the user name and
 * add it. The devices fragment hands the dialog scan results through onScan, which builds a
 * BleDeviceItem and posts the indicator updates with runOnUiThread. The add button copies the
 * typed name into that item, passes it to the listener, then dismisses the dialog. Back, a touch
 * outside and the cancel button all cancel the dialog and reach onCancel instead. The listener is
 * dropped after either path, so it hears from a dialog at most once.
 */
package app.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.brinomex.R;
import app.brinomex.parser.TemperatureData;

public class AddDeviceDialog extends DialogFragment implements IScanListener {
    private Button btn_add_devivce;
    private EditText edt_device_name;
    private TextView txt_device_address;
    private TextView txt_rssi;
    private TextView txt_battery;
    private ImageView img_rssi;
    private ImageView img_battery;


    /**
     * Set by the caller before the dialog is shown, and set to null once it has been told of an
     * add or a cancel.
     */
    private IDialogListener dialogListener = null;
    /**
     * Built by onScan and null until then; the add button names it and hands it on.
     */
    private BleDeviceItem bleDeviceItem = null;

    public void setDialogListener(IDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onScan(TemperatureData temperatureData, int rssi) {
        bleDeviceItem = new BleDeviceItem();
        bleDeviceItem.setDeviceAddress(temperatureData.getAddress());
        bleDeviceItem.setSpecificdata(temperatureData.getManufacturerData());
        bleDeviceItem.setBatteryLevel(temperatureData.getBattery());
        bleDeviceItem.setRSSI(rssi);
        final String address = temperatureData.getAddress();


        Log.e("  dialog device Name = ", address);
        final int batttery_level = temperatureData.getBattery();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows only the last two characters of the address, so an address ending in
                // "EE:FF" shows "FF".
                txt_device_address.setText(getString(R.string.device_found, address.substring(address.length() - 2)));
                btn_add_devivce.setEnabled(true);
                // The bands are 20 dB wide, so -85 shows rssi_1 and -45 shows rssi_3. Below -100
                // no band matches, and the icon is left as the layout set it.
                if (rssi >= -100 && rssi < -80) {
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

                // Shifts dBm onto a 0-based scale for the label, so -25 gives 75 and "good", -65
                // gives 35 and "fair", and -75 gives 25 and "poor".
                int rssi_scale = rssi + 100;

                txt_rssi.setText(rssi_scale > 70 ? R.string.good : rssi_scale > 30 ? R.string.fair : R.string.poor);

                // A negative level matches no band and leaves the icon unchanged; 85 shows
                // battery_6.
                if (batttery_level >= 0 && batttery_level < 10) {
                    img_battery.setImageResource(R.drawable.battery_1);
                }
                if (batttery_level >= 10 && batttery_level < 20) {
                    img_battery.setImageResource(R.drawable.battery_2);
                }
                if (batttery_level >= 20 && batttery_level < 40) {
                    img_battery.setImageResource(R.drawable.battery_3);
                }
                if (batttery_level >= 40 && batttery_level < 60) {
                    img_battery.setImageResource(R.drawable.battery_4);
                }
                if (batttery_level >= 60 && batttery_level < 80) {
                    img_battery.setImageResource(R.drawable.battery_5);
                }
                if (batttery_level >= 80) {
                    img_battery.setImageResource(R.drawable.battery_6);
                }
                // Uses the same 70 and 30 cuts as the signal label, but on the raw level, so 50
                // reads "fair".
                txt_battery.setText(batttery_level > 70 ? R.string.good : batttery_level > 30 ? R.string.fair : R.string.poor);

            }

        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle("Searching for device");

        View view = inflater.inflate(R.layout.fragment_add_device, container, false);

        txt_device_address = view.findViewById(R.id.txt_device_address);
        edt_device_name = view.findViewById(R.id.edt_device_name);
        img_rssi = view.findViewById(R.id.img_rssi);
        img_battery = view.findViewById(R.id.img_battery);
        txt_rssi = view.findViewById(R.id.txt_rssi);
        txt_battery = view.findViewById(R.id.txt_battery);


        btn_add_devivce = view.findViewById(R.id.btn_add);
        btn_add_devivce.setOnClickListener(new BtnAddDeviceClickListener());
        view.findViewById(R.id.btn_cancel).setOnClickListener(new BtnCancelClickListener());

        return view;
    }

    /**
     * Back, a touch outside and the cancel button all end here. A dialog the system recreates has
     * no listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dialogListener != null) {
            dialogListener.onDismiss();
            dialogListener = null;
        }
    }

    private class BtnCancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Cancels as back does, so onCancel alone tells the listener.
            getDialog().cancel();
        }
    }

    private class BtnAddDeviceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The name may be an empty string. Address, manufacturer data, battery and RSSI come
            // from the scan.
            bleDeviceItem.setName(edt_device_name.getText().toString());
            dialogListener.onAddDevice(bleDeviceItem);
            // Cleared so that this dialog sends the listener nothing further.
            dialogListener = null;

            dismiss();
        }
    }


}
