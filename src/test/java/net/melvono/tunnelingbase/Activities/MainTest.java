/*
 * Drives the main screen from a paid login through each VPN service's connect flow, under
 * Robolectric with Host playing Android. main() logs in and returns the opened TurboVPNMain, tap()
 * picks a service in the spinner and clicks a country row, and connected() checks the saved
 * preferences and opens the connect screen. Each test then brings its engine's tunnel down and
 * uses returnsToMain() to see the connect screen hand back to the main screen. The spinner
 * positions used are 0 Cisco, 1 openvpn, 2 IKEv2, 3 Stunnel and 4 Turbo Socks.
 */
package net.melvono.tunnelingbase.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melvono.tunnelingbase.Helpers.SharedPreferenceHelper;
import net.melvono.tunnelingbase.Host;
import net.melvono.tunnelingbase.R;
import net.melvono.tunnelingbase.Services.ProxyVPNService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Every test starts from Host.reset(), which clears preferences, the engines' static state,
     * the registered services and any activity intents still queued.
     */
    @Before
    public void setUp() {
        Host.reset();
    }

    /** A paid account logs in; returns the main screen the login opened. */
    public static TurboVPNMain main() {
        // The expiry is far ahead, so the account counts as paid for the whole run.
        StubServer.registerPaid("alice", "secret", "2099-01-31");
        // The login screen finishing is the sign that the login went through.
        Host.until(LoginTest.login("alice", "secret")::isFinishing);
        TurboVPNMain main = (TurboVPNMain) Host.next();
        while (shadowOf(Host.app()).getNextStartedActivity() != null) ;
        return main;
    }

    /**
     * Only rows the RecyclerView has laid out are children, so this lists the visible rows in
     * screen order.
     */
    static List<String> column(TurboVPNMain main, int id) {
        RecyclerView list = main.findViewById(R.id.lstCountries);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Picks the service and taps the country's row. */
    static void tap(TurboVPNMain main, int service, String country) {
        Spinner services = main.findViewById(R.id.spnService);
        RecyclerView list = main.findViewById(R.id.lstCountries);
        // If the spinner already shows this service, no new adapter will be set, and waiting for
        // one would time out.
        boolean change = services.getSelectedItemPosition() != service;
        Object before = list.getAdapter();
        services.setSelection(service);
        // Waiting for a new adapter keeps stale rows from the old service from matching the code.
        // On the second pass of the openvpn test the spinner is already at 1, so only the country
        // is awaited.
        Host.until(() -> (!change || list.getAdapter() != before) && column(main, R.id.txtCode).contains(country));
        // Row index and child index agree because column() reads children in order.
        list.getChildAt(column(main, R.id.txtCode).indexOf(country)).performClick();
    }

    /**
     * Runs the engine's start activity that the app started before the connect screen, if any,
     * checks what the connect screen and the widget read, then opens the connect screen.
     */
    static Activity connected(boolean engine, String service, String country, String address) throws Exception {
        // Robolectric hands back the most recently started activity first, so this is the connect
        // screen. The engine's activity, started before it, is what Host.next() then launches.
        Intent connect = shadowOf(Host.app()).getNextStartedActivity();
        if (engine) {
            Host.next();
        }
        assertEquals(service, SharedPreferenceHelper.getLastService(Host.app()));
        assertEquals(country, SharedPreferenceHelper.getSharedPreferenceString(Host.app(), SharedPreferenceHelper.__LAST__COUNTRY__CONNECTED__, ""));
        assertEquals(address, SharedPreferenceHelper.getSharedPreferenceString(Host.app(), SharedPreferenceHelper.__LAST__ADDRESS__CONNECTED__, ""));
        // The stamp is parsed in local time with the same pattern the widget test matches, and it
        // may be up to a minute away from now.
        long stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(SharedPreferenceHelper.getSharedPreferenceString(Host.app(), SharedPreferenceHelper.__CONNECTED__STAMP__, "")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - stamp) < 60_000);
        // Services must be started and their binders registered before the connect screen is
        // created, or its bindService calls would find nothing.
        Host.startServices();
        Activity screen = Host.launch(connect);
        assertEquals(TurboVPNConnectActivity.class, screen.getClass());
        assertFalse(screen.isFinishing());
        return screen;
    }

    /** The tunnel went down: the connect screen leaves for the main screen. */
    static void returnsToMain(Activity screen) {
        Host.until(screen::isFinishing);
        assertEquals(TurboVPNMain.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsTheCountriesOfTheChosenService() {
        TurboVPNMain main = main();
        // Waits for service 0's four rows before reading them.
        Host.until(() -> column(main, R.id.txtCode).size() == 4);
        assertEquals(Arrays.asList("USA", "GB", "DE", "UAE"), column(main, R.id.txtCode));
        assertEquals(Arrays.asList("United States", "United Kingdom", "Germany", "United Arab Emirates"), column(main, R.id.txtCountry));
        ((Spinner) main.findViewById(R.id.spnService)).setSelection(2);
        Host.until(() -> column(main, R.id.txtCode).equals(Arrays.asList("GB", "DE")));
    }

    @Test
    public void ciscoConnectsAndReturnsWhenTheTunnelIsDown() throws Exception {
        tap(main(), 0, "DE");
        // For Cisco the engine activity is GrantPermissionsActivity, which looks up the stored
        // profile by UUID and calls OpenVpnService.startVPN, setting the state to connected.
        Activity screen = connected(true, "Cisco", "DE", "192.0.2.30");
        assertEquals(app.openconnect.core.OpenVpnService.STATE_CONNECTED, app.openconnect.core.OpenVpnService.mConnectionState);
        // stopVPN sets the static state to disconnected and calls onUpdate on each registered
        // connector that has a service.
        Host.service(app.openconnect.core.OpenVpnService.class).stopVPN();
        returnsToMain(screen);
    }

    @Test
    public void openVpnUsesThePortTheSettingsChose() throws Exception {
        TurboVPNMain main = main();
        // The first pass uses the default UDP on 1194. The second switches the settings to TCP and
        // expects 443.
        for (String port : new String[]{"1194", "443"}) {
            if (port.equals("443")) {
                main.findViewById(R.id.btnSettings).performClick();
                AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
                RadioGroup type = settings.findViewById(R.id.openvpn_type);
                // UDP is checked before anything is changed.
                assertEquals(R.id.ovpn_udp, type.getCheckedRadioButtonId());
                type.check(R.id.ovpn_tcp);
                settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Host.until(() -> !settings.isShowing());
                // Reopening the dialog shows whether the TCP choice was kept.
                main.findViewById(R.id.btnSettings).performClick();
                assertEquals(R.id.ovpn_tcp, ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.openvpn_type)).getCheckedRadioButtonId());
            }
            tap(main, 1, "NL");
            Activity screen = connected(true, "openvpn", "NL", "198.51.100.20");
            de.blinkt.openvpn.VpnProfile profile = de.blinkt.openvpn.core.ProfileManager.getConnectedVpnProfile();
            assertEquals("198.51.100.20 " + port + " " + port.equals("1194") + " alice secret",
                    profile.mServerName + " " + profile.mServerPort + " " + profile.mUseUdp + " " + profile.mUsername + " " + profile.mPassword);
            assertEquals(de.blinkt.openvpn.core.ConnectionStatus.LEVEL_CONNECTED, de.blinkt.openvpn.core.VpnStatus.mLastLevel);
            ((de.blinkt.openvpn.core.IOpenVPNServiceInternal) Host.service(de.blinkt.openvpn.core.OpenVPNService.class)
                    .onBind(new Intent())).stopVPN(false);
            // The connect screen must have left before the loop taps NL again.
            returnsToMain(screen);
        }
    }

    @Test
    public void ikev2StartsTheStoredProfileAndReturnsWhenDisabled() throws Exception {
        tap(main(), 2, "GB");
        Activity screen = connected(true, "IKEv2", "GB", "198.51.100.40");
        // Host.service returns the same instance that startServices bound, so this is the state
        // the connect screen sees.
        VpnStateService state = Host.service(VpnStateService.class);
        assertEquals(VpnStateService.State.CONNECTED, state.getState());
        assertEquals("198.51.100.40 alice secret", state.getProfile().getGateway() + " " + state.getProfile().getUsername() + " " + state.getProfile().getPassword());
        state.disconnect();
        returnsToMain(screen);
    }

    @Test
    public void stunnelAndTurboSocksRunTheirDaemonsUntilDisconnect() throws Exception {
        // The daemons' command lines appear on System.out, so stdout is captured with autoflush
        // and restored in the finally block.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TurboVPNMain main = main();
            tap(main, 3, "USA");
            // Android asks the user for the VPN permission; the user grants it.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            // Stunnel starts no engine activity, so engine is false.
            Activity screen = connected(false, "Stunnel", "USA", "203.0.113.10");
            ProxyVPNService service = Host.service(ProxyVPNService.class);
            assertTrue(service.isConnected());
            assertTrue(new String(Files.readAllBytes(new File(service.getFilesDir(), "stunnel-vpn.conf").toPath())).contains("connect = 203.0.113.10:443"));
            // The SOCKS tunnel is pointed at the local stunnel port, not at the server.
            Host.until(() -> printed.toString().contains("--socks-server-addr 127.0.0.1:8889"));
            // Two child processes mean both daemons are running.
            assertEquals(2, ProcessHandle.current().children().count());

            screen.findViewById(R.id.btnDisconnect).performClick();
            returnsToMain(screen);
            assertFalse(service.isConnected());
            // Disconnecting must end both processes.
            assertEquals(0, ProcessHandle.current().children().count());

            // A null prepare result means the permission is already held, so this time no
            // permission activity is answered.
            ShadowVpnService.setPrepareResult(null);
            tap(main, 4, "DE");
            connected(false, "Turbo Socks", "DE", "203.0.113.30");
            // Turbo Socks points the tunnel straight at the server's port 1080 and passes the tun
            // descriptor.
            Host.until(() -> printed.toString().contains("--socks-server-addr 203.0.113.30:1080 --tunfd"));
            assertTrue(printed.toString().contains("--username alice --password secret"));
            // Kills the daemons so no child processes stay behind for later tests.
            Host.service(ProxyVPNService.class).killProcesses();
        } finally {
            System.setOut(out);
        }
    }
}
