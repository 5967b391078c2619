/*
 * Drives the registration screen against a local RegistrationServer: a valid address is posted
 * with the app details and, after its dialog is dismissed, opens MainActivity; a malformed address
 * or a missing network sends nothing; and an answer from the wrong path leaves status and message
 * empty. Each test points Config.baseUrl at a fresh server and stops it afterwards.
 */
package app.brinomex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import registration.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private RegistrationServer server;
    private RegistrationActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; its chosen address is read back for
        // Config.baseUrl.
        server = new RegistrationServer(0);
        // Set before the activity is created, so every request of the test goes to this server.
        Config.baseUrl = server.getBaseUrl();
        activity = Robolectric.setupActivity(RegistrationActivity.class);
    }

    @After
    public void tearDown() {
        // Frees the port so the next test's server starts cleanly.
        server.stop();
    }

    @Test
    public void validEmailIsSentWithTheAppDetailsAndOpensTheSensors() throws Exception {
        register("ann.lee@example.com");
        // The request runs off the main thread; the assertions below need its answer to have
        // arrived.
        awaitAnswer();

        Map<String, String> sent = server.getRegistered().get("ann.lee@example.com");
        // The server records each registration by email, with the fields the app sent.
        assertEquals("1", sent.get("app_version"));
        assertEquals("Android", sent.get("phone_os"));
        assertFalse(sent.get("app_install_date").isEmpty());
        assertFalse(sent.get("phone_model").isEmpty());
        assertEquals("ann.lee@example.com is registered", dialogTitle());
        // The next screen opens only once the dialog is dismissed, not when the answer arrives.
        assertNull("the message is read first", shadowOf(activity).getNextStartedActivity());
        // Button2 is the dialog's negative button; pressing it is what starts MainActivity.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidEmailMarksTheFieldAndSendsNothing() {
        register("ann lee@example");

        // Spaces and a domain without a dot fail the check; the field shows the error and no
        // dialog opens.
        assertEquals("Invalid Email ID", ((EditText) activity.findViewById(R.id.email_id)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutANetworkTheConnectDialogShowsAndNothingIsSent() {
        // With no active network the app must stop before sending anything.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        register("ann.lee@example.com");

        assertEquals(activity.getString(R.string.Please_Connect_to_Internet_Connection), dialogTitle());
        assertFalse(activity.isFinishing());
        assertTrue(server.getRegistered().isEmpty());
    }

    @Test
    public void unreadableAnswerLeavesStatusAndMessageEmpty() throws Exception {
        // The same server at another path; the answer from there is expected to leave status and
        // message as empty strings.
        Config.baseUrl = server.getBaseUrl() + "/elsewhere";
        register("ann.lee@example.com");
        awaitAnswer();

        assertEquals("", activity.status);
        assertEquals("", activity.message);
        // No screen opens and the activity stays, so the user can try again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    private void register(String email) {
        ((EditText) activity.findViewById(R.id.email_id)).setText(email);
        // reg_tv is the register button.
        activity.findViewById(R.id.reg_tv).performClick();
    }

    /** Waits until the answer has closed the spinner, ten seconds at most. */
    private void awaitAnswer() throws InterruptedException {
        // Polls for up to 500 rounds of 20 ms, that is ten seconds, and idles the main looper each
        // round so the answer's work posted there runs and closes the spinner.
        for (int i = 0; i < 500 && activity.progressDialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    private String dialogTitle() {
        // Alert dialogs from the support library keep their title in the appcompat alertTitle
        // view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
