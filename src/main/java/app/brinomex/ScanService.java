/*
 * Runs a background service that keeps a BLE scan going, passes every advertisement to an optional
 * bound callback, and checks scans from addresses in a stored JSON map to decide whether a door is
 * open. Open doors are kept in a map keyed by address. The first open report for an address starts
 * a repeating alert on a handler thread. A closed report removes the address and broadcasts it,
 * and repeats are cancelled once no door is open. Snooze and stop arrive as local broadcasts that
 * reschedule or cancel the next repeat, and four preference flags choose the alert channels.
 */
package app.brinomex;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.brinomex.parser.TemperatureData;
import app.brinomex.parser.TemperatureDataParser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service that restarts BLE scanning every second and matches advertisements against
 * stored device addresses. It raises alerts that repeat until every matched door reports closed or
 * the alert is stopped.
 */
public class ScanService extends Service implements BluetoothAdapter.LeScanCallback, Handler.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = ScanService.class.getSimpleName();
    private static final int MSG_ALERT = 1;
    private static final int MSG_STOP_ALERT = 3;

    /**
     * Handed to each binding client so it can set the callback that onLeScan reads; passing null
     * turns forwarding off.
     */
    public static class ScanServiceBinder extends Binder {
        ScanService scanService = null;

        public ScanServiceBinder(ScanService scanService) {
            this.scanService = scanService;
        }

        public void setCallback(Callback callback){
            scanService.callback = callback;

        }

    }

    private Callback callback = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Asks the system to recreate the service after it is killed; the intent itself is
        // ignored.
        return START_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new ScanServiceBinder(this);
    }

    private BluetoothAdapter bluetoothAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        ringtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        timer.schedule(timerTask, 0, 1000);

        // handleMessage runs on this thread, so the alert delays and the ringtone and vibrator
        // calls stay off the main thread.
        HandlerThread handlerThread = new HandlerThread("handler-thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);

        // Also registers the listener that reloads the map whenever the "appSettings" file
        // changes.
        loadDeviceList();
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        pref.registerOnSharedPreferenceChangeListener(this);
        alertAll = pref.getBoolean("all", true);
        alertVisual = pref.getBoolean("visual", true);
        alertAudio = pref.getBoolean("audio", true);
        alertVibrate = pref.getBoolean("vibrate", true);
        Log.d(TAG, "all = " + alertAll);
        Log.d(TAG, "visual = " + alertVisual);
        Log.d(TAG, "audio = " + alertAudio);
        Log.d(TAG, "vibrate = " + alertVibrate);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SNOOZE_ALERT);
        intentFilter.addAction(ACTION_SNOOZE_ALERT1);
        intentFilter.addAction(ACTION_SNOOZE_ALERT2);
        intentFilter.addAction(ACTION_STOP_ALERT);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        bluetoothAdapter.stopLeScan(this);
        // Quitting drops the alerts still queued, so none fires after the service is gone.
        handler.getLooper().quit();
        pref.unregisterOnSharedPreferenceChangeListener(this);

        vibrator.cancel();
        // Null where the device has no playable notification sound, as alert() allows.
        if (ringtone != null) {
            ringtone.stop();
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Address to display name; it stays null until a non-empty "devices" string is stored, and
     * while null no scan matches.
     */
    Map<String, String> deviceNames = null;
    private Timer timer = new Timer();
    // Restarts the LE scan every second while Bluetooth is on
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.stopLeScan(ScanService.this
                );
                bluetoothAdapter.startLeScan(ScanService.this);
            }
        }
    };

    /**
     * Any change rereads all four flags, and an unset key reads true, as in onCreate.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        alertAll = pref.getBoolean("all", true);
        alertVisual = pref.getBoolean("visual", true);
        alertAudio = pref.getBoolean("audio", true);
        alertVibrate = pref.getBoolean("vibrate", true);
    }

    @Override
    public synchronized void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        if (callback != null) {
            callback.onLeScan(bluetoothDevice, rssi, scanRecord);
        }
        if (deviceNames != null && deviceNames.containsKey(bluetoothDevice.getAddress())) {
            String name = deviceNames.get(bluetoothDevice.getAddress());
            if (TextUtils.isEmpty(name)) {
                name = bluetoothDevice.getName();
            }

            // The result may be null or carry no manufacturer data; isToggleState reads both as
            // closed.
            TemperatureData temperatureData = TemperatureDataParser.parse(bluetoothDevice, scanRecord);
            handleBeacon(bluetoothDevice.getAddress(), name, temperatureData);
        }
    }

    /**
     * Holds the addresses currently reported open; the value is always true, so only the keys
     * matter.
     */
    private HashMap<String, Boolean> doorsOpen = new HashMap<>();
    private Handler handler = null;

    private void handleBeacon(String mac, String name, TemperatureData temperatureData) {
        if (isToggleState(temperatureData)) {
            // Later open reports from an address already held do nothing, so a door that keeps
            // advertising open starts one alert chain, not one per advertisement.
            if (!doorsOpen.containsKey(mac)) {
                doorsOpen.put(mac, true);

                // A newly opened door clears an earlier stop and replaces any pending repeat or
                // snooze with an alert 100 ms later.
                stopped = false;
                handler.removeMessages(MSG_ALERT);
                handler.sendEmptyMessageDelayed(MSG_ALERT, 100);

                if (alertAll && alertVisual) {
                    AlertActivity.show(getApplicationContext(), mac, name);
                }
            }
        } else {
            if (doorsOpen.containsKey(mac)) {
                doorsOpen.remove(mac);
                // The intent's action is the address itself, so a receiver registered for that
                // address learns the door closed.
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(mac));
            }

            if (doorsOpen.size() == 0) {
                // Only pending repeats are removed; a queued MSG_STOP_ALERT still runs and
                // silences the current alert.
                handler.removeMessages(MSG_ALERT);
            }
        }
    }

    private long dmTimer = 0;
    private long recTimer = 0;
    private boolean alertAll = false;
    private boolean alertVisual = false;
    private boolean alertAudio = false;
    private boolean alertVibrate = false;

    private Vibrator vibrator = null;
    private Ringtone ringtone = null;
    private boolean stopped = false;

    /**
     * Gets every advertisement, matched or not, on the scan callback thread while the service lock
     * is held.
     */
    public interface Callback {
        void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes);
    }

    @Override
    public synchronized boolean handleMessage(Message message) {
        if (message.what == MSG_ALERT) {
            handler.sendEmptyMessageDelayed(MSG_STOP_ALERT, 5000);
            if (doorsOpen.size() > 0 && !stopped) {
                handler.sendEmptyMessageDelayed(MSG_ALERT, 10 * 1000);
            }

            alert();
        } else if (message.what == MSG_STOP_ALERT) {
            if (ringtone != null) {
                ringtone.stop();
            }
            vibrator.cancel();
        } else {
            // Any other code falls through to the Handler's own handling.
            return false;
        }
        return true;
    }

    /**
     * Snooze actions delay the next alert by 5 minutes, 1 hour and 3 hours respectively.
     */
    static final String ACTION_SNOOZE_ALERT = "action.snooze.alert";
    static final String ACTION_SNOOZE_ALERT1 = "action.snooze.alert1";
    static final String ACTION_SNOOZE_ALERT2 = "action.snooze.alert2";
    static final String ACTION_STOP_ALERT = "action.stop.alert";


    // The door is open when the high bit of the third manufacturer data byte is set
    public  boolean isToggleState(TemperatureData data) {
        if(data != null && data.getManufacturerData() !=null) {
            // Assumes at least three bytes. Example: a third byte of 0x85 gives 0x85 & 0x80 =
            // 0x80, so open; 0x7F gives 0, so closed.
            return (data.getManufacturerData()[2] & 0x80) == 0x80;
        }
        return false;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SNOOZE_ALERT.equals(intent.getAction())) {
                snooze();
            } else if (ACTION_SNOOZE_ALERT1.equals(intent.getAction())) {
                snooze1();
            }else if (ACTION_SNOOZE_ALERT2.equals(intent.getAction())) {
                snooze2();
            } else if (ACTION_STOP_ALERT.equals(intent.getAction())) {
                // No more repeats until a door opens anew.
                stopped = true;
                handler.removeMessages(MSG_ALERT);
            }
        }
    };

    private void snooze() {
        // 60 * 5 * 1000 = 300000 ms. Snooze leaves stopped as it is, so after a stop the snoozed
        // alert fires once without repeating.
        handler.removeMessages(MSG_ALERT);
        handler.sendEmptyMessageDelayed(MSG_ALERT, 60 * 5 * 1000);
    }
    private void snooze1() {
        handler.removeMessages(MSG_ALERT);
        // 3600000 ms, one hour.
        handler.sendEmptyMessageDelayed(MSG_ALERT, 60 * 60 * 1000);
    }
    private void snooze2() {
        handler.removeMessages(MSG_ALERT);
        // 10800000 ms, three hours.
        handler.sendEmptyMessageDelayed(MSG_ALERT, 60 * 60 * 3 * 1000);
    }

    private SharedPreferences pref = null;

    private void alert() {
        if (alertAll && alertVibrate) {
            if (vibrator != null && vibrator.hasVibrator()) {
                // The pattern alternates off and on times starting with off, so this waits 500 ms
                // and then vibrates 500 ms; -1 plays it once.
                vibrator.vibrate(new long[]{500, 0, 0, 500}, -1);
            }
        }
        if (alertAll && alertAudio) {
            if (ringtone != null) {
                ringtone.play();
            }
        }
        if (alertAll && alertVisual) {

            // Toast needs a thread with a Looper, which the handler thread has.
            Toast.makeText(getApplicationContext(),  "Door Open", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; any key change in
     * "appSettings" reloads the whole map.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            loadDeviceList();
        }
    };

    private void loadDeviceList() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        String jsonString = sharedPreferences.getString("devices", "");
        // An empty or absent string leaves deviceNames as it was, which is null on the first load.
        if (!jsonString.isEmpty()) {

            // Expects a JSON object whose keys are device addresses and whose values are names; an
            // empty name falls back to the advertised name in onLeScan.
            deviceNames = new Gson().fromJson(jsonString, new TypeToken<Map<String, String>>() {}.getType());
        }

    }
}
