package com.ixrovo.android.ble.commands;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;

/**
 * Asks the probe whether its SD card holds a log. The answer sets hasDataOnSdCard and
 * getSdCardCorrupted of the ProbeData and is reported through onProbeConnected.
 */
public class SDAvailabilityCommand extends ProbeCommand {

    @Override
    void send(ProbeController probeController, ProbeData probe) {
        probeController.checkIfLogIsAvailable(probe);
    }

    @Override
    Reply createReply(ProbeData probe) {
        return new Reply(probe) {
            @Override
            boolean isAnswer(int event) {
                return event == PROBE_CONNECTED;
            }
        };
    }
}
