package com.ixrovo.android.ble.commands;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;

/**
 * Writes the probe configuration (LCD sleep, auto shut-off, logging, time constant) held in the
 * ProbeData. Answered when the configuration read back after the write has been applied.
 */
public class ApplyConfigCommand extends ProbeCommand {

    @Override
    void send(ProbeController probeController, ProbeData probe) {
        probeController.writeProbeConfiguration(probe);
    }

    @Override
    Reply createReply(ProbeData probe) {
        return new Reply(probe) {
            @Override
            boolean isAnswer(int event) {
                return event == CONFIGURATION_APPLIED;
            }
        };
    }
}
