/*
 * Replaces every saved OpenVPN profile with the given one, renamed to SavedProfileName and
 * persisted. It then opens LaunchVPN with that profile's UUID to start the connection.
 */
package net.melvono.tunnelingbase.Services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ProfileManager;

public class OpenVPN {

    public static void  Connect(Context context, String SavedProfileName,de.blinkt.openvpn.VpnProfile OpenVPNProfile){

        // Remove every saved profile before adding the new one.
        try {
            // Profiles are copied to an array first, so removing them does not change the
            // collection being looped over. Any failure is printed, and the new profile is still
            // added.
            Object[] profiles = getPM(context).getProfiles().toArray();

            for (int i = 0; i < profiles.length; i++) {
                de.blinkt.openvpn.VpnProfile profile = (de.blinkt.openvpn.VpnProfile)profiles[i];
                Log.d("Test",profile.getUUIDString());
               getPM(context).removeProfile(context,profile);
            }
        }catch (Exception e){
            e.printStackTrace();
        }


       OpenVPNProfile.mName  = SavedProfileName;
       getPM(context).addProfile(OpenVPNProfile);
       getPM(context).saveProfile(context, OpenVPNProfile);
       getPM(context).saveProfileList(context);

       Intent intent = new Intent(context,LaunchVPN.class);
       // The profile was added to ProfileManager and saved above, so LaunchVPN can look it up by
       // this UUID.
       intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID",OpenVPNProfile.getUUID().toString());
       intent.setAction(Intent.ACTION_MAIN);
       context.startActivity(intent);

    }
    private static ProfileManager getPM(Context context) {
        return ProfileManager.getInstance(context);
    }

}
