package com.ixrovo.android.ble.commands;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;

/**
 * Writes the units of measurement: the user's preferred units with the flags held in the
 * ProbeData's units. The units read back after the write raise no event, but parsing them replaces
 * the ProbeData's unit objects, which is what the answer is recognised by.
 */
public class ApplyUoMCommand extends ProbeCommand {

    @Override
    void send(ProbeController probeController, ProbeData probe) {
        probeController.setPreferredUoMForProbe(probe);
    }

    @Override
    Reply createReply(ProbeData probe) {
        final ProbeMeasurementUnit unitBefore = probe.getUnit(0);
        return new Reply(probe) {
            @Override
            boolean isAnswerVisible() {
                return probe.getUnit(0) != unitBefore;
            }
        };
    }
}
