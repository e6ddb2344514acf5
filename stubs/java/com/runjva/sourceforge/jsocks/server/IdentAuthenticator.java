// Stand-in for jsocks' IdentAuthenticator (com.runjva.sourceforge.jsocks); no package registry
// serves it. Only client addresses are checked: no ident lookup, so user tables go unused.
package com.runjva.sourceforge.jsocks.server;

import com.runjva.sourceforge.jsocks.protocol.InetRange;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdentAuthenticator {
    private final List<InetRange> ranges = new CopyOnWriteArrayList<>();

    /** users null means any user. */
    public void add(InetRange range, Hashtable<?, ?> users) {
        ranges.add(range);
    }

    /** Whether any added range admits the client address. */
    public boolean admits(InetAddress client) {
        return ranges.stream().anyMatch(r -> r.contains(client));
    }
}
