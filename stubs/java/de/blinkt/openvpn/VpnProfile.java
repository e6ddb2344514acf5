// Stand-in for ics-openvpn's VpnProfile (not served by any registry): only the members this project calls.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mName;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    public String mUsername;
    public String mPassword;

    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}
