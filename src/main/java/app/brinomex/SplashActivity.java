package app.brinomex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**************************************************************************
 *
 *----------------Screen which will appear at starting of the application
 *-------------
 *
 *******************************************************************************/
public class SplashActivity extends AppCompatActivity {






    /**
     * Created with the activity, so the delayed runnable runs on the main thread.
     */
    private Handler handler = new Handler();

    private Runnable runnable;



    /**
     * Delay in milliseconds before choosing the next screen.
     */
    int SPLASH_TIME_OUT = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        handler.postDelayed(runnable = new Runnable() {

            @Override

            public void run() {

                // This method will be executed once the timer is over

                Firsttimexecute();

            }

        }, SPLASH_TIME_OUT);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the delay ends opens no next screen.
        handler.removeCallbacks(runnable);
    }
    /******************************************************************************
     *
     * This function will decide which screen will appear first time or other time
     *
     *****************************************************************************/


    public void Firsttimexecute() {

        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);

        // A missing flag reads false, so a fresh install goes to registration.
        boolean firstRun = settings.getBoolean("firstRun", false);


        if (firstRun == false) {

            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("firstRun", true);

            // commit writes synchronously, so the flag is stored before the next screen starts.
            editor.commit();



            Intent i = new Intent(SplashActivity.this, RegistrationActivity.class);
            startActivity(i);
            // Finishing removes the splash screen from the back stack.
            finish();

        } else {


            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(i);
            finish();

        }
    }
}
