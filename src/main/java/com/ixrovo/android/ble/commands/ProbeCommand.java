package com.ixrovo.android.ble.commands;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;

/**
 * A command an executor sends to each of its probes.
 */
public abstract class ProbeCommand {

    /**
     * Sends the command to the probe without waiting.
     */
    abstract void send(ProbeController probeController, ProbeData probe);

    /**
     * How the probe's answer shows, or null when the answer raises nothing the app can see.
     * Called before the command is sent.
     */
    Reply createReply(ProbeData probe) {
        return null;
    }
}
