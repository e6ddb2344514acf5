/*
 * Makes one strongSwan IKEv2-EAP profile the only stored profile. It builds the profile from the
 * given credentials and gateway, deletes every existing profile from the database, and inserts the
 * new one. It returns the profile's UUID, credentials and name in a Bundle.
 */
package net.melvono.tunnelingbase.Services;

import android.content.Context;
import android.os.Bundle;

import org.strongswan.android.data.VpnProfileDataSource;

public class Strongswan {
    private static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";
    private static final String PROFILE_NAME = "PROFILE_NAME";
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";

    public static Bundle createProfile(Context mContext, String mUsername, String mPassword, String mGateway) {


        org.strongswan.android.data.VpnProfile mVpnProfile = new org.strongswan.android.data.VpnProfile();
        mVpnProfile.setUsername(mUsername);
        mVpnProfile.setPassword(mPassword);
        mVpnProfile.setFlags(7);
        mVpnProfile.setGateway(mGateway);
        mVpnProfile.setName("TurboVPN");
        mVpnProfile.setDnsServers("1.1.1.1");
        mVpnProfile.setVpnType(org.strongswan.android.data.VpnType.IKEV2_EAP);

        // The data source must be opened before the delete and insert calls, and it is closed
        // right after them.
        VpnProfileDataSource dataSource = new VpnProfileDataSource(mContext);
        dataSource.open();


        for (org.strongswan.android.data.VpnProfile profile : dataSource.getAllVpnProfiles()) {
            dataSource.deleteVpnProfile(profile);
        }
        dataSource.insertProfile(mVpnProfile);
        dataSource.close();


        Bundle result = new Bundle();
        result.putString("_uuid", mVpnProfile.getUUID().toString());
        result.putString("username", mVpnProfile.getUsername());
        result.putString("password", mVpnProfile.getPassword());
        // REQUIRES_PASSWORD is derived from the VPN type by checking IKEV2_EAP for the USER_PASS
        // feature. The flag therefore follows the type chosen above, not whether a password was
        // actually given.
        result.putBoolean(PROFILE_REQUIRES_PASSWORD, mVpnProfile.getVpnType().has(org.strongswan.android.data.VpnType.VpnTypeFeature.USER_PASS));
        result.putString(PROFILE_NAME, mVpnProfile.getName());

        return result;

    }


}
