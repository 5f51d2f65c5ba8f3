package com.ixrovo.android.ble.commands;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;

/**
 * Writes the advanced probe configuration (air density, duct, corrections and offsets) held in the
 * ProbeData. The read-back after the write only raises onDataChanged, so the next data change of
 * the probe counts as the answer.
 */
public class ApplyAdvancedConfigCommand extends ProbeCommand {

    @Override
    void send(ProbeController probeController, ProbeData probe) {
        probeController.writeAdvancedProbeConfiguration(probe);
    }

    @Override
    Reply createReply(ProbeData probe) {
        return new Reply(probe) {
            @Override
            boolean isAnswer(int event) {
                return event == DATA_CHANGED;
            }
        };
    }
}
