// Stand-in for ics-openvpn's ProfileManager (not served by any registry): only the members this project calls.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();
    private static volatile VpnProfile connectedProfile;

    private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    private ProfileManager() {
    }

    /**
     * The context is ignored and nothing is read from storage, while ics-openvpn loads the saved
     * profiles on first use.
     */
    public static ProfileManager getInstance(Context context) {
        return instance;
    }

    public Collection<VpnProfile> getProfiles() {
        return new ArrayList<>(profiles.values());
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        if (connectedProfile == profile) {
            connectedProfile = null;
        }
    }

    public void saveProfile(Context context, VpnProfile profile) {
        // The stand-in keeps profiles in memory only, so there is nothing to write.
    }

    public void saveProfileList(Context context) {
        // The stand-in keeps profiles in memory only, so there is nothing to write.
    }

    public static VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : getInstance(context).profiles.get(uuid);
    }

    // Set by LaunchVPN when it starts a stored profile.
    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        connectedProfile = profile;
    }

    public static VpnProfile getConnectedVpnProfile() {
        return connectedProfile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
