package app.brinomex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashLeadsToRegistrationOnFirstRunThenToTheSavedSensors() {
        Application app = RuntimeEnvironment.getApplication();
        ScanService service = StartApp.registerScanServiceBinder(app);
        app.getSharedPreferences("appSettings", 0).edit().putString("devices", "{\"AA:BB:CC:DD:EE:01\":\"Garage\"}").commit();

        assertEquals(RegistrationActivity.class.getName(), nextScreenAfterSplash().getComponent().getClassName());

        Intent next = nextScreenAfterSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("Garage", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_device_name)).getText().toString());
        service.onDestroy();
    }

    private Intent nextScreenAfterSplash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash).getNextStartedActivity();
    }
}
