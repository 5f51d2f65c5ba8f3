package com.ixrovo.android.ble.commands;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;

/**
 * Makes the probe start logging to its SD card with its configured log interval and log time.
 */
public class LogToSDCardCommand extends ProbeCommand {

    @Override
    void send(ProbeController probeController, ProbeData probe) {
        probeController.logDataToSDCard(probe);
    }
}
