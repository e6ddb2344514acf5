/*
 * Tests the connect screen: with saved Cisco details it shows address, service, country name, flag
 * and elapsed time, and disconnect returns to main; disconnect also works when the openconnect
 * service cannot be bound; and the two Telegram entries on the main screen start
 * DigitalResistanceService with the expected config file and daemon command, showing the
 * proxy-info dialog only for the first.
 */
package net.melvono.tunnelingbase.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.melvono.tunnelingbase.Helpers.SharedPreferenceHelper;
import net.melvono.tunnelingbase.Host;
import net.melvono.tunnelingbase.R;
import net.melvono.tunnelingbase.Services.DigitalResistanceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Before
    public void setUp() {
        Host.reset();
        // The flag is static, so it is reset here to keep one test from affecting the next.
        TurboVPNConnectActivity.has_seen = false;
    }

    @Test
    public void showsTheConnectionAndDisconnectReturnsToMain() {
        SharedPreferenceHelper.setLastService(Host.app(), "Cisco");
        SharedPreferenceHelper.setSharedPreferenceString(Host.app(), SharedPreferenceHelper.__LAST__COUNTRY__CONNECTED__, "DE");
        SharedPreferenceHelper.setSharedPreferenceString(Host.app(), SharedPreferenceHelper.__LAST__ADDRESS__CONNECTED__, "192.0.2.30");
        // The stamp lies 3,725,000 ms in the past, which is 1 h 2 min 5 s, so the timer must read
        // 01:02 with seconds from 00 to 19, leaving room for time spent in the test.
        SharedPreferenceHelper.setSharedPreferenceString(Host.app(), SharedPreferenceHelper.__CONNECTED__STAMP__,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3_725_000)));
        Host.startServices();
        Activity screen = Host.launch(new android.content.Intent(Host.app(), TurboVPNConnectActivity.class));

        TextView ip = screen.findViewById(R.id.txtIP);
        // Polls until the address appears, then checks the other fields.
        Host.until(() -> ip.getText().toString().equals("192.0.2.30"));
        assertEquals("Cisco", ((TextView) screen.findViewById(R.id.txtService)).getText().toString());
        // The saved code DE must be shown as its country name.
        assertEquals("Germany", ((TextView) screen.findViewById(R.id.txtCountry)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.imgIPCountry)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgIPCircle).getVisibility());
        TextView time = screen.findViewById(R.id.txtConnectionTime);
        Host.until(() -> time.getText().toString().matches("01:02:[01]\\d"));

        screen.findViewById(R.id.btnDisconnect).performClick();
        MainTest.returnsToMain(screen);
    }

    @Test
    public void disconnectBeforeCiscoBindsReturnsToMain() {
        Host.startServices();
        // Binding to the openconnect service is made to fail, so disconnect is checked without
        // that binding.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), app.openconnect.core.OpenVpnService.class));
        Activity screen = Host.launch(new android.content.Intent(Host.app(), TurboVPNConnectActivity.class));
        screen.findViewById(R.id.btnDisconnect).performClick();
        MainTest.returnsToMain(screen);
    }

    /** Telegram SSL, then Telegram Socks, from the main screen; the proxy info shows once. */
    @Test
    public void telegramProxiesRunTheirDaemonAndTellTheProxyOnce() throws Exception {
        TurboVPNMain main = MainTest.main();
        // Each row holds spinner position, country, service label, config file name, text the file
        // must contain, command prefix and the process name killProcesses must kill.
        String[][] cases = {
                {"5", "USA", "Telegram SSL", "stunnel-telegram.conf", "connect = 203.0.113.50:8443", "/libstunnel.so ", "stunnel"},
                {"6", "UAE", "Telegram Socks", "ssr-telegram.conf", "\"server\": \"203.0.113.70\", \"server_port\": 8388, \"local_port\": 8888, \"password\": \"stub\\\"secret\", \"method\":\"aes-256-cfb\"", "/libssr.so -u -c ", "ssr"}};
        for (String[] c : cases) {
            MainTest.tap(main, Integer.parseInt(c[0]), c[1]);
            // The regex keeps the first 203.0.113.x address of the expected config text, which is
            // the address the connect screen must show.
            Activity screen = MainTest.connected(false, c[2], c[1], c[4].replaceAll(".*?(203\\.0\\.113\\.\\d+).*", "$1"));
            DigitalResistanceService service = Host.service(DigitalResistanceService.class);
            assertTrue(new String(Files.readAllBytes(new File(service.getFilesDir(), c[3]).toPath())).contains(c[4]));
            // The daemon must be started with its own config file's full path.
            assertTrue(com.github.shadowsocks.System.commands().toString().contains(c[5] + service.getFilesDir() + "/" + c[3]));
            assertEquals("Set Proxy", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());
            // Only position 5 shows the proxy-info dialog; ShadowDialog.reset at the end of each
            // pass stops the second case from counting the first one's dialog.
            assertEquals(c[0].equals("5") ? 1 : 0, ShadowDialog.getShownDialogs().stream()
                    .filter(d -> Host.texts(d.getWindow().getDecorView()).contains("Proxy Info : ")).count());

            service.killProcesses();
            assertTrue(com.github.shadowsocks.System.commands().contains("pkill -9 " + c[6]));
            MainTest.returnsToMain(screen);
            ShadowDialog.reset();
        }
    }
}
