/*
 * Drives the sensor list, the add, rename and remove dialogs, and the door-open alert from end to
 * end through AppHost. Each test feeds advertisements into the service's scan callback, advances
 * the looper clocks, and then checks rows, dialogs, saved preferences, toasts, vibration, sound
 * and the started AlertActivity. Each test begins with only Garage saved and destroys the service
 * afterwards, so alerts it queued cannot reach the next test.
 */
package app.brinomex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    /**
     * Saved as Garage in setUp; the other addresses are unknown until a test adds them.
     */
    static final String GARAGE = "AA:BB:CC:DD:EE:01";
    static final String SHED = "AA:BB:CC:DD:EE:02";
    AppHost host;

    @Before
    public void setUp() throws Exception {
        // The saved map is JSON from address to name, stored before the service starts.
        host = new AppHost("{\"" + GARAGE + "\":\"Garage\"}");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void listShowsEachSavedSensorWithItsLatestAdvertisement() {
        // advert(true, 50) parses to six manufacturer bytes: 0x59, 0x00, 0x80 (door open), 50
        // (battery), 0, 1.
        host.report(GARAGE, -50, AppHost.advert(true, 50));

        View row = row(0);
        assertEquals("Garage", text(row, R.id.txt_device_name));
        // RSSI -50 falls in the middle band, rssi_3.
        assertEquals(R.drawable.rssi_3, image(row, R.id.img_rssi));
        // Battery 50 falls in the fourth band, battery_4.
        assertEquals(R.drawable.battery_4, image(row, R.id.img_battery_level));
        // Open and closed labels are shown by enabling one and disabling the other.
        assertTrue(row.findViewById(R.id.txt_door_open).isEnabled());
        assertFalse(row.findViewById(R.id.txt_door_closed).isEnabled());
    }

    @Test
    public void rowIconBandsMeetAtTheirEdges() {
        // Each pair sits on either side of a boundary: -81 and -80 split rssi_1 from rssi_2, and
        // -21 and -20 split rssi_4 from rssi_5.
        int[][] rssiBands = {{-81, R.drawable.rssi_1}, {-80, R.drawable.rssi_2}, {-21, R.drawable.rssi_4}, {-20, R.drawable.rssi_5}};
        for (int[] band : rssiBands) {
            host.report(GARAGE, band[0], AppHost.advert(false, 50));
            assertEquals("rssi " + band[0], band[1], image(row(0), R.id.img_rssi));
        }
        // Battery 9 and 10 split battery_1 from battery_2, and 79 and 80 split battery_5 from
        // battery_6.
        int[][] batteryBands = {{9, R.drawable.battery_1}, {10, R.drawable.battery_2}, {79, R.drawable.battery_5}, {80, R.drawable.battery_6}};
        for (int[] band : batteryBands) {
            host.report(GARAGE, -50, AppHost.advert(false, band[0]));
            assertEquals("battery " + band[0], band[1], image(row(0), R.id.img_battery_level));
        }
    }

    @Test
    public void invalidRecordOfASavedSensorRaisesNoAlertAndLeavesItsRow() {
        // The length byte 6 covers a type byte and only five data bytes (0x59, 0, 0x80, 50, 0),
        // fewer than the six the parser needs, so it yields no manufacturer data even though the
        // open bit is set.
        host.report(GARAGE, -50, new byte[] {6, (byte) 0xFF, 0x59, 0, (byte) 0x80, 50, 0});
        // A second gives any alert the service might queue time to show.
        host.advance(Duration.ofSeconds(1));

        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
        // The row keeps the state it had before any report: door closed and the lowest battery
        // icon.
        assertTrue(row(0).findViewById(R.id.txt_door_closed).isEnabled());
        assertEquals(R.drawable.battery_1, image(row(0), R.id.img_battery_level));
    }

    @Test
    public void addDialogIsFilledByTheFirstUnknownSensorAndAddSavesIt() {
        // The dialog opens with Add disabled until a sensor not yet saved is heard.
        host.main.findViewById(R.id.btn_add).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.btn_add).isEnabled());

        host.report(SHED, -25, AppHost.advert(false, 90));
        // A second unknown sensor heard while the dialog already holds the first one leaves it
        // unchanged.
        host.report("AA:BB:CC:DD:EE:03", -90, AppHost.advert(false, 5));
        // The dialog shows only the address's last byte, 02 for the Shed.
        assertEquals("Device found: 02", text(dialog, R.id.txt_device_address));
        // At -25 and 90 percent both labels read Good, while the icons use the list's finer bands.
        assertEquals("Good", text(dialog, R.id.txt_rssi));
        assertEquals("Good", text(dialog, R.id.txt_battery));
        assertEquals(R.drawable.rssi_4, image(dialog.findViewById(R.id.img_rssi)));
        assertEquals(R.drawable.battery_6, image(dialog.findViewById(R.id.img_battery)));

        ((EditText) dialog.findViewById(R.id.edt_device_name)).setText("Shed");
        dialog.findViewById(R.id.btn_add).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(2, list().getCount());
        // The added sensor is saved next to Garage under its address with the typed name.
        assertTrue(savedDevices().contains("\"" + SHED + "\":\"Shed\""));
        host.report(SHED, -25, AppHost.advert(true, 90));
        // Once saved, an open report from the Shed starts the alert, with the sensor's name as an
        // extra.
        assertEquals("Shed", shadowOf(host.app).getNextStartedActivity().getStringExtra("app.garagedoor.extra.name"));
    }

    @Test
    public void addDialogLabelsMeetAtTheirEdges() {
        // Each case is RSSI, battery, then the expected labels: RSSI -30 is still Fair and -29
        // Good; -70 is Poor and -69 Fair; battery 70 is Fair and 71 Good; 30 is Poor and 31 Fair.
        int[][] cases = {{-30, 70, R.string.fair, R.string.fair}, {-29, 71, R.string.good, R.string.good},
                {-70, 30, R.string.poor, R.string.poor}, {-69, 31, R.string.fair, R.string.fair}};
        for (int[] c : cases) {
            // A fresh dialog for each case, closed by Cancel at the end of the loop.
            host.main.findViewById(R.id.btn_add).performClick();
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            host.report(SHED, c[0], AppHost.advert(false, c[1]));
            assertEquals("rssi " + c[0], host.app.getString(c[2]), text(dialog, R.id.txt_rssi));
            assertEquals("battery " + c[1], host.app.getString(c[3]), text(dialog, R.id.txt_battery));
            dialog.findViewById(R.id.btn_cancel).performClick();
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void cancelClosesTheAddDialogAndUnknownSensorsChangeNothingWhileNoDialogWaits() {
        // A report before the dialog opens must not prefill it.
        host.report(SHED, -50, AppHost.advert(false, 50));
        host.main.findViewById(R.id.btn_add).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        shadowOf(getMainLooper()).idle();
        host.report(SHED, -50, AppHost.advert(false, 50));
        host.main.findViewById(R.id.btn_add).performClick();
        shadowOf(getMainLooper()).idle();
        // Back is the second way to close the dialog.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(getMainLooper()).idle();
        // This report arrives with no dialog open, so nothing may change.
        host.report(SHED, -50, AppHost.advert(false, 50));

        assertFalse(dialog.isShowing());
        // The closed dialog was never filled, even though the Shed was heard while it was showing.
        assertEquals("", text(dialog, R.id.txt_device_address));
        assertEquals(1, list().getCount());
        assertEquals("{\"" + GARAGE + "\":\"Garage\"}", savedDevices());
    }

    @Test
    public void renameFromTheLongPressMenu() {
        // Item 0 of the long-press menu renames the sensor, and item 1 removes it.
        longPressMenu(0).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rename dialog starts with the current name.
        assertEquals("Garage", text(dialog, R.id.edt_device_name));
        ((EditText) dialog.findViewById(R.id.edt_device_name)).setText("Front door");
        dialog.findViewById(R.id.btn_rename).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("Front door", text(list().getChildAt(0), R.id.txt_device_name));
        // The new name replaces the old one under the same address.
        assertEquals("{\"" + GARAGE + "\":\"Front door\"}", savedDevices());
    }

    @Test
    public void renameAndAddDialogsOutliveARecreatedScreenWhichListsEachSensorOnce() {
        longPressMenu(0).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        // Recreating the screen while the rename dialog is open checks that the dialog is restored
        // and the list is not filled twice.
        host.main.recreate();
        shadowOf(getMainLooper()).idle();

        Dialog rename = ShadowDialog.getLatestDialog();
        assertTrue(rename.isShowing());
        assertEquals(1, list().getCount());

        rename.findViewById(R.id.btn_cancel).performClick();
        // The restored dialog's owner is the new screen; host.main still points at the one
        // recreate destroyed.
        Activity main = rename.getOwnerActivity();
        main.findViewById(R.id.btn_add).performClick();
        shadowOf(getMainLooper()).idle();
        // The same check for the add dialog.
        main.recreate();
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void removeFromTheRowButtonAndFromTheLongPressMenu() throws Exception {
        // Replaces the single-sensor host with one that has both sensors saved.
        host.stop();
        host = new AppHost("{\"" + GARAGE + "\":\"Garage\",\"" + SHED + "\":\"Shed\"}");
        assertEquals(2, list().getCount());
        // The name of the first row is read rather than assumed, so the test does not depend on
        // the row order.
        String first = text(list().getChildAt(0), R.id.txt_device_name);

        list().getChildAt(0).findViewById(R.id.button_remove).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list().getCount());
        assertFalse(savedDevices().contains(first));

        longPressMenu(0).clickOnItem(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, list().getCount());
        // With both sensors removed, the saved map is an empty JSON object.
        assertEquals("{}", savedDevices());
    }

    @Test
    public void openDoorAlertsEveryTenSecondsUntilAClosedReportEndsIt() {
        Vibrator vibrator = host.app.getSystemService(Vibrator.class);
        // Two open reports in a row must start only one alert screen.
        host.report(GARAGE, -50, AppHost.advert(true, 50));
        host.report(GARAGE, -50, AppHost.advert(true, 50));
        AlertActivity alert = alertScreen();
        assertNull("a repeated open report opens no second screen", shadowOf(host.app).getNextStartedActivity());
        assertEquals("Garage", text(alert.findViewById(android.R.id.content), R.id.txt_door_name));

        // 100 ms lets the first alert round run: toast, vibration and sound.
        host.advance(Duration.ofMillis(100));
        assertEquals("Door Open", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(host.soundPlaying());
        // Vibration and sound each stop after five seconds.
        host.advance(Duration.ofSeconds(5));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(host.soundPlaying());
        // The next round starts ten seconds after the first, shown by a second toast.
        host.advance(Duration.ofSeconds(5));
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shadowOf(vibrator).isVibrating());

        // A closed report finishes the alert screen at once, and no more rounds follow.
        host.report(GARAGE, -50, AppHost.advert(false, 50));
        assertTrue(alert.isFinishing());
        host.advance(Duration.ofSeconds(20));
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void stopFromTheAlertScreenEndsTheRepeatsWhileTheDoorStaysOpen() {
        host.report(GARAGE, -50, AppHost.advert(true, 50));
        host.advance(Duration.ofMillis(100));
        // Stop is called directly on the alert screen; only the first toast within 30 seconds is
        // expected.
        alertScreen().stop();
        host.advance(Duration.ofSeconds(30));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void destroyedServiceEndsItsScanAndItsAlerts() {
        host.report(GARAGE, -50, AppHost.advert(true, 50));
        host.advance(Duration.ofMillis(100));
        // Destroying the service removes its scan callback and cancels the rounds it has queued.
        host.service.onDestroy();
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
        host.advance(Duration.ofSeconds(30));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void snoozeButtonsDelayTheNextAlertThenLockTheScreenOrAskForTheMonitor() {
        host.report(GARAGE, -50, AppHost.advert(true, 50));
        AlertActivity alert = alertScreen();
        host.advance(Duration.ofMillis(100));
        // Each button index pairs with its snooze delay: 5 minutes, 1 hour and 3 hours.
        int[] buttons = {R.id.tv_snooze, R.id.tv_snooze1, R.id.tv_snooze2};
        Duration[] delays = {Duration.ofMinutes(5), Duration.ofHours(1), Duration.ofHours(3)};
        for (int i = 0; i < buttons.length; i++) {
            int toasts = ShadowToast.shownToastCount();
            alert.findViewById(buttons[i]).performClick();
            shadowOf(getMainLooper()).idle();
            // Without an active admin the first press cannot lock, so the screen asks for the
            // lock-screen monitor; the admin is then made active so the later presses lock the
            // device.
            if (i == 0) {
                assertTrue(StartApp.visibleTexts(alert.getWindow().getDecorView()).stream().anyMatch(t -> t.endsWith(": Turn ON Lockscreen Monitor")));
                assertFalse(host.app.getSystemService(KeyguardManager.class).isDeviceLocked());
                shadowOf(host.app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(host.app, Admin.class));
            } else {
                assertTrue(host.app.getSystemService(KeyguardManager.class).isDeviceLocked());
            }
            // One second before the delay runs out there is no new toast; at the full delay
            // exactly one more is shown.
            host.advance(delays[i].minusSeconds(1));
            assertEquals("before the delay of button " + i, toasts, ShadowToast.shownToastCount());
            host.advance(Duration.ofSeconds(1));
            assertEquals("after the delay of button " + i, toasts + 1, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void lockScreenSwitchAsksForAdminTurnsBackOffWhenDeclinedAndDropsAdmin() {
        host.report(GARAGE, -50, AppHost.advert(true, 50));
        AlertActivity alert = alertScreen();
        DevicePolicyManager policy = host.app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(host.app, Admin.class);
        SwitchCompat lockSwitch = alert.findViewById(R.id.switchButton);

        // Checking the switch asks for device-admin rights for the Admin component.
        lockSwitch.setChecked(true);
        ShadowActivity.IntentForResult request = shadowOf(alert).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Declining turns the switch back off.
        shadowOf(alert).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(lockSwitch.isChecked());

        lockSwitch.setChecked(true);
        request = shadowOf(alert).getNextStartedActivityForResult();
        // Admin is made active before the OK result arrives, as the system would do.
        shadowOf(policy).setActiveAdmin(admin);
        shadowOf(alert).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(lockSwitch.isChecked());
        assertEquals("Registered As Admin", ShadowToast.getTextOfLatestToast());

        // Unchecking the switch gives up the admin rights again.
        lockSwitch.setChecked(false);
        assertFalse(policy.isAdminActive(admin));
    }

    private AlertActivity alertScreen() {
        // The alert is started from the application context, so its intent is read there and the
        // screen is built from it, extras included.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
    }

    private org.robolectric.shadows.ShadowAlertDialog longPressMenu(int position) {
        list().getChildAt(position).performLongClick();
        shadowOf(getMainLooper()).idle();
        // The long-press menu is the latest dialog, read as an AlertDialog so its items can be
        // clicked.
        return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
    }

    private ListView list() {
        return host.main.findViewById(android.R.id.list);
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter, which reflects the latest data without a
        // layout pass.
        return list().getAdapter().getView(position, null, list());
    }

    private String savedDevices() {
        return host.app.getSharedPreferences("appSettings", 0).getString("devices", "");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A Dialog is not a View, so it needs its own lookup.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int image(View parent, int id) {
        return image(parent.findViewById(id));
    }

    private static int image(View imageView) {
        // Gives the drawable resource the image was created from, so icons can be compared by id.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }
}
