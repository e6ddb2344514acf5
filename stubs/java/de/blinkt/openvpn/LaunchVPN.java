// Stand-in for ics-openvpn's LaunchVPN (not served by any registry): only the members this project calls.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        VpnProfile profile = ProfileManager.get(this, uuid);
        // Unlike ics-openvpn's LaunchVPN, this reports LEVEL_CONNECTED at once, with no VPN
        // permission prompt and no tunnel started.
        if (profile != null) {
            ProfileManager.setConnectedVpnProfile(this, profile);
            VpnStatus.setConnectedVPN(uuid);
            VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        }
        finish();
    }
}
