/*
 * Drives the settings screen opened from the main menu, together with the running service and
 * TimerBroadcastReciver. Toggling a switch changes which alert channels the next open report uses,
 * with the All switch governing every channel. The timer dialog stores each choice as soon as it
 * is picked; OK sets a repeating alarm whose broadcast raises a five-second alert, while Cancel or
 * the disable entry leave no alarm set. A Dismiss broadcast stops a running alert.
 */
package app.brinomex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String GARAGE = "AA:BB:CC:DD:EE:01";
    /**
     * Positions of the rows in the settings list, pressed by index.
     */
    static final int ALL = 0, VISUAL = 1, AUDIO = 2, VIBRATE = 3, TIMER = 4;
    AppHost host;
    SettingsActivity settings;
    Vibrator vibrator;

    @Before
    public void setUp() throws Exception {
        host = new AppHost("{\"" + GARAGE + "\":\"Garage\"}");
        vibrator = host.app.getSystemService(Vibrator.class);
        // The settings screen is built from the intent the menu started.
        shadowOf(host.main).clickMenuItem(R.id.settings_mnu_item);
        Intent intent = shadowOf(host.main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    void press(int position) {
        // Clicking a switch row toggles it; idling lets its change take effect.
        settings.getListView().performItemClick(null, position, 0);
        shadowOf(getMainLooper()).idle();
    }

    SharedPreferences prefs() {
        // The switches and timer values live in the default preferences, not in appSettings.
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    @Test
    public void switchesTakeEffectInTheRunningServiceEachChannelNeedingAll() {
        // switch turned off, then whether the alert screen, the toast, vibration and sound follow
        int[][] rows = {{AUDIO, 1, 1, 1, 0}, {VISUAL, 0, 0, 1, 0}, {VIBRATE, 1, 1, 0, 0}, {ALL, 0, 0, 0, 0}};
        for (int[] row : rows) {
            press(row[0]);
            int toasts = ShadowToast.shownToastCount();
            host.report(GARAGE, -50, AppHost.advert(true, 50));
            host.advance(Duration.ofMillis(100));
            String off = "with switch " + row[0] + " off";
            assertEquals(off, row[1] == 1, shadowOf(host.app).getNextStartedActivity() != null);
            assertEquals(off, toasts + row[2], ShadowToast.shownToastCount());
            assertEquals(off, row[3] == 1, shadowOf(vibrator).isVibrating());
            assertEquals(off, row[4] == 1, host.soundPlaying());
            // Closing the door and waiting five seconds ends this round before the switch is
            // turned back on.
            host.report(GARAGE, -50, AppHost.advert(false, 50));
            host.advance(Duration.ofSeconds(5));
            // Pressing again turns the switch back on for the next row.
            press(row[0]);
        }
    }

    @Test
    public void timerChoicesAreStoredAtOnceAndOkSetsTheRepeatingAlarmWhoseAlertStopsAfterFiveSeconds() throws Exception {
        Dialog dialog = openTimer();
        // Entry 3 of the first spinner is thirty minutes, stored at once as milliseconds: 30 × 60
        // × 1000 = 1800000.
        pick(dialog, R.id.dmtchoice, 3);
        assertEquals("1800000", prefs().getString("dmtimer", ""));
        assertEquals("30 Minutes", settings.findPreference("timer").getSummary());
        // Entry 1 of the second spinner stores ten minutes as 600000 ms.
        pick(dialog, R.id.spinner2, 1);
        assertEquals("600000", prefs().getString("rectimer", ""));
        // Read just before OK, so the trigger time can be checked to within a second.
        long now = System.currentTimeMillis();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("Timer set for 30 Minutes\nRecurrence timer set for 10 Minutes", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The first alarm is due thirty minutes from OK, within the one-second tolerance.
        assertEquals(now + 1800000, alarm.getTriggerAtMs(), 1000);
        // It repeats every ten minutes after that.
        assertEquals(600000, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        shadowOf(getMainLooper()).idle();
        assertEquals("Door Open", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(host.soundPlaying());
        // The wait is in real time rather than by advancing the looper, because the five-second
        // stop is expected on the wall clock.
        Thread.sleep(6000);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(host.soundPlaying());
    }

    @Test
    public void cancelKeepsTheStoredTimer() {
        ((AlertDialog) openTimer()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // Nothing was picked and Cancel stores nothing, so the value stays unset and the summary
        // stays empty.
        assertEquals("", prefs().getString("dmtimer", ""));
        assertNull(settings.findPreference("timer").getSummary());
    }

    @Test
    public void disableEntryStoresZeroAndSetsNoAlarm() {
        Dialog dialog = openTimer();
        // Entry 7 disables the timer and also greys out the second spinner.
        pick(dialog, R.id.dmtchoice, 7);
        assertFalse(dialog.findViewById(R.id.spinner2).isEnabled());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("Timer disabled", ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs().getString("dmtimer", ""));
        // Both values become zero, and no alarm is scheduled.
        assertEquals("0", prefs().getString("rectimer", ""));
        assertNull(shadowOf(host.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void receiverAlertsOnAllowedChannelsOnlyAndDismissStopsTheAlert() throws Exception {
        // With Vibrate off, the receiver still shows the toast but does not vibrate.
        press(VIBRATE);
        host.app.sendBroadcast(new Intent(host.app, TimerBroadcastReciver.class));
        shadowOf(getMainLooper()).idle();
        assertEquals("Door Open", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(vibrator).isVibrating());

        press(VIBRATE);
        host.app.sendBroadcast(new Intent(host.app, TimerBroadcastReciver.class));
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        MediaPlayer sound = host.sound;
        assertTrue(sound.isPlaying());
        int toasts = ShadowToast.shownToastCount();
        // The Dismiss extra stops the running alert instead of raising a new one.
        host.app.sendBroadcast(new Intent(host.app, TimerBroadcastReciver.class).putExtra("Dismiss", true));
        shadowOf(getMainLooper()).idle();
        // A short real-time wait for the stop to take effect.
        Thread.sleep(500);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(sound.isPlaying());
        // Dismiss cancels the toast already shown and adds none.
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private Dialog openTimer() {
        press(TIMER);
        // The timer row opens its dialog, which is then the latest one.
        return ShadowDialog.getLatestDialog();
    }

    private static void pick(Dialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's selection listener store the value.
        shadowOf(getMainLooper()).idle();
    }
}
