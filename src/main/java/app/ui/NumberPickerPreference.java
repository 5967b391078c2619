/*
 * A settings dialog lets the user pick a delay and a recurrence interval from two spinners. Each
 * pick is saved at once as milliseconds in the default shared preferences ("dmtimer", "rectimer")
 * and as a label in the static Config.dmt and Config.rec. onCreateDialogView takes a snapshot of
 * those values before wiring the spinner listeners. onDialogClosed then works from what the
 * listeners stored: OK schedules a repeating wake-up broadcast to TimerBroadcastReciver, and
 * Cancel restores the snapshot.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import app.brinomex.Config;
import app.brinomex.R;
import app.brinomex.TimerBroadcastReciver;

/**
 * Holds the system AlarmManager and the last PendingIntent scheduled. The spinners are looked up
 * again each time the dialog view is built.
 */
public class NumberPickerPreference extends DialogPreference {
    private Context context;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private Spinner timerSpinner;
    private Spinner recurrenceSpinner;
    /**
     * What was stored before the dialog opened; Cancel puts it back.
     */
    private String oldDmtimer, oldRectimer, oldDmt, oldRec;
    private CharSequence oldSummary;


    /**
     * Called when the preference is inflated from XML, so attrs carries its declared attributes.
     * AlarmManager is fetched once here and reused each time OK is pressed.
     */
    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        setDialogLayoutResource(R.layout.numberpicker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        setDialogIcon(null);
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        // Kept before the spinners' first selections store their values.
        oldDmtimer = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("dmtimer", null);
        oldRectimer = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("rectimer", null);
        oldDmt = Config.dmt;
        oldRec = Config.rec;
        oldSummary = getSummary();
        recurrenceSpinner = view.findViewById(R.id.spinner2);
        // The recurrence spinner starts disabled while the current label contains "Disable".
        // Picking any delay re-enables it unless that pick is position 7.
        if (Config.dmt.contains("Disable")){
            recurrenceSpinner.setEnabled(false);
        }

        timerSpinner = view.findViewById(R.id.dmtchoice);
        timerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long timer;
                long recurrencetimer;
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                recurrenceSpinner.setEnabled(true);
                // Maps the spinner position to milliseconds. For example, position 5 gives
                // 2*60*60*1000 = 7,200,000 and position 6 gives 14,400,000; both fit in int before
                // widening to long. Position 7 gives 0 and disables recurrence. Any other position
                // falls to 60,000.
                switch (position) {
                    case 0:
                        timer = 5 * 60 * 1000;
                        break;
                    case 1:
                        timer = 10 * 60 * 1000;
                        break;
                    case 2:
                        timer = 15 * 60 * 1000;
                        break;
                    case 3:
                        timer = 30 * 60 * 1000;
                        break;
                    case 4:
                        timer = 60 * 60 * 1000;
                        break;
                    case 5:
                        timer = 2 * 60 * 60 * 1000;
                        break;
                    case 6:
                        timer = 4 * 60 * 60 * 1000;
                        break;
                    case 7:
                        timer = 0;
                        recurrenceSpinner.setEnabled(false);
                        break;

                    default:
                        timer = 1000 * 60;
                }
                // Reads the recurrence spinner's current position with the same mapping its own
                // listener uses, so a new delay is stored together with a matching recurrence.
                switch (recurrenceSpinner.getSelectedItemPosition()) {
                    case 0:
                        recurrencetimer = 5 * 60 * 1000;
                        break;
                    case 1:
                        recurrencetimer = 10 * 60 * 1000;
                        break;
                    case 2:
                        recurrencetimer = 15 * 60 * 1000;
                        break;

                    default:
                        recurrencetimer = 1000 * 60;
                }
                // commit() writes synchronously, so the value is already stored when
                // onDialogClosed reads it back.
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("dmtimer", timer+"").commit();
                // The label is taken from timer_vals at the same position, so that array's order
                // must match the switch above.
                Config.dmt = context.getResources().getStringArray(R.array.timer_vals)[position];
                setSummary(Config.dmt);
                // With a zero delay, rectimer is stored as "0" and Config.rec keeps its previous
                // label.
                if (timer != 0){
                    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("rectimer", recurrencetimer+"").commit();
                    Config.rec = recurrenceSpinner.getSelectedItem().toString();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("rectimer", "0").commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });


        // A recurrence pick alone updates only rectimer and Config.rec; dmtimer keeps the value
        // from the last delay pick.
        recurrenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long recurrence;
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)

                switch (position) {
                    case 0:
                        recurrence = 5 * 60 * 1000;
                        break;
                    case 1:
                        recurrence = 10 * 60 * 1000;
                        break;
                    case 2:
                        recurrence = 15 * 60 * 1000;
                        break;
                    default:
                        recurrence = 1000 * 60;
                }
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("rectimer", recurrence+"").commit();
                Config.rec = recurrenceSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Values were already saved while picking, even the spinners' first selections, so Cancel
        // puts back those from before the dialog opened.
        if (positiveResult) {
            // Missing keys parse as 0, so the first alarm fires immediately.
            if (!Config.dmt.contains("Disable")) {
                long dmTimer = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("dmtimer", "0"));
                long recTimer = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("rectimer", "0"));
                Intent intent = new Intent(context.getApplicationContext(), TimerBroadcastReciver.class);
                intent.putExtra("Dismiss", false);
                // The request code and intent are the same on every OK, and FLAG_CANCEL_CURRENT
                // cancels the existing PendingIntent first. Each OK therefore schedules with a
                // fresh PendingIntent.
                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 234324243, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // First after the timer, then again every recurrence.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + dmTimer, recTimer, pendingIntent);
                Toast.makeText(context, "Timer set for " + Config.dmt + "\nRecurrence timer set for " + Config.rec, Toast.LENGTH_SHORT).show();

            } else {
                // Choosing "Disable" overwrites dmtimer with "0" and leaves rectimer as the
                // listener stored it.
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("dmtimer", "0").commit();
                Toast.makeText(context, "Timer disabled", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A null value removes the key, as before the first save.
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("dmtimer", oldDmtimer).putString("rectimer", oldRectimer).commit();
            // Restores the static labels and the summary, which the listeners changed while the
            // dialog was open.
            Config.dmt = oldDmt;
            Config.rec = oldRec;
            setSummary(oldSummary);
        }
    }




}
