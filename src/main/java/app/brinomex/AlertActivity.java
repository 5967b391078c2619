/*
 * Shows a full-screen alert for one door over the lock screen, with the door's name and the time
 * the alert appeared. The user can send one of three snooze broadcasts, and each is followed by
 * locking the device. Other code starts this screen through show, passing the door's address and
 * name as extras. The address is also used as the action of a local broadcast that closes the
 * screen, so whoever raised the alert can dismiss it by broadcasting that address. A switch adds
 * or removes the app as device administrator, which lockNow needs, and lockScren must run after
 * setContentView and before any click.
 */
package app.brinomex;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlertActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AlertActivity";

    /**
     * Extra keys shared by show, which writes them, and onCreate, which reads them back from the
     * launching intent.
     */
    private static final String EXTRA_DOOR_ADDR = "app.garagedoor.extra.addr";
    private static final String EXTRA_DOOR_NAME = "app.garagedoor.extra.name";
    /**
     * Request code that ties the device-admin screen started from the switch to its result in
     * onActivityResult.
     */
    private static final int ADMIN_INTENT = 1;
    /**
     * Pattern gives the abbreviated weekday, day of month, and 12-hour time with seconds and an
     * AM/PM marker.
     */
    private static DateFormat DATE_FORMAT = new SimpleDateFormat("EEE dd, hh:mm:ss aa");
    private  ComponentName mComponentName;
    private  DevicePolicyManager mDevicePolicyManager;
    SwitchCompat  switchCompat;

    public TextView tv_snooze,tv_snooze1,tv_snooze2;
    /**
     * Finishes the alert when a local broadcast arrives whose action matches the door-address
     * filter built in onCreate.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();

        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Window features must be requested before setContentView, which is why this comes first
        // and the icon drawable is set only after the layout.
        window.requestFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.activity_alert);
        // Looks up the switch, so it needs the layout in place; it also stores the policy manager
        // and component name that onClick relies on.
        lockScren();
        window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);

        tv_snooze = findViewById(R.id.tv_snooze);
        tv_snooze1 = findViewById(R.id.tv_snooze1);
        tv_snooze2 = findViewById(R.id.tv_snooze2);


        tv_snooze.setOnClickListener(this);
        tv_snooze1.setOnClickListener(this);
        tv_snooze2.setOnClickListener(this);

        String name = getIntent().getStringExtra(EXTRA_DOOR_NAME);
        ((TextView)findViewById(R.id.txt_door_name)).setText(name);
        ((TextView)findViewById(R.id.txt_time)).setText(DATE_FORMAT.format(new Date()));

        // close this activity when a broadcast for this door's address arrives:
        IntentFilter filter = new IntentFilter(getIntent().getStringExtra(EXTRA_DOOR_ADDR));
        // Registered on the application context's manager, the same one the snooze methods send
        // through; a broadcast for another door's address does not match this filter and leaves
        // this screen open.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(closeReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a destroyed alert no longer reacts to its
        // door's broadcast.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(closeReceiver);
    }

    @Override
    public void onClick(View v) {
        // Each snooze view sends its own action and then locks the device only if the app is an
        // active administrator; otherwise a snackbar asks the user to turn on the switch.
        switch (v.getId()){
            case R.id.tv_snooze:
                snooze();
                if (mDevicePolicyManager.isAdminActive(mComponentName)) {
                    mDevicePolicyManager.lockNow();
                } else {
                    Snackbar.make(v, "Turn ON Lockscreen Monitor", Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.tv_snooze1:
                snooze1();
                if (mDevicePolicyManager.isAdminActive(mComponentName)) {
                    mDevicePolicyManager.lockNow();
                } else {
                    Snackbar.make(v, "Turn ON Lockscreen Monitor", Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.tv_snooze2:
                snooze2();
                if (mDevicePolicyManager.isAdminActive(mComponentName)) {
                    mDevicePolicyManager.lockNow();
                } else {
                    Snackbar.make(v, "Turn ON Lockscreen Monitor", Snackbar.LENGTH_LONG).show();
                }
                break;

        }
    }

    /**
     * The snooze methods differ only in their action string, which is how receivers tell the three
     * choices apart; local broadcasts reach only receivers registered in this app's process.
     */
    public void snooze() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("action.snooze.alert"));
    }
    public void snooze1() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("action.snooze.alert1"));
    }
    public void snooze2() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("action.snooze.alert2"));
    }

    public void stop() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("action.stop.alert"));
    }

    /**
     * NEW_TASK lets a non-activity context, such as a service or receiver, start this activity,
     * and EXCLUDE_FROM_RECENTS keeps the alert out of the recent-apps list.
     */
    public static void show(Context context, String doorAddr, String doorName) {
        Intent intent = new Intent(context, AlertActivity.class);
        intent.putExtra(EXTRA_DOOR_ADDR, doorAddr);
        intent.putExtra(EXTRA_DOOR_NAME, doorName);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        context.startActivity(intent);
    }

    public void lockScren() {

        mDevicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        mComponentName = new ComponentName(this,Admin.class);

        switchCompat = findViewById(R.id.switchButton);

        // The switch is checked before its listener is attached, so showing the current admin
        // state does not launch the admin request again.
        if(mDevicePolicyManager!=null) {
            if(mDevicePolicyManager.isAdminActive(mComponentName)){
                switchCompat.setChecked(true);
            }
        }

        // Turning the switch on opens the system screen asking the user to grant device admin to
        // the Admin component; turning it off drops admin at once.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(switchCompat.isChecked()){
                    Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,mComponentName);
                    i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,"Administrator description");
                    startActivityForResult(i,ADMIN_INTENT);
                }
                else
                {
                    mDevicePolicyManager.removeActiveAdmin(mComponentName);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When the request is refused, the switch goes back off, and that call fires the
        // listener's else branch, which calls removeActiveAdmin.
        if(requestCode==ADMIN_INTENT){
            if(resultCode== RESULT_OK){
                Toast.makeText(getApplicationContext(), "Registered As Admin", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Device Administrator Process Cancelled",Toast.LENGTH_SHORT).show();
                switchCompat.setChecked(false);
            }
        }
    }
}
