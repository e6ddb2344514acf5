/*
 * Opens the account screen from the main screen and checks that it shows the user's name, expiry
 * and remaining days, that the change-password link opens the shop page, and that sign-out
 * finishes the screen, starts the login screen and clears the saved credentials.
 */
package net.melvono.tunnelingbase.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import net.melvono.tunnelingbase.Helpers.SharedPreferenceHelper;
import net.melvono.tunnelingbase.Host;
import net.melvono.tunnelingbase.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Reads the text of the TextView with the given id.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSubscriptionChangesPasswordAndSignsOut() {
        // MainTest.main supplies a main screen logged in as alice, whose account data this screen
        // shows.
        MainTest.main().findViewById(R.id.btnAccount).performClick();
        Activity stats = Host.next();
        assertEquals("alice", text(stats, R.id.txtUsername));
        assertEquals("2099-01-31", text(stats, R.id.txtExpire));
        // Remaining days are recomputed from today, so the assertion holds on whatever day the
        // test runs.
        assertEquals(String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2099-01-31"))), text(stats, R.id.txtRemains));

        stats.findViewById(R.id.txtChangePassword).performClick();
        assertEquals("https://shop.example/change-password", LoginTest.nextBrowsed());

        stats.findViewById(R.id.txtSignOut).performClick();
        assertTrue(stats.isFinishing());
        assertEquals(TurboVPNLogin.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        // Both credentials must be cleared so the next launch does not skip the login screen.
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(stats, SharedPreferenceHelper.__USERNAME__, ""));
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(stats, SharedPreferenceHelper.__PASSWORD__, ""));
    }
}
