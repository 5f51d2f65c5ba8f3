package com.ixrovo.android.ble.commands;

import android.content.Context;

/**
 * Sends commands to probes.
 */
public abstract class BaseExecutor {

    /**
     * Runs the commands. Off the main thread this blocks until every probe has answered each
     * command or the wait for it has timed out.
     */
    public abstract void runCommands(Context context);
}
