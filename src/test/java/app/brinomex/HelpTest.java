/*
 * Opens the help screen from the main menu and checks that each of its four link rows starts a
 * view intent for its own address, that the contact link wraps a mailto send intent in a chooser,
 * and that the back image finishes the screen.
 */
package app.brinomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Test
    public void rowsOpenTheirLinksContactOpensAnEmailChooserAndBackReturns() throws Exception {
        // An empty saved-sensor map is enough, because only the menu is used.
        AppHost host = new AppHost("{}");
        shadowOf(host.main).clickMenuItem(R.id.help_mnu_item);
        // The help screen is built from the intent the menu started, so it runs as the menu
        // launched it.
        HelpUsActivity help = Robolectric.buildActivity(HelpUsActivity.class, shadowOf(host.main).getNextStartedActivity()).setup().get();

        int[] rows = {R.id.Truck_help_ll, R.id.facebook_help_ll, R.id.instagram_help_ll, R.id.tweter_help_ll};
        String[] links = {"http://www.vendor.example", "https://www.facebook.com/vendorpage", "https://www.instagram.com/vendorpage/", "https://twitter.com/vendorpage"};
        // Rows and links are matched by index, so both arrays must stay in the same order.
        for (int i = 0; i < rows.length; i++) {
            help.findViewById(rows[i]).performClick();
            Intent view = shadowOf(help).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }

        help.findViewById(R.id.contectUS_link_tv).performClick();
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual email intent as its extra.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());

        help.findViewById(R.id.back_imv).performClick();
        assertTrue(help.isFinishing());
        // Destroys the service so its scan does not reach a later test.
        host.stop();
    }
}
