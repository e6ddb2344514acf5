// Stand-in for ics-openvpn's IOpenVPNServiceInternal (not served by any registry): only the members this project calls.
package de.blinkt.openvpn.core;

public interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection);
}
