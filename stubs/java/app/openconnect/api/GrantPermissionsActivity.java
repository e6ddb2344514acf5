// Stand-in for OpenConnect for Android's GrantPermissionsActivity (not served by any registry): only the members this project calls.
package app.openconnect.api;

import android.app.Activity;
import android.os.Bundle;

import app.openconnect.VpnProfile;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;

public class GrantPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(getPackageName() + ".UUID");
        VpnProfile profile = ProfileManager.get(uuid);
        if (profile != null) {
            OpenVpnService.startVPN(profile);
        }
        finish();
    }
}
