package app.brinomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**************************************************************************
 * This class is
 *
 * used to check the broadcast reciever
 *
 * Whether dismiss button is pressed or not and which option is
 *
 * enabled
 *
 *******************************************************************************/
public class TimerBroadcastReciver extends BroadcastReceiver {



    /**
     * Milliseconds that sound, vibration and toast last before being stopped.
     */
    private long stopAlert = 5000;

    /**
     * Static, as each broadcast gets a new receiver: a dismiss stops what an earlier alert started.
     */
    private static Toast toast;

    private static Ringtone ringtone;

    private Vibrator vibrator;


    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        vibrator= (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);


        // A missing "Dismiss" extra counts as a request to alert.
        if (intent.getBooleanExtra("Dismiss", false) == false) {
            // Only an alert fetches the ringtone: a dismiss keeps the one that may be playing, so
            // it can stop it.
            ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);


            Boolean all = false;
            Boolean visual = false;
            Boolean audio = false;
            Boolean vibrate = false;

            // The four flags are read before rectimer is parsed, so a non-numeric rectimer throws
            // only after they are set. A failure on any earlier read leaves the remaining flags
            // false.
            try {
                all = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("all", false);

                visual = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("visual", false);

                audio = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("audio", false);

                vibrate = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("vibrate", false);

                String recurrence = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("rectimer", "0");
                Long timer = Long.parseLong(recurrence);



            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every channel needs both the "all" flag and its own flag, and all of them default to
            // false.
            if (all && vibrate) {
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(new long[] {500, 0, 0, 500}, -1);
                }
            }

            // Play sound

            if (all && audio) {
                if (ringtone != null){
                    ringtone.play();
                }
            }

            if (all && visual) {
                 toast = Toast.makeText(context, "Door Open", Toast.LENGTH_LONG);
                toast.show();
            }



            // Runs on the Timer's own thread after stopAlert, which is 5000 ms, and cancels
            // whatever channels were started, then ends that thread.
            final Timer stopTimer = new Timer();
            TimerTask t = new TimerTask() {

                @Override public void run() {


                    if(ringtone!=null){
                        ringtone.stop();
                    }
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                    if(toast!=null){
                        toast.cancel();
                    }
                    stopTimer.cancel();
                }

            }; stopTimer.schedule(t, stopAlert);

        } else {
            // A dismiss runs the same stop steps after only 100 ms.
            final Timer stopTimer = new Timer();
            TimerTask t = new TimerTask() {

                @Override public void run() {


                    if(ringtone!=null){
                        ringtone.stop();
                    }
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                    if(toast!=null){
                        toast.cancel();
                    }
                    stopTimer.cancel();
                }

            }; stopTimer.schedule(t, 100);


        }
    }


}
