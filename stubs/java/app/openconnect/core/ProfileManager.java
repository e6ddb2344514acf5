// Stand-in for OpenConnect for Android's ProfileManager (not served by any registry): only the members this project calls.
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    private ProfileManager() {
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }
}
