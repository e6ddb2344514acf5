// Stand-in for com.github.shadowsocks.System, the device's native process launcher (a JNI
// library); no package registry serves it. It records each command and runs nothing here.
package com.github.shadowsocks;

import java.util.ArrayList;
import java.util.List;

public final class System {
    private static final List<String> COMMANDS = new ArrayList<>();

    private System() {
    }

    /** Records the command (e.g. "pkill -9 stunnel") without running it; always returns 0. */
    public static synchronized int exec(String command) {
        COMMANDS.add(command);
        return 0;
    }

    /** A copy of the commands recorded so far, oldest first. */
    public static synchronized List<String> commands() {
        return new ArrayList<>(COMMANDS);
    }

    public static synchronized void clearCommands() {
        COMMANDS.clear();
    }
}
