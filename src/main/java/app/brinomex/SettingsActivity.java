package app.brinomex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Alert settings: the switches ScanService and TimerBroadcastReciver read, and the reminder timer.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
