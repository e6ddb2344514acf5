// Stand-in for OpenConnect for Android's VpnProfile (not served by any registry): only the members this project calls.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    private final String name;
    private final UUID uuid = UUID.randomUUID();

    public VpnProfile(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
