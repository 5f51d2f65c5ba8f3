package com.ixrovo.android.ble.commands;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends its commands in the order they were added; each command goes to every probe, one probe
 * after the other, before the next command starts. The queue is kept, so runCommands can be called
 * again to send the same commands.
 * <p>
 * Off the main thread, each probe's answer is awaited (at most REPLY_TIMEOUT_MILLIS), and a command
 * whose answer the app cannot see is followed by a pause of COMMAND_PAUSE_MILLIS. On the main
 * thread the commands are only sent: the answers arrive on other threads and blocking there would
 * freeze the screen.
 */
public class QueueExecutor extends BaseExecutor {
    private static final String TAG = "QueueExecutor";
    private static final long REPLY_TIMEOUT_MILLIS = 5000;
    private static final long COMMAND_PAUSE_MILLIS = 300;

    private final List<ProbeData> probes = new ArrayList<>();
    private final List<ProbeCommand> commands = new ArrayList<>();

    public QueueExecutor() {
    }

    public QueueExecutor(List<ProbeData> probes) {
        for (ProbeData probe : probes) {
            addProbe(probe);
        }
    }

    /**
     * A null probe is ignored.
     */
    public QueueExecutor addProbe(ProbeData probe) {
        if (probe != null) {
            probes.add(probe);
        }
        return this;
    }

    public QueueExecutor add(ProbeCommand command) {
        commands.add(command);
        return this;
    }

    @Override
    public void runCommands(Context context) {
        ProbeController probeController = ProbeController.getInstance(context);
        boolean canWait = Looper.myLooper() != Looper.getMainLooper();
        if (canWait) {
            Reply.listenTo(probeController);
        }

        try {
            for (ProbeCommand command : commands) {
                for (ProbeData probe : probes) {
                    // Without a gatt nothing reaches the probe, so there is nothing to wait for.
                    boolean waitForProbe = canWait && probe.getGatt() != null;
                    Reply reply = waitForProbe ? command.createReply(probe) : null;
                    if (reply != null) {
                        reply.expect();
                    }

                    command.send(probeController, probe);

                    if (reply != null) {
                        if (!reply.await(REPLY_TIMEOUT_MILLIS)) {
                            Log.e(TAG, command.getClass().getSimpleName() + ": no answer from " + probe.getDeviceAlias());
                        }
                    } else if (waitForProbe) {
                        Thread.sleep(COMMAND_PAUSE_MILLIS);
                    }
                }
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted, the remaining commands are not sent");
            Thread.currentThread().interrupt();
        }
    }
}
