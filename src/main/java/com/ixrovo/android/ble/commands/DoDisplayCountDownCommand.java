package com.ixrovo.android.ble.commands;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;

/**
 * Shows a countdown on the probe's display: the seconds to the next sample, or a negative code
 * (-2 sample saved, -3 sample discarded). The value is sent as one byte.
 */
public class DoDisplayCountDownCommand extends ProbeCommand {
    private final int countdown;

    public DoDisplayCountDownCommand(int countdown) {
        this.countdown = countdown;
    }

    @Override
    void send(ProbeController probeController, ProbeData probe) {
        probeController.doDisplayCountdown(probe, (byte) countdown);
    }
}
