/*
 * Checks the Cisco home-screen widget, which the app reaches through the
 * net.melvono.WidgetConnectCisco broadcast. Logged in, a tap picks a server of the last connected
 * country, stores it and starts OpenConnect's grant activity with the profile UUID. The test then
 * runs that activity and the services and checks the connect screen. Logged out, a tap only shows
 * a toast.
 */
package net.melvono.tunnelingbase.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import net.melvono.tunnelingbase.Activities.MainTest;
import net.melvono.tunnelingbase.Activities.TurboVPNConnectActivity;
import net.melvono.tunnelingbase.Activities.TurboVPNMain;
import net.melvono.tunnelingbase.Host;
import net.melvono.tunnelingbase.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    static void tapWidget() {
        Host.app().sendBroadcast(new Intent("net.melvono.WidgetConnectCisco").setPackage(Host.app().getPackageName()));
        // With a condition that is already true, Host.until skips its wait loop and only idles the
        // main looper once, which delivers the broadcast.
        Host.until(() -> true);
    }

    @Test
    public void oneTapConnectsCiscoToTheLastCountry() {
        MainTest.main();
        SharedPreferenceHelper.setSharedPreferenceString(Host.app(), SharedPreferenceHelper.__LAST__COUNTRY__CONNECTED__, "UAE");
        // Clears the JsonResult the login left in HttpClient before the widget runs.
        HttpClient.JsonResult = null;
        tapWidget();

        // The grant intent carries the profile UUID in an extra keyed by the package name.
        Intent grant = shadowOf(Host.app()).getNextStartedActivity();
        String address = app.openconnect.core.ProfileManager.get(grant.getStringExtra(Host.app().getPackageName() + ".UUID")).getName();
        // Either of UAE's two cisco addresses may be chosen.
        assertTrue(address.matches("192\\.0\\.2\\.4[01]"));
        assertEquals(TurboVPNMain.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("UAE", SharedPreferenceHelper.getSharedPreferenceString(Host.app(), SharedPreferenceHelper.__LAST__COUNTRY__CONNECTED__, ""));
        assertEquals(address, SharedPreferenceHelper.getSharedPreferenceString(Host.app(), SharedPreferenceHelper.__LAST__ADDRESS__CONNECTED__, ""));
        assertTrue(SharedPreferenceHelper.getSharedPreferenceString(Host.app(), SharedPreferenceHelper.__CONNECTED__STAMP__, "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Launching the grant activity finds the profile and starts the VPN, and the services
        // bound after it let the connect screen read Cisco.
        Host.launch(grant);
        Host.startServices();
        TextView service = Host.launch(new Intent(Host.app(), TurboVPNConnectActivity.class)).findViewById(R.id.txtService);
        assertEquals("Cisco", service.getText().toString());
    }

    @Test
    public void loggedOutItStartsNothing() {
        tapWidget();
        // With no login after reset, the widget only shows this toast and starts no activity.
        assertEquals("You have to be logged in with your account", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }
}
