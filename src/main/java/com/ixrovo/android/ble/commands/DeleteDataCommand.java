package com.ixrovo.android.ble.commands;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;

/**
 * Deletes the data on the probe's SD card. Answered when the probe no longer reports data on it.
 */
public class DeleteDataCommand extends ProbeCommand {

    @Override
    void send(ProbeController probeController, ProbeData probe) {
        probeController.deleteDataFromSDCard(probe);
    }

    @Override
    Reply createReply(ProbeData probe) {
        return new Reply(probe) {
            @Override
            boolean isAnswer(int event) {
                return event == DATA_CHANGED && !probe.hasDataOnSdCard();
            }
        };
    }
}
