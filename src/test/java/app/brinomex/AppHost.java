package app.brinomex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part in the tests: a notification sound Robolectric can play, Bluetooth on, the saved
 * sensors, MainActivity with ScanService bound, and the LeScanCallback the service registers.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    final ScanService service;
    final MainActivity main;
    final BluetoothAdapter.LeScanCallback radio;
    MediaPlayer sound;

    AppHost(String devicesJson) throws InterruptedException {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = player);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        app.getSharedPreferences("appSettings", 0).edit().putString("devices", devicesJson).commit();
        shadowOf(adapter).setEnabled(true);
        service = StartApp.registerScanServiceBinder(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the service's scan timer registers its callback within a second
        for (int i = 0; i < 200 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            Thread.sleep(20);
        }
        radio = shadowOf(adapter).getSingleLeScanCallback();
    }

    /** A flags structure, then manufacturer data: company, door state, battery, state counter. */
    static byte[] advert(boolean open, int battery) {
        return new byte[] {2, 1, 6, 7, (byte) 0xFF, 0x59, 0x00, (byte) (open ? 0x80 : 0), (byte) battery, 0, 1, 0, 0};
    }

    void report(String address, int rssi, byte[] record) {
        radio.onLeScan(adapter.getRemoteDevice(address), rssi, record);
        shadowOf(getMainLooper()).idle();
    }

    /** Advances the clock and lets the service's handler thread run what falls due. */
    void advance(Duration duration) {
        shadowOf(getMainLooper()).idleFor(duration);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    boolean soundPlaying() {
        return sound != null && sound.isPlaying();
    }

    /** Destroys the service, so no alert it queued reaches a later test. */
    void stop() {
        service.onDestroy();
    }
}
