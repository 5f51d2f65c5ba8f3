package com.ixrovo.android.ble.commands;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;

/**
 * Disconnects the probe without reconnecting; listeners hear onProbeFailed.
 */
public class DisconnectCommand extends ProbeCommand {

    @Override
    void send(ProbeController probeController, ProbeData probe) {
        probeController.disconnect(probe, false, false);
    }
}
