/*
 * Runs the command queue the way the logging screen does: on a worker thread, against two
 * connected probes. It then checks the state each probe recorded. The second probe is remembered
 * before the first is connected through the main screen, so both end up held. The worker runs
 * three QueueExecutor batches one after another, each built over ProbeHolder's probes, while the
 * test thread waits for it to end. Any failure on the worker is carried back and rethrown so it
 * fails the test.
 */
package com.ixrovo.android.probes;

import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.ble.commands.ApplyConfigCommand;
import com.ixrovo.android.ble.commands.DeleteDataCommand;
import com.ixrovo.android.ble.commands.DisconnectCommand;
import com.ixrovo.android.ble.commands.DoDisplayCountDownCommand;
import com.ixrovo.android.ble.commands.LogToSDCardCommand;
import com.ixrovo.android.ble.commands.QueueExecutor;
import com.ixrovo.android.ble.commands.SDAvailabilityCommand;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: the command queue drives every held probe, one command after the other, as the logging screens ask. */
public class ProbeCommandsTest extends ProbeTestBase {

    @Test
    public void queueRunsCommandsInOrderOnEveryProbeAndWaitsForAnswers() throws Exception {
        final StandInProbe second = StandInProbe.present(context, "VT-A", "P9002", "Second");
        AssociatedProbe remembered = new AssociatedProbe();
        remembered.setSerial("P9002");
        // P9002 is stored as an associated probe before the app connects, and the test then waits
        // for it to be connected as well.
        new AssociatedProbeDatabaseAdapter(context).insert(remembered);
        final StandInProbe first = probeOnCard(new MainActivity[1], "VTH-A", "P9001", 2);
        assertTrue(second.awaitConnected(5000));
        final ProbeData held = ProbeHolder.getProbeDataBySerial("P9001");
        // Set only on P9001's held data; ApplyConfigCommand must write it into that probe's
        // configuration.
        held.setLcdSleepTime(120);

        // As DataLoggingActivity does on a background thread: check the cards, count down, log to
        // the card, then delete and disconnect.
        final boolean[] sawData = new boolean[1];
        Thread logging = new Thread(new Runnable() {
            @Override
            public void run() {
                new QueueExecutor(ProbeHolder.getProbes()).add(new SDAvailabilityCommand()).runCommands(context);
                sawData[0] = held.hasDataOnSdCard();
                new QueueExecutor(ProbeHolder.getProbes()).add(new DoDisplayCountDownCommand(-2))
                        .add(new ApplyConfigCommand()).add(new LogToSDCardCommand()).runCommands(context);
                // A copy, so the executor walks a fixed list while this batch leaves both probes
                // out of ProbeHolder.
                List<ProbeData> both = new ArrayList<>(ProbeHolder.getProbes());
                new QueueExecutor(both).add(new DeleteDataCommand()).add(new DisconnectCommand()).runCommands(context);
            }
        });
        // An exception on the worker thread would not fail the test thread, so it is kept here and
        // rethrown after the wait.
        final Throwable[] failure = new Throwable[1];
        logging.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                failure[0] = e;
            }
        });
        logging.start();
        final Thread running = logging;
        // Waits up to 8000 ms for the worker thread to end.
        assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return !running.isAlive();
            }
        }, 8000));

        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        // The failure message lists the commands each probe received.
        assertFalse(commands(first) + " / " + commands(second), first.isConnected() || second.isConnected());
        assertFalse(ProbeHolder.hasProbe("P9001") || ProbeHolder.hasProbe("P9002"));
        assertTrue(sawData[0]);
        assertEquals(-2, first.getLastCountdown());
        assertEquals(-2, second.getLastCountdown());
        // Bytes 4 and 5 of the configuration hold the sleep time, low byte first, so 120 must
        // appear as byte 4 = 120 and byte 5 = 0.
        assertEquals(120, (first.getConfiguration()[4] & 0xFF) + ((first.getConfiguration()[5] & 0xFF) << 8));
        assertTrue(commands(first) + " / " + commands(second), first.isLoggingToSdCard() && second.isLoggingToSdCard());
        assertEquals(0, first.getSdLog().length);
    }

    /**
     * Writes the first byte of each command the probe got as two hex digits plus a space, for
     * failure messages; two commands give a string such as "0A 1F ".
     */
    private static String commands(StandInProbe probe) {
        StringBuilder text = new StringBuilder();
        for (byte[] command : probe.getCommands()) {
            text.append(String.format("%02X ", command[0]));
        }
        return text.toString();
    }
}
