/*
 * Starts a connection for a named saved profile. ProfileManager.create builds the profile, then
 * GrantPermissionsActivity is launched with that profile's UUID as a string extra. ConnectWidget
 * differs only in adding the new-task flag.
 */
package net.melvono.tunnelingbase.Services;

import android.content.Context;
import android.content.Intent;

import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.ProfileManager;

public class Cisco {

    public static void Connect(Context context,String SavedProfileName){
        VpnProfile vpnProfile = ProfileManager.create(SavedProfileName);
        Intent intent = new Intent(
                context, GrantPermissionsActivity.class);
        // The extra key is the app's package name plus a ".UUID" suffix, so the receiving activity
        // has to read the same package-derived key.
        intent.putExtra(context.getPackageName() + ".UUID",
                vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }
    /**
     * Same as Connect, but adds FLAG_ACTIVITY_NEW_TASK so it can be started from a non-activity
     * context.
     */
    public static void ConnectWidget(Context context,String SavedProfileName){
        VpnProfile vpnProfile = ProfileManager.create(SavedProfileName);
        Intent intent = new Intent(
                context, GrantPermissionsActivity.class);
        intent.putExtra(context.getPackageName() + ".UUID",
                vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
