/*
 * Shows a fixed layout when created, and declares two public static holders for a shared
 * preferences file and its editor that other code can set or read.
 */
package app.brinomex.Session;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.brinomex.R;

public class SharPreferance extends AppCompatActivity {
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shar_preferance);
    }
}
