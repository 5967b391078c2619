/*
 * Keeps ScanService both started and bound while this screen lives, and once the binder arrives
 * registers this activity as its callback, so each scan result flows from the service through
 * onLeScan into the device-list fragment. The callback is cleared before unbinding in onDestroy.
 * The options menu opens the settings and help screens.
 */
package app.brinomex;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import app.ui.BleDevicesFragment;

/**
 * Shows the saved sensors, starts ScanService and binds to it, and hands every scan result to the
 * device list.
 */
public class MainActivity extends AppCompatActivity implements ServiceConnection, ScanService.Callback {
    /**
     * Looked up from the layout in onCreate; onLeScan relies on it being set, because it is never
     * null-checked.
     */
    private BleDevicesFragment bleDevicesFragment;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onDestroy checks it
     * before detaching.
     */
    private ScanService.ScanServiceBinder scanServiceBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bleDevicesFragment = (BleDevicesFragment) getSupportFragmentManager().findFragmentById(R.id.devices_fragment);

        // Started as well as bound, so scanning goes on after this screen is gone.
        Intent intent = new Intent(this, ScanService.class);
        startService(intent);
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (scanServiceBinder != null) {
            // Detaches this screen from the binder before unbinding, because the service stays
            // started after this activity is gone.
            scanServiceBinder.setCallback(null);
        }
        // Balances the bindService call in onCreate, which runs on every creation.
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder comes from ScanService, the service bound in onCreate, so the cast holds.
        scanServiceBinder = (ScanService.ScanServiceBinder) service;
        scanServiceBinder.setCallback(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so onDestroy does not call a binder whose service connection was lost.
        scanServiceBinder = null;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
        // Passes each result through unchanged to the device list.
        bleDevicesFragment.onLeScan(bluetoothDevice, rssi, bytes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings_mnu_item:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.help_mnu_item:
                startActivity(new Intent(this, HelpUsActivity.class));
                return true;
            default:
                // Any other item is left to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
