/*
 * Keeps the list of known devices, restores it from the "appSettings" preferences at view
 * creation, and saves it after every add, remove or rename. Known devices are stored as a JSON map
 * from address to name. onLeScan parses each advertisement and drops invalid ones. A known address
 * updates its item and the list is redrawn on the UI thread. An unknown address goes to the add
 * dialog, but only after the add button has armed the search. The static list backs the adapter,
 * and the map indexes the same items by address, so every change updates both. onCreateView must
 * run before scans arrive, because it builds the view and the adapter that the other methods use.
 */
package app.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import app.brinomex.R;
import app.brinomex.parser.TemperatureData;
import app.brinomex.parser.TemperatureDataParser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleDevicesFragment extends ListFragment {
    private View view;
    /**
     * Static, so it outlives any one fragment; it is the adapter's backing list.
     */
    private static List<BleDeviceItem> bleDeviceItems = new ArrayList<>();
    /**
     * Keyed by device address; it holds the same objects as the list, so an update through either
     * one shows in both.
     */
    private Map<String, BleDeviceItem> devices = new HashMap<>();
    private BleDeviceItemAdapter bleDeviceItemAdapter;

    private IScanListener scanListener = null;

    /**
     * Set by the add button. The first valid unknown device clears it, and so does closing the
     * dialog.
     */
    private boolean searching;

    private void loadDeviceList() {
        final SharedPreferences appSettings = getActivity().getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        // With no saved value the default is an empty string, and nothing is loaded.
        String deviceJSonString = appSettings.getString("devices", "");
        // The static list outlives the fragment: start it anew so a recreated screen lists each
        // device once.
        bleDeviceItems.clear();
        if (!deviceJSonString.isEmpty()) {
            // The stored JSON is an object with one key per address and the device name as its
            // value.
            Map<String, String> deviceMap = new Gson().fromJson(deviceJSonString, new TypeToken<Map<String, String>>() {
            }.getType());
            for (String key : deviceMap.keySet()) {
                BleDeviceItem item = new BleDeviceItem();
                item.setName(deviceMap.get(key));
                item.setDeviceAddress(key);
                devices.put(key, item);
                bleDeviceItems.add(item);
            }
            // Safe to call here only because onCreateView has already created the adapter and the
            // view.
            bleDeviceItemAdapter.notifyDataSetChanged();
            view.invalidate();
        }
    }

    private void saveDeviceList() {
        Map<String, String> deviceMap = new HashMap<>();
        // Only names are saved; battery, RSSI and manufacturer bytes come back with the next scan.
        for (String key : devices.keySet()) {
            deviceMap.put(key, devices.get(key).getName());
        }
        String deviceJSonString = new Gson().toJson(deviceMap, new TypeToken<Map<String, String>>() {
        }.getType());
        final SharedPreferences appSettings = getActivity().getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putString("devices", deviceJSonString);
        editor.apply();
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.e("BleDevicFrgnt device = ", String.valueOf(device));
        Log.e("BleDevicFrgnt rssi = ", String.valueOf(rssi));
        // Advertisements that the parser marks invalid are dropped before any state changes.
        TemperatureData temperatureData = TemperatureDataParser.parse(device, scanRecord);
        Log.e("BleDFrgnt isvalid = ", String.valueOf(temperatureData.isValid()));
        if (!temperatureData.isValid()) {
            return;
        }

        // Unknown devices go to the add dialog, only once per press of the add button
        if (!devices.containsKey(temperatureData.getAddress())) {
            if (scanListener != null) {
                Log.e("BleDFgt scanListener = ", String.valueOf(scanListener));
            }
            // Disarmed before the call so that further adverts, from this device or another
            // unknown one, do not reach the dialog again. When searching is true, scanListener was
            // set by the same click.
            if (searching) {
                Log.e("searching = ", String.valueOf(searching));
                searching = false;
                scanListener.onScan(temperatureData, rssi);
            }
            return;
        }

        // Changes the item in place. The list holds the same object, so a redraw is enough to show
        // the new values.
        BleDeviceItem bleDeviceItem = devices.get(temperatureData.getAddress());
        bleDeviceItem.setSpecificdata(temperatureData.getManufacturerData());
        bleDeviceItem.setBatteryLevel(temperatureData.getBattery());

        bleDeviceItem.setRSSI(rssi);


        // The adapter and the view are touched on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bleDeviceItemAdapter.notifyDataSetChanged();
                view.invalidate();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(Menu.NONE, R.id.rename_mnu_item, Menu.NONE, "Rename");
        menu.add(Menu.NONE, R.id.remove_mnu_item, Menu.NONE, "Remove");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.remove_mnu_item:
                // The menu position indexes the static list, because that list is what the adapter
                // shows.
                remove(bleDeviceItems.get(info.position));
                return true;
            case R.id.rename_mnu_item:
                BleDeviceItem bleDeviceItem = bleDeviceItems.get(info.position);
                if (bleDeviceItem != null) {
                    RenameDeviceDialog dialog = new RenameDeviceDialog();
                    dialog.setBleDeviceItem(bleDeviceItem);
                    dialog.setListener(new RenameDialogListener());
                    dialog.show(getActivity().getFragmentManager(), "");
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Removes from both collections and then saves. The list removes by equals, which matches
     * items by address.
     */
    void remove(BleDeviceItem item) {
        if (item != null) {
            devices.remove(item.getDeviceAddress());
            bleDeviceItems.remove(item);
            bleDeviceItemAdapter.notifyDataSetChanged();
            view.invalidate();

            saveDeviceList();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A long press on a row opens the rename and remove menu.
        registerForContextMenu(getListView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ble_devices, container, false);

        Button btn_add = view.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new BtnAddActionListener());

        bleDeviceItemAdapter = new BleDeviceItemAdapter(view.getContext(), this, R.layout.fragment_bledevice_item, bleDeviceItems);
        setListAdapter(bleDeviceItemAdapter);

        // Must come after the adapter is created, because loading notifies it.
        loadDeviceList();

        return view;
    }

    private class BtnAddActionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AddDeviceDialog dialog = new AddDeviceDialog();
            // The dialog also serves as the scan listener, so the next unknown device found goes
            // straight to it.
            scanListener = dialog;
            searching=true;
            dialog.setDialogListener(new DialogListener());
            dialog.show(getActivity().getFragmentManager(), "");
        }
    }


    private class DialogListener implements IDialogListener {
        @Override
        public void onDismiss() {
            scanListener = null;
            // Disarmed too, so a later unknown device finds no listener waiting.
            searching = false;
        }

        @Override
        public void onAddDevice(BleDeviceItem bleDeviceItem) {
            // Added to the map, the list and the saved preferences, so later scans of this address
            // update the item instead of going to a dialog.
            devices.put(bleDeviceItem.getDeviceAddress(), bleDeviceItem);
            bleDeviceItems.add(bleDeviceItem);
            bleDeviceItemAdapter.notifyDataSetChanged();
            view.invalidate();
            saveDeviceList();
            // Searching is already false, because the scan that found this device cleared it.
            scanListener = null;
        }
    }

    private class RenameDialogListener implements IRenameDialogListener {
        @Override
        public void onSuccess() {
            // Redraws and saves only. The map and the list already hold the item that was given to
            // the dialog.
            bleDeviceItemAdapter.notifyDataSetChanged();
            view.invalidate();

            saveDeviceList();
        }
    }
}
