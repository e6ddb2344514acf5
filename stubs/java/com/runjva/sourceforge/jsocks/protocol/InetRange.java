// Stand-in for jsocks' InetRange (com.runjva.sourceforge.jsocks); no package registry serves it.
package com.runjva.sourceforge.jsocks.protocol;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InetRange {
    private final List<String> entries = new CopyOnWriteArrayList<>();

    /** "." admits every address, "192.168." a dotted prefix, anything else one host or IP. */
    public void add(String entry) {
        entries.add(entry.trim());
    }

    public boolean contains(InetAddress address) {
        String ip = address.getHostAddress();
        for (String e : entries) {
            if (e.equals(".") || (e.endsWith(".") ? ip.startsWith(e) : e.equalsIgnoreCase(ip))) {
                return true;
            }
            try {
                if (!e.endsWith(".") && InetAddress.getByName(e).equals(address)) {
                    return true;
                }
            } catch (Exception unresolvable) {
                // Admits nothing.
            }
        }
        return false;
    }
}
