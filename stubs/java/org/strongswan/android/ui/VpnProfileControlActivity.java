// Stand-in for strongSwan for Android's VpnProfileControlActivity (not served by any registry): only the members this project calls.
package org.strongswan.android.ui;

import android.app.Activity;
import android.os.Bundle;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.VpnStateService;

import java.util.UUID;

public class VpnProfileControlActivity extends Activity {
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other action, such as strongSwan's disconnect action, only finishes here, and a
        // started profile gets no VPN permission prompt.
        if (START_PROFILE.equals(getIntent().getAction())) {
            VpnProfile profile = loadProfile(getIntent().getStringExtra(EXTRA_VPN_PROFILE_ID));
            if (profile != null) {
                VpnStateService.startProfile(profile);
            }
        }
        finish();
    }

    private VpnProfile loadProfile(String id) {
        UUID uuid;
        try {
            uuid = UUID.fromString(id);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
        VpnProfileDataSource dataSource = new VpnProfileDataSource(this).open();
        try {
            return dataSource.getVpnProfile(uuid);
        } finally {
            dataSource.close();
        }
    }
}
